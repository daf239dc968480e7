package fr.welmevio.connectedpool.com.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fr.welmevio.connectedpool.fragments.PoolScreens.bluetoothOn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.devices.BleDeviceStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolSensorStandIn;
import fr.welmevio.connectedpool.stubs.devices.SweelerRobotStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Products driven over Bluetooth LE through Product's own calls, against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BleDevicesTest {
    /**
     * Filled by onProductEvent; await removes each event it returns, so one event satisfies only
     * one wait.
     */
    private final List<ProductEvent> events = new ArrayList<>();
    private final List<BluetoothEvent> bluetoothEvents = new ArrayList<>();

    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onBluetoothEvent(BluetoothEvent event) {
        bluetoothEvents.add(event);
    }

    @Before
    public void setUp() {
        bluetoothOn();
        // Ends any connection left over from an earlier test before events are collected.
        BleManager.getInstance().endConnection();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        BleManager.getInstance().endConnection();
        // the robot's link stays open (its stand-in never leaves): the next test starts a new one
        ReflectionHelpers.setStaticField(BleSweelerRobotManager.class, "instance", null);
    }

    /** A product known by the app and seen nearby (as the scan leaves it). */
    private Product device(BleDeviceStandIn standIn, int ipxType) {
        Product p = DataManager.getInstance().createProductWithManufacturerType(standIn.type, ipxType);
        p.manufacturerData.setSN(standIn.sn);
        p.communicationData.setBluetoothDevice(standIn.device);
        p.communicationData.setByBluetooth(true);
        p.generalData.setRssi(3);
        DataManager.getInstance().addProductToDevicesList(p);
        return p;
    }

    /** Runs the main looper until the product posts an event of that type (or any error). */
    private ProductEvent await(Product p, int type) {
        // Up to 200 rounds of 100 ms of looper time, 20 seconds simulated, before giving up.
        for (int i = 0; i < 200; i++) {
            for (ProductEvent event : events) {
                // Matches by product identity; type 1 also matches, so an error ends the wait at
                // once and then fails the assert unless 1 was the type asked for.
                if (event.product == p && (event.type == type || event.type == 1)) {
                    // The method returns right after this removal, so the for-each iterator is
                    // never advanced past a changed list.
                    events.remove(event);
                    assertEquals("event of " + p.manufacturerData.getType(), type, event.type);
                    return event;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no event " + type);
    }

    @Test
    public void scanFindsControllerAndSensor() throws Exception {
        PoolControllerStandIn controller = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        PoolSensorStandIn sensor = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // the scan starts on its own thread: advertise until it hears
        List<Product> nearby = DataManager.getInstance().getNearbyBluetoothDevicesList();
        for (int i = 0; i < 100 && nearby.size() < 2; i++) {
            Thread.sleep(20);
            // Advertised at -50 and -85, the two are found with rssi 4 and 1 in the asserts below.
            controller.advertise(-50);
            sensor.advertise(-85);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, nearby.size());
        // A product built with device serves as the key for finding the one the scan added.
        Product found = DataManager.getInstance().getNearbyBluetoothDevice(device(controller, 0));
        assertEquals("PC-Piscine", found.generalData.getName());
        assertEquals(controller.sn, found.manufacturerData.getSN());
        assertTrue(found.communicationData.isByBluetooth());
        assertEquals(4, found.generalData.getRssi());
        Product sensorFound = DataManager.getInstance().getNearbyBluetoothDevice(device(sensor, 0));
        assertEquals(148, sensorFound.manufacturerData.getType());
        assertEquals(1, sensorFound.generalData.getRssi());
        assertEquals(1, bluetoothEvents.get(0).type);
        activity.stop();
    }

    @Test
    public void sensorIdentifiedWithItsKeyThenReadsItsValues() {
        PoolSensorStandIn sensor = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");
        sensor.key = 4321;
        Product p = device(sensor, 0);

        p.identificationInstall();
        // Identification stops with event 14, whose body carries the device's key.
        Bundle body = await(p, 14).body;
        assertEquals(4321, body.getInt("key"));
        p.generalData.setBluetoothKey(4321);
        // After the key is stored and the requester told it is handled, identification goes on and
        // ends with event 3, leaving 3 inputs and major version 6.
        p.getRequester().bluetoothKeyHasBeenHandled();
        await(p, 3);
        assertEquals(3, p.manufacturerData.getNbIn());
        assertEquals(6, p.manufacturerData.getMajorVSoft());

        p.readState();
        // readState ends with event 4 and fills the raw values: 720 on input 0, 2480 on input 2.
        await(p, 4);
        assertEquals(720, p.inputsData.mInputs[0].getCurrentRawValue());
        assertEquals(2480, p.inputsData.mInputs[2].getCurrentRawValue());

        BleManager.getInstance().endConnection();
        // With the link closed, a key other than the sensor's makes the next read end in an error.
        p.generalData.setBluetoothKey(1111);
        p.readState();
        await(p, 1);
    }

    @Test
    public void configurationWrittenThenReadBack() throws Exception {
        PoolControllerStandIn controller = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        Product p = device(controller, 0);
        Product cache = DataManager.getInstance().getDeviceCache(p);
        cache.generalData.setName("Local technique");
        cache.outputs.get(1).setName("Projecteur");
        cache.inputsData.mInputs[0].setName("Eau");

        // The edits are made on the cache and sent with writeConfiguration; event 6 marks the end
        // of the write, after which p shows them too.
        p.writeConfiguration(cache);
        await(p, 6);
        assertEquals("Projecteur", p.outputs.get(1).getName());

        Product other = device(controller, 0);
        other.readConfiguration();
        await(other, 4);
        assertEquals("Local technique", other.generalData.getName());
        assertEquals("Projecteur", other.outputs.get(1).getName());
        assertEquals("Eau", other.inputsData.mInputs[0].getName());
        assertEquals(2650, other.inputsData.mInputs[0].getCurrentRawValue());
    }

    @Test
    public void setupWrittenThenRead() {
        PoolSensorStandIn sensor = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");
        Product p = device(sensor, 0);
        // The sensor is set to three inputs before its setup is written.
        p.manufacturerData.setNbIn(3);
        DataManager.getInstance().getDeviceCache(p).inputsData.mInputs[1].setName("Redox");

        p.setupWrite();
        await(p, 6);
        Product other = device(sensor, 0);
        other.setupRead();
        await(other, 4);
        assertEquals("Redox", other.inputsData.mInputs[1].getName());
    }

    @Test
    public void robotConfigurationWritten() throws Exception {
        SweelerRobotStandIn robot = new SweelerRobotStandIn("00:11:22:33:44:88", "Sweeler");
        Product p = device(robot, 2);
        SweelerRobotData data = new SweelerRobotData();
        data.duration = 150;
        data.program = SweelerRobotData.Program.fromIntValue(2);
        data.poolCharacteristics.length = 8.5;
        data.poolCharacteristics.width = 4;
        data.poolCharacteristics.shape = SweelerRobotData.PoolCharacteristics.Shape.fromIntValue(0);
        JSONObject json = new JSONObject();
        // The robot settings go out as JSON on output 0 of the cache.
        data.jsonEncode(json);
        Product cache = DataManager.getInstance().getDeviceCache(p);
        cache.outputs.get(0).setIpxDataJSON(json);

        p.writeConfiguration(cache);
        await(p, 6);
        assertEquals(2, robot.program);
        assertEquals(150, robot.duration);
        assertEquals(850, robot.lengthCm);
        assertEquals(400, robot.widthCm);
        assertEquals(0, robot.shape);
        assertEquals(0xFFFF, robot.diameterCm);
    }

    @Test
    public void silentDeviceGivesError() {
        PoolSensorStandIn sensor = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");
        sensor.answering = false;
        Product p = device(sensor, 0);

        p.readState();
        ProductEvent error = await(p, 1);
        // The error body names the READ_STATE phase, holds "timeout" under the key timeout, and
        // the product is set offline.
        assertEquals(FrameManager.READ_STATE, error.body.getInt("phase"));
        assertEquals("timeout", error.body.getString("timeout"));
        assertFalse(p.communicationData.isOnline());

        // the user chose to wait after the first timeout: the second one answers too
        BleManager.getInstance().startSecondTimeout();
        await(p, 1);
    }
}
