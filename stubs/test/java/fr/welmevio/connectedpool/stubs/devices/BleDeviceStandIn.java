/*
 * Notifies each answer to the app whether or not the app has enabled notifications, unlike a GATT
 * server that keeps the Bluetooth specification, which notifies only a client that has written the
 * enable value to the 0x2902 descriptor.
 */
package fr.welmevio.connectedpool.stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in of a Bluetooth LE product of the pool on Robolectric's Bluetooth shadows: advertise()
 * hands its advertisement to ShadowBluetoothLeScanner and to the scans running, and when the app
 * opens GATT it answers each frame written on its write characteristic (index 3 of its UUID
 * template) with a notification of its read characteristic (index 2). Frames: [command][length]
 * [length][JSON]; the answer has the same command, or 0xFF and {"error": code}. It keeps the
 * product's state (name, outputs, inputs, pool programs or lighting lines, raw values, Bluetooth key) so that a read returns what a
 * write stored. answering = false: it advertises but never accepts a connection.
 */
public abstract class BleDeviceStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public final int type;
    public final String sn;
    public final BluetoothDevice device;
    public String name;
    public int key = 0;
    public boolean answering = true;
    public JSONArray outputs = new JSONArray();
    public JSONArray inputs = new JSONArray();
    public JSONArray programs = new JSONArray();
    public int[] raw;
    public int battery = 80;
    /** internet settings: server connection on, server address */
    public boolean web = false;
    public String url = "";
    /** radio products: paired with a relay; 41 pairs it, 42 (forced, from the product itself) unpairs it */
    public boolean paired = true;

    private final UUID service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean authenticated = false;

    /** template: the product type's UUID template, "%d" at the index. */
    protected BleDeviceStandIn(int type, String template, String address, String name, int... raw) {
        this.type = type;
        this.service = template == null ? null : UUID.fromString(String.format(template, 1));
        this.name = name;
        this.raw = raw;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.sn = String.format("%02X", type) + address.replace(":", "") + "01";
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The advertisement: flags, service UUID, manufacturer data (serial), name + mode letter. */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6}, 0, 3);
        advertisedUuid(record);
        byte[] serial = new byte[7];
        for (int i = 0; i < 7; i++) {
            serial[i] = (byte) Integer.parseInt(sn.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        record.write(new byte[]{12, (byte) 0xFF, 0x59, 0x00}, 0, 4);
        record.write(serial, 0, 7);
        record.write(new byte[]{0, 0}, 0, 2);
        byte[] text = advertisedName().getBytes(StandardCharsets.UTF_8);
        record.write(text.length + 1);
        record.write(0x09);
        record.write(text, 0, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // kept for the scans to come, and heard at once by the scans running
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    protected void advertisedUuid(ByteArrayOutputStream record) {
        record.write(17);
        record.write(0x07);
        long[] halves = {service.getLeastSignificantBits(), service.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                record.write((int) (half >> (8 * i)));
            }
        }
    }

    protected String advertisedName() {
        return name + "N";
    }

    /** The GATT services of the device; the shadow lists them at discovery. */
    protected List<BluetoothGattService> services() {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(characteristic(2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(read);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(characteristic(3),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Arrays.asList(gattService);
    }

    private UUID characteristic(int index) {
        String text = service.toString();
        return UUID.fromString(text.substring(0, 7) + index + text.substring(8));
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        for (BluetoothGattService gattService : services()) {
            shadow.addDiscoverableService(gattService);
            for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    authenticated = false;
                    received.reset();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // A write to the 0x2902 descriptor is only passed on to the app and switches
                // nothing on or off here, whereas on a device keeping the Bluetooth specification
                // it decides whether notifications are sent.
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                written(g, c, app);
            }
        });
        authenticated = false;
        received.reset();
        if (answering) {
            main.post(() -> shadow.notifyConnection(device.getAddress()));
        }
    }

    /** A chunk written by the app: once the frame is whole, the answer is notified in chunks. */
    protected void written(BluetoothGatt gatt, BluetoothGattCharacteristic c, BluetoothGattCallback app) {
        byte[] chunk = c.getValue();
        received.write(chunk, 0, chunk.length);
        byte[] frame = received.toByteArray();
        if (frame.length < 3 || frame.length < 3 + ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF)) {
            return;
        }
        received.reset();
        int command = frame[0] & 0xFF;
        byte[] answer;
        try {
            JSONObject request = new JSONObject(new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8));
            JSONObject reply = command == 0x01 || command == 0x02 || key == 0 || authenticated
                    ? answer(command, request) : null;
            answer = reply != null ? frame(command, reply) : frame(0xFF, new JSONObject().put("error", 2));
        } catch (JSONException e) {
            answer = frame(0xFF, new JSONObject());
        }
        final byte[] notified = answer;
        final BluetoothGattCharacteristic read = gatt.getServices().get(0).getCharacteristics().get(0);
        main.post(() -> {
            for (int i = 0; i < notified.length; i += 20) {
                read.setValue(Arrays.copyOfRange(notified, i, Math.min(notified.length, i + 20)));
                app.onCharacteristicChanged(gatt, read);
            }
        });
    }

    private static byte[] frame(int command, JSONObject payload) {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[data.length + 3];
        frame[0] = (byte) command;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    /**
     * The device's reply to one request, null to refuse it. 01 identity, 02 key, 10/20 read and
     * 11/21 write the configuration, 12/13 state and values, 14 pre-feed, 15 calibration, 30 maintenance read,
     * 31 factory reset, 41/42 pairing with a relay, 61 internet settings.
     */
    protected JSONObject answer(int command, JSONObject request) throws JSONException {
        switch (command) {
            case 0x01:
                return new JSONObject().put("type", type).put("sn", sn).put("name", name).put("key", key)
                        .put("version", new JSONArray("[6,2,31]")).put("nbIn", raw.length).put("battery", battery);
            case 0x02:
                authenticated = key == 0 || request.optInt("key") == key;
                return authenticated ? new JSONObject() : null;
            case 0x10:
            case 0x20:
                return configuration();
            case 0x11:
            case 0x21:
                name = request.optString("name", name);
                outputs = request.optJSONArray("outputs");
                inputs = request.optJSONArray("inputs");
                programs = request.optJSONArray("programs") != null ? request.getJSONArray("programs") : programs;
                return new JSONObject();
            case 0x12:
            case 0x13: {
                JSONArray values = new JSONArray();
                int index = request.optInt("index", -1);
                for (int i = 0; i < raw.length; i++) {
                    if (index < 0 || index == i) {
                        values.put(new JSONObject().put("index", i).put("raw", raw[i]));
                    }
                }
                return new JSONObject().put("battery", battery).put("values", values);
            }
            case 0x14:
                return new JSONObject().put("started", request.optBoolean("start")).put("delay", 30);
            case 0x15: {
                // calibration: the probe is in the solution, whose raw value becomes the reading
                int index = request.optInt("index", -1);
                if (index < 0 || index >= raw.length) {
                    return null;
                }
                raw[index] = request.getInt("raw");
                return new JSONObject();
            }
            case 0x41:
            case 0x42:
                paired = command == 0x41;
                return new JSONObject().put("paired", paired);
            case 0x30: {
                JSONObject reply = configuration();
                JSONObject identity = answer(0x01, request);
                JSONObject state = answer(0x12, new JSONObject());
                for (JSONObject part : new JSONObject[]{identity, state}) {
                    for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        reply.put(k, part.get(k));
                    }
                }
                return reply;
            }
            case 0x31:
                factoryReset();
                return new JSONObject();
            case 0x61:
                web = request.optBoolean("web");
                url = request.optString("url");
                return request;
            default:
                return null;
        }
    }

    protected JSONObject configuration() throws JSONException {
        return new JSONObject().put("name", name).put("outputs", outputs).put("inputs", inputs).put("programs", programs);
    }

    protected void factoryReset() {
        outputs = new JSONArray();
        inputs = new JSONArray();
        programs = new JSONArray();
        key = 0;
    }
}
