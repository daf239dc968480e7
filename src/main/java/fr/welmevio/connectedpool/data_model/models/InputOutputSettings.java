/*
 * Holds the thresholds and actions linking one input to one output, plus an alert status, and
 * moves them between JSON, Parcels and other instances. Settings and alert status travel
 * separately: copyFieldsTo and isDifferent cover only the eight settings, and copyStatusTo covers
 * only the alerts. The local JSON and the Parcel carry all nine values. The flow percentages are
 * never stored but recomputed from the raw thresholds and the nominal on each call, so the nominal
 * must be set before a percentage is written.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one input does to one output: settling times, low/nominal/high raw thresholds with the
 * action taken past each (0 = none), leak alert volume, and the output's alert status. Raw
 * values use Integer.MAX_VALUE for "unset". The flow ("debit") percentages are the low and high
 * thresholds as a percentage of the nominal value.
 */
public class InputOutputSettings implements Parcelable {

    /**
     * The cloud form writes the first eight keys. "alerts" is added only by jsonEncode but is read
     * by jsonIJCDecode too.
     */
    private static final String JSON_SETTLING_ON = "settlingTimeOn";
    private static final String JSON_SETTLING_OFF = "settlingTimeOff";
    private static final String JSON_LOW = "lowValue";
    private static final String JSON_NOMINAL = "nominalValue";
    private static final String JSON_HIGH = "highValue";
    private static final String JSON_LOW_ACTION = "lowValueAction";
    private static final String JSON_HIGH_ACTION = "highValueAction";
    private static final String JSON_LEAK = "leakAlertVolume";
    private static final String JSON_ALERTS = "alerts";

    private int outputSettlingTimeOn;
    private int outputSettlingTimeOff;
    private int outputLowRawValue;
    private int outputNominalRawValue;
    private int outputHighRawValue;
    private int outputLowRawValueAction;
    private int outputHighRawValueAction;
    private int outputLeakAlertVolumeRawValue;
    private int alerts;

    public InputOutputSettings() {
        // Starts from resetAll so thresholds begin unset (Integer.MAX_VALUE) rather than at 0,
        // which toPercentage would treat as a real value.
        resetAll();
    }

    /**
     * Clears the alert status as well, so a reset object reports no alerts.
     */
    public void resetAll() {
        outputSettlingTimeOn = 0;
        outputSettlingTimeOff = 0;
        outputLowRawValue = Integer.MAX_VALUE;
        outputNominalRawValue = Integer.MAX_VALUE;
        outputHighRawValue = Integer.MAX_VALUE;
        outputLowRawValueAction = 0;
        outputHighRawValueAction = 0;
        outputLeakAlertVolumeRawValue = Integer.MAX_VALUE;
        alerts = 0;
    }

    public int getOutputSettlingTimeOn() { return outputSettlingTimeOn; }

    public void setOutputSettlingTimeOn(int seconds) { outputSettlingTimeOn = seconds; }

    public int getOutputSettlingTimeOff() { return outputSettlingTimeOff; }

    public void setOutputSettlingTimeOff(int seconds) { outputSettlingTimeOff = seconds; }

    public int getOutputLowRawValue() { return outputLowRawValue; }

    public void setOutputLowRawValue(int value) { outputLowRawValue = value; }

    public int getOutputNominalRawValue() { return outputNominalRawValue; }

    public void setOutputNominalRawValue(int value) { outputNominalRawValue = value; }

    public int getOutputHighRawValue() { return outputHighRawValue; }

    public void setOutputHighRawValue(int value) { outputHighRawValue = value; }

    public int getOutputLowRawValueAction() { return outputLowRawValueAction; }

    public void setOutputLowRawValueAction(int action) { outputLowRawValueAction = action; }

    public int getOutputHighRawValueAction() { return outputHighRawValueAction; }

    public void setOutputHighRawValueAction(int action) { outputHighRawValueAction = action; }

    public int getOutputLeakAlertVolumeRawValue() { return outputLeakAlertVolumeRawValue; }

