package com.fenrovia.mymap;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The category grid: the items are laid out in rows of the given number of
 * columns inside the container, which stays hidden until the menu opens.
 */
class FunctionMenu implements View.OnClickListener {
	private final FrameLayout container;
	private Animation showAnimation = null;
	private Animation hideAnimation = null;
	private CategoryListener listener = null;
	private boolean open = false;

	/**
	 * columns must be positive; zero makes the modulo throw.
	 */
	FunctionMenu(Context context, FrameLayout container, List items, int columns) {
		this.container = container;
		LinearLayout grid = (LinearLayout) View.inflate(context, R.layout.function_layout, null);
		LinearLayout row = null;

		for (int i = 0; i < items.size(); i++) {
			// A new row starts every columns items, e.g. 7 items in 3 columns give rows of 3, 3
			// and 1.
			if (i % columns == 0) {
				row = new LinearLayout(context);
				grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			FunctionItem item = (FunctionItem) items.get(i);
			View cell = View.inflate(context, R.layout.function_item, null);
			((ImageView) cell.findViewById(R.id.functionIcon)).setImageDrawable(item.icon);
			((TextView) cell.findViewById(R.id.functionLabel)).setText(item.label);
			// The item rides on the cell, so one listener serves every cell.
			cell.setTag(item);
			cell.setOnClickListener(this);
			// Width 0 with weight 1 shares the row equally, so the cells of a short last row grow
			// wider.
			row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		container.addView(grid);
		// INVISIBLE, unlike GONE, keeps the container's space in the layout.
		container.setVisibility(View.INVISIBLE);
	}

	void setShowAnimation(Animation animation) {
		showAnimation = animation;
	}

	void setHideAnimation(Animation animation) {
		hideAnimation = animation;
	}

	void setListener(CategoryListener listener) {
		this.listener = listener;
	}

	boolean isOpen() {
		return open;
	}

	void open() {
		// Made visible before the show animation starts, so it can be seen.
		container.setVisibility(View.VISIBLE);
		if (showAnimation != null) {
			container.startAnimation(showAnimation);
		}
		open = true;
	}

	void close() {
		// A hidden view still draws while its animation runs, so the menu can be hidden at once.
		if (hideAnimation != null) {
			container.startAnimation(hideAnimation);
		}
		container.setVisibility(View.INVISIBLE);
		open = false;
	}

	/**
	 * Closes the menu only if it is open, so a touch on the map does not replay the hide animation.
	 */
	void collapse() {
		if (open) {
			close();
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The tag is always the FunctionItem set when the cell was built.
			listener.onSelected(((FunctionItem) v.getTag()).type);
		}
	}
}
