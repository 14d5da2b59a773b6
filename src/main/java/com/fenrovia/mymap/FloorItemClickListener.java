package com.fenrovia.mymap;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.fenrovia.floormap.Building;
import com.fenrovia.floormap.Callback;

/**
 * Tries to load the map associated with the building the user selects from the cloud. If anything is wrong
 * with the selection, a dialogue appears.
 * 
 */
class FloorItemClickListener implements AdapterView.OnItemClickListener {

	final MapFragment fragment;
	final Callback listener;

	FloorItemClickListener(MapFragment fragment, Callback listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// A negative position means nothing was chosen.
		if (position < 0)
			return; // in case user choose nothing

		Building building = fragment.cloudPicker.getBuilding(position);
		// 没有地图数据
		if (building.upFloor == 0 && building.downFloor == 0) {
			new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.no_floor_tilte).setMessage(R.string.no_floor_message)
				.setPositiveButton(R.string.ok, null).show();
		}
		// 没有地图文件
		else if (building.mapZipUrl == null){
			new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.no_building_mapzip).setMessage(R.string.no_mapzip_message)
				.setPositiveButton(R.string.ok, null).show();
		}
		// 选择可用
		else {

			((MainActivity) fragment.getActivity()).mapClient.setSelectedBuilding(building);
			// The picker is closed before loading starts: the optional listener is told about
			// success with an empty result, which starts it.
			fragment.cloudPicker.dismiss();
			if (listener != null)
				listener.onSuccess("");
		}

	}

}
