/*
 * Builds category grid cells from CoopMenuItem entries. Each cell is inflated from the layout the
 * caller gives, then its text view gets the item's label and its image view gets a picture that
 * Picasso loads from the stored prefix, the item's urlId and the stored suffix. The layout and
 * both view ids come from the constructor, so one adapter can serve grids with different cell
 * designs.
 */
package com.renriza.coopshop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopMenuItem;
import com.squareup.picasso.Picasso;

/**
 * Grid of categories: each cell shows the category's image, fetched from urlPrefix + urlId +
 * urlSuffix, and its label, in the views of the given layout.
 */
public class MenuAdapter extends ArrayAdapter<CoopMenuItem> {
	private int layout;
	private int imageId;
	private int textId;
	private String urlPrefix;
	private String urlSuffix;

	public MenuAdapter(Context ctx, int layout, int imageId, int textId, String urlPrefix, String urlSuffix) {
		super(ctx, layout);
		this.layout = layout;
		this.imageId = imageId;
		this.textId = textId;
		this.urlPrefix = urlPrefix;
		this.urlSuffix = urlSuffix;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		CoopMenuItem mi = getItem(position);
		TextView text = (TextView) v.findViewById(textId);
		text.setText(mi.label);
		ImageView image = (ImageView) v.findViewById(imageId);
		// The URL is plain concatenation: prefix "img/", urlId "7" and suffix ".png" give
		// "img/7.png".
		Picasso.with(getContext()).load(urlPrefix + mi.urlId + urlSuffix).into(image);
		return v;
	}
}
