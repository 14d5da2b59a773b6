package com.fenrovia.mymap;

import android.graphics.drawable.Drawable;

/**
 * One cell of the function menu: a category with its icon and label.
 */
class FunctionItem {
	/**
	 * Handed to the listener when its cell is tapped.
	 */
	final FunctionType type;
	final Drawable icon;
	final String label;

	FunctionItem(FunctionType type, Drawable icon, String label) {
		this.type = type;
		this.icon = icon;
		this.label = label;
	}
}
