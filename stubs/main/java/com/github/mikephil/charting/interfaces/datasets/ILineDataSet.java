// Stand-in for MPAndroidChart (not served by Maven Central): a line data set as the app sees it.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
    float getYMin();

    float getYMax();
}
