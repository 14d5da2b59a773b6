/*
 * Holds one float value, read through a package-private getter.
 */
package com.fenrovia.engine;

class Reading {
	private float value;

	float getValue() {
		return value;
	}
}
