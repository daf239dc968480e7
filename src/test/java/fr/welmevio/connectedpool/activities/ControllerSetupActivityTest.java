package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.activities.DeviceScreens.CONTROLLER_SN;
import static fr.welmevio.connectedpool.activities.DeviceScreens.SENSOR_SN;
import static fr.welmevio.connectedpool.activities.DeviceScreens.click;
import static fr.welmevio.connectedpool.activities.DeviceScreens.confirm;
import static fr.welmevio.connectedpool.activities.DeviceScreens.dialog;
import static fr.welmevio.connectedpool.activities.DeviceScreens.intent;
import static fr.welmevio.connectedpool.activities.DeviceScreens.module;
import static fr.welmevio.connectedpool.activities.DeviceScreens.pick;
import static fr.welmevio.connectedpool.activities.DeviceScreens.row;
import static fr.welmevio.connectedpool.activities.DeviceScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Input.SensorType;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;

/** The setup of the pool controller's outputs and sensors: the cloud first, then the controller. */
@RunWith(RobolectricTestRunner.class)
public class ControllerSetupActivityTest {

    /**
     * Its setUp and tearDown must bracket every test, because it registers itself on the event bus
     * and keeps the activity controllers it starts.
     */
    private final DeviceScreens app = new DeviceScreens();
    /**
     * Holds the programs and inputs JSON that the program and input helpers below decode.
     */
    private final PoolControllerStandIn standIn = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
    private Product controller;

    @Before
    public void setUp() {
        app.setUp();
        app.signIn("pool@example.com", "pool1234");
        controller = app.near(DataManager.getInstance().getDevice(CONTROLLER_SN), standIn);
    }

    @After
    public void tearDown() {
        // Destroys every screen started in the test and unregisters the helper, so nothing carries
        // over to the next test.
        app.tearDown();
    }

    /**
     * Resolves a string resource through the application, so expected row texts follow the test
     * locale.
     */
    private static String text(int id) {
        return App.getInstance().getString(id);
    }

    /**
     * Opens the setup screen directly, with the controller's serial number and pool p1 in its
     * intent.
     */
    private ControllerSetupActivity setup() {
        return app.start(ControllerSetupActivity.class, intent(ControllerSetupActivity.class, controller));
    }

    /** The controller's programs as it keeps them. */
    private PoolProgramming.PoolProgram program(int index) {
        PoolProgramming programs = new PoolProgramming(4);
        programs.jsonDecode(standIn.programs);
        return programs.mPrograms[index];
    }

    private Input input(int index) throws JSONException {
        Input input = new Input();
        input.jsonDecode(standIn.inputs.getJSONObject(index));
        return input;
    }

    /**
     * Scans the module's inputs for a matching id; a missing input fails the test instead of
     * returning null.
     */
    private static JSONObject cloudInput(String module, String id) throws JSONException {
        JSONArray inputs = module(module).getJSONArray("inputs");
        for (int i = 0; i < inputs.length(); i++) {
            if (inputs.getJSONObject(i).getString("id").equals(id)) {
                return inputs.getJSONObject(i);
            }
        }
        throw new AssertionError("no input " + id);
    }

    @Test
    public void theSetupListsTheOutputsAndTheSensors() {
        // Goes through the information screen so the test also covers its setup row opening this
        // screen.
        ControllerInformationActivity info = app.start(ControllerInformationActivity.class, intent(ControllerInformationActivity.class, controller));
        click(row(info, text(R.string.setup)));
        ControllerSetupActivity setup = app.next(info, ControllerSetupActivity.class);

        // Expected order: equipment heading, each output, the add-equipment row, sensors heading,
        // each sensor, the add-sensor row; texts drops rows whose visible text is empty.
        assertEquals(List.of(text(R.string.plural_equipment), "Filtration", text(R.string.addAnEquipment),
                text(R.string.sensorsSetup), "Water temperature", "Pressure", text(R.string.addASensor)), texts(setup));
    }

