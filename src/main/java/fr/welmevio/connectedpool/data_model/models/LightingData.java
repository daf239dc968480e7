/*
 * Keeps the lines of a lighting relay in a fixed array of RelayLine objects and passes them to and
 * from a JSON array by position. Comparison and copying both go through each line's JSON form,
 * with the cloud id kept out of the result.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lighting block: the lines of a lighting relay and their programs. */
public class LightingData {

    public static final int DEFAULT_LINE_COUNT = 12;

    public RelayLine[] mLines;

    public LightingData() {
        // The array length is fixed here, and jsonDecode never resizes it, so array entries past
        // the twelfth are dropped.
        mLines = new RelayLine[DEFAULT_LINE_COUNT];
        for (int i = 0; i < mLines.length; i++) {
            mLines[i] = new RelayLine();
        }
    }

    /** Names, equipment and slots; the cloud ids do not count. */
    public boolean isProgrammingDifferent(LightingData other) {
        if (other == null || other.mLines.length != mLines.length) {
            return true;
        }
        for (int i = 0; i < mLines.length; i++) {
            JSONObject a = mLines[i].jsonEncode();
            JSONObject b = other.mLines[i].jsonEncode();
            // Dropping "id" from both encodings makes lines that differ only by cloud id compare
            // equal.
            a.remove("id");
            b.remove("id");
            if (!a.toString().equals(b.toString())) {
                return true;
            }
        }
        return false;
    }

    public void copyFieldsTo(LightingData other) {
        for (int i = 0; i < mLines.length && i < other.mLines.length; i++) {
            // The target's id is saved before decoding and put back after, so copying never moves
            // a cloud id from one object to another.
            String id = other.mLines[i].getId();
            other.mLines[i].jsonDecode(mLines[i].jsonEncode());
            other.mLines[i].setId(id);
        }
    }

    public JSONArray jsonEncode() {
        JSONArray array = new JSONArray();
        for (RelayLine line : mLines) {
            array.put(line.jsonEncode());
        }
        return array;
    }

    public void jsonDecode(JSONArray array) {
        for (int i = 0; i < array.length() && i < mLines.length; i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                mLines[i].jsonDecode(json);
            }
        }
    }
}
