/*
 * The control point is declared with the notify property and notified by notify() below, yet it
 * carries no 0x2902 descriptor, while the Bluetooth specification requires that descriptor on
 * every characteristic that supports notifications.
 */
package fr.welmevio.connectedpool.stubs.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import fr.welmevio.connectedpool.activities.BleDfuActivity;

/**
 * Stand-in of a Bluetooth LE product restarted in firmware-update (DFU) mode, on BleDeviceStandIn:
 * it advertises the DFU service under its DFU name (such as "DFU-MPC"), and its GATT has the DFU
 * service of BleDfuActivity. START (with the size) on the control point opens
 * a transfer, the packet characteristic receives the image, VALIDATE answers success when the size
 * matches, ACTIVATE installs the image (firmware).
 */
public class DfuTargetStandIn extends BleDeviceStandIn {

    public byte[] firmware;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int announced = -1;
    private final Handler main = new Handler(Looper.getMainLooper());

    public DfuTargetStandIn(int type, String address, String name) {
        super(type, BleDfuActivity.DFU_SERVICE.toString(), address, name);
    }

    @Override
    protected String advertisedName() {
        return name;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(BleDfuActivity.DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleDfuActivity.DFU_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(BleDfuActivity.DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Arrays.asList(service);
    }

    @Override
    protected void written(BluetoothGatt gatt, BluetoothGattCharacteristic c, BluetoothGattCallback app) {
        byte[] value = c.getValue();
        if (BleDfuActivity.DFU_PACKET.equals(c.getUuid())) {
            image.write(value, 0, value.length);
            return;
        }
        switch (value[0]) {
            case BleDfuActivity.OP_START:
                image.reset();
                announced = (value[1] & 0xFF) | (value[2] & 0xFF) << 8 | (value[3] & 0xFF) << 16 | (value[4] & 0xFF) << 24;
                notify(gatt, app, BleDfuActivity.OP_START, true);
                break;
            case BleDfuActivity.OP_VALIDATE:
                notify(gatt, app, BleDfuActivity.OP_VALIDATE, announced == image.size());
                break;
            case BleDfuActivity.OP_ACTIVATE:
                firmware = image.toByteArray();
                break;
            default:
                break;
        }
    }

    private void notify(final BluetoothGatt gatt, final BluetoothGattCallback app, byte operation, boolean success) {
        final BluetoothGattCharacteristic controlPoint = gatt.getService(BleDfuActivity.DFU_SERVICE).getCharacteristic(BleDfuActivity.DFU_CONTROL_POINT);
        final byte[] answer = {BleDfuActivity.OP_RESPONSE, operation, success ? BleDfuActivity.STATUS_SUCCESS : 0x06};
        main.post(() -> {
            controlPoint.setValue(answer);
            app.onCharacteristicChanged(gatt, controlPoint);
        });
    }
}
