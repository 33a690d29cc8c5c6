/*
 * An image view that flips a checked flag on each click and, while checked, draws a stroked border
 * around its bounds with a check icon centered over the image. The constructor renders the check
 * drawable once into a bitmap, so onDraw only copies pixels. setChecked stores the flag, refreshes
 * the drawable state so onCreateDrawableState can add state_checked, and invalidates so the
 * overlay is redrawn.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class CheckableImageView extends AppCompatImageView implements Checkable, View.OnClickListener {

	/**
	 * Merged into the drawable state while checked, so selectors keyed on state_checked match.
	 */
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private boolean mChecked;
	private final Paint paintCheck = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final int iconWidth;
	private final int iconHeight;
	private final Bitmap bitmapCheckIcon;

	public CheckableImageView(Context context, AttributeSet attr) {
		super(context, attr);
		setOnClickListener(this);
		paintCheck.setStyle(Paint.Style.STROKE);
		paintCheck.setColor(ResourcesCompat.getColor(getResources(),
			R.color.color_checkable_image_view_border, null));
		paintCheck.setStrokeWidth(getResources().getDimension(R.dimen.checkable_image_view_stroke_width));
		Drawable checkedImageDrawable = ContextCompat.getDrawable(
			context, R.drawable.ic_checkable_check);
		iconWidth = checkedImageDrawable.getIntrinsicWidth();
		iconHeight = checkedImageDrawable.getIntrinsicHeight();
		// The icon keeps the drawable's intrinsic size, and its bitmap is made once here and
		// reused on every draw.
		bitmapCheckIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapCheckIcon);
		checkedImageDrawable.setBounds(0, 0, iconWidth, iconHeight);
		checkedImageDrawable.draw(canvas);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one spare slot so mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		refreshDrawableState();
		// Needed because the border and icon come from onDraw, not from a drawable, so refreshing
		// the state alone would not repaint them.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChecked) {
			int width = getWidth();
			int height = getHeight();
			canvas.drawRect(0, 0, getWidth(), getHeight(), paintCheck);
			// Shifting right by one halves the leftover space to center the icon: a 200 px view
			// with a 48 px icon gives x = 76.
			canvas.drawBitmap(bitmapCheckIcon, (width - iconWidth) >> 1,
				(height - iconHeight) >> 1, null);
		}
	}

	@Override
	public void onClick(View view) {
		// The constructor registers this view as its own click listener, so a later
		// setOnClickListener call replaces this toggling.
		toggle();
	}

	void logDebug(String message) {
		Log.d("ACDCAPP", "[CHECKABLE IMAGEVIEW] " + message);
	}

}
