/*
 * Builds and drives a left sliding menu for the tablet screens. init attaches a SlidingMenu to a
 * host Activity and wires a flat category ListView (menuView, adapter ma) and an
 * ExpandableListView of subcategories (menuView2, adapter ma2), both looked up in that Activity.
 * The selected level-1 and level-2 positions live in the DataService singleton, and the click
 * handlers, openFromHome, getOpen and onOpen read and write them. lastExpendedGroup tracks the
 * group expanded here, and init must run before the other methods, since they use the views and
 * adapters it sets. Categories with articles open TabProductsActivity, while the home row routes
 * by the current shop's shopVsId.
 */
package com.renriza.coopshop.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renriza.coopshop.adapters.SlideMenuAdapter;
import com.renriza.coopshop.adapters.SlideSubmenuAdapter;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.DataService;
import com.squareup.picasso.Picasso;

import java.util.List;

import renriza.coop.R;

public class TabSlidingMenuHelper extends Fragment implements AdapterView.OnItemClickListener,
    View.OnClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupClickListener,
    ExpandableListView.OnChildClickListener, SlidingMenu.OnOpenListener {

    private SlidingMenu menu;
    private Activity context;
    private LinearLayout itemCartHeader;
    public ListView menuView;
    public ExpandableListView menuView2;

    public SlideMenuAdapter ma;
    public SlideSubmenuAdapter ma2;

    /**
     * Index of the group last expanded in menuView2, or -1 for none. It lets the class keep only
     * one group open.
     */
    private int lastExpendedGroup = -1;

    /**
     * Views are looked up in the passed Activity, not in this fragment's inflated layout, so the
     * Activity's content must already hold tabSlideGridview, tabSlideGridview2 and headerItemCart.
     * TOUCHMODE_NONE disables swiping, so the menu moves only through showMenu and showContent
     * calls.
     */
    public void init(Activity context) {
        this.context = context;

        menu = new SlidingMenu(context);
        
        menu .setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setBehindWidthRes(R.dimen.slidingmenu_width);
        menu.attachToActivity(context, SlidingMenu.SLIDING_CONTENT);

        menuView = (ListView) context.findViewById(R.id.tabSlideGridview);
        menuView.setOnItemClickListener(this);
        ma = new SlideMenuAdapter(context, context.getString(R.string.url_img_menu));
        menuView.setAdapter(ma);

        menuView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        menuView2 = (ExpandableListView) context.findViewById(R.id.tabSlideGridview2);
        menuView2.setOnItemClickListener(this);
        ma2 = new SlideSubmenuAdapter(context);
        menuView2.setAdapter(ma2);

        menu.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.VISIBLE);
        menuView2.setVisibility(View.VISIBLE);

        menuView2.setOnGroupExpandListener(this);
        menuView2.setOnGroupClickListener(this);
        menuView2.setOnChildClickListener(this);

        menu.setOnOpenListener(this);

        itemCartHeader = (LinearLayout) context.findViewById(R.id.headerItemCart);
        itemCartHeader.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_slide_menu, container, false);
    }

    /**
     * Rebuilds the top list from scratch: a home row of type 3, then every DataService category in
     * order, or only the home row when there are none. Because home takes position 0, each
     * category sits one position later in ma than in the categories list.
     */
    public void load() {
        ma.clear();

        CoopMenuItem m3 = new CoopMenuItem();
        m3.type = 3;
        m3.label = context.getString(R.string.home);
        m3.res = R.drawable.home;
        ma.add(m3);

        DataService ds = DataService.getInstance();
        List<CoopMenuItem> categories = ds.getCategories();
        if (categories != null) {
            for (CoopMenuItem item : categories) {
                ma.add(item);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Only taps on menuView are handled. For type 0 (category), any expanded group is
        // collapsed first. A category without children opens products only if it has articles and
        // then closes the menu, while one with children becomes ma2's second level. Type 3 is
        // home, and any other type only logs.
        if (parent == menuView) {
            DataService ds = DataService.getInstance();
            CoopMenuItem item = ma.getItem(position);
            switch (item.type) {
                case 0: {
                    if (lastExpendedGroup != -1) {
                        menuView2.collapseGroup(lastExpendedGroup);
                        lastExpendedGroup = -1;
                    }

                    if (item.children == null) {
                        if (item.hasArticles) {
                            openProducts(item);
                            menu.showContent();
                        }
                    } else {
                        ma2.setCategory(item);
                        ma2.notifyDataSetChanged();
                    }
                    break;
                }
                case 3: {

                	// Home opens a start screen by shopVsId: "302" and "305" go to
                	// TabDriveMenuActivity ("305" with SHOP_ID), "301" to TabHomeDeliveryActivity
                	// and "304" to TabGroupMenuActivity. Any other id opens nothing, but the menu
                	// still closes.
                	CoopShop shop = ds.getCurrentShop();

                	if("302".equals(shop.shopVsId)){

                        Intent intent = new Intent(context, TabDriveMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
		            }
		            else if("301".equals(shop.shopVsId))
		            {
		            	Intent intent = new Intent(context, TabHomeDeliveryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
		            }
		            else if("304".equals(shop.shopVsId))
		            {
		            	Intent intent = new Intent(context, TabGroupMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
		            }
                	else if("305".equals(shop.shopVsId))
	                {
	                	Intent intent = new Intent(context, TabDriveMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("SHOP_ID", shop.shopVsId);
                        context.startActivity(intent);
	                }


                    menu.showContent();
                    
                    break;
                }
                default:
                    System.out.println("menu item unknown");
            }

            // When the tapped row differs from the stored level-1 position, the new row loads
            // urlId + "_black.png" and the old one urlId + "_white.png". The old row's child index
            // is its position minus the first visible position, less header rows, e.g. stored 7
            // and first visible 5 give child 2. getChildAt returns null for a row scrolled out of
            // view, and then no icon is restored.
            int menuViewSelectedPosition = ds.getLevel1Position();
            if (position != menuViewSelectedPosition) {
                String url = context.getString(R.string.url_img_menu);

                // show the selected icon on the clicked row
                ImageView img = (ImageView) view.findViewById(R.id.slideMenuItem);
                try {
                    Picasso.with(context).load(url + item.urlId + "_black.png").into(img);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // restore the normal icon on the previously selected row, if visible
                View menuViewSelectedRow = null;
                if (menuViewSelectedPosition != -1) {
                    int firstPosition = menuView.getFirstVisiblePosition() - menuView.getHeaderViewsCount();
                    menuViewSelectedRow = menuView.getChildAt(menuViewSelectedPosition - firstPosition);
                }
                if (menuViewSelectedRow != null) {
                    CoopMenuItem old = ma.getItem(menuViewSelectedPosition);
                    ImageView oldImg = (ImageView) menuViewSelectedRow.findViewById(R.id.slideMenuItem);
                    try {
                        Picasso.with(context).load(url + old.urlId + "_white.png").into(oldImg);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                // The new level-1 position is saved, and the stored level-2 group is collapsed
                // before level 2 is reset to -1.
                ds.setLevel1PositionFromMenu(position);
                int sel2 = ds.getLevel2Position();
                if (sel2 >= 0) {
                    menuView2.collapseGroup(sel2);
                }
                ds.setLevel2PositionFromMenu(-1);

                menuView.setSelection(position);
                menuView.setSelected(true);
            }

        }
    }

    /**
     * Restores both levels from DataService. The stored level-1 item fills ma2, the stored level-2
     * group is expanded, and a different group still in lastExpendedGroup is collapsed. Then the
     * level-1 row is selected and, when not -1, also checked.
     */
    public void getOpen() {
        CoopMenuItem item = ma.getItem(DataService.getInstance().getLevel1Position());
        ma2.setCategory(item);
        ma2.notifyDataSetChanged();

        if (item != null) {
            ma2.setCategory(item);
            ma2.notifyDataSetChanged();

            if (item.children != null) {
                int sel2 = DataService.getInstance().getLevel2Position();
                if (sel2 >= 0) {
                    menuView2.expandGroup(sel2);
                }

                if (lastExpendedGroup != -1 && lastExpendedGroup != sel2) {
                    menuView2.collapseGroup(lastExpendedGroup);
                    lastExpendedGroup = -1;
                }
            }

        }

        int sel = DataService.getInstance().getLevel1Position();
        if (sel != -1) {
            Log.i("[DEMO TEST] TAB SLIDING MENU HELPER", "SET SELECTION");
            menuView.setSelection(sel);
            menuView.setItemChecked(sel, true);
        }
        menuView.setSelection(DataService.getInstance().getLevel1Position());
        menuView.setSelected(true);
        
    }

    @Override
    public void onClick(View v) {
        // The slide button toggles the menu and reloads the top list before each show. The cart
        // header opens TabCartActivity with CLEAR_TOP, and NO_HISTORY is ORed onto those flags
        // through setFlags.
        switch (v.getId()) {
            case R.id.title_btn_slide:
                if (menu.isMenuShowing()) {
                    menu.showContent();
                } else {
                    load();
                    menu.showMenu();
                }
                break;
            case R.id.headerItemCart: {
                Intent intent = new Intent(context, TabCartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Entry from the home screen: stores level 1 through setLevel1PositionFromHome and reads the
     * old level-2 position before resetting it, so that group can be collapsed. It then reloads
     * and selects the top list and fills ma2 with the item DataService now reports as level 1.
     */
    public void openFromHome(final int position) {

        DataService ds = DataService.getInstance();
        ds.setLevel1PositionFromHome(position);
        int oldLevel2Pos = ds.getLevel2Position();
        ds.setLevel2PositionFromMenu(-1);
        CoopMenuItem item = ds.getLevel1Item();

        load();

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

        ma2.setCategory(item);
        ma2.notifyDataSetChanged();

    }

    /**
     * Checks for null because ma exists only after init.
     */
    public void clear() {
        if (ma != null) {
            ma.clear();
        }
    }

    @Override
    public void onGroupExpand(int index) {
        // At most one group stays open: expanding group 4 while 2 is open collapses 2 and records
        // 4.
        if (lastExpendedGroup != -1 && lastExpendedGroup != index) {
            menuView2.collapseGroup(lastExpendedGroup);
        }
        lastExpendedGroup = index;
    }

    private void openProducts(CoopMenuItem mi) {
        Intent intent = new Intent(context, TabProductsActivity.class);
        intent.putExtra("coopMenuItem", mi);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean onGroupClick(android.widget.ExpandableListView parent, View view, int index, long id) {
        // The tapped group is stored as level 2 before anything else. Returning true for a group
        // with articles opens its products and consumes the click, so the group does not expand.
        // Returning false lets the list expand the group as usual.
        CoopMenuItem mi = (CoopMenuItem) ma2.getGroup(index);
        DataService.getInstance().setLevel2PositionFromMenu(index);
        boolean handled = false;

        if (mi.hasArticles) {

            openProducts(mi);
            menu.showContent();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onChildClick(android.widget.ExpandableListView parent, View view, int index,
                                int childPosition, long id) {
        // A child opens products only when it has articles, and the level-2 position is left
        // unchanged.
        boolean handled = false;
        CoopMenuItem mi = (CoopMenuItem) ma2.getChild(index, childPosition);
        if (mi.hasArticles) {
            openProducts(mi);
            menu.showContent();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onOpen() {
        // Runs on every menu open and repeats getOpen's restore using getLevel1Item. It only
        // scrolls to the level-1 row, without checking it.
        DataService ds = DataService.getInstance();
        CoopMenuItem item = ds.getLevel1Item();


        if (item != null) {
            ma2.setCategory(item);
            ma2.notifyDataSetChanged();
            if (item.children != null) {
                int sel2 = ds.getLevel2Position();
                if (sel2 >= 0) {
                    menuView2.expandGroup(sel2);
                }
                if (lastExpendedGroup != -1 && lastExpendedGroup != sel2) {
                    menuView2.collapseGroup(lastExpendedGroup);
                    lastExpendedGroup = -1;
                }
            }
        }

        int sel = ds.getLevel1Position();
        if (sel != -1) {
            menuView.requestFocus();
            menuView.setSelection(sel);
        }
        

    }


}
