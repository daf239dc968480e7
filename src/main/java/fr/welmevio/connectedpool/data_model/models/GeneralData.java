/*
 * Holds the per-device fields shared by all product kinds and moves them to and from two JSON
 * shapes. The local pair, jsonEncode and jsonDecode, writes and reads back all 23 keys. The cloud
 * pair writes only seven settings but reads those plus the status and date keys. Both decoders run
 * decodeShared and then read parentSN. The optInt and optBoolean reads fall back to the field's
 * current value, so decoding patches the object rather than rebuilding it. The string setters turn
 * null into "", matching the field initializers.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings and state common to every device: name, parent relay, battery and power source, radio
 * level, web-server parameters, and the update/send dates of the module data and of its
 * programming (ISO texts read by WFBLUtils.getDateMillis). Written flat into the product JSON.
 */
public class GeneralData {

    /** Power source of a device; the int value is the code kept in JSON. */
    public enum PowerSourceType {
        /**
         * Each constant carries its code explicitly, so reordering the constants is harmless, but
         * changing a code changes how already stored JSON decodes.
         */
        undefined(0),
        tripleA(1),
        nineVolts(2),
        lithiumSaft3V65(3),
        lithium7V2(4),
        lead4V2(5),
        alternativeCurrent24V(6),
        alternativeCurrent220V(7),
        lithium3V6(8);

        private final int intValue;

        PowerSourceType(int intValue) { this.intValue = intValue; }

        public int getIntValue() { return intValue; }

        /**
         * Linear scan over the nine constants. A code with no match, such as 42, falls back to
         * undefined rather than failing, while 5 returns lead4V2.
         */
        public static PowerSourceType fromIntValue(int value) {
            for (PowerSourceType type : values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            return undefined;
        }
    }

    // Local form keys (web keys where the cloud uses the same name).
    private static final String JSON_NAME = "name";
    /**
     * Every key here is written by jsonEncode and read by jsonDecode or decodeShared, so renaming
     * one stops data saved under the old name from being read.
     */
    private static final String JSON_PARENT_SN = "parentSN";
    private static final String JSON_PARENT_MAJOR = "parentMajorVSoft";
    private static final String JSON_RSSI = "rssi";
    private static final String JSON_BATTERY = "batteryVoltage";
    private static final String JSON_POWER_SOURCE = "powerSourceType";
    private static final String JSON_POWER_STATE = "powerState";
    private static final String JSON_ALARME_HEURE = "timeAlarm";
    private static final String JSON_WINTERED = "isWintered";
    private static final String JSON_FROST_FREE = "frostFreeEnabled";
    private static final String JSON_WAITING_STATUS = "waitingForStatusUpdate";
    private static final String JSON_AGRI_MASTER_VALVE = "agriculturalModuleGroupMasterValve";
    private static final String JSON_BACKWASH = "backwashDuration";
    private static final String JSON_UPDATED_AT = "updatedAt";
    private static final String JSON_SENT_AT = "sentAt";
    private static final String JSON_PROG_UPDATED_AT = "programmingUpdatedAt";
    private static final String JSON_PROG_SENT_AT = "programmingSentAt";
    private static final String JSON_WEB_SRV = "webSrv";
    private static final String JSON_WEB_GID = "webGID";
    private static final String JSON_WEB_URL = "webURL";
    private static final String JSON_WEB_SITE = "webSite";
    private static final String JSON_SSID_INSTALL = "ssidInstall";
    private static final String JSON_BLUETOOTH_KEY = "bluetoothKey";

