/*
 * Drives the settings tab of MainActivity end to end under Robolectric against CloudStandIn. Each
 * test signs in through Networking, starts MainActivity, accepts the data-usage consent if it
 * appears, and selects the settings item. It then clicks rows of the settings list and checks the
 * started intents, the screens they open and the state CloudStandIn holds. waitFor awaits network
 * and image work by advancing the main looper and sleeping in small steps. Every activity started
 * through start is recorded so tearDown can pause, stop and destroy it.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.InfoManager;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

/** The settings tab of the main screen and the screens it opens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The main screen opened by openSettings. The row helper reads its strings, and the tests read
     * the activities it started from its shadow.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        CloudStandIn.start();
        AccountFragment.clearInstance();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Takes each activity back down through pause, stop and destroy, including activities
            // the test has already finished.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Polls done for up to 10 seconds. Each round moves the main looper's clock forward 5 ms and
     * sleeps 5 ms of real time so background threads can answer. It fails with "timed out" if done
     * is still false at the end.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // the clock moves too: the image loader hands its answers over after a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so callers of waitFor need no throws clause.
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start, resume and visible, so its views are
        // ready when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** Signs in, opens the main screen (past the data-usage consent) once its pool is chosen, selects the settings tab. */
    private AccountFragment openSettings(String email, String password) {
        boolean[] signedIn = {false};
        // The success callback sets a one-element array, which lets the lambda raise a flag that
        // the wait loop can read.
        Networking.login(email, password, () -> signedIn[0] = true, null);
        waitFor(() -> signedIn[0]);
        main = start(MainActivity.class, null);
        // Waits for whichever comes first, a chosen pool or an alert dialog.
        waitFor(() -> main.connectedPool != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        if (main.connectedPool == null) {
            // the data-usage consent comes first
            shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The home fragment must be attached and the pool loaded before the tab switch.
        waitFor(() -> main.fragment != null && main.fragment.isAdded() && main.connectedPool != null);
        main.bottomNavigationView.setSelectedItemId(R.id.item_settings);
        // The tab switch counts as done only when the main fragment is an AccountFragment and
        // resumed, so its views can be read.
        waitFor(() -> main.fragment instanceof AccountFragment && main.fragment.isResumed());
        return (AccountFragment) main.fragment;
    }

    /** The row of the settings list titled with that string, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View row(RecyclerView list, String title) {
        // Binds every position into a new holder instead of reading laid-out children, so rows
        // outside the visible area are found as well. The first holder whose titleTextView text
        // equals the title is returned.
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.titleTextView);
            if (text != null && title.equals(text.getText().toString())) {
                return holder.itemView;
            }
        }
        fail("no row " + title);
        return null;
    }

    private View row(AccountFragment fragment, int title) {
        // Resolves the string resource through the main activity before matching titles.
        return row(fragment.getView().findViewById(R.id.recyclerView), main.getString(title));
    }

    private static AlertDialog shownAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void headerShowsAvatarVersionAndProBadge() {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        ImageView avatar = fragment.getView().findViewById(R.id.profileImageView);
        // The avatar loads asynchronously, so the test waits until a bitmap drawable has been set.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals("V. 1.0", ((TextView) fragment.getView().findViewById(R.id.versionTextView1)).getText().toString());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.badgeTextView).getVisibility());

        // a professional (here a maintenance technician) gets the badge and no pool rows
        Networking.logout();
        fragment = openSettings("tech@example.com", "tech1234");
        TextView badge = fragment.getView().findViewById(R.id.badgeTextView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Pro", badge.getText().toString());
        assertNotNull(row(fragment, R.string.myAccount));
        // The row count is pinned to six for this account, so adding or removing a row for it
        // changes this assertion.
        assertEquals(2 + 2 + 2, ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void myAccountEditIsSaved() throws Exception {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        row(fragment, R.string.myAccount).performClick();
        // My account starts PersonalActivity with requestType 20, and that intent is used below to
        // start the screen as the app would.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20, intent.getIntExtra("requestType", 0));

        PersonalActivity personal = start(PersonalActivity.class, intent);
        EditText firstName = personal.findViewById(R.id.firstNameEditText);
        assertEquals("Paul", firstName.getText().toString());
        firstName.setText("Pauline");
        // optionTextView triggers the save. The test waits until the stored user JSON has the new
        // first name, then checks that CloudStandIn's first user has it too.
        personal.findViewById(R.id.optionTextView).performClick();
        waitFor(() -> "Pauline".equals(App.getInstance().getUserJSON().optString("firstName")));
        assertEquals("Pauline", CloudStandIn.state().getJSONArray("users").getJSONObject(0).getString("firstName"));
        // Advancing the clock by InfoManager.POPUP_DURATION_MS lets the popup run its time, after
        // which the screen finishes with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION_MS));
        assertTrue(personal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(personal).getResultCode());
    }

    @Test
    public void myPoolSettingsAreSaved() throws Exception {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        row(fragment, R.string.myPool).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PoolSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The pool is passed to the settings screen by its remote identifier.
        assertEquals("p1", intent.getStringExtra("connectedPool"));

        PoolSettingsActivity settings = start(PoolSettingsActivity.class, intent);
        // The volume row opens an alert with an edit field. 52 is entered and confirmed, and
        // idling the looper lets the dialog's handlers run before the save.
        row(settings.findViewById(R.id.recyclerView), settings.getString(R.string.volume)).performClick();
        AlertDialog dialog = shownAlert();
        ((EditText) dialog.findViewById(R.id.editText)).setText("52");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.optionTextView).performClick();
        // Saving finishes the screen. CloudStandIn's first pool then holds 52, compared as a
        // double with a small tolerance.
        waitFor(settings::isFinishing);
        assertEquals(52, CloudStandIn.state().getJSONArray("pools").getJSONObject(0).getDouble("volume"), 0.001);
    }

    @Test
    public void aDeviceRowOpensItsInformationAndAnEmptySlotTheHelp() {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        row(fragment, R.string.myPoolCommand).performClick();
        Intent information = shadowOf(main).getNextStartedActivity();
        assertEquals(ControllerInformationActivity.class.getName(), information.getComponent().getClassName());
        // The device is passed to its information screen by its serial number.
        assertEquals("15A1B2C3D4E5F601", information.getStringExtra("deviceSerialNumber"));

        // An empty relay slot opens HelpBlActivity with the types allowed in that slot, 6, 16 and
        // 19, together with the pool identifier.
        row(fragment, R.string.addARelay).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpBlActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(Arrays.asList(6, 16, 19), help.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        assertEquals("p1", help.getStringExtra("connectedPool"));
    }

    /**
     * Native graphics mode lets the bitmaps really be encoded and decoded, so the cropped size can
     * be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void poolPhotoIsUploadedThenDeleted() throws Exception {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        row(fragment, R.string.uploadAPhoto).performClick();
        // The upload row starts PhotoPickerActivity for a result. The same intent starts the
        // picker and later carries its result back to main.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), crop.intent.getComponent().getClassName());

        // the picker asks the system for an image, shows it cut to 1125:842, Done hands it back
        PhotoPickerActivity picker = start(PhotoPickerActivity.class, crop.intent);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 400x400 PNG written to the cache directory serves as the picked image and is returned
        // as a file Uri.
        File image = new File(picker.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        picker.findViewById(R.id.optionTextView).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Bitmap cropped;
        try (FileInputStream in = new FileInputStream(((Uri) result.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT_URI")).getPath())) {
            cropped = BitmapFactory.decodeStream(in);
        }
        // The 1125:842 crop keeps the full width and cuts the height: 400 * 842 / 1125 = 299 in
        // integer arithmetic.
        assertEquals(400, cropped.getWidth());
        assertEquals(400 * 842 / 1125, cropped.getHeight());

        // Handing the picker's result back to main starts the upload, and the test waits until the
        // fragment's pool has a photo URL.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, result);
        waitFor(() -> fragment.connectedPool.getCustomPhotoUrl() != null);
        assertTrue(CloudStandIn.state().getJSONArray("pools").getJSONObject(0).has("customPhoto"));

        row(fragment, R.string.editPhoto).performClick();
        AlertDialog choice = shownAlert();
        // Choosing item 1 of the edit list and then confirming deletes the photo, after which the
        // upload row is offered again.
        choice.getListView().performItemClick(null, 1, 1);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fragment.connectedPool.getCustomPhotoUrl() == null);
        assertFalse(CloudStandIn.state().getJSONArray("pools").getJSONObject(0).has("customPhoto"));
        assertNotNull(row(fragment, R.string.uploadAPhoto));
    }

    @Test
    public void helpLinkOpensTheBrowserSignedIn() {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        row(fragment, R.string.getHelp).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The help address carries the percent-encoded email, a signature and a followUrl, so the
        // browser opens already signed in.
        assertEquals("https://login.example/sigLogin?email=pool%40example.com&sig=sig-u1&followUrl=https://clientspace.example/easycare",
                browser.getDataString());
    }

    @Test
    public void disconnectGoesBackToLogin() {
        AccountFragment fragment = openSettings("pool@example.com", "pool1234");
        row(fragment, R.string.disconnect).performClick();
        // Disconnect completes asynchronously, so the test waits for the next started activity
        // before reading it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK empties the task before LoginActivity starts. The stored token
        // and the user JSON are emptied as well.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
    }
}
