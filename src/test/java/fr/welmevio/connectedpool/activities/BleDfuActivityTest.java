/*
 * Tests the firmware update of a product advertising in DFU mode, reached from the maintenance
 * user's tab, and the screen that asks to switch Bluetooth on. tapTheDfuProduct brings
 * MainActivity to the point where the update screen has returned its result and a permission has
 * been requested with code 124. The two update tests then answer that request, one with a grant
 * and one with a denial. DfuTargetStandIn keeps the image it received in firmware, which the tests
 * compare with the picked file.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.stubs.devices.DfuTargetStandIn;

/** Bluetooth screens: the firmware update of a product in DFU mode, from the maintenance tab, and the request to switch Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public class BleDfuActivityTest {

    /**
     * Helper for sign-in, activity starts and polling; setUp and tearDown delegate to it around
     * each test.
     */
    private final DeviceScreens app = new DeviceScreens();
    /**
     * The device the tests tap; it is listed only after it advertises.
     */
    private final DfuTargetStandIn target = new DfuTargetStandIn(0x97, "C0:DF:00:00:00:97", "DFU-MPC");

    @Before
    public void setUp() {
        app.setUp();
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    /** The maintenance tab once the DFU-mode product has been tapped and its update found no firmware of the app's. */
    private MainActivity tapTheDfuProduct() {
        app.signIn("tech@example.com", "tech1234");
        MainActivity main = app.start(MainActivity.class, null);
        // The tab is usable only once the current fragment is the nearby-devices list and is
        // resumed.
        app.waitFor(() -> main.fragment instanceof BluetoothNearbyDevicesFragment && main.fragment.isResumed());
        RecyclerView list = main.fragment.getView().findViewById(R.id.recyclerView);
        // Advertises again on each poll, since one advertisement may come before the list is
        // scanning; the wait ends when exactly one row is shown.
        app.waitFor(() -> {
            target.advertise(-50);
            return list.getAdapter().getItemCount() == 1;
        });
        DeviceScreens.click(DeviceScreens.rows(list).get(0));
        // Peeked before app.next takes it, because receiveResult needs this same intent to route
        // the update screen's result back to MainActivity.
        Intent started = shadowOf(main).peekNextStartedActivity();
        BleDfuActivity dfu = app.next(main, BleDfuActivity.class);
        // The update screen names the tapped device by the name it advertised.
        assertEquals("DFU-MPC", ((TextView) dfu.findViewById(R.id.deviceTextView)).getText().toString());
        // After the update screen's result code is fed back, MainActivity is expected to request a
        // permission with code 124.
        shadowOf(main).receiveResult(started, shadowOf(dfu).getResultCode(), null);
        assertEquals(124, shadowOf(main).getLastRequestedPermission().requestCode);
        // Clears the queue so that the tests see only what starts after the permission answer.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void aPickedFirmwareIsSentToTheTappedDeviceInDfuMode() throws Exception {
        MainActivity main = tapTheDfuProduct();
        // Twenty-seven ASCII characters repeated 40 times give a 1080-byte image.
        byte[] image = "a firmware image of my own ".repeat(40).getBytes(StandardCharsets.US_ASCII);
        File file = File.createTempFile("firmware", ".zip");
        Files.write(file.toPath(), image);
        // The permission is granted on the shadow application as well as passed to the callback,
        // so a permission check made by the app also passes.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant starts a file picker; returning the temp file's URI as its result starts the
        // update with that file.
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        BleDfuActivity dfu = app.next(main, BleDfuActivity.class);
        // Polls until the device holds a firmware and the update screen has set RESULT_OK.
        app.waitFor(() -> target.firmware != null && shadowOf(dfu).getResultCode() == Activity.RESULT_OK);
        assertArrayEquals(image, target.firmware);
        assertEquals(dfu.getString(R.string.firmwareUpdateDone), ((TextView) dfu.findViewById(R.id.statusTextView)).getText().toString());
        // ongoingDFU is expected to be cleared once the update is done.
        assertFalse(App.getInstance().ongoingDFU);
    }

    @Test
    public void aRefusedStoragePermissionSendsNothing() {
        MainActivity main = tapTheDfuProduct();
        // A denial is expected to show the French toast, start no picker and send no firmware.
        main.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Vous n'avez pas autoris\u00e9 les permissions", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(target.firmware);
    }

    @Test
    public void askBleSwitchesBluetoothOnOrAnswersCancel() {
        // Bluetooth starts disabled so that the activation button has something to switch on.
        BluetoothAdapter.getDefaultAdapter().disable();
        AskBleActivity ask = Robolectric.buildActivity(AskBleActivity.class).setup().get();
        ask.findViewById(R.id.activateButton).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertTrue(ask.isFinishing());

        // A new activity is built for the cancel path, because the first one is already finishing.
        AskBleActivity refused = Robolectric.buildActivity(AskBleActivity.class).setup().get();
        refused.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
