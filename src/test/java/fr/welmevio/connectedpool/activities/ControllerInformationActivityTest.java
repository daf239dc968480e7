/*
 * Tests the device information screen of the pool user, whom setUp signs in before every test, for
 * a relay, a sensor and a controller, and the screens its rows open: network settings, deletion,
 * remote access, replacement, wintering and the calibration that ends it. It also checks the
 * electrolyzer alarms list. Devices come either from the signed-in account through DataManager by
 * serial, or are made nearby with app.near and added to pool p1 through inPool. Results are
 * checked on the fields the device objects record, on the cloud's JSON state and on DataManager.
 */
package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.activities.DeviceScreens.CONTROLLER_SN;
import static fr.welmevio.connectedpool.activities.DeviceScreens.SENSOR_SN;
import static fr.welmevio.connectedpool.activities.DeviceScreens.click;
import static fr.welmevio.connectedpool.activities.DeviceScreens.confirm;
import static fr.welmevio.connectedpool.activities.DeviceScreens.dialog;
import static fr.welmevio.connectedpool.activities.DeviceScreens.intent;
import static fr.welmevio.connectedpool.activities.DeviceScreens.module;
import static fr.welmevio.connectedpool.activities.DeviceScreens.row;
import static fr.welmevio.connectedpool.activities.DeviceScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import org.json.JSONArray;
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
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.CloudStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolSensorStandIn;
import fr.welmevio.connectedpool.stubs.devices.RelayStandIn;

