package com.fenrovia.mymap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenrovia.engine.MapFeature;

import java.util.List;
import java.util.Map;

/**
 * An expandable list of floors and their places. Each group is a map whose
 * "group" entry is the floor title; each child is a map whose "child" entry
 * is the place's MapFeature.
 */
class RouteListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	final List groups;
	/**
	 * One list of child maps per group, in group order.
	 */
	final List children;

	RouteListAdapter(Context context, List groups, List children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// groups and children must stay the same length and in the same order, or this lookup goes
		// out of range.
		return ((List) children.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((List) children.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids only tell children apart within one group; the same number recurs in every
		// group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The platform's expandable item layout is a single TextView, which the cast relies on.
		TextView view = (TextView) (convertView != null ? convertView
				: View.inflate(context, android.R.layout.simple_expandable_list_item_1, null));
		// The "group" entry must be a String, or the cast throws.
		view.setText((String) ((Map) groups.get(groupPosition)).get("group"));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: View.inflate(context, R.layout.list_item, null));
		// Unlike the search list, this list has no empty line for a child without a "child" place.
		view.setText(((MapFeature) ((Map) getChild(groupPosition, childPosition)).get("child")).getDisplayName());
		return view;
	}

	/**
	 * Children must be selectable, or the list never reports child clicks.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