    @Test
    public void aPoolTreatmentIsLinkedToThePoolSensorWhenAddedAndUnlinkedWhenRemoved() throws Exception {
        // the pool sensor measures the redox
        Product poolSensor = DataManager.getInstance().getDevice(SENSOR_SN);
        // Sets the sensor's input count to 3 and turns its input at index 2 into a redox sensor,
        // then pushes the change to the cloud and waits for the success callback; the one-element
        // array lets the lambda set the flag.
        poolSensor.manufacturerData.setNbIn(3);
        Input redox = poolSensor.inputsData.mInputs[2];
        redox.setType(SensorType.redoxSensor);
        boolean[] done = {false};
        Networking.updateIJCModule(poolSensor, () -> done[0] = true, null);
        app.waitFor(() -> done[0]);
        String treatment = PoolProgramType.poolTreatment.getDefaultName();

        ControllerSetupActivity setup = setup();
        click(row(setup, text(R.string.addAnEquipment)));
        // Adding the treatment must link the redox input of module m2 to module m1 and fill
        // program slot 1, the slot after Filtration, both in the cloud and on the controller.
        pick(treatment);
        app.waitFor(() -> texts(setup).contains(treatment));
        assertEquals("[\"m1\"]", cloudInput("m2", redox.getId()).getJSONArray("linkedModules").toString());
        assertEquals("poolTreatment", module("m1").getJSONArray("programs").getJSONObject(1).getString("type"));
        assertEquals(PoolProgramType.poolTreatment, program(1).programType);

        // The treatment's row opens its output screen, whose remove row asks for confirmation; the
        // screen finishing marks the removal done.
        click(row(setup, treatment));
        OutputSetupActivity output = app.next(setup, OutputSetupActivity.class);
        click(row(output, text(R.string.removeThisEquipment)));
        confirm();
        app.waitFor(output::isFinishing);
        // Removal must empty the input's linkedModules list and leave program slot 1 reset on the
        // controller.
        assertEquals("[]", cloudInput("m2", redox.getId()).getJSONArray("linkedModules").toString());
        assertEquals(true, program(1).isReset());
    }

    @Test
    public void aSensorIsAddedThenAnOutputAndAnInputAreRenamed() throws Exception {
        ControllerSetupActivity setup = setup();
        click(row(setup, text(R.string.addASensor)));
        // The picker lists sensor types by their toString, which is also the label the new row
        // shows.
        pick(SensorType.shutter_NO.toString());
        app.waitFor(() -> texts(setup).contains(SensorType.shutter_NO.toString()));
        // The new sensor takes input index 2, after the two existing sensors, in the cloud and on
        // the controller alike.
        assertEquals(SensorType.shutter_NO.getIntValue(), module("m1").getJSONArray("inputs").getJSONObject(2).getInt("type"));
        assertEquals(SensorType.shutter_NO, input(2).getType());

        click(row(setup, "Filtration"));
        OutputSetupActivity output = app.next(setup, OutputSetupActivity.class);
        // The name row opens a text dialog; confirming it only edits the form, and the option text
        // then saves and finishes the screen.
        click(row(output, text(R.string.name)));
        ((EditText) dialog().findViewById(R.id.editText)).setText("Pump");
        confirm();
        output.findViewById(R.id.optionTextView).performClick();
        app.waitFor(output::isFinishing);
        assertEquals("Pump", module("m1").getJSONArray("programs").getJSONObject(0).getString("name"));
        assertEquals("Pump", program(0).mName);

        // The input screen edits the name in a field on the screen itself, not in a dialog.
        click(row(setup, "Water temperature"));
        InputSetupActivity input = app.next(setup, InputSetupActivity.class);
        ((EditText) input.findViewById(R.id.formEditText)).setText("Pool water");
        input.findViewById(R.id.optionTextView).performClick();
        app.waitFor(input::isFinishing);
        assertEquals("Pool water", module("m1").getJSONArray("inputs").getJSONObject(0).getString("name"));
        assertEquals("Pool water", input(0).getName());
        // The old name must be gone, which shows the setup list was rebuilt after the input screen
        // closed.
        assertFalse(texts(setup).contains("Water temperature"));
    }
}
