/*
 * Opens the history of the pH input from the pool tab's gauge, then checks the chart for the day,
 * week and month windows and the CSV export. A PoolScreens instance is created before each test
 * and closed after it. phHistory taps the gauge, checks the input index carried by the intent,
 * builds the history activity, and waits until the item switch appears, which marks the first
 * window as shown. Windows load asynchronously, so each change of window is followed by a wait for
 * chart data and for the switch to appear again.
 */
package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.fragments.PoolScreens.list;
import static fr.welmevio.connectedpool.fragments.PoolScreens.texts;
import static fr.welmevio.connectedpool.fragments.PoolScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PoolScreens;

/** The history of a pool sensor input, opened from its gauge on the pool tab. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryActivityTest {
    private PoolScreens screens;

    @Before
    public void setUp() {
        screens = new PoolScreens();
    }

    @After
    public void tearDown() {
        screens.close();
    }

    /** Taps the pH gauge and opens the screen it asks for, once its first window has come. */
    private SensorHistoryActivity phHistory() {
        MergedPoolFragment tab = screens.tab(R.id.item_pool);
        RecyclerView rows = list(tab.getView());
        // Every row whose text begins with the pH line is tapped, and the intent read next must
        // carry input index 1.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).startsWith("pH\n")) rows.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(screens.main.get()).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("inputIndex", -1));
        SensorHistoryActivity history = Robolectric.buildActivity(SensorHistoryActivity.class, intent).setup().get();
        waitFor(() -> history.findViewById(R.id.itemSwitch).getVisibility() == View.VISIBLE);
        return history;
    }

    /**
     * Builds the expected first label of a window. It takes the current hour with minutes and
     * seconds cleared, moves it back by the given hours, and formats it as day and short month in
     * US English. For example, at 10:35 the hour becomes 10:00, and 167 hours back is 11:00 on the
     * day seven days earlier. 167 is 7 × 24 − 1, and 671 is 28 × 24 − 1.
     */
    private static String hoursAgo(int hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.HOUR, -hours);
        return new SimpleDateFormat("d MMM", Locale.US).format(c.getTime());
    }

    @Test
    public void dayWeekAndMonthWithThresholdsAndFiltration() {
        SensorHistoryActivity history = phHistory();
        LineChart chart = history.findViewById(R.id.chart);
        LineDataSet ph = (LineDataSet) chart.getData().getDataSetByIndex(0);
        // The day window holds 24 points, and the last one, index 23, must read 8.0.
        assertEquals(24, ph.getEntries().size());
        assertEquals(8.0f, ph.getEntries().get(23).getY(), 0.001f);
        // Day labels are hours and minutes, unlike the date labels of the week and month windows
        // checked below.
        assertTrue(chart.getXAxis().getFormattedLabel(0).matches("\\d\\d:\\d\\d"));
        Set<Float> limits = new HashSet<>();
        // The thresholds are limit lines on the right axis, gathered into a set so their order
        // does not matter.
        for (LimitLine line : chart.getAxisRight().getLimitLines()) limits.add(line.getLimit());
        assertEquals(Set.of(7.0f, 7.6f), limits);

        ((Switch) history.findViewById(R.id.itemSwitch)).setChecked(true);
        // Turning the switch on adds the filtration series as a second data set, and the left axis
        // then tops out at 1.4.
        assertEquals(2, chart.getData().getDataSetCount());
        assertEquals(history.getString(R.string.filtering), ((LineDataSet) chart.getData().getDataSetByIndex(1)).getLabel());
        assertEquals(1.4f, chart.getAxisLeft().getAxisMaximum(), 0.001f);

        history.findViewById(R.id.weekButton).performClick();
        // The switch is not visible while a window loads, so its return together with non-null
        // data marks the week as shown.
        waitFor(() -> chart.getData() != null && history.findViewById(R.id.itemSwitch).getVisibility() == View.VISIBLE);
        assertEquals(hoursAgo(167), chart.getXAxis().getFormattedLabel(0));
        history.findViewById(R.id.monthButton).performClick();
        waitFor(() -> chart.getData() != null && history.findViewById(R.id.itemSwitch).getVisibility() == View.VISIBLE);
        assertEquals(hoursAgo(671), chart.getXAxis().getFormattedLabel(0));
        // In the month window only the pH series remains, although the switch was turned on
        // earlier.
        assertEquals(1, chart.getData().getDataSetCount());
    }

    @Test
    public void theCsvExportIsSharedThroughTheFileProvider() throws Exception {
        SensorHistoryActivity history = phHistory();
        Menu menu = ((Toolbar) history.findViewById(R.id.toolbar)).getMenu();
        // Idling lets the toolbar menu be filled before the export item is looked up.
        PoolScreens.idle();
        assertNotNull(menu.findItem(R.id.exportCSV));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Send";
        // The package manager is given an activity that answers a text/csv send, so the share has
        // a receiver.
        shadowOf(history.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/csv"), mail);

        menu.performIdentifierAction(R.id.exportCSV, 0);
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI goes through the file provider's csv path to the file i4.csv.
        assertEquals("content://fr.welmevio.connected_pool/csv/i4.csv", csv.toString());
        String text = new String(Files.readAllBytes(DataManager.loadCSVFile("i4").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("date;value\n"));
        // The file must hold 25 lines: the date;value header followed by 24 data lines.
        assertEquals(25, text.split("\n").length);
    }
}
