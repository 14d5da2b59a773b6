package com.fenrovia.mymap;

import android.view.View;
import android.widget.ExpandableListView;

import com.fenrovia.engine.MapFeature;

import java.util.List;
import java.util.Map;

/** Click listener for the group list
 * dismisses the panel and passes the clicked node to the NodeSelectionListener*/
class ChildClickListener implements ExpandableListView.OnChildClickListener
{
	final SearchPanel searchPanel; // this is the SearchPanel instance
    
    ChildClickListener(SearchPanel searchPanel)
    {
        this.searchPanel = searchPanel;
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        MapFeature item = (MapFeature)((Map)((List)searchPanel.groupAdapter.children.get(groupPosition)).get(childPosition)).get("child");
        searchPanel.dismiss();
        
        if (searchPanel.selectionListener != null)
        {
            searchPanel.selectionListener.onNodeSelected(item);
        }
        
        return false;
    }
}
