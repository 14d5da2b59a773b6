/*
 * Reverses animation progress: input 0 maps to 1, 0.25 to 0.75, 1 to 0.
 */
package com.fenrovia.mymap;

import android.view.animation.Interpolator;

/**A mirrored Interpolator*/
class MirrorInterpolator implements Interpolator
{
	@Override
	public float getInterpolation(float input)
	{
		return Math.abs(input-1.0f);
	}
}
