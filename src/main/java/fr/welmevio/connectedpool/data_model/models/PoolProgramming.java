/*
 * Models the programs of a pool controller as an array indexed by output. The array is created
 * with every program reset and with program 0 set to the filtration pump. Each PoolProgram
 * serializes to one JSON object, and that form drives both copying (copyFieldsTo decodes an
 * encoding without the id) and comparison (isDifferent compares encodings without the id, state
 * and remaining duration). PoolProgramming.jsonDecode routes each array entry to a program by its
 * "index", and the cloud methods reuse the local form. The filtration helpers scan the
 * auxiliaries, from index 1, for types that force the pump to run.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.graphics.Bitmap;
import android.graphics.Color;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The programs of a pool controller, one per output: program 0 drives the filtration pump, the
 * others the auxiliaries (lighting, treatment, heat pump...). A program whose type is undefined
 * is "not set" (free output).
 */
public class PoolProgramming {

    /**
     * The program count used by the no-argument constructor.
     */
    public static final int DEFAULT_PROGRAM_COUNT = 4;

    public PoolProgram[] mPrograms;

    public PoolProgramming() {
        this(DEFAULT_PROGRAM_COUNT);
    }

    /**
     * programCount must be at least 1, because resetAll writes program 0, which an empty array
     * does not have.
     */
    public PoolProgramming(int programCount) {
        mPrograms = new PoolProgram[programCount];
        for (int i = 0; i < programCount; i++) {
            mPrograms[i] = new PoolProgram(i);
        }
        // Without this call every program would stay undefined, the pump at index 0 included.
        resetAll();
    }

    /** Every program back to its defaults; program 0 stays the filtration pump. */
    public void resetAll() {
        for (PoolProgram program : mPrograms) {
            // doReset keeps each program's cloud id and index; only settings and state go back to
            // their defaults.
            program.doReset();
        }
        // This is set after the loop because doReset makes every type undefined. After resetAll,
        // numberOfSettedPrograms returns 1, and getFirstNonSettedProgram returns 1 when there are
        // at least two programs.
        mPrograms[0].programType = PoolProgram.PoolProgramType.poolPump;
    }

    public void copyFieldsTo(PoolProgramming other) {
        // Programs are copied by position up to the shorter array; extra programs in the target
        // are left unchanged.
        for (int i = 0; i < mPrograms.length && i < other.mPrograms.length; i++) {
            mPrograms[i].copyFieldsTo(other.mPrograms[i]);
        }
    }

