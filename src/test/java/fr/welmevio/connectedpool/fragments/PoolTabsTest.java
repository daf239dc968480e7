/*
 * Runs the pool, indicators and filtering tabs of MainActivity under Robolectric, along with the
 * screens their rows open. Each test gets a newly built PoolScreens in setUp and registers this
 * object on the default EventBus so that ProductEvent posts pile up in events until awaitEvent
 * finds one; tearDown unregisters before closing the screens. Helpers find list rows by their
 * text, fire a pull-to-refresh without a gesture, take the next started Intent and look modules up
 * in CloudStandIn's state. Tests then poll through PoolScreens.waitFor until the shown text, a
 * collected event or the cloud state changes.
 */
package fr.welmevio.connectedpool.fragments;

import static fr.welmevio.connectedpool.fragments.PoolScreens.list;
import static fr.welmevio.connectedpool.fragments.PoolScreens.texts;
import static fr.welmevio.connectedpool.fragments.PoolScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ElectrolyzerActivity;
import fr.welmevio.connectedpool.activities.LightActivity;
import fr.welmevio.connectedpool.activities.PhManagementActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.CloudStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.SweelerRobotStandIn;
import fr.welmevio.connectedpool.stubs.devices.WifiRelayStandIn;

/** The pool tab, the indicators tab and the filtering tab, and the screens their rows open. */
@RunWith(RobolectricTestRunner.class)
public class PoolTabsTest {
    /**
     * Rebuilt in every setUp, so each test starts with a newly signed-in user and a fresh
     * MainActivity.
     */
    private PoolScreens screens;
    /**
     * The main activity's connectedPool, read once after setup; tests write its sensor and
     * controller inputs directly and add modules to it.
     */
    private ConnectedPool pool;
    /**
     * Filled by onProductEvent and emptied only by awaitEvent once a matching event is found, so
     * unmatched events from earlier steps stay in the list until then.
     */
    private final List<ProductEvent> events = new ArrayList<>();

    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        screens = new PoolScreens();
        pool = screens.main.get().connectedPool;
        // Registration happens after PoolScreens is built, so events posted before this line are
        // not collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering before close keeps events posted while the activity is torn down out of
        // the list.
        EventBus.getDefault().unregister(this);
        screens.close();
    }

    /** The user's controller advertising near the phone (its stand-in), until the scan has found it. */
    private PoolControllerStandIn controllerNearby() {
        Product controller = pool.getPoolController();
        // The address comes from the controller's serial number through getBleAddressFromSN, so
        // the scan links this advertiser to the user's own controller product.
        PoolControllerStandIn standIn = new PoolControllerStandIn(controller.manufacturerData.getBleAddressFromSN(), "PC-Piscine");
        waitFor(() -> {
            // Advertising inside the polled condition repeats it, at an RSSI of -50, on every poll
            // until the controller's communicationData holds this device or the ten-second wait
            // runs out.
            standIn.advertise(-50);
            return controller.communicationData.getBluetoothDevice() == standIn.device;
        });
        return standIn;
    }

    private void awaitEvent(Product product, int type) {
        // Matches on the same Product instance and the numeric type. Clearing afterwards means
        // that a later awaitEvent for the same type needs a new event.
        waitFor(() -> events.stream().anyMatch(e -> e.product == product && e.type == type));
        events.clear();
    }

    /**
     * Only rows that exist as child views are searched, which is why callers lay the list out with
     * PoolScreens.list first. The first row whose visible texts contain the text wins, so it is a
     * substring match. The row's R.id.container view is returned when there is one, otherwise the
     * row itself, and callers click what comes back.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                View row = list.getChildAt(i);
                View container = row.findViewById(R.id.container);
                return container != null ? container : row;
            }
        }
        // The message carries every visible text of the list, which shows what rows there were.
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    private static void pullToRefresh(View root) {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_container);
        // The spinner is turned on first, as a swipe would leave it, so tests can check later that
        // the fragment turned it off. The private mListener field is read by reflection and called
        // directly because no touch gesture is simulated.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    private Intent started() {
        // Each call takes the next intent recorded for the main activity, so consecutive calls
        // return consecutive starts; null means the click started nothing.
        Intent intent = shadowOf(screens.main.get()).getNextStartedActivity();
        assertTrue(intent != null);
        return intent;
    }

    @Test
    public void thePoolTabShowsTheSensorGaugesAndThePrograms() {
        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        String shown = texts(list(tab.getView()));
        // Each check pairs a label with its value because texts writes one visible text per line,
        // in view order.
        assertTrue(shown, shown.contains("Filtration\nAutomatic"));
        assertTrue(shown, shown.contains("Water temp.\n25.2°"));
        assertTrue(shown, shown.contains("pH\n8.0"));
        assertTrue(shown, shown.contains("Redox\n--"));
    }

    @Test
    public void pullToRefreshAsksTheCloudWhenTheControllerIsOffline() {
        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        // Input 1's raw value set to Integer.MAX_VALUE makes pH show "--". No controller is nearby
        // in this test, so 8.0 can only come back through the refresh from CloudStandIn.
        pool.getPoolSensor().inputsData.mInputs[1].setCurrentRawValue(Integer.MAX_VALUE);
        tab.updateUI();
        assertTrue(texts(list(tab.getView())).contains("pH\n--"));

        pullToRefresh(tab.getView());
        waitFor(() -> texts(list(tab.getView())).contains("pH\n8.0"));
        // Checked right after the wait, so the fragment must have turned off the spinner that
        // pullToRefresh turned on by the time the new value shows.
        assertFalse(((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void pullToRefreshReadsTheControllerWhenItIsNear() {
        controllerNearby();
        Product controller = pool.getPoolController();
        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        // Waiting for the type-4 event that follows the tab opening means the zero written next
        // comes after that first exchange. The second event follows the pull, and input 0 reading
        // 2650 again shows the value was read back from the controller.
        awaitEvent(controller, 4);
        controller.inputsData.mInputs[0].setCurrentRawValue(0);

        pullToRefresh(tab.getView());
        awaitEvent(controller, 4);
        assertEquals(2650, controller.inputsData.mInputs[0].getCurrentRawValue());
    }

    @Test
    public void aProgramEditedIsSentToTheControllerThenReported() throws Exception {
        controllerNearby();
        Product controller = pool.getPoolController();
        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        awaitEvent(controller, 4);

        editTheFiltrationProgram(tab);
        View send = tab.getView().findViewById(R.id.sendButton);
        waitFor(() -> send.getVisibility() == View.VISIBLE && send.isEnabled());
        // The old programmingSentAt of module m1 is kept so the later wait looks for any change
        // rather than a fixed value.
        String sentBefore = module("m1").optString("programmingSentAt");
        send.performClick();
        // Type 6 must be posted for the controller after the send button is clicked; the cloud
        // timestamp is checked only after that.
        awaitEvent(controller, 6);
        waitFor(() -> !module("m1").optString("programmingSentAt").equals(sentBefore));
    }

    /** Renames the pool tab's filtration program on its screen; back on the tab, the change waits in the cloud. */
    private void editTheFiltrationProgram(MergedPoolFragment tab) {
        row(list(tab.getView()), "Filtration").performClick();
        Intent intent = started();
        assertEquals(PoolProgramActivity.class.getName(), intent.getComponent().getClassName());
        // The Filtration row is the first program, so the screen gets programIndex 0; the -1
        // default makes a missing extra fail.
        assertEquals(0, intent.getIntExtra("programIndex", -1));
        PoolProgramActivity edit = Robolectric.buildActivity(PoolProgramActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.programNameEditText)).setText("Night filtration");
        edit.findViewById(R.id.programModeOn).performClick();
        edit.findViewById(R.id.programValidateButton).performClick();
        // Validating must finish the edit screen; otherwise the change was not accepted.
        assertTrue(edit.isFinishing());

        // Pausing and resuming the main activity drives its resume path, after which the new name
        // must show up in the first program of module m1 in CloudStandIn's state.
        screens.main.pause().resume();
        waitFor(() -> module("m1").optJSONArray("programs").optJSONObject(0).optString("name").equals("Night filtration"));
    }

    @Test
    public void aModuleUpdatePushForThePoolControllerShowsThePendingChangesPopup() {
        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        editTheFiltrationProgram(tab);
        // Kept so that assertSame can prove that the first push showed no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);

        // This message is not the controller's serial number, so the latest dialog must stay the
        // same one.
        service.onMessageReceived(new RemoteMessage.Builder("push").addData("type", "updateModule")
                .addData("message", "FFFFFFFFFFFFFFFFFFFF").build());
        PoolScreens.idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        // With the controller's own serial number, a dialog carrying moduleUpdatePendingMessage
        // must be showing.
        service.onMessageReceived(new RemoteMessage.Builder("push").addData("type", "updateModule")
                .addData("message", pool.getPoolController().manufacturerData.getSN()).build());
        PoolScreens.idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(screens.main.get().getString(R.string.moduleUpdatePendingMessage),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDeviceRowsOpenTheirScreensWithTheirDevice() throws Exception {
        // Each serial has 20 characters, so device names them by the last four, such as "Device
        // 0077".
        Product gateway = device(17, 0, "1101A1B2C3D4E5F60077");
        Product robot = device(253, 2, "FD02A1B2C3D4E5F60078");
        Product light = device(71, 0, "4701A1B2C3D4E5F60079");
        Product poolTech = DataManager.getInstance().createProductWithManufacturerType(253, 1);
        poolTech.manufacturerData.setSN("FD01A1B2C3D4E5F60080");
        // Output 0's prodRegulation of 70 is what the electrolyzer screen must show as "Production
        // regulation : 70 %"; output 1's one-entry stateAlarms becomes "Alarms : 1" on the pH
        // screen.
        poolTech.outputs.get(0).setIpxDataJSON(new JSONObject("{\"prodRegulation\":70,\"isWintered\":false,\"stateAlarms\":[]}"));
        poolTech.outputs.get(1).setIpxDataJSON(new JSONObject("{\"phRegulation\":1,\"stateAlarms\":[\"pump\"]}"));
        boolean[] added = {false};
        Networking.addModuleToUser(poolTech, () -> added[0] = true, null);
        waitFor(() -> added[0]);
        for (Product p : new Product[]{gateway, robot, light}) {
            inPool(p);
        }
        // poolTech is added only to the user's modules, not to the pool; it reaches the tab
        // through the controller's ipxModules list.
        pool.getPoolController().ipxData.getIpxModules().add(poolTech.manufacturerData.getSN());

        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        String controllerSN = pool.getPoolController().manufacturerData.getSN();
        // Four parallel arrays share the index i: row text with the text expected on the opened
        // screen, screen class and the serial the intent must carry.
        String[][] rows = {{"Electrolyzer", "Production regulation : 70 %"}, {"pH regulation", "Alarms : 1"},
                {"Sweeler Robot", robot.manufacturerData.getSN()}, {"O'Pilot", light.manufacturerData.getSN()}};
        Class<?>[] screensOpened = {ElectrolyzerActivity.class, PhManagementActivity.class, SweelerRobotActivity.class, LightActivity.class};
        String[] devices = {poolTech.manufacturerData.getSN(), poolTech.manufacturerData.getSN(), robot.manufacturerData.getSN(), light.manufacturerData.getSN()};
        for (int i = 0; i < rows.length; i++) {
            row(list(tab.getView()), rows[i][0]).performClick();
            Intent intent = started();
            assertEquals(screensOpened[i].getName(), intent.getComponent().getClassName());
            assertEquals(devices[i], intent.getStringExtra("deviceSerialNumber"));
            // Only the two poolTech rows, electrolyzer and pH, also pass the controller's serial
            // as pumpDeviceSerialNumber.
            if (i < 2) assertEquals(controllerSN, intent.getStringExtra("pumpDeviceSerialNumber"));
            Activity screen = Robolectric.buildActivity((Class<Activity>) screensOpened[i], intent).setup().get();
            String shown = texts(screen.getWindow().getDecorView());
            assertTrue(shown, shown.contains(rows[i][1]));
        }
    }

    @Test
    public void theRobotScreenSendsTheProgramDurationAndPoolChosenToTheRobot() {
        SweelerRobotStandIn standIn = new SweelerRobotStandIn("00:11:22:33:44:88", "Sweeler");
        Product robot = inPool(device(253, 2, standIn.sn));
        // The robot is given the SweelerRobotStandIn's device and marked as reached by Bluetooth,
        // which is why the screen must show "Online".
        robot.communicationData.setBluetoothDevice(standIn.device);
        robot.communicationData.setByBluetooth(true);
        SweelerRobotActivity screen = open("Sweeler Robot", SweelerRobotActivity.class);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Online"));
        for (String choice : new String[]{"Wall", "Rectangular", "Sloped"}) {
            // These three choices together lead to the program, shape and floorShape values
            // asserted at the end.
            button(screen.getWindow().getDecorView(), choice).performClick();
        }
        ((EditText) screen.findViewById(R.id.robotDurationEditText)).setText("90");
        ((EditText) screen.findViewById(R.id.robotWidthEditText)).setText("4.5");
        EditText length = screen.findViewById(R.id.robotLengthEditText);
        for (String typed : new String[]{"", "ten"}) {
            length.setText(typed);
            screen.findViewById(R.id.robotSendButton).performClick();
            // Both an empty and a non-numeric length must set "Required"; String.valueOf turns a
            // null error into "null", so the assertion fails instead of throwing.
            assertEquals("Required", String.valueOf(length.getError()));
        }
        length.setText("10");
        screen.findViewById(R.id.robotSendButton).performClick();
        // The lengths typed in metres arrive in centimetres, 10 becoming 1000 and 4.5 becoming
        // 450. Only lengthCm is polled; the other fields are asserted once it has arrived.
        waitFor(() -> standIn.lengthCm == 1000);
        assertEquals(1, standIn.program);
        assertEquals(90, standIn.duration);
        assertEquals(0, standIn.shape);
        assertEquals(1, standIn.floorShape);
        assertEquals(450, standIn.widthCm);
    }

    @Test
    public void theLightScreenTurnsTheLightOnThenOff() throws Exception {
        // The finally block stops the relay even when an assertion fails.
        WifiRelayStandIn relay = new WifiRelayStandIn("4701A1B2C3D4E5F60079", "O'Pilot").start();
        try {
            Product light = inPool(device(71, 0, relay.sn));
            light.communicationData.setByNet(true);
            light.communicationData.setIPAddress(relay.address());
            LightActivity screen = open("O'Pilot", LightActivity.class);
            for (String state : new String[]{"On", "Off"}) {
                screen.findViewById(R.id.lightSwitch).performClick();
                waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Lighting : " + state));
                // Each click toggles the light; the relay's first line must then hold state 1
                // after "On" and 0 after "Off".
                assertEquals(state.equals("On") ? 1 : 0, relay.status.getJSONArray("lines").getJSONObject(0).getInt("state"));
            }
        } finally {
            relay.stop();
        }
    }

    /** The product added to the user's modules and to the pool, as the pool holds it. */
    private Product inPool(Product p) {
        boolean[] added = {false};
        // addModuleToPool runs only in the success callback of addModuleToUser, so the flag is set
        // only once both calls have succeeded.
        Networking.addModuleToUser(p, () -> Networking.addModuleToPool(p, pool, () -> added[0] = true, null), null);
        waitFor(() -> added[0]);
        // Returns DataManager's product for that serial, the one the pool lists, so tests change
        // that product and not the local p.
        return DataManager.getInstance().getDevice(p.manufacturerData.getSN());
    }

    /** The screen that the pool tab's row opens. */
    private <T extends Activity> T open(String rowText, Class<T> screen) {
        // Goes through screens.tab every time, so the pool tab is selected and its list laid out
        // before the row is looked up.
        row(list(screens.tab(R.id.item_pool).getView()), rowText).performClick();
        return Robolectric.buildActivity(screen, started()).setup().get();
    }

    /**
     * Depth-first search for exact text equality, unlike the substring match in row; it returns
     * null when nothing matches, and callers click the result directly.
     */
    private static View button(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Product device(int type, int ipxType, String sn) {
        // The product is only created here; inPool or Networking calls register it.
        Product p = DataManager.getInstance().createProductWithManufacturerType(type, ipxType);
        p.manufacturerData.setSN(sn);
        p.generalData.setName("Device " + sn.substring(16));
        return p;
    }

    @Test
    public void theIndicatorsTabShowsTheInputsAndRefreshes() {
        IndicatorsFragment tab = screens.tab(R.id.item_indicators);
        assertTrue(texts(list(tab.getView())).contains("pH\n8.0"));
        pool.getPoolSensor().inputsData.mInputs[1].setCurrentRawValue(Integer.MAX_VALUE);
        tab.updateUI();
        assertTrue(texts(list(tab.getView())).contains("pH\n--"));

        pullToRefresh(tab.getView());
        waitFor(() -> texts(list(tab.getView())).contains("pH\n8.0"));
        // Unlike the pool tab test, the spinner is polled here rather than checked right after the
        // value appears.
        waitFor(() -> !((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void theFilteringTabListsTheProgramsAndHandsTheControllerToTheProgramScreen() {
        PoolProgrammingFragment tab = screens.tab(R.id.item_filtering);
        RecyclerView programs = list(tab.getView());
        assertTrue(texts(programs).contains("Filtration\nAutomatic"));

        row(programs, "Filtration").performClick();
        Intent intent = started();
        assertEquals(PoolProgramActivity.class.getName(), intent.getComponent().getClassName());
        // The filtering tab passes the controller's serial number to the program screen, whose
        // name field must start out as "Filtration".
        assertEquals(pool.getPoolController().manufacturerData.getSN(), intent.getStringExtra("deviceSerialNumber"));
        PoolProgramActivity edit = Robolectric.buildActivity(PoolProgramActivity.class, intent).setup().get();
        assertEquals("Filtration", ((EditText) edit.findViewById(R.id.programNameEditText)).getText().toString());
    }

    private static JSONObject module(String id) {
        try {
            // module is called inside waitFor conditions; a JSONException or a missing id throws
            // AssertionError, which ends the test at once instead of waiting out the ten seconds.
            org.json.JSONArray modules = CloudStandIn.state().getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                if (modules.getJSONObject(i).getString("id").equals(id)) return modules.getJSONObject(i);
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no module " + id);
    }
}
