// Stand-in for MPAndroidChart (not served by Maven Central): the x axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * Two positions only; the library adds BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private boolean mAvoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
