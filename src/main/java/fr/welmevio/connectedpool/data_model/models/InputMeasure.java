/*
 * Holds one sample of an input's history and converts it to and from a three-key JSON object.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/** One point of an input's history: its index in the series, its UTC time text and its value. */
public class InputMeasure {

    private static final String JSON_INDEX = "index";
    private static final String JSON_TIMESTAMP = "timestamp";
    private static final String JSON_VALUE = "value";

    private int index;
    private String timestamp = "";
    private float value;

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public float getValue() { return value; }

    public void setValue(float value) { this.value = value; }

    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_INDEX, index);
            json.put(JSON_TIMESTAMP, timestamp);
            // The float is widened to double for put, and jsonDecode narrows it back with a cast,
            // so a value like 21.5 round-trips exactly.
            json.put(JSON_VALUE, (double) value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        // Absent keys keep the current values, since each opt call takes the field itself as its
        // fallback.
        index = json.optInt(JSON_INDEX, index);
        timestamp = json.optString(JSON_TIMESTAMP, timestamp);
        value = (float) json.optDouble(JSON_VALUE, value);
    }
}
