/*
 * Adapts a flat list of menu items to an expandable list in which each item is a group and its
 * children are shown by label. Groups and children share one row layout and one text field. The
 * list is held by reference, so later changes to it show up in the adapter.
 */
package com.renriza.coopshop.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopMenuItem;

import java.util.List;

import renriza.coop.R;

public class SubmenuAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private List<CoopMenuItem> list;

	public SubmenuAdapter(Context context, List<CoopMenuItem> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		CoopMenuItem item = list.get(groupPosition);
		// Returns the child's label, or an empty string when the item has no children list, so
		// getChildView can call toString without a null check.
		return item.children == null ? "" : item.children.get(childPosition).label;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null)
			convertView = inflater
					.inflate(R.layout.menu_grid_item_sub, parent, false);

		TextView textViewLeft = (TextView) convertView
				.findViewById(R.id.menuTextItemSubLeft);
		textViewLeft.setText(getChild(groupPosition, childPosition).toString());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		CoopMenuItem item = list.get(groupPosition);
		// The count comes from allChildren and is 0 when that list is null.
		return item.allChildren == null ? 0 : item.allChildren.size();
	}

	@Override
	public Object getGroup(int index) {
		return list.get(index).label;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int index, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Group and child rows inflate the same layout, so a recycled view of either kind fits.
		if (convertView == null)
			convertView = inflater
					.inflate(R.layout.menu_grid_item_sub, parent, false);

		TextView textViewLeft = (TextView) convertView
				.findViewById(R.id.menuTextItemSubLeft);
		textViewLeft.setText(getGroup(index).toString());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the group and child positions returned by getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
}
