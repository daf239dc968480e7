/*
 * Keeps a single shared link and all exchange state in one instance, and every step runs on the
 * main thread because each GATT callback is re-posted to the main handler. connect starts
 * connectGatt, and the connected state triggers service discovery. onConnected looks up the
 * service and both characteristics and turns on notifications, and onReady marks the link ready
 * once the descriptor write is acknowledged. Frames queued by send wait until then and go out
 * strictly one at a time: the next frame starts only after the previous answer is complete.
 * Callbacks from any link other than the current gatt are ignored, so a closed link cannot disturb
 * a newer one.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth LE link to one product at a time. A requester connects, then sends frames one after
 * the other: each frame is written in chunks of 20 bytes on the product's write characteristic
 * and its answer comes back as notifications of the read characteristic, until the length the
 * answer's header announces (see FrameManager) is reached. A frame left without answer for
 * TIMEOUT_MS ends the link and fails the requester; startSecondTimeout gives it one more delay.
 */
public class BleManager {

    /**
     * Ten seconds, used once for the whole connection setup and again for each frame.
     */
    public static final long TIMEOUT_MS = 10000;
    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23 bytes, less its 3-byte
     * header.
     */
    private static final int CHUNK = 20;
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * on.
     */
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static BleManager instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothRequester requester;
    /**
     * The requester failed by the last timeout, kept so startSecondTimeout can re-arm the timer
     * for it after endConnection has cleared requester.
     */
    private BluetoothRequester timedOut;
    private Product product;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean ready = false;
    private final ArrayList<byte[]> frames = new ArrayList<>();
    /**
     * The frame in flight, or null when no frame is waiting for its answer; only while it is set
     * are write acknowledgements and notifications handled.
     */
    private byte[] sending = null;
    /**
     * The number of bytes of sending whose writes the device has acknowledged.
     */
    private int sent = 0;
    /**
     * The length of the chunk written last, added to sent once its write is acknowledged.
     */
    private int chunkLength = 0;
    /**
     * Collects notification payloads until a whole answer is there.
     */
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Captured before endConnection, which clears requester.
            BluetoothRequester failed = requester;
            endConnection();
            if (failed != null) {
                timedOut = failed;
                failed.onBleFailure();
            }
        }
    };

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    private BleManager() {
    }

    public boolean isConnected(Product p) {
        // An identity check on the product, true only once notifications are set up.
        return ready && product == p;
    }

    /**
     * Opens the link to the product's BluetoothDevice, or reuses the open one, then calls
     * requester.onBleConnected().
     */
    public void connect(BluetoothRequester client, Product p) {
        // The open link is kept and only the requester changes; no timeout is armed, since the
        // link is already ready.
        if (isConnected(p)) {
            requester = client;
            client.onBleConnected();
            return;
        }
        // Any link to another product is closed first, dropping its queue and its requester
        // without telling that requester.
        endConnection();
        requester = client;
        product = p;
        BluetoothDevice device = p.communicationData.getBluetoothDevice();
        // Without a BluetoothDevice the failure is immediate and no timeout is armed.
        if (device == null) {
            requester = null;
            product = null;
            client.onBleFailure();
            return;
        }
        // Armed before connecting, so connection, discovery and the descriptor write must all
        // finish within TIMEOUT_MS; onReady cancels it.
        startTimeout();
        gatt = device.connectGatt(App.getInstance(), false, callback);
    }

    public void send(BluetoothRequester client, byte[] frame) {
        // The latest caller becomes the requester, so an answer goes to whoever called send or
        // connect last.
        requester = client;
        frames.add(frame);
        // Before the link is ready, or while a frame is in flight, the frame just waits: onReady
        // or the end of the current answer starts it.
        if (sending == null && ready) {
            sendNext();
        }
    }

    public void endConnection() {
        handler.removeCallbacks(timeout);
        frames.clear();
        sending = null;
        ready = false;
        requester = null;
        product = null;
        // gatt is cleared before disconnecting, so the old link's callbacks, including its
        // disconnected state, no longer match and are ignored.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    /**
     * After the first timeout the user chose to wait: the pending exchange gets one more delay.
     * The first timeout has ended the link, so its requester is answered again when that delay
     * ends.
     */
    public void startSecondTimeout() {
        if (requester == null) {
            // For example, after the first timeout the link is already closed, so no answer can
            // arrive, and ten seconds later the re-armed timeout calls onBleFailure on the same
            // requester again.
            requester = timedOut;
        }
        if (requester != null) {
            startTimeout();
        }
    }

    private void startTimeout() {
        // Removing the pending timeout first keeps at most one of them waiting.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    private void sendNext() {
        if (frames.isEmpty()) {
            return;
        }
        // Frames leave in the order they were sent, and answer is emptied so bytes from an earlier
        // exchange cannot mix in.
        sending = frames.remove(0);
        sent = 0;
        answer.reset();
        // Each frame gets its own full delay, counted from its first chunk.
        startTimeout();
        writeChunk();
    }

    private void writeChunk() {
        // For example, a 45-byte frame goes out as chunks of 20, 20 and 5 bytes.
        chunkLength = Math.min(CHUNK, sending.length - sent);
        writeCharacteristic.setValue(Arrays.copyOfRange(sending, sent, sent + chunkLength));
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            // A write the stack refuses to start fails the exchange at once, the same way a
            // timeout does.
            timeout.run();
        }
    }

    private void onConnected() {
        BleUUID uuids = new BleUUID(App.getInstance().getClientID());
        int type = product.manufacturerData.getType();
        // -1 is passed when the product has no ipx data.
        int variant = product.ipxData != null ? product.ipxData.getmIpxType() : -1;
        ArrayList<UUID> services = uuids.getServiceUUIDs(type, variant);
        // Only the first service UUID that BleUUID returns is looked up.
        BluetoothGattService service = services.isEmpty() ? null : gatt.getService(services.get(0));
        if (service == null) {
            timeout.run();
            return;
        }
        readCharacteristic = service.getCharacteristic(uuids.getReadCharacteristicUUID(type, variant));
        writeCharacteristic = service.getCharacteristic(uuids.getWriteCharacteristicUUID(type, variant));
        if (readCharacteristic == null || writeCharacteristic == null) {
            timeout.run();
            return;
        }
        // Notifications need both this local switch and the descriptor write on the device.
        gatt.setCharacteristicNotification(readCharacteristic, true);
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(CLIENT_CONFIGURATION);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor)) {
                // When the descriptor write is accepted, readiness waits for onDescriptorWrite;
                // with no descriptor or a refused write, the link is declared ready at once.
                return;
            }
        }
        onReady();
    }

    private void onReady() {
        ready = true;
        // Cancels the connection timeout armed by connect.
        handler.removeCallbacks(timeout);
        requester.onBleConnected();
        // Frames that send queued before the link was ready start here.
        if (sending == null) {
            sendNext();
        }
    }

    private void onWritten() {
        // Chunks go out one at a time, each only after the previous write is acknowledged; after
        // the last chunk nothing more is written and the answer is awaited.
        sent += chunkLength;
        if (sent < sending.length) {
            writeChunk();
        }
    }

    private void onNotified(byte[] value) {
        answer.write(value, 0, value.length);
        byte[] received = answer.toByteArray();
        // For example, if the header announces 30 bytes, a first 20-byte notification waits and
        // the next 10-byte one completes the answer.
        if (received.length < FrameManager.HEADER || received.length < FrameManager.frameLength(received)) {
            return;
        }
        handler.removeCallbacks(timeout);
        // Cleared before the requester is called, so a send made from inside onBleAnswer starts
        // its frame at once.
        sending = null;
        answer.reset();
        BluetoothRequester client = requester;
        client.onBleAnswer(received);
        // Skipped when that inner send has already started a frame, or when the requester ended
        // the link.
        if (sending == null && ready) {
            sendNext();
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            // GATT callbacks come on a Bluetooth thread, and posting them keeps every state change
            // on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignores a link that endConnection has already replaced or closed.
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // the device left: fails the exchange in progress, if any
                        if (!ready || sending != null || !frames.isEmpty()) {
                            // Before the link is ready, or with a frame in flight or queued, the
                            // loss fails the requester through the timeout path.
                            timeout.run();
                        } else {
                            // An idle, ready link is closed without telling the requester.
                            endConnection();
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Guards against running the setup twice on the same link.
                    if (g == gatt && !ready) {
                        onConnected();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Acknowledgements that arrive with no frame in flight are dropped.
                    if (g == gatt && sending != null) {
                        onWritten();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && !ready) {
                        onReady();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Read here, before posting, so the bytes are those of this notification even if the
            // characteristic's value changes before the main thread runs.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications that arrive with no frame in flight are dropped.
                    if (g == gatt && sending != null && value != null) {
                        onNotified(value);
                    }
                }
            });
        }
    };
}
