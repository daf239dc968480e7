// Stand-in for MPAndroidChart (not served by Maven Central): the data sets of a line chart and
// their ranges.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /** Smallest y of all sets (null: all sets), or of the sets on one axis. */
    public float getYMin(YAxis.AxisDependency axis) {
        // Unlike the library, an axis with no set gives Float.MAX_VALUE rather than the other
        // axis's minimum, and null means every set.
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            if (axis == null || ((LineDataSet) set).getAxisDependency() == axis) min = Math.min(min, set.getYMin());
        }
        return min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            if (axis == null || ((LineDataSet) set).getAxisDependency() == axis) max = Math.max(max, set.getYMax());
        }
        return max;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            for (Entry e : ((LineDataSet) set).getEntries()) min = Math.min(min, e.getX());
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            for (Entry e : ((LineDataSet) set).getEntries()) max = Math.max(max, e.getX());
        }
        return max;
    }
}
