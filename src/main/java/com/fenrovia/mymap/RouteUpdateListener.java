package com.fenrovia.mymap;

/**
 * Collapses the function menu and hands the selected category to the fragment.
 * 
 */
class RouteUpdateListener implements CategoryListener {

	final MapFragment fragment;

	RouteUpdateListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSelected(FunctionType category) {
		// The menu is collapsed before the fragment handles the category.
		fragment.functionMenu.collapse();
		fragment.onCategorySelected(category);
	}

}
