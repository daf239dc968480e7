/*
 * A written value is checked by summing every byte but the last into one byte and comparing it
 * with the last byte; a frame passing updates the matching fields, which stay -1 until set, and
 * words are big-endian, so 01 2C reads as 300.
 */
package fr.welmevio.connectedpool.stubs.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in of the pool robot (IPX type 2) over Bluetooth LE: it advertises the 16-bit service
 * FFF0 and takes its configuration as frames [A5][command][values][sum] written on FFE9 of
 * service FFE5: 01 program, 02 duration (minutes, 2 bytes), 03 pool (shape, floor shape, length,
 * width, diameter in cm, 2 bytes each). A frame whose sum is wrong is ignored.
 */
public class SweelerRobotStandIn extends BleDeviceStandIn {

    public int program = -1;
    public int duration = -1;
    public int shape = -1;
    public int floorShape = -1;
    public int lengthCm = -1;
    public int widthCm = -1;
    public int diameterCm = -1;

    public SweelerRobotStandIn(String address, String name) {
        super(253, null, address, name);
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", id));
    }

    @Override
    protected void advertisedUuid(ByteArrayOutputStream record) {
        record.write(3);
        record.write(0x03);
        record.write(0xF0);
        record.write(0xFF);
    }

    @Override
    protected String advertisedName() {
        return name;
    }

    @Override
    protected List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        int[][] layout = {{0xF0}, {0xE5, 0xE9, BluetoothGattCharacteristic.PROPERTY_WRITE}, {0xE0, 0xE4, BluetoothGattCharacteristic.PROPERTY_NOTIFY}};
        for (int[] entry : layout) {
            BluetoothGattService service = new BluetoothGattService(uuid(entry[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            if (entry.length > 1) {
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid(entry[1]), entry[2], 0));
            }
            services.add(service);
        }
        return services;
    }

    @Override
    protected void written(BluetoothGatt gatt, BluetoothGattCharacteristic c, BluetoothGattCallback app) {
        byte[] f = c.getValue();
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        if (f.length < 3 || (f[0] & 0xFF) != 0xA5 || (byte) sum != f[f.length - 1]) {
            return;
        }
        switch (f[1]) {
            case 0x01:
                program = f[2] & 0xFF;
                break;
            case 0x02:
                duration = word(f, 2);
                break;
            case 0x03:
                shape = f[2] & 0xFF;
                floorShape = f[3] & 0xFF;
                lengthCm = word(f, 4);
                widthCm = word(f, 6);
                diameterCm = word(f, 8);
                break;
            default:
                break;
        }
    }

    private static int word(byte[] f, int at) {
        return (f[at] & 0xFF) << 8 | f[at + 1] & 0xFF;
    }
}
