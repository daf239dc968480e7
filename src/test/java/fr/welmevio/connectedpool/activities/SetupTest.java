/*
 * Runs the first setup of a pool and the addition of modules end to end, against CloudStandIn and
 * the Bluetooth device classes. This covers StartSetupActivity and its wizard steps, the help
 * screen that finds devices nearby, the batch pairing and the calibration screen. The static
 * helpers are shared with the other activity tests. prepare signs in and loads the account, and
 * start builds an activity and records its controller in a static list that tearDown winds down
 * and empties. next and nextIntent follow the intent an activity started, and waitFor and settle
 * advance the main looper while asynchronous cloud and Bluetooth work finishes.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fr.welmevio.connectedpool.fragments.PoolScreens.bluetoothOn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.CloudStandIn;
import fr.welmevio.connectedpool.stubs.devices.BleDeviceStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.RelayStandIn;
import fr.welmevio.connectedpool.stubs.devices.SweelerRobotStandIn;

/** First setup of a pool, the step-by-step wizards and the batch pairing, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SetupTest {
    /**
     * start fills this list and tearDown empties it, so every activity a test builds is paused,
     * stopped and destroyed even when the test fails.
     */
    static final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        prepare("pool@example.com", "pool1234");
    }

    /** Cloud stand-in, Bluetooth and camera allowed, the user signed in with his modules. */
    static void prepare(String email, String password) {
        CloudStandIn.start();
        bluetoothOn();
        signIn(email, password);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            try {
                // Each controller is driven to destroyed. A RuntimeException from one that already
                // finished is ignored, so the remaining controllers are still closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        controllers.clear();
        // Ends any Bluetooth connection left open, so the next test starts without one.
        BleManager.getInstance().endConnection();
    }

    static void waitFor(BooleanSupplier done) {
        // Polls for up to 15 seconds. Each round advances the main looper's clock by 50 ms,
        // running whatever is due, then sleeps 5 ms of real time so that background threads can
        // post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // "timed out" instead of returning silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the step's fades end. */
    static void settle() {
        // Ten rounds of 100 ms advance the main looper by one second in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void signIn(String email, String password) {
        boolean[] done = {false};
        Networking.login(email, password, () -> done[0] = true, null);
        waitFor(() -> done[0]);
        boolean[] loaded = {false};
        // The gardens are fetched only from the modules call's success callback, so loaded turns
        // true once both calls have finished.
        Networking.getUserWithHisModules(() -> Networking.getConnectedGardens(() -> loaded[0] = true, null), null);
        waitFor(() -> loaded[0]);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The controller is recorded before setup, so tearDown reaches it even if setup throws.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        T activity = controller.setup().get();
        // Settling after creation lets the first step's fades end before the test reads titles or
        // clicks.
        settle();
        return activity;
    }

    static Intent intent(Class<?> cls) {
        return new Intent(App.getInstance(), cls);
    }

    /** The next screen the activity opened: its class is checked, the screen is started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    static Intent nextIntent(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * Only the rows currently laid out are children of the RecyclerView, and the tall
     * w360dp-h1200dp screen lays out more of them.
     */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.button);
            rows.add(button.getText().toString());
        }
        return rows;
    }

    static void clickRow(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.button);
            if (button.getText().toString().equals(text)) {
                button.performClick();
                settle();
                return;
            }
        }
        // Reaching this line means no row matched, and the error lists the row texts that were
        // present.
        throw new AssertionError(text + " not in " + rows(activity));
    }

    static void clickButton(Activity activity) {
        activity.findViewById(R.id.button).performClick();
        settle();
    }

    /** A product of the stand-in, known by the app and seen nearby (as the scan leaves it). */
    static Product device(BleDeviceStandIn standIn, int ipxType) {
        // The product is built from standIn.type and the given ipx type, then filled as a
        // Bluetooth scan would leave it. It gets the serial number, name, device handle, the
        // Bluetooth flag and a signal strength of 3. It is then added to DataManager's device
        // list, so that screens can find it by serial number.
        Product p = DataManager.getInstance().createProductWithManufacturerType(standIn.type, ipxType);
        p.manufacturerData.setSN(standIn.sn);
        p.generalData.setName(standIn.name);
        p.communicationData.setBluetoothDevice(standIn.device);
        p.communicationData.setByBluetooth(true);
        p.generalData.setRssi(3);
        DataManager.getInstance().addProductToDevicesList(p);
        return p;
    }

    /** A new pool created on the account, as the pool settings screen does. */
    static ConnectedPool newPool() {
        ConnectedPool pool = new ConnectedPool();
        boolean[] done = {false};
        // The pool is added to DataManager's list only after the cloud call reports success.
        Networking.addConnectedPoolToUser(pool, () -> done[0] = true, null);
        waitFor(() -> done[0]);
        DataManager.getInstance().addConnectedPoolToList(pool);
        return pool;
    }

    static ArrayList<FeatureStep> steps(FeatureStep... steps) {
        return new ArrayList<>(Arrays.asList(steps));
    }

    static JSONObject cloud(String group, String id) throws Exception {
        // A linear search of one group in CloudStandIn's state, such as pools or modules, by its
        // id field. A missing id fails the test with the group and id in the message.
        JSONArray all = CloudStandIn.state().getJSONArray(group);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError(group + " " + id);
    }

    @Test
    public void firstSetupOfANewPoolAddsTheRelayAndTheControllerThenGoesBackToMain() throws Exception {
        RelayStandIn relayStandIn = new RelayStandIn("00:11:22:33:44:01", "Relay");
        PoolControllerStandIn controllerStandIn = new PoolControllerStandIn("00:11:22:33:44:02", "PC");
        ConnectedPool pool = newPool();
        Intent first = intent(StartSetupActivity.class).putExtra("connectedPool", pool.getRemoteIdentifier())
                .putExtra("fromInstallation", true).putExtra("featureSteps", steps(FeatureStep.pool));

        // Each setup is started from a copy made with new Intent. Extras added for one device
        // therefore never change first, which keeps the same pool, installation flag and feature
        // steps.
        StartSetupActivity setup = start(StartSetupActivity.class, new Intent(first));
        assertEquals(setup.getString(R.string.addRelay), title(setup));
        clickRow(setup, setup.getString(R.string.yes));
        Intent help = nextIntent(setup, HelpBlActivity.class);
        // Answering yes to addRelay opens the help screen, which asks for types 6, 16 and 19.
        assertEquals(Arrays.asList(6, 16, 19), help.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));

        // the help screen found the relay nearby and opens its setup
        Product relay = device(relayStandIn, 0);
        // The help screen's choice is skipped. The relay is registered through device, and its
        // setup is opened directly with its serial number.
        StartSetupActivity relaySetup = start(StartSetupActivity.class, new Intent(first).putExtra("deviceSerialNumber", relay.manufacturerData.getSN()));
        assertEquals(setup.getString(R.string.checkThatTheLEDTurnsGreen), title(relaySetup));
        clickButton(relaySetup);
        assertEquals(setup.getString(R.string.congratulations), title(relaySetup));
        clickButton(relaySetup);
        // After congratulations, the cloud registration finishes asynchronously, and the title
        // switching to nextActionSetup marks its end.
        waitFor(() -> title(relaySetup).equals(setup.getString(R.string.nextActionSetup)));
        String relayId = relay.manufacturerData.getIdIJC();
        // The pool's modules on CloudStandIn must now include the relay's identifier.
        assertTrue(cloud("pools", pool.getRemoteIdentifier()).getJSONArray("modules").toString().contains(relayId));

        clickRow(relaySetup, setup.getString(R.string.addAnotherModule));
        assertEquals(setup.getString(R.string.chooseModule), title(relaySetup));
        clickRow(relaySetup, Product.ProductCategory.lrpc.getDisplayName());
        // Choosing the lrpc category opens the help screen again, this time with type 21 among the
        // types asked for.
        assertTrue(nextIntent(relaySetup, HelpBlActivity.class).getIntegerArrayListExtra("fr.welmevio.connectedpool.types").contains(21));

        // the controller, once its wizard is done: cloud registration, then the write over Bluetooth
        Product controller = device(controllerStandIn, 0);
        // device copied the name PC into the product before it is cleared here. Finding PC on the
        // device object later therefore shows that the setup wrote the name to it.
        controllerStandIn.name = "";
        StartSetupActivity controllerSetup = start(StartSetupActivity.class, new Intent(first).putExtra("deviceSerialNumber", controller.manufacturerData.getSN()));
        // This setup opens directly on congratulations, with no LED step.
        assertEquals(setup.getString(R.string.congratulations), title(controllerSetup));
        clickButton(controllerSetup);
        waitFor(() -> title(controllerSetup).equals(setup.getString(R.string.nextActionSetup)));
        assertEquals("PC", controllerStandIn.name);
        // The controller has its own module record, and that record's id must appear in the pool's
        // modules.
        JSONObject module = cloud("modules", controller.manufacturerData.getIdIJC());
        assertTrue(cloud("pools", pool.getRemoteIdentifier()).getJSONArray("modules").toString().contains(module.getString("id")));

        clickRow(controllerSetup, setup.getString(R.string.endSetup));
        Intent main = nextIntent(controllerSetup, MainActivity.class);
        // Ending the setup starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aRelayAddedAfterTheModulesPairsThemAllThenSkipsTheLedCheck() {
        RelayStandIn relayStandIn = new RelayStandIn("00:11:22:33:44:03", "Relay");
        // p1 is a pool already on the account, loaded by signIn. Its controller and sensor are the
        // modules the relay pairs below.
        ConnectedPool pool = DataManager.getInstance().getConnectedPool("p1");
        Product relay = device(relayStandIn, 0);
        Intent first = intent(StartSetupActivity.class).putExtra("connectedPool", "p1")
                .putExtra("deviceSerialNumber", relay.manufacturerData.getSN())
                .putExtra("fromInstallation", true).putExtra("featureSteps", steps(FeatureStep.pool));
        StartSetupActivity setup = start(StartSetupActivity.class, first);
        assertEquals(setup.getString(R.string.checkThatTheLEDTurnsGreen), title(setup));
        clickButton(setup);

        StepByStepBatchControllerPairingActivity pairing = next(setup, StepByStepBatchControllerPairingActivity.class);
        clickButton(pairing);
        waitFor(pairing::isFinishing);
        // The batch pairing must have written both modules' serial numbers into the relay's
        // inventory.
        assertTrue(relayStandIn.inventory.contains(pool.getPoolController().manufacturerData.getSN()));
        assertTrue(relayStandIn.inventory.contains(pool.getPoolSensor().manufacturerData.getSN()));
        StartSetupActivity again = next(pairing, StartSetupActivity.class);
        // Back in the setup after pairing, the LED check is skipped and congratulations shows.
        assertEquals(setup.getString(R.string.congratulations), title(again));
    }

    /** Each sensor added through the help screen and the setup reaches the cloud with the inputs it holds. */
    @Test
    public void aPoolGuardAPressureSensorAndAPoolBoxReachTheCloudWithTheirInputs() throws Exception {
        // The input descriptions are JSON with single-quoted strings, which org.json parses.
        String temperature = "{'type':5,'unit':2,'expression':'x/100.0','expressionInverse':'x*100.0'}";
        String pH = "{'type':6,'unit':4,'expression':'x/100.0','expressionInverse':'x*100.0'}";
        String redox = "{'type':7,'unit':5,'expression':'x','expressionInverse':'x'}";
        // Each row holds a module type, a pattern with %d, the calibration input index, and then
        // one JSON object per input. The type-25 row has four inputs, the type-29 row one, and the
        // type-33 row three.
        String[][] kinds = {{"25", "735B000%d-04C6-41DB-8414-E32AAB1D6803", "1", temperature, pH, redox, "{'type':18,'expression':'x'}"},
                {"29", "7C9A000%d-DF59-40CE-85A0-F479E9CB8715", "0", "{'type':8,'unit':6,'expression':'(1.5*x-500.0)/1000.0','expressionInverse':'(x*1000.0+500.0)/1.5'}"},
                {"33", "F0E8000%d-6B57-4966-9683-E369D7761DF6", "1", temperature, pH, redox}};
        for (int k = 0; k < kinds.length; k++) {
            int type = Integer.parseInt(kinds[k][0]);
            // The int array has one slot per input, kinds[k].length − 3, which gives 4, 1 and 3
            // for the three rows. The addresses end in the row number, so they stay distinct.
            BleDeviceStandIn standIn = new BleDeviceStandIn(type, kinds[k][1], "00:11:22:33:45:0" + k, "Sensor" + k, new int[kinds[k].length - 3]) {
            };
            JSONArray own = new JSONArray("[" + String.join(",", Arrays.copyOfRange(kinds[k], 3, kinds[k].length)) + "]");
            // standIn.inputs is parsed from own's text, so whatever the app writes into the
            // device's inputs cannot change own, which stays the expected value.
            standIn.inputs = new JSONArray(own.toString());
            HelpBlActivity help = start(HelpBlActivity.class, intent(HelpBlActivity.class).putExtra("connectedPool", "p1")
                    .putIntegerArrayListExtra(HelpBlActivity.TYPES_KEY, new ArrayList<>(Arrays.asList(type))));
            StartSetupActivity setup = chosen(help, standIn, StartSetupActivity.class);
            assertEquals(setup.getString(R.string.congratulations), title(setup));
            clickButton(setup);
            waitFor(setup::isFinishing);

            String sn = standIn.sn;
            // The module is found by serial number in DataManager, and then its cloud record is
            // found by the module's identifier.
            JSONArray inputs = cloud("modules", DataManager.getInstance().getDevice(sn).manufacturerData.getIdIJC()).getJSONArray("inputs");
            assertEquals(own.length(), inputs.length());
            for (int i = 0; i < inputs.length(); i++) {
                assertEquals(own.getJSONObject(i).getInt("type"), inputs.getJSONObject(i).getInt("type"));
                // optInt returns 0 for an input without a unit, such as the type-18 entry, so the
                // cloud must then hold unit 0.
                assertEquals(own.getJSONObject(i).optInt("unit"), inputs.getJSONObject(i).getInt("unit"));
            }
            // For type 29, thresholds must have been written back into the device's first input,
            // with a lowValue below Integer.MAX_VALUE.
            if (type == 29) {
                // its thresholds, written to the device
                assertTrue(standIn.inputs.getJSONObject(0).getJSONArray("outputsSettings").getJSONObject(0).getInt("lowValue") < Integer.MAX_VALUE);
            }
            // The calibration screen opens on kinds[k][2]. Index 1 is the pH input of types 25 and
            // 33, and index 0 is the single input of type 29.
            SensorCalibrationActivity calibration = start(SensorCalibrationActivity.class, intent(SensorCalibrationActivity.class)
                    .putExtra("deviceSerialNumber", sn).putExtra("inputIndex", Integer.parseInt(kinds[k][2])));
            String text = ((TextView) calibration.findViewById(R.id.formInfoTextView)).getText().toString();
            // Type 29 expects the bar unit in the calibration text, and the other types expect the
            // pH sensor name.
            String unit = type == 29 ? Input.SensorUnit.bar.toString() : Input.SensorType.pHSensor.toString();
            assertEquals(calibration.getString(R.string.calibrationSolutionValue, unit), text);
        }
    }

    /** A robot chosen on the help screen opens its setup, whose Next adds it to the user's modules and the pool's. */
    @Test
    public void aRobotChosenOnTheHelpScreenReachesTheCloud() throws Exception {
        SweelerRobotStandIn standIn = new SweelerRobotStandIn("C4:7F:51:0A:9B:3E", "Sweeler V");
        HelpBlActivity help = start(HelpBlActivity.class, intent(HelpBlActivity.class).putExtra("connectedPool", "p1")
                .putIntegerArrayListExtra(HelpBlActivity.TYPES_KEY, new ArrayList<>(Arrays.asList(253))));
        StartSetupActivity setup = chosen(help, standIn, StartSetupActivity.class);
        assertEquals(setup.getString(R.string.congratulations), title(setup));
        clickButton(setup);
        waitFor(setup::isFinishing);

        // The setup intent's serial number leads to the product, whose identifier is the key of
        // the module record on CloudStandIn.
        String id = DataManager.getInstance().getDevice(setup.getIntent().getStringExtra("deviceSerialNumber")).manufacturerData.getIdIJC();
        assertEquals(253, cloud("modules", id).getInt("manufacturerType"));
        // Next must have added the robot to the modules of user u1 and of pool p1.
        assertTrue(cloud("users", "u1").getJSONArray("modules").toString().contains(id));
        assertTrue(cloud("pools", "p1").getJSONArray("modules").toString().contains(id));
    }

    /** The help screen lists the stand-in once it advertises; the device chosen opens its setup. */
    static <T extends Activity> T chosen(HelpBlActivity help, BleDeviceStandIn standIn, Class<T> setup) {
        RecyclerView list = help.findViewById(R.id.recyclerView);
        // Advertising inside the condition repeats it on every poll, until the help list holds
        // exactly one row.
        waitFor(() -> {
            standIn.advertise(-50);
            return list.getAdapter().getItemCount() == 1;
        });
        // Settling lets the row be laid out and its fades end before it is clicked.
        settle();
        list.getChildAt(0).performClick();
        waitFor(help::isFinishing);
        return next(help, setup);
    }
}
