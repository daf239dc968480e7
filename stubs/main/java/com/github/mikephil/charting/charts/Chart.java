// Stand-in for MPAndroidChart (not served by Maven Central): the base type of the charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class Chart extends View {
    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
