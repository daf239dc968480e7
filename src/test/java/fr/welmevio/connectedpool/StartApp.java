/*
 * Drives the app under Robolectric one screen at a time. start opens the splash activity, then
 * keeps taking the activity the current one started, up to eight times, and hands each to open.
 * open stops the previous controllers, builds and resumes the new activity, lets the main looper
 * settle, optionally accepts a consent dialog, then calls show. show numbers the screen, prints
 * its visible texts through print and saves a PNG through save into the folder outputDir finds.
 * The screens counter and the running list are shared across these calls, so every capture gets
 * its own number.
 */
package fr.welmevio.connectedpool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.SplashActivity;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

/**
 * Not a test: starts the app under Robolectric against the cloud stand-in, from the launcher
 * activity on, following the activities it starts; prints each screen's texts (and any dialog
 * shown on it) and saves its PNG in the build folder (target/). Its name does not end in Test, so plain mvn test
 * skips it. Run it with:
 *   mvn -q test -Dtest=StartApp                                        (no user: the login screen)
 *   mvn -q test -Dtest=StartApp -Demail=pool@example.com -Dpassword=pool1234 [-Dconsent=accept]
 *   mvn -q test -Dtest=StartApp -Demail=garden@example.com -Dpassword=garden1234 -Dkind=garden
 * Seeded users: stubs/test/resources/cloud-seed.json. -Dkind=garden starts the garden app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Incremented once per show call, so a screen and its dialog capture share a number and a
     * later screen never overwrites an earlier file.
     */
    private int screens = 0;
    /**
     * Controllers of the activity on screen; open moves them through the lifecycle before building
     * the next one, and after clear and add it holds exactly one.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // CloudStandIn is started before the first activity opens, so the requests the screens
        // make while settle runs can be answered.
        CloudStandIn.start();
        String kind = System.getProperty("kind");
        if (kind != null) {
            // commit writes synchronously, unlike apply, so appKind is stored before the splash
            // activity is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("appKind", kind).commit();
        }
        String email = System.getProperty("email");
        // The password defaults to empty, so an email given alone still fills both fields.
        String password = System.getProperty("password", "");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // At most eight activities are followed, which bounds screens that keep starting each
        // other; the loop also ends when the last activity started nothing.
        for (int step = 0; intent != null && step < 8; step++) {
            Activity activity = open(intent);
            // Sign-in happens once: email is set to null after the first login screen, so a later
            // return to that screen is only shown, not filled again.
            if (activity instanceof LoginActivity && email != null) {
                ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
                ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
                activity.findViewById(R.id.loginButton).performClick();
                // Waits up to three seconds for the sign-in answer, stopping early once the login
                // screen has started another activity.
                settle(activity, 3000);
                show(activity, "after sign-in");
                email = null;
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each started
            // activity is followed once.
            intent = shadowOf(activity).getNextStartedActivity();
            // Intents with no component are implicit requests that cannot be built as an activity
            // class, so they are only logged and skipped until an explicit one or none is left.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("== system request: " + intent.getAction());
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private Activity open(Intent intent) throws Exception {
        // Activities that called finish are stopped and destroyed; others are only paused and
        // stopped, as when they go to the background.
        for (ActivityController<? extends Activity> previous : running) {
            if (previous.get().isFinishing()) {
                previous.pause().stop().destroy();
            } else {
                previous.pause().stop();
            }
        }
        running.clear();
        // The class comes from the intent's component name, so open depends on start passing only
        // explicit intents.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the layout is attached and
        // measured before show draws it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        running.add(controller);
        Activity activity = controller.get();
        settle(activity, 3000);
        // ShadowDialog keeps the most recently created dialog; the consent branch runs only with
        // -Dconsent=accept and when that dialog is an AlertDialog still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && "accept".equals(System.getProperty("consent"))) {
            Button validate = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            // The positive button is clicked only when its label is the validate string, so other
            // alert dialogs are left open and captured as they are.
            if (validate != null && validate.getText().toString().equals(activity.getString(R.string.validate))) {
                // A consent screen is captured twice: once with the dialog before the click, then
                // again by the show below.
                show(activity, "before consent");
                validate.performClick();
                settle(activity, 3000);
            }
        }
        // An empty moment prints the header with no parenthesised suffix.
        show(activity, "");
        return activity;
    }

    /** Runs the main looper until no more is started or time is out; network answers arrive meanwhile. */
    private static void settle(Activity activity, long ms) throws InterruptedException {
        // The deadline is wall-clock: with 3000 ms the main looper is idled about every 20 ms for
        // three seconds, giving network threads time to post their answers.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeking leaves the started intent queued for start to take; the loop stops as soon
            // as one is queued.
            if (shadowOf(activity).peekNextStartedActivity() != null) {
                break;
            }
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted during the final sleep or after the break.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity, String moment) throws Exception {
        screens++;
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        // For example the fourth call, on the login screen after sign-in, prints "== 4
        // LoginActivity (after sign-in)", with " [finishing]" added once the activity has called
        // finish.
        System.out.println("== " + screens + " " + name + (moment.isEmpty() ? "" : " (" + moment + ")")
                + (activity.isFinishing() ? " [finishing]" : ""));
        print(root);
        save(root, new File(outputDir(), "screen-" + screens + "-" + name + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is captured only while it is showing and has a window; its file reuses the
        // screen number with a -dialog suffix.
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("-- dialog");
            print(dialogView);
            save(dialogView, new File(outputDir(), "screen-" + screens + "-" + name + "-dialog.png"));
        }
    }

    /** The build folder the tests run from (target, or the one -DbuildDir names). */
    private static File outputDir() {
        // Surefire's test class path is preferred over the JVM's; the parent of the first entry
        // ending in test-classes is the build folder, so build/test-classes gives build.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path", ""));
        for (String entry : classPath.split(File.pathSeparator)) {
            if (entry.endsWith("test-classes") || entry.endsWith("test-classes" + File.separator)) {
                return new File(entry).getParentFile();
            }
        }
        // Relative to the working directory, used when no test-classes entry is found.
        return new File("target");
    }

    private static void save(View root, File png) throws Exception {
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so nothing is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The native graphics mode set on the class makes draw render real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // Parent folders are created first; the quality of 100 has no effect on PNG, which is
        // lossless.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getPath());
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with all its children, since the recursion
        // below is never reached.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // EditText is tested before the plain text case because it extends TextView; fields
            // print even when empty, with their hint and any error.
            if (v instanceof EditText) {
                CharSequence hint = ((EditText) v).getHint();
                // Tests the password variation bit of the input type; a masked value prints one
                // asterisk per character, so an eight-character password shows as eight asterisks.
                boolean secret = (((EditText) v).getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
                System.out.println("[field]  " + (hint != null ? hint + ": " : "") + (secret ? text.toString().replaceAll(".", "*") : text)
                        + (((EditText) v).getError() != null ? "  (" + ((EditText) v).getError() + ")" : ""));
            } else if (text != null && text.toString().trim().length() > 0) {
                // Plain texts and buttons print only when not blank; Button extends TextView, so
                // it is labelled here.
                System.out.println((v instanceof Button ? "[button] " : "[text]   ") + text);
            }
        } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {
            // A WebView prints the last HTML given to it through loadData, with every tag replaced
            // by a space; a WebView with no such data prints nothing.
            System.out.println("[web]    " + shadowOf((WebView) v).getLastLoadData().data.replaceAll("<[^>]*>", " ").trim());
        } else if (v.isClickable() && v.getContentDescription() != null) {
            // Clickable views that show no text, such as image buttons, print their content
            // description and class name.
            System.out.println("[button] " + v.getContentDescription() + " (" + v.getClass().getSimpleName() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in index order, so the output follows the layout depth first.
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