    public void setOutputLeakAlertVolumeRawValue(int value) { outputLeakAlertVolumeRawValue = value; }

    /** Low threshold in percent of the nominal value; Integer.MAX_VALUE when either is unset. */
    public int getLowDebitPercentage() { return toPercentage(outputLowRawValue); }

    /** Sets the low threshold from a percentage of the nominal value (unset while no nominal). */
    public void setLowDebitPercentage(int percentage) { outputLowRawValue = fromPercentage(percentage); }

    /**
     * Same rules as the low percentage. For example, nominal 200 and high 250 give 250 * 100.0 /
     * 200 = 125.
     */
    public int getHighDebitPercentage() { return toPercentage(outputHighRawValue); }

    /**
     * Stored as a raw value, so the percentage read back follows later nominal changes: 125% on
     * nominal 200 stores 250, and a nominal of 500 then reads back 50%.
     */
    public void setHighDebitPercentage(int percentage) { outputHighRawValue = fromPercentage(percentage); }

    /**
     * These debit-action accessors read and write the same two fields as the raw-value action
     * accessors above.
     */
    public int getLowDebitAction() { return outputLowRawValueAction; }

    public void setLowDebitAction(int action) { outputLowRawValueAction = action; }

    public int getHighDebitAction() { return outputHighRawValueAction; }

    public void setHighDebitAction(int action) { outputHighRawValueAction = action; }

    /**
     * Any non-zero status counts as an alert; ackAlerts clears it only in this object.
     */
    public boolean hasAlerts() { return alerts != 0; }

    public void ackAlerts() { alerts = 0; }

    /**
     * Returns Integer.MAX_VALUE when the raw or nominal value is unset, and for a nominal of 0 to
     * avoid dividing by zero. The 100.0 makes the arithmetic double: raw 150 on nominal 200 gives
     * 75.0, so 75, and raw 1 on nominal 3 gives 33.33, rounded to 33.
     */
    private int toPercentage(int raw) {
        if (raw == Integer.MAX_VALUE || outputNominalRawValue == Integer.MAX_VALUE || outputNominalRawValue == 0) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.round(raw * 100.0 / outputNominalRawValue);
    }

