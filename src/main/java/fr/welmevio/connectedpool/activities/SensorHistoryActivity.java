/*
 * Shows one pool sensor's measurement history as a line chart over a day, week or 28-day window,
 * with an optional on/off filtration curve and a CSV share action. Choosing a tab, and every
 * onResume, runs onClickTab, which sets the oldestTimestamp/nextTimeStamp window, resets the chart
 * and calls retrieveData. Its response builds set1 and then, when the pool has a controller,
 * chains retrieveFiltrationHistory, which builds set2. Both paths end in updateData, which pushes
 * dataSets to the chart and sets axis ranges and threshold lines. The axis formatter and marker
 * read selectedTab and oldestTimestamp to turn an x slot back into a time.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomXAxisRenderer;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMeasure;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below and is rebuilt from scratch by onClickTab on each tab
 * change or resume, so no chart data survives between loads.
 */
public class SensorHistoryActivity extends WFBLActivity {

    /**
     * Sensor whose history is shown, taken from device.inputsData.mInputs at inputIndex;
     * updateData and initGUID read its type, unit and thresholds.
     */
    private Input                   input;
    /**
     * Zero-based position in device.inputsData.mInputs; the history response numbers inputs from
     * one, so matching uses inputIndex + 1.
     */
    private int                     inputIndex;
    protected LineChart             mChart;
    /**
     * Data sets handed to the chart by updateData: set1 once the sensor history arrives, plus set2
     * only while the filtration switch is on.
     */
    private ArrayList<ILineDataSet> dataSets     = new ArrayList<>();
    /**
     * 0 = day, 1 = week, 2 = 28 days, matching the radio buttons; it picks the window, the slot
     * unit (minute or hour) and the axis granularity.
     */
    private int                     selectedTab  = 0;
    private RadioGroup              radioGroup;
    /**
     * Static, so it is shared across instances of this screen; reassigned by each sensor history
     * response.
     */
    private static ArrayList<InputMeasure>                   history;
    /**
     * Static list of parsed filtration values, reassigned when a filtration response with the
     * expected slot count arrives.
     */
    private static ArrayList<InputMeasure>                   filtrationHistory;
    private CurvesView                                       curvesView;
    private Switch                                           filtrationSwitch;
    private TextView                                         filtrationText;
    /**
     * Sensor curve on the right axis, filled, stepped only for torChart inputs.
     */
    private LineDataSet                                      set1;
    /**
     * Filtration curve on the hidden left axis; null until a filtration response succeeds, and
     * kept out of dataSets until the switch is checked.
     */
    private LineDataSet                                      set2;
    /**
     * End of the requested window in WFBLUtils time representation; it is also passed to
     * Input.getBarNumberForTab to get the expected slot count.
     */
    private String                                           nextTimeStamp;
    /**
     * Start of the requested window; slot x = 0 on the chart corresponds to this time, so the
     * formatters add x minutes or hours to it.
     */
    private String                                           oldestTimestamp;


