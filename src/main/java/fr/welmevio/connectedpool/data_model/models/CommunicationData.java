package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current link state of a device: online or not, and through which route (Bluetooth, local
 * network, web server, parent relay); radio dialog figures; pending radio actions. The Bluetooth
 * devices are live objects and are never written to JSON.
 */
public class CommunicationData {

    /** Bluetooth advertising mode: N normal, I installation, DFU firmware update. */
    public enum BluetoothMode {
        N,
        I,
        DFU
    }

    private static final String JSON_ONLINE = "online";
    private static final String JSON_BY_BLUETOOTH = "byBluetooth";
    private static final String JSON_BY_NET = "byNet";
    private static final String JSON_BY_WEB_SRV = "byWebSrv";
    private static final String JSON_BY_PARENT = "byParent";
    private static final String JSON_IP_ADDRESS = "ipAddress";
    private static final String JSON_DIALOG_INTERVAL = "dialogTimeIntervalInMin";
    private static final String JSON_LAST_RADIO = "lastRadioCommunication";
    private static final String JSON_CSQ = "cellularSignalQuality";
    private static final String JSON_RADIO_ACTIONS = "radioActions";

    public BluetoothMode bluetoothMode = BluetoothMode.N;
    private boolean online;
    private boolean byBluetooth;
    private boolean byNet;
    private boolean byWebSrv;
    private boolean byParent;
    private transient BluetoothDevice bluetoothDevice;
    private transient BluetoothDevice parentBluetoothDevice;
    private String ipAddress = "";
    private long dialogTimeIntervalInMin;
    private String lastRadioCommunication = "";
    private int cellularSignalQuality = 99;
    private final ArrayList<String> radioActions = new ArrayList<>();

    /**
     * Cellular signal quality (CSQ 0..31, 99 unknown) to a level 0..4, as the Bluetooth RSSI
     * levels of GeneralData.RssiRawToLevel.
     */
    public static int CSQRawToLevel(int csq) {
        if (csq == 99 || csq < 2) return 0;
        if (csq >= 20) return 4;
        if (csq >= 15) return 3;
        if (csq >= 10) return 2;
        return 1;
    }

    public boolean isOnline() { return online; }

    public void setOnline() { online = true; }

    public void setOffLine() { online = false; }

    public boolean isByBluetooth() { return byBluetooth; }

    public void setByBluetooth(boolean byBluetooth) { this.byBluetooth = byBluetooth; }

    public boolean isByNet() { return byNet; }

    public void setByNet(boolean byNet) { this.byNet = byNet; }

    public boolean isByWebSrv() { return byWebSrv; }

    public void setByWebSrv(boolean byWebSrv) { this.byWebSrv = byWebSrv; }

    public boolean isByParent() { return byParent; }

    public void setByParent(boolean byParent) { this.byParent = byParent; }

    /** True when at least one route reaches the device. */
    public boolean isAccessible() { return byBluetooth || byNet || byWebSrv || byParent; }

    public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) { this.bluetoothDevice = bluetoothDevice; }

    /** The parent relay's Bluetooth device when the device is reached through it, else null. */
    public BluetoothDevice getParentBluetoothDevice() { return parentBluetoothDevice; }

    public String getIPAddress() { return ipAddress; }

    public void setIPAddress(String ipAddress) { this.ipAddress = ipAddress == null ? "" : ipAddress; }

    public long getDialogTimeIntervalInMin() { return dialogTimeIntervalInMin; }

    /** ISO date of the last radio exchange, "" when there was none. */
    public String getLastRadioCommunication() { return lastRadioCommunication; }

    public int getCellularSignalQuality() { return cellularSignalQuality; }

    /** Queues an action the parent relay still has to pass on by radio ("pgm"...), once. */
    public void addRadioAction(String action) {
        if (!radioActions.contains(action)) {
            radioActions.add(action);
        }
    }

    /** True while radio actions wait for the device: it is not yet synchronized. */
    public boolean isCommunicating() { return !radioActions.isEmpty(); }

    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_ONLINE, online);
            json.put(JSON_BY_BLUETOOTH, byBluetooth);
            json.put(JSON_BY_NET, byNet);
            json.put(JSON_BY_WEB_SRV, byWebSrv);
            json.put(JSON_BY_PARENT, byParent);
            json.put(JSON_IP_ADDRESS, ipAddress);
            json.put(JSON_CSQ, cellularSignalQuality);
            encodeRadio(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsonDecode(JSONObject json) {
        online = json.optBoolean(JSON_ONLINE, online);
        byBluetooth = json.optBoolean(JSON_BY_BLUETOOTH, byBluetooth);
        byNet = json.optBoolean(JSON_BY_NET, byNet);
        byWebSrv = json.optBoolean(JSON_BY_WEB_SRV, byWebSrv);
        byParent = json.optBoolean(JSON_BY_PARENT, byParent);
        ipAddress = ManufacturerData.stringOrKeep(json, JSON_IP_ADDRESS, ipAddress);
        cellularSignalQuality = json.optInt(JSON_CSQ, cellularSignalQuality);
        decodeRadio(json);
    }

    /** Cloud form: the radio actions still to pass on ("radioActions"). */
    public void jsonIJCEncode(JSONObject json) {
        try {
            json.put(JSON_RADIO_ACTIONS, new JSONArray(radioActions));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "dialogTimeIntervalInMin", "lastRadioCommunication", "cellularSignalQuality" (missing
     * keys keep the current values) and "radioActions", the actions the server still has to pass
     * on: none when the key is missing.
     */
    public void jsonIJCDecode(JSONObject json) {
        cellularSignalQuality = json.optInt(JSON_CSQ, cellularSignalQuality);
        if (!json.has(JSON_RADIO_ACTIONS)) {
            radioActions.clear();
        }
        decodeRadio(json);
    }

    private void encodeRadio(JSONObject json) throws JSONException {
        json.put(JSON_DIALOG_INTERVAL, dialogTimeIntervalInMin);
        json.put(JSON_LAST_RADIO, lastRadioCommunication);
        json.put(JSON_RADIO_ACTIONS, new JSONArray(radioActions));
    }

    private void decodeRadio(JSONObject json) {
        dialogTimeIntervalInMin = json.optLong(JSON_DIALOG_INTERVAL, dialogTimeIntervalInMin);
        lastRadioCommunication = ManufacturerData.stringOrKeep(json, JSON_LAST_RADIO, lastRadioCommunication);
        JSONArray actions = json.optJSONArray(JSON_RADIO_ACTIONS);
        if (actions != null) {
            radioActions.clear();
            for (int i = 0; i < actions.length(); i++) {
                addRadioAction(actions.optString(i));
            }
        }
    }
}
