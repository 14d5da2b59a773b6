package com.fenrovia.mymap;

/**
 * The categories offered by the function menu.
 */
enum FunctionType {
	/**
	 * One value per category cell; the menu passes it back on a tap.
	 */
	EXIT, FOOD, REFRESHMENT, TOILET, SHOPPING, ATM
}
