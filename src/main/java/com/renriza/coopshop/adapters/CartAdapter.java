package com.renriza.coopshop.adapters;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CoopProduct;

import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

/**
 * Cart rows: name, quantity and row price, with plus, minus and delete buttons that report to the
 * given listener. The buttons are direct children of the row, so the screens find the row
 * position from the button's parent. A device with no phone radio gets the tablet row. The rows
 * are a copy of the given list, as the screens clear the adapter and refill it from their model.
 */
public class CartAdapter extends ArrayAdapter<CoopProduct> {
	private View.OnClickListener listener;

	public CartAdapter(Context ctx, List<CoopProduct> products, View.OnClickListener listener) {
		super(ctx, 0, new ArrayList<CoopProduct>(products));
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			boolean tablet = manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
			v = LayoutInflater.from(getContext()).inflate(tablet ? R.layout.tab_cart_item : R.layout.cart_item, parent, false);
			v.findViewById(tablet ? R.id.tab_cart_item_plus : R.id.cart_item_plus).setOnClickListener(listener);
			v.findViewById(tablet ? R.id.tab_cart_item_minus : R.id.cart_item_minus).setOnClickListener(listener);
			v.findViewById(tablet ? R.id.tab_cart_item_delete : R.id.cart_item_delete).setOnClickListener(listener);
		}
		CoopProduct p = getItem(position);
		((TextView) v.findViewById(R.id.cartItemName)).setText(p.name);
		((TextView) v.findViewById(R.id.cartItemQty)).setText(String.valueOf(p.quantity));
		((TextView) v.findViewById(R.id.cartItemPrice)).setText(getContext().getString(R.string.euro) + " " + AppHelper.format(p.pricePerQuantity));
		return v;
	}
}
