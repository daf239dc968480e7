/*
 * Keeps one Bluetooth LE GATT link at a time to a product, runs a queue of characteristic writes
 * on it and reports progress to the product's requester. connect closes any previous link, starts
 * the timeout and opens GATT. The callback then discovers services and reports the connection.
 * execRequests writes each JSON request in turn, and each write's completion starts the next one.
 * The timeout runnable is the single failure path: it closes the link and reports a timeout, and
 * it is restarted at each step. Callbacks are moved onto the main looper, and any that come from a
 * GATT other than the current one are dropped.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Bluetooth LE link to the sweeler robot. Its events go to the requester of the product
 * (product.getRequester().onBluetoothEvent), which posts them on: 4901 connected (body int
 * "blemanager_rssi", the product's RSSI level), 4902 every request written, 4906 timeout.
 * Requests are {"service": UUID, "characteristic": UUID, "frame": [bytes]}, written in order.
 */
public class BleSweelerRobotManager {

    /**
     * Delay allowed for the connection and for each single write before the timeout runnable
     * fires.
     */
    public static final long TIMEOUT_MS = 10000;

    private static BleSweelerRobotManager instance = null;

    /**
     * Every GATT callback is reposted through this main-looper handler, so the state fields below
     * are read and written from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Product of the current link, or null after close.
     */
    private Product product;
    /**
     * Last product that timed out, kept so that startSecondTimeout can arm a timeout for it again
     * once close has cleared product.
     */
    private Product timedOut;
    private BluetoothGatt gatt;
    private boolean connected = false;
    private JSONArray requests = new JSONArray();
    private int next = 0;
    /**
     * Reads product before close clears it, so the 4906 event still reaches the product whose link
     * failed.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Product failed = product;
            close();
            if (failed != null) {
                timedOut = failed;
                deliver(failed, 4906, null);
            }
        }
    };

    public static synchronized BleSweelerRobotManager getInstance() {
        if (instance == null) {
            instance = new BleSweelerRobotManager();
        }
        return instance;
    }

    private BleSweelerRobotManager() {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * close comes first so only one GATT exists at a time. With no Bluetooth device, no link is
     * opened and only the timeout fires, 10 s later.
     */
    public void connect(Product p) {
        close();
        product = p;
        BluetoothDevice device = p.communicationData.getBluetoothDevice();
        startSecondTimeout();
        if (device != null) {
            gatt = device.connectGatt(App.getInstance(), false, callback);
        }
    }

    /**
     * Replaces any earlier queue and restarts at index 0. writeNext looks services up on gatt, so
     * connect must have opened the link.
     */
    public void execRequests(JSONArray requests) {
        this.requests = requests;
        next = 0;
        writeNext();
    }

    /**
     * One more delay for the pending connection or writes. After a timeout has closed the link,
     * the product that timed out is answered again when that delay ends.
     */
    public void startSecondTimeout() {
        if (product == null) {
            product = timedOut;
        }
        // Removing the callback before posting it again leaves at most one pending timeout.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    private void close() {
        handler.removeCallbacks(timeout);
        connected = false;
        product = null;
        // gatt is cleared before the old link is shut, so late callbacks from it fail the g !=
        // gatt check.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private void writeNext() {
        // Queue exhausted: the pending timeout is cancelled and a single 4902 reports that all
        // requests were written.
        if (next >= requests.length()) {
            handler.removeCallbacks(timeout);
            deliver(product, 4902, null);
            return;
        }
        startSecondTimeout();
        // next advances before the lookups, so the same request is never written twice.
        JSONObject request = requests.optJSONObject(next++);
        BluetoothGattService service = gatt.getService(UUID.fromString(request.opt("service").toString()));
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(request.opt("characteristic").toString()));
        JSONArray values = request.optJSONArray("frame");
        // A missing service, characteristic or frame fails the whole run at once through the
        // timeout path.
        if (characteristic == null || values == null) {
            timeout.run();
            return;
        }
        byte[] frame = new byte[values.length()];
        for (int i = 0; i < frame.length; i++) {
            // Each number keeps only its low 8 bits, so 165 and -91 both send 0xA5.
            frame[i] = (byte) values.optInt(i);
        }
        characteristic.setValue(frame);
        // When the write cannot be queued, the run fails now; when it can, the run goes on in
        // onCharacteristicWrite.
        if (!gatt.writeCharacteristic(characteristic)) {
            timeout.run();
        }
    }

    private static void deliver(Product p, int type, Bundle body) {
        if (p != null && p.getRequester() != null) {
            p.getRequester().onBluetoothEvent(new BluetoothEvent(p, type, body));
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignores callbacks from a link that close or a later connect has replaced.
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A dropped link is handled like a timeout: close, then a 4906 event.
                        timeout.run();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The connected flag makes 4901 go out once per link, even if services are
                    // discovered again.
                    if (g != gatt || connected) {
                        return;
                    }
                    connected = true;
                    handler.removeCallbacks(timeout);
                    Bundle body = new Bundle();
                    body.putInt("blemanager_rssi", product.generalData.getRssi());
                    deliver(product, 4901, body);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        // Only a successful write moves on to the next request; any other status
                        // ends the run with 4906.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            writeNext();
                        } else {
                            timeout.run();
                        }
                    }
                }
            });
        }
    };
}
