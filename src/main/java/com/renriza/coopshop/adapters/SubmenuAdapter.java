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
	public Object getChild(int index1, int index2) {
		CoopMenuItem item = list.get(index1);
		return item.children == null ? "" : item.children.get(index2).label;
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return arg1;
	}

	@Override
	public View getChildView(int arg0, int arg1, boolean arg2, View convertView,
			ViewGroup arg4) {
		if (convertView == null)
			convertView = inflater
					.inflate(R.layout.menu_grid_item_sub, arg4, false);

		TextView textViewLeft = (TextView) convertView
				.findViewById(R.id.menuTextItemSubLeft);
		textViewLeft.setText(getChild(arg0, arg1).toString());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		CoopMenuItem item = list.get(groupPosition);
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
	public long getGroupId(int arg0) {
		return arg0;
	}

	@Override
	public View getGroupView(int index, boolean arg1, View convertView,
			ViewGroup arg3) {
		if (convertView == null)
			convertView = inflater
					.inflate(R.layout.menu_grid_item_sub, arg3, false);

		TextView textViewLeft = (TextView) convertView
				.findViewById(R.id.menuTextItemSubLeft);
		textViewLeft.setText(getGroup(index).toString());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
}
