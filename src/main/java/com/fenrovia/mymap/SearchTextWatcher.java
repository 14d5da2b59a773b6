package com.fenrovia.mymap;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Searches again on each change of the input. While there is input, the
 * results take the place of the floor list.
 */
class SearchTextWatcher implements TextWatcher {
	final SearchPanel panel;

	SearchTextWatcher(SearchPanel panel) {
		this.panel = panel;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, including the one that empties the input.
		panel.refreshSearchResults();
		// Only an empty input brings the floor list back; a single character hides it.
		panel.groupList.setVisibility(s.length() == 0 ? View.VISIBLE : View.GONE);
	}
}
