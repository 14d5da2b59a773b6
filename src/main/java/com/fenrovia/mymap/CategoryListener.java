package com.fenrovia.mymap;

/**
 * Receives the category chosen from a function menu.
 */
interface CategoryListener {
	/**
	 * Called from a cell's click with that cell's category.
	 */
	void onSelected(FunctionType category);
}
