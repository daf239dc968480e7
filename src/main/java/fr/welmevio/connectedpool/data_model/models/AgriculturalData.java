/*
 * Holds PROGRAM_COUNT programs, each a cloud id and a settings JSON object, converted to and from
 * a JSON array and compared by their settings only.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Agricultural block: the programs of an agricultural module (cloud id and settings). */
public class AgriculturalData {

    public static final int PROGRAM_COUNT = 3;

    public static class AgriculturalProgram {
        private String id = "";
        private JSONObject settings = new JSONObject();

        public String getId() { return id; }

        /**
         * A null id is stored as an empty string, so id is never null.
         */
        public void setId(String id) { this.id = id == null ? "" : id; }
    }

    public AgriculturalProgram[] mPrograms;

    public AgriculturalData() {
        mPrograms = new AgriculturalProgram[PROGRAM_COUNT];
        for (int i = 0; i < PROGRAM_COUNT; i++) {
            mPrograms[i] = new AgriculturalProgram();
        }
    }

    public boolean isProgrammingDifferent(AgriculturalData other) {
        // A null other or a different program count counts as different. Otherwise only the
        // settings are compared, by their JSON text, so programs that differ only in id give
        // false.
        if (other == null || other.mPrograms.length != mPrograms.length) {
            return true;
        }
        for (int i = 0; i < mPrograms.length; i++) {
            if (!mPrograms[i].settings.toString().equals(other.mPrograms[i].settings.toString())) {
                return true;
            }
        }
        return false;
    }

    /** Local form. */
    public JSONArray jsonEncode() {
        JSONArray array = new JSONArray();
        try {
            for (AgriculturalProgram program : mPrograms) {
                // On a JSONException the returned array holds the programs encoded so far.
                array.put(new JSONObject().put("id", program.id).put("settings", program.settings));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    public void jsonDecode(JSONArray array) {
        // Stops at the shorter of the array and the program list. Entries that are not objects are
        // skipped, and settings are replaced only when present as an object.
        for (int i = 0; i < array.length() && i < mPrograms.length; i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                mPrograms[i].id = ManufacturerData.stringOrKeep(json, "id", mPrograms[i].id);
                JSONObject settings = json.optJSONObject("settings");
                if (settings != null) {
                    mPrograms[i].settings = settings;
                }
            }
        }
    }
}
