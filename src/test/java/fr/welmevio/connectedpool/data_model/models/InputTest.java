/*
 * Tests how Input converts between raw device values and displayed values through its expression
 * strings. Metric or imperial units are chosen from the default locale. The file also covers
 * code-to-enum lookups and the cloud (IJC) and local JSON forms with per-output threshold
 * settings. The default locale is pinned to France before each test and restored afterwards,
 * because units and converted values depend on it.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /**
     * Holds the default locale found before the test so restoreLocale can put it back.
     */
    private Locale saved;

    @Before
    public void pinLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    /**
     * A Celsius thermometer whose forward expression divides the raw value by 100 and whose
     * reverse expression multiplies it by 100.
     */
    private static Input thermometer() {
        Input input = new Input();
        input.setType(Input.SensorType.thermometer_PT100);
        input.setUnitType(Input.SensorUnit.degreeCelsius);
        input.setFunction("x/100.0");
        input.setReverseFunction("x*100.0");
        return input;
    }

    @Test
    public void rawValuesConvertBothWaysWithTheLocaleUnits() {
        Input input = thermometer();
        // 2350 through x/100.0 gives 23.5, and 23.5 through x*100.0 gives back 2350.
        assertEquals(23.5, input.getCalculatedValue(2350), 1e-9);
        assertEquals(2350, input.calculateRawValue(23.5));
        assertEquals("°C", input.getUnitType().toString());
        // the "no value" sentinel passes through both ways, and a broken expression gives it too
        assertEquals(Input.THRESHOLD_DEFAULT, input.getCalculatedValue(Input.RAW_VALUE_DEFAULT), 0);
        assertEquals(Input.RAW_VALUE_DEFAULT, input.calculateRawValue(Input.THRESHOLD_DEFAULT));
        input.setFunction("x/");
        assertEquals(Input.THRESHOLD_DEFAULT, input.getCalculatedValue(100), 0);
        // A tiny factor shows the result is not rounded: 1 * 0.0001 stays 1.0E-4 within a 1e-12
        // tolerance.
        input.setFunction("x*0.0001");
        assertEquals(1.0E-4, input.getCalculatedValue(1), 1e-12);

        // Under the US locale the same Celsius input shows Fahrenheit: 23.5 * 9/5 + 32 = 74.3. The
        // reverse direction turns 74.3 back into raw 2350.
        Locale.setDefault(Locale.US);
        input = thermometer();
        assertEquals(74.3, input.getCalculatedValue(2350), 1e-9);
        assertEquals(2350, input.calculateRawValue(74.3));
        assertEquals("°F", input.getUnitType().toString());
        // Unit names follow the locale too: liters print as gallons under the US locale, while
        // Germany maps to Metric.
        assertEquals("gal", Input.SensorUnit.liter.toString());
        assertEquals(Input.UnitLocale.Metric, Input.UnitLocale.getFrom(Locale.GERMANY));
    }

    @Test
    public void typesAndUnitsFromTheirCodesAnUnknownCodeUndefined() {
        // A code with no matching type, such as 99, gives undefined rather than an exception.
        assertEquals(Input.SensorType.thermometer_PT100_external, Input.SensorType.fromIntValue(133));
        assertEquals(Input.SensorType.undefined, Input.SensorType.fromIntValue(99));
        assertEquals(Input.SensorUnit.kiloPascal, Input.SensorUnit.fromIntValue(12));
    }

    @Test
    public void cloudAndLocalForms() throws Exception {
        Input input = new Input();
        // Decoding maps type 5 to thermometer_PT100 and a null lowThreshold to THRESHOLD_DEFAULT.
        // The lastValue 21.5 becomes raw 2150 through the reverse expression.
        input.jsonIJCDecode(new JSONObject("{\"id\":\"in-1\",\"name\":\"Water\",\"type\":5,\"unit\":2,\"interval\":15,"
                + "\"expression\":\"x/100.0\",\"expressionInverse\":\"x*100.0\",\"lowThreshold\":null,\"highThreshold\":30,"
                + "\"settings\":[{\"lowValue\":1000,\"nominalValue\":2000,\"highValue\":3000,\"highValueAction\":2,\"alerts\":1}],"
                + "\"lastValue\":{\"value\":21.5,\"date\":\"2026-12-17T10:00:00.000Z\"}}"));
        assertEquals("in-1", input.getId());
        assertEquals(Input.SensorType.thermometer_PT100, input.getType());
        assertEquals(Input.THRESHOLD_DEFAULT, input.getLowThreshold(), 0);
        assertEquals(30, input.getHighThreshold(), 0);
        assertEquals(2150, input.getCurrentRawValue());
        InputOutputSettings settings = input.getInputOutputsSettings(0);
        // Percentages are relative to the nominal value: low 1000 of nominal 2000 is 50 %, and
        // high 3000 is 150 %.
        assertEquals(50, settings.getLowDebitPercentage());
        assertEquals(150, input.calculateHighDebitPercentage());
        assertEquals(2, input.parseHighDebitAction());
        assertTrue(input.hasAlerts());

        // a new nominal value keeps the percentages: the thresholds follow it
        input.setNominalRawValueForOutput(0, 4000);
        assertEquals(2000, settings.getOutputLowRawValue());
        assertEquals(6000, settings.getOutputHighRawValue());

        JSONObject sent = input.jsonIJCEncode(1);
        // THRESHOLD_DEFAULT is sent as JSON null, the same way a null lowThreshold was read.
        assertTrue(sent.isNull("lowThreshold"));
        assertEquals(1, sent.getJSONArray("settings").length());
        assertEquals(4000, sent.getJSONArray("settings").getJSONObject(0).getInt("nominalValue"));

        Input stored = new Input();
        // The local form keeps the current raw value and the alert state, and isDifferent finds
        // nothing changed from the source.
        stored.jsonDecode(input.jsonEncode());
        assertFalse(stored.isDifferent(input));
        assertEquals(2150, stored.getCurrentRawValue());
        assertTrue(stored.hasAlerts());
        // ackAlerts clears the alert flag on this input only; the decoded copy is not checked
        // again.
        input.ackAlerts();
        assertFalse(input.hasAlerts());
    }
}