    /**
     * Only wires up views and chart settings; no data is requested here, as the first load comes
     * from onResume calling onClickTab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_history);

        // Without a connected device there is nothing to read inputs from, so the screen closes at
        // once.
        if (device == null) {
            this.finish();
            return;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            int index = getIntent().getIntExtra("inputIndex", -1);
            // The intent's inputIndex must be a valid position in the device's input array; -1
            // (missing extra) or anything out of range closes the screen.
            if (index >= 0 && index < device.inputsData.mInputs.length) {
                inputIndex = index;
                input = device.inputsData.mInputs[inputIndex];
            } else {
                this.finish();
                return;
            }
        }

        mWarningTold = false;

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Initialize
        history = new ArrayList<>();
        // Runs after input is set because the header text depends on input.getType().
        initGUID();

        mChart = (LineChart) findViewById(R.id.chart);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        // With Y scaling off, pinch and double-tap zoom only stretch time, so the value scale
        // chosen in updateData stays fixed.
        mChart.setScaleYEnabled(false);

        // force pinch zoom along both axis
        mChart.setPinchZoom(true);

        mChart.setHighlightPerTapEnabled(true);
        // Tapping selects a point and shows MyMarkerView; dragging pans the chart instead of
        // moving the highlight.
        mChart.setHighlightPerDragEnabled(false);

        // no description text
        mChart.getDescription().setEnabled(false);
        mChart.setNoDataText(getString(R.string.waitingForData));
        mChart.setNoDataTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
        mChart.setNoDataTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        mChart.setDrawGridBackground(false);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView frame = new MyMarkerView(this, R.layout.custom_marker_view);

        // set the marker to the chart
        frame.setChartView(mChart);
        mChart.setMarker(frame);

        // Removes the chart's default padding so the curve reaches the view edges; labels sit
        // inside the chart instead.
        mChart.setMinOffset(0);

        // The custom renderer uses the left axis transformer, the same one that maps x values for
        // every data set.
        mChart.setXAxisRenderer(new CustomXAxisRenderer(mChart.getViewPortHandler(), mChart
                .getXAxis(), mChart.getTransformer(mChart.getAxisLeft().getAxisDependency())));

        // X Axis Configuration
        XAxis xAxis = mChart.getXAxis();
        // Turns slot numbers into clock times or day labels using oldestTimestamp and selectedTab.
        xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());
        // Temporary value; updateData replaces it with 15 (minutes) or 24 (hours) once data is
        // loaded.
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        // vertical grid lines
        xAxis.setTextSize(12f);
        xAxis.setTextColor(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color_disabled));
        // Shifts the first and last x labels inward so they are not cut at the view edge.
        xAxis.setAvoidFirstLastClipping(true);

        // Right Axis Configuration
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(true); // horizontal grid lines
        // The right axis carries the sensor values; labels are drawn inside the plot and nudged by
        // the negative offset so they sit on their grid lines.
        rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        rightAxis.setYOffset(-8);
        rightAxis.setTextSize(12f);
        rightAxis.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

        // Left Axis Configuration
        YAxis leftAxis = mChart.getAxisLeft();
        // The left axis stays hidden because it only scales the 0/1 filtration curve, which gets a
        // fixed 0..1.4 range in updateData.
        leftAxis.setEnabled(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false); // horizontal grid lines
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setYOffset(-8);
        leftAxis.setTextSize(12f);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Each radio button maps to one tab index; every change triggers a full reload through
        // onClickTab.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.dayButton:
                        onClickTab(0);
                        break;
                    case R.id.weekButton:
                        onClickTab(1);
                        break;
                    case R.id.monthButton:
                        onClickTab(2);
                        break;
                    default:
                        break;
                }
            }
        });

        filtrationSwitch = (Switch) findViewById(R.id.itemSwitch);
        filtrationText = (TextView) findViewById(R.id.itemTitle);

        // Adding or removing set2 rebuilds the chart through updateData; on removal the chart is
        // cleared first so the old LineData holding set2 is dropped. The switch stays disabled
        // until retrieveFiltrationHistory has built set2.
        filtrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dataSets.add(set2);
                    updateData();
                } else {
                    dataSets.remove(set2);
                    mChart.clear();
                    updateData();
                }
            }
        });

        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
    }

    /**
     * Computes the time window for the tab, stores it in oldestTimestamp/nextTimeStamp, resets
     * chart and filtration state, then starts the network load.
     */
    private void onClickTab(int idTab) {
        GregorianCalendar startDate = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();
        switch (idTab) {
            case 0:
                // Day window: truncate to the current minute, go back 24 hours, then forward one
                // minute. At 14:37:22 this gives yesterday 14:38:00 to today 14:37:59, i.e. 1440
                // one-minute slots ending with the current minute.
                startDate.set(startDate.get(GregorianCalendar.YEAR),
                        startDate.get(GregorianCalendar.MONTH),
                        startDate.get(GregorianCalendar.DAY_OF_MONTH),
                        startDate.get(GregorianCalendar.HOUR_OF_DAY),
                        startDate.get(GregorianCalendar.MINUTE), 0);
                startDate.set(GregorianCalendar.MILLISECOND, 0);
                startDate.add(GregorianCalendar.HOUR, -24);
                startDate.add(GregorianCalendar.MINUTE, 1);

                endDate.set(endDate.get(GregorianCalendar.YEAR),
                        endDate.get(GregorianCalendar.MONTH),
                        endDate.get(GregorianCalendar.DAY_OF_MONTH),
                        endDate.get(GregorianCalendar.HOUR_OF_DAY),
                        endDate.get(GregorianCalendar.MINUTE), 59);
                endDate.set(GregorianCalendar.MILLISECOND, 0);
                break;
            case 1:
                // Week window: truncate to the current hour and go back 167 hours; with the end at
                // the current hour's :59:59 the span is 168 one-hour slots, seven days including
                // the current hour.
                startDate.set(startDate.get(GregorianCalendar.YEAR),
                        startDate.get(GregorianCalendar.MONTH),
                        startDate.get(GregorianCalendar.DAY_OF_MONTH),
                        startDate.get(GregorianCalendar.HOUR_OF_DAY),
                        0, 0);
                startDate.set(GregorianCalendar.MILLISECOND, 0);
                startDate.add(GregorianCalendar.HOUR, -167);

                endDate.set(endDate.get(GregorianCalendar.YEAR),
                        endDate.get(GregorianCalendar.MONTH),
                        endDate.get(GregorianCalendar.DAY_OF_MONTH),
                        endDate.get(GregorianCalendar.HOUR_OF_DAY),
                        59, 59);
                endDate.set(GregorianCalendar.MILLISECOND, 0);
                break;
            case 2:
                // Month tab: same as the week but 671 hours back, giving 672 one-hour slots, which
                // is 28 days.
                startDate.set(startDate.get(GregorianCalendar.YEAR),
                        startDate.get(GregorianCalendar.MONTH),
                        startDate.get(GregorianCalendar.DAY_OF_MONTH),
                        startDate.get(GregorianCalendar.HOUR_OF_DAY),
                        0, 0);
                startDate.set(GregorianCalendar.MILLISECOND, 0);
                startDate.add(GregorianCalendar.HOUR, -671);

                endDate.set(endDate.get(GregorianCalendar.YEAR),
                        endDate.get(GregorianCalendar.MONTH),
                        endDate.get(GregorianCalendar.DAY_OF_MONTH),
                        endDate.get(GregorianCalendar.HOUR_OF_DAY),
                        59, 59);
                endDate.set(GregorianCalendar.MILLISECOND, 0);
                break;
        }

        // Both bounds are stored as strings; later code converts them back to milliseconds with
        // WFBLUtils.getDateMillis whenever it needs dates.
        oldestTimestamp = WFBLUtils.getTimeRepresentation(startDate.getTimeInMillis());
        nextTimeStamp = WFBLUtils.getTimeRepresentation(endDate.getTimeInMillis());

        selectedTab = idTab;
        // A fresh list and a null set2 drop the previous tab's curves, so stale data is never
        // mixed with the new window.
        dataSets = new ArrayList<>();
        set2 = null;
        filtrationSwitch.setVisibility(View.GONE);
        filtrationText.setVisibility(View.GONE);
        filtrationSwitch.setEnabled(false);
        // If the switch was on, this fires its listener, which removes the null set2 from the
        // empty list, clears the chart and calls updateData with no data before the new request
        // starts.
        filtrationSwitch.setChecked(false);
        mChart.clear();
        retrieveData();
    }

