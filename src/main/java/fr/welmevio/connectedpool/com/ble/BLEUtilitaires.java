/*
 * Static helpers for Bluetooth Low Energy scanning: a check that the adapter exists and is on,
 * three parsers that walk a raw scan record as a chain of AD structures (length byte, type byte,
 * value) to pull out the complete local name, a service UUID or the manufacturer-specific data,
 * and a helper that posts a DFU notification to a Handler. Each parser catches its own exceptions,
 * so a malformed record yields an empty string or list instead of a throw.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class BLEUtilitaires {

    /**
     * True only when every step holds: the package manager reports the BLE feature, the Bluetooth
     * service and its adapter are non-null, and the adapter is enabled; any failed step leaves
     * false.
     */
    public static boolean isBluetoothLEStarted(Context context) {

        boolean rv = false;

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager != null) {
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter != null) {
                    rv = mBluetoothAdapter.isEnabled();
                }
            }
        }

        return rv;
    }

    /**
     * Returns the first complete local name decoded as UTF-8, or an empty string when none is
     * found, a zero length or zero type byte ends the walk, or an index error is caught. Example:
     * bytes 05 09 'P' 'o' 'o' 'l' give length 5 and a copy of indices 2 to 5, so "Pool".
     */
    public static String getWholeName(byte[] data) {
        try {
            int index = 0;
            while (index < data.length) {

                // Each AD structure starts with its length (AD type byte included)
                byte adStructureLength = data[index];
                if (adStructureLength == 0) break;

                byte adType = data[index + 1];
                if (adType == 0) break;

                String adValue = "";
                // Runs from just past the type byte up to index + length inclusive, so the value
                // is length - 1 bytes.
                byte[] adValueBytes = Arrays.copyOfRange(data, index + 2, index + adStructureLength + 1);


                if (adValueBytes.length > 0) {
                    switch (adType) {

                        // 0x09 = Complete local name
                        case 0x09:
                            try {
                                adValue = new String(adValueBytes, "UTF-8") ;//these bytes are in UTF-8
                                return adValue;
                            } catch (UnsupportedEncodingException x) {
                                return adValue;
                            }
                    }
                }

                index += adStructureLength + 1;
            }
        }
        catch (Exception x)
        {
            return "";
        }
        return "";
    }



    /**
     * Returns at most one UUID: it returns at the first 16-bit (types 2, 3) or 128-bit (types 6,
     * 7) service UUID list, keeping only that list's first entry, or nothing if that entry does
     * not fit in the array.
     */
    public static ArrayList<UUID> extractUuids(byte[] data) {
        ArrayList<UUID> arrayToReturn = new ArrayList<UUID>();

        try {
            int index = 0;
            while (index < data.length) {

                byte adStructureLength = data[index];
                index++;
                if (index >= data.length)
                    break;


                byte adType = data[index];

                switch (adType) {
                    case 7:
                    case 6:
                        if (data.length - (index + 1) >= 16) {
                            StringBuilder sb = new StringBuilder(40);
                            // 128-bit UUID, stored little-endian
                            for (int j = index + 16; j >= index + 1; j--) {
                                sb.append(String.format("%02X", data[j]));
                            }
                            // Dashes go in from the highest position down so each insert leaves
                            // the lower positions unshifted, turning 32 hex digits into the
                            // 8-4-4-4-12 form UUID.fromString expects.
                            sb.insert(20, "-");
                            sb.insert(16, "-");
                            sb.insert(12, "-");
                            sb.insert(8, "-");
                            UUID uuidToAdd = UUID.fromString(sb.toString());
                            arrayToReturn.add(uuidToAdd);
                        }
                        return arrayToReturn;
                    case 2:
                    case 3:
                        if (data.length - (index + 1) >= 2) {
                            StringBuilder sb = new StringBuilder(40);
                            sb.append("0000");
                            // 16-bit UUID, stored little-endian, expanded with the Bluetooth base UUID
                            for (int j = index + 2; j >= index + 1; j--) {
                                sb.append(String.format("%02X", data[j]));
                            }
                            // Example: bytes 0A 18 after the type byte become
                            // "0000180A-0000-1000-8000-00805f9b34fb".
                            sb.append("-0000-1000-8000-00805f9b34fb");
                            UUID uuidToAdd = UUID.fromString(sb.toString());
                            arrayToReturn.add(uuidToAdd);
                        }
                        return arrayToReturn;
                }

                // index already points at the type byte here, so adding the unsigned length lands
                // on the next structure's length byte.
                index += adStructureLength & 0xFF;
            }
        }
        catch (Exception e){}

        return arrayToReturn;
    }

    /**
     * Keeps only the first manufacturer-specific structure: starting after its type byte it copies
     * as many bytes as its length byte states, then stops; a caught exception returns the list as
     * built so far.
     */
    public static ArrayList<byte[]> extractManufacturerDataBytes(byte[] data) {

        ArrayList<byte[]> arrayToReturn = new ArrayList<byte[]>();


        try {
            // Parse BLE advertisment packet
            int position = 0;
            while (position < data.length) {
                int length = data[position];
                position++;
                if (position >= data.length) {
                    break;
                }
                int dataType = data[position];
                position++;

                // 0xFF = manufacturer specific data
                if (dataType == (byte) 0xff) {
                    byte[] copiedArray = new byte[data[position - 2]];

                    for (int i = 0; i < data[position - 2]; i++) {
                        copiedArray[i] = data[position + i];
                    }

                    arrayToReturn.add(copiedArray);
                    break;
                }
                // The length and type bytes are already consumed, so only length - 1 value bytes
                // remain to skip.
                position += (length & 0xFF) - 1;
            }

        }
        catch (Exception e){}

        return arrayToReturn;
    }

    /**
     * Sends a message with what 53 and a bundle from WFBLUtils.BundleNotification to the handler;
     * any exception is swallowed, so the caller gets no sign of failure.
     */
    public static void notifieDfuDevice(Handler handler, int channel, int connectionStatus, int error, BluetoothDevice Device) {
        try {

            Message Msg = Message.obtain(handler);
            Bundle data = WFBLUtils.BundleNotification(channel, true, connectionStatus, error, Device);
            Msg.what = 53;
            Msg.setData(data);
            Msg.sendToTarget();
        } catch (Exception e) {
        }
    }
}
