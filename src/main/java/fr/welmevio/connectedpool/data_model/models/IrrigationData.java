/*
 * Holds a watering device's settings and moves them between the live object, a copy and a JSON
 * object. jsonEncode and jsonDecode write and read one flat object that has a month array and a
 * "programs" array. Decoding only overwrites what the input carries, so a partial object updates
 * only part of the data. The two comparison methods split the fields into two groups, and
 * copyFieldsTo copies both groups but leaves each target program's id alone.
 */
package fr.welmevio.connectedpool.data_model.models;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watering block: programming kind, monthly water budget (percent, 12 months), a yearly day off
 * (-1 = none), master valve delay, and the watering programs. Its presence makes a product a
 * watering product.
 */
public class IrrigationData {

    /**
     * Sets how many programs the constructor creates; jsonDecode ignores any program past this
     * count.
     */
    public static final int PROGRAM_COUNT = 3;

    /** One watering program: cloud id and its settings as the device and cloud keep them. */
    public static class IrrigationProgram {
        private String id = "";
        private JSONObject settings = new JSONObject();

        public String getId() { return id; }

        public void setId(String id) { this.id = id == null ? "" : id; }

        /**
         * The settings object itself goes into the result, not a copy of it.
         */
        JSONObject jsonEncode() throws JSONException {
            return new JSONObject().put("id", id).put("settings", settings);
        }

        void jsonDecode(JSONObject json) {
            // A missing or JSON-null "id" keeps the current id; a "settings" value that is not an
            // object leaves the settings unchanged.
            id = ManufacturerData.stringOrKeep(json, "id", id);
            JSONObject s = json.optJSONObject("settings");
            if (s != null) {
                settings = s;
            }
        }
    }

    public int mProgrammationType;
    public int[] mMonthWB = new int[12];
    public int mCalendarDayOffDay = -1;
    public int mCalendarDayOffMonth = -1;
    public int mTempoMasterValve;
    public IrrigationProgram[] mPrograms;

    public IrrigationData() {
        // Every month starts at 100, so a fresh block stays at 100 percent until decoded data says
        // otherwise.
        Arrays.fill(mMonthWB, 100);
        mPrograms = new IrrigationProgram[PROGRAM_COUNT];
        for (int i = 0; i < PROGRAM_COUNT; i++) {
            mPrograms[i] = new IrrigationProgram();
        }
    }

    /** Programming kind and master valve delay. */
    public boolean areCharacteristicsDifferent(IrrigationData other) {
        // A null other counts as different, as it does in isProgrammingDifferent.
        return other == null || mProgrammationType != other.mProgrammationType || mTempoMasterValve != other.mTempoMasterValve;
    }

    /** Monthly budget, day off and the programs' settings. */
    public boolean isProgrammingDifferent(IrrigationData other) {
        // Program ids are not compared, so two blocks whose programs differ only by cloud id are
        // equal here.
        if (other == null || !Arrays.equals(mMonthWB, other.mMonthWB)
                || mCalendarDayOffDay != other.mCalendarDayOffDay || mCalendarDayOffMonth != other.mCalendarDayOffMonth
                || mPrograms.length != other.mPrograms.length) {
            return true;
        }
        for (int i = 0; i < mPrograms.length; i++) {
            // Settings are compared by their serialized text, so they count as equal only when
            // that text matches exactly.
            if (!mPrograms[i].settings.toString().equals(other.mPrograms[i].settings.toString())) {
                return true;
            }
        }
        return false;
    }

    public void copyFieldsTo(IrrigationData other) {
        other.mProgrammationType = mProgrammationType;
        // The month array is cloned, so later edits to either side stay apart.
        other.mMonthWB = mMonthWB.clone();
        other.mCalendarDayOffDay = mCalendarDayOffDay;
        other.mCalendarDayOffMonth = mCalendarDayOffMonth;
        other.mTempoMasterValve = mTempoMasterValve;
        // Only settings are copied, up to the shorter program array, and each target keeps its own
        // id; copying through the text gives the target its own settings object.
        for (int i = 0; i < mPrograms.length && i < other.mPrograms.length; i++) {
            try {
                other.mPrograms[i].settings = new JSONObject(mPrograms[i].settings.toString());
            } catch (JSONException e) {
                // On a parse failure the target keeps its previous settings for that program, and
                // the loop goes on.
                e.printStackTrace();
            }
        }
    }

    /** Local form. */
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("programmationType", mProgrammationType);
            json.put("monthWB", new JSONArray(mMonthWB));
            json.put("dayOffDay", mCalendarDayOffDay);
            json.put("dayOffMonth", mCalendarDayOffMonth);
            json.put("masterValveDelay", mTempoMasterValve);
            JSONArray programs = new JSONArray();
            for (IrrigationProgram program : mPrograms) {
                programs.put(program.jsonEncode());
            }
            json.put("programs", programs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        mProgrammationType = json.optInt("programmationType", mProgrammationType);
        JSONArray months = json.optJSONArray("monthWB");
        // Only the entries present are updated: a three-value array changes mMonthWB[0] to
        // mMonthWB[2] and leaves the other nine, values past the twelfth are ignored, and a
        // non-number entry keeps its current value.
        for (int i = 0; months != null && i < months.length() && i < mMonthWB.length; i++) {
            mMonthWB[i] = months.optInt(i, mMonthWB[i]);
        }
        mCalendarDayOffDay = json.optInt("dayOffDay", mCalendarDayOffDay);
        mCalendarDayOffMonth = json.optInt("dayOffMonth", mCalendarDayOffMonth);
        mTempoMasterValve = json.optInt("masterValveDelay", mTempoMasterValve);
        JSONArray programs = json.optJSONArray("programs");
        // Programs are matched by position; a non-object entry is skipped and leaves that program
        // as it was.
        for (int i = 0; programs != null && i < programs.length() && i < mPrograms.length; i++) {
            JSONObject program = programs.optJSONObject(i);
            if (program != null) {
                mPrograms[i].jsonDecode(program);
            }
        }
    }
}
