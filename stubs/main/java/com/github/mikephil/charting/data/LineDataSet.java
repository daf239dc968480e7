// Stand-in for MPAndroidChart (not served by Maven Central): the points of one curve and how it is
// drawn (straight, stepped or smoothed, filled or not, icons).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    final List<Entry> mEntries;
    final String mLabel;
    Mode mMode = Mode.LINEAR;
    IValueFormatter mValueFormatter;
    float mValueTextSize = Utils.convertDpToPixel(17f);
    boolean mDrawIcons = true;
    MPPointF mIconsOffset = new MPPointF(0, 0);
    boolean mDrawFilled = false;
    boolean mDrawCircles = true;
    boolean mDrawValues = true;
    boolean mHighlightEnabled = true;
    boolean mDrawVerticalHighlight = true;
    boolean mDrawHorizontalHighlight = true;
    YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    float mLineWidth = Utils.convertDpToPixel(2.5f);
    int mColor = Color.rgb(140, 234, 255);
    Drawable mFillDrawable;

    public LineDataSet(List<Entry> entries, String label) {
        // A null list is kept as null, so getYMin and getYMax then throw; the library swaps in an
        // empty list.
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public float getYMin() {
        // Scanned on each call, unlike the library, which caches the range when the set is built;
        // an empty set gives Float.MAX_VALUE in both.
        float min = Float.MAX_VALUE;
        for (Entry e : mEntries) min = Math.min(min, e.getY());
        return min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : mEntries) max = Math.max(max, e.getY());
        return max;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setValueTextSize(float dp) {
        mValueTextSize = Utils.convertDpToPixel(dp);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    public void setIconsOffset(MPPointF offset) {
        // Keeps the caller's point, so changing it later moves the icons; the library copies its x
        // and y.
        mIconsOffset = offset;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        mDrawVerticalHighlight = enabled;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        mDrawHorizontalHighlight = enabled;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setLineWidth(float dp) {
        mLineWidth = Utils.convertDpToPixel(Math.max(0.2f, Math.min(10f, dp)));
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    public boolean isDrawFilled() {
        return mDrawFilled;
    }

    public Drawable getFillDrawable() {
        return mFillDrawable;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public boolean isDrawIcons() {
        return mDrawIcons;
    }

    public MPPointF getIconsOffset() {
        return mIconsOffset;
    }
}
