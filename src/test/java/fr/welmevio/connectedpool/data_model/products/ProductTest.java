/*
 * Exercises Product and its data blocks. clone copies outputs, programs, inputs, lighting lines
 * and module lists into an edit copy; isConfigurationDifferent and isProgrammingDifferent detect
 * edits made to it; copyFieldsTo commits them back. The file also checks decoding and encoding of
 * the cloud (IJC) JSON form, default names built from the serial and client code, type predicates,
 * and the battery level computed from voltage and power source.
 */
package fr.welmevio.connectedpool.data_model.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * A type-21 product with a serial and a name. getMacAddressTail and getDefaultName below
     * derive from this serial.
     */
    private static Product controller() {
        Product product = DataManager.getInstance().createProductWithManufacturerType(21);
        product.manufacturerData.setSN("15020000A1B2C3D40001");
        product.generalData.setName("Pool command");
        return product;
    }

    @Test
    public void cloneAndStoredFormKeepTheEditedBlocks() {
        Product device = controller();
        device.outputs.get(1).setName("Spots");
        device.poolProgramming.mPrograms[1].programType = PoolProgram.PoolProgramType.lighting;
        device.poolProgramming.mPrograms[1].mName = "Garden lights";
        device.poolProgramming.mPrograms[1].mId = "prog-1";
        device.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
        device.inputsData.mInputs[0].setFunction("x/100.0");
        device.inputsData.mInputs[0].getInputOutputsSettings(2).setOutputLowRawValue(1500);
        // A null battery voltage must survive the clone as null rather than turning into a number.
        device.generalData.setBatteryVoltage(null);
        device.setDemo(true);

        // the edit copy a screen works on
        Product copy = device.clone();
        assertTrue(copy instanceof LRPC_EU);
        assertEquals("Pool command", copy.generalData.getName());
        assertEquals("Spots", copy.outputs.get(1).getName());
        assertEquals(PoolProgram.PoolProgramType.lighting, copy.poolProgramming.mPrograms[1].programType);
        assertEquals("prog-1", copy.poolProgramming.mPrograms[1].mId);
        assertEquals(Input.SensorType.thermometer_PT100, copy.inputsData.mInputs[0].getType());
        assertEquals("x/100.0", copy.inputsData.mInputs[0].getFunction());
        assertEquals(1500, copy.inputsData.mInputs[0].getInputOutputsSettings(2).getOutputLowRawValue());
        assertNull(copy.generalData.getBatteryVoltage());
        assertTrue(copy.isDemo());
        // Both comparisons are false on a fresh copy, so the true results further down come only
        // from the edits.
        assertFalse(device.isConfigurationDifferent(copy));
        assertFalse(device.isProgrammingDifferent(copy));

        // the screen edits the copy, then commits it
        copy.poolProgramming.mPrograms[2].programType = PoolProgram.PoolProgramType.heatPump;
        copy.inputsData.mInputs[1].setType(Input.SensorType.shutter_NO);
        assertTrue(device.isProgrammingDifferent(copy));
        assertTrue(device.isConfigurationDifferent(copy));
        copy.copyFieldsTo(device);
        assertEquals(PoolProgram.PoolProgramType.heatPump, device.poolProgramming.mPrograms[2].programType);
        assertEquals(Input.SensorType.shutter_NO, device.inputsData.mInputs[1].getType());
        // The count is read on the device after the commit, so it includes the program type given
        // to slot 2 on the copy.
        assertEquals(3, device.poolProgramming.numberOfSettedPrograms());
    }

    @Test
    public void lightingLinesAndModuleListSurviveAClone() {
        Product light = DataManager.getInstance().createProductWithManufacturerType(71);
        light.manufacturerData.setSN("47000000A1B2C3D40001");
        light.lightingData.mLines[0].setName("Alley");
        light.lightingData.mLines[0].setPoolAuxiliaryType(PoolProgram.PoolProgramType.lighting);
        light.lightingData.mLines[0].mSlots[0].setTime(21 * 60, 23 * 60);
        Product copy = light.clone();
        assertEquals("Alley", copy.lightingData.mLines[0].getName());
        assertFalse(light.isProgrammingDifferent(copy));
        // A days value on a lighting slot counts as a programming change, and after copyFieldsTo
        // the two compare equal again.
        copy.lightingData.mLines[0].mSlots[0].setDays(127);
        assertTrue(light.isProgrammingDifferent(copy));
        copy.copyFieldsTo(light);
        assertFalse(light.isProgrammingDifferent(copy));

        Product controller = controller();
        // clone copies the IPX module list as well, with the same entries.
        controller.ipxData.addIpxModule("FD00010202AABBCCDDEEFF0001");
        assertEquals(Arrays.asList("FD00010202AABBCCDDEEFF0001"), controller.clone().ipxData.getIpxModules());
    }

    @Test
    public void cloudFormPlacesOutputsByIndexAndSendsInputsOneBased() throws Exception {
        Product device = controller();
        // Outputs are placed by their index field: the entry with index 2 fills slot 2. The entry
        // with no index leaves slot 0 with an empty name.
        device.jsonIJCDecode(new JSONObject("{\"id\":\"m-7\",\"manufacturerType\":21,\"outputCount\":4,"
                + "\"firmwareVersion\":\"6.2.31\",\"name\":\"Terrace pool\",\"batteryVoltage\":null,"
                + "\"powerSourceType\":7,\"isWintered\":true,\"programmingUpdatedAt\":\"2017-01-04T13:23:31.062Z\","
                + "\"outputs\":[{\"index\":2,\"name\":\"Heat pump\",\"id\":\"o-2\"},{\"name\":\"no index\"}]}"));
        assertEquals("m-7", device.manufacturerData.getIdIJC());
        assertEquals("6.2.31", device.manufacturerData.getVSoftString());
        assertTrue(device.needsAllFiltrationFrames());
        assertEquals("Terrace pool", device.generalData.getName());
        // powerSourceType 7 decodes to alternativeCurrent220V.
        assertEquals(GeneralData.PowerSourceType.alternativeCurrent220V, device.generalData.getPowerSourceType());
        assertTrue(device.generalData.isWintered());
        assertEquals("Heat pump", device.outputs.get(2).getName());
        assertEquals("", device.outputs.get(0).getName());
        // programmingUpdatedAt is parsed as a UTC ISO-8601 string into epoch milliseconds,
        // 1483536211062.
        assertEquals(1483536211062L, device.getProgrammingLastUpdatedAt());
        assertFalse(device.dataHasBeenSent());

        JSONObject sent = new JSONObject();
        device.jsonIJCEncode(sent);
        JSONArray outputs = sent.getJSONArray("outputs");
        // Encoding writes one entry per output, four for outputCount 4. Each entry keeps its index
        // and the id decoded for it.
        assertEquals(4, outputs.length());
        assertEquals(2, outputs.getJSONObject(2).getInt("index"));
        assertEquals("o-2", outputs.getJSONObject(2).getString("id"));
        assertEquals("Terrace pool", sent.getString("name"));

        // With two inputs declared, the remote configuration sends two entries with one-based
        // indexes, so mInputs[1] goes out as index 2. Its high threshold was never set and is sent
        // as null.
        device.manufacturerData.setNbIn(2);
        device.inputsData.mInputs[1].setLowThreshold(7.2);
        device.jsonIJCRemoteConfigurationEncode(sent);
        JSONArray inputs = sent.getJSONArray("inputs");
        assertEquals(2, inputs.length());
        assertEquals(2, inputs.getJSONObject(1).getInt("index"));
        assertEquals(7.2, inputs.getJSONObject(1).getDouble("lowThreshold"), 0);
        assertTrue(inputs.getJSONObject(1).isNull("highThreshold"));
    }

    @Test
    public void defaultNamesAndKindsFollowTheSerialTheClientCodeAndTheType() {
        Product device = controller();
        assertEquals("B2C3D4", device.getMacAddressTail());
        assertEquals("LRPC-B2C3D4", device.getDefaultName());
        // getDefaultName puts a prefix before the serial tail, and setting client code 0007
        // changes that prefix.
        device.manufacturerData.setClientCode("0007");
        assertEquals("BPC-B2C3D4", device.getDefaultName());
        assertTrue(device.isPoolProgrammingProduct() && device.canBeAddedToPool() && !device.canBeAddedToGarden());
        assertEquals("Pool Command", Product.getDisplayName(21));
        // Type 230 has no display name, so an empty string is returned.
        assertEquals("", Product.getDisplayName(230));
        assertTrue(Product.isPoolSensorProduct(148) && !Product.isPoolSensorProduct(47));

        // An IPX built directly becomes a robot controller once its IPX type is 2, and that also
        // sets its default name.
        IPX robot = new IPX();
        robot.ipxData.setmIpxType(2);
        assertTrue(robot.isSweelerRobotController());
        assertEquals("Sweeler Robot", robot.getDefaultName());
        // With no serial there is no address to derive, so an empty string comes back. With a
        // serial, six bytes of it are formatted as a colon-separated address.
        assertEquals("", robot.manufacturerData.getBleAddressFromSN());
        robot.manufacturerData.setSN("FD00020202AABBCCDDEEFF0001");
        assertEquals("AA:BB:CC:DD:EE:FF", robot.manufacturerData.getBleAddressFromSN());
    }

    @Test
    public void batteryLevelFollowsThePowerSource() {
        Product sensor = DataManager.getInstance().createProductWithManufacturerType(148);
        // The level depends on the power source, so the source is set before the voltages are
        // checked: 52 gives level 4 with no alert, and 39 gives level 0 with an alert.
        sensor.generalData.setPowerSourceType(GeneralData.PowerSourceType.tripleA);
        sensor.generalData.setBatteryVoltage(52);
        assertEquals(4, sensor.getBatteryLevel());
        assertFalse(sensor.isBatteryAlert());
        sensor.generalData.setBatteryVoltage(39);
        assertTrue(sensor.isBatteryAlert());
        assertEquals(0, sensor.getBatteryLevel());
    }
}
