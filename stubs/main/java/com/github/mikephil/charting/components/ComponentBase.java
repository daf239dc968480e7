// Stand-in for MPAndroidChart (not served by Maven Central): what every chart part has.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = Utils.convertDpToPixel(10f);
    protected int mTextColor = Color.BLACK;
    /**
     * Starts as 5 dp in pixels here; the library's field starts at an unconverted 5f.
     */
    protected float mYOffset = Utils.convertDpToPixel(5f);

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** Size in dp, kept in pixels. */
    public void setTextSize(float size) {
        mTextSize = Utils.convertDpToPixel(Math.max(6f, Math.min(24f, size)));
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setYOffset(float dp) {
        mYOffset = Utils.convertDpToPixel(dp);
    }

    public float getYOffset() {
        return mYOffset;
    }
}
