package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

/** The way to the pool tabs in the pool tests: the pool user signed in, the main screen, a tab. */
public final class PoolScreens {
    public ActivityController<MainActivity> main;

    /** Cloud stand-in, Bluetooth on, the pool user signed in, the main screen up (consent given). */
    public PoolScreens() {
        Locale.setDefault(Locale.US);
        CloudStandIn.start();
        bluetoothOn();
        boolean[] signedIn = {false};
        Networking.login("pool@example.com", "pool1234", () -> signedIn[0] = true, null);
        waitFor(() -> signedIn[0]);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.get().connectedPool != null && main.get().connectedPool.getPoolController() != null);
    }

    /** Selects a bottom bar item and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T tab(int itemId) {
        main.get().bottomNavigationView.setSelectedItemId(itemId);
        idle();
        return (T) main.get().fragment;
    }

    public void close() {
        main.pause().stop().destroy();
        BleManager.getInstance().endConnection();
    }

    /** Bluetooth LE on, with the permissions of the scan, the link and the camera. */
    public static void bluetoothOn() {
        App app = App.getInstance();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lays a list out on a tall screen, so that all its rows are views. */
    public static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(fr.welmevio.connectedpool.R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** The texts shown in a view tree (visible views only), one a line. */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    private static void collect(View v, StringBuilder all) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }
}