    private String name = "";
    private String parentSN = "";
    private int parentMajorVSoft;
    private int rssi;
    /**
     * Boxed so that null can mean "no reading" as distinct from a reading of 0; jsonEncode writes
     * it as JSON null.
     */
    private Integer batteryVoltage = null;
    private PowerSourceType powerSourceType = PowerSourceType.undefined;
    /**
     * No setter: in this class only decodeShared assigns powerState and alarmeHeure.
     */
    private int powerState;
    private boolean alarmeHeure;
    private boolean wintered;
    private boolean frostFreeEnabled;
    private boolean waitingForStatusUpdate;
    private boolean agriculturalModuleGroupMasterValve;
    /**
     * Public and without accessors; it is written in both the local and cloud JSON forms and read
     * by decodeShared.
     */
    public int backwashDuration;
    private String updatedAt = "";
    /**
     * No accessor: sentAt is set only by decodeShared and read only by hasBeenSent and jsonEncode.
     */
    private String sentAt = "";
    private String programmingUpdatedAt = "";
    private String programmingSentAt = "";
    private int webSrv;
    private String webGID = "";
    private String webURL = "";
    private String webSite = "";
    private String ssidInstall = "";
    private int bluetoothKey;

    /**
     * Bluetooth RSSI in dBm to a level 0..4 (drawables "rssi0".."rssi4"); level 2 and up is good
     * enough to talk over Bluetooth.
     */
    public static int RssiRawToLevel(int rawDbm) {
        // Thresholds are tested from strongest down, so each band includes its lower edge: -65
        // fails >= -60 but passes >= -70 and gives 3, -90 gives 1, -91 gives 0, and any value of
        // -60 or above, positive ones included, gives 4.
        if (rawDbm >= -60) return 4;
        if (rawDbm >= -70) return 3;
        if (rawDbm >= -80) return 2;
        if (rawDbm >= -90) return 1;
        return 0;
    }

    public String getName() { return name; }

    /**
     * Null becomes "" so getName never returns null; every String setter in this class follows the
     * same rule.
     */
    public void setName(String name) { this.name = name == null ? "" : name; }

    /** "" when the device has no parent relay. */
    public String getParentSN() { return parentSN; }

    public void setParentSN(String parentSN) { this.parentSN = parentSN == null ? "" : parentSN; }

    public int getParentMajorVSoft() { return parentMajorVSoft; }

    public void setParentMajorVSoft(int parentMajorVSoft) { this.parentMajorVSoft = parentMajorVSoft; }

    public int getRssi() { return rssi; }

    public void setRssi(int rssi) { this.rssi = rssi; }

    /** null while no reading was received. */
    public Integer getBatteryVoltage() { return batteryVoltage; }

    public void setBatteryVoltage(Integer batteryVoltage) { this.batteryVoltage = batteryVoltage; }

    public PowerSourceType getPowerSourceType() { return powerSourceType; }

    public void setPowerSourceType(PowerSourceType powerSourceType) {
        // A null type becomes undefined so that both encoders can call getIntValue on it without a
        // null check.
        this.powerSourceType = powerSourceType == null ? PowerSourceType.undefined : powerSourceType;
    }

    /** 0 discharging, 1 charging, any other value external power. */
    public int getPowerState() { return powerState; }

    /** The device clock alarm (time lost). */
    public boolean getAlarmeHeure() { return alarmeHeure; }

    public boolean isWintered() { return wintered; }

    public void setWintered(boolean wintered) { this.wintered = wintered; }

    public boolean isFrostFreeEnabled() { return frostFreeEnabled; }

    public void setFrostFreeEnabled(boolean frostFreeEnabled) { this.frostFreeEnabled = frostFreeEnabled; }

    public boolean isWaitingForStatusUpdate() { return waitingForStatusUpdate; }

    public void setWaitingForStatusUpdate(boolean waitingForStatusUpdate) { this.waitingForStatusUpdate = waitingForStatusUpdate; }

    public boolean isAgriculturalModuleGroupMasterValve() { return agriculturalModuleGroupMasterValve; }

    public void setAgriculturalModuleGroupMasterValve(boolean value) { this.agriculturalModuleGroupMasterValve = value; }

    public String getUpdatedAt() { return updatedAt; }

    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt == null ? "" : updatedAt; }

    public String getProgrammingUpdatedAt() { return programmingUpdatedAt; }

    public void setProgrammingUpdatedAt(String date) { this.programmingUpdatedAt = date == null ? "" : date; }

    public String getProgrammingSentAt() { return programmingSentAt; }

