/*
 * Renders the clock as one bitmap. Every style option is read from a shared preferences file, with
 * a "_temp" key suffix when not drawing for the widget. HH:MM digits are cut from vertical glyph
 * strips, then layered: a color- or texture-filled face, the bevel highlight and shadow, an
 * outline, an optional date line, and finally an offset, blurred, tinted drop shadow behind it
 * all. Paints and the two Rects are reused fields, so draw calls on one instance share mutable
 * state. The RenderScript context and blur script are created once here and reused by bitmapBlur.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class ClockWidgetDraw extends BitmapFactory {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintToColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect rectSource = new Rect();
	private final Rect rectTarget = new Rect();
	private final Resources resources;
	private final SharedPreferences pref;
	private final String temp;
	private final Calendar calendar;
	private final Locale locale;
	private final RenderScript renderScript;
	private final ScriptIntrinsicBlur scriptIntrinsicBlur;

	ClockWidgetDraw(Context context, boolean isWidget) {
		resources = context.getResources();
		pref = context.getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
		// Picks the settings copy: widget renders read keys such as "clock_bevel", others read
		// "clock_bevel_temp".
		temp = isWidget ? "" : "_temp";
		calendar = Calendar.getInstance();
		locale = resources.getConfiguration().getLocales().get(0);
		renderScript = RenderScript.create(context);
		scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

		paintDate.setTextAlign(Paint.Align.CENTER);
		// SRC_ATOP paints the color only where the bitmap already has alpha, tinting the glyph
		// shapes while keeping their transparency.
		paintToColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// DST_IN keeps the texture only where the glyph bitmap is opaque, cropping the texture to
		// the digit shapes.
		paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	Bitmap draw() {
		// Opacity settings are steps mapped to alpha 255 / 5 * (n + 1), so step 0 gives 51 and
		// step 4 gives 255.
		final int shadowSteps = 5;
		// Eight unit offsets, clockwise from straight up. The direction setting indexes them, and
		// the default 3 is {1, 1}, down and right.
		final int[][] shadowDirections = {{0, -1}, {1, -1}, {1, 0}, {1, 1},
			{0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
		// The texture setting indexes this table; slot 0 holds no texture, and the default 15
		// selects texture_ember2.
		final int[] textureMap = {0, R.drawable.texture_metal_plate, R.drawable.texture_leather,
			R.drawable.texture_faces, R.drawable.texture_cement, R.drawable.texture_flame,
			R.drawable.texture_electric_cloud, R.drawable.texture_ice2, R.drawable.texture_wood,
			R.drawable.texture_money, R.drawable.texture_stone, R.drawable.texture_grill,
			R.drawable.texture_gradient1, R.drawable.texture_grunge, R.drawable.texture_grill2,
			R.drawable.texture_ember2, R.drawable.texture_ice_red, R.drawable.texture_metal_diagonal,
			R.drawable.texture_metal_corrugated, R.drawable.texture_rust, R.drawable.texture_metal_scratched};
		calendar.setTime(new Date());
		boolean bevelOn = pref.getBoolean("clock_bevel" + temp, true);
		boolean outlineOn = pref.getBoolean("clock_outline" + temp, true);
		boolean shadowOn = pref.getBoolean("clock_shadow" + temp, true);
		boolean dateOn = pref.getBoolean("clock_date_show" + temp, true);
		boolean is24Hour = pref.getBoolean("clock_24_hour" + temp, false);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int faceActual = pref.getInt("clock_face_fill" + temp, 2);
		int faceColorActual = pref.getInt("clock_face_fill_color" + temp, 0xFFFF0000);
		int faceTextureActual = pref.getInt("clock_face_fill_texture" + temp, 15);
		int bevelHighActual = pref.getInt("clock_bevel_highlight_color" + temp, 0xFFFFFFFF);
		int bevelHighOpacityActual = pref.getInt("clock_bevel_highlight_opacity" + temp, 2);
		int bevelShadowActual = pref.getInt("clock_bevel_shadow_color" + temp, 0xFF000000);
		int bevelShadowOpacityActual = pref.getInt("clock_bevel_shadow_opacity" + temp, 2);
		int outlineColorActual = pref.getInt("clock_outline_color" + temp, 0xFFFFFFFF);
		int outlineOpacityActual = pref.getInt("clock_outline_opacity" + temp, 4);
		int dateFormat = pref.getInt("clock_date_order" + temp, 0);
		int dateDay = pref.getInt("clock_date_day_of_week" + temp, 2);
		int dateMonth = pref.getInt("clock_date_month" + temp, 0);
		int dateYear = pref.getInt("clock_date_year" + temp, 1);
		int dateFont = pref.getInt("clock_date_font_scale" + temp, 4);
		int dateColor = pref.getInt("clock_date_color" + temp, 0xFFFFFFFF);
		int shadowColor = pref.getInt("clock_shadow_color" + temp, 0xFF000000);
		int shadowBlurSteps = pref.getInt("clock_shadow_blur" + temp, 2);
		int shadowOpacity = pref.getInt("clock_shadow_opacity" + temp, 2);
		int shadowDirection = pref.getInt("clock_shadow_direction" + temp, 3);
		int shadowActual = pref.getInt("clock_shadow_distance" + temp, 2);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;

		// 12-hour conversion: 0 becomes 12, 13 to 23 become 1 to 11, and 12 stays 12.
		if (!is24Hour) {
			if (hour < 1) {
				hour += 12;
			} else if (hour > 12) {
				hour -= 12;
			}
		}

		// The extra 100 px band below the digits holds the date line.
		int lowerHeight = dateOn ? 100 : 0;
		Bitmap bitmapDigits = Bitmap.createBitmap(700,
			340 + lowerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvasDigits = new Canvas(bitmapDigits);
		// face fill: 0 = none, 1 = color, 2 = texture
		if (faceActual != 0) {
			Bitmap bitmapFace = makeDigits(R.drawable.acdc_digits_base, hour, minute);
			// bitmapToColor tints bitmapFace in place, while bitmapToTexture returns a new bitmap.
			canvasDigits.drawBitmap((faceActual == 2) ?
				bitmapToTexture(bitmapFace, decodeResource(resources, textureMap[faceTextureActual], opt)) :
				bitmapToColor(bitmapFace, faceColorActual), 0, 0, null);
		}

		if (bevelOn) {
			// The shared paint's alpha is set again before each layer, because every layer uses
			// its own opacity step.
			paint.setAlpha(255 / shadowSteps * (bevelHighOpacityActual + 1));
			canvasDigits.drawBitmap(bitmapToColor(
				makeDigits(R.drawable.acdc_digits_highlight, hour, minute), bevelHighActual), 0, 0, paint);
			paint.setAlpha(255 / shadowSteps * (bevelShadowOpacityActual + 1));
			canvasDigits.drawBitmap(bitmapToColor(
				makeDigits(R.drawable.acdc_digits_shadow, hour, minute), bevelShadowActual), 0, 0, paint);
		}

		if (outlineOn) {
			paint.setAlpha(255 / shadowSteps * (outlineOpacityActual + 1));
			canvasDigits.drawBitmap(bitmapToColor(
				makeDigits(R.drawable.acdc_digits_outline, hour, minute), outlineColorActual), 0, 0, paint);
		}

		if (dateOn) {
			String cYear, cMonth, cDow, cOutput;
			if (dateYear == 0) {
				cYear = "";
			} else if (dateYear == 1) {
				// Two single quotes give a literal apostrophe in SimpleDateFormat, so the year
				// prints as an apostrophe followed by two digits.
				cYear = "''yy";
			} else {
				cYear = "yyyy";
			}
			if (dateMonth == 0) {
				cMonth = "MMM";
			} else {
				cMonth = "MMMM";
			}
			if (dateDay == 0) {
				cDow = "";
			} else if (dateDay == 1) {
				cDow = "EEE";
			} else {
				cDow = "EEEE";
			}
			// Any order value other than 1 or 2 falls back to day-month-year. With the defaults
			// (day 2, month 0, year 1) the pattern is "EEEE, d MMM ''yy".
			if (dateFormat != 1 && dateFormat != 2) { // dmy
				cOutput = cDow + (cDow.isEmpty() ? "" : ", ") + "d " + cMonth + " " + cYear;
			} else if (dateFormat == 1) { // mdy
				cOutput = cDow + (cDow.isEmpty() ? "" : ", ") + cMonth + " d" + (cYear.isEmpty() ? "" : ", ") + cYear;
			} else { // ymd
				cOutput = cDow + (cDow.isEmpty() ? "" : ", ") + (cYear.isEmpty() ? "" : cYear + " ") + cMonth + " d";
			}
			// trim drops the trailing space that day-month-year order leaves when the year is
			// hidden.
			SimpleDateFormat dateFormatter = new SimpleDateFormat(cOutput.trim(), locale);
			Date dateDate = new Date();
			String dateWrite = dateFormatter.format(dateDate);
			// 60 px of total margin; the text is centered at x 350, half the 700 px width, so 30
			// px stays free on each side.
			int dateDestWidth = bitmapDigits.getWidth() - 60;
			// Scale step 4 gives factor 1.0, and each step below shrinks it by 0.1: step 2 gives
			// 0.8.
			float fontDelta = 1.0f - (0.1f) * (4 - dateFont);
			Rect fontWidth = new Rect();
			int fontSizeInit = 4;
			// grow the text until it fills the available width
			do {
				paintDate.setTextSize(fontSizeInit);
				paintDate.getTextBounds(dateWrite, 0, dateWrite.length(), fontWidth);
				// The size is raised after each measurement, so the loop ends one past the last
				// size measured, and no later than 70.
				fontSizeInit += 1;
			} while (fontWidth.width() < dateDestWidth && fontSizeInit < 70);
			paintDate.setTextSize(fontSizeInit * fontDelta);
			paintDate.setColor(dateColor);
			// Only reached with the date on, so the baseline sits at y 410 of the 440 px bitmap.
			canvasDigits.drawText(dateWrite, 350, lowerHeight + 310, paintDate);
		}

		if (shadowOn) {
			// The distance setting counts 5 px steps: the default 2 offsets the shadow by 10 px.
			final int shadowSpacing = shadowActual * 5;
			Bitmap bitmapShadow = Bitmap.createBitmap(bitmapDigits.getWidth(),
				bitmapDigits.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasShadow = new Canvas(bitmapShadow);
			Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintShadow.setAlpha(255 / shadowSteps * (shadowOpacity + 1));
			int[] shadowDirection1 = shadowDirections[shadowDirection];
			// Copies the finished layers shifted by the chosen direction; anything moved past the
			// edges is clipped.
			canvasShadow.drawBitmap(bitmapDigits, shadowDirection1[0] * shadowSpacing, shadowDirection1[1] * shadowSpacing, paintShadow);
			// bitmapBlur multiplies the step by 6, so the default 2 blurs with radius 12.
			Bitmap blurredShadow = shadowBlurSteps > 0 ? bitmapBlur(bitmapShadow, shadowBlurSteps) : bitmapShadow;
			// Tints the blurred copy in place, keeping its soft alpha edge but replacing its
			// colors with the shadow color.
			Bitmap shadowOut = bitmapToColor(blurredShadow, shadowColor);
			// The sharp digits are drawn over their own shadow at the origin, so the shadow shows
			// only where the offset reaches past them.
			new Canvas(shadowOut).drawBitmap(bitmapDigits, 0, 0, null);
			return shadowOut;
		} else {
			return bitmapDigits;
		}
	}

	/**
	 * The strip holds digit n in rows n * 280 to (n + 1) * 280, with the colon right after digit 9
	 * at row 2800. Each glyph is copied 1:1 into a 680 x 320 bitmap.
	 */
	private Bitmap makeDigits(int digits, int hour, int minute) {
        final int margin = 20;
        final int digitWidth = 140;
        final int digitHeight = 280;
        final int colonHeight = 290;
        // digits overlap by 10 px
        final int digitStep = 130;
        final int totalHeight = margin * 2 + digitHeight;
        // 20 + 130 * 4 + 140 = 680 px wide, and 20 * 2 + 280 = 320 px high.
        final int totalWidth = margin + digitStep * 4 + digitWidth;

        Bitmap bitmapDigits = decodeResource(resources, digits);
        Bitmap bitmapOut = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasDigits = new Canvas(bitmapOut);

		// With non-negative hours this equals integer division. Hour 9 gives hour10 = 0, so a
		// leading zero glyph is drawn.
		int hour10 = (int)Math.floor(hour / 10.0f);
        int hour1 = hour % 10;
        int minute10 = (int)Math.floor(minute / 10.0f);
        int minute1 = minute % 10;

        rectSource.set(0, hour10 * digitHeight, digitWidth, (hour10 + 1) * digitHeight);
        rectTarget.set(margin, margin, margin + digitWidth, margin + digitHeight);
        canvasDigits.drawBitmap(bitmapDigits, rectSource, rectTarget, null);
        rectSource.set(0, hour1 * digitHeight, digitWidth, (hour1 + 1) * digitHeight);
        rectTarget.set(margin + digitStep, margin,
            margin + digitStep + digitWidth, margin + digitHeight);
        canvasDigits.drawBitmap(bitmapDigits, rectSource, rectTarget, null);
        // the colon sits below the ten digits in the strip
        rectSource.set(0, 10 * digitHeight, digitWidth, 10 * digitHeight + colonHeight);
        // The colon is 290 px tall, 10 px more than a digit, and ends at y 310 inside the 320 px
        // height.
        rectTarget.set(margin + digitStep * 2, margin,
            margin + digitStep * 2 + digitWidth, margin + colonHeight);
        canvasDigits.drawBitmap(bitmapDigits, rectSource, rectTarget, null);
        rectSource.set(0, minute10 * digitHeight, digitWidth, (minute10 + 1) * digitHeight);
        rectTarget.set(margin + digitStep * 3, margin,
            margin + digitStep * 3 + digitWidth, margin + digitHeight);
        canvasDigits.drawBitmap(bitmapDigits, rectSource, rectTarget, null);
        rectSource.set(0, minute1 * digitHeight, digitWidth, (minute1 + 1) * digitHeight);
        // The right edge is totalWidth, 20 + 520 + 140 = 680, the same as margin + digitStep * 4 +
        // digitWidth.
        rectTarget.set(margin + digitStep * 4, margin, totalWidth, margin + digitHeight);
        canvasDigits.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

		return  bitmapOut;
	}

	private Bitmap bitmapBlur(Bitmap sourceBitmap, int radius) {
		// The step count from the settings is scaled to a radius here, so callers pass blur steps,
		// not pixels.
		radius = radius * 6;
		if (sourceBitmap == null) {
			return null;
		} else if (radius == 0) {
			return sourceBitmap;
		} else {
			// The output starts as a copy of the source; both allocations are destroyed after the
			// copy back to release RenderScript memory.
			final Bitmap blurredBitmap = Bitmap.createBitmap(sourceBitmap);
			Allocation input = Allocation.createFromBitmap(renderScript, sourceBitmap);
			Allocation output = Allocation.createFromBitmap(renderScript, blurredBitmap);
			scriptIntrinsicBlur.setRadius(radius);
			scriptIntrinsicBlur.setInput(input);
			scriptIntrinsicBlur.forEach(output);
			output.copyTo(blurredBitmap);
			input.destroy();
			output.destroy();
			return blurredBitmap;
		}
	}

	/**
	 * Mutates and returns the given bitmap, so the caller must pass a mutable one that it does not
	 * need untinted.
	 */
	private Bitmap bitmapToColor(Bitmap bitmap, int color) {
		paintToColor.setColor(color);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paintToColor);
		return bitmap;
	}

	private Bitmap bitmapToTexture(Bitmap bitmap, Bitmap bitmapTexture) {
		// A new bitmap: the texture is drawn unscaled at the origin, then the glyphs act as a
		// DST_IN mask over it.
		Bitmap bitmapOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasNew = new Canvas(bitmapOut);
		canvasNew.drawBitmap(bitmapTexture, 0, 0, null);
		canvasNew.drawBitmap(bitmap, 0, 0, paintCrop);
		return bitmapOut;
	}

	void logDebug(String message) {
		Log.d("ACDCAPP", "[WDRAW] " + message);
	}

}
