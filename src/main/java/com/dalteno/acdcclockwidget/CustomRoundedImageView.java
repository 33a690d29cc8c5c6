/*
 * Draws an image and then paints over each corner with a solid wedge in a configurable color, so
 * the picture looks rounded when that color matches the background behind it. The four radii and
 * the color are read from styled attributes once, in the constructor. In onDraw the superclass
 * draws the image first. Then one reused path collects a closed wedge for each corner whose radius
 * is above zero, and a single fill paints them all.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomRoundedImageView extends AppCompatImageView {

    /**
     * Radii are in pixels, as converted by getDimension; a radius of 0, the default when the
     * attribute is absent, leaves that corner square.
     */
    private final float bottomLeftRadius, bottomRightRadius, topLeftRadius, topRightRadius;
    private final Paint paint;
    /**
     * Reused on every draw and reset before it is rebuilt, so no Path is allocated inside onDraw.
     */
    private final Path path =  new Path();

    public CustomRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomRoundedImageView, 0, 0);
        topLeftRadius = array.getDimension(R.styleable.CustomRoundedImageView_topLeftRadius, 0);
        topRightRadius = array.getDimension(R.styleable.CustomRoundedImageView_topRightRadius, 0);
        bottomLeftRadius = array.getDimension(R.styleable.CustomRoundedImageView_bottomLeftRadius, 0);
        bottomRightRadius = array.getDimension(R.styleable.CustomRoundedImageView_bottomRightRadius, 0);
        // Falls back to white when no corner color is set in XML.
        int colorCorner = array.getColor(R.styleable.CustomRoundedImageView_colorCorner, Color.WHITE);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(colorCorner);

        // Every attribute is read before this point, because the TypedArray must not be used once
        // it is recycled.
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image must be drawn first so that the corner wedges land on top of it.
        super.onDraw(canvas);

        bitmapRoundedRectangle(canvas);
    }

    // Paints the area outside each rounded corner with the corner color
    private void bitmapRoundedRectangle(Canvas canvas) {
        // Ratio of control-point distance to radius in the usual cubic Bezier approximation of a
        // quarter circle (about 4/3·(√2−1)).
        final float ARC = .55229f;

        // Canvas size places the right and bottom corners.
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        path.reset();

        if (topLeftRadius > 0) {
            // For example, a 20 px radius puts the control points about 11.05 px in from the
            // curve's ends.
            float cornerCurveSize = topLeftRadius * ARC;

            path.moveTo(0, 0);
            path.rLineTo(topLeftRadius, 0);
            // Curves from (r, 0) back to (0, r), bulging toward the corner so only the
            // outer wedge gets filled.
            path.rCubicTo(-cornerCurveSize, 0, -topLeftRadius, topLeftRadius - cornerCurveSize, -topLeftRadius, topLeftRadius);
            path.close();
        }

        if (topRightRadius > 0) {
            float cornerCurveSize = topRightRadius * ARC;

            path.moveTo(w, 0);
            path.rLineTo(0, topRightRadius);
            // Same wedge mirrored: from (w, r) the curve ends at (w−r, 0), and close() returns to
            // (w, 0).
            path.rCubicTo(0, -cornerCurveSize, -topRightRadius + cornerCurveSize, -topRightRadius, -topRightRadius, -topRightRadius);
            path.close();
        }

        if (bottomLeftRadius > 0) {
            float cornerCurveSize = bottomLeftRadius * ARC;

            path.moveTo(0, h);
            path.rLineTo(0, -bottomLeftRadius);
            path.rCubicTo(0, cornerCurveSize, bottomLeftRadius - cornerCurveSize, bottomLeftRadius, bottomLeftRadius, bottomLeftRadius);
            path.close();
        }

        if (bottomRightRadius > 0) {
            float cornerCurveSize = bottomRightRadius * ARC;

            path.moveTo(w, h);
            path.rLineTo(-bottomRightRadius, 0);
            path.rCubicTo(cornerCurveSize, 0, bottomRightRadius, -bottomRightRadius + cornerCurveSize, bottomRightRadius, -bottomRightRadius);
            path.close();
        }

        // With all four radii at zero the path is empty and nothing is painted.
        canvas.drawPath(path, paint);
    }
}
