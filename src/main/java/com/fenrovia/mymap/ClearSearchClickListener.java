package com.fenrovia.mymap;

import android.view.View;

/** the click listener to clear search results
 * */
class ClearSearchClickListener implements View.OnClickListener
{
	final SearchPanel panel; // this is the SearchPanel instance
    ClearSearchClickListener(SearchPanel panel)
    {
        this.panel = panel;
    }
    
    @Override
    public void onClick(View v)
    {
        // With empty input the first tap dismisses the panel; otherwise it only clears the text.
        if (panel.searchInput.getText().length() == 0)
        {
        	panel.dismiss();
        }
        else
        {
            panel.searchInput.setText("");
        }
    }
}
