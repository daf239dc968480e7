/*
 * Tests the app's entry screens under Robolectric against the CloudStandIn server: the launcher
 * choosing the login or main screen, login success and refusal, the bottom tabs of each kind of
 * account, the data-usage consent, and the redirect of an account left without a pool.
 * CloudStandIn is started before each test. Activities are built through start, which records
 * their controllers so tearDown can close each one. signIn logs in directly through Networking, so
 * a screen started afterwards finds a kept user. Work that ends on other threads is waited on with
 * waitFor, which polls a condition.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fr.welmevio.connectedpool.fragments.PoolScreens.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.WaterairDashboardFragment;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

/** The start: launcher, sign-in, the main screen of each kind of user, consent, logout, redirect. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every controller built by start, in creation order, so tearDown can close each activity
     * after the test whatever the test left open.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        CloudStandIn.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // The controllers were brought up to resumed by setup, so the remaining lifecycle
            // steps run in their normal order.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Logs in without any screen: the success callback sets the flag that waitFor polls, and the
     * one-element array lets the lambda change a value this method reads.
     */
    private static void signIn(String email, String password) {
        boolean[] done = {false};
        Networking.login(email, password, () -> done[0] = true, null);
        waitFor(() -> done[0]);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The intent overload is used only when an intent is given; null builds the activity with
        // the default launch intent.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        // setup takes the activity through create, start and resume, so it is already on screen
        // when returned.
        return controller.setup().get();
    }

    /** MainActivity once its refresh on resume has come back (the first tab is shown). */
    private MainActivity startMain() {
        MainActivity main = start(MainActivity.class, null);
        // The main fragment is attached only after the refresh on resume has returned, so this
        // waits for both it and the info manager.
        waitFor(() -> App.getInstance().getInfoManager() != null && main.fragment != null && main.fragment.isAdded());
        // Then 30 rounds of idling the main looper with 10 ms sleeps, about 300 ms in all, so work
        // posted from other threads after the fragment was attached also runs before the test
        // looks at the screen.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return main;
    }

    /** The next screen the activity opened, past the system requests (such as a permission's). */
    private static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents with no component are skipped; the loop stops at the first one that names an
        // activity, or returns null once the queue is empty.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an AlertDialog still showing, so waiting on a non-null
        // result waits for the dialog to be on screen.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Item ids in menu order, so comparing against a list checks both which tabs exist and their
     * order.
     */
    private static List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    @Test
    public void withoutUserTheLauncherOpensLoginAndAKeptUserGoesToMain() {
        SplashActivity splash = start(SplashActivity.class, null);
        // With nobody signed in, the first launch goes to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        signIn("tech@example.com", "tech1234");
        SplashActivity again = start(SplashActivity.class, null);
        // After signIn the user is kept, so the same launcher now opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginOpensTheMainScreenWithThePoolTabs() {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.emailEditText)).setText("pool@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("pool1234");
        login.findViewById(R.id.loginButton).performClick();
        // Login answers asynchronously; peek leaves the intent queued for the get on the next
        // line.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(App.getInstance().getUserToken().isEmpty());
        // The login screen finishes itself once it has opened the main screen.
        assertTrue(login.isFinishing());

        MainActivity main = startMain();
        assertEquals(List.of(R.id.item_myPool, R.id.item_indicators, R.id.item_pool, R.id.item_filtering, R.id.item_settings),
                ids(main.bottomNavigationView.getMenu()));
        // The pool account opens on the first tab, whose fragment is the Waterair dashboard and
        // whose header reads myPool.
        assertTrue(main.fragment instanceof WaterairDashboardFragment);
        assertEquals(main.getString(R.string.myPool), main.mEnteteTextView.getText().toString());
    }

    @Test
    public void aMaintenanceUserGetsTheMaintenanceTabs() {
        signIn("tech@example.com", "tech1234");
        MainActivity main = startMain();
        // The maintenance account gets only two tabs and opens on the nearby Bluetooth devices
        // list.
        assertEquals(List.of(R.id.item_maintenance, R.id.item_settings), ids(main.bottomNavigationView.getMenu()));
        assertTrue(main.fragment instanceof BluetoothNearbyDevicesFragment);
    }

    @Test
    public void aGardenUserGetsTheGardenTabs() {
        // commit writes the app kind synchronously, so it is in place before signIn and the main
        // screen run.
        App.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("appKind", "garden").commit();
        signIn("garden@example.com", "garden1234");
        MainActivity main = startMain();
        assertEquals(List.of(R.id.item_home, R.id.item_watering, R.id.item_pool, R.id.item_lighting, R.id.item_settings),
                ids(main.bottomNavigationView.getMenu()));
        assertTrue(main.fragment instanceof ConnectedGardenDashboardFragment);
        // The garden arrives after the first tab is shown, so it is waited on separately.
        waitFor(() -> main.connectedGarden != null);
        assertEquals("g1", main.connectedGarden.getRemoteIdentifier());
    }

    @Test
    public void anEmptyFieldOrARefusedLoginShowsItsError() {
        LoginActivity login = start(LoginActivity.class, null);
        // With both fields empty the click only sets an error on the email field.
        login.findViewById(R.id.loginButton).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.emailEditText)).getError());

        ((EditText) login.findViewById(R.id.emailEditText)).setText("pool@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        String refused = login.getString(R.string.loginRefused);
        // Waits until the latest dialog is showing and some text inside it contains the
        // loginRefused message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(refused));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login starts no screen and leaves the token empty.
        assertEquals("", App.getInstance().getUserToken());
    }

    /**
     * Joins the text of every TextView in the dialog's view tree, one per line, so a contains
     * check finds the message whatever view holds it.
     */
    private static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    /**
     * Walks the tree depth first; views that are neither TextViews nor ViewGroups add nothing.
     */
    private static void collect(android.view.View v, StringBuilder all) {
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    @Test
    public void acceptingTheDataUsageConsentStoresItAndGoesOn() throws Exception {
        signIn("pool@example.com", "pool1234");
        // Started through start, not startMain, because this test waits for the consent dialog
        // rather than for the first tab.
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> shownAlert() != null);
        AlertDialog consent = shownAlert();
        assertEquals(main.getString(R.string.validate), consent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting lets loading go on; the pool is set asynchronously, so the test waits for it.
        waitFor(() -> main.connectedPool != null);
        JSONObject usage = App.getInstance().getUserJSON().getJSONObject("personalDataUsage");
        // The accepted condition version is stored under personalDataUsage in the user JSON.
        assertEquals("2", usage.getString("conditionVersion"));
        assertEquals("p1", main.connectedPool.getRemoteIdentifier());
    }

    @Test
    public void anAccountWithoutPoolIsSentToPoolSettings() throws Exception {
        signIn("tech@example.com", "tech1234");
        // the technician's account loses its pool on the server; his rights do not matter to the redirect
        JSONObject state = ReflectionHelpers.getStaticField(CloudStandIn.class, "state");
        for (int i = 0; i < state.getJSONArray("users").length(); i++) {
            JSONObject user = state.getJSONArray("users").getJSONObject(i);
            if (user.getString("id").equals("u2")) {
                user.put("pools", new JSONArray());
            }
        }
        MainActivity main = start(MainActivity.class, null);
        // MainActivity finishes itself when it redirects, so its finishing marks the moment to
        // look for the next screen.
        waitFor(main::isFinishing);
        Intent next = nextScreen(main);
        assertEquals(PoolSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The redirect carries fromInstallation set to true.
        assertTrue(next.getBooleanExtra("fromInstallation", false));
        assertTrue(main.isFinishing());
    }
}
