// Stand-in for MPAndroidChart (not served by Maven Central): the legend under the chart, one
// entry per data set (its colour and label).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { NONE, SQUARE, CIRCLE, LINE }

    private LegendForm mForm = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public LegendForm getForm() {
        return mForm;
    }
}
