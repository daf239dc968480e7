// Stand-in for MPAndroidChart (not served by Maven Central): a line chart drawn on the Canvas:
// curves (straight, stepped or smoothed, optionally filled, with icons), y grid and labels, limit
// lines, x labels through an XAxisRenderer, a legend, the no-data text and, on a tap, the marker of
// the nearest entry. No zoom, drag or animation: the chart is drawn whole at once.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends Chart {
    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler, mXAxis, mAxisLeft);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler, mXAxis, mAxisRight);
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftTransformer);
    private String mNoDataText = "No chart data available.";
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawGridBackground = true;
    private boolean mHighlightPerTap = true;
    private float mMinOffset = 15f;
    private IMarker mMarker;
    private Highlight mHighlight;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.rgb(247, 189, 51));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftTransformer : mRightTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    /**
     * Ignores its argument, as do the scale, Y-scale, pinch-zoom and highlight-per-drag setters
     * below: this chart never drags or zooms. MPAndroidChart enables or disables these gestures
     * with them.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setMinOffset(float dp) {
        mMinOffset = dp;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    public float getYMin() {
        return mData.getYMin(null);
    }

    public float getYMax() {
        return mData.getYMax(null);
    }

    /** Ranges of the axes from the data; an axis without its own sets takes the other axis's data. */
    public void notifyDataSetChanged() {
        if (mData != null && mData.getDataSetCount() > 0) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax(), 0f);
            calculateY(mAxisLeft, YAxis.AxisDependency.LEFT, YAxis.AxisDependency.RIGHT);
            calculateY(mAxisRight, YAxis.AxisDependency.RIGHT, YAxis.AxisDependency.LEFT);
        }
        invalidate();
    }

    private void calculateY(YAxis axis, YAxis.AxisDependency own, YAxis.AxisDependency other) {
        float min = mData.getYMin(own);
        float max = mData.getYMax(own);
        if (min > max) {
            min = mData.getYMin(other);
            max = mData.getYMax(other);
        }
        if (min <= max) axis.calculate(min, max, 0.1f);
    }

    /**
     * Only redraws. MPAndroidChart resets zoom and pan here, but this chart has neither.
     */
    public void fitScreen() {
        invalidate();
    }

    /**
     * Ignores the duration and draws the final state at once, unlike MPAndroidChart, which
     * animates the Y values in over durationMillis.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mHighlightPerTap || mData == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            highlightNearest(mLeftTransformer.valueX(event.getX()));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void highlightNearest(float x) {
        mHighlight = null;
        for (int i = 0; i < mData.getDataSetCount() && mHighlight == null; i++) {
            LineDataSet set = (LineDataSet) mData.getDataSetByIndex(i);
            Entry best = null;
            for (Entry e : set.getEntries()) {
                if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
            }
            if (best != null) {
                mHighlight = new Highlight(best.getX(), best.getY(), i);
                if (mMarker != null) mMarker.refreshContent(best, mHighlight);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        layoutContent();
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, mLeftTransformer);
        drawYAxis(canvas, mAxisRight, mRightTransformer);
        for (ILineDataSet set : mData.getDataSets()) {
            LineDataSet lineSet = (LineDataSet) set;
            drawDataSet(canvas, lineSet, getTransformer(lineSet.getAxisDependency()));
        }
        drawLimitLines(canvas, mAxisLeft, mLeftTransformer);
        drawLimitLines(canvas, mAxisRight, mRightTransformer);
        mXAxisRenderer.renderAxisLabels(canvas);
        drawLegend(canvas);
        if (mHighlight != null && mMarker != null) {
            LineDataSet set = (LineDataSet) mData.getDataSetByIndex(mHighlight.getDataSetIndex());
            Transformer t = getTransformer(set.getAxisDependency());
            mMarker.draw(canvas, t.pixelX(mHighlight.getX()), t.pixelY(mHighlight.getY()));
        }
    }

    private void layoutContent() {
        float offset = Utils.convertDpToPixel(mMinOffset);
        float bottom = offset;
        float top = offset;
        mPaint.setTextSize(mXAxis.getTextSize());
        float labelHeight = mPaint.descent() - mPaint.ascent() + 2 * mXAxis.getYOffset();
        if (mXAxis.isEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += labelHeight;
            else top += labelHeight;
        }
        if (mLegend.isEnabled()) {
            mPaint.setTextSize(mLegend.getTextSize());
            bottom += mPaint.descent() - mPaint.ascent() + mLegend.getYOffset();
        }
        float left = offset + outsideLabelWidth(mAxisLeft);
        float right = offset + outsideLabelWidth(mAxisRight);
        mViewPortHandler.setContent(left, top, getWidth() - right, getHeight() - bottom);
    }

    private float outsideLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) return 0;
        mPaint.setTextSize(axis.getTextSize());
        return mPaint.measureText(axis.getFormattedLabel(axis.getAxisMaximum())) + Utils.convertDpToPixel(4);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer t) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        float pad = Utils.convertDpToPixel(4);
        mPaint.setStrokeWidth(1f);
        mPaint.setTextSize(axis.getTextSize());
        mPaint.setTextAlign(left == inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float x = left ? (inside ? content.left + pad : content.left - pad) : (inside ? content.right - pad : content.right + pad);
        for (float value : axis.labelValues(6)) {
            float y = t.pixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, mPaint);
            }
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(axis.getFormattedLabel(value), x, y + axis.getYOffset(), mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, Transformer t) {
        if (set.getEntries().isEmpty()) return;
        RectF content = mViewPortHandler.getContentRect();
        Path path = new Path();
        float firstX = 0, prevX = 0, prevY = 0;
        for (int i = 0; i < set.getEntries().size(); i++) {
            Entry e = set.getEntries().get(i);
            float x = t.pixelX(e.getX());
            float y = t.pixelY(e.getY());
            if (i == 0) {
                path.moveTo(x, y);
                firstX = x;
            } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                path.lineTo(x, prevY);
                path.lineTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                path.lineTo(x, y);
            } else {
                float midX = prevX + (x - prevX) / 2;
                path.cubicTo(midX, prevY, midX, y, x, y);
            }
            prevX = x;
            prevY = y;
        }
        int save = canvas.save();
        canvas.clipRect(content);
        if (set.isDrawFilled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int clip = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restoreToCount(clip);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(path, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
        if (set.isDrawIcons()) {
            for (Entry e : set.getEntries()) {
                Drawable icon = e.getIcon();
                if (icon == null) continue;
                int cx = (int) (t.pixelX(e.getX()) + set.getIconsOffset().x);
                int cy = (int) (t.pixelY(e.getY()) + set.getIconsOffset().y);
                int w = Math.max(1, icon.getIntrinsicWidth()) / 2;
                int h = Math.max(1, icon.getIntrinsicHeight()) / 2;
                icon.setBounds(cx - w, cy - h, cx + w, cy + h);
                icon.draw(canvas);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, Transformer t) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        float pad = Utils.convertDpToPixel(4);
        for (LimitLine line : axis.getLimitLines()) {
            float y = t.pixelY(line.getLimit());
            Path path = new Path();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            mPaint.setPathEffect(line.getDashPathEffect());
            canvas.drawPath(path, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            if (line.getLabel() == null || line.getLabel().isEmpty()) continue;
            mPaint.setColor(line.getTextColor());
            mPaint.setTextSize(line.getTextSize());
            LimitLine.LimitLabelPosition position = line.getLabelPosition();
            boolean leftSide = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean top = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
            mPaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float ty = top ? y - line.getLineWidth() - pad : y + line.getLineWidth() + pad - mPaint.ascent();
            canvas.drawText(line.getLabel(), leftSide ? content.left + pad : content.right - pad, ty, mPaint);
            mPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mLegend.getForm() == Legend.LegendForm.NONE) return;
        mPaint.setTextSize(mLegend.getTextSize());
        float form = Utils.convertDpToPixel(8);
        float x = Utils.convertDpToPixel(mMinOffset) + Utils.convertDpToPixel(4);
        float y = getHeight() - Utils.convertDpToPixel(mMinOffset) - mPaint.descent();
        for (ILineDataSet set : mData.getDataSets()) {
            LineDataSet lineSet = (LineDataSet) set;
            mPaint.setColor(lineSet.getColor());
            float mid = y + (mPaint.ascent() + mPaint.descent()) / 2;
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                mPaint.setStrokeWidth(Utils.convertDpToPixel(3));
                canvas.drawLine(x, mid, x + form, mid, mPaint);
            } else {
                // LegendForm.CIRCLE also reaches this branch and is drawn as a square, unlike
                // MPAndroidChart, which draws a circle for it.
                canvas.drawRect(x, mid - form / 2, x + form, mid + form / 2, mPaint);
            }
            x += form + Utils.convertDpToPixel(4);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(lineSet.getLabel(), x, y, mPaint);
            x += mPaint.measureText(lineSet.getLabel()) + Utils.convertDpToPixel(12);
        }
    }
}
