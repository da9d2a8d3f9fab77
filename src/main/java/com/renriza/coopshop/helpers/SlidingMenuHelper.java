/*
 * Builds a left-edge sliding navigation menu for an activity and routes its clicks to other
 * screens. The menu has a top-level list and an expandable sub-list that shows the children of the
 * chosen category. init must run first. It picks the phone layout or the Tab layout by asking
 * TelephonyManager for a phone type, and it registers this one object for every click, expand and
 * open callback. load fills the top list from the shared DataService singleton. The chosen level-1
 * and level-2 positions are kept in DataService so that onOpen and openFromHome can restore the
 * selection and the expanded group.
 */
package com.renriza.coopshop.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renriza.coopshop.CartActivity;
import com.renriza.coopshop.DriveMenuActivity;
import com.renriza.coopshop.GroupMenuActivity;
import com.renriza.coopshop.HomeDeliveryActivity;
import com.renriza.coopshop.PrivateAreaActivity;
import com.renriza.coopshop.ProductsActivity;
import com.renriza.coopshop.adapters.SlideMenuAdapter;
import com.renriza.coopshop.adapters.SlideSubmenuAdapter;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabGroupMenuActivity;
import com.renriza.coopshop.tablet.TabHomeDeliveryActivity;
import com.renriza.coopshop.tablet.TabProductsActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import renriza.coop.R;

/**
 * A single instance serves as item, view, group, child and open listener for the menu views it
 * creates, so each callback tells its source apart by the view or id it receives.
 */
public class SlidingMenuHelper implements AdapterView.OnItemClickListener, View.OnClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SlidingMenu.OnOpenListener {

	/**
	 * Set by init and used by almost every other method for views, strings and intents, so calling
	 * load, onClick or openFromHome before init fails on a null reference.
	 */
	private Activity context;

	private SlidingMenu menu;
	/**
	 * itemCart is found only on devices with a phone type and itemCartHeader only on devices
	 * without one, so one of the two stays null.
	 */
	private LinearLayout itemCart;
	private ImageView imageCart;
	private LinearLayout itemCartHeader;

	/**
	 * ma backs menuView, the top-level list. ma2 backs menuView2, which holds the children of the
	 * category that was last set on it.
	 */
	public SlideMenuAdapter ma;
	public SlideSubmenuAdapter ma2;
	public ListView menuView;
	public ExpandableListView menuView2;

	/**
	 * Index of the group currently expanded in menuView2, or -1 when none is tracked. It keeps at
	 * most one group open and is reset whenever ma2 switches category.
	 */
	private int lastExpendedGroup = -1;

	public void init(Activity context) {
		this.context = context;

		menu = new SlidingMenu(context);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.setBehindWidthRes(R.dimen.slidingmenu_width);

		menu.attachToActivity(context, SlidingMenu.SLIDING_CONTENT);

		// A device reporting PHONE_TYPE_NONE gets the Tab layout and, elsewhere in this class, the
		// Tab activities; load, openProducts and the home case repeat the same test.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			menu.setMenu(R.layout.slide_menu);

			ImageButton btn = (ImageButton) context.findViewById(R.id.title_btn_slide);
			btn.setOnClickListener(this);

			itemCart = (LinearLayout) context.findViewById(R.id.slideMenuItemCart);
			itemCart.setOnClickListener(this);

			imageCart = (ImageView) context.findViewById(R.id.slideMenuImageCart);

			menuView = (ListView) context.findViewById(R.id.slideGridview);
			menuView.setOnItemClickListener(this);

			menuView2 = (ExpandableListView) context.findViewById(R.id.slideGridview2);
			menuView2.setOnItemClickListener(this);
		} else {
			
			itemCartHeader = (LinearLayout) context.findViewById(R.id.headerItemCart);
			itemCartHeader.setOnClickListener(this);
			
			menu.setMenu(R.layout.tab_slide_menu);

			menuView = (ListView) context.findViewById(R.id.tabSlideGridview);
			menuView.setOnItemClickListener(this);

			menuView2 = (ExpandableListView) context.findViewById(R.id.tabSlideGridview2);
			menuView2.setOnItemClickListener(this);
		}

