/*
 * Runs the firmware transfer from GATT callbacks, and each callback reposts its work onto the
 * main-thread handler, so sent, finished and activating only change on one thread. onCreate loads
 * the image and connects. The connection leads to service discovery, then to enabling
 * notifications on the control point, then to sendStart. From there, each confirmed packet write
 * pulls the next chunk, and control-point notifications move the later steps forward. Timeout,
 * disconnect, a failing status and ACTIVATE's confirmation all end in end(), which sets the result
 * once and closes the link.
 */
package fr.welmevio.connectedpool.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Firmware update of the device at the Bluetooth address of extra "dfu" (one of the user's devices
 * or a nearby one). The firmware is the file of extra "custom" (Bundle "path", "uri") or else the
 * one the app ships for the device's type (assets firmwares/, see VersionManager); without either
 * it answers RESULT_NO_FIRMWARE at once, and the screen that started it has the user pick the file
 * (BaseActivity, request 124). Over the device's DFU service: START with the size on
 * the control point, the image in chunks of 20 bytes on the packet characteristic, VALIDATE, whose
 * notification tells whether the device took the image, then ACTIVATE (the device restarts).
 * Answers RESULT_OK once the device took it; App.ongoingDFU is set meanwhile.
 */
public class BleDfuActivity extends BaseActivity {

    /**
     * The service and both characteristics are looked up by these exact UUIDs; a device without
     * the service ends the update as failed.
     */
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    public static final UUID DFU_PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    /**
     * A control-point write starts with one of these opcodes. A notification starts with
     * OP_RESPONSE, then gives the opcode it answers and a status that must equal STATUS_SUCCESS.
     */
    public static final byte OP_START = 0x01;
    public static final byte OP_VALIDATE = 0x04;
    public static final byte OP_ACTIVATE = 0x05;
    public static final byte OP_RESPONSE = 0x10;
    public static final byte STATUS_SUCCESS = 0x01;
    /**
     * First user-defined result code, so callers can tell a missing firmware apart from a failed
     * transfer (RESULT_CANCELED).
     */
    public static final int RESULT_NO_FIRMWARE = RESULT_FIRST_USER;
    /**
     * Bytes per packet write. A 1000-byte image goes out as 50 writes; a 1010-byte image goes out
     * as 50 full chunks plus one chunk of 10.
     */
    private static final int CHUNK = 20;
    /**
     * Armed in onCreate and re-armed before every chunk, so the update fails after 30 s without a
     * chunk being queued.
     */
    private static final long TIMEOUT_MS = 30000;

    /**
     * Every GATT callback reposts here, so the fields below are only read and written on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusTextView;
    private ProgressBar progressBar;
    private Button closeButton;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic packet;
    private byte[] image;
    /**
     * Offset of the next byte to send. It is advanced before the write, so it already counts the
     * chunk in flight.
     */
    private int sent = 0;
    /**
     * Set only by end(). Later callbacks, the timeout and sendStart then do nothing.
     */
    private boolean finished = false;
    /**
     * True once ACTIVATE has been written. From then on, a disconnect counts as success, because
     * the device restarts.
     */
    private boolean activating = false;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            end(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_dfu);
        statusTextView = findViewById(R.id.statusTextView);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // keeps the Bluetooth link of the update across onPause
        doNotDisconnect = true;

        String address = getIntent().getStringExtra("dfu");
        // The device is looked up among the user's devices first, then among nearby ones. The
        // result only serves to show a name and to pick the shipped firmware.
        Product product = address != null ? DataManager.getInstance().getDeviceWithAddress(address) : null;
        if (product == null && address != null) {
            for (Product nearby : DataManager.getInstance().getNearbyBluetoothDevicesList()) {
                // The comparison ignores case; when several devices match, the last one in the
                // list wins.
                if (address.equalsIgnoreCase(nearby.manufacturerData.getBleAddress())) {
                    product = nearby;
                }
            }
        }
        ((TextView) findViewById(R.id.deviceTextView)).setText(product != null ? product.generalData.getName() : (address != null ? address : ""));