    /** The module data count as sent when the last update is not later than the last send. */
    public boolean hasBeenSent() {
        // Compares the two dates as epoch milliseconds and counts equal times as sent: an update
        // at the same instant as the send gives true, and an update one second after the send
        // gives false.
        return WFBLUtils.getDateMillis(updatedAt) <= WFBLUtils.getDateMillis(sentAt);
    }

    /** 1 = the device uses the web server. */
    public int getWebSrv() { return webSrv; }

    public void setWebSrv(int webSrv) { this.webSrv = webSrv; }

    public String getWebGID() { return webGID; }

    public void setWebGID(String webGID) { this.webGID = webGID == null ? "" : webGID; }

    public String getWebURL() { return webURL; }

    public void setWebURL(String webURL) { this.webURL = webURL == null ? "" : webURL; }

    public String getWebSite() { return webSite; }

    public void setWebSite(String webSite) { this.webSite = webSite == null ? "" : webSite; }

    public String getSsidInstall() { return ssidInstall; }

    public void setSsidInstall(String ssidInstall) { this.ssidInstall = ssidInstall == null ? "" : ssidInstall; }

    /** Key the user entered for a Bluetooth link that asked for one. */
    public int getBluetoothKey() { return bluetoothKey; }

    public void setBluetoothKey(int bluetoothKey) { this.bluetoothKey = bluetoothKey; }