		// The menu image base URL given to the adapter is the same string onItemClick uses to
		// build icon URLs.
		ma = new SlideMenuAdapter(context, context.getString(R.string.url_img_menu));
		menuView.setAdapter(ma);

		ma2 = new SlideSubmenuAdapter(context);
		menuView2.setAdapter(ma2);

		menu.setVisibility(View.VISIBLE);
		menuView.setVisibility(View.VISIBLE);
		menuView2.setVisibility(View.VISIBLE);

		// The group and child listeners go on after the adapter is set, so every expand and click
		// on sub-items reaches the handlers below.
		menuView2.setOnGroupExpandListener(this);
		menuView2.setOnGroupClickListener(this);
		menuView2.setOnChildClickListener(this);

		// Each opening of the menu calls onOpen, which rebuilds the sub-list from the stored
		// selection.
		menu.setOnOpenListener(this);
	}

	/**
	 * Uses the activity passed in rather than the stored field. INVISIBLE hides the button but
	 * keeps its space in the title bar.
	 */
	public void hideSlideButton(Activity context) {
		ImageButton btn = (ImageButton) context.findViewById(R.id.title_btn_slide);
		btn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rebuilds the top list from scratch in a fixed order: a user row of type 1 (phones only, when
	 * a user is logged in), the home row of type 3, then the categories as returned. For example,
	 * a phone with a user and 4 categories gets 6 rows: user at 0, home at 1 and categories at 2
	 * to 5. The level-1 position stored in DataService indexes these rows, so changing this order
	 * shifts it.
	 */
	public void load() {

		ma.clear();

		DataService ds = DataService.getInstance();
		CoopUser cu = ds.getCoopUser();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			if (cu != null) {
				CoopMenuItem mi1 = new CoopMenuItem();
				mi1.type = 1;
				mi1.label = cu.name;
				mi1.res = R.drawable.user;
				ma.add(mi1);
			}
		}

		CoopMenuItem mi3 = new CoopMenuItem();
		mi3.type = 3;
		mi3.label = context.getString(R.string.home);
		mi3.res = R.drawable.home;
		ma.add(mi3);

		List<CoopMenuItem> categories = ds.getCategories();
		if (categories != null) {
			for (int i = 0; i < categories.size(); i++) {
				ma.add(categories.get(i));
			}
		}
	}

	/**
	 * Handles clicks on the top list only. Type 0 is a category, 1 the private area, 2 the cart
	 * and 3 home; any other type is just logged. After the switch, the icons are swapped and a
	 * category selection is recorded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (parent == menuView) {

			DataService ds = DataService.getInstance();

			CoopMenuItem mi = ma.getItem(position);

			Log.d("TESTING", "CLick " + mi.type);

			switch (mi.type) {
			// The open group is collapsed before ma2 changes category, because its index belonged
			// to the old child list. A leaf category opens its products only when hasArticles is
			// set; otherwise the click only moves the selection.
			case 0:
				if (lastExpendedGroup != -1) {
					menuView2.collapseGroup(lastExpendedGroup);
					lastExpendedGroup = -1;
				}

				if (mi.children == null) {
					if (mi.hasArticles) {
						openProducts(mi);
						menu.showContent();
					}
				} else {
					ma2.setCategory(mi);
					ma2.notifyDataSetChanged();
				}
				break;
			case 1:

				// Open private area
				AppHelper.showProgressDialog(context, "Attendere prego");

				Intent i = new Intent(context, PrivateAreaActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// NO_HISTORY is OR-ed into the flags that already hold CLEAR_TOP, so both apply.
				i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

				context.startActivity(i);
				menu.showContent();

				AppHelper.dismissProgressDialog();
				break;
			case 2:
				// Open cart
				AppHelper.showProgressDialog(context, "Attendere prego");

				ds.cleanLevels();

				i = new Intent(context, CartActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

				context.startActivity(i);
				menu.showContent();

				AppHelper.dismissProgressDialog();
				break;
			case 3:
				// Open home
				AppHelper.showProgressDialog(context, "Attendere prego");

				ds.cleanLevels();
				CoopShop cs = ds.getCurrentShop();
				// Home depends on the current shop's shopVsId. 304 and 305 open the same group
				// menu, and any other id starts no activity and only closes the progress dialog.
				if ("302".equals(cs.shopVsId)) {

					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

						i = new Intent(context, TabDriveMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					} else {

						i = new Intent(context, DriveMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Only the phone drive menu receives the shop id as an extra.
						i.putExtra("SHOP_ID", cs.shopVsId);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					}

				} else if ("301".equals(cs.shopVsId)) {

					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

						i = new Intent(context, TabHomeDeliveryActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					} else {

						i = new Intent(context, HomeDeliveryActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					}

				} else if ("304".equals(cs.shopVsId)) {

					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

						i = new Intent(context, TabGroupMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					} else {

						i = new Intent(context, GroupMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					}

				} else if ("305".equals(cs.shopVsId)) {

					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

						i = new Intent(context, TabGroupMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					} else {

						i = new Intent(context, GroupMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						AppHelper.dismissProgressDialog();

					}

				} else {
					AppHelper.dismissProgressDialog();
				}

				break;
			default:
				System.out.println("menu item unknown");
				break;
			}

			// Runs for every row type, not only categories. The clicked row gets its "_black" icon
			// and the previously stored row gets its "_white" icon. For example, urlId 12 loads
			// url + "12_black.png&w=120".
			int menuViewSelectedPosition = ds.getLevel1Position();
			if (position != menuViewSelectedPosition) {
				String url = context.getString(R.string.url_img_menu);
				ImageView img = (ImageView) view.findViewById(R.id.slideMenuItem);
				try {
					Picasso.with(ds).load(url + mi.urlId + "_black.png&w=120").into(img);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

				View menuViewSelectedRow = null;

				if (menuViewSelectedPosition != -1) {
					// Turns an adapter position into an index among the visible child views. If
					// the first visible position is 3 and there are no headers, a stored position
					// of 5 maps to child 2. A row that is scrolled out of view gives null, and its
					// icon is left unchanged.
					int pos0 = menuView.getFirstVisiblePosition() - menuView.getHeaderViewsCount();
					menuViewSelectedRow = menuView.getChildAt(menuViewSelectedPosition - pos0);
				}

				if (menuViewSelectedRow != null) {
					CoopMenuItem old = ma.getItem(menuViewSelectedPosition);
					img = (ImageView) menuViewSelectedRow.findViewById(R.id.slideMenuItem);
					try {
						Picasso.with(context).load(url + old.urlId + "_white.png&w=120").into(img);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
			// Only category rows update the stored level-1 position. The stored level-2 group is
			// collapsed and then cleared to -1, because it belonged to the previous category.
			if (mi.type == 0) {
				ds.setLevel1PositionFromMenu(position);

				int sel2 = ds.getLevel2Position();
				if (sel2 >= 0) {
					menuView2.collapseGroup(sel2);
				}
				ds.setLevel2PositionFromMenu(-1);

				menuView.requestFocus();
				menuView.setFocusable(true);
				menuView.setSelection(position);
				menuView.setSelected(true);
			}
		}
	}

	/**
	 * The title button toggles the menu. load runs before showMenu so the list reflects the
	 * current user and categories.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_btn_slide:
			if (menu.isMenuShowing()) {
				menu.showContent();
			} else {
				load();
				menu.showMenu();
			}
			break;
		case R.id.slideMenuItemCart:

			// Open cart
			AppHelper.showProgressDialog(context, "Attendere prego");

			Intent i = new Intent(context, CartActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

			context.startActivity(i);
			menu.showContent();

			AppHelper.dismissProgressDialog();
			break;
		case R.id.headerItemCart:

			// Open cart
			AppHelper.showProgressDialog(context, "Attendere prego");

			// The Tab cart entry sits in the header rather than in the menu, so this case does not
			// call showContent.
			Intent it = new Intent(context, TabCartActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.setFlags(it.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

			context.startActivity(it);

			AppHelper.dismissProgressDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Entry point from the home screen. It reads the old level-2 position before resetting it so
	 * that group can still be collapsed. It then reloads, opens and selects the menu and shows the
	 * category's children. mi is read from DataService before load and must not be null. A
	 * category without children opens its products whatever its hasArticles flag, unlike the same
	 * case in onItemClick.
	 */
	public void openFromHome(int position) {

		DataService ds = DataService.getInstance();
		ds.setLevel1PositionFromHome(position);

		int oldLevel2Pos = ds.getLevel2Position();
		ds.setLevel2PositionFromMenu(-1);

		CoopMenuItem mi = ds.getLevel1Item();

		load();
		menu.showMenu();

		menuView.requestFocus();
		menuView.setFocusable(true);
		menuView.setSelection(ds.getLevel1Position());
		menuView.setSelected(true);

		if (oldLevel2Pos >= 0) {
			menuView2.collapseGroup(oldLevel2Pos);
		}

		if (lastExpendedGroup != -1) {
			menuView2.collapseGroup(lastExpendedGroup);
			lastExpendedGroup = -1;
		}

		ma2.setCategory(mi);
		ma2.notifyDataSetChanged();

		// a category without sub-levels opens its products directly
		if (mi.children == null) {
			openProducts(mi);
		}
	}

	/**
	 * The null check lets this run before init has created the adapter.
	 */
	public void clear() {
		if (ma != null) {
			ma.clear();
		}
	}

	/**
	 * Keeps one group expanded by collapsing the previous one. Expanding the group that is already
	 * tracked leaves it open.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {

		if (lastExpendedGroup != -1)
			if (lastExpendedGroup != groupPosition)
				menuView2.collapseGroup(lastExpendedGroup);
		lastExpendedGroup = groupPosition;
	}

	/**
	 * Passes the item under the "coopMenuItem" key with CLEAR_TOP. The Tab path only dismisses the
	 * progress dialog, while the phone path shows it just before starting the activity.
	 */
	private void openProducts(CoopMenuItem mi) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

			Intent intent = new Intent(context, TabProductsActivity.class);
			intent.putExtra("coopMenuItem", mi);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.startActivity(intent);
			AppHelper.dismissProgressDialog();

		} else {

			Intent intent = new Intent(context, ProductsActivity.class);
			intent.putExtra("coopMenuItem", mi);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			AppHelper.showProgressDialog(context, "Attendere prego");

			context.startActivity(intent);
			AppHelper.dismissProgressDialog();

		}
	}

	/**
	 * Stores the group position even when the group has no articles. Returning true consumes the
	 * click and opens products; returning false lets the list toggle the group, which reaches
	 * onGroupExpand on expansion.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		boolean ret = false;

		CoopMenuItem mi = (CoopMenuItem) ma2.getGroup(groupPosition);
		DataService.getInstance().setLevel2PositionFromMenu(groupPosition);

		if (mi.hasArticles) {
			openProducts(mi);
			menu.showContent();
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns true only when the child has articles and its products are opened, so other child
	 * clicks fall through to the list's default handling.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		boolean ret = false;

		CoopMenuItem mi = (CoopMenuItem) ma2.getChild(groupPosition, childPosition);

		if (mi.hasArticles) {
			openProducts(mi);
			menu.showContent();
			ret = true;
		}

		return ret;
	}

	/**
	 * Rebuilds the sub-list for the stored level-1 item. For a category with a third level, it
	 * re-expands the stored level-2 group and collapses a different tracked group so only one
	 * stays open.
	 */
	@Override
	public void onOpen() {

		DataService ds = DataService.getInstance();

			CoopMenuItem item = ds.getLevel1Item();

			if (item != null) {
				
				ma2.setCategory(item);
				ma2.notifyDataSetChanged();

				//nel caso sia presente una lista di terzo livello
				if (item.children != null) {

					int oldLevel2Pos = ds.getLevel2Position();

					if (oldLevel2Pos >= 0) {
						menuView2.expandGroup(oldLevel2Pos);
					}

					if (lastExpendedGroup != -1) {
						if (lastExpendedGroup != oldLevel2Pos) {
							menuView2.collapseGroup(lastExpendedGroup);
							lastExpendedGroup = -1;
						}
					}

				}

			}

		// A value of -1 means no category is selected, so the top list's selection is left as it
		// is.
		int sel = ds.getLevel1Position();
		if (sel != -1) {
			menuView.requestFocus();
			menuView.setSelection(sel);
		}
	}
}
