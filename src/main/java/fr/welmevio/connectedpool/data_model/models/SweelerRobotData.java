/*
 * Holds one set of values (a duration, a program choice, and pool dimensions with shape codes) and
 * moves them between Java fields and org.json objects. The enums translate between fixed integer
 * codes used in the JSON and constants, and produce localized labels through the App instance's
 * string resources. A caller can decode JSON into an instance, keep a copy made with copyFieldsTo,
 * let fields change, call isDifferent against the copy to see whether anything changed, and then
 * encode the result. Unset numbers are held as -1 and unset enums as null, and encoding leaves
 * both out of the JSON.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONException;
import org.json.JSONObject;

public class SweelerRobotData {

    /**
     * The intValue codes 0 to 3 are what jsonEncode writes and jsonDecode reads under the program
     * key, so changing them changes the JSON format.
     */
    public enum Program {
        floor(0),
        walls(1),
        floorAndWalls(2),
        cyclingFloorAndWalls(3);

        public int intValue;

        Program(int i) {
            intValue = i;
        }

        /**
         * Scans the constants in order. A code with no match, for example 7 or -1, gives floor
         * rather than an error, so decoding never leaves the program null.
         */
        public static Program fromIntValue(int intValue) {
            for (Program item : values()) {
                if (item.intValue == intValue) {
                    return item;
                }
            }
            return Program.floor;
        }

        /**
         * Looks up resources through App.getInstance(), so it can only run once that instance
         * exists. Each constant maps to its own string resource.
         */
        public String getStringRepresentation() {
            switch (this) {
                case floor:
                    return App.getInstance().getString(R.string.floor);
                case walls:
                    return App.getInstance().getString(R.string.poolWall);
                case floorAndWalls:
                    return App.getInstance().getString(R.string.floorAndPoolWall2Times);
                case cyclingFloorAndWalls:
                    return App.getInstance().getString(R.string.floor2TimesAndPoolWall1TimeInCycle);
            }
            // No current constant reaches this line, but the compiler still needs a return after a
            // switch over an enum.
            return "";
        }
    }

    // MARK: - Internal Structure
    public static class PoolCharacteristics {

        /**
         * Its toString is overridden, so anything that turns a constant into text, such as string
         * concatenation, shows the localized label instead of the constant name.
         */
        public enum FloorShape {
            Flat(0),
            Slope(1),
            Diamond(2);

            public int intValue;

            FloorShape(int i) {
                intValue = i;
            }

            @Override
            public String toString() {
                switch (this) {
                    case Flat:
                        return App.getInstance().getString(R.string.flat);
                    case Slope:
                        return App.getInstance().getString(R.string.sloped);
                    case Diamond:
                        return App.getInstance().getString(R.string.diamond);
                }
                return "";
            }

            /**
             * Unknown codes fall back to Flat, so a decoded floor shape is never null once the key
             * holds an integer.
             */
            public static FloorShape fromIntValue(int intValue) {
                for (FloorShape item : values()) {
                    if (item.intValue == intValue) {
                        return item;
                    }
                }
                return FloorShape.Flat;
            }
        }

        /**
         * Codes 0 to 3 are the values stored under the shape key, and toString gives localized
         * text in the same way as FloorShape.
         */
        public enum Shape {
            rectangular(0),
            circular(1),
            oval(2),
            other(3);

            public int intValue;

            Shape(int i) {
                intValue = i;
            }

            @Override
            public String toString() {
                switch (this) {
                    case rectangular:
                        return App.getInstance().getString(R.string.rectangular);
                    case circular:
                        return App.getInstance().getString(R.string.circular);
                    case oval:
                        return App.getInstance().getString(R.string.oval);
                    case other:
                        return App.getInstance().getString(R.string.other);
                }
                return "";
            }

            /**
             * Unknown codes fall back to rectangular; for example, a stored 9 decodes as
             * rectangular.
             */
            public static Shape fromIntValue(int intValue) {
                for (Shape item : values()) {
                    if (item.intValue == intValue) {
                        return item;
                    }
                }
                return Shape.rectangular;
            }
        }

        /**
         * The height key is only read, as a second source for length in the decode methods; no
         * encoder writes it.
         */
        private static final String JSON_CTES_LENGTH = "length";
        private static final String JSON_CTES_WIDTH = "width";
        private static final String JSON_CTES_DIAMETER = "diameter";
        private static final String JSON_CTES_SHAPE = "shape";
        private static final String JSON_CTES_FLOOR_SHAPE = "floorShape";
        private static final String JSON_CTES_HEIGHT = "height";

        /**
         * -1 marks "not set". Encoders skip a dimension equal to exactly -1, and decoders store -1
         * when the key is absent.
         */
        public double length = -1;

        public double width = -1;

        public double diameter = -1;

        /**
         * null marks "not set" for both enum fields, and the encoders then omit the key.
         */
        public Shape shape = null;

        public FloorShape floorShape = null;

        public PoolCharacteristics() {

        }

        /**
         * All five fields are primitives or enum constants, so after the copy a later edit to one
         * object cannot change the other.
         */
        public void copyFieldsTo(PoolCharacteristics copy) {
            copy.length = this.length;
            copy.width = this.width;
            copy.diameter = this.diameter;
            copy.shape = this.shape;
            copy.floorShape = this.floorShape;
        }

        /**
         * Writes the same keys under the same skip rules as jsonEncode. Each put has its own try,
         * so a put that throws (org.json does this for a NaN or infinite double) drops only that
         * key, and the remaining fields are still written.
         */
        public void jsonIJCEncode(JSONObject jso) {
            try {
                if (this.length != -1) {
                    jso.put(JSON_CTES_LENGTH, this.length);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.width != -1) {
                    jso.put(JSON_CTES_WIDTH, this.width);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.diameter != -1) {
                    jso.put(JSON_CTES_DIAMETER, this.diameter);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.shape != null) {
                    jso.put(JSON_CTES_SHAPE, this.shape.intValue);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.floorShape != null) {
                    jso.put(JSON_CTES_FLOOR_SHAPE, this.floorShape.intValue);
                }
            } catch (JSONException ignored) {
            }
        }

        /**
         * Only keys with a set value are written, so a characteristics object with nothing set
         * adds no keys at all.
         */
        public void jsonEncode(JSONObject jso) {
            try {
                if (this.length != -1) {
                    jso.put(JSON_CTES_LENGTH, this.length);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.width != -1) {
                    jso.put(JSON_CTES_WIDTH, this.width);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.diameter != -1) {
                    jso.put(JSON_CTES_DIAMETER, this.diameter);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.shape != null) {
                    jso.put(JSON_CTES_SHAPE, this.shape.intValue);
                }
            } catch (JSONException ignored) {
            }

            try {
                if (this.floorShape != null) {
                    jso.put(JSON_CTES_FLOOR_SHAPE, this.floorShape.intValue);
                }
            } catch (JSONException ignored) {
            }
        }

        public void jsonDecode(JSONObject jso) {
            // The fallback chain reads length, then height, then -1; for example, {"height": 2.5}
            // with no length key gives length 2.5. The numbers are always overwritten, so an
            // absent key resets a dimension to -1.
            this.length = jso.optDouble(JSON_CTES_LENGTH, jso.optDouble(JSON_CTES_HEIGHT, -1));
            this.width = jso.optDouble(JSON_CTES_WIDTH, -1);
            this.diameter = jso.optDouble(JSON_CTES_DIAMETER, -1);

            try {
                // isNull is true for a missing key as well as for a JSON null, so in both cases
                // the current shape is kept rather than cleared, unlike the numeric fields above.
                // A value that is not an integer makes getInt throw; that exception is ignored,
                // which also keeps the current value.
                if (!jso.isNull(JSON_CTES_SHAPE)) {
                    this.shape = Shape.fromIntValue(jso.getInt(JSON_CTES_SHAPE));
                }
            } catch (JSONException ignored) {
            }

            try {
                if (!jso.isNull(JSON_CTES_FLOOR_SHAPE)) {
                    this.floorShape = FloorShape.fromIntValue(jso.getInt(JSON_CTES_FLOOR_SHAPE));
                }
            } catch (JSONException ignored) {
            }
        }

        /**
         * Reads the same keys, with the same fallbacks and the same keep-on-missing behaviour, as
         * jsonDecode.
         */
        public void jsonIJCDecode(JSONObject jso) {
            this.length = jso.optDouble(JSON_CTES_LENGTH, jso.optDouble(JSON_CTES_HEIGHT, -1));
            this.width = jso.optDouble(JSON_CTES_WIDTH, -1);
            this.diameter = jso.optDouble(JSON_CTES_DIAMETER, -1);

            try {
                if (!jso.isNull(JSON_CTES_SHAPE)) {
                    this.shape = Shape.fromIntValue(jso.getInt(JSON_CTES_SHAPE));
                }
            } catch (JSONException ignored) {
            }

            try {
                if (!jso.isNull(JSON_CTES_FLOOR_SHAPE)) {
                    this.floorShape = FloorShape.fromIntValue(jso.getInt(JSON_CTES_FLOOR_SHAPE));
                }
            } catch (JSONException ignored) {
            }
        }
    }

    // MARK: - Constructors
    public SweelerRobotData() {
        // These defaults match the ones jsonDecode applies when keys are missing: 120 for
        // duration, and code 0 (floor) for the program.
        this.duration = 120;
        this.program = Program.floor;
        this.poolCharacteristics = new PoolCharacteristics();
    }

    // MARK: - Fields

    private static final String JSON_CTES_DURATION = "duration";
    private static final String JSON_CTES_PROGRAM = "program";
    private static final String JSON_CTES_POOL_CHARACTERISTICS = "poolCharacteristics";

    public int duration;
    public Program program;
    /**
     * jsonDecode writes into this existing instance rather than replacing it, so it must be
     * non-null before decoding. The constructor sets it.
     */
    public PoolCharacteristics poolCharacteristics;

    /**
     * Helper method to detect changes
     *
     * @param other The other object to compare
     * @return True if some fields differ between both objects
     */
    public boolean isDifferent(SweelerRobotData other) {
        // Doubles are compared with !=, so two unset dimensions (-1 and -1) count as equal. Enum
        // fields are compared by identity, which is exact for enum constants. Both objects and
        // both of their poolCharacteristics must be non-null, since each is dereferenced without a
        // check.
        if (other.duration != this.duration ||
                other.program != this.program ||
                other.poolCharacteristics.diameter != this.poolCharacteristics.diameter ||
                other.poolCharacteristics.floorShape != this.poolCharacteristics.floorShape ||
                other.poolCharacteristics.length != this.poolCharacteristics.length ||
                other.poolCharacteristics.width != this.poolCharacteristics.width ||
                other.poolCharacteristics.shape != this.poolCharacteristics.shape) {
            return true;
        }
        return false;
    }

    /**
     * Helper method to copy fields that can be modified when updating state
     *
     * @param other The other object to update
     */
    public void copyFieldsTo(SweelerRobotData other) {
        other.duration = this.duration;
        other.program = this.program;
        // Copies the PoolCharacteristics fields into a new instance, so later edits to either
        // object don't reach the other.
        if (this.poolCharacteristics == null) {
            other.poolCharacteristics = null;
        } else {
            PoolCharacteristics copy = new PoolCharacteristics();
            this.poolCharacteristics.copyFieldsTo(copy);
            other.poolCharacteristics = copy;
        }
    }

    // MARK: - JSON
    public void jsonEncode(JSONObject jso) {

        // Duration is always written, because an int has no unset value here. The program is
        // written as its integer code only when it is set.
        try {
            jso.put(JSON_CTES_DURATION, this.duration);
        } catch (JSONException ignored) {
        }

        try {
            if (this.program != null) {
                jso.put(JSON_CTES_PROGRAM, this.program.intValue);
            }
        } catch (JSONException ignored) {
        }

        try {
            // The characteristics go into a nested object under their own key. That object is
            // added even when every dimension is unset, in which case it is an empty object.
            if (this.poolCharacteristics != null) {
                JSONObject subObj = new JSONObject();
                this.poolCharacteristics.jsonEncode(subObj);
                jso.put(JSON_CTES_POOL_CHARACTERISTICS, subObj);
            }
        } catch (JSONException ignored) {
        }
    }

    public void jsonDecode(JSONObject jso) {
        // Missing or unreadable values fall back to 120 and to code 0. An unknown program code
        // also ends up as floor through fromIntValue.
        this.duration = jso.optInt(JSON_CTES_DURATION, 120);
        this.program = Program.fromIntValue(jso.optInt(JSON_CTES_PROGRAM, 0));
        try {
            // getJSONObject throws when the key is missing or does not hold an object; the
            // exception is swallowed and the current characteristics stay untouched. When it
            // succeeds, the nested decode updates the existing instance in place.
            this.poolCharacteristics.jsonDecode(jso.getJSONObject(JSON_CTES_POOL_CHARACTERISTICS));
        } catch (JSONException ignored) {
        }
    }
}
