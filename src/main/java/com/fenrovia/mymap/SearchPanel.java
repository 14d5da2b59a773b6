package com.fenrovia.mymap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.MapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class shows search panel and search results.
 * */
public class SearchPanel
{
    private final Context context;
    private SearchDbHelper dbHelper; // The database
    private SQLiteDatabase database;
    private MapManager router;
    private FrameLayout container;
    /**search input*/
    EditText searchInput;
    private ListView resultList;
    ExpandableListView groupList;
    RouteListAdapter groupAdapter;
    /**
     * Kept ordered by sequence so binarySearch works in both insert and lookup.
     */
    private List sortedNodes = new ArrayList(); // Nodes sorted by sequence, for lookups by id.
    private boolean shown = false;
    /**
     * pendingCount, shown-state checks and ready are not read in this class apart from shown.
     */
    private int pendingCount = 0;
    public boolean ready = false;
    private FunctionMenu suggestionOverlay = null;

    private List initialList = null;
    private int initialColumns;
    private FrameLayout headerView = null; 
    private CategoryListener searchListener = null; //search listener
    NodeSelectionListener selectionListener = null; //node listener

    /**set searching panel with information 
     * context, maps and container */
    public SearchPanel(Context context, MapManager mapManager, FrameLayout overlay)
    {
        this.context = context;
        this.dbHelper = new SearchDbHelper(this, context); // Get ready for the database.
        this.router = mapManager;
        this.container = overlay; 
    }
 
	/**query nodes with selection, selectionArgs and columns
	 * */
	private Cursor queryNodes(String selection, String[] selectionArgs, String[] columns)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("lr", columns, selection, selectionArgs, null, null, null);

