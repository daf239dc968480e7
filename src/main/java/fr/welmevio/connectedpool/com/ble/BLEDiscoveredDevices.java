package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * One advertisement as BLE_Scanner has decoded it: address, raw RSSI (dBm), device, mode, name,
 * manufacturer data blocks, product type and IPX type.
 */
public class BLEDiscoveredDevices {
    public String mAdresse = "";
    public int mRssi = 0;
    public BluetoothDevice mBLEDevice = null;
    public boolean mbIsInDFU = false;
    public boolean mbIsInInstall = false;
    public String mName = "";
    public ArrayList<byte[]> dataBytes = new ArrayList<>();
    public int mType = 0;
    public int mIpxType = 0;
}
