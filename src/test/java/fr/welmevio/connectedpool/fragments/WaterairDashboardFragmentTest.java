/*
 * Signs in through Networking, builds MainActivity with Robolectric and confirms the first alert
 * it shows. It then checks the pool home's measures, their formatting and colour, opens the
 * protocol screen and brings the home back with updateUI. Each check that depends on loaded data
 * or a shown dialog is preceded by waitFor. The default locale is replaced for the test and
 * restored afterwards, and the activity is torn down if it was built.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fr.welmevio.connectedpool.fragments.PoolScreens.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

/** The pool home and the way from it to the water-treatment advice (the protocol screen) and back. */
@RunWith(RobolectricTestRunner.class)
public class WaterairDashboardFragmentTest {

    /**
     * Kept as a field so tearDown can pause, stop and destroy the activity; it stays null if the
     * test fails before building it, which tearDown checks.
     */
    private ActivityController<MainActivity> controller;
    private Locale locale;

    @Before
    public void setUp() {
        // Saved here and restored in tearDown, since Locale.setDefault changes the default for the
        // whole JVM and would otherwise carry into later tests.
        locale = Locale.getDefault();
        // Fixing the US locale keeps the formatted measures compared below, such as 24.8 °C,
        // independent of the machine's own locale.
        Locale.setDefault(Locale.US);
        CloudStandIn.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void thePoolHomeShowsTheMeasuresAndLeadsToTheAdvice() {
        // A one-element array lets the login callback set the flag, because a lambda can only
        // capture effectively final locals.
        boolean[] signedIn = {false};
        Networking.login("pool@example.com", "pool1234", () -> signedIn[0] = true, null);
        waitFor(() -> signedIn[0]);
        // The activity is built only after the login callback has fired.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits until an AlertDialog is the latest dialog and is showing, then confirms it with
        // its positive button before the home is inspected.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WaterairDashboardFragment home = (WaterairDashboardFragment) main.fragment;
        View view = home.getView();
        // The temperature reads -- until measures arrive. The wait also requires the protocol
        // button to be visible, since it is clicked later.
        waitFor(() -> !text(view, R.id.temperatureTextView).equals("--") && view.findViewById(R.id.protocolButton).getVisibility() == View.VISIBLE);
        assertEquals("24.8 °C", text(view, R.id.temperatureTextView));
        assertEquals("0.4 mg/l", text(view, R.id.chlorineTextView));
        // The chlorine value's text colour must be the one connectedPool reports, and that colour
        // must be exactly the ARGB int 0xFF00AAFF.
        assertEquals(main.connectedPool.getChlorineRateColor(), ((TextView) view.findViewById(R.id.chlorineTextView)).getCurrentTextColor());
        assertEquals(0xFF00AAFF, main.connectedPool.getChlorineRateColor());
        assertEquals("Low", text(view, R.id.chlorineStatusTextView));
        assertEquals(View.GONE, view.findViewById(R.id.lightingButton).getVisibility());

        view.findViewById(R.id.protocolButton).performClick();
        // Running the main looper's pending tasks lets the fragment switch triggered by the click
        // take effect before main.fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.fragment instanceof ProtocolFragment);
        RecyclerView steps = main.fragment.getView().findViewById(R.id.recyclerView);
        assertTrue(steps.getAdapter().getItemCount() > 0);

        // the next redraw of the main screen brings the pool home back
        main.updateUI();
        // Idling again lets the switch started by updateUI complete; the bottom navigation must
        // then have the item_myPool entry selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.fragment instanceof WaterairDashboardFragment);
        assertEquals(R.id.item_myPool, main.bottomNavigationView.getSelectedItemId());
    }
}
