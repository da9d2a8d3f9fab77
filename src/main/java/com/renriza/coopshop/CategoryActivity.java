/*
 * Shows the children of the CoopMenuItem received in the intent as a grid of icons. Tapping a
 * child opens ProductsActivity when it has articles, or else a new CategoryActivity for that
 * child. A category tree is therefore browsed by stacking one instance per level on the back
 * stack. The action bar offers the same search as the cart screen, which opens
 * ProductsActivitySearch, along with the private area, cart and exit items.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.MenuAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.CoopMenuItem;

import java.net.URLEncoder;
import java.util.List;

import renriza.coop.R;

public class CategoryActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	private GridView gridview;
	private List<CoopMenuItem> coopItems;
	/**
	 * Built with a base URL for category images and a ".png" suffix.
	 */
	MenuAdapter ma;
	private SlidingMenuHelper sm = new SlidingMenuHelper();

	/**
	 * Adds the children in list order, so a grid position matches an index into coopItems; null
	 * children leave the grid empty.
	 */
	private void loadMenu() {
		if (coopItems != null) {
			for (CoopMenuItem item : coopItems) {
				ma.add(item);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drive_menu);
		gridview = (GridView) findViewById(R.id.driveMenuGridview);
		gridview.setOnItemClickListener(this);

		ma = new MenuAdapter(this, R.layout.menu_grid_item, R.id.menuGridItem, R.id.menuTextItem, getString(R.string.url_img_cat), ".png");
		gridview.setAdapter(ma);

		// The intent must carry "coopMenuItem"; without it cc is null and the next line throws.
		CoopMenuItem cc = (CoopMenuItem) getIntent().getSerializableExtra("coopMenuItem");

		coopItems = cc.children;
		loadMenu();
		sm.init(this);
		sm.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.action_view, menu);
		MenuItem menuItem = menu.findItem(R.id.abSearch);
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
				return true;
			}
		});

		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.menu_background));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

		SearchView mSearchView = (SearchView) menu.findItem(R.id.abSearch).getActionView();

		mSearchView.setOnQueryTextListener(this);
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == gridview) {
			CoopMenuItem ci = coopItems.get(position);
			// Items with articles lead to a product list; the rest open another category level
			// with the same item as input.
			if (ci.hasArticles) {
				Intent intent = new Intent(this, ProductsActivity.class);
				intent.putExtra("coopMenuItem", ci);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, CategoryActivity.class);
				intent.putExtra("coopMenuItem", ci);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to false; only the search item returns true.
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.abSearch:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
			ret = true;
			break;
		case R.id.showPrivateAreaItem:
			AppHelper.showPrivateArea(this);
			break;
		case R.id.showCartItem:
			AppHelper.showCart(this);
			break;
		case R.id.exitMenuItem:
			AppHelper.killApp(this);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
		ci.label = clear(query);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;
		ci.type = 0;
		ci.res = 0;

		// The query travels as the label of a synthetic item with hasArticles true and no
		// children.
		Intent intent = new Intent(this, ProductsActivitySearch.class);
		intent.putExtra("coopMenuItem", ci);
		startActivity(intent);
		Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Trims and URL-encodes with the platform default charset, so spaces become "+".
	 */
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
	}
}
