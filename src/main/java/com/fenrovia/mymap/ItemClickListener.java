/*
 * Handles taps in the search result list. It takes the tapped MapFeature by position from the
 * adapter it was built with, hides the search panel and keyboard, then passes the feature to the
 * panel's selection listener if one is set.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.widget.AdapterView;

import com.fenrovia.engine.MapFeature;

/** The item click listener for Adapter View
 * adapter: the search results*/
class ItemClickListener implements AdapterView.OnItemClickListener
{
	final SearchPanel searchPanel; // this is the SearchPanel instance
    final NodeListAdapter adapter;
    
    ItemClickListener(SearchPanel searchPanel, NodeListAdapter adapter)
    {
        this.searchPanel = searchPanel;
        this.adapter = adapter;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {
        MapFeature item = (MapFeature)adapter.getItem(position);
        searchPanel.dismiss();
        
        if (searchPanel.selectionListener != null)
        {
            searchPanel.selectionListener.onNodeSelected(item);
        }
    }
}
