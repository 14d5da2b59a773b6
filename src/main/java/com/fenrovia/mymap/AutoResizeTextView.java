package com.fenrovia.mymap;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view. The size set in
 * the layout is the largest one used.
 */
public class AutoResizeTextView extends TextView {
	/**
	 * Read and written by the size tester while it measures.
	 */
	TextPaint textPaint;
	RectF textRect = new RectF();
	int availableWidth;
	float spacingMult = 1.0f;
	float spacingAdd = 0.0f;

	private final RectF availableSpace = new RectF();
	/**
	 * Made in the field initializer, so it is still null while TextView's constructor runs.
	 */
	private final SizeTester sizeTester = new TextFitCallback(this);
	private final float maxTextSize;
	private final float minTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new TextPaint(getPaint());
		// The layout's size, in pixels, is the upper end of the search.
		maxTextSize = getTextSize();
		// The lower end is 8 sp, turned into pixels for this display.
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
				context.getResources().getDisplayMetrics());
		adjustTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		spacingMult = mult;
		spacingAdd = add;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		adjustTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real change in size needs a new fit.
		if (w != oldw || h != oldh) {
			adjustTextSize();
		}
	}

	/**
	 * Finds the largest size that fits by halving the range of sizes.
	 */
	private void adjustTextSize() {
		// TextView calls this from its own constructor, before the fields here are set; there is
		// no size to fit to before the first layout either.
		if (sizeTester == null || getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
			return;
		}

		availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		availableSpace.right = availableWidth;
		availableSpace.bottom = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();

		// Sizes are searched in whole pixels, so fractions are dropped.
		int low = (int) minTextSize;
		int high = (int) maxTextSize;
		// If no size fits, or the minimum exceeds the maximum, the minimum is used.
		int best = low;

		while (low <= high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows.
			int middle = (low + high) >>> 1;
			// A negative result means the size fits, so larger sizes are tried next. E.g. for 10
			// to 40 the first try is 25.
			if (sizeTester.testSize(middle, availableSpace) < 0) {
				best = middle;
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}

		// The sizes are pixels, so the pixel unit keeps them from being scaled again.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
	}
}
