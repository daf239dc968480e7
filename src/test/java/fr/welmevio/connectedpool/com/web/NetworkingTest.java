package fr.welmevio.connectedpool.com.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fr.welmevio.connectedpool.fragments.PoolScreens.waitFor;

import android.app.Activity;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    /** Records the events Networking posts. */
    public static class Events {
        /**
         * Entries of the form "user:<type>" or "pool:<type>:<remote id>", in the order received;
         * tests search them with contains or count them.
         */
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(UserEvent event) {
            seen.add("user:" + event.type);
        }

        @Subscribe
        public void on(ConnectedPoolEvent event) {
            seen.add("pool:" + event.type + ":" + event.connectedPool.getRemoteIdentifier());
        }
    }

    /** The documentation screens: a public field the guide's address is put in. */
    public static class GuideActivity extends Activity {
        /**
         * getInstallationGuideURL is given an instance of this activity; the test only checks that
         * the call runs its failure.
         */
        public String installationGuideURL;
    }

    private final Events events = new Events();
    private final DataManager data = DataManager.getInstance();

    @Before
    public void setUp() {
        CloudStandIn.start();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    /** Runs a call given its success and failure Runnables; true when success ran. */
    private static boolean call(BiConsumer<Runnable, Runnable> call) {
        // Null until one Runnable runs; waitFor blocks until it is set.
        AtomicReference<Boolean> result = new AtomicReference<>();
        call.accept(() -> result.set(true), () -> result.set(false));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static void login(String email, String password) {
        assertTrue(call((ok, ko) -> Networking.login(email, password, ok, ko)));
        // The module fetch follows the login, so devices can then be found through
        // getDeviceWithPlatformId.
        assertTrue(call(Networking::getUserWithHisModules));
    }

    private static JSONObject kept(String kind, int index) {
        try {
            return CloudStandIn.state().getJSONArray(kind).getJSONObject(index);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void loginFetchesTheUserAndHisModules() throws Exception {
        login("tech@example.com", "tech1234");
        JSONObject user = App.getInstance().getUserJSON();
        assertEquals("u2", user.getString("id"));
        assertTrue(new User(user).getHasMaintenanceRights());
        assertTrue(new User(user).isProfessional());
        assertEquals("FR", new User(user).getAgency().getCountry());
        assertTrue(events.seen.contains("user:login"));

        // A second login must replace both the maintenance rights and the device list: the pool
        // user's m1 and m2 are loaded, and m3 is no longer found.
        login("pool@example.com", "pool1234");
        assertFalse(new User(App.getInstance().getUserJSON()).getHasMaintenanceRights());
        // the modules of the pool user; the technician's one is gone
        Product controller = data.getDeviceWithPlatformId("m1");
        assertEquals("15A1B2C3D4E5F601", controller.manufacturerData.getSN());
        assertEquals(21, controller.manufacturerData.getType());
        assertEquals("Pool command", controller.generalData.getName());
        assertEquals("Pressure", controller.inputsData.mInputs[1].getName());
        assertEquals("pr1", controller.poolProgramming.mPrograms[0].mId);
        assertEquals("i4", data.getDeviceWithPlatformId("m2").inputsData.mInputs[1].getId());
        assertNull(data.getDeviceWithPlatformId("m3"));
    }

    @Test
    public void poolsGardensAndAPoolStatus() throws Exception {
        login("pool@example.com", "pool1234");
        assertTrue(call(Networking::getConnectedPools));
        assertEquals(1, data.getConnectedPoolsList().size());
        ConnectedPool pool = data.getConnectedPool("p1");
        assertEquals(45f, pool.getVolume(), 0f);
        assertEquals(ConnectedPool.CoverType.RollingCover, pool.getCoverType());
        assertEquals(2, pool.getProducts().size());
        assertEquals("m1", pool.getPoolController().manufacturerData.getIdIJC());

        // The status fills the pool's chemistry values and posts a pool event of type 2 for p1.
        assertTrue(call((ok, ko) -> Networking.getConnectedPoolStatus(pool, ok, ko)));
        assertEquals(0.4f, pool.getChlorineRate(), 0.001f);
        assertEquals(3, pool.getWaterChemistryCorrectionProtocol().getJSONArray("steps").length());
        assertEquals("toCorrect", pool.getWaterState().getString("status"));
        // An empty string here means the status carries no protocol delay date.
        assertEquals("", pool.getProtocolDelayDate());
        assertTrue(events.seen.contains("pool:2:p1"));
        // the sensor's last measure comes with the status
        assertEquals(8.0, pool.getPoolSensor().inputsData.mInputs[1].getCalculatedCurrentValue(), 0.01);

        // After the garden user logs in, p1 is no longer found.
        login("garden@example.com", "garden1234");
        assertTrue(call(Networking::getConnectedGardens));
        ConnectedGarden garden = data.getConnectedGarden("g1");
        assertEquals("p3", garden.getConnectedPools().get(0).getRemoteIdentifier());
        assertEquals(2, garden.getProducts().size());
        assertTrue(call((ok, ko) -> Networking.getConnectedGardenStatus(garden, ok, ko)));
        assertEquals(1, garden.getLightingProducts().size());
        assertNull(data.getConnectedPool("p1"));
    }

    @Test
    public void pushTokenKept() throws Exception {
        login("pool@example.com", "pool1234");
        MyFcmListenerService.checkNewToken("push-1", App.getInstance());
        // The token is sent in the background, so the test waits until the first stored user has
        // pushTokens.
        waitFor(() -> kept("users", 0).has("pushTokens"));
        assertEquals("push-1", kept("users", 0).getJSONArray("pushTokens").getString(0));
    }

    @Test
    public void poolUpdatedCreatedAndPutInAGarden() throws Exception {
        login("pool@example.com", "pool1234");
        assertTrue(call(Networking::getConnectedPools));
        ConnectedPool pool = data.getConnectedPool("p1");
        pool.setVolume(52f);
        pool.setCoverType(ConnectedPool.CoverType.SafetyNet);
        assertTrue(call((ok, ko) -> Networking.updateConnectedPool(pool, ok, ko)));
        assertTrue(events.seen.contains("pool:2:p1"));
        assertEquals(52, kept("pools", 0).getInt("volume"));
        assertEquals("safetyNet", kept("pools", 0).getString("coverType"));
        assertEquals(2, kept("pools", 0).getJSONArray("modules").length());

        login("garden@example.com", "garden1234");
        assertTrue(call(Networking::getConnectedGardens));
        ConnectedPool created = new ConnectedPool();
        created.setVolume(12f);
        assertTrue(call((ok, ko) -> Networking.addConnectedPoolToUser(created, ok, ko)));
        // The created pool gets its remote identifier from the server and is registered under it
        // in DataManager.
        assertFalse(created.getRemoteIdentifier().isEmpty());
        assertEquals(created, data.getConnectedPool(created.getRemoteIdentifier()));
        ConnectedGarden garden = data.getConnectedGarden("g1");
        assertTrue(call((ok, ko) -> Networking.addConnectedPoolToConnectedGarden(created, garden, ok, ko)));
        assertTrue(garden.getConnectedPoolRemoteIdentifiers().contains(created.getRemoteIdentifier()));
    }

    @Test
    public void moduleAddedToAndRemovedFromUserPoolAndGarden() throws Exception {
        login("garden@example.com", "garden1234");
        assertTrue(call(Networking::getConnectedGardens));
        ConnectedGarden garden = data.getConnectedGarden("g1");
        ConnectedPool pool = data.getConnectedPool("p3");
        // A new controller whose SN the garden user does not have yet.
        Product controller = data.createProductWithManufacturerType(21);
        controller.manufacturerData.setSN("15A1B2C3D4E5FB01");

        assertTrue(call((ok, ko) -> Networking.addModuleToUser(controller, ok, ko)));
        String id = controller.manufacturerData.getIdIJC();
        assertFalse(id.isEmpty());
        assertEquals(controller, data.getDeviceWithPlatformId(id));
        assertTrue(call((ok, ko) -> Networking.addModuleToPool(controller, pool, ok, ko)));
        assertEquals(controller, pool.getPoolController());
        assertTrue(call((ok, ko) -> Networking.addModuleToGarden(controller, garden, ok, ko)));
        assertTrue(garden.getProductsSerialNumbers().contains("15A1B2C3D4E5FB01"));

        assertTrue(call((ok, ko) -> Networking.removeModuleFromPool(controller, pool, ok, ko)));
        assertTrue(call((ok, ko) -> Networking.removeModuleFromGarden(controller, garden, ok, ko)));
        // After the removals, pool 2 keeps one module and garden 0 two; after removeProduct, user
        // 2 keeps three.
        assertEquals(1, kept("pools", 2).getJSONArray("modules").length());
        assertEquals(2, kept("gardens", 0).getJSONArray("modules").length());
        assertTrue(call((ok, ko) -> Networking.removeProduct(controller, true, ok)));
        assertNull(data.getDeviceWithPlatformId(id));
        assertEquals(3, kept("users", 2).getJSONArray("modules").length());
        // a module of another user is refused
        Product other = data.createProductWithManufacturerType(21);
        // This SN is m1's, which belongs to the pool user, so the garden user's request is
        // refused.
        other.manufacturerData.setSN("15A1B2C3D4E5F601");
        assertFalse(call((ok, ko) -> Networking.addModuleToUser(other, ok, ko)));
    }

    @Test
    public void moduleAndProgramsSentThenReportedOnTheDevice() throws Exception {
        login("pool@example.com", "pool1234");
        Product controller = data.getDeviceWithPlatformId("m1");
        // The edits go on a clone, so controller keeps its old values until getModule fetches the
        // new ones.
        Product copy = controller.clone();
        copy.inputsData.mInputs[1].setName("Filter pressure");
        copy.poolProgramming.mPrograms[1].mName = "Heat pump";
        assertTrue(call((ok, ko) -> Networking.updateIJCModule(copy, ok, ko)));
        assertFalse(copy.generalData.getUpdatedAt().equals(controller.generalData.getUpdatedAt()));
        assertTrue(call((ok, ko) -> Networking.updateIJCPrograms(copy, ok, ko)));
        assertTrue(copy.getProgrammingLastUpdatedAt() > controller.getProgrammingLastUpdatedAt());
        assertFalse(copy.poolProgramming.mPrograms[1].mId.isEmpty());

        assertTrue(call((ok, ko) -> Networking.getModule(controller, ok, ko)));
        assertEquals("Filter pressure", controller.inputsData.mInputs[1].getName());
        assertEquals("Heat pump", controller.poolProgramming.mPrograms[1].mName);
        // Right after the fetch the programs are newer than their last send; reporting them as
        // sent brings the send time up to at least the update time.
        assertTrue(controller.getProgrammingLastSentAt() < controller.getProgrammingLastUpdatedAt());
        assertTrue(call((ok, ko) -> Networking.IJCReportModuleDatasSent(controller, ok, ko)));
        assertTrue(call((ok, ko) -> Networking.IJCReportProgramsDatasSent(controller, ok, ko)));
        assertTrue(controller.getProgrammingLastSentAt() >= controller.getProgrammingLastUpdatedAt());

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).get();
        assertFalse(call((ok, ko) -> Networking.getInstallationGuideURL(activity, 5, ok, ko)));
        assertTrue(call(Networking::getTemperatureSchedulesPresets));
        assertEquals("5acdb2a9d52645645f3e470e", data.getTemperatureSchedulePresets().get(0).getString("id"));
    }

    @Test
    public void logoutEndsTheSessionAndAnEndedTokenExpires() {
        login("pool@example.com", "pool1234");
        String token = App.getInstance().getUserToken();
        Networking.logout();
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        assertTrue(events.seen.contains("user:logout"));

        waitFor(() -> !kept("users", 0).has("token"));
        App.getInstance().setUserToken(token);
        AtomicReference<Boolean> result = new AtomicReference<>();
        Networking.getUserWithHisModules(() -> result.set(true), () -> result.set(false));
        waitFor(() -> events.seen.contains("user:session_expired"));
        // A rejected token posts session_expired and runs neither Runnable.
        assertNull("no failure (network popup) for a 401", result.get());
    }

    @Test
    public void anEndedSessionShowsOnePopupAtATimeAndNoNetworkOne() {
        login("pool@example.com", "pool1234");
        App.getInstance().setUserToken("ended");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shown(R.string.sessionExpiredMessage) == 1);
        // Pausing and resuming makes a second request and a second session_expired event, yet only
        // one session popup is shown and no network popup.
        main.pause().resume();
        waitFor(() -> events.seen.stream().filter("user:session_expired"::equals).count() == 2);
        assertEquals(1, shown(R.string.sessionExpiredMessage));
        assertEquals(0, shown(R.string.errorInternetNotAvailableMessage));
        main.pause().stop().destroy();
    }

    /** The popups shown with that message. */
    private static long shown(int message) {
        // Counts the showing dialogs whose message TextView has exactly this string resource's
        // text.
        String text = App.getInstance().getString(message);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(android.R.id.message) instanceof TextView
                && text.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())).count();
    }

    @Test
    public void serverDownRunsTheFailure() {
        login("pool@example.com", "pool1234");
        CloudStandIn.stop();
        assertFalse(call(Networking::getConnectedPools));
        assertFalse(call((ok, ko) -> Networking.updateIJCModule(data.getDeviceWithPlatformId("m1"), ok, ko)));
    }
}
