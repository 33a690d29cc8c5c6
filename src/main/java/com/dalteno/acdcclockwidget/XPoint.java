package com.dalteno.acdcclockwidget;

/**
 * A point with float coordinates.
 */
public class XPoint {
    public float x;
    public float y;

    /**
     * Leaves both coordinates at 0.
     */
    public XPoint() {
    }

    public XPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a new point with both coordinates multiplied by factor; this one is unchanged.
     */
    public XPoint scale(float factor) {
        return new XPoint(x * factor, y * factor);
    }
}