        return cursor;
    }
    
    /**update the searching panel.
     * set search suggestion 
     * */
    private void showSuggestions(List items, int columns)
    {
        initialList = items;
        initialColumns = columns;

        if (headerView != null)
        {
            // Only builds the overlay after show() has created headerView; before that the list is
            // just remembered.
            suggestionOverlay = new FunctionMenu(context, headerView, items, columns);
            suggestionOverlay.setListener(searchListener);
            suggestionOverlay.open();
        }
    }
    
    /** Searches by the input text and shows the matching nodes;
     * a node listener is attached to the result list*/
    final void refreshSearchResults()
    {
        // perform search and build result list.
        Cursor cursor = searchByName(searchInput.getText().toString(), new String[]{"_id", "name", "desc"});
        int count = (cursor != null ? cursor.getCount() : 0);
        
        // Empty input forces zero results, even though LIKE '%%' would match every row.
        if (searchInput.getText().toString().length() == 0)
        {
            count = 0;
        }

        MapFeature[] nodes = new MapFeature[count];
        
        if (count != 0)
        {
            int i = 0;

            while (cursor.moveToNext())
            {
                MapFeature point = findNodeById(cursor.getInt(0));
                nodes[i] = point;
                ++i;
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        
        NodeListAdapter adapter = new NodeListAdapter(context, nodes);
        
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new ItemClickListener(this,adapter));
    }
    
    /**insert node item*/
    public long insertNode(String rID, String name, String desc)
    {
        ContentValues values = new ContentValues();
        values.put("_id", rID);
        values.put("name", name);
        values.put("desc", desc);
        // Fails if database is still null, which is the case before reloadDatabase has run.
        return database.insert("lr", null, values);// the id of the insert
    }

    /** Search by name with the search keyword nameKeyword*/
    public Cursor searchByName(String nameKeyword, String[] columns)
    {
        // The keyword goes in as a bound argument, but % and _ inside it still act as LIKE
        // wildcards.
        return queryNodes("name LIKE ?", new String[]{"%" + nameKeyword + "%"}, columns);
    }

    /**
     * Rebuilds the search table and the sorted node list from the map pages.
     */
    void reloadDatabase()
    {
    	   clearDatabase();
           database = dbHelper.getWritableDatabase();
           
           int rID = 1;
           sortedNodes.clear();
           
           for (String pageName : (List<String>)router.getPageNames())
           {
               List pageItems = router.getPageItems(pageName);
               
               for (MapFeature item : (List<MapFeature>)pageItems)
               {
                   item.sequence = rID;
                   
                   int i = Collections.binarySearch(sortedNodes, item, new NodeIdComparator(this));
                   // A negative result encodes the insertion point as -(i+1). Because sequence
                   // only grows, every insert lands at the end.
                   if (i < 0) { sortedNodes.add((-i - 1), item); }
                   
                   insertNode(Integer.toString(rID++), item.getDisplayName(), "");
               }
           }
    }
    
    /** finds the Node with the id nodeId
     * @param nodeId, the nodeId */
    MapFeature findNodeById(int nodeId)
    {
    	// Makes a dummy feature carrying only the sequence, for use as the search key.
    	MapFeature searchFor = new MapFeature();
        searchFor.sequence = nodeId;
        int i = Collections.binarySearch(sortedNodes, searchFor, new NodeIdComparator(this));

        return (i >= 0 ? (MapFeature)sortedNodes.get(i) : null);
    }
    
    /**
     * Build the group list in the panel
     * */
    void buildGroups()
    {
        List<Map> group = new ArrayList<Map>();
        List<List<Map>> child = new ArrayList<List<Map>>();
        
        Iterator pageNameIter = router.getPageNames().iterator();
        
        while(pageNameIter.hasNext())
        {
            String page = (String)pageNameIter.next();
        	
        	Map groupEntry = new HashMap();
            // Assumes page titles are indexed in the same order as page names.
            groupEntry.put("group", router.getPageTitles().get(router.getPageNames().indexOf(page)));
            group.add(groupEntry);

            //Skip empty layers
            
            List children = new ArrayList();
            
            List items = router.getPageItems(page);
            
            Iterator itemsIter = items.iterator();

            while(itemsIter.hasNext())
            {
                MapFeature item = (MapFeature)itemsIter.next();
    			
    			if (item.getDisplayName() == null || item.getDisplayName().length() == 0)
    			{
    				continue;
    			}
                
                Map childEntry = new HashMap();
                childEntry.put("child", item);
                children.add(childEntry);
            }
            
            if (!(children.size() == 0))
            {
                child.add(children);
            }
            else
            {
            	group.remove(group.size() - 1);
            }
        }

        groupAdapter = new RouteListAdapter(context, group, child);
        groupList.setAdapter(groupAdapter);
    }
    
    /** Set a node selection listener */
    public void setSelectionListener(NodeSelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    /**Set up the new search listener
     * @param searchListener,  a new search listener
     * */
    public void setSearchListener(CategoryListener searchListener)
    {
        this.searchListener = searchListener;
    }

    /** Set the two value in the local class
     * @param items as the function items from activity
     * @param columns the number of columns of the menu
     * */
    public void setInitialList(List items, int columns) 
    {
        initialList = items;
        initialColumns = columns;
    }
    
    /*Clear panels and overlay*/
    public void clearPanel()
    {
        if (container != null)
        {
            container.removeAllViews();
        }

        suggestionOverlay = null;
    }
    
    /**INITIALIZE SEARCHING PANEL
     * */
    public void show()
    {
		// Views are inflated only on the first call, but a text watcher is added on every call, so
		// repeated shows stack watchers.
		if (container.getChildCount() == 0) // Just once.
        {
			View v = View.inflate(context, R.layout.function_search, null);			
			container.addView(v);
			
			searchInput = (EditText)container.findViewById(R.id.editTextSearch);
			ImageView clear = (ImageView)container.findViewById(R.id.imageViewSearchCancel); 
			
			clear.setOnClickListener(new ClearSearchClickListener(this));
			
			resultList = (ListView)container.findViewById(R.id.listViewSearch);
			groupList = (ExpandableListView)container.findViewById(R.id.expandableListView);
			
			headerView = new FrameLayout(context);						
			groupList.addHeaderView(headerView);
			
			buildGroups();
			
			groupList.setOnChildClickListener(new ChildClickListener(this));
        }
		
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		
		if (initialList != null && suggestionOverlay == null)
		{
			showSuggestions(initialList, initialColumns);
			// showSuggestions already calls open(), so the overlay is shown twice. It also throws
			// if headerView is null, which cannot happen here since it was created above.
			suggestionOverlay.open();
		}

        for (int i = 0; i < groupList.getAdapter().getCount(); ++i)
		{
			groupList.collapseGroup(i);
		}

		container.setVisibility(View.VISIBLE);
		
		groupList.smoothScrollToPosition(0);
		shown = true;
    }
    
    /**Called to see whether the panel is shown*/
    public boolean isShowing()
    {
        return shown;
    }

    /**Called to hide the search panel the keyboard*/
    public void dismiss()
    {
            container.setVisibility(View.INVISIBLE);

            shown = false;
            
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Clears the database.
     */
	public void clearDatabase()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
        try
        {
            db.delete("lr", null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
}