        image = readFirmware(getIntent().getBundleExtra("custom"), product);
        // RESULT_NO_FIRMWARE is answered only when no file was chosen. A chosen file that cannot
        // be read fails through end(false) below.
        if (image == null && address != null && getIntent().getBundleExtra("custom") == null) {
            setResult(RESULT_NO_FIRMWARE);
            finish();
            return;
        }
        // Without an address, an image or an adapter, the failure is shown and the screen waits
        // for Close instead of finishing.
        if (address == null || image == null || BluetoothAdapter.getDefaultAdapter() == null) {
            end(false);
            return;
        }
        App.getInstance().ongoingDFU = true;
        // Progress is counted in bytes, the same unit as sent.
        progressBar.setMax(image.length);
        handler.postDelayed(timeout, TIMEOUT_MS);
        // autoConnect false asks for a direct connection; from here on, callback drives every
        // step.
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, false, callback);
    }

    @Override
    protected void onDestroy() {
        // The handler is bound to the main looper, so the pending timeout must be removed or it
        // would still call end() after destruction.
        handler.removeCallbacks(timeout);
        closeGatt();
        App.getInstance().ongoingDFU = false;
        super.onDestroy();
    }

    /** The chosen file, else the firmware shipped for the product's type; null when there is none. */
    private byte[] readFirmware(Bundle custom, Product product) {
        try {
            // A chosen file never falls back to the shipped firmware: if it cannot be read, the
            // result is null.
            if (custom != null) {
                String path = custom.getString("path");
                Uri uri = custom.getParcelable("uri");
                // Only content URIs go through the ContentResolver; for anything else, the path is
                // read as a file.
                if (uri != null && "content".equals(uri.getScheme())) {
                    return readAll(getContentResolver().openInputStream(uri));
                }
                return path != null ? readAll(new FileInputStream(path)) : null;
            }
            if (product == null) {
                return null;
            }
            // Shipped images are matched by name prefix: a device of type 7 takes the first file
            // in list order that starts with "7_" and ends with ".zip".
            String[] files = getAssets().list("firmwares");
            if (files != null) {
                for (String file : files) {
                    if (file.startsWith(product.manufacturerData.getType() + "_") && file.endsWith(".zip")) {
                        return readAll(getAssets().open("firmwares/" + file));
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        return null;
    }

    /**
     * Reads the stream to its end and always closes it; a null stream gives null.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * These methods run on a Bluetooth binder thread. Each one hands its work to handler instead
     * of touching views or fields.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Once connected, discovery comes next. A disconnect before end() counts as
                    // success only after ACTIVATE was sent.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        statusTextView.setText(R.string.firmwareUpdate);
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !finished) {
                        end(activating);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = g.getService(DFU_SERVICE);
                    if (service == null) {
                        end(false);
                        return;
                    }
                    controlPoint = service.getCharacteristic(DFU_CONTROL_POINT);
                    packet = service.getCharacteristic(DFU_PACKET);
                    // Notifications are enabled locally and, through the client configuration
                    // descriptor, on the device; onDescriptorWrite then sends START. Without the
                    // descriptor, START goes out at once.
                    g.setCharacteristicNotification(controlPoint, true);
                    BluetoothGattDescriptor config = controlPoint.getDescriptor(BleManager.CLIENT_CONFIGURATION);
                    if (config == null) {
                        sendStart();
                        return;
                    }
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(config);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any descriptor write moves on to START, whatever its status.
                    sendStart();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // the next chunk goes once the last one is written, VALIDATE after the last
                    if (DFU_PACKET.equals(c.getUuid())) {
                        if (sent < image.length) {
                            sendNextChunk();
                        } else {
                            write(controlPoint, new byte[]{OP_VALIDATE});
                        }
                    } else if (activating && DFU_CONTROL_POINT.equals(c.getUuid())) {
                        end(true);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The bytes are taken before posting, so the Runnable keeps this notification's value
            // rather than whatever the characteristic holds later.
            final byte[] value = c.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    answered(value);
                }
            });
        }
    };

    /** A notification of the control point: [RESPONSE, operation, status]. */
    private void answered(byte[] value) {
        // Short or foreign notifications are ignored, and any failing status fails the update.
        // Example: [0x10, 0x01, 0x01] confirms START, so the first chunk goes out. [0x10, 0x04,
        // 0x01] confirms VALIDATE, so ACTIVATE is written.
        if (value == null || value.length < 3 || value[0] != OP_RESPONSE) {
            return;
        }
        if (value[2] != STATUS_SUCCESS) {
            end(false);
            return;
        }
        if (value[1] == OP_START) {
            sendNextChunk();
        } else if (value[1] == OP_VALIDATE) {
            activating = true;
            write(controlPoint, new byte[]{OP_ACTIVATE});
        }
    }

    private void sendStart() {
        if (finished) {
            return;
        }
        int size = image.length;
        // The size follows the opcode in four little-endian bytes. Example: 70000 bytes
        // (0x00011170) gives 01 70 11 01 00.
        write(controlPoint, new byte[]{OP_START, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
    }

    private void sendNextChunk() {
        if (sent >= image.length) {
            return;
        }
        // At most CHUNK bytes; the last chunk is shorter when the size is not a multiple of 20.
        int end = Math.min(image.length, sent + CHUNK);
        byte[] chunk = Arrays.copyOfRange(image, sent, end);
        sent = end;
        progressBar.setProgress(sent);
        // The long product keeps the percentage from overflowing past about 21 MB. Example: 505 of
        // 1010 shows "50 %".
        statusTextView.setText(String.format("%d %%", sent * 100L / image.length));
        // Re-arming here makes the timeout measure the silence between chunks, not the whole
        // transfer.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
        write(packet, chunk);
    }

    /**
     * Writes are issued one at a time, each from the confirmation of the previous one. After
     * closeGatt, nothing is sent.
     */
    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null) {
            return;
        }
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Several outcomes can arrive, such as the timeout, a disconnect or a status; only the first
     * one decides the text and the result.
     */
    private void end(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        App.getInstance().ongoingDFU = false;
        statusTextView.setText(success ? R.string.firmwareUpdateDone : R.string.firmwareUpdateFailed);
        closeButton.setVisibility(View.VISIBLE);
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        if (success) {
            progressBar.setProgress(progressBar.getMax());
        }
        // The link is closed one handler turn later, after the current callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeGatt();
            }
        });
    }

    private void closeGatt() {
        // gatt is cleared first, so write() stops sending and a second call does nothing.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }
}
