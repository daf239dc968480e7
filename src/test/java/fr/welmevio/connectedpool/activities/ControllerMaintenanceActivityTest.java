/*
 * Tests the maintenance user's tab of nearby devices and the maintenance screen of one nearby
 * device; setUp signs that user in before each test. maintenance first runs the device's
 * maintenance read and waits for it, then opens the screen by serial, so the rows are built from
 * data already read. The tests tap rows found by their text and check the effect on the device
 * objects: their inventory, outputs, key and raw calibration values.
 */
package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.activities.DeviceScreens.click;
import static fr.welmevio.connectedpool.activities.DeviceScreens.confirm;
import static fr.welmevio.connectedpool.activities.DeviceScreens.row;
import static fr.welmevio.connectedpool.activities.DeviceScreens.rows;
import static fr.welmevio.connectedpool.activities.DeviceScreens.text;
import static fr.welmevio.connectedpool.activities.DeviceScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolSensorStandIn;
import fr.welmevio.connectedpool.stubs.devices.RelayStandIn;

/** The maintenance tab of the maintenance user, and the maintenance screen of a nearby device. */
@RunWith(RobolectricTestRunner.class)
public class ControllerMaintenanceActivityTest {

    private final DeviceScreens app = new DeviceScreens();

    @Before
    public void setUp() {
        app.setUp();
        app.signIn("tech@example.com", "tech1234");
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    private static String text(int id) {
        return App.getInstance().getString(id);
    }

    /** The maintenance screen as the tab opens it once the device has been read. */
    private ControllerMaintenanceActivity maintenance(Product device) {
        device.maintenanceRead();
        // awaitEvent with 4 waits for the maintenance read before the screen is started.
        app.awaitEvent(device, 4);
        return app.start(ControllerMaintenanceActivity.class, new Intent(App.getInstance(), ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", device.manufacturerData.getSN()));
    }

    @Test
    public void theTabListsTheNearbyDevicesAndOpensTheMaintenanceOfOne() {
        PoolControllerStandIn controller = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        PoolSensorStandIn sensor = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");
        MainActivity main = app.start(MainActivity.class, null);
        app.waitFor(() -> main.fragment instanceof BluetoothNearbyDevicesFragment && main.fragment.isResumed());
        RecyclerView list = main.fragment.getView().findViewById(R.id.recyclerView);
        // Both devices advertise on each poll, at -50 and -85, until the list shows two rows.
        app.waitFor(() -> {
            controller.advertise(-50);
            sensor.advertise(-85);
            return list.getAdapter().getItemCount() == 2;
        });
        // nearest first
        assertEquals(List.of("PC-Piscine", "MAS-Piscine"), rows(list).stream().map(DeviceScreens::text).collect(Collectors.toList()));

        click(rows(list).get(0));
        // The maintenance screen does not start synchronously with the click, so the start is
        // polled for.
        app.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ControllerMaintenanceActivity screen = app.next(main, ControllerMaintenanceActivity.class);
        assertEquals(text(R.string.maintenance), screen.mEnteteTextView.getText().toString());
        List<String> rows = texts(screen);
        // An output row joins the output label, the output number and its state, here output 1
        // turned off.
        assertTrue(rows.toString(), rows.contains(text(R.string.output) + " 1 " + text(R.string.turnedOff)));
        assertTrue(rows.contains(text(R.string.softwareUpdate)));
        assertTrue(rows.contains(text(R.string.factoryReset)));
    }

    @Test
    public void aDeviceOfATypeThePhoneDoesNotKnowIsListedByItsSerial() {
        RelayStandIn relay = new RelayStandIn("00:11:22:33:44:77", "Relais");
        // A serial of a type the phone does not know is expected to be listed as the serial
        // itself.
        relay.inventory.add("970011DDEEFF0001");
        ControllerMaintenanceActivity screen = maintenance(app.near(relay));
        assertTrue(texts(screen).contains("970011DDEEFF0001"));
    }

    @Test
    public void aRelaysInventoryListsItsDevicesAndDissociatesOne() {
        RelayStandIn relay = new RelayStandIn("00:11:22:33:44:77", "Relais");
        // a sensor and a controller of another account, unknown to the phone
        relay.inventory.addAll(List.of("9400112233448801", "150011AABBCC9901"));
        ControllerMaintenanceActivity screen = maintenance(app.near(relay));
        // The two serials are expected as the rows LRPS-223344 and LRPC-AABBCC, next to the
        // relay's network settings row.
        assertTrue(texts(screen).containsAll(List.of(text(R.string.networkSettings), "LRPS-223344", "LRPC-AABBCC")));

        click(row(screen, "LRPS-223344"));
        confirm();

        // Dissociation is done when the relay's inventory keeps only the other serial and the
        // screen no longer lists the removed row.
        app.waitFor(() -> relay.inventory.equals(List.of("150011AABBCC9901")) && !texts(screen).contains("LRPS-223344"));
        assertTrue(texts(screen).contains("LRPC-AABBCC"));
    }

    @Test
    public void eachOutputsSwitchFollowsTheOutputsState() {
        Product device = app.near(new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine"));
        device.maintenanceRead();
        app.awaitEvent(device, 4);
        // Program 0 is set active after the read and before the screen opens, so the switch of
        // output 1 should be on and that of output 2 off.
        device.poolProgramming.mPrograms[0].state = PoolProgramming.PoolProgram.PoolProgramState.active;
        ControllerMaintenanceActivity screen = app.start(ControllerMaintenanceActivity.class, new Intent(App.getInstance(), ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", device.manufacturerData.getSN()));

        assertTrue(((Switch) row(screen, text(R.string.output) + " 1").findViewById(R.id.infoSwitch)).isChecked());
        assertFalse(((Switch) row(screen, text(R.string.output) + " 2").findViewById(R.id.infoSwitch)).isChecked());
    }

    @Test
    public void aFactoryResetEmptiesTheDeviceThenClosesTheScreen() {
        PoolControllerStandIn controller = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        // The device and the product share key 55, so the reset is expected to bring the device's
        // key to 0 and remove all its outputs.
        controller.key = 55;
        Product device = app.near(controller);
        device.generalData.setBluetoothKey(55);
        ControllerMaintenanceActivity screen = maintenance(device);

        click(row(screen, text(R.string.factoryReset)));
        confirm();

        app.waitFor(screen::isFinishing);
        assertEquals(0, controller.key);
        assertEquals(0, controller.outputs.length());
    }

    @Test
    public void theSensorReadingsShowTheValueReadAfterThePreFeed() {
        // The US locale makes the decimal separator a point, so the value can be compared with
        // "6.5".
        Locale.setDefault(Locale.US);
        Product sensor = app.near(new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine"));
        ControllerMaintenanceActivity screen = maintenance(sensor);
        click(row(screen, text(R.string.sensorsReading)));
        ControllerInputsValueReadingActivity reading = app.next(screen, ControllerInputsValueReadingActivity.class);
        // The readings screen lists three inputs in this order.
        assertEquals(List.of(text(R.string.compactWaterTemperature), text(R.string.pH), text(R.string.chlorine)), texts(reading));

        click(row(reading, text(R.string.pH)));
        TextView value = reading.findViewById(R.id.bigValueTextView);
        // The value appears only after the pre-feed, so the test waits for any text before
        // checking it starts with 6.5.
        app.waitFor(() -> value.getText().length() > 0);
        assertTrue(value.getText().toString(), value.getText().toString().startsWith("6.5"));
    }

    @Test
    public void aSensorIsCalibratedWithItsSolution() {
        PoolSensorStandIn standIn = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");
        Product sensor = app.near(standIn);
        ControllerMaintenanceActivity screen = maintenance(sensor);
        click(row(screen, text(R.string.calibrate)));
        SensorCalibrationActivity calibration = app.next(screen, SensorCalibrationActivity.class);
        // The calibrate row opens input 1; the default of 0 makes a missing extra fail.
        assertEquals(1, calibration.getIntent().getIntExtra("inputIndex", 0));

        ((EditText) calibration.findViewById(R.id.formEditText)).setText("7.01");
        calibration.findViewById(R.id.optionTextView).performClick();

        app.waitFor(calibration::isFinishing);
        // 7.01 is written to the device as raw 701, and input 1 then records a non-empty last
        // calibration time.
        assertEquals(701, standIn.raw[1]);
        assertNotNull(sensor.inputsData.mInputs[1].getLastCalibratedAt());
        assertFalse(sensor.inputsData.mInputs[1].getLastCalibratedAt().isEmpty());
    }
}
