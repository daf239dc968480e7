package fr.welmevio.connectedpool.data_model.models;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IPX block. On an IPX module (type 253): its kind (1 pool-tech electrolyzer, 2 sweeler robot),
 * the cloud id of the controller it hangs on, its last exchange. On a pool controller: the serial
 * numbers of its IPX modules, and the inventory its Bluetooth link last reported (Bundles with
 * "name", "macAddress", "type").
 */
public class IpxData {

    private static final String JSON_IPX_TYPE = "ipxType";
    private static final String JSON_PARENT = "parentIpxIdentifier";
    private static final String JSON_LAST_COMMUNICATION = "lastIpxCommunication";
    private static final String JSON_MODULES = "ipxModules";

    private int mIpxType;
    private String parentIpxIdentifier = "";
    private String lastIPXCommunication = "";
    private final ArrayList<String> ipxModules = new ArrayList<>();
    private final ArrayList<Bundle> ipxInventory = new ArrayList<>();

    public int getmIpxType() { return mIpxType; }

    public void setmIpxType(int ipxType) { mIpxType = ipxType; }

    public String getParentIpxIdentifier() { return parentIpxIdentifier; }

    public void setParentIpxIdentifier(String id) { parentIpxIdentifier = id == null ? "" : id; }

    public String getLastIPXCommunication() { return lastIPXCommunication; }

    public void setLastIPXCommunication(String date) { lastIPXCommunication = date == null ? "" : date; }

    public ArrayList<String> getIpxModules() { return ipxModules; }

    public void addIpxModule(String sn) {
        if (!ipxModules.contains(sn)) {
            ipxModules.add(sn);
        }
    }

    public void removeIpxModule(String sn) { ipxModules.remove(sn); }

    /** Filled by the Bluetooth requester before it reports the inventory. */
    public ArrayList<Bundle> getIpxInventory() { return ipxInventory; }

    /** Local and cloud form. */
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_IPX_TYPE, mIpxType);
            json.put(JSON_PARENT, parentIpxIdentifier);
            json.put(JSON_LAST_COMMUNICATION, lastIPXCommunication);
            json.put(JSON_MODULES, new JSONArray(ipxModules));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        mIpxType = json.optInt(JSON_IPX_TYPE, mIpxType);
        parentIpxIdentifier = ManufacturerData.stringOrKeep(json, JSON_PARENT, parentIpxIdentifier);
        lastIPXCommunication = ManufacturerData.stringOrKeep(json, JSON_LAST_COMMUNICATION, lastIPXCommunication);
        JSONArray modules = json.optJSONArray(JSON_MODULES);
        if (modules != null) {
            ipxModules.clear();
            for (int i = 0; i < modules.length(); i++) {
                addIpxModule(modules.optString(i));
            }
        }
    }
}
