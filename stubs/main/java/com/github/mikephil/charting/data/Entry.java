// Stand-in for MPAndroidChart (not served by Maven Central): one point (x, y), with an optional icon.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private final float x;
    private final float y;
    private Drawable mIcon;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
