package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory identity of a device: type code, serial number, output and input counts, firmware
 * version and the identifiers the cloud gives it. Written flat into the product JSON (local form
 * by jsonEncode/jsonDecode, cloud form read by jsonIJCDecode).
 */
public class ManufacturerData {

    // Local form keys.
    private static final String JSON_TYPE = "type";
    private static final String JSON_SN = "sn";
    private static final String JSON_NB_OUT = "nbOut";
    private static final String JSON_NB_IN = "nbIn";
    private static final String JSON_MAJOR = "majorVSoft";
    private static final String JSON_MINOR = "minorVSoft";
    private static final String JSON_BUILD = "buildVSoft";
    private static final String JSON_CLIENT_CODE = "clientCode";
    private static final String JSON_ID_WEB = "idWeb";
    private static final String JSON_ID_IJC = "idIJC";
    private static final String JSON_OWNER = "owner";
    private static final String JSON_BLE_ADDRESS = "bleAddress";

    // Cloud form keys.
    private static final String JSON_WEB_ID = "id";
    private static final String JSON_WEB_SN = "serialNumber";
    private static final String JSON_WEB_TYPE = "manufacturerType";
    private static final String JSON_WEB_NB_OUT = "outputCount";
    private static final String JSON_WEB_NB_IN = "inputCount";
    private static final String JSON_WEB_VERSION = "firmwareVersion";
    private static final String JSON_WEB_CLIENT_CODE = "clientCode";
    private static final String JSON_WEB_OWNER = "owner";

    public int mType;
    private String sn = "";
    private int nbOut;
    private int nbIn;
    private int majorVSoft;
    private int minorVSoft;
    private int buildVSoft;
    private String clientCode = "";
    private String idWeb = "";
    private String idIJC = "";
    private String owner = "";
    private String bleAddress = "";

    public int getType() { return mType; }

    public String getSN() { return sn; }

    public void setSN(String sn) { this.sn = sn == null ? "" : sn; }

    public int getNbOut() { return nbOut; }

    public void setNbOut(int nbOut) { this.nbOut = nbOut; }

    public int getNbIn() { return nbIn; }

    public void setNbIn(int nbIn) { this.nbIn = nbIn; }

    public int getMajorVSoft() { return majorVSoft; }

    public int getMinorVSoft() { return minorVSoft; }

    public int getBuildVSoft() { return buildVSoft; }

    public void setVSoft(int major, int minor, int build) {
        majorVSoft = major;
        minorVSoft = minor;
        buildVSoft = build;
    }

    /** "major.minor.build", e.g. "6.2.31". */
    public String getVSoftString() { return majorVSoft + "." + minorVSoft + "." + buildVSoft; }

    public String getClientCode() { return clientCode; }

    public void setClientCode(String clientCode) { this.clientCode = clientCode == null ? "" : clientCode; }

    public String getIDWeb() { return idWeb; }

    public void setIDWeb(String idWeb) { this.idWeb = idWeb == null ? "" : idWeb; }

    /** Platform module id, "" while the module is not on the platform. */
    public String getIdIJC() { return idIJC; }

    public void setIdIJC(String idIJC) { this.idIJC = idIJC == null ? "" : idIJC; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner == null ? "" : owner; }

    public String getBleAddress() { return bleAddress; }

    public void setBleAddress(String bleAddress) { this.bleAddress = bleAddress == null ? "" : bleAddress; }

    /**
     * The Bluetooth MAC address held in the serial number, returned as "AA:BB:CC:DD:EE:FF": the
     * twelve hex digits after the type in the 16-digit serial the scan makes of an advertisement
     * (type, then bytes 2 to 8 of its manufacturer data), the twelve before the last four in the
     * longer IPX serial; "" when the serial is too short.
     */
    public String getBleAddressFromSN() {
        if (sn.length() < 16) {
            return "";
        }
        int end = sn.length() == 16 ? 14 : sn.length() - 4;
        String mac = sn.substring(end - 12, end).toUpperCase();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                out.append(':');
            }
            out.append(mac, i, i + 2);
        }
        return out.toString();
    }

    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_TYPE, mType);
            json.put(JSON_SN, sn);
            json.put(JSON_NB_OUT, nbOut);
            json.put(JSON_NB_IN, nbIn);
            json.put(JSON_MAJOR, majorVSoft);
            json.put(JSON_MINOR, minorVSoft);
            json.put(JSON_BUILD, buildVSoft);
            json.put(JSON_CLIENT_CODE, clientCode);
            json.put(JSON_ID_WEB, idWeb);
            json.put(JSON_ID_IJC, idIJC);
            json.put(JSON_OWNER, owner);
            json.put(JSON_BLE_ADDRESS, bleAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsonDecode(JSONObject json) {
        mType = json.optInt(JSON_TYPE, mType);
        sn = json.optString(JSON_SN, sn);
        nbOut = json.optInt(JSON_NB_OUT, nbOut);
        nbIn = json.optInt(JSON_NB_IN, nbIn);
        majorVSoft = json.optInt(JSON_MAJOR, majorVSoft);
        minorVSoft = json.optInt(JSON_MINOR, minorVSoft);
        buildVSoft = json.optInt(JSON_BUILD, buildVSoft);
        clientCode = json.optString(JSON_CLIENT_CODE, clientCode);
        idWeb = json.optString(JSON_ID_WEB, idWeb);
        idIJC = json.optString(JSON_ID_IJC, idIJC);
        owner = json.optString(JSON_OWNER, owner);
        bleAddress = json.optString(JSON_BLE_ADDRESS, bleAddress);
    }

    /**
     * Cloud module keys: "id", "serialNumber", "manufacturerType", "outputCount", "inputCount",
     * "firmwareVersion" ("6.2.31"), "clientCode", "owner". Missing keys keep the current values.
     */
    public void jsonIJCDecode(JSONObject json) {
        idIJC = stringOrKeep(json, JSON_WEB_ID, idIJC);
        if (json.has(JSON_WEB_SN)) {
            setSN(stringOrKeep(json, JSON_WEB_SN, sn));
        }
        mType = json.optInt(JSON_WEB_TYPE, mType);
        if (mType == 0) {
            mType = WFBLUtils.getTypeFromSerialNumber(sn);
        }
        nbOut = json.optInt(JSON_WEB_NB_OUT, nbOut);
        nbIn = json.optInt(JSON_WEB_NB_IN, nbIn);
        String version = stringOrKeep(json, JSON_WEB_VERSION, null);
        if (version != null) {
            String[] parts = version.split("\\.");
            try {
                majorVSoft = parts.length > 0 ? Integer.parseInt(parts[0]) : majorVSoft;
                minorVSoft = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                buildVSoft = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            } catch (NumberFormatException ignored) {
            }
        }
        clientCode = stringOrKeep(json, JSON_WEB_CLIENT_CODE, clientCode);
        owner = stringOrKeep(json, JSON_WEB_OWNER, owner);
    }

    /** A JSON null or a missing key keeps the fallback (org.json would give the text "null"). */
    static String stringOrKeep(JSONObject json, String key, String fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        return json.optString(key, fallback);
    }
}
