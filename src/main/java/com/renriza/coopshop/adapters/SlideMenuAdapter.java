package com.renriza.coopshop.adapters;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopMenuItem;
import com.squareup.picasso.Picasso;

import renriza.coop.R;

/**
 * Top level of the side menu: an icon and a label per row. Rows with a drawable (user, home) show
 * it; categories show their white menu icon from urlImgMenu + urlId, at width 120 on a phone.
 */
public class SlideMenuAdapter extends ArrayAdapter<CoopMenuItem> {
	private String urlImgMenu;

	public SlideMenuAdapter(Context ctx, String urlImgMenu) {
		super(ctx, R.layout.slide_menu_item);
		this.urlImgMenu = urlImgMenu;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.slide_menu_item, parent, false);
		}
		CoopMenuItem mi = getItem(position);
		((TextView) v.findViewById(R.id.slideMenuTextItem)).setText(mi.label);
		ImageView img = (ImageView) v.findViewById(R.id.slideMenuItem);
		if (mi.res != 0) {
			img.setImageResource(mi.res);
		} else {
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String width = manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? "" : "&w=120";
			Picasso.with(getContext()).load(urlImgMenu + mi.urlId + "_white.png" + width).into(img);
		}
		return v;
	}
}
