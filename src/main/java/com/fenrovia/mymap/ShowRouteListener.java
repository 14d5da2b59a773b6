package com.fenrovia.mymap;

/**
 * Closes the category menu and passes the chosen category on to the map fragment.
 * 
 */
class ShowRouteListener implements CategoryListener {

	final ProjectLoadTask wrapper;

	ShowRouteListener(ProjectLoadTask wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void onSelected(FunctionType category) {
		MainActivity.searchPanel.dismiss();
		// The fragment is reached through the task's callback, so the task must already hold a
		// callback with a fragment set.
		wrapper.callback.fragment.onCategorySelected(category);
	}

}
