/*
 * Builds product grid cells from CoopProduct entries: each gets its name, its already formatted
 * price and an image that Picasso loads from the url_img_prod string followed by the product's
 * image field.
 */
package com.renriza.coopshop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopProduct;
import com.squareup.picasso.Picasso;

import renriza.coop.R;

/**
 * Grid of products: image, name and formatted price in the given cell layout.
 */
public class ProductsAdapter extends ArrayAdapter<CoopProduct> {
	private int layout;

	public ProductsAdapter(Context ctx, int layout) {
		super(ctx, layout);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		CoopProduct p = getItem(position);
		((TextView) v.findViewById(R.id.productGridName)).setText(p.name);
		((TextView) v.findViewById(R.id.productGridPrice)).setText(p.priceFormatted);
		ImageView image = (ImageView) v.findViewById(R.id.productGridImg);
		// The not-found drawable serves both as placeholder while loading and as the error image,
		// so a reused cell shows it instead of the previous product's picture while the new one
		// loads or if loading fails.
		Picasso.with(getContext()).load(getContext().getString(R.string.url_img_prod) + p.image)
				.placeholder(R.drawable.img_not_found).error(R.drawable.img_not_found).into(image);
		return v;
	}
}
