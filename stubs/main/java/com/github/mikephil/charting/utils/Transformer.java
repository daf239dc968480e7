// Stand-in for MPAndroidChart (not served by Maven Central): maps values of the x axis and of one
// y axis to pixels of the view port.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

public class Transformer {
    private final ViewPortHandler viewPort;
    private final XAxis xAxis;
    private final YAxis yAxis;

    public Transformer(ViewPortHandler viewPort, XAxis xAxis, YAxis yAxis) {
        this.viewPort = viewPort;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public float pixelX(float x) {
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float f = range == 0 ? 0.5f : (x - xAxis.getAxisMinimum()) / range;
        return viewPort.content.left + f * viewPort.content.width();
    }

    public float pixelY(float y) {
        float range = yAxis.getAxisMaximum() - yAxis.getAxisMinimum();
        float f = range == 0 ? 0.5f : (y - yAxis.getAxisMinimum()) / range;
        return viewPort.content.bottom - f * viewPort.content.height();
    }

    public float valueX(float pixel) {
        float w = viewPort.content.width();
        float f = w == 0 ? 0 : (pixel - viewPort.content.left) / w;
        return xAxis.getAxisMinimum() + f * (xAxis.getAxisMaximum() - xAxis.getAxisMinimum());
    }
}
