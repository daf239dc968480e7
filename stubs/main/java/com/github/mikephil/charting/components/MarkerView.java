// Stand-in for MPAndroidChart (not served by Maven Central): a marker built from a layout, which the
// constructor inflates into the view itself; drawn by the chart at the tapped entry plus getOffset().
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout implements IMarker {
    private Chart mChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    private void measureAndLayout() {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setChartView(Chart chart) {
        mChart = chart;
    }

    public Chart getChartView() {
        return mChart;
    }

    @Override
    public MPPointF getOffset() {
        // Fixed at (0, 0) unless a subclass overrides it; the library returns an offset that
        // setOffset changes.
        return new MPPointF(0, 0);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // The library's getOffsetForDrawingAtPoint keeps the marker inside the chart; here
        // getOffset is added unclamped.
        MPPointF offset = getOffset();
        int save = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
