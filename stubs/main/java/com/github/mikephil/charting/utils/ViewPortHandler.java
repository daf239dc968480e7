// Stand-in for MPAndroidChart (not served by Maven Central): the rectangle the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    final RectF content = new RectF();

    public void setContent(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return content;
    }
}
