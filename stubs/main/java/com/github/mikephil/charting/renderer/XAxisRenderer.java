// Stand-in for MPAndroidChart (not served by Maven Central): draws the x axis labels (and grid
// lines when asked) under or above the view port; each label goes through drawLabel.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        mGridPaint.setColor(Color.LTGRAY);
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + mXAxis.getYOffset() - mAxisLabelPaint.ascent()
                : content.top - mXAxis.getYOffset() - mAxisLabelPaint.descent();
        for (float value : mXAxis.labelValues(5)) {
            float x = mTrans.pixelX(value);
            // The grid is drawn here in fixed light gray; the library draws it apart, in the
            // axis's grid color.
            if (mXAxis.isDrawGridLinesEnabled()) c.drawLine(x, content.top, x, content.bottom, mGridPaint);
            String label = mXAxis.getFormattedLabel(value);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = mAxisLabelPaint.measureText(label) / 2;
                // Clamps every label; the library shifts only the first and last.
                x = Math.max(content.left + half, Math.min(content.right - half, x));
            }
            drawLabel(c, label, x, y, new MPPointF(0.5f, 0f), 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        // Anchor and angle are ignored; the library uses both.
        c.drawText(formattedLabel, x, y, mAxisLabelPaint);
    }
}
