package com.fenrovia.sailscloud;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenrovia.floormap.Building;
import com.fenrovia.mymap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The building picker: a list of the cloud's buildings, each with its name
 * and description, which is pulled down to load the list again.
 */
public class BuildingPicker extends Dialog {
	/**
	 * The list of buildings; set once the dialog is shown.
	 */
	public ListView buildingList;
	public SwipeRefreshLayout refreshLayout;

	/**
	 * A copy, because the cloud client refills its own list from another thread.
	 */
	private List buildings = new ArrayList();

	public BuildingPicker(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_building);
		setContentView(R.layout.dialog_buildings);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.buildingRefresh);
		// Both views exist only after onCreate, which runs when the dialog is first shown;
		// setBuildings before that finds buildingList null.
		buildingList = (ListView) findViewById(R.id.buildingList);
	}

	public void setBuildings(List list) {
		// The rows are built from this copy, so a position given to getBuilding names the building
		// shown there even if the caller's list changes.
		buildings = new ArrayList(list);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		for (Object item : buildings) {
			Map<String, String> row = new HashMap<String, String>();
			// SimpleAdapter shows a null name or description as empty text.
			row.put("name", ((Building) item).name);
			row.put("desc", ((Building) item).desc);
			rows.add(row);
		}

		buildingList.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
				new String[] {"name", "desc"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	public Building getBuilding(int position) {
		// Throws for a position outside the list last set.
		return (Building) buildings.get(position);
	}
}
