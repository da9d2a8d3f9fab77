/*
 * Fills a list with the user's lists, one row per CoopList with its name and its product count,
 * inflating list_item only when the list has no row to reuse.
 */
package com.renriza.coopshop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopList;

import renriza.coop.R;

/**
 * The user's lists: name and number of products of each.
 */
public class ListAdapter extends ArrayAdapter<CoopList> {

	public ListAdapter(Context ctx) {
		super(ctx, R.layout.list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Passing parent with attach false lets the layout's own sizes apply while the list
			// stays the one that adds the row.
			v = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
		}
		CoopList l = getItem(position);
		((TextView) v.findViewById(R.id.listItemName)).setText(l.nome);
		((TextView) v.findViewById(R.id.listItemCount)).setText(l.numProducts);
		return v;
	}
}
