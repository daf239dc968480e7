/*
 * Tests App and its InfoManager. The user JSON and token must survive a simulated restart and come
 * back empty after a logout done the way the screens do it. A popup replaces the progress dialog,
 * closes itself after POPUP_DURATION_MS and then runs its Runnable, and an error popup posted from
 * a worker thread stays up when the busy state ends.
 */
package fr.welmevio.connectedpool.data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void userKeptAcrossRestartAndClearedAtLogout() throws Exception {
        App app = App.getInstance();
        assertEquals(0, app.getUserJSON().length());
        assertEquals("", app.getUserToken());

        app.setUserJSON(new JSONObject("{\"id\":\"u1\",\"email\":\"a@b.c\"}"));
        app.setUserToken("token-1");
        // Restart.app builds a new App that becomes the instance and has to read back the saved
        // values.
        App restarted = Restart.app();
        assertNotSame(app, restarted);
        assertSame(restarted, App.getInstance());
        assertEquals("u1", restarted.getUserJSON().getString("id"));
        assertEquals("token-1", restarted.getUserToken());

        // logout as the screens do it
        restarted.setUserToken("");
        restarted.setUserJSON(new JSONObject());
        App again = Restart.app();
        assertEquals("", again.getUserToken());
        // A cleared user comes back as an empty JSON object, not as a missing one.
        assertEquals("{}", again.getUserJSON().toString());
    }

    @Test
    public void popupTakesThePlaceOfTheProgressAndRunsItsRunnableWhenClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoManager infoManager = App.getInstance().getInfoManager();

        infoManager.showProgress(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        AtomicBoolean closed = new AtomicBoolean(false);
        infoManager.showPopupCheck(activity, "Done", () -> closed.set(true));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotSame(progress, popup);
        assertFalse(progress.isShowing());
        assertTrue(popup.isShowing());
        assertFalse(closed.get());

        // Advancing the fake clock by exactly POPUP_DURATION_MS closes the popup and runs its
        // Runnable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION_MS));
        assertFalse(popup.isShowing());
        assertTrue(closed.get());

        // an error popup shown from a worker thread opens on the main thread, and ending the busy
        // state right after it leaves it up
        infoManager.showProgress(activity, "Sending");
        Thread worker = new Thread(() -> infoManager.showPopupCross(activity, "Failed"));
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The worker only posts the popup; idling the main looper is what opens it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // hide ends the busy state but leaves the error popup showing.
        infoManager.hide();
        assertTrue(error.isShowing());
    }
}
