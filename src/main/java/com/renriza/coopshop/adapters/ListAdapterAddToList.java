package com.renriza.coopshop.adapters;

import android.content.Context;

/**
 * The user's lists to pick the one a product goes to; rows as in ListAdapter.
 */
public class ListAdapterAddToList extends ListAdapter {

	public ListAdapterAddToList(Context ctx) {
		super(ctx);
	}
}
