/*
 * Size test for a caller searching for a text size. For a suggested size, it measures the view's
 * text with the view's own paint and returns -1 when the bounds fit in availableSpace and 1 when
 * they do not. A single line is measured by font spacing and text width. Multi-line text is
 * wrapped to the view's available width, and it fails at once when it exceeds the line limit. Each
 * call overwrites the shared textPaint size and textRect.
 */
package com.fenrovia.mymap;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;

class TextFitCallback implements SizeTester 
{

	final AutoResizeTextView view;
	TextFitCallback(AutoResizeTextView view)
	{
		this.view = view;
	}
	
	@TargetApi(16)
    @SuppressWarnings("deprecation")
    @Override
    public int testSize(final int suggestedSize, final RectF availableSpace) {
        view.textPaint.setTextSize(suggestedSize);
        final String text = view.getText().toString();
        final boolean singleline = view.getMaxLines() == 1;
        if (singleline) {
            view.textRect.bottom = view.textPaint.getFontSpacing();
            view.textRect.right = view.textPaint.measureText(text);
        } else {
            final StaticLayout layout = new StaticLayout(text, view.textPaint, view.availableWidth, Layout.Alignment.ALIGN_NORMAL, view.spacingMult,
                    view.spacingAdd, true);
            // return early if we have more lines
            if (view.getMaxLines() != -1 && layout.getLineCount() > view.getMaxLines()) {
                // Wrapped text needing more lines than the maximum (-1 means no limit) counts as
                // too big, with no bounds measured.
                return 1;
            }
            view.textRect.bottom = layout.getHeight();
            int maxWidth = -1;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (maxWidth < layout.getLineWidth(i)) {
                    maxWidth = (int)layout.getLineWidth(i);
                }
            }
            view.textRect.right = maxWidth;
        }

        // Placing the rectangle at the origin makes contains() test the span from 0 to right by 0
        // to bottom against availableSpace.
        view.textRect.offsetTo(0, 0);
        if (availableSpace.contains(view.textRect)) {
            // may be too small, don't worry we will find the best match
            return -1;
        }
        // else, too big
        return 1;
    }

}
