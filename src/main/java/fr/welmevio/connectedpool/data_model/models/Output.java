package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One output (relay, valve) of a device: name, watering flags and, for IPX modules, the module
 * state kept as JSON (the robot's SweelerRobotData form, or the electrolyzer's regulation
 * state) with a change still to be sent.
 */
public class Output {

    private static final String JSON_INDEX = "index";
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_USES_MASTER_VALVE = "usesMasterValve";
    private static final String JSON_USES_SENSOR = "usesSensor";
    private static final String JSON_IPX_DATA = "ipxData";
    private static final String JSON_PENDING_IPX_DATA = "pendingIpxData";

    private final int index;
    private String mId = "";
    private String name = "";
    private boolean useMasterValve;
    private boolean useSensor;
    private JSONObject ipxDataJSON;
    private JSONObject pendingIpxData;

    public Output(int index) {
        this.index = index;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name == null ? "" : name; }

    /** Back to the default station name, numbered from 1. */
    public void resetName() {
        name = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), index + 1);
    }

    public boolean getUseMasterValve() { return useMasterValve; }

    public void setUseMasterValve(boolean useMasterValve) { this.useMasterValve = useMasterValve; }

    public boolean getUseSensor() { return useSensor; }

    public void setUseSensor(boolean useSensor) { this.useSensor = useSensor; }

    public JSONObject getIpxDataJSON() { return ipxDataJSON; }

    public void setIpxDataJSON(JSONObject ipxDataJSON) { this.ipxDataJSON = ipxDataJSON; }

    public JSONObject getPendingIpxData() { return pendingIpxData; }

    public void setPendingIpxData(JSONObject pendingIpxData) { this.pendingIpxData = pendingIpxData; }

    /** Cloud id of the output, "" when unknown. */
    public String getmId() { return mId; }

    public void setmId(String mId) { this.mId = mId == null ? "" : mId; }

    /** Name and watering flags; the IPX state is compared by the product. */
    public boolean isDifferent(Output other) {
        return !name.equals(other.name) || useMasterValve != other.useMasterValve || useSensor != other.useSensor;
    }

    /** Copies the user settings: name, flags and the IPX state. */
    public void copyFieldsTo(Output other) {
        other.name = name;
        other.useMasterValve = useMasterValve;
        other.useSensor = useSensor;
        other.ipxDataJSON = copy(ipxDataJSON);
        other.pendingIpxData = copy(pendingIpxData);
    }

    /** Local form. */
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_ID, mId);
            json.put(JSON_NAME, name);
            json.put(JSON_USES_MASTER_VALVE, useMasterValve);
            json.put(JSON_USES_SENSOR, useSensor);
            json.put(JSON_IPX_DATA, ipxDataJSON);
            json.put(JSON_PENDING_IPX_DATA, pendingIpxData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        mId = ManufacturerData.stringOrKeep(json, JSON_ID, mId);
        name = ManufacturerData.stringOrKeep(json, JSON_NAME, name);
        useMasterValve = json.optBoolean(JSON_USES_MASTER_VALVE, useMasterValve);
        useSensor = json.optBoolean(JSON_USES_SENSOR, useSensor);
        ipxDataJSON = json.optJSONObject(JSON_IPX_DATA);
        pendingIpxData = json.optJSONObject(JSON_PENDING_IPX_DATA);
    }

    /**
     * Cloud form: "index" (0-based, as Product.jsonIJCDecode places it), "id" when known, "name",
     * the watering flags for watering products, and "ipxData" for IPX modules.
     */
    public JSONObject jsonIJCEncode(Product product) {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_INDEX, index);
            if (!mId.isEmpty()) {
                json.put(JSON_ID, mId);
            }
            json.put(JSON_NAME, name);
            if (product.isWateringProduct()) {
                json.put(JSON_USES_MASTER_VALVE, useMasterValve);
                json.put(JSON_USES_SENSOR, useSensor);
            }
            if (product.ipxData != null) {
                json.put(JSON_IPX_DATA, pendingIpxData != null ? pendingIpxData : ipxDataJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The watering flags are read only for watering products. An "ipxData" sent by the server is
     * the module's state: it replaces ipxDataJSON and ends a pending change it equals.
     */
    public void jsonIJCDecode(JSONObject json, boolean isWateringProduct) {
        mId = ManufacturerData.stringOrKeep(json, JSON_ID, mId);
        name = ManufacturerData.stringOrKeep(json, JSON_NAME, name);
        if (isWateringProduct) {
            useMasterValve = json.optBoolean(JSON_USES_MASTER_VALVE, useMasterValve);
            useSensor = json.optBoolean(JSON_USES_SENSOR, useSensor);
        }
        JSONObject ipx = json.optJSONObject(JSON_IPX_DATA);
        if (ipx != null) {
            ipxDataJSON = ipx;
            if (pendingIpxData != null && Objects.equals(pendingIpxData.toString(), ipx.toString())) {
                pendingIpxData = null;
            }
        }
    }

    private static JSONObject copy(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
