package com.fenrovia.mymap;

import android.graphics.RectF;

/**
 * Tells whether text at a size fits a space.
 */
interface SizeTester {
	/**
	 * @return -1 if the text fits at the suggested size, 1 if it is too big.
	 */
	int testSize(int suggestedSize, RectF availableSpace);
}