    /**
     * Requests the sensor history for the current window; the busy indicator stays up until this
     * response and, when a pool controller exists, the filtration response have both been handled.
     */
    private void retrieveData() {
        showBusy(true);
        WebRequest request = WebConstants.createWebRequest(WebConstants.INPUT_HISTORY, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // check for error
                Object error = response.opt("err");
                // Any "err" member in the body is treated as failure; updateData still runs so the
                // chart shows whatever dataSets holds, possibly nothing.
                if (error != null) {
                    showBusy(false);
                    updateData();
                    return;
                }

                GregorianCalendar startDate = new GregorianCalendar();
                // Walks forward from the window start to give each slot its timestamp.
                startDate.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

                // Expected slot count for the tab and end time; a sensor series of any other
                // length is ignored.
                int numberOfBar = Input.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp));

                ArrayList<InputMeasure> array_input;
                array_input = new ArrayList<>();

                // A local Input that hides the field; only the decoded response entry is used for
                // the label, type and icons of this set, while updateData still reads the field.
                Input input = new Input();

                JSONArray inputs = response.optJSONArray("values");
                if (inputs != null) {
                    for (int indInput = 0; indInput < inputs.length(); indInput++) {
                        JSONObject jaInput = inputs.optJSONObject(indInput);
                        if (jaInput != null) {
                            int index = jaInput.optInt("index", -1);
                            // The server counts inputs from one, so array position 2 matches index
                            // 3.
                            if (index == inputIndex + 1) {
                                input.jsonIJCDecode(jaInput);

                                JSONArray jaSensorData = jaInput.optJSONArray("computedSensorData");
                                // Only a full series is used; a shorter or longer
                                // computedSensorData leaves array_input empty, so set1 is built
                                // with no points.
                                if (jaSensorData != null && jaSensorData.length() == numberOfBar) {
                                    for (int i = 0; i < numberOfBar; i++) {
                                        InputMeasure history = new InputMeasure();
                                        history.setIndex(i);
                                        history.setTimestamp(WFBLUtils.getTimeRepresentation(startDate.getTimeInMillis()));
                                        try {
                                            // A value that fails to parse is skipped, but its slot
                                            // index and the clock still advance, so later points
                                            // keep their true x position and the curve has a gap.
                                            history.setValue(Float.parseFloat(((JSONObject) jaSensorData.get(i)).optString("value")));
                                            array_input.add(history);
                                        } catch (Exception e) {

                                        }

                                        // One slot is one minute on the day tab and one hour on
                                        // the week and month tabs; cases 3 and 4 step by month and
                                        // year.
                                        switch (selectedTab) {
                                            case 0:
                                                startDate.add(GregorianCalendar.MINUTE, 1);
                                                break;
                                            case 1:
                                            case 2:
                                                startDate.add(GregorianCalendar.HOUR, 1);
                                                break;

                                            case 3:
                                                startDate.add(GregorianCalendar.MONTH, 1);
                                                break;

                                            case 4:
                                                startDate.add(GregorianCalendar.YEAR, 1);
                                                break;

                                        }
                                    }

                                }
                                // Refers to the static field, since the loop's local history is
                                // out of scope here.
                                history = array_input;

                                ArrayList<Entry> values1 = new ArrayList<>();

                                // The x value is the point's slot number, which the axis
                                // formatter reads as minutes (tab 0) or hours (tabs 1 and 2) after
                                // oldestTimestamp.
                                for (int i = 0; i < history.size(); i++) {
                                    // x is the slot index set above, not the list position, so
                                    // skipped slots leave gaps rather than shifting the remaining
                                    // points left.
                                    values1.add(new Entry(history.get(i).getIndex(), history.get(i).getValue()));
                                }
                                // On/off style inputs get a pictogram at each rise to a non-zero
                                // value. Icons go on the first point and on points whose value
                                // changed, except the last point, and never on zero values.
                                if(input.getType().getChartType() == Input.ChartType.torChart) {
                                    for (int i = 0; i < values1.size(); i++) {
                                        Entry entry = values1.get(i);
                                        // Example for values 0,1,1,0,1: slot 0 is first but zero,
                                        // slot 1 rises to 1 and gets an icon, slot 2 is unchanged,
                                        // slot 3 is zero, slot 4 is last, so only slot 1 is
                                        // marked.
                                        if (i == 0 || (values1.get(i - 1).getY() != entry.getY()
                                                && i < values1.size() - 1)) {
                                            if (entry.getY() != 0) {
                                                entry.setIcon(new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(
                                                        getResources(), input.getType().getTypePicto(),
                                                        (int) Utils.convertDpToPixel(20),
                                                        (int) Utils.convertDpToPixel(20))));
                                            }
                                        }
                                    }
                                }

                                // The legend label is the type name plus the unit in parentheses
                                // when the unit text is not empty, for example "Label (unit)".
                                set1 = createDataSet(values1, getString(input.getType().getLabel()) +
                                                (!input.getUnitType().toString().isEmpty() ?
                                                        " (" + input.getUnitType().toString() + ")" : ""),
                                        R.color.item_blue, input.getType().getChartType() == Input.ChartType.torChart,
                                        YAxis.AxisDependency.RIGHT, true);
                                dataSets.add(set1);
                            }
                        }
                    }
                }

                // Filtration history
                if (connectedPool.getPoolController() != null) {
                    // Uses the last program of type poolPump, or index 0 when none matches.
                    int programPumpIndex = 0;
                    for (int i = 0; i < connectedPool.getPoolController().poolProgramming.mPrograms.length; i++) {
                        if (connectedPool.getPoolController().poolProgramming.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                            programPumpIndex = i;
                    }
                    // Busy is not cleared here; retrieveFiltrationHistory's callbacks clear it and
                    // call updateData once both curves are known.
                    retrieveFiltrationHistory(connectedPool.getPoolController(), programPumpIndex,
                            WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)),
                            WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)),
                            Input.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp)));
                } else {
                    // Without a pool controller there is no filtration series, so the chart is
                    // drawn with the sensor curve alone.
                    showBusy(false);
                    updateData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error occurred!
                showBusy(false);
                updateData();
            }
        });
        // The dates are converted to milliseconds and back so the request carries the same
        // representation the response parsing expects; numberOfBar is the same value later used to
        // check the reply length.
        JSONObject jo = new JSONObject();
        try {
            jo.put("moduleId", device.manufacturerData.getIdIJC());
            jo.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)));
            jo.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)));
            jo.put("numberOfBar", Input.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp)));
            jo.put("locale", "fr");
        } catch (JSONException ignored) {
        }
        request.addParams(jo);
        HashMap<String, String> headers = new HashMap<>();
        // Every request here sends the user's token in the Authorization header.
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the pump output's on/off history over the same window and slot count as the sensor
     * request, builds set2 and makes the filtration switch usable.
     */
    private void retrieveFiltrationHistory(Product product, int programIndex, String startDate, String endDate, int numberOfBar) {
        WebRequest request = WebConstants.createWebRequest(WebConstants.OUTPUT_HISTORY, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // check for error
                Object error = response.opt("err");
                if (error != null) {
                    showBusy(false);
                    updateData();
                    return;
                }

                // Recomputed from the current fields, so the check below uses selectedTab and
                // nextTimeStamp as they are when the response arrives.
                int numberOfBar = Input.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp));

                ArrayList<InputMeasure> array_input;
                array_input = new ArrayList<>();

                JSONArray jaOutputs = response.optJSONArray("values");
                // As with the sensor series, only a reply with exactly one value per slot is used;
                // otherwise set2 stays null and the switch stays hidden.
                if (jaOutputs != null && jaOutputs.length() == numberOfBar) {
                    for (int i = 0; i < numberOfBar; i++) {
                        JSONObject jaOutput = jaOutputs.optJSONObject(i);
                        if (jaOutput != null) {
                            InputMeasure history = new InputMeasure();
                            history.setIndex(i);
                            try {
                                history.setValue(Float.parseFloat(jaOutput.optString("value")));
                                array_input.add(history);
                            } catch (Exception e) {
                            }
                        }
                    }
                    filtrationHistory = array_input;

                    ArrayList<Entry> values1 = new ArrayList<>();

                    for (int i = 0; i < filtrationHistory.size(); i++) {
                        // x is the position in filtrationHistory, so it lines up with the sensor
                        // slots only when every value parsed.
                        values1.add(new Entry(i, filtrationHistory.get(i).getValue()));
                    }

                    // Same marking rule as the sensor curve: a pictogram where the pump turns on,
                    // excluding the last point.
                    for (int i = 0; i < values1.size(); i++) {
                        Entry entry = values1.get(i);
                        if (i == 0 || (values1.get(i - 1).getY() != entry.getY()
                                && i < values1.size() - 1)) {
                            if (entry.getY() != 0) {
                                BitmapDrawable picto = new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(
                                        getResources(), R.drawable.picto_filtration,
                                        (int) Utils.convertDpToPixel(20),
                                        (int) Utils.convertDpToPixel(20)));
                                // SRC_ATOP tints the pictogram's visible pixels with the
                                // filtration colour while keeping its shape.
                                picto.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.filtration_history_color), PorterDuff.Mode.SRC_ATOP);
                                entry.setIcon(picto);
                            }
                        }
                    }

                    // Stepped, unfilled and on the hidden left axis, so its 0/1 values are scaled
                    // by the 0..1.4 range in updateData rather than by the sensor's unit.
                    set2 = createDataSet(values1, getString(R.string.filtering), R.color.filtration_history_color, true, YAxis.AxisDependency.LEFT, false);
                    // set2 is not added to dataSets here; the curve appears only when the user
                    // turns the switch on.
                    filtrationSwitch.setEnabled(true);
                    filtrationSwitch.setVisibility(View.VISIBLE);
                    filtrationText.setVisibility(View.VISIBLE);
                }

                // Runs for both a full and a mismatched reply, so the sensor curve is shown even
                // without filtration data.
                showBusy(false);
                updateData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error occurred!
                showBusy(false);
                updateData();
            }
        });
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject jo = new JSONObject();
        try {
            jo.put("moduleId", product.manufacturerData.getIdIJC());
            jo.put("outputIndex", programIndex);
            jo.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(startDate)));
            jo.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(endDate)));
            jo.put("numberOfBar", numberOfBar);
        } catch (JSONException e) {
        }
        request.addParams(jo);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Shared styling for both curves. stair chooses stepped lines with icons for on/off data, or
     * smooth horizontal Bezier lines without icons for continuous readings; filled enables the
     * area fill.
     */
    private LineDataSet createDataSet(ArrayList<Entry> values1, String name, int color, boolean stair, YAxis.AxisDependency axisDependency, boolean filled) {
        LineDataSet set = new LineDataSet(values1, name);
        set.setValueFormatter(new MyValueFormatter(mChart));
        set.setValueTextSize(12f);
        if (stair) {
            set.setMode(LineDataSet.Mode.STEPPED);

            set.setDrawIcons(true);
            // Offsets each pictogram 20 units right of and above its point so it does not sit on
            // the line.
            set.setIconsOffset(new MPPointF(20, -20));
        } else {
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            set.setDrawIcons(false);
        }
        set.setDrawFilled(filled);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setHighlightEnabled(true);
        set.setDrawVerticalHighlightIndicator(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setAxisDependency(axisDependency);
        set.setLineWidth(2f);
        set.setColor(ContextCompat.getColor(mThisActivity, color));
        // The fade_primary drawable is only used as fill above API 18; on older versions the fill
        // keeps the library's default colour fill.
        if (Utils.getSDKInt() > 18)
            set.setFillDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.fade_primary));
        return set;
    }

    /**
     * Pushes dataSets into the chart and recomputes axis ranges and threshold lines. Safe to call
     * with an empty list, which shows the no-data text instead of a curve.
     */
    private void updateData() {
        if (dataSets.size() > 0) {
            LineData data = new LineData(dataSets);
            mChart.setData(data);
        } else {
            mChart.setData(null);
        }

        // Names are swapped: leftAxis holds the chart's right axis (sensor values, visible) and
        // rightAxis holds the left axis (filtration, hidden).
        YAxis leftAxis = mChart.getAxisRight();
        YAxis rightAxis = mChart.getAxisLeft();

        // Week and month slots are hours, so a granularity of 24 puts at most one label per day;
        // day slots are minutes, so labels fall at least 15 minutes apart.
        if (selectedTab == 1 || selectedTab == 2)
            mChart.getXAxis().setGranularity(24f);
        else
            mChart.getXAxis().setGranularity(15f);

        if (mChart.getData() != null) {
            // Two sets means the filtration curve is shown; its 0/1 values on a 0..1.4 axis leave
            // the top part free so the "on" step stays below the pictograms.
            if (dataSets.size() == 2) {
                rightAxis.setAxisMinimum(0);
                rightAxis.setAxisMaximum(1.4f);
            }
            switch (input.getType()) {
                case thermometer_PT100:
                case thermometer_PT100_external:
                    // Temperature gets 5 units of margin around the first set's extremes, for
                    // example 24.1..27.8 becomes 19.1..32.8.
                    leftAxis.setAxisMinimum(dataSets.get(0).getYMin() - 5f);
                    leftAxis.setAxisMaximum(dataSets.get(0).getYMax() + 5f);
                    break;
                case pHSensor:
                    // pH keeps at least the 5.4..9 span: each bound moves only when the data stays
                    // inside it, so readings of 6.8..7.6 show as 5.4..9 while a reading of 9.5
                    // keeps its own maximum.
                    if (mChart.getYMin() > 5.4f) {
                        leftAxis.setAxisMinimum(5.4f);
                    }
                    if (mChart.getYMax() < 9f)
                        leftAxis.setAxisMaximum(9f);
                    break;
                case redoxSensor:
                    leftAxis.setAxisMinimum(300f);
                    // Redox starts at 300 and tops at the larger of the maximum plus 50 and 800,
                    // e.g. a peak of 720 gives 800, a peak of 790 gives 840.
                    leftAxis.setAxisMaximum(Math.max(dataSets.get(0).getYMax() + 50f, 800f));
                    break;
                case flowswitch_NO:
                case flowswitch_NC:
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setAxisMaximum(1.4f);
                    break;
                case pressureSensor:
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setAxisMaximum(3f);
                    break;
            }
        }

        leftAxis.removeAllLimitLines();
        // Integer.MAX_VALUE marks a threshold that is not set. The value is converted to the
        // display unit system before becoming a dashed line.
        if (input.getHighThreshold() != Integer.MAX_VALUE) {
            LimitLine ll1 = new LimitLine((float) input.getUnitType().applyUnitSystemConversionIfNeeded(input.getHighThreshold()), getString(R.string.highThreshold));
            ll1.setLineWidth(2f);
            ll1.enableDashedLine(10f, 10f, 0f);
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
            ll1.setTextSize(10f);
            leftAxis.addLimitLine(ll1);
            // The axis is stretched so the threshold line is always inside the plot; a high
            // threshold of 850 on a redox axis ending at 800 raises the maximum to 850.
            if (leftAxis.getAxisMaximum() <= ll1.getLimit())
                leftAxis.setAxisMaximum(ll1.getLimit());
        }

        // The low threshold is handled the same way, lowering the axis minimum when the line would
        // fall on or below it.
        if (input.getLowThreshold() != Integer.MAX_VALUE) {
            LimitLine ll1 = new LimitLine((float) input.getUnitType().applyUnitSystemConversionIfNeeded(input.getLowThreshold()), getString(R.string.lowThreshold));
            ll1.setLineWidth(2f);
            ll1.enableDashedLine(10f, 10f, 0f);
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
            ll1.setTextSize(10f);
            leftAxis.addLimitLine(ll1);
            if (leftAxis.getAxisMinimum() >= ll1.getLimit())
                leftAxis.setAxisMinimum(ll1.getLimit());
        }

        // Resets any zoom or pan left from the previous data so the whole window is visible.
        mChart.fitScreen();

        mChart.notifyDataSetChanged();
        // Changed data must be announced before the chart redraws; the animation then draws the
        // curves rising over one second.
        mChart.animateY(1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sensor_history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exportCSV:
                onClickExportCSV(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks the server for one year of this input's data as CSV text, stores it through DataManager
     * and offers it to other apps with a share chooser.
     */
    private void onClickExportCSV(View view) {
        showBusy(true);
        WebRequest request = WebConstants.createWebRequest(WebConstants.INPUT_CSV, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // check for error
                Object error = response.opt("err");
                if (error != null) {
                    // On an "err" reply the error popup is shown; the busy indicator is only
                    // cleared on the success branch.
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                } else {
                    showBusy(false);
                    // An empty or missing "value" produces no file and no share sheet.
                    String result = response.optString("value", "");
                    if (!result.isEmpty()) {
                        DataManager.saveCSVFile(input.getId(), result);
                        File file = DataManager.loadCSVFile(input.getId());
                        if (file != null) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/csv");
                            // The file is exposed through a FileProvider content URI so the
                            // receiving app can read it without file system access to this app's
                            // storage.
                            Uri contentUri = FileProvider.getUriForFile(mThisActivity, "fr.welmevio.connected_pool", file);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Pre Lollipop
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                // On API 19 and below the grant flag on an ACTION_SEND intent is
                                // not carried to the receiver, so read access is granted to every
                                // package that can handle it.
                                PackageManager pm = mThisActivity.getPackageManager();
                                List<ResolveInfo> resInfoList = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    mThisActivity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            }
                            // Verify the original intent will resolve to at least one activity
                            if (sendIntent.resolveActivity(mThisActivity.getPackageManager()) != null) {
                                // Only launched when some activity can handle text/csv, which
                                // avoids an exception from startActivity.
                                mThisActivity.startActivity(Intent.createChooser(sendIntent, ""));
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error occurred!
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject jo = new JSONObject();
        try {
            // Dates are sent as ISO 8601 in UTC with a literal Z, unlike the history requests,
            // which use WFBLUtils's representation.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateEnd = Calendar.getInstance().getTime();
            Calendar startCal = Calendar.getInstance();
            // The export window runs from exactly one year before now up to now, independent of
            // the selected tab.
            startCal.add(Calendar.YEAR, -1);
            Date dateStart = startCal.getTime();
            jo.put("inputId", input.getId());
            jo.put("startDate", dateFormat.format(dateStart));
            jo.put("endDate", dateFormat.format(dateEnd));
        } catch (JSONException e) {
        }
        request.addParams(jo);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds the header text as the history label followed by the sensor kind; thermometer types
     * share one word, as do both flow switch types, and an unlisted type leaves only the prefix.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        String entryLabel = getString(R.string.history) + " - ";
        switch (input.getType()) {
            case thermometer_PT100:
            case thermometer_PT100_external:
                entryLabel += getString(R.string.temperature);
                break;
            case pHSensor:
                entryLabel += getString(R.string.pH);
                break;
            case redoxSensor:
                entryLabel += getString(R.string.redox);
                break;
            case flowswitch_NO:
            case flowswitch_NC:
                entryLabel += getString(R.string.filtering);
                break;
            case pressureSensor:
                entryLabel += getString(R.string.pressure);
                break;
        }

        mEnteteTextView.setText(entryLabel);
    }


    /**
     * Every return to the screen reloads the current tab, which is also how the first data request
     * is made.
     */
    @Override
    public void onResume() {
        // initialiser la vue
        super.onResume();
        onClickTab(selectedTab);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
    }

    /**
     * Turns an x slot back into a time by adding that many minutes (day tab) or hours (week and
     * month tabs) to oldestTimestamp, formatted in the device locale.
     */
    private class MyCustomXAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String result = "";
            // Fractional x values from zoomed axes are truncated to a whole slot before being
            // added.
            int intValue = (int) value;
            GregorianCalendar startDate = new GregorianCalendar();
            startDate.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

            switch (selectedTab) {
                case 0:
                    // If oldestTimestamp is 14:38 yesterday, x = 15 reads as 14:53.
                    startDate.add(GregorianCalendar.MINUTE, intValue);
                    result = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(startDate.getTime());
                    break;
                case 1:
                    // With granularity 24, labels on the week tab step one day at a time, e.g. x =
                    // 24 gives the day after the window start.
                    startDate.add(GregorianCalendar.HOUR, intValue);
                    result = new SimpleDateFormat("d MMM", Locale.getDefault()).format(startDate.getTime());
                    break;
                case 2:
                    startDate.add(GregorianCalendar.HOUR, intValue);
                    result = new SimpleDateFormat("d MMM", Locale.getDefault()).format(startDate.getTime());
                    break;
                case 3:
                    startDate.add(GregorianCalendar.MONTH, intValue);
                    result = new SimpleDateFormat("MMM", Locale.getDefault()).format(startDate.getTime());
                    break;

                case 4:
                    startDate.add(GregorianCalendar.YEAR, intValue);
                    result = new SimpleDateFormat("yyyy", Locale.getDefault()).format(startDate.getTime());
                    break;
            }

            return result;
        }

        /**
         * Gives a more precise label for the tapped point; the axis label computed first is only
         * kept for tabs other than 0, 1 and 2.
         */
        public String getFormattedValueForMarker(float value, AxisBase axis) {
            String result = getFormattedValue(value, axis);
            int intValue = (int) value;
            GregorianCalendar startDate = new GregorianCalendar();
            startDate.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));

            switch (selectedTab) {
                case 0:
                    startDate.add(GregorianCalendar.MINUTE, intValue);
                    // Day tab: hour without leading zero, the compactHour string in upper case,
                    // then two-digit minutes.
                    result = new SimpleDateFormat("H", Locale.getDefault()).format(startDate.getTime()) + getString(R.string.compactHour).toUpperCase();
                    result += new SimpleDateFormat("mm", Locale.getDefault()).format(startDate.getTime());
                    break;
                case 1:
                case 2:
                    startDate.add(GregorianCalendar.HOUR, intValue);
                    // Week and month tabs: day, short month and hour, followed by the upper-cased
                    // compactHour string.
                    result = new SimpleDateFormat("d MMM H", Locale.getDefault()).format(startDate.getTime()) + getString(R.string.compactHour).toUpperCase();
                    break;
            }

            return result;
        }
    }

    /**
     * Formats a value with one decimal place and grouping separators, then drops a trailing zero
     * decimal, so whole numbers print without a fraction.
     */
    private class MyValueFormatter implements IValueFormatter {
        protected LineChart mChart;

        DecimalFormat mFormat;

        public MyValueFormatter(LineChart chart) {
            this.mChart = chart;
            // Always yields exactly one digit after the decimal separator, rounding with
            // DecimalFormat's default half-even mode; 7.26 becomes "7.3" and 1234.5 gets a
            // grouping separator.
            this.mFormat = new DecimalFormat("###,###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            String format = mFormat.format(value);
            // Both separators are checked because the decimal mark depends on the default locale;
            // "7.0" or "7,0" becomes "7".
            if (format.endsWith(".0") || format.endsWith(",0")) {
                format = format.substring(0, format.length() - 2);
            }
            return format;
        }
    }

    /**
     * Popup shown above a tapped point with its time and value; the layout given to the
     * constructor must contain tvContent and tvValue.
     */
    public class MyMarkerView extends MarkerView {

        /**
         * Field initializers run after the MarkerView constructor has inflated the layout, so
         * these lookups find the inflated views.
         */
        private TextView tvContent       = (TextView) findViewById(R.id.tvContent);
        private TextView tvValue         = (TextView) findViewById(R.id.tvValue);
        private Context  context;

        public MyMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            this.context = context;
        }


        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            tvContent.setText(new MyCustomXAxisValueFormatter().getFormattedValueForMarker(e.getX(), mChart.getXAxis()));
            tvValue.setText(new MyValueFormatter(mChart).getFormattedValue(e.getY(), e, 0, null));

            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centres the marker horizontally on the point and lifts it by its height minus 3 dp,
            // so its lower edge overlaps the point slightly.
            return new MPPointF(-(getWidth() / 2), -((getHeight() - Utilitaires.convertDpToPixel(3, context))));
        }
    }

}
