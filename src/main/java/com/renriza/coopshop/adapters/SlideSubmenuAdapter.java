/*
 * Feeds an expandable list with two levels of a category tree: groups are the direct children of
 * the category given to setCategory, and each group's rows are that child's own children. Views
 * come from a tablet layout when the device reports no phone radio and from the phone layout
 * otherwise. The group header swaps black and white to show whether it is expanded.
 */
package com.renriza.coopshop.adapters;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopMenuItem;

import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class SlideSubmenuAdapter extends BaseExpandableListAdapter {
	private Context ctx;
	private List<CoopMenuItem> categories;
	private TelephonyManager manager;
	
	/**
	 * Appends the descendants of mi in depth-first pre-order, each child before its own subtree;
	 * for A with children B (which has child C) and D, the list gets B, C, D. A null children list
	 * ends the recursion at that node.
	 */
	private static void getAllSubCategories(List<CoopMenuItem> list, CoopMenuItem mi) {
		if (mi.children != null) {
			for (CoopMenuItem child : mi.children) {
				list.add(child);
				getAllSubCategories(list, child);
			}
		}
	}
	
	/**
	 * Wraps the recursive overload with a fresh list; mi itself is not included, only its
	 * descendants.
	 */
	private static List<CoopMenuItem> getAllSubCategories(CoopMenuItem mi) {
		List<CoopMenuItem> list = new ArrayList<CoopMenuItem>();
		getAllSubCategories(list, mi);
		return list;
	}

	/**
	 * Keeps categories non-null: a null category, or one whose children list is null, leaves an
	 * empty list, so getGroupCount returns 0 instead of failing.
	 */
	public void setCategory(CoopMenuItem cmi) {
		categories = cmi == null ? null : cmi.children;
		if (categories == null)
			categories = new ArrayList<CoopMenuItem>();
	}

	public SlideSubmenuAdapter(Context ctx) {
		this.ctx = ctx;
		setCategory(null);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return categories.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		// The layout is picked only when inflating; a recycled view keeps whichever layout it was
		// built with.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			manager = (TelephonyManager) ctx.getSystemService(ctx.TELEPHONY_SERVICE);
			if(manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){
				v = inflater.inflate(R.layout.tab_slide_submenu_item2, parent, false);
			}
			else{
				v = inflater.inflate(R.layout.slide_submenu_item2, parent, false);
			}
			
		}
		TextView itemname = (TextView) v.findViewById(R.id.slideSubmenuTextItem);
		// Reads children without a null check; getChildrenCount gives 0 for a null list, so rows
		// are only requested for groups that have one.
		CoopMenuItem mi = categories.get(groupPosition).children.get(childPosition);
		itemname.setText(mi.label);
		return v;
	}

	@Override
	public int getChildrenCount(int groupposition) {
		List<CoopMenuItem> c = categories.get(groupposition).children;
		return c == null ? 0 : c.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return categories == null ? 0 : categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			manager = (TelephonyManager) ctx.getSystemService(ctx.TELEPHONY_SERVICE);
			if(manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){
				v = inflater.inflate(R.layout.tab_slide_submenu_item, parent, false);
			}
			else{
				v = inflater.inflate(R.layout.slide_submenu_item, parent, false);
			}
		}
		TextView itemname = (TextView) v.findViewById(R.id.slideSubmenuTextItem);
		CoopMenuItem mi = categories.get(groupPosition);
		itemname.setText(mi.label);
		// Both colours are set in each branch because a recycled header may still carry the other
		// state.
		if (isExpanded) {
			v.setBackgroundColor(Color.BLACK);
			itemname.setTextColor(Color.WHITE);
		}
		else {
			v.setBackgroundColor(Color.WHITE);
			itemname.setTextColor(Color.BLACK);
		}
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
