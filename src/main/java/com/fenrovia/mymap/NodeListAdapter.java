package com.fenrovia.mymap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrovia.engine.MapFeature;

/**
 * The search results. An entry may be null when a stored row no longer has a
 * place; it shows as an empty line.
 */
class NodeListAdapter extends BaseAdapter {
	private final Context context;
	private final MapFeature[] nodes;

	NodeListAdapter(Context context, MapFeature[] nodes) {
		this.context = context;
		this.nodes = nodes;
	}

	@Override
	public int getCount() {
		return nodes.length;
	}

	@Override
	public Object getItem(int position) {
		return nodes[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they come; list_item must inflate to a TextView, or the cast
		// fails.
		TextView view = (TextView) (convertView != null ? convertView
				: View.inflate(context, R.layout.list_item, null));
		view.setText(nodes[position] != null ? nodes[position].getDisplayName() : "");
		return view;
	}
}
