package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sensor inputs of a device. An input whose type is undefined is free. In the cloud form
 * each input carries a 1-based "index".
 */
public class InputsData {

    public static final int DEFAULT_INPUT_COUNT = 12;
    private static final String JSON_INDEX = "index";

    public Input[] mInputs;

    public InputsData() {
        this(DEFAULT_INPUT_COUNT);
    }

    public InputsData(int inputCount) {
        mInputs = new Input[inputCount];
        for (int i = 0; i < inputCount; i++) {
            mInputs[i] = new Input();
        }
    }

    public void resetAll() {
        for (Input input : mInputs) {
            input.resetAll();
        }
    }

    public void copyFieldsTo(InputsData other) {
        for (int i = 0; i < mInputs.length && i < other.mInputs.length; i++) {
            mInputs[i].copyFieldsTo(other.mInputs[i]);
        }
    }

    /** Compares the inputs the owner uses (getNbIn()). */
    public boolean isConfigurationDifferent(InputsData other, Product owner) {
        if (other == null) {
            return true;
        }
        for (int i = 0; i < mInputs.length && i < other.mInputs.length && i < owner.manufacturerData.getNbIn(); i++) {
            if (mInputs[i].isDifferent(other.mInputs[i])) {
                return true;
            }
        }
        return false;
    }

    /** Index of the first free input, -1 when all are set. */
    public int getFirstUnusedSensor() {
        for (int i = 0; i < mInputs.length; i++) {
            if (mInputs[i].isReset()) {
                return i;
            }
        }
        return -1;
    }

    public int getSettedSensorsCount() {
        int count = 0;
        for (Input input : mInputs) {
            if (!input.isReset()) {
                count++;
            }
        }
        return count;
    }

    /** Local form: every input, in order. */
    public JSONArray jsonEncode() {
        JSONArray array = new JSONArray();
        for (Input input : mInputs) {
            array.put(input.jsonEncode());
        }
        return array;
    }

    public void jsonDecode(JSONArray array) {
        for (int i = 0; i < array.length() && i < mInputs.length; i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                mInputs[i].jsonDecode(json);
            }
        }
    }

    /** Cloud form: the first inputCount inputs, each with its 1-based "index". */
    public JSONArray jsonIJCEncode(int inputCount, int outputCount) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < mInputs.length && i < inputCount; i++) {
            JSONObject json = mInputs[i].jsonIJCEncode(outputCount);
            try {
                json.put(JSON_INDEX, i + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(json);
        }
        return array;
    }

    /** Inputs are placed by their 1-based "index"; entries without a valid one are skipped. */
    public void jsonIJCDecode(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            int index = json.optInt(JSON_INDEX, 0) - 1;
            if (index >= 0 && index < mInputs.length) {
                mInputs[index].jsonIJCDecode(json);
            }
        }
    }
}