    /**
     * Unlike toPercentage, a nominal of 0 is not special and yields 0. The product nominal *
     * percentage is computed in int before the division by 100.0: nominal 200 and 75% give 15000 /
     * 100.0 = 150.
     */
    private int fromPercentage(int percentage) {
        if (percentage == Integer.MAX_VALUE || outputNominalRawValue == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.round(outputNominalRawValue * percentage / 100.0);
    }

    /** The settings, not the alert status. */
    public void copyFieldsTo(InputOutputSettings other) {
        other.outputSettlingTimeOn = outputSettlingTimeOn;
        other.outputSettlingTimeOff = outputSettlingTimeOff;
        other.outputLowRawValue = outputLowRawValue;
        other.outputNominalRawValue = outputNominalRawValue;
        other.outputHighRawValue = outputHighRawValue;
        other.outputLowRawValueAction = outputLowRawValueAction;
        other.outputHighRawValueAction = outputHighRawValueAction;
        other.outputLeakAlertVolumeRawValue = outputLeakAlertVolumeRawValue;
    }

    /**
     * Complements copyFieldsTo: together they copy all nine values.
     */
    public void copyStatusTo(InputOutputSettings other) {
        other.alerts = alerts;
    }

    /**
     * Ignores alerts, so two objects that differ only in alert status are not reported as
     * different.
     */
    public boolean isDifferent(InputOutputSettings other) {
        return outputSettlingTimeOn != other.outputSettlingTimeOn
                || outputSettlingTimeOff != other.outputSettlingTimeOff
                || outputLowRawValue != other.outputLowRawValue
                || outputNominalRawValue != other.outputNominalRawValue
                || outputHighRawValue != other.outputHighRawValue
                || outputLowRawValueAction != other.outputLowRawValueAction
                || outputHighRawValueAction != other.outputHighRawValueAction
                || outputLeakAlertVolumeRawValue != other.outputLeakAlertVolumeRawValue;
    }

    /** Local form: the settings and the alert status. */
    public JSONObject jsonEncode() {
        // Reuses the cloud object and only adds "alerts", so both forms share the eight settings
        // keys.
        JSONObject json = jsonIJCEncode();
        try {
            json.put(JSON_ALERTS, alerts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The cloud decoder already reads every local key, alerts included, so both forms decode the
     * same way.
     */
    public void jsonDecode(JSONObject json) {
        jsonIJCDecode(json);
    }

    /** Cloud form: the settings, raw values as numbers (Integer.MAX_VALUE = unset). */
    public JSONObject jsonIJCEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_SETTLING_ON, outputSettlingTimeOn);
            json.put(JSON_SETTLING_OFF, outputSettlingTimeOff);
            json.put(JSON_LOW, outputLowRawValue);
            json.put(JSON_NOMINAL, outputNominalRawValue);
            json.put(JSON_HIGH, outputHighRawValue);
            json.put(JSON_LOW_ACTION, outputLowRawValueAction);
            json.put(JSON_HIGH_ACTION, outputHighRawValueAction);
            json.put(JSON_LEAK, outputLeakAlertVolumeRawValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Also reads "alerts" (the output's alert status); missing keys keep the current values. */
    public void jsonIJCDecode(JSONObject json) {
        // optInt falls back to the current value when a key is absent or not numeric, so a partial
        // object changes only the fields it names.
        outputSettlingTimeOn = json.optInt(JSON_SETTLING_ON, outputSettlingTimeOn);
        outputSettlingTimeOff = json.optInt(JSON_SETTLING_OFF, outputSettlingTimeOff);
        outputLowRawValue = json.optInt(JSON_LOW, outputLowRawValue);
        outputNominalRawValue = json.optInt(JSON_NOMINAL, outputNominalRawValue);
        outputHighRawValue = json.optInt(JSON_HIGH, outputHighRawValue);
        outputLowRawValueAction = json.optInt(JSON_LOW_ACTION, outputLowRawValueAction);
        outputHighRawValueAction = json.optInt(JSON_HIGH_ACTION, outputHighRawValueAction);
        outputLeakAlertVolumeRawValue = json.optInt(JSON_LEAK, outputLeakAlertVolumeRawValue);
        alerts = json.optInt(JSON_ALERTS, alerts);
    }

    @Override
    public int describeContents() {
        // 0 because the Parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine ints in a fixed order that the Parcel constructor reads back one for one. Adding or
        // moving a field here without the same change there shifts every value after it.
        dest.writeInt(outputSettlingTimeOn);
        dest.writeInt(outputSettlingTimeOff);
        dest.writeInt(outputLowRawValue);
        dest.writeInt(outputNominalRawValue);
        dest.writeInt(outputHighRawValue);
        dest.writeInt(outputLowRawValueAction);
        dest.writeInt(outputHighRawValueAction);
        dest.writeInt(outputLeakAlertVolumeRawValue);
        dest.writeInt(alerts);
    }

    /**
     * Unlike the public constructor it skips resetAll, because every field is read from the
     * Parcel; it is reached through CREATOR.
     */
    private InputOutputSettings(Parcel in) {
        outputSettlingTimeOn = in.readInt();
        outputSettlingTimeOff = in.readInt();
        outputLowRawValue = in.readInt();
        outputNominalRawValue = in.readInt();
        outputHighRawValue = in.readInt();
        outputLowRawValueAction = in.readInt();
        outputHighRawValueAction = in.readInt();
        outputLeakAlertVolumeRawValue = in.readInt();
        alerts = in.readInt();
    }

    /**
     * Android reads this static CREATOR field to rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<InputOutputSettings> CREATOR = new Creator<InputOutputSettings>() {
        public InputOutputSettings createFromParcel(Parcel in) {
            return new InputOutputSettings(in);
        }

        public InputOutputSettings[] newArray(int size) {
            return new InputOutputSettings[size];
        }
    };
}