    public boolean isProgrammingDifferent(PoolProgramming other) {
        // A null other or a different program count is a change, without looking at the programs.
        if (other == null || other.mPrograms.length != mPrograms.length) {
            return true;
        }
        for (int i = 0; i < mPrograms.length; i++) {
            if (mPrograms[i].isDifferent(other.mPrograms[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts programs whose type is not undefined; for example pump, lighting, undefined,
     * undefined gives 2.
     */
    public int numberOfSettedPrograms() {
        int count = 0;
        for (PoolProgram program : mPrograms) {
            if (!program.isReset()) {
                count++;
            }
        }
        return count;
    }

    /** Index of the first free program, -1 when all are set. */
    public int getFirstNonSettedProgram() {
        // The search starts at index 0, but the pump set by resetAll is never free unless decoded
        // data made its type undefined.
        for (int i = 0; i < mPrograms.length; i++) {
            if (mPrograms[i].isReset()) {
                return i;
            }
        }
        return -1;
    }

    /** True while an auxiliary that needs the water to flow is running and forces the pump. */
    public boolean isForceFiltering() {
        return getForceFilteringAuxiliaryProgram() != null;
    }

    /** The running auxiliary program that forces filtration, or null. */
    public PoolProgram getForceFilteringAuxiliaryProgram() {
        // Starts at 1 so the pump itself is never returned; the first match in index order wins.
        for (int i = 1; i < mPrograms.length; i++) {
            PoolProgram program = mPrograms[i];
            // Any state other than inactive counts, so active, manual, boost and frostFree all
            // force filtration.
            if (program.programType.forcesFiltering() && program.state != PoolProgram.PoolProgramState.inactive) {
                return program;
            }
        }
        return null;
    }

    /**
     * The pump's micro-filtering speed follows the auxiliaries that force filtration: the highest
     * auxiliary speed among them; without any, the pump keeps its own value.
     */
    public void setupMicroFilteringValues() {
        int speed = 0;
        for (int i = 1; i < mPrograms.length; i++) {
            PoolProgram program = mPrograms[i];
            // Unlike getForceFilteringAuxiliaryProgram, this does not check the state, so an
            // inactive heat pump still counts. Example: heatPump at speed 2, poolRobot at 3 and
            // lighting at 5 give 3, since lighting does not force filtration.
            if (program.programType.forcesFiltering()) {
                speed = Math.max(speed, program.auxiliarySpeed);
            }
        }
        // A zero result leaves the pump's microFilteringSpeed untouched, so forcing auxiliaries
        // whose speed is 0 change nothing.
        if (speed > 0) {
            mPrograms[0].microFilteringSpeed = speed;
        }
    }

    /** Local form: one object per program. */
    public JSONArray jsonEncode() {
        JSONArray array = new JSONArray();
        for (PoolProgram program : mPrograms) {
            // Each entry carries its own "index", so jsonDecode does not need the array order to
            // place it.
            array.put(program.jsonEncode());
        }
        return array;
    }

    /** Programs are placed by their "index"; entries without one follow array order. */
    public void jsonDecode(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            // An entry without "index" takes its array position; for example [{"index":2}, {}]
            // decodes the first entry into program 2 and the second into program 1.
            int index = json.optInt(PoolProgram.JSON_INDEX, i);
            // Out-of-range indexes are dropped without notice. Two entries with the same index
            // both decode into one program, and the later one overwrites the keys it carries.
            if (index >= 0 && index < mPrograms.length) {
                mPrograms[index].jsonDecode(json);
            }
        }
    }

    /** Cloud form: the same objects as the local form, with the cloud "id" of each program. */
    public JSONArray jsonIJCEncode() {
        // Both cloud directions share the local form, so any change to PoolProgram.jsonEncode or
        // jsonDecode changes what the cloud methods write and read.
        return jsonEncode();
    }

    public void jsonIJCDecode(JSONArray array) {
        jsonDecode(array);
    }

    public static class PoolProgram {

        /**
         * Package-visible so that PoolProgramming.jsonDecode can place entries by it;
         * PoolProgram.jsonDecode itself never reads it.
         */
        static final String JSON_INDEX = "index";
        private static final String JSON_ID = "id";
        private static final String JSON_NAME = "name";
        private static final String JSON_TYPE = "type";
        private static final String JSON_MODE = "mode";
        private static final String JSON_STATE = "state";
        private static final String JSON_RULE = "rule";
        private static final String JSON_REMAINING = "remainingDuration";
        private static final String JSON_PAUSE_DAYS = "pauseDays";
        private static final String JSON_AUX_SPEED = "auxiliarySpeed";
        private static final String JSON_AUX_CYCLIC = "auxiliaryCyclicDuration";
        private static final String JSON_DEFAULT_SPEED = "defaultProgramSpeed";
        private static final String JSON_ON_SPEED = "onSpeed";
        private static final String JSON_MICRO_SPEED = "microFilteringSpeed";
        private static final String JSON_FROST_SPEED = "frostFreeSpeed";
        private static final String JSON_SPEED_SEQUENCE = "speedSequence";
        private static final String JSON_WINDOWS = "variableSpeedWindows";
        private static final String JSON_TEMPERATURE_SCHEDULES = "temperatureSchedules";

        public enum PoolProgramType {
            /**
             * Constant names are stored in JSON through name(), so renaming one changes the stored
             * form. Order matters as well: the first constant, undefined, is what an unknown type
             * name decodes to.
             */
            undefined(0),
            poolPump(R.string.filtration),
            poolTreatment(R.string.poolTreatment),
            lighting(R.string.lighting),
            backwash(R.string.backwash),
            heatPump(R.string.heatPump),
            genericPoolAuxiliary(R.string.auxiliary),
            poolRobot(R.string.poolRobot);

            private final int nameId;

            PoolProgramType(int nameId) { this.nameId = nameId; }

            public String getDefaultName() {
                // undefined carries 0 instead of a resource id, so it takes the R.string.undefined
                // text.
                return nameId == 0 ? App.getInstance().getString(R.string.undefined) : App.getInstance().getString(nameId);
            }

            /** Equipment that needs the water to flow, so the filtration pump runs with it. */
            public boolean forcesFiltering() {
                // Lighting, backwash and generic auxiliaries never force the pump;
                // getForceFilteringAuxiliaryProgram and setupMicroFilteringValues rely on this
                // test.
                return this == poolTreatment || this == heatPump || this == poolRobot;
            }
        }

        /**
         * The first constants (off here, inactive and timeSlots below) are the decode fallbacks
         * for unknown names and also the values doReset sets.
         */
        public enum PoolProgramMode { off, on, auto }

        public enum PoolProgramState { inactive, active, manual, boost, frostFree }

        public enum PoolProgramRule { timeSlots, temperature, variableSpeed }

        /** One time window of a variable-speed pump: seconds of the day, speed, days bitmask. */
        public static class PoolWindow {
            public int start;
            public int end;
            public int on;
            public int off;
            private int speed;
            private int days;

            public void setSpeed(int speed) { this.speed = speed; }

            /** Bit 0 = Monday ... bit 6 = Sunday; 127 = every day. */
            public void setDays(int days) { this.days = days; }

            JSONObject jsonEncode() {
                JSONObject json = new JSONObject();
                try {
                    json.put("start", start).put("end", end).put("on", on).put("off", off).put("speed", speed).put("days", days);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return json;
            }

            /**
             * A missing key reads as 0 through optInt, so a decoded window never keeps an older
             * value.
             */
            static PoolWindow jsonDecode(JSONObject json) {
                PoolWindow window = new PoolWindow();
                window.start = json.optInt("start");
                window.end = json.optInt("end");
                window.on = json.optInt("on");
                window.off = json.optInt("off");
                window.speed = json.optInt("speed");
                window.days = json.optInt("days");
                return window;
            }
        }

        /** Filtration time as a function of the water temperature; kept as the server's preset. */
        public static class TemperatureSchedule {
            /**
             * Kept as the server sent it; this class reads none of its keys.
             */
            private JSONObject preset = new JSONObject();

            public void jsonIJCDecode(JSONObject json) {
                try {
                    // Parsing the text gives this schedule its own copy, so later edits to the
                    // source object do not reach it; a parse failure leaves an empty preset.
                    preset = new JSONObject(json.toString());
                } catch (JSONException e) {
                    preset = new JSONObject();
                }
            }

            public void copyFieldsTo(TemperatureSchedule other) {
                // Going through jsonIJCDecode gives the target an independent copy of the preset.
                other.jsonIJCDecode(preset);
            }

            JSONObject jsonEncode() {
                // Returns the held object itself, so a caller that edits the result edits this
                // schedule.
                return preset;
            }
        }

        /**
         * Fixed at construction and written under "index"; decoding never changes it.
         */
        private final int index;
        public String mId = "";
        public String mName = "";
        public PoolProgramType programType = PoolProgramType.undefined;
        public PoolProgramMode mode = PoolProgramMode.off;
        public PoolProgramState state = PoolProgramState.inactive;
        public PoolProgramRule rule = PoolProgramRule.timeSlots;
        public int remainingDuration;
        public int pauseDays;
        public int auxiliarySpeed;
        public int auxiliaryCyclicDuration;
        public int defaultProgramSpeed;
        public int onSpeed;
        public int microFilteringSpeed;
        public int frostFreeSpeed;
        public int speedSequence;
        public ArrayList<PoolWindow> mVariableSpeedWindows = new ArrayList<>();
        /**
         * Starts with one empty schedule; decoding replaces the array only with a non-empty list.
         */
        public TemperatureSchedule[] temperatureSchedules = {new TemperatureSchedule()};

        public PoolProgram(int index) {
            this.index = index;
        }

        /** Back to a free program (the cloud id stays). */
        public void doReset() {
            mName = "";
            programType = PoolProgramType.undefined;
            mode = PoolProgramMode.off;
            state = PoolProgramState.inactive;
            rule = PoolProgramRule.timeSlots;
            remainingDuration = 0;
            pauseDays = 0;
            auxiliarySpeed = 0;
            auxiliaryCyclicDuration = 0;
            defaultProgramSpeed = 0;
            onSpeed = 0;
            microFilteringSpeed = 0;
            frostFreeSpeed = 0;
            speedSequence = 0;
            // A new list and a new array are made instead of clearing the old ones, so lists
            // already handed out keep their old contents.
            mVariableSpeedWindows = new ArrayList<>();
            temperatureSchedules = new TemperatureSchedule[]{new TemperatureSchedule()};
        }

        public boolean isReset() {
            // Only the type decides whether a program is free; name, mode and speeds are not
            // looked at.
            return programType == PoolProgramType.undefined;
        }

        public String getDefaultName() {
            return programType.getDefaultName();
        }

        /** The pump program stays a pump; an auxiliary output takes any auxiliary or none. */
        public ArrayList<PoolProgramType> getAvailableProgramTypes() {
            // Index 0 is the pump output, so its only choice is poolPump. Other outputs get the
            // auxiliary types in this order, with undefined last so the output can be freed.
            if (index == 0) {
                return new ArrayList<>(Arrays.asList(PoolProgramType.poolPump));
            }
            return new ArrayList<>(Arrays.asList(PoolProgramType.lighting, PoolProgramType.poolTreatment,
                    PoolProgramType.heatPump, PoolProgramType.poolRobot, PoolProgramType.backwash,
                    PoolProgramType.genericPoolAuxiliary, PoolProgramType.undefined));
        }

        /** Copies the settings and the state (not the cloud id). */
        public void copyFieldsTo(PoolProgram other) {
            // "index" stays in the JSON but jsonDecode does not read it, so the target keeps its
            // own index; removing "id" keeps the target's cloud id.
            JSONObject json = jsonEncode();
            json.remove(JSON_ID);
            other.jsonDecode(json);
        }

        boolean isDifferent(PoolProgram other) {
            JSONObject a = jsonEncode();
            JSONObject b = other.jsonEncode();
            // Leaving out state and remainingDuration means running changes do not count as
            // programming changes; only the settings do.
            for (String key : new String[]{JSON_ID, JSON_STATE, JSON_REMAINING}) {
                a.remove(key);
                b.remove(key);
            }
            // The comparison uses the serialized text, so equal settings must also serialize
            // identically to count as equal.
            return !a.toString().equals(b.toString());
        }

        /**
         * A square in the colour of the program's state: grey off, green running, orange forced
         * (manual or boost), blue frost protection; darker when the controller is offline.
         */
        public static Bitmap getStatusDrawable(Product product, PoolProgram program) {
            int color;
            switch (program.state) {
                case active:
                    color = Color.rgb(46, 160, 67);
                    break;
                case manual:
                case boost:
                    color = Color.rgb(230, 140, 20);
                    break;
                case frostFree:
                    color = Color.rgb(30, 110, 200);
                    break;
                default:
                    color = Color.rgb(150, 150, 150);
                    break;
            }
            // Halving each channel darkens the colour: active green 46,160,67 becomes 23,80,33
            // through integer division. A null product skips this step and keeps the full colour.
            if (product != null && !product.communicationData.isOnline()) {
                color = Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);
            }
            // Each call builds a new 48 by 48 bitmap filled with the single colour.
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            return bitmap;
        }

        JSONObject jsonEncode() {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_INDEX, index);
                json.put(JSON_ID, mId);
                json.put(JSON_NAME, mName);
                // Enums are written by name and read back by enumValue.
                json.put(JSON_TYPE, programType.name());
                json.put(JSON_MODE, mode.name());
                json.put(JSON_STATE, state.name());
                json.put(JSON_RULE, rule.name());
                json.put(JSON_REMAINING, remainingDuration);
                json.put(JSON_PAUSE_DAYS, pauseDays);
                json.put(JSON_AUX_SPEED, auxiliarySpeed);
                json.put(JSON_AUX_CYCLIC, auxiliaryCyclicDuration);
                json.put(JSON_DEFAULT_SPEED, defaultProgramSpeed);
                json.put(JSON_ON_SPEED, onSpeed);
                json.put(JSON_MICRO_SPEED, microFilteringSpeed);
                json.put(JSON_FROST_SPEED, frostFreeSpeed);
                json.put(JSON_SPEED_SEQUENCE, speedSequence);
                JSONArray windows = new JSONArray();
                for (PoolWindow window : mVariableSpeedWindows) {
                    windows.put(window.jsonEncode());
                }
                json.put(JSON_WINDOWS, windows);
                JSONArray schedules = new JSONArray();
                for (TemperatureSchedule schedule : temperatureSchedules) {
                    schedules.put(schedule.jsonEncode());
                }
                json.put(JSON_TEMPERATURE_SCHEDULES, schedules);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /** Missing keys keep the current values; unknown enum names give the first constant. */
        void jsonDecode(JSONObject json) {
            mId = ManufacturerData.stringOrKeep(json, JSON_ID, mId);
            mName = ManufacturerData.stringOrKeep(json, JSON_NAME, mName);
            // For example a type of "heatPump" gives heatPump, a missing or null type keeps the
            // current one, and an unknown name such as "pump" gives undefined.
            programType = enumValue(PoolProgramType.class, json, JSON_TYPE, programType);
            mode = enumValue(PoolProgramMode.class, json, JSON_MODE, mode);
            state = enumValue(PoolProgramState.class, json, JSON_STATE, state);
            rule = enumValue(PoolProgramRule.class, json, JSON_RULE, rule);
            // The current value is kept when the key is missing or its value is not a number.
            remainingDuration = json.optInt(JSON_REMAINING, remainingDuration);
            pauseDays = json.optInt(JSON_PAUSE_DAYS, pauseDays);
            auxiliarySpeed = json.optInt(JSON_AUX_SPEED, auxiliarySpeed);
            auxiliaryCyclicDuration = json.optInt(JSON_AUX_CYCLIC, auxiliaryCyclicDuration);
            defaultProgramSpeed = json.optInt(JSON_DEFAULT_SPEED, defaultProgramSpeed);
            onSpeed = json.optInt(JSON_ON_SPEED, onSpeed);
            microFilteringSpeed = json.optInt(JSON_MICRO_SPEED, microFilteringSpeed);
            frostFreeSpeed = json.optInt(JSON_FROST_SPEED, frostFreeSpeed);
            speedSequence = json.optInt(JSON_SPEED_SEQUENCE, speedSequence);
            JSONArray windows = json.optJSONArray(JSON_WINDOWS);
            // Windows are replaced as a whole only when an array is present: an empty array clears
            // them, a missing key keeps them, and non-object entries are skipped.
            if (windows != null) {
                mVariableSpeedWindows = new ArrayList<>();
                for (int i = 0; i < windows.length(); i++) {
                    JSONObject window = windows.optJSONObject(i);
                    if (window != null) {
                        mVariableSpeedWindows.add(PoolWindow.jsonDecode(window));
                    }
                }
            }
            JSONArray schedules = json.optJSONArray(JSON_TEMPERATURE_SCHEDULES);
            // An empty or missing list keeps the current schedules, so decoding never leaves the
            // array empty.
            if (schedules != null && schedules.length() > 0) {
                temperatureSchedules = new TemperatureSchedule[schedules.length()];
                for (int i = 0; i < schedules.length(); i++) {
                    temperatureSchedules[i] = new TemperatureSchedule();
                    // A non-object entry still takes a slot and holds an empty preset.
                    JSONObject schedule = schedules.optJSONObject(i);
                    if (schedule != null) {
                        temperatureSchedules[i].jsonIJCDecode(schedule);
                    }
                }
            }
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, JSONObject json, String key, E fallback) {
            // A null fallback makes a missing key or a JSON null come back as null, which keeps
            // the current value.
            String name = ManufacturerData.stringOrKeep(json, key, null);
            if (name == null) {
                return fallback;
            }
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                // Enum.valueOf matches names exactly, case included, so "HeatPump" also falls back
                // to the first constant.
                return type.getEnumConstants()[0];
            }
        }
    }
}