    /**
     * Writes into the caller's object instead of a new one. On a JSONException the keys already
     * put stay, and the rest are skipped.
     */
    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_NAME, name);
            json.put(JSON_PARENT_SN, parentSN);
            json.put(JSON_PARENT_MAJOR, parentMajorVSoft);
            json.put(JSON_RSSI, rssi);
            // A null reading goes out as JSONObject.NULL because put with a Java null would remove
            // the key. decodeShared then sees the key with isNull and restores null instead of
            // keeping its old reading.
            json.put(JSON_BATTERY, batteryVoltage == null ? JSONObject.NULL : batteryVoltage);
            json.put(JSON_POWER_SOURCE, powerSourceType.getIntValue());
            json.put(JSON_POWER_STATE, powerState);
            json.put(JSON_ALARME_HEURE, alarmeHeure);
            json.put(JSON_WINTERED, wintered);
            json.put(JSON_FROST_FREE, frostFreeEnabled);
            json.put(JSON_WAITING_STATUS, waitingForStatusUpdate);
            json.put(JSON_AGRI_MASTER_VALVE, agriculturalModuleGroupMasterValve);
            json.put(JSON_BACKWASH, backwashDuration);
            json.put(JSON_UPDATED_AT, updatedAt);
            json.put(JSON_SENT_AT, sentAt);
            json.put(JSON_PROG_UPDATED_AT, programmingUpdatedAt);
            json.put(JSON_PROG_SENT_AT, programmingSentAt);
            json.put(JSON_WEB_SRV, webSrv);
            json.put(JSON_WEB_GID, webGID);
            json.put(JSON_WEB_URL, webURL);
            json.put(JSON_WEB_SITE, webSite);
            json.put(JSON_SSID_INSTALL, ssidInstall);
            json.put(JSON_BLUETOOTH_KEY, bluetoothKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Local counterpart of jsonEncode: decodeShared plus the keys below read back all 23 keys it
     * writes, and the optInt reads keep the current value when a key is absent or not numeric.
     */
    public void jsonDecode(JSONObject json) {
        decodeShared(json);
        parentSN = ManufacturerData.stringOrKeep(json, JSON_PARENT_SN, parentSN);
        parentMajorVSoft = json.optInt(JSON_PARENT_MAJOR, parentMajorVSoft);
        rssi = json.optInt(JSON_RSSI, rssi);
        webSrv = json.optInt(JSON_WEB_SRV, webSrv);
        webGID = ManufacturerData.stringOrKeep(json, JSON_WEB_GID, webGID);
        webURL = ManufacturerData.stringOrKeep(json, JSON_WEB_URL, webURL);
        webSite = ManufacturerData.stringOrKeep(json, JSON_WEB_SITE, webSite);
        ssidInstall = ManufacturerData.stringOrKeep(json, JSON_SSID_INSTALL, ssidInstall);
        bluetoothKey = json.optInt(JSON_BLUETOOTH_KEY, bluetoothKey);
    }

    /**
     * Cloud form: "name", "parentSN" (the parent relay), "powerSourceType" (code), "isWintered",
     * "frostFreeEnabled", "agriculturalModuleGroupMasterValve", "backwashDuration".
     */
    public void jsonIJCEncode(JSONObject json) {
        // Leaves out rssi, battery, power state, alarm, dates, web settings and the Bluetooth key,
        // so the decoder on the other side keeps its own values for those.
        try {
            json.put(JSON_NAME, name);
            json.put(JSON_PARENT_SN, parentSN);
            json.put(JSON_POWER_SOURCE, powerSourceType.getIntValue());
            json.put(JSON_WINTERED, wintered);
            json.put(JSON_FROST_FREE, frostFreeEnabled);
            json.put(JSON_AGRI_MASTER_VALVE, agriculturalModuleGroupMasterValve);
            json.put(JSON_BACKWASH, backwashDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads what jsonIJCEncode writes plus the server-kept "batteryVoltage" (null = no reading),
     * "powerState", "timeAlarm", "waitingForStatusUpdate", "updatedAt", "sentAt",
     * "programmingUpdatedAt" and "programmingSentAt". Missing keys keep the current values.
     */
    public void jsonIJCDecode(JSONObject json) {
        // Runs the full decodeShared even though jsonIJCEncode never writes the status and date
        // keys, so one incoming object can refresh both settings and state.
        decodeShared(json);
        parentSN = ManufacturerData.stringOrKeep(json, JSON_PARENT_SN, parentSN);
    }

    /**
     * Keys read by both decoders; each caller reads parentSN itself, and only jsonDecode reads the
     * local-only keys.
     */
    private void decodeShared(JSONObject json) {
        name = ManufacturerData.stringOrKeep(json, JSON_NAME, name);
        // has() then isNull() separates three cases: an absent key keeps the old reading, JSON
        // null clears it to null, and a number replaces it. A non-numeric value becomes 0 through
        // optInt's default.
        if (json.has(JSON_BATTERY)) {
            batteryVoltage = json.isNull(JSON_BATTERY) ? null : json.optInt(JSON_BATTERY);
        }
        if (json.has(JSON_POWER_SOURCE)) {
            // Goes through fromIntValue, so an unknown code, or a non-numeric one read as 0,
            // yields undefined instead of keeping the old type.
            powerSourceType = PowerSourceType.fromIntValue(json.optInt(JSON_POWER_SOURCE));
        }
        // optInt and optBoolean return their second argument when the key is absent or cannot be
        // converted, so these fields change only when a usable value is present.
        powerState = json.optInt(JSON_POWER_STATE, powerState);
        alarmeHeure = json.optBoolean(JSON_ALARME_HEURE, alarmeHeure);
        wintered = json.optBoolean(JSON_WINTERED, wintered);
        frostFreeEnabled = json.optBoolean(JSON_FROST_FREE, frostFreeEnabled);
        waitingForStatusUpdate = json.optBoolean(JSON_WAITING_STATUS, waitingForStatusUpdate);
        agriculturalModuleGroupMasterValve = json.optBoolean(JSON_AGRI_MASTER_VALVE, agriculturalModuleGroupMasterValve);
        backwashDuration = json.optInt(JSON_BACKWASH, backwashDuration);
        updatedAt = ManufacturerData.stringOrKeep(json, JSON_UPDATED_AT, updatedAt);
        sentAt = ManufacturerData.stringOrKeep(json, JSON_SENT_AT, sentAt);
        programmingUpdatedAt = ManufacturerData.stringOrKeep(json, JSON_PROG_UPDATED_AT, programmingUpdatedAt);
        programmingSentAt = ManufacturerData.stringOrKeep(json, JSON_PROG_SENT_AT, programmingSentAt);
    }
}
