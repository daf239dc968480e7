package fr.welmevio.connectedpool.custom_views;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * X axis renderer of the history chart: a label may hold several lines separated by "\n", drawn
 * one under the other below the axis.
 */
public class CustomXAxisRenderer extends XAxisRenderer {

    public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        String[] lines = formattedLabel.split("\n");
        float lineHeight = mAxisLabelPaint.getFontSpacing();
        for (int i = 0; i < lines.length; i++) {
            super.drawLabel(c, lines[i], x, y + i * lineHeight, anchor, angleDegrees);
        }
    }
}