/** The device information screen of the pool user's devices, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ControllerInformationActivityTest {

    private final DeviceScreens app = new DeviceScreens();

    @Before
    public void setUp() {
        app.setUp();
        app.signIn("pool@example.com", "pool1234");
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    private ControllerInformationActivity info(Product device) {
        // Builds the screen's intent for the device through the shared helper, so each call
        // creates a new activity.
        return app.start(ControllerInformationActivity.class, intent(ControllerInformationActivity.class, device));
    }

    private static String text(int id) {
        return App.getInstance().getString(id);
    }

    /** A device the user adds to his pool: its module in the cloud, in the pool. */
    private Product inPool(Product relay) {
        // Chains the two cloud calls: the pool addition runs only from the user addition's
        // callback, and the one-element array lets the pool callback set the flag waitFor polls.
        // Both error callbacks are null, so a failure never sets it.
        boolean[] done = {false};
        Networking.addModuleToUser(relay, () -> Networking.addModuleToPool(relay,
                DataManager.getInstance().getConnectedPool("p1"), () -> done[0] = true, null), null);
        app.waitFor(() -> done[0]);
        return relay;
    }

    /**
     * Checks that each expected prefix starts a row after the previous match; other rows may come
     * between. With rows A, x, B and expected A, B: A is found at 0, the search resumes at 1 and
     * finds B at 2.
     */
    private static void assertInOrder(List<String> rows, String... expected) {
        int from = -1;
        for (String text : expected) {
            int at = -1;
            // The search starts past the last match and stops at the first row with the prefix; at
            // stays -1 when none is found, and the assertion fails because -1 is never above from.
            for (int i = from + 1; i < rows.size() && at < 0; i++) {
                at = rows.get(i).startsWith(text) ? i : -1;
            }
            assertTrue(text + " after row " + from + " in " + rows, at > from);
            from = at;
        }
    }

    @Test
    public void informationOfARelayASensorAndAController() {
        // A relay added in this test shows network settings; the sensor and the controller below
        // come from the signed-in account by serial.
        ControllerInformationActivity relay = info(inPool(app.near(new RelayStandIn("00:11:22:33:44:77", "Relais"))));
        assertEquals(text(R.string.myRelay), relay.mEnteteTextView.getText().toString());
        assertInOrder(texts(relay), text(R.string.information), text(R.string.defaultName), text(R.string.networkSettings),
                text(R.string.keepYourSmartphoneOrTabletCloseToYourDeviceToBeAbleToUseTheFeaturesAbove), text(R.string.deleteTheDevice));

        ControllerInformationActivity sensor = info(DataManager.getInstance().getDevice(SENSOR_SN));
        assertEquals(text(R.string.myLRPBLT), sensor.mEnteteTextView.getText().toString());
        assertInOrder(texts(sensor), text(R.string.calibrate), text(R.string.softwareUpdate), text(R.string.remoteAccess),
                text(R.string.wintering), text(R.string.deleteTheDevice));

        ControllerInformationActivity controller = info(DataManager.getInstance().getDevice(CONTROLLER_SN));
        assertEquals(text(R.string.myPoolCommand), controller.mEnteteTextView.getText().toString());
        assertInOrder(texts(controller), text(R.string.setup), text(R.string.softwareUpdate), text(R.string.remoteAccess),
                text(R.string.replaceTheDevice), text(R.string.deleteTheDevice));
    }

    @Test
    public void theInstallationGuideOpensInTheBrowser() {
        ControllerInformationActivity screen = info(DataManager.getInstance().getDevice(CONTROLLER_SN));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Waits until the toolbar menu has the guide item and it is enabled before selecting it.
        app.waitFor(() -> toolbar.getMenu().findItem(R.id.installationGuide) != null && toolbar.getMenu().findItem(R.id.installationGuide).isEnabled());
        MenuItem guide = toolbar.getMenu().findItem(R.id.installationGuide);
        screen.onOptionsItemSelected(guide);

        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The guide is served under the cloud's URL, which CloudStandIn.url returns.
        assertEquals(CloudStandIn.url() + "/guides/pool-controller.pdf", browser.getDataString());
    }

    @Test
    public void aRelaysNetworkSettingsAreWrittenIntoIt() {
        RelayStandIn standIn = new RelayStandIn("00:11:22:33:44:77", "Relais");
        Product relay = inPool(app.near(standIn));
        ControllerInformationActivity screen = info(relay);

        click(row(screen, text(R.string.networkSettings)));
        WifiSetupActivity settings = app.next(screen, WifiSetupActivity.class);
        // Opened from the information screen, the settings get fromInstallation false; the default
        // of true makes a missing extra fail the test.
        assertFalse(settings.getIntent().getBooleanExtra("fromInstallation", true));
        ((Switch) settings.findViewById(R.id.formSwitch)).setChecked(true);
        ((EditText) settings.findViewById(R.id.formEditText)).setText("https://pool.example.org");
        settings.findViewById(R.id.optionTextView).performClick();

        // The screen finishes once written; the relay's recorded web flag and URL and the
        // product's stored URL are then checked.
        app.waitFor(settings::isFinishing);
        assertTrue(standIn.web);
        assertEquals("https://pool.example.org", standIn.url);
        assertEquals("https://pool.example.org", relay.generalData.getWebURL());
    }

    @Test
    public void deletingADeviceUnpairsItThenRemovesItFromTheCloud() throws Exception {
        PoolControllerStandIn standIn = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        // app.near ties the account's controller to a nearby device, so the screen can unpair it
        // over Bluetooth.
        ControllerInformationActivity screen = info(app.near(DataManager.getInstance().getDevice(CONTROLLER_SN), standIn));

        click(row(screen, text(R.string.deleteTheDevice)));
        // The first dialog is closed with its negative button and the row tapped again, so only
        // the second, confirmed dialog goes on.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(row(screen, text(R.string.deleteTheDevice)));
        confirm();

        app.waitFor(screen::isFinishing);
        assertFalse(standIn.paired);
        JSONObject state = CloudStandIn.state();
        // Only module m2 is expected to be left in the first pool's and the first user's module
        // lists, and DataManager no longer knows the controller.
        assertEquals("[\"m2\"]", state.getJSONArray("pools").getJSONObject(0).getJSONArray("modules").toString());
        assertEquals("[\"m2\"]", state.getJSONArray("users").getJSONObject(0).getJSONArray("modules").toString());
        assertNull(DataManager.getInstance().getDevice(CONTROLLER_SN));
    }

    @Test
    public void remoteAccessKeepsTheRelayAsTheControllersParentOnTheCloud() throws Exception {
        // A relay is added first so that remote access has one to record as the controller's
        // parent.
        String relaySN = inPool(app.near(new RelayStandIn("00:11:22:33:44:77", "Relais"))).manufacturerData.getSN();
        PoolControllerStandIn standIn = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        ControllerInformationActivity screen = info(app.near(DataManager.getInstance().getDevice(CONTROLLER_SN), standIn));
        click(row(screen, text(R.string.remoteAccess)));
        LoraSignalStrengthTestActivity remoteAccess = app.next(screen, LoraSignalStrengthTestActivity.class);
        remoteAccess.findViewById(R.id.optionTextView).performClick();
        app.waitFor(remoteAccess::isFinishing);
        // The cloud module m1 is expected to hold the relay's serial as parentSN.
        assertEquals(relaySN, module("m1").getString("parentSN"));

        // the refresh of a phone that has not kept the controller
        DataManager.getInstance().dropProduct(DataManager.getInstance().getDevice(CONTROLLER_SN));
        // Signing in again reloads the dropped controller from the cloud, so its parent serial can
        // only come from there.
        app.signIn("pool@example.com", "pool1234");
        assertEquals(relaySN, DataManager.getInstance().getDevice(CONTROLLER_SN).generalData.getParentSN());
    }

    @Test
    public void replacingTheControllerOpensThePairingOfAControllerInItsPlace() {
        Product relay = inPool(app.near(new RelayStandIn("00:11:22:33:44:77", "Relais")));
        relay.setupRead();
        // awaitEvent with 4 waits for the relay's setup read before the screen opens.
        app.awaitEvent(relay, 4);
        ControllerInformationActivity screen = info(DataManager.getInstance().getDevice(CONTROLLER_SN));

        click(row(screen, text(R.string.replaceTheDevice)));
        confirm();

        Intent pairing = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpBlActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(pairing.getBooleanExtra("replacingDevice", false));
        // The pairing screen gets the types in this extra and the serial it replaces, and the
        // information screen finishes.
        assertEquals(List.of(21, 48), pairing.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        assertEquals(CONTROLLER_SN, pairing.getStringExtra("deviceToReplaceSerialNumber"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void winteringThenBackIntoOperationWithACalibration() throws Exception {
        PoolSensorStandIn standIn = new PoolSensorStandIn("00:11:22:33:44:66", "AC1");
        Input ph = new Input();
        ph.setType(Input.SensorType.pHSensor);
        // Input 1 reads raw values divided by 100 and is written back through the reverse function
        // times 100; input 0 keeps its defaults.
        ph.setFunction("x/100.0");
        ph.setReverseFunction("x*100.0");
        standIn.inputs = new JSONArray().put(new Input().jsonEncode()).put(ph.jsonEncode());
        Product sensor = inPool(app.near(standIn));
        sensor.readConfiguration();
        // The configuration is read before the screen opens, so the screen has the sensor's two
        // inputs.
        app.awaitEvent(sensor, 4);
        ControllerInformationActivity screen = info(sensor);
        click(row(screen, text(R.string.wintering)));
        StepByStepWinteringActivity wintering = app.next(screen, StepByStepWinteringActivity.class);
        wintering.findViewById(R.id.optionTextView).performClick();
        app.waitFor(wintering::isFinishing);
        assertTrue(sensor.generalData.isWintered());
        // Wintering is checked both on the product and in the cloud module whose id is getIdIJC.
        assertTrue(module(sensor.manufacturerData.getIdIJC()).getBoolean("isWintered"));

        ControllerInformationActivity wintered = info(sensor);
        click(row(wintered, text(R.string.putBackIntoOperation)));
        // Only the class of the started activity is checked; its steps are not run here.
        assertEquals(StepByStepBackIntoOperationActivity.class.getName(), shadowOf(wintered).getNextStartedActivity().getComponent().getClassName());

        // its calibration step, opened as it opens it
        SensorCalibrationActivity calibration = app.start(SensorCalibrationActivity.class, intent(SensorCalibrationActivity.class, sensor)
                .putExtra("inputIndex", 1).putExtra("fromInstallation", false).putExtra("backIntoOperation", true));
        ((EditText) calibration.findViewById(R.id.formEditText)).setText("7.01");
        calibration.findViewById(R.id.optionTextView).performClick();
        app.waitFor(calibration::isFinishing);
        // 7.01 passes through the reverse function x*100.0 and is written as raw 701 into input 1,
        // and the product leaves wintering.
        assertEquals(701, standIn.raw[1]);
        assertFalse(sensor.generalData.isWintered());
        // The cloud is updated later, so its flag is polled; a failed lookup counts as not yet
        // done.
        app.waitFor(() -> {
            try {
                return !module(sensor.manufacturerData.getIdIJC()).getBoolean("isWintered");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theElectrolyzersAlarmsAreListed() throws Exception {
        // The electrolyzer is built from manufacturer type 253, given a serial and two alarms on
        // its first output, and added to the device list without any Bluetooth device.
        Product electrolyzer = DataManager.getInstance().createProductWithManufacturerType(253, 1);
        electrolyzer.manufacturerData.setSN("FD01A1B2C3D4E5FB0001");
        electrolyzer.outputs.get(0).setIpxDataJSON(new JSONObject().put("stateAlarms", new JSONArray().put("Low salt").put("No flow")));
        DataManager.getInstance().addProductToDevicesList(electrolyzer);
        ElectrolyzerActivity screen = app.start(ElectrolyzerActivity.class, intent(ElectrolyzerActivity.class, electrolyzer));

        screen.findViewById(R.id.poolDeviceInfoTextView).performClick();
        ElectrolyzerAlarmsActivity alarms = app.next(screen, ElectrolyzerAlarmsActivity.class);
        assertEquals(text(R.string.alarms), alarms.mEnteteTextView.getText().toString());
        // The alarms screen lists the stateAlarms entries in their order.
        assertEquals(List.of("Low salt", "No flow"), texts(alarms));
    }
}
