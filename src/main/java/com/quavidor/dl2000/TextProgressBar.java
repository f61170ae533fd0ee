/*
 * Draws a white, centred percentage over the normal bar; the text is half as tall as the bar and
 * is recomputed on every draw.
 */
package com.quavidor.dl2000;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A progress bar that writes its progress, as a percentage of its maximum, across its middle.
 */
public class TextProgressBar extends ProgressBar {
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The text shown on the bar.
	 */
	public String getText() {
		// Integer division truncates, so progress 2 of max 5 gives 200 / 5 = 40, shown as "40%". A
		// zero maximum shows "0%" instead of dividing by zero.
		return (getMax() > 0 ? 100 * getProgress() / getMax() : 0) + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mTextPaint.setTextSize(getHeight() / 2f);
		// ascent is negative, so subtracting half of (descent + ascent) moves the baseline down by
		// half the glyph height, which centres the glyphs themselves on the middle rather than
		// their baseline.
		float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(getText(), getWidth() / 2f, y, mTextPaint);
	}
}
