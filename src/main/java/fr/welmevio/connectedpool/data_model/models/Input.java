/*
 * Models one sensor input: its type, unit, measuring interval, a pair of math expressions that
 * turn raw readings into displayed values and back, two thresholds, a fixed set of per-output
 * settings and recent measures. Raw integers go through getCalculatedValue, which applies the
 * forward expression and then a locale-dependent unit conversion. They come back through
 * calculateRawValue, which undoes the conversion and applies the reverse expression.
 * Integer.MAX_VALUE and THRESHOLD_DEFAULT act as paired "no value" markers on the two sides. State
 * moves in and out through a full JSON layout (jsonEncode/jsonDecode), a leaner IJC layout keyed
 * by the WEB constants, Parcel, and several partial copy methods. Alert settings are stored on
 * every output but read from the first output holding a set value and written to all outputs.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

public class Input implements Parcelable
{
    /**
     * Marks a raw value as absent. getCalculatedValue maps it to THRESHOLD_DEFAULT, and
     * calculateRawValue maps THRESHOLD_DEFAULT back to it.
     */
    public static final int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;
    /**
     * Equal to (double) Integer.MAX_VALUE, so it pairs with RAW_VALUE_DEFAULT. A threshold holding
     * it counts as unset, and jsonIJCEncode sends it as JSON null.
     */
    public static final double THRESHOLD_DEFAULT = 2147483647.0;

    /**
     * The same label in each supported language. checkTrads tests whether mName starts with any
     * entry, so a name created under another language can be rewritten with the current
     * translation.
     */
    private static String[] flowMeter_trads =
    {
        "Flowmeter",
        "Mjerač protoka",
        "Průtokoměr",
        "Débitmètre",
        "Durchflussmesser",
        "Μετρητής ροής",
        "Fogyasztásmérő",
        "Misuratore di flusso",
        "Przepływomierz",
        "Caudalímetro",
        "Debitmetru",
        "Medidor de corriente",
        "Akış ölçer"
    };

    /**
     * Checked only after no flowmeter prefix has matched.
     */
    private static String[] rainSensor_trads =
    {
        "Rain Sensor",
        "Senzor za kišu",
        "Dešťový senzor",
        "Capteur de pluie",
        "Regensensor",
        "Αισθητήρας βροχής",
        "Esőérzékelő",
        "Sensore pioggia",
        "Czujnik deszczu",
        "Sensor de chuva",
        "Senzor de ploaie",
        "Sensor de lluvia",
        "Yağmur Sensörü"
    };

    /**
     * Checked last. An entry appears twice, which only repeats a comparison, since the first match
     * returns.
     */
    private static String[] undefined_trads =
    {
        "Undefined",
        "Nedefiniran",
        "Nedefinováno",
        "Indéfini",
        "Nicht definiert",
        "Απροσδιόριστος",
        "Határozatlan",
        "Non definito",
        "Niezdefiniowany",
        "Indefinido",
        "Nedefinit",
        "Indefinido",
        "Tanımsız"
    };

    /**
     * Sensor kinds with the integer codes used in JSON and Parcel. The codes are not contiguous,
     * so fromIntValue searches by value rather than by ordinal, and gaps such as 13 to 15 decode
     * to undefined.
     */
    public enum SensorType
    {
        undefined(0),
        flowmeter(1),
        rainSensor(2),
        moistureSensor_passive(3),
        thermometer_analog(4),
        thermometer_PT100(5),
        pHSensor(6),
        redoxSensor(7),
        pressureSensor(8),
        conductivitySensor(9),
        anemometer_pulse(10),
        anemometer_threshold(11),
        moistureSensor_active(12),
        shutter_NO(16),
        shutter_NC(17),
        flowswitch_NO(18),
        flowswitch_NC(19),
        thermometer_PT100_external(133);

        private int intValue;
        SensorType(int intValue)
        {
            this.intValue = intValue;
        }

        public int getIntValue()
        {
            return this.intValue;
        }

        /**
         * Returns the long localized description, or an empty string for undefined. Several codes
         * share one text; for example both moisture sensors give the moistureSensor string. Every
         * non-empty case reads a resource through App.getInstance(), so the application instance
         * must exist when this is called.
         */
        @Override
        public String toString()
        {
            String descAttr = "";
            switch (this)
            {
                case undefined:
                {
                    descAttr = "";
                }
                break;
                case flowmeter:
                {
                    descAttr = App.getInstance().getString(R.string.flowMeter);
                }
                break;
                case rainSensor:
                {
                    descAttr = App.getInstance().getString(R.string.rainSensor);
                }
                break;
                case moistureSensor_passive:
                case moistureSensor_active:
                {
                    descAttr = App.getInstance().getString(R.string.moistureSensor);
                }
                break;
                case thermometer_analog:
                case thermometer_PT100:
                {
                    descAttr = App.getInstance().getString(R.string.temperatureProbe);
                }
                break;
                case thermometer_PT100_external:
                {
                    descAttr = App.getInstance().getString(R.string.analyzerTemperature);
                }
                break;
                case pHSensor:
                {
                    descAttr = App.getInstance().getString(R.string.pHMeter);
                }
                break;
                case redoxSensor:
                {
                    descAttr = App.getInstance().getString(R.string.redoxSensor);
                }
                break;
                case pressureSensor:
                {
                    descAttr = App.getInstance().getString(R.string.pressureSensor);
                }
                break;
                case conductivitySensor:
                {
                    descAttr = App.getInstance().getString(R.string.conductivitySensor);
                }
                break;
                case anemometer_pulse:
                case anemometer_threshold:
                {
                    descAttr = App.getInstance().getString(R.string.anemometer);
                }
                break;
                case shutter_NO:
                {
                    descAttr = App.getInstance().getString(R.string.normallyOpenedShutter);
                }
                break;
                case shutter_NC:
                {
                    descAttr = App.getInstance().getString(R.string.normallyClosedShutter);
                }
                break;
                case flowswitch_NO:
                {
                    descAttr = App.getInstance().getString(R.string.normallyOpened);
                }
                break;
                case flowswitch_NC:
                {
                    descAttr = App.getInstance().getString(R.string.normallyClosed);
                }
                break;
            }
            return descAttr;
        }

        /**
         * Returns a string resource id, not text. Unlike toString, the two thermometers get
         * different labels: air for analog, water for PT100. Every type without a case falls back
         * to R.string.undefined: the active moisture sensor, both anemometers, both flow switches
         * and the external PT100.
         */
        public int getLabel()
        {
            int labelResId = R.string.undefined;
            switch (this)
            {
                case flowmeter:
                {
                    labelResId = R.string.flowMeter;
                }
                break;
                case rainSensor:
                {
                    labelResId = R.string.rainSensor;
                }
                break;
                case moistureSensor_passive:
                {
                    labelResId = R.string.moistureSensor;
                }
                break;
                case thermometer_analog:
                {
                    labelResId = R.string.airTemperature;
                }
                break;
                case thermometer_PT100:
                {
                    labelResId = R.string.waterTemperature;
                }
                break;
                case pHSensor:
                {
                    labelResId = R.string.pH;
                }
                break;
                case redoxSensor:
                {
                    labelResId = R.string.redox;
                }
                break;
                case pressureSensor:
                {
                    labelResId = R.string.pressure;
                }
                break;
                case conductivitySensor:
                {
                    labelResId = R.string.conductivity;
                }
                break;
                case shutter_NO:
                case shutter_NC:
                {
                    labelResId = R.string.shutter;
                }
                break;
            }
            return  labelResId;
        }

        /**
         * Linear scan over values(). Any unknown code, negatives included, yields undefined
         * instead of throwing, which keeps the decoders tolerant of unexpected codes.
         */
        public static SensorType fromIntValue(int intValue)
        {
            SensorType[] values = SensorType.values();
            for (SensorType sensortype : values)
            {
                if (sensortype.getIntValue() == intValue)
                {
                    return sensortype;
                }
            }
            return undefined;
        }

        /**
         * Returns a drawable resource id. Undefined and both shutters reach the default branch and
         * give 0, which callers should treat as no image.
         */
        public int getTypePicto()
        {
            int pictoResId = 0;
            switch (this)
            {
                case flowmeter:
                {
                    pictoResId = R.drawable.flowmeter_picto;
                }
                break;
                case rainSensor:
                {
                    pictoResId = R.drawable.rain_sensor_picto;
                }
                break;
                case moistureSensor_passive:
                case moistureSensor_active:
                {
                    pictoResId = R.drawable.moisture_sensor_picto;
                }
                break;
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                {
                    pictoResId = R.drawable.thermometer_picto;
                }
                break;
                case pHSensor:
                {
                    pictoResId = R.drawable.phmeter_picto;
                }
                break;
                case redoxSensor:
                {
                    pictoResId = R.drawable.redox_sensor_picto;
                }
                break;
                case pressureSensor:
                {
                    pictoResId = R.drawable.pressure_sensor_picto;
                }
                break;
                case conductivitySensor:
                {
                    pictoResId = R.drawable.conductivity_sensor_picto;
                }
                break;
                case anemometer_pulse:
                case anemometer_threshold:
                {
                    pictoResId = R.drawable.anemometer_picto;
                }
                break;
                case flowswitch_NO:
                case flowswitch_NC:
                {
                    pictoResId = R.drawable.mpc_picto;
                }
                break;
                default:
                {
                    pictoResId = 0;
                }
                break;
            }

            return pictoResId;
        }

        /**
         * Tick-or-cross charts serve the on/off sensors (rain, shutters, flow switches) and bars
         * serve the flowmeter. Every other type, undefined included, ends with lineChart, either
         * from a case or from the initial value.
         */
        public ChartType getChartType()
        {
            ChartType chartType = ChartType.lineChart;
            switch (this)
            {
                case flowmeter:
                {
                    chartType = ChartType.barChart;
                }
                break;
                case rainSensor:
                case shutter_NO:
                case shutter_NC:
                case flowswitch_NO:
                case flowswitch_NC:
                {
                    chartType = ChartType.torChart;
                }
                break;
                case moistureSensor_passive:
                case moistureSensor_active:
                {
                    chartType = ChartType.lineChart;
                }
                break;
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                {
                    chartType = ChartType.lineChart;
                }
                break;
                case pHSensor:
                {
                    chartType = ChartType.lineChart;
                }
                break;
                case redoxSensor:
                {
                    chartType = ChartType.lineChart;
                }
                break;
                case pressureSensor:
                {
                    chartType = ChartType.lineChart;
                }
                break;
                case conductivitySensor:
                {
                    chartType = ChartType.lineChart;
                }
                break;
                case anemometer_pulse:
                case anemometer_threshold:
                {
                    chartType = ChartType.lineChart;
                }
                break;
            }
            return chartType;
        }

        /**
         * Returns a new list of the sensor types offered for a generation code, in insertion
         * order. For example, codes 116 and 124 give five entries starting with flowmeter. Any
         * code not listed gives an empty list.
         */
        public static ArrayList<SensorType> getSupportedSensorTypes(int generation)
        {
            ArrayList<SensorType> sensorList = new ArrayList<SensorType>();

            switch (generation)
            {
                case 117:
                case 126:
                {
                    sensorList.add(flowmeter);
                }
                break;

                case 26:
                case 38:
                case 46:
                case 162:
                case 178:
                case 214:
                case 222:
                {
                    sensorList.add(flowmeter);
                    sensorList.add(rainSensor);
                }
                break;

                case 116:
                case 124:
                {
                    sensorList.add(flowmeter);
                    sensorList.add(rainSensor);
                    sensorList.add(moistureSensor_passive);
                    sensorList.add(thermometer_analog);
                    sensorList.add(anemometer_pulse);
                }
                break;
            }
            return sensorList;
        }

        /**
         * Two-level lookup, first by model and then by configuration byte. An unknown model or
         * configuration gives an empty list. Example: model 47 with configuration 0x04 gives
         * flowswitch_NC, flowswitch_NO and pressureSensor, while model 25 with the same
         * configuration gives only the first two.
         */
        public static ArrayList<SensorType> getSupportedSensorTypes(int model, int configuration)
        {
            ArrayList<SensorType> sensorList = new ArrayList<SensorType>();

            switch(model)
            {
                case 21:
                case 48:
                {
                    switch (configuration)
                    {
                        case 0x00:
                        {
                            sensorList.add(thermometer_PT100);
                            sensorList.add(thermometer_PT100_external);
                        }
                        break;
                        case 0x01:
                        {
                            sensorList.add(shutter_NO);
                            sensorList.add(shutter_NC);
                        }
                        break;
                    }
                }
                break;

                case 25:
                case 47:
                case 55:
                case 148:
                {
                    switch (configuration)
                    {
                        case 0x00:
                        {
                            sensorList.add(thermometer_PT100);
                        }
                        break;
                        case 0x01:
                        {
                            sensorList.add(pHSensor);
                        }
                        break;
                        case 0x02:
                        {
                            sensorList.add(redoxSensor);
                        }
                        break;
                        case 0x04:
                        {
                            sensorList.add(flowswitch_NC);
                            sensorList.add(flowswitch_NO);

                            // Within this model group, only model 47 adds the pressure sensor, and
                            // only under configuration 0x04.
                            if (model == 47) {
                                sensorList.add(pressureSensor);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            return sensorList;
        }

        /**
         * Returns true for every sensor type, so a caller branching on it always takes the
         * classic-threshold path.
         */
        public boolean usesClassicThresholds()
        {
            return true;
        }
    }

    // Unit Locale for temperature and volume units (Fahrenheit VS Celsius, Liter VS Gallon)
    public enum UnitLocale
    {
        Metric,
        Imperial;

        /**
         * Get the default unit locale, currently taken from the locale default
         */
        public static UnitLocale getDefault() {
            // Reads Locale.getDefault() on every call, so a locale change takes effect at the next
            // display or conversion without any restart of this class.
            return getFrom(Locale.getDefault());
        }

        /**
         * Compares the upper-cased country code of the locale with three codes, and only those
         * give Imperial. Any other code gives Metric, including an empty country.
         */
        public static UnitLocale getFrom(Locale currentLocale) {
            String currentISO3Country = currentLocale.getCountry().toUpperCase();

            if ("US".equals(currentISO3Country))
            {
                return UnitLocale.Imperial;
            }
            else if ("LR".equals(currentISO3Country)) // Liberian locale
            {
                return UnitLocale.Imperial;
            }
            else if ("MM".equals(currentISO3Country)) // Myanmarian locale
            {
                return UnitLocale.Imperial;
            }

            return UnitLocale.Metric;
        }
    }

    /**
     * Units with their integer codes for JSON and Parcel. toString, getChartLabel and both
     * conversion methods depend on the current default locale through UnitLocale, so the same
     * stored unit can display and convert differently from one device to another.
     */
    public enum SensorUnit {

        undefined(0),
        liter(1),
        degreeCelsius(2),
        degreeFahrenheit(3),
        pH(4),
        redox(5),
        bar(6),
        psi(7),
        cubicmeter(8),
        milliSiemens(9),
        volumetricWaterContent(10),
        kilometerPerHour(11),
        kiloPascal(12);

        private int intValue;
        SensorUnit(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return this.intValue;
        }

        /**
         * Liter and both temperature units take their symbol from the device locale, not from the
         * stored unit. degreeCelsius shows the Fahrenheit symbol on Imperial devices, and
         * degreeFahrenheit shows the Celsius symbol on Metric ones. This matches what
         * applyUnitSystemConversionIfNeeded does to the value. pH has no case and returns an empty
         * string.
         */
        @Override
        public String toString() {

            String descAttr = "";
            switch (this) {
                case undefined: {
                    descAttr = "";
                }
                break;
                case liter: {
                    // Liters are shown as gallons on Imperial devices, consistent with the factor
                    // applied in applyUnitSystemConversionIfNeeded.
                    if ( UnitLocale.getDefault().equals(UnitLocale.Imperial) )
                    {
                        descAttr = App.getInstance().getString(R.string.compactGallon);
                    }
                    else
                    {
                        descAttr = App.getInstance().getString(R.string.compactLiter);
                    }
                }
                break;
                case degreeCelsius: {

                    if ( UnitLocale.getDefault().equals(UnitLocale.Imperial) )
                    {
                        descAttr = App.getInstance().getString(R.string.compactFahrenheitDegree);
                    }
                    else
                    {
                        descAttr = App.getInstance().getString(R.string.compactCelsiusDegree);
                    }
                }
                break;
                case degreeFahrenheit: {
                    if ( UnitLocale.getDefault().equals(UnitLocale.Imperial) )
                    {
                        descAttr = App.getInstance().getString(R.string.compactFahrenheitDegree);
                    }
                    else
                    {
                        descAttr = App.getInstance().getString(R.string.compactCelsiusDegree);
                    }
                }
                break;
                case redox: {
                    descAttr = App.getInstance().getString(R.string.compactMilliVolt);
                }
                break;
                case bar: {
                    descAttr = App.getInstance().getString(R.string.compactBar);
                }
                break;
                case psi: {
                    descAttr = App.getInstance().getString(R.string.psi);
                }
                break;
                case cubicmeter: {
                    descAttr = App.getInstance().getString(R.string.compactCubicMeter);
                }
                break;
                case milliSiemens: {
                    descAttr = App.getInstance().getString(R.string.compactMilliSiemens);
                }
                break;
                case volumetricWaterContent:
                {
                    descAttr = App.getInstance().getString(R.string.compactPercentage);
                }
                break;
                case kilometerPerHour:
                {
                    descAttr = App.getInstance().getString(R.string.compactKilometerPerHour);
                }
                break;
                case kiloPascal:
                {
                    descAttr = App.getInstance().getString(R.string.compactKiloPascal);
                }
                break;
            }
            return descAttr;
        }

        /**
         * Unknown codes fall back to undefined, as in SensorType.fromIntValue.
         */
        public static SensorUnit fromIntValue(int intValue) {

            SensorUnit[] values = SensorUnit.values();
            for (SensorUnit item : values) {
                if (item.getIntValue() == intValue) {
                    return item;
                }
            }
            return undefined;
        }

        /**
         * Builds a quantity label followed by the unit symbol in parentheses. Units with a symbol
         * but no quantity case, such as kilometerPerHour and kiloPascal, produce only a space and
         * the parenthesised symbol. pH and undefined have neither and give an empty string.
         */
        public String getChartLabel()
        {
            String descAttr = "";
            switch (this) {
                case undefined: {
                    descAttr = "";
                }
                break;
                case liter: {
                    descAttr += App.getInstance().getString(R.string.volume);
                }
                break;
                case degreeCelsius: {
                    descAttr += App.getInstance().getString(R.string.temperature);
                }
                break;
                case degreeFahrenheit: {
                    descAttr += App.getInstance().getString(R.string.temperature);
                }
                break;
                case redox: {
                    descAttr += App.getInstance().getString(R.string.redox);
                }
                break;
                case bar: {
                    descAttr += App.getInstance().getString(R.string.pressure);
                }
                break;
                case psi: {
                    descAttr += App.getInstance().getString(R.string.pressure);
                }
                break;
                case cubicmeter: {
                    descAttr += App.getInstance().getString(R.string.volume);
                }
                break;
                case milliSiemens: {
                    descAttr += App.getInstance().getString(R.string.conductivity);
                }
                break;
                case volumetricWaterContent:
                {
                    descAttr += App.getInstance().getString(R.string.moisture);
                }
                break;
            }

            // The suffix is skipped when the symbol is empty, so no empty parentheses appear.
            // toString is called twice here and reads the locale each time.
            if ( !this.toString().isEmpty() ) {
                descAttr += " (" + this.toString() + ")";
            }

            return descAttr;
        }

        /**
         * Display precision: 0 decimals for the moisture percentage, for speed and for undefined,
         * 1 for every other unit.
         */
        public int getNumberOfDecimals()
        {
            int numberOfDecimals = 1;

            switch (this)
            {
                case volumetricWaterContent:
                case kilometerPerHour:
                case undefined:
                {
                    numberOfDecimals = 0;
                }
                break;
                default:
                {
                    numberOfDecimals = 1;
                }
                break;
            }

            return numberOfDecimals;
        }

        /**
         * Turns a value produced by the forward expression, taken as metric, into the unit shown
         * on this device. On Imperial devices, liters become US gallons (100 gives about 26.42)
         * and Celsius becomes Fahrenheit (25 gives 77). On Metric devices, a degreeFahrenheit
         * value becomes Celsius (77 gives 25). Every other pairing passes through unchanged,
         * including degreeFahrenheit on Imperial and degreeCelsius on Metric.
         */
        public double applyUnitSystemConversionIfNeeded(double calculatedValueFromMetricSystem)
        {
            double valueToReturn = calculatedValueFromMetricSystem;
            if ( UnitLocale.getDefault().equals(UnitLocale.Imperial) )
            {
                switch (this)
                {
                    case liter:
                    {
                        valueToReturn = calculatedValueFromMetricSystem * 0.26417205235815;
                    }
                    break;
                    case degreeCelsius:
                    {
                        valueToReturn = (calculatedValueFromMetricSystem * 1.8 + 32); // Temperature, °C to °F: C * 9/5 + 32
                    }
                    break;
                }
            }
            else
            {
                switch (this)
                {
                    case degreeFahrenheit:
                    {
                        valueToReturn = ((calculatedValueFromMetricSystem - 32) / 1.8);   // Temperature, °F to °C: (F - 32) * 5/9
                    }
                    break;
                }
            }
            return  valueToReturn;
        }

        /**
         * Inverse of applyUnitSystemConversionIfNeeded for the same locale, applied before the
         * reverse expression. On Imperial, about 26.417 gallons give back 100 liters and 77 gives
         * back 25 for degreeCelsius. On Metric, a displayed 25 for degreeFahrenheit gives 77. The
         * two methods must stay paired, or values written back as raw numbers will drift.
         */
        public double revertUnitSystemConversionIfNeeded(double calculatedValueFromMetricSystem)
        {
            double valueToReturn = calculatedValueFromMetricSystem;
            if ( UnitLocale.getDefault().equals(UnitLocale.Imperial) )
            {
                switch (this)
                {
                    case liter:
                    {
                        valueToReturn = calculatedValueFromMetricSystem / 0.26417205235815;
                    }
                    break;
                    case degreeCelsius:
                    {
                        valueToReturn = (calculatedValueFromMetricSystem - 32) / 1.8; // Temperature, °F to °C: (F - 32) * 5/9
                    }
                    break;
                }
            }
            else
            {
                switch (this)
                {
                    case degreeFahrenheit:
                    {
                        valueToReturn = ((calculatedValueFromMetricSystem * 1.8) + 32);   // Temperature, °C to °F: C * 9/5 + 32
                    }
                    break;
                }
            }
            return  valueToReturn;
        }
    }

    /**
     * Chart style chosen per sensor type by SensorType.getChartType. Each constant stores an
     * integer code.
     */
    static public enum ChartType
    {
        lineChart(1),
        barChart(2),
        torChart(3);  // Tick or cross
        private int intValue;
        ChartType(int intValue)
        {
            this.intValue = intValue;
        }
    }

    /**
     * Keys of the full layout written by jsonEncode and read by jsonDecode. Several share their
     * text with the WEB keys below. The full layout also uses the WEB keys for thresholds, id,
     * calibration date and pool pressure variables.
     */
    public static final String JSON_CTES_INPUT_NAME = "name";
    public static final String JSON_CTES_INPUT_TYPE = "type";
    public static final String JSON_CTES_INPUT_UNIT_TYPE = "unit";
    public static final String JSON_CTES_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_INPUT_FUNCTION = "expression";
    public static final String JSON_CTES_INPUT_CURRENT_VALUE = "currentValue";
    public static final String JSON_CTES_INPUT_LAST_MEASURE_DATE = "lastMeasureDate";
    public static final String JSON_CTES_INPUT_FUNCTION_REVERSE = "expressionInverse";

    public static final String JSON_CTES_INPUT_DATA_COLLECTION = "dataCollection";
    public static final String JSON_CTES_OUTPUTS_SETTINGS = "outputsSettings";

    /**
     * Empty until decoded or set. resetAll leaves it unchanged, and jsonIJCEncode omits it while
     * it is empty.
     */
    private String mId;
    private SensorType mType;
    private SensorUnit mUnitType;
    private int mInterval;
    /**
     * Forward expression in the variable x that turns a raw reading into a metric value. "x" is
     * the identity and the reset value.
     */
    private String mFunction;
    /**
     * Inverse expression used by calculateRawValue. It must undo mFunction, e.g. "x*10" for
     * "x/10", or values written back as raw numbers will not round-trip.
     */
    private String mReverseFunction;
    /**
     * Both thresholds hold THRESHOLD_DEFAULT while unset.
     */
    private double mHighThreshold;
    private double mLowThreshold;
    /**
     * Per-output settings, indexed by output number. The public constructor creates 12 entries.
     * Most loops in this class use this array's length, so replacing it through
     * setInputsOutputSettings or the Parcel constructor changes how many outputs are read and
     * written.
     */
    private InputOutputSettings[] inputOutputsSettings;
    private String mName;
    private ArrayList<InputMeasure> mDataCollection;

    /**
     * Latest raw reading, RAW_VALUE_DEFAULT when there is none. jsonIJCDecode derives it from the
     * displayed last value through calculateRawValue.
     */
    private int currentRawValue;
    private String lastMeasureDate;

    public  String lastCalibratedAt;

    public static final String JSON_CTES_WEB_LAST_CALIBRATED_AT = "lastCalibratedAt";
    public static final String JSON_CTES_WEB_ID = "id";
    public static final String JSON_CTES_WEB_INPUT_NAME = "name";
    public static final String JSON_CTES_WEB_INPUT_TYPE = "type";
    public static final String JSON_CTES_WEB_INPUT_UNIT_TYPE = "unit";
    public static final String JSON_CTES_WEB_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_WEB_INPUT_FUNCTION = "expression";
    public static final String JSON_CTES_WEB_INPUT_FUNCTION_REVERSE = "expressionInverse";
    public static final String JSON_CTES_WEB_INPUT_LOWTHRESHOLD = "lowThreshold";
    public static final String JSON_CTES_WEB_INPUT_HIGHTHRESHOLD = "highThreshold";
    public static final String JSON_CTES_WEB_OUTPUTS_SETTINGS = "settings";
    public static final String JSON_CTES_WEB_LAST_VALUE = "lastValue";
    public static final String JSON_CTES_WEB_UPDATED_AT = "realyUpdatedAt";
    public static final String JSON_CTES_WEB_SENT_AT = "sentAt";

    public static final String JSON_CTES_INPUT_POOL_PRESSURE_ALERTS_VARIABLES = "poolPressureAlertsVariables";
    public static final String JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES = "poolPressureAlertsVariables";

    /**
     * Passed through without interpretation. Both encoders write it only when it has at least one
     * key, and resetAll replaces it with an empty object.
     */
    private JSONObject poolPressureAlertsVariablesJson;

    public Input()
    {
        this.mId = "";

        // Fixed at 12 outputs for inputs built with this constructor.
        this.inputOutputsSettings = new InputOutputSettings[12];
        for (int i = 0; i < inputOutputsSettings.length; i++)
        {
            // Must create all objects to continue parsing
            InputOutputSettings inputOutputSettings = new InputOutputSettings();
            this.inputOutputsSettings[i] = inputOutputSettings;
        }

        // Must run after the array is filled, because resetAll calls resetAll on every element and
        // would throw on a null slot.
        resetAll();
    }

    public String getId()                               { return mId; }
    public void setId(String id)                        { mId = id; }

    public SensorType getType()                         { return mType; }
    public void setType(SensorType type)                { mType = type; }

    public SensorUnit getUnitType()                     { return mUnitType; }
    public void setUnitType(SensorUnit unitType) {
        mUnitType = unitType;
    }

    public int getInterval()                            { return mInterval; }
    public void setInterval(int interval)               { mInterval = interval; }

    public String getFunction()                              { return mFunction; }

    /**
     * Extracts the divisor from an expression of the form "...x/N" after removing spaces. For
     * example, "x / 10" gives 10.0 and "2*x/4" gives 4.0. Empty or identity expressions give 1.0.
     * Anything whose text after "x/" is not a plain number also falls back to 1.0 through the
     * caught exception. For "x*2", indexOf returns -1, the substring starts at index 1, and "*2"
     * fails to parse.
     */
    public double parseFactorFromFunction() {
        String strippedFunction = this.mFunction.replace(" ", "");
        if ( strippedFunction.isEmpty() )
        {
            return 1.0;
        }
        else if ( strippedFunction.equals("x") )
        {
            return 1.0;
        }
        else
        {
            try {
                String sub = strippedFunction.substring(strippedFunction.indexOf("x/") + "x/".length(), strippedFunction.length());
                return Double.parseDouble(sub);
            } catch (Exception ignored) {}
        }
        return 1.0;
    }

    /**
     * Stores an empty expression as "x", so getCalculatedValue has the identity to evaluate. The
     * argument must be non-null, because isEmpty is called on it. The JSON decoders assign the
     * field directly and bypass this rule.
     */
    public void setFunction(String function)                 {
        this.mFunction = function;
        if ( mFunction.isEmpty() )
        {
            mFunction = "x";
        }
    }

    public String getReverseFunction()                              { return mReverseFunction; }
    /**
     * Same empty-to-identity rule as setFunction, applied to the inverse expression.
     */
    public void setReverseFunction(String function)                 {
        this.mReverseFunction = function;
        if ( mReverseFunction.isEmpty() )
        {
            mReverseFunction = "x";
        }
    }

    public double getHighThreshold()                           { return mHighThreshold; }
    public void setHighThreshold(double highThreshold)         { mHighThreshold = highThreshold; }

    public double getLowThreshold()                            { return mLowThreshold; }
    public void setLowThreshold(double lowThreshold)           { mLowThreshold = lowThreshold; }

    /**
     * outputNumber must lie between 0 and the array length minus one; any other number throws
     * ArrayIndexOutOfBoundsException.
     */
    public InputOutputSettings getInputOutputsSettings(int outputNumber)             { return inputOutputsSettings[outputNumber]; }
    public void setInputOutputSettings(int outputNumber, InputOutputSettings inputOutputSettings) { this.inputOutputsSettings[outputNumber] = inputOutputSettings; }

    /**
     * Returns the array this input holds, so changes to its elements change this input.
     */
    public InputOutputSettings[] getInputsOutputsSettings()                                   { return inputOutputsSettings; }
    public void setInputsOutputSettings(InputOutputSettings[] inputOutputsSettings) { this.inputOutputsSettings = inputOutputsSettings; }

    public ArrayList<InputMeasure> getDataCollection()                                 { return this.mDataCollection; }
    public void setDataCollection(ArrayList<InputMeasure> dataCollection) { this.mDataCollection = dataCollection; }

    public JSONObject getPoolPressureAlertsVariablesJson() { return poolPressureAlertsVariablesJson; }

    public void setPoolPressureAlertsVariablesJson(JSONObject poolPressureAlertsVariablesJson) { this.poolPressureAlertsVariablesJson = poolPressureAlertsVariablesJson; }

    /**
     * Restores every configuration and status field to its unset value and resets each output's
     * settings in place, keeping the same array. mId and lastCalibratedAt are left as they are, so
     * an input reset this way keeps its identity. Every array slot must be non-null.
     */
    public void resetAll()
    {
        mName = "";
        mType = SensorType.undefined;
        mUnitType = SensorUnit.undefined;
        mInterval = 0;
        mFunction = "x";
        mReverseFunction = "x";
        mLowThreshold = THRESHOLD_DEFAULT;
        mHighThreshold = THRESHOLD_DEFAULT;
        // A new list rather than a clear(), so a list previously returned by getDataCollection
        // keeps its contents.
        mDataCollection = new ArrayList<>();

        for (int i = 0; i < inputOutputsSettings.length; i++)
        {
            inputOutputsSettings[i].resetAll();
        }

        currentRawValue = RAW_VALUE_DEFAULT;
        lastMeasureDate = "";

        poolPressureAlertsVariablesJson = new JSONObject();
    }

    /**
     * The type alone decides. A decode that yields an unknown type code makes the input count as
     * reset even when other fields are filled.
     */
    public boolean isReset() { return mType == SensorType.undefined; }

    /**
     * Rewrites only the leading part of mName and stops at the first matching prefix, checking
     * flowmeter labels, then rain sensor labels, then undefined labels. Example: a name made of
     * another language's flowmeter label followed by " 3" becomes the current flowMeter string
     * followed by " 3".
     */
    private void checkTrads()
    {
        // Names may have been created in another supported language, so replace the
        // localized prefix with the current translation
        for ( String localizedTrad : flowMeter_trads)
        {
            if ( mName.startsWith(localizedTrad) )
            {
                mName = mName.replaceFirst(localizedTrad, App.getInstance().getString(R.string.flowMeter));
                return;
            }
        }

        for ( String localizedTrad : rainSensor_trads)
        {
            if ( mName.startsWith(localizedTrad) )
            {
                mName = mName.replaceFirst(localizedTrad, App.getInstance().getString(R.string.rainSensor));
                return;
            }
        }

        for ( String localizedTrad : undefined_trads)
        {
            if ( mName.startsWith(localizedTrad) )
            {
                mName = mName.replaceFirst(localizedTrad, App.getInstance().getString(R.string.undefined));
                return;
            }
        }
    }

    /**
     * Reading the name has a side effect: checkTrads may rewrite mName before it is returned, and
     * later comparisons such as isDifferent see the rewritten value.
     */
    public String getName()                             {
        checkTrads();
        return mName;
    }
    public void setName(String name)                    {
        mName = name;
    }

    public void setCurrentRawValue(int currentValue) { this.currentRawValue = currentValue; }

    public int getCurrentRawValue() { return this.currentRawValue; }

    public String getLastCalibratedAt() { return this.lastCalibratedAt; }

    public void setLastCalibratedAt(String lastCalibratedAt) { this.lastCalibratedAt = lastCalibratedAt; }

    public String getLastMeasureDate() { return this.lastMeasureDate; }

    public void setLastMeasureDate(String lastMeasureDate) { this.lastMeasureDate = lastMeasureDate; }


    /**
     * Gives THRESHOLD_DEFAULT while no reading is stored, because the raw value is then
     * RAW_VALUE_DEFAULT.
     */
    public double getCalculatedCurrentValue()
    {
        return getCalculatedValue(this.getCurrentRawValue());
    }

    /**
     * Copies configuration, thresholds, calibration date and current status into inputOut, and
     * each output's settings through that output's copyFieldsTo. mId and the data collection are
     * not copied. The expressions go through the setters, so an empty one arrives as "x". The pool
     * pressure object is assigned by reference, so both inputs share it afterwards. inputOut's
     * settings array must be at least as long as this one.
     */
    public void copyFieldsTo(Input inputOut)
    {
        inputOut.mName = this.mName;
        inputOut.mType = this.mType;
        inputOut.mUnitType = this.mUnitType;
        inputOut.mInterval = this.mInterval;
        inputOut.setFunction(this.mFunction);
        inputOut.setReverseFunction(this.mReverseFunction);
        inputOut.mLowThreshold = this.mLowThreshold;
        inputOut.mHighThreshold = this.mHighThreshold;
        inputOut.lastCalibratedAt = this.lastCalibratedAt;

        for (int i = 0; i < inputOutputsSettings.length; i++)
        {
            this.inputOutputsSettings[i].copyFieldsTo(inputOut.inputOutputsSettings[i]);
        }

        inputOut.currentRawValue = this.currentRawValue;
        inputOut.lastMeasureDate = this.lastMeasureDate;

        inputOut.poolPressureAlertsVariablesJson = this.poolPressureAlertsVariablesJson;
    }

    /**
     * Copies only runtime state: each output's status plus the current raw reading and its date.
     * Configuration in inputOut stays as it was.
     */
    public void copyStatusTo(Input inputOut)
    {
        for (int i = 0; i < inputOutputsSettings.length; i++)
        {
            this.inputOutputsSettings[i].copyStatusTo(inputOut.inputOutputsSettings[i]);
        }

        inputOut.currentRawValue = this.currentRawValue;
        inputOut.lastMeasureDate = this.lastMeasureDate;
    }

    /**
     * Like copyFieldsTo but limited to configuration. Thresholds, calibration date, current
     * reading and the pool pressure object stay as they are in inputOut.
     */
    public void copyConfigurationFieldsTo(Input inputOut)
    {
        inputOut.mName = this.mName;
        inputOut.mType = this.mType;
        inputOut.mUnitType = this.mUnitType;
        inputOut.mInterval = this.mInterval;
        inputOut.setFunction(this.mFunction);
        inputOut.setReverseFunction(this.mReverseFunction);

        for (int i = 0; i < inputOutputsSettings.length; i++)
        {
            this.inputOutputsSettings[i].copyFieldsTo(inputOut.inputOutputsSettings[i]);
        }
    }

    /**
     * Compares the configuration fields first, using exact equality on the double thresholds, and
     * only then walks the per-output settings. The walk stops at the first difference or at the
     * end of the shorter array. mId, the current reading, the calibration date and the data
     * collection are not compared. Names are compared as stored, without the translation rewrite
     * done by getName.
     */
    public boolean isDifferent(Input inputIn)
    {
        // If any config differs
        if ( inputIn.mType != this.mType || inputIn.mUnitType != this.mUnitType || inputIn.mInterval != this.mInterval || !inputIn.mFunction.equals(this.mFunction) || !inputIn.mReverseFunction.equals(this.mReverseFunction) || !inputIn.mName.equals(this.mName) || inputIn.mLowThreshold != this.mLowThreshold || inputIn.mHighThreshold != this.mHighThreshold)
        {
            return true;
        }
        else
        {
            boolean isInputSettingsDifferent = false;
            // Then iter each InputOutputSettings to find if one is different
            for (int i = 0; i < inputOutputsSettings.length; i++)
            {
                // With a shorter settings array in inputIn, only the outputs both inputs hold are
                // compared.
                if ( inputIn.inputOutputsSettings.length <= i )
                {
                    break;
                }

                // Calls isDifferent on the other input's settings, with this input's settings as
                // the argument.
                isInputSettingsDifferent = inputIn.inputOutputsSettings[i].isDifferent(this.inputOutputsSettings[i]);
                if ( isInputSettingsDifferent )
                {
                    break;
                }
            }
            return isInputSettingsDifferent;
        }
    }

    /**
     * A narrower check covering only type, interval and name. Unit, expressions, thresholds and
     * outputs are ignored.
     */
    public boolean isConfigurationDifferent(Input inputIn)
    {
        // If any config differs
        if ( inputIn.mType != this.mType || inputIn.mInterval != this.mInterval|| !inputIn.mName.equals(this.mName) )
        {
            return true;
        }
        else
        {
            return  false;
        }
    }

    /**
     * Copies name, type, interval and every output's settings. Unlike copyConfigurationFieldsTo,
     * it leaves the unit and both expressions of inputOut unchanged.
     */
    public void copyConfigurationTo(Input inputOut)
    {
        inputOut.mName = this.mName;
        inputOut.mType = this.mType;
        inputOut.mInterval = this.mInterval;

        for (int i = 0; i < inputOutputsSettings.length; i++)
        {
            this.inputOutputsSettings[i].copyFieldsTo(inputOut.inputOutputsSettings[i]);
        }
    }

    /**
     * Writes the full layout, including the current raw value and every stored measure. A
     * JSONException skips the remaining puts, and the object built so far is still returned.
     */
    public JSONObject jsonEncode()
    {
        JSONObject objectOut = new JSONObject();

        try {
            objectOut.put(JSON_CTES_INPUT_NAME, mName);
            // Enum fields are written as their integer codes, which the decoders turn back into
            // constants with fromIntValue.
            objectOut.put(JSON_CTES_INPUT_TYPE, mType.getIntValue());
            objectOut.put(JSON_CTES_INPUT_UNIT_TYPE, mUnitType.getIntValue());

            objectOut.put(JSON_CTES_INPUT_INTERVAL, mInterval);
            objectOut.put(JSON_CTES_INPUT_FUNCTION, mFunction);
            objectOut.put(JSON_CTES_INPUT_FUNCTION_REVERSE, mReverseFunction);

            // Thresholds are written even when unset, as 2147483647.0, whereas jsonIJCEncode sends
            // null for them.
            objectOut.put(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, this.mLowThreshold);
            objectOut.put(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, this.mHighThreshold);

            objectOut.put(JSON_CTES_INPUT_CURRENT_VALUE, this.currentRawValue);
            objectOut.put(JSON_CTES_INPUT_LAST_MEASURE_DATE, this.lastMeasureDate);

            JSONArray inputValuesJArray = new JSONArray();
            for ( int i = 0; i < this.mDataCollection.size(); i++ )
            {
                JSONObject inputMeasureJsonObject = this.mDataCollection.get(i).jsonEncode();
                inputValuesJArray.put(inputMeasureJsonObject);
            }
            objectOut.put(JSON_CTES_INPUT_DATA_COLLECTION, inputValuesJArray);

            JSONArray inputOutputsSettings = new JSONArray();
            for (int i = 0; i < this.inputOutputsSettings.length; i++)
            {
                JSONObject inputOutputSettingsJsonObject = this.inputOutputsSettings[i].jsonEncode();
                inputOutputsSettings.put(inputOutputSettingsJsonObject);
            }
            objectOut.put(JSON_CTES_OUTPUTS_SETTINGS, inputOutputsSettings);

            objectOut.put(JSON_CTES_WEB_LAST_CALIBRATED_AT, this.lastCalibratedAt);
            objectOut.put(JSON_CTES_WEB_ID, this.mId);

            // When the key is absent, jsonDecode cannot read it, so the target of a decode keeps
            // whatever pool pressure object it already held.
            if ( this.poolPressureAlertsVariablesJson.length() != 0 )
            {
                objectOut.put(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES, this.poolPressureAlertsVariablesJson);
            }
        } catch (JSONException e) {

        }

        return objectOut;
    }

    /**
     * Builds the IJC layout. It carries no current value or measure history, includes the id only
     * when non-empty, writes unset thresholds as JSON null, and encodes settings for the first
     * outputCount outputs only. Example: with outputCount 4, the settings array has 4 entries even
     * though the input holds 12. A count above the array length is capped by the loop bound.
     */
    public JSONObject jsonIJCEncode(int outputCount)
    {
        JSONObject objectOut = new JSONObject();

        try
        {
            if ( !this.mId.isEmpty() )
            {
                objectOut.put(JSON_CTES_WEB_ID, this.mId);
            }

            objectOut.put(JSON_CTES_WEB_INPUT_NAME, this.mName);
            objectOut.put(JSON_CTES_WEB_INPUT_TYPE, this.mType.getIntValue());
            objectOut.put(JSON_CTES_WEB_INPUT_UNIT_TYPE, this.mUnitType.getIntValue());

            objectOut.put(JSON_CTES_WEB_INPUT_INTERVAL, this.mInterval);
            objectOut.put(JSON_CTES_WEB_INPUT_FUNCTION, this.mFunction);
            objectOut.put(JSON_CTES_WEB_INPUT_FUNCTION_REVERSE, this.mReverseFunction);

            // An unset threshold is sent as null. jsonIJCDecode turns a null or missing threshold
            // back into THRESHOLD_DEFAULT through optDouble.
            objectOut.put(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, this.getLowThreshold() != Input.THRESHOLD_DEFAULT ? this.getLowThreshold() : JSONObject.NULL);
            objectOut.put(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, this.getHighThreshold() != Input.THRESHOLD_DEFAULT ? this.getHighThreshold() : JSONObject.NULL);

            JSONArray inputOutputsSettings = new JSONArray();
            for (int i = 0; i < this.inputOutputsSettings.length; i++) {

                if ( i >= outputCount )
                {
                    break;
                }

                JSONObject inputOutputSettingsJsonObject = this.inputOutputsSettings[i].jsonIJCEncode();

                inputOutputsSettings.put(inputOutputSettingsJsonObject);
            }

            objectOut.put(JSON_CTES_WEB_OUTPUTS_SETTINGS, inputOutputsSettings);

            if ( this.poolPressureAlertsVariablesJson.length() != 0 )
            {
                objectOut.put(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES, this.poolPressureAlertsVariablesJson);
            }
        } catch (JSONException e) { }

        return objectOut;
    }

    /**
     * Reads each key in its own try, so a missing or mistyped key leaves the current value in
     * place. Decoding into a freshly constructed input therefore keeps reset values for absent
     * keys. Expressions are assigned without setFunction, so an empty string is kept as is.
     */
    public void jsonIJCDecode(JSONObject objectIn)
    {
        try {
            this.mName = objectIn.getString(JSON_CTES_WEB_INPUT_NAME);
        } catch (JSONException e) {}

        try {
            this.mType = SensorType.fromIntValue(objectIn.getInt(JSON_CTES_WEB_INPUT_TYPE));
        } catch (JSONException e) {}

        try {
            this.mUnitType = SensorUnit.fromIntValue(objectIn.getInt(JSON_CTES_WEB_INPUT_UNIT_TYPE));
        } catch (JSONException e) {}

        try {
            this.mInterval = objectIn.getInt(JSON_CTES_WEB_INPUT_INTERVAL);
        } catch (JSONException e) {}

        try {
            this.mFunction = objectIn.getString(JSON_CTES_WEB_INPUT_FUNCTION);
        } catch (JSONException e) {}

        try {
            this.mReverseFunction = objectIn.getString(JSON_CTES_WEB_INPUT_FUNCTION_REVERSE);
        } catch (JSONException e) {}

        // optDouble rather than getDouble. Unlike the other fields, a threshold that is absent or
        // null is reset to THRESHOLD_DEFAULT instead of being left unchanged.
        this.mLowThreshold = objectIn.optDouble(JSON_CTES_WEB_INPUT_LOWTHRESHOLD,THRESHOLD_DEFAULT);
        this.mHighThreshold = objectIn.optDouble(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD,THRESHOLD_DEFAULT);

        try {
            JSONArray array = objectIn.getJSONArray(JSON_CTES_WEB_OUTPUTS_SETTINGS);
            // Array entries beyond the local outputs are ignored, and non-object entries are
            // skipped. Outputs without an entry keep their settings.
            for (int i = 0; i < array.length(); i++)
            {
                if ( i >= this.inputOutputsSettings.length )
                {
                    break;
                }

                JSONObject measureOut = array.optJSONObject(i);
                if ( measureOut != null )
                {
                    this.inputOutputsSettings[i].jsonIJCDecode(measureOut);
                }
            }
        } catch (JSONException e) {}

        try {
            this.lastCalibratedAt = objectIn.getString(JSON_CTES_WEB_LAST_CALIBRATED_AT);
        } catch (JSONException e) {}

        try {
            this.mId = objectIn.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {}

        try {
            this.poolPressureAlertsVariablesJson = objectIn.getJSONObject(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES);
        } catch (JSONException e) {}

        // Must stay after the unit and reverse expression are decoded, because calculateRawValue
        // uses both to turn the displayed last value back into a raw integer. Example: value 23.5
        // with reverse expression "x*10" on a Metric device gives raw 235. If the date key is
        // missing, the raw value has already been updated when the exception is thrown.
        try {
            JSONObject lastValueObject = objectIn.getJSONObject(JSON_CTES_WEB_LAST_VALUE);
            this.currentRawValue = this.calculateRawValue(lastValueObject.getDouble("value"));
            this.lastMeasureDate = lastValueObject.getString("date");
        } catch (JSONException e) {}
    }

    /**
     * Counterpart of jsonEncode. Each key is read in its own try, so absent keys leave fields
     * unchanged. Measures are appended to the existing data collection, so decoding into an input
     * that already holds measures accumulates them. Settings entries beyond the local array length
     * are ignored.
     */
    public void jsonDecode(JSONObject objectIn)
    {
        try {
            this.mName = objectIn.getString(JSON_CTES_INPUT_NAME);
        } catch (JSONException e) {}

        try {
            this.mType = SensorType.fromIntValue(objectIn.getInt(JSON_CTES_INPUT_TYPE));
        } catch (JSONException e) {}

        try {
            this.mUnitType = SensorUnit.fromIntValue(objectIn.getInt(JSON_CTES_INPUT_UNIT_TYPE));
        } catch (JSONException e) {}

        try {
            this.mInterval = objectIn.getInt(JSON_CTES_INPUT_INTERVAL);
        } catch (JSONException e) {}

        try {
            this.mFunction = objectIn.getString(JSON_CTES_INPUT_FUNCTION);
        } catch (JSONException e) {}

        try {
            this.mReverseFunction = objectIn.getString(JSON_CTES_INPUT_FUNCTION_REVERSE);
        } catch (JSONException e) {}

        // Unlike jsonIJCDecode, a missing or null threshold leaves the current value unchanged.
        try {
            this.mLowThreshold = objectIn.getDouble(JSON_CTES_WEB_INPUT_LOWTHRESHOLD);
        } catch (JSONException e) {}

        try {
            this.mHighThreshold = objectIn.getDouble(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD);
        } catch (JSONException e) {}

        try {
            this.currentRawValue = objectIn.getInt(JSON_CTES_INPUT_CURRENT_VALUE);
        } catch (JSONException e) {}

        try {
            this.lastMeasureDate = objectIn.getString(JSON_CTES_INPUT_LAST_MEASURE_DATE);
        } catch (JSONException e) {}

        try {
            JSONArray jArray = objectIn.getJSONArray(JSON_CTES_INPUT_DATA_COLLECTION);
            for (int i = 0; i < jArray.length(); i++) {
                InputMeasure obj = new InputMeasure();
                obj.jsonDecode((JSONObject) jArray.get(i));
                this.mDataCollection.add(obj);
            }
        } catch (JSONException e) {}

        try
        {
            JSONArray inputOutputsSettings = objectIn.getJSONArray(JSON_CTES_OUTPUTS_SETTINGS);
            for (int i = 0; i < inputOutputsSettings.length(); i++)
            {
                if ( i >= this.inputOutputsSettings.length )
                {
                    break;
                }

                // getJSONObject throws on a non-object entry. That ends the loop, and the
                // remaining outputs keep their settings.
                JSONObject inputOutputSettingsObject = inputOutputsSettings.getJSONObject(i);
                this.inputOutputsSettings[i].jsonDecode(inputOutputSettingsObject);
            }
        }
        catch (JSONException e) {

        }

        try {
            this.lastCalibratedAt = objectIn.getString(JSON_CTES_WEB_LAST_CALIBRATED_AT);
        } catch (JSONException e) {

        }

        try {
            this.mId = objectIn.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {

        }

        try {
            this.poolPressureAlertsVariablesJson = objectIn.getJSONObject(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES);
        } catch (JSONException e) {}
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes a subset of fields in a fixed order that the private Parcel constructor reads back in
     * the same order. The reverse expression comes last, after the settings array, so adding a
     * field means changing both methods at the same position. The current reading, its date, the
     * measures and the pool pressure object are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.mName);
        dest.writeInt(this.mType.getIntValue());
        dest.writeInt(this.mUnitType.getIntValue());
        dest.writeInt(this.mInterval);
        dest.writeString(this.mFunction);

        dest.writeDouble(this.mLowThreshold);
        dest.writeDouble(this.mHighThreshold);
        dest.writeString(this.lastCalibratedAt);
        dest.writeString(this.mId);
        dest.writeTypedArray(this.inputOutputsSettings, 0);
        dest.writeString(this.mReverseFunction);
    }

    /**
     * resetAll is not called. The data collection, alert variables and current raw value get their
     * reset values; other fields not read from the parcel keep Java defaults. The settings
     * array takes the parcelled length, which may differ from 12.
     */
    private Input(Parcel in)
    {
        this.mName = in.readString();
        this.mType = SensorType.fromIntValue(in.readInt());
        this.mUnitType = SensorUnit.fromIntValue(in.readInt());
        this.mInterval = in.readInt();
        this.mFunction = in.readString();

        this.mLowThreshold = in.readDouble();
        this.mHighThreshold = in.readDouble();
        this.lastCalibratedAt = in.readString();
        this.mId = in.readString();
        this.inputOutputsSettings = in.createTypedArray(InputOutputSettings.CREATOR);

        // Read last to match writeToParcel, which writes the reverse expression after the settings
        // array.
        this.mReverseFunction = in.readString();

        this.mDataCollection = new ArrayList<>();
        this.currentRawValue = RAW_VALUE_DEFAULT;
        this.poolPressureAlertsVariablesJson = new JSONObject();
    }

    /**
     * Needed for Parcelable. It rebuilds the input through the private constructor.
     */
    public static final Creator<Input> CREATOR = new Creator<Input>()
    {
        public Input createFromParcel(Parcel in)
        {
            return new Input(in);
        }

        public Input[] newArray(int size)
        {
            return new Input[size];
        }
    };

    /**
     * Replaces the data collection with generated measures that start at startTimeInMillis, one
     * per bar from getBarNumberForTab, each advanced by the period of the tab. Value ranges depend
     * on the sensor type, such as 0 to 14 for pH and 0 to 800 for redox, drawn uniformly with the
     * upper bound excluded. Tab 0 yields 1440 hourly measures, tab 1 yields 168 daily ones and tab
     * 2 yields 672 weekly ones. Other tabs yield none, so the collection becomes empty.
     */
    public void setupRandomDataCollection(long startTimeInMillis, long endTimeInMillis, int tabId)
    {
        GregorianCalendar rightNow = new GregorianCalendar();
        rightNow.setTimeInMillis(startTimeInMillis);

        int barToptimeframe = (int) getBarNumberForTab(tabId, endTimeInMillis);

        ArrayList<InputMeasure> inputMeasures = new ArrayList<InputMeasure>();
        for (int index = 0; index < barToptimeframe; index++)
        {
            InputMeasure measure = new InputMeasure();
            measure.setIndex(index);
            measure.setTimestamp(WFBLUtils.getTimeRepresentation(rightNow.getTimeInMillis()));

            switch (this.mType)
            {
                case flowmeter:
                {
                    float min = 0;
                    float max = 100;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case rainSensor:
                {
                    // Math.round on a value in [0, 1) gives 0 or 1, so rain measures are on/off
                    // values. The first two are then forced to 1.
                    float randomvalue = Math.round(Math.random());
                    measure.setValue(randomvalue);

                    if ( index == 0 || index == 1 )
                    {
                        measure.setValue(1);
                    }
                }
                break;
                case moistureSensor_passive:
                case moistureSensor_active:
                {
                    float min = 0;
                    float max = 100;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case thermometer_analog:
                case thermometer_PT100:
                {
                    float min = 0;
                    float max = 40;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case pHSensor:
                {
                    float min = 0;
                    float max = 14;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case redoxSensor:
                {
                    float min = 0;
                    float max = 800;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case pressureSensor:
                {
                    float min = 0;
                    float max = 100;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case conductivitySensor:
                {
                    float min = 0;
                    float max = 100;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                case anemometer_pulse:
                case anemometer_threshold:
                {
                    float min = 0;
                    float max = 100;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
                // Types without a case use the 0 to 100 range: undefined, shutters, flow switches
                // and the external PT100.
                default:
                {
                    float min = 0;
                    float max = 100;
                    float random = (float) (min + (Math.random() * (max - min)));
                    measure.setValue(random);
                }
                break;
            }
            inputMeasures.add(measure);

            // The calendar advances after the measure is stored, so the first timestamp is exactly
            // the start time.
            switch (tabId) {
                case 0:
                    rightNow.add(Calendar.HOUR, 1);
                    break;
                case 1:
                    rightNow.add(Calendar.DAY_OF_YEAR, 1);
                    break;
                case 2:
                    rightNow.add(Calendar.WEEK_OF_YEAR, 1);
                    break;
                case 3:
                    rightNow.add(Calendar.MONTH, 1);
                    break;
                case 4:
                    rightNow.add(Calendar.YEAR, 1);
                    break;
                default:
                    break;
            }
        }
        setDataCollection(inputMeasures);
    }

    /**
     * This setting is kept on every output. Returns the first output's value that is not
     * Integer.MAX_VALUE, or Integer.MAX_VALUE when all are unset. Example: outputs 0 and 1 unset
     * and output 2 at 30 give 30.
     */
    public int calculateLowDebitPercentage()
    {
        int lowDebitPercentage = Integer.MAX_VALUE;
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            if ( inputOutputsSettings[i].getLowDebitPercentage() == Integer.MAX_VALUE )
            {
                continue;
            }

            lowDebitPercentage = inputOutputsSettings[i].getLowDebitPercentage();
            break;
        }
        return lowDebitPercentage;
    }

    /**
     * Passing Integer.MAX_VALUE clears the setting on all outputs, after which
     * calculateLowDebitPercentage reports it as unset.
     */
    public void setLowDebitPercentage(int lowDebitPercentage)
    {
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            // Update all since they have same setting for this VALUE
            inputOutputsSettings[i].setLowDebitPercentage(lowDebitPercentage);
        }
    }

    /**
     * Same first-set lookup as calculateLowDebitPercentage, applied to the high percentage.
     */
    public int calculateHighDebitPercentage()
    {
        int highDebitPercentage = Integer.MAX_VALUE;
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            if ( inputOutputsSettings[i].getHighDebitPercentage() == Integer.MAX_VALUE )
            {
                continue;
            }

            highDebitPercentage = inputOutputsSettings[i].getHighDebitPercentage();
            break;
        }
        return highDebitPercentage;
    }

    public void setHighDebitPercentage(int highDebitPercentage)
    {
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            // Update all since they have same setting for this VALUE
            inputOutputsSettings[i].setHighDebitPercentage(highDebitPercentage);
        }
    }

    /**
     * Here 0 marks an unset action, so the first non-zero action wins, and 0 is returned when none
     * is set.
     */
    public int parseLowDebitAction()
    {
        int lowDebitAction = 0;
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            if ( inputOutputsSettings[i].getLowDebitAction() == 0 )
            {
                continue;
            }

            lowDebitAction = inputOutputsSettings[i].getLowDebitAction();
            break;
        }
        return lowDebitAction;
    }

    public void setLowDebitAction(int lowDebitAction)
    {
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            // Update all since they have same setting for this VALUE
            inputOutputsSettings[i].setLowDebitAction(lowDebitAction);
        }
    }

    /**
     * Same rule as parseLowDebitAction, applied to the high action.
     */
    public int parseHighDebitAction()
    {
        int highDebitAction = 0;
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            if ( inputOutputsSettings[i].getHighDebitAction() == 0 )
            {
                continue;
            }

            highDebitAction = inputOutputsSettings[i].getHighDebitAction();
            break;
        }
        return highDebitAction;
    }

    public void setHighDebitAction(int highDebitAction)
    {
        for ( int i = 0; i < inputOutputsSettings.length; i++ )
        {
            // Update all since they have same setting for this VALUE
            inputOutputsSettings[i].setHighDebitAction(highDebitAction);
        }
    }

    /**
     * Assigns before testing, so with every output unset the last output's Integer.MAX_VALUE is
     * returned. With an empty array, the initial Integer.MAX_VALUE is returned.
     */
    public int getLeakAlertVolumeRawValue()
    {
        int rawValue = Integer.MAX_VALUE;
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            rawValue = inputOutputsSettings[i].getOutputLeakAlertVolumeRawValue();
            if ( rawValue != Integer.MAX_VALUE )
            {
                break;
            }
        }
        return rawValue;
    }

    public void setLeakAlertVolumeRawValue(int rawValue)
    {
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            // Update all since they have same setting for this VALUE
            inputOutputsSettings[i].setOutputLeakAlertVolumeRawValue(rawValue);
        }
    }

    /**
     * Converts through the forward expression. An unset raw volume gives THRESHOLD_DEFAULT.
     */
    public double getLeakAlertVolumeCalculatedValue() { return this.getCalculatedValue(this.getLeakAlertVolumeRawValue()); }

    /**
     * THRESHOLD_DEFAULT maps back to Integer.MAX_VALUE, so passing it clears the volume on all
     * outputs.
     */
    public void setLeakAlertVolumeCalculatedValue(double calculatedValue) { this.setLeakAlertVolumeRawValue(this.calculateRawValue(calculatedValue)); }

    /**
     * Returns the first non-zero on-delay across outputs, or 0 when none is set.
     */
    public int getSettlingTimeOn()
    {
        int time = 0;
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            time = this.inputOutputsSettings[i].getOutputSettlingTimeOn();
            if ( time != 0 )
            {
                break;
            }
        }
        return time;
    }

    public void setSettlingTimeOn(int timeInSeconds)
    {
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            // Update all since they have same setting for this VALUE
            this.inputOutputsSettings[i].setOutputSettlingTimeOn(timeInSeconds);
        }
    }

    /**
     * Returns the first non-zero off-delay across outputs, or 0 when none is set.
     */
    public int getSettlingTimeOff()
    {
        int time = 0;
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            time = this.inputOutputsSettings[i].getOutputSettlingTimeOff();
            if ( time != 0 )
            {
                break;
            }
        }
        return time;
    }

    public void setSettlingTimeOff(int timeInSeconds)
    {
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            // Update all since they have same setting for this VALUE
            this.inputOutputsSettings[i].setOutputSettlingTimeOff(timeInSeconds);
        }
    }

    /**
     * True as soon as any output reports alerts. False for an empty array.
     */
    public boolean hasAlerts()
    {
        boolean hasAlerts = false;
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            hasAlerts = this.inputOutputsSettings[i].hasAlerts();
            if ( hasAlerts )
            {
                break;
            }
        }
        return hasAlerts;
    }

    /**
     * Acknowledges alerts on every output without checking hasAlerts first.
     */
    public void ackAlerts()
    {
        for ( int i = 0; i < inputOutputsSettings.length; ++i )
        {
            this.inputOutputsSettings[i].ackAlerts();
        }
    }

    /**
     * A per-output value, unlike the shared ones above. The initial Integer.MAX_VALUE is always
     * overwritten by the output's own value.
     */
    public int getNominalRawValueForOutput(int outputNumber)
    {
        int nominalRawValue = Integer.MAX_VALUE;
        InputOutputSettings inputOutputsSettings = this.getInputOutputsSettings(outputNumber);
        nominalRawValue = inputOutputsSettings.getOutputNominalRawValue();
        return nominalRawValue;
    }

    /**
     * Snapshots the four shared debit values before changing the nominal value of one output, then
     * writes them back to every output. Whatever the change did to them on any output is thereby
     * replaced with the pre-change values. If a value was unset everywhere, the unset marker is
     * written back to all outputs.
     */
    public void setNominalRawValueForOutput(int outputNumber, int newValue)
    {
        // Save all values before change
        int oldLowPercentages = this.calculateLowDebitPercentage();
        int oldHighPercentages = this.calculateHighDebitPercentage();
        int oldLowDebitAction = this.parseLowDebitAction();
        int oldHighDebitAction = this.parseHighDebitAction();

        // Update the concerned output
        InputOutputSettings settings = this.getInputOutputsSettings(outputNumber);
        settings.setOutputNominalRawValue(newValue);

        // Reset all others
        this.setLowDebitPercentage(oldLowPercentages);
        this.setHighDebitPercentage(oldHighPercentages);
        this.setLowDebitAction(oldLowDebitAction);
        this.setHighDebitAction(oldHighDebitAction);
    }

    /**
     * Same as setNominalRawValueForOutput after converting the displayed value to raw with
     * calculateRawValue. THRESHOLD_DEFAULT becomes Integer.MAX_VALUE.
     */
    public void setNominalCalculatedValueForOutput(int outputNumber, double newValue)
    {
        // Save all values before change
        int oldLowPercentages = this.calculateLowDebitPercentage();
        int oldHighPercentages = this.calculateHighDebitPercentage();
        int oldLowDebitAction = this.parseLowDebitAction();
        int oldHighDebitAction = this.parseHighDebitAction();

        // Update the concerned output
        InputOutputSettings settings = this.getInputOutputsSettings(outputNumber);
        settings.setOutputNominalRawValue(this.calculateRawValue(newValue));

        // Reset all others
        this.setLowDebitPercentage(oldLowPercentages);
        this.setHighDebitPercentage(oldHighPercentages);
        this.setLowDebitAction(oldLowDebitAction);
        this.setHighDebitAction(oldHighDebitAction);
    }

    /**
     * Returns the displayed nominal value of one output, or THRESHOLD_DEFAULT when its raw value
     * is unset.
     */
    public double getNominalCalculatedValueForOutput(int outputNumber)
    {
        double nominalCalculatedValue = Integer.MAX_VALUE;
        InputOutputSettings inputOutputsSettings = this.getInputOutputsSettings(outputNumber);
        nominalCalculatedValue = this.getCalculatedValue(inputOutputsSettings.getOutputNominalRawValue());
        return nominalCalculatedValue;
    }

    /**
     * Evaluates the forward expression with mXparser, x bound to the raw value, then converts the
     * metric result for the device locale. Example: "x/10" with raw 235 gives 23.5, and with unit
     * degreeCelsius on an Imperial device this becomes 74.3. Both the unset marker and an
     * expression that mXparser cannot evaluate, reported as NaN, yield THRESHOLD_DEFAULT.
     */
    public double getCalculatedValue(int rawValue)
    {
        if ( rawValue == Integer.MAX_VALUE )
        {
            return Input.THRESHOLD_DEFAULT;
        }

        // The argument is defined from text such as "x = 235", so the expression must use x as its
        // variable.
        Argument rawValueArg = new Argument("x = " + rawValue);
        Expression expression = new Expression(this.getFunction(), rawValueArg);
        double calculatedValue = expression.calculate();
        if ( Double.isNaN(calculatedValue) )
        {
            return Input.THRESHOLD_DEFAULT;
        }
        else
        {
            double calculatedValueMetric = calculatedValue;
            double valueToReturn = this.getUnitType().applyUnitSystemConversionIfNeeded(calculatedValueMetric);
            return valueToReturn;
        }
    }

    /**
     * Inverse path of getCalculatedValue: undoes the locale conversion, evaluates the reverse
     * expression with x bound to the metric value, and rounds to the nearest integer. Example:
     * 74.3 for degreeCelsius on an Imperial device becomes 23.5, which "x*10" turns into 235.
     * THRESHOLD_DEFAULT and NaN results both give Integer.MAX_VALUE.
     */
    public int calculateRawValue(double calculatedValue)
    {
        if (calculatedValue == THRESHOLD_DEFAULT)
        {
            return Integer.MAX_VALUE;
        }
        double calculatedValueMetric = this.getUnitType().revertUnitSystemConversionIfNeeded(calculatedValue);
        Argument calculatedValueArg = new Argument("x = " + calculatedValueMetric);
        Expression expression = new Expression(this.getReverseFunction(), calculatedValueArg);
        double rawValue = expression.calculate();
        if ( Double.isNaN(rawValue) )
        {
            return Integer.MAX_VALUE;
        }
        else
        {
            // Results outside the int range do not saturate: the long from Math.round is narrowed
            // and keeps only its low 32 bits.
            return (int) Math.round(rawValue);
        }
    }

    /**
     * True only for moistureSensor_active. Every other type gives false.
     */
    public static boolean isAlimentedType(SensorType type)
    {
        boolean isAlimentedType = false;
        switch (type)
        {
            case moistureSensor_active:
            {
                isAlimentedType = true;
            }
            break;
            default:
            {
                isAlimentedType = false;
            }
            break;
        }
        return  isAlimentedType;
    }
    /**
     * True only for flowmeter. Every other type gives false.
     */
    public static boolean isDailyChecked(SensorType type)
    {
        boolean isDailyChecked = false;
        switch (type)
        {
            case flowmeter:
            {
                isDailyChecked = true;
            }
            break;
            default:
            {
                isDailyChecked = false;
            }
            break;
        }
        return  isDailyChecked;
    }

    /**
     * Number of chart bars for a tab: 1440 for tab 0, 168 for tab 1, 672 for tab 2, and 0 for any
     * other tab.
     */
    public static int getBarNumberForTab(int tabId, long endTime)
    {
        int barNumberForTab = 0;
        switch (tabId)
        {
            case 0: // Hourly
                barNumberForTab = 24 * 60;
                break;
            case 1: // Daily
                barNumberForTab = 7 * 24;
                break;
            case 2: // Weekly
                barNumberForTab = 4 * 7 * 24;
                break;
            default:
                break;
        }
        return barNumberForTab;
    }
}
