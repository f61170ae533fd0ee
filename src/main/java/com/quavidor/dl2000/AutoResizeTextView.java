/*
 * Shrinks the text one pixel at a time during layout until it fits the area inside the compound
 * padding, stopping at a fixed floor. mMaxTextSize holds the size last asked for through
 * setTextSize, so every layout starts again from that ceiling and the text can grow back when it
 * gets shorter or the view gets larger. onLayout applies the shrunken size through the superclass
 * so the ceiling is never overwritten.
 */
package com.quavidor.dl2000;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size last set, until it fits inside its padding.
 */
public class AutoResizeTextView extends TextView {
	/**
	 * In pixels, since the loop compares it with sizes from getTextSize.
	 */
	private static final float MIN_TEXT_SIZE = 8;
	private float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Read back after the call so the ceiling is in pixels whatever unit was passed in.
		mMaxTextSize = getTextSize();
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// A view not yet measured, or one with no text, keeps its current size.
		if (width > 0 && height > 0 && getText().length() > 0) {
			float size = mMaxTextSize;
			// A copy, so trying sizes never changes the paint the view draws with.
			TextPaint paint = new TextPaint(getPaint());
			while (size > MIN_TEXT_SIZE && !fits(paint, size, width, height)) {
				size--;
			}
			// setTextSize asks for another layout, so an unchanged size is skipped to keep layout
			// from looping.
			if (size != getTextSize()) {
				// Goes to the superclass so that mMaxTextSize stays at the size the caller asked
				// for.
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Lays the text out at the trial size with the view's own line spacing and padding flag, then
	 * checks the total height, the widest line rounded up, and, when getMaxLines is positive, the
	 * line count; a zero or negative limit counts as none.
	 */
	private boolean fits(TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		int maxLineWidth = 0;
		for (int i = 0; i < layout.getLineCount(); i++) {
			maxLineWidth = Math.max(maxLineWidth, (int) Math.ceil(layout.getLineWidth(i)));
		}
		return layout.getHeight() <= height && maxLineWidth <= width
				&& (getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines());
	}
}
