/*
 * Declares a hook that is called once for each animation step.
 */
package com.fenrovia.engine;

public interface AnimationCallback {
	   void onAnimationStep();
}
