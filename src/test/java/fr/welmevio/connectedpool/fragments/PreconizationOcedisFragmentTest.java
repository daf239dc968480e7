/*
 * Drives the water-chemistry correction protocol through the activity reached by screens.main,
 * using the static PoolScreens helpers to get the step list, read all texts on a view, wait for a
 * condition and run pending main-thread work. Every action on the protocol screen sends the app
 * back to the pool home, so openProtocol waits for that home and its protocol button, clicks the
 * button and returns the newly shown protocol view. The single test chains the actions in order:
 * complete the first step, pause through a choice dialog, resume, then abort, reopening the
 * protocol after each and checking the texts it shows.
 */
package fr.welmevio.connectedpool.fragments;

import static fr.welmevio.connectedpool.fragments.PoolScreens.idle;
import static fr.welmevio.connectedpool.fragments.PoolScreens.list;
import static fr.welmevio.connectedpool.fragments.PoolScreens.texts;
import static fr.welmevio.connectedpool.fragments.PoolScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;

/** The water-chemistry correction protocol, opened from the pool home, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreconizationOcedisFragmentTest {
    /**
     * Created fresh in setUp and closed in tearDown, so each test starts from its own screens.
     */
    private PoolScreens screens;

    @Before
    public void setUp() {
        screens = new PoolScreens();
    }

    @After
    public void tearDown() {
        screens.close();
    }

    /** The Done or Abort button of the current step (the only step that shows them), or null. */
    private static Button currentStep(View screen, int buttonId, String title) {
        // Only rows the RecyclerView currently has as children are searched, so a step scrolled
        // out of view is not found. Every row must contain a view with buttonId, or findViewById
        // gives null and getVisibility throws. A row matches when that button is visible and the
        // row's texts include the title, for example the Done button of the row titled Lower the
        // pH.
        RecyclerView steps = list(screen);
        for (int i = 0; i < steps.getChildCount(); i++) {
            View step = steps.getChildAt(i);
            if (step.findViewById(buttonId).getVisibility() == View.VISIBLE && texts(step).contains(title)) {
                return step.findViewById(buttonId);
            }
        }
        return null;
    }

    /** Back on the pool home (where each action of the protocol screen returns), opens the protocol. */
    private View openProtocol() {
        // The wait covers both the switch back to the home fragment and its protocol button
        // becoming visible, so the click below lands on the current home's button.
        waitFor(() -> screens.main.get().fragment instanceof WaterairDashboardFragment
                && screens.main.get().fragment.getView().findViewById(R.id.protocolButton).getVisibility() == View.VISIBLE);
        screens.main.get().fragment.getView().findViewById(R.id.protocolButton).performClick();
        // Lets the screen change started by the click finish before the view is read, so the
        // returned view is the protocol screen's, as the test's first assertion expects.
        idle();
        return screens.main.get().fragment.getView();
    }

    @Test
    public void theProtocolIsAdvancedPausedResumedAndAborted() {
        View screen = openProtocol();
        assertTrue(screens.main.get().fragment instanceof PreconizationOcedisFragment);
        assertTrue(texts(screen).contains("The pH is too high and the chlorine too low."));

        // Completing the first step, Lower the pH, sends the app home; after reopening, the next
        // step, Filter 6 hours, must be the one showing its Done button.
        currentStep(screen, R.id.done_button, "Lower the pH").performClick();
        View next = openProtocol();
        assertNotNull(currentStep(next, R.id.done_button, "Filter 6 hours"));

        next.findViewById(R.id.pause_button).performClick();
        // The pause button opens an AlertDialog listing choices. The second item (position 1) is
        // clicked through the ListView, using a row view built by its adapter, and the choice is
        // then confirmed with the positive button.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the pause, the protocol shows the paused-until text and the same pause button now
        // reads resumeAnalysis.
        View paused = openProtocol();
        String resume = paused.getContext().getString(R.string.resumeAnalysis);
        assertTrue(texts(paused).contains(paused.getContext().getString(R.string.analysisPausedUntil)));
        assertEquals(resume, ((Button) paused.findViewById(R.id.pause_button)).getText().toString());

        // Clicking the relabelled button resumes the analysis. Once resumed, the test expects
        // Lower the pH to be the current step again, and aborting it leaves only the no-action
        // message.
        paused.findViewById(R.id.pause_button).performClick();
        View resumed = openProtocol();
        currentStep(resumed, R.id.abort_button, "Lower the pH").performClick();
        View aborted = openProtocol();
        assertTrue(texts(aborted).contains(aborted.getContext().getString(R.string.enjoyYourPoolNoActionToTake)));
    }
}
