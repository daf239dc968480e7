/*
 * Holds one relay line's id, name, driven pool equipment type and a fixed array of time slots, and
 * converts it to and from JSON. jsonEncode writes the keys id, name, poolAuxiliaryType and slots,
 * and jsonDecode reads those same keys back into the existing object rather than building a new
 * one. Decoding passes each field's current value as the fallback, so a partial JSON object
 * updates only the fields it carries.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a lighting relay: cloud id, name, the pool equipment it drives, and its time slots
 * (minutes from midnight, days bitmask with bit 0 = Monday, 127 = every day).
 */
public class RelayLine {

    /**
     * The constructor fills every entry, so mSlots never holds null and jsonEncode always writes
     * exactly this many slots.
     */
    public static final int SLOT_COUNT = 4;

    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_AUXILIARY_TYPE = "poolAuxiliaryType";
    private static final String JSON_SLOTS = "slots";

    public static class TimeSlot {
        private int start;
        private int end;
        private int days;

        public void setTime(int startMinutes, int endMinutes) {
            start = startMinutes;
            end = endMinutes;
        }

        public void setDays(int days) { this.days = days; }

        /**
         * Uses the same three keys that jsonDecode reads, so an encoded slot decodes back
         * unchanged.
         */
        JSONObject jsonEncode() throws JSONException {
            return new JSONObject().put("start", start).put("end", end).put("days", days);
        }

        /**
         * optInt falls back to the current value, so a missing or non-numeric key leaves that
         * field as it was: {"start":480} sets start to 480 and keeps end and days.
         */
        void jsonDecode(JSONObject json) {
            start = json.optInt("start", start);
            end = json.optInt("end", end);
            days = json.optInt("days", days);
        }
    }

    private String id = "";
    private String name = "";
    public PoolProgramming.PoolProgram.PoolProgramType poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.undefined;
    public TimeSlot[] mSlots;

    /**
     * Slots are created up front so jsonDecode can update them in place by index.
     */
    public RelayLine() {
        mSlots = new TimeSlot[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) {
            mSlots[i] = new TimeSlot();
        }
    }

    public String getId() { return id; }

    /**
     * Null becomes an empty string, so getId never returns null and jsonEncode always writes a
     * string.
     */
    public void setId(String id) { this.id = id == null ? "" : id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name == null ? "" : name; }

    public void setPoolAuxiliaryType(PoolProgramming.PoolProgram.PoolProgramType type) { poolAuxiliaryType = type; }

    /** Local and cloud form. */
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_ID, id);
            json.put(JSON_NAME, name);
            // Stores the enum constant's name, which jsonDecode turns back with valueOf.
            json.put(JSON_AUXILIARY_TYPE, poolAuxiliaryType.name());
            JSONArray slots = new JSONArray();
            for (TimeSlot slot : mSlots) {
                slots.put(slot.jsonEncode());
            }
            json.put(JSON_SLOTS, slots);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        id = ManufacturerData.stringOrKeep(json, JSON_ID, id);
        name = ManufacturerData.stringOrKeep(json, JSON_NAME, name);
        // Passing null as the fallback tells an absent key apart from a present one: when the key
        // is absent, the current type is kept.
        String type = ManufacturerData.stringOrKeep(json, JSON_AUXILIARY_TYPE, null);
        if (type != null) {
            try {
                // valueOf matches the exact constant name; an unknown name gives undefined instead
                // of an exception.
                poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.valueOf(type);
            } catch (IllegalArgumentException e) {
                poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.undefined;
            }
        }
        JSONArray slots = json.optJSONArray(JSON_SLOTS);
        // Bounded by both lengths: a six-entry array fills only the four slots, and a two-entry
        // array updates slots 0 and 1 and leaves 2 and 3 as they were.
        for (int i = 0; slots != null && i < slots.length() && i < mSlots.length; i++) {
            JSONObject slot = slots.optJSONObject(i);
            // An entry that is not an object is skipped, and its slot keeps its values.
            if (slot != null) {
                mSlots[i].jsonDecode(slot);
            }
        }
    }
}
