package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fr.welmevio.connectedpool.fragments.PoolScreens.bluetoothOn;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.CloudStandIn;
import fr.welmevio.connectedpool.stubs.devices.BleDeviceStandIn;

/**
 * What the device screens' tests share: the app signed in against the cloud stand-in with its
 * modules and pools, products reached over Bluetooth through their stand-ins, the screens' lists
 * (rows bound as the list binds them) and dialogs.
 */
public final class DeviceScreens {

    /**
     * Serial numbers by which the tests fetch the controller and the pool sensor from DataManager
     * after signing in.
     */
    static final String CONTROLLER_SN = "15A1B2C3D4E5F601";
    static final String SENSOR_SN = "21A1B2C3D4E5F701";

    /**
     * Every controller made by start, kept so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Product events received since the last awaitEvent, which clears the list.
     */
    private final List<ProductEvent> events = new ArrayList<>();

    void setUp() {
        CloudStandIn.start();
        bluetoothOn();
        BleManager.getInstance().endConnection();
        EventBus.getDefault().register(this);
    }

    void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Pause, stop, destroy, in lifecycle order, since start leaves each activity resumed.
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
        BleManager.getInstance().endConnection();
    }

    /**
     * EventBus requires a public method annotated with Subscribe; each event is stored as it
     * arrives.
     */
    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    void waitFor(BooleanSupplier done) {
        // Up to 1500 rounds, each advancing the main looper by 50 ms of simulated time and
        // sleeping 2 ms of real time so background threads progress: at most 75 s of looper time
        // and about 3 s of sleep before failing with "timed out".
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The product's next event of that type (an error fails). */
    void awaitEvent(Product product, int type) {
        // Also stops on type 1 so an error ends the wait early; the assertion below then fails,
        // showing the error's type.
        waitFor(() -> events.stream().anyMatch(e -> e.product == product && (e.type == type || e.type == 1)));
        ProductEvent event = events.stream().filter(e -> e.product == product && (e.type == type || e.type == 1)).findFirst().get();
        // Clears events of all products, so the next call sees only newer events.
        events.clear();
        assertEquals(type, event.type);
    }

    /** Signs in as the app does at its start: the user, his modules and his pools. */
    void signIn(String email, String password) {
        boolean[] done = {false};
        // Nested callbacks run login, then the user with his modules, then the pools in sequence;
        // done is set only after the last step, and the error callbacks are null.
        Networking.login(email, password, () -> Networking.getUserWithHisModules(
                () -> Networking.getConnectedPools(() -> done[0] = true, null), null), null);
        waitFor(() -> done[0]);
    }

    /** The product as the Bluetooth scan leaves it when its stand-in is near. */
    Product near(Product product, BleDeviceStandIn standIn) {
        product.communicationData.setBluetoothDevice(standIn.device);
        product.communicationData.setByBluetooth(true);
        product.generalData.setRssi(3);
        // Adds the product to DataManager's device list, where screens look it up by serial
        // number.
        DataManager.getInstance().addProductToDevicesList(product);
        return product;
    }

    /** A product the app knows only by its stand-in, near. */
    Product near(BleDeviceStandIn standIn) {
        Product product = DataManager.getInstance().createProductWithManufacturerType(standIn.type);
        product.manufacturerData.setSN(standIn.sn);
        product.generalData.setName(standIn.name);
        return near(product, standIn);
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // A null intent starts the activity with Robolectric's default intent.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        // setup takes the activity through create, start and resume; idling then runs work it
        // posted to the main looper.
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen the activity has just opened, started with the intent it sent. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call moves to
        // the next opened screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Intent of a screen opened on a device of a pool, as the settings tab opens them. */
    static Intent intent(Class<?> cls, Product device) {
        // Passes the device's serial number and pool p1, the extras the device screens read.
        return new Intent(App.getInstance(), cls).putExtra("deviceSerialNumber", device.manufacturerData.getSN()).putExtra("connectedPool", "p1");
    }

    /**
     * Each call creates new views, so a click acts through the listeners bound to that holder, and
     * the list needs no layout.
     */
    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen.findViewById(R.id.recyclerView))) {
            // Skips rows with no visible text, as the tests' expected lists leave them out.
            if (!text(row).isEmpty()) {
                texts.add(text(row));
            }
        }
        return texts;
    }

    /** The visible texts of a view, joined by spaces. */
    static String text(View view) {
        // A hidden or gone view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView's own text comes first, then each child after a space; for a row "Filtration"
        // with an empty subtitle, "Filtration " is trimmed to "Filtration", but empty text between
        // two children leaves a double space.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(' ').append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString().trim();
    }

    static View row(Activity screen, String text) {
        for (View row : rows(screen.findViewById(R.id.recyclerView))) {
            // Prefix match: the first row whose text starts with the given text wins, so a title
            // matches a row that also shows a subtitle.
            if (text(row).startsWith(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(screen));
    }

    /** Taps the view, or the first view inside it that takes taps. */
    static void click(View view) {
        // Depth first: the first child that has a listener or is a group is tried, and if that
        // group holds nothing tappable the call fails without trying later siblings.
        if (view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.hasOnClickListeners() || child instanceof ViewGroup) {
                    click(child);
                    return;
                }
            }
        }
        throw new AssertionError("nothing to tap in " + text(view));
    }

    static AlertDialog dialog() {
        // The latest dialog may already be dismissed, so it must be both an AlertDialog and
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Answers the shown dialog with its positive button. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so work posted by the button's handler runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the shown list dialog. */
    static void pick(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items match on toString; performItemClick gets a freshly built row view, with the
            // position also passed as the id.
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The module as the cloud stand-in keeps it. */
    static JSONObject module(String id) throws JSONException {
        JSONArray modules = CloudStandIn.state().getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            if (modules.getJSONObject(i).getString("id").equals(id)) {
                return modules.getJSONObject(i);
            }
        }
        throw new AssertionError("no module " + id);
    }
}
