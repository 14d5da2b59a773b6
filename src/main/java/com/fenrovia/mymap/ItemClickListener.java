package com.fenrovia.mymap;

import android.view.View;
import android.widget.AdapterView;

import com.fenrovia.engine.MapFeature;

/** The item click listener for Adapter View
 * nli selection adapter*/
class ItemClickListener implements AdapterView.OnItemClickListener
{
	final SearchPanel searchPanel; // this is the SearchPanel instance
    final NodeListAdapter nli;
    
    ItemClickListener(SearchPanel searchPanel, NodeListAdapter nli)
    {
        this.searchPanel = searchPanel;
        this.nli = nli;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {
        MapFeature item = (MapFeature)nli.getItem(position);
        searchPanel.dismiss();
        
        if (searchPanel.selectionListener != null)
        {
            searchPanel.selectionListener.onNodeSelected(item);
        }
    }
}
