/*
 * Shows a grid of menu categories loaded in the background from the group endpoint, under a header
 * with a search box and, when a user is logged in, a welcome panel. onCreate picks the grid item
 * layout by whether the device has telephony, opens a progress dialog and starts loader 0. The
 * loader's list is stored, appended to the adapter, and followed by a sliding menu reload before
 * the dialog closes. Grid taps go to the sliding menu helper by position. Searches open the
 * product search screen with a synthetic menu item carrying the URL-encoded query.
 */
package com.renriza.coopshop.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renriza.coopshop.adapters.MenuAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class TabGroupMenuActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopMenuItem>>, AdapterView.OnItemClickListener, View.OnClickListener {

	private GridView gridview;
	/**
	 * Last list delivered by the loader; null until onLoadFinished, so loadMenu adds nothing
	 * before then.
	 */
	private List<CoopMenuItem> coopItems;
	MenuAdapter ma;

	/**
	 * Appends each stored item to the adapter in list order without clearing it; only
	 * onLoaderReset empties the adapter.
	 */
	private void loadMenu() {
		if (coopItems != null) {
			for (CoopMenuItem item : coopItems)
				ma.add(item);
		}

	}

	/**
	 * Sliding menu helper; init must run before load, and grid taps are forwarded to it by
	 * position.
	 */
	private SlidingMenuHelper sm = new SlidingMenuHelper();
	private LinearLayout utente;
	private LinearLayout search;
	private EditText textSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The dialog stays open until onLoadFinished, which also runs after a failed load because
		// the loader then returns an empty list.
		AppHelper.showProgressDialog(this, "Attendere prego");
		setContentView(R.layout.tab_group_menu);

		gridview = (GridView) findViewById(R.id.tabGroupMenuGridview);
		gridview.setOnItemClickListener(this);
		Context applicationContext = this.getApplicationContext();
		TelephonyManager manager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		// devices without telephony (tablets) get the tablet grid layout
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			ma = new MenuAdapter(this, R.layout.tab_menu_grid_item, R.id.TabMenuGridItem, R.id.TabMenuTextItem, getString(R.string.url_img_cat), ".png");

		}
		else {
			ma = new MenuAdapter(this, R.layout.menu_grid_item, R.id.menuGridItem, R.id.menuTextItem, getString(R.string.url_img_cat), ".png");

		}
		gridview.setAdapter(ma);
		textSearch = (EditText) findViewById(R.id.headerTextSearch);
		
		search = (LinearLayout) findViewById(R.id.headerItemSearch);
		search.setOnClickListener(this);
		// The loader is started before the welcome panel and the search listener are wired; its
		// result reaches the grid only through onLoadFinished, since loadMenu below adds nothing
		// while coopItems is null.
		getSupportLoaderManager().initLoader(0, null, this);

		// The welcome panel is filled, made visible and given a click listener only for a
		// logged-in user.
		CoopUser user = DataService.getInstance().getCoopUser();
		if (user != null) {
			Log.i("ACME TEST", "utente presente");
			String msg = getString(R.string.username);
			msg = msg.replace("{0}", user.name);
			TextView welcome = (TextView) findViewById(R.id.tab_username);
			TextView visualizza = (TextView) findViewById(R.id.tab_visualizza_profilo);
			visualizza.setText(R.string.visualizza_profilo);
			welcome.setText(msg);
			utente = (LinearLayout) findViewById(R.id.tab_welcome);
			utente.setOnClickListener(this);
			utente.setVisibility(View.VISIBLE);

		}

		loadMenu();
		sm.init(this);
		sm.load();

		// Only the search action is consumed; other editor actions return false, and a blank query
		// shows a hint toast instead of opening the search screen.
		textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handled = true;
					if(textSearch.getText().toString().trim().length()==0)
					{
						Toast.makeText(TabGroupMenuActivity.this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						
					}else{
						// The query is carried as the label of an item with no url id or children,
						// type 0 and hasArticles set; e.g. "latte intero" is sent as
						// "latte+intero", while the toast shows the raw text.
						CoopMenuItem ci = new CoopMenuItem();
						ci.urlId = null;
						ci.label = clear(textSearch.getText().toString().trim());
						ci.hasWideIcon = false;
						ci.hasArticles = true;
						ci.children = null;
						ci.allChildren = null;
						ci.type = 0;
						ci.res = 0;
						
						Intent intent = new Intent(TabGroupMenuActivity.this,TabProductsActivitySearch.class);
						intent.putExtra("coopMenuItem", ci);
						TabGroupMenuActivity.this.startActivity(intent);
						Toast.makeText(TabGroupMenuActivity.this, "Ricerca per "+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						
					}
					
						
				
				}
				return handled;
			}
		});

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar background is reset to the tablet header whenever the options menu is
		// built; abSearch replaces it with the menu background.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public Loader<List<CoopMenuItem>> onCreateLoader(int id, Bundle args) {
		return new WrappedAsyncTaskLoader<List<CoopMenuItem>>(this) {
			@Override
			public List<CoopMenuItem> loadInBackground() {
				List<CoopMenuItem> l;
				try {
					DataService ds = DataService.getInstance();
					// The group menu is requested with an empty second argument; any Throwable is
					// reported through AppHelper and replaced by an empty list, so the dialog is
					// still dismissed.
					l = ds.setGroup(getString(R.string.url_setGroup), "");

				} catch (Throwable ex) {
					ex.printStackTrace();
					AppHelper.showError(getSupportFragmentManager(), ex);
					l = new ArrayList<CoopMenuItem>();
				}
				return l;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CoopMenuItem>> loader, List<CoopMenuItem> items) {
		// Runs on the main thread after loading: it stores and appends the items, reloads the
		// sliding menu and closes the dialog opened in onCreate.
		coopItems = items;
		loadMenu();
		sm.load();
		AppHelper.dismissProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<List<CoopMenuItem>> loader) {
		// Empties the grid when the loader is discarded, since the adapter keeps the previously
		// appended items.
		ma.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only grid taps are forwarded; the position is passed unchanged to the sliding menu
		// helper.
		if (parent == gridview) {
			sm.openFromHome(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that start an activity or exit return false, home and abSearch return true, and
		// unknown ids go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			break;
		case R.id.abSearch:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
			break;
		// Opens the private area without checking for a logged-in user.
		case R.id.showPrivateAreaItem:
			result = false;
			Intent intent = new Intent(this, TabPrivateAreaActivity.class);
			this.startActivity(intent);
			break;
		case R.id.showCartItem:
			result = false;
			Intent intent1 = new Intent(this, TabCartActivity.class);
			// CLEAR_TOP closes activities above an existing cart, and NO_HISTORY keeps the cart
			// out of the back stack after it is left.
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.setFlags(intent1.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.startActivity(intent1);
			break;

		case R.id.exitMenuItem:
			result = false;
			AppHelper.killApp(this);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	/**
	 * Trims and URL-encodes with the platform default charset: spaces become + and reserved
	 * characters become percent escapes, e.g. "a&b" becomes "a%26b".
	 */
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
	}

	@Override
	public void onClick(View v) {
		// Clicks arrive from the search header and, only when a user is logged in, the welcome
		// panel.
		switch (v.getId()) {

		
		case R.id.headerItemCart:
			Log.i("[ACME TEST]","TEST CLICK SLIDING");
			Intent intent = new Intent(this, TabCartActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.startActivity(intent);
			break;
			
		case R.id.tab_welcome:
			intent = new Intent(this, TabPrivateAreaActivity.class);
			this.startActivity(intent);
			break;

		case R.id.headerItemSearch:
			// Same rules as the keyboard action: a blank query shows a hint, otherwise the search
			// screen opens with the encoded query as the item label.
			if(textSearch.getText().toString().trim().length()==0)
			{
				Toast.makeText(this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
				
			}else{
				Log.i("[ACME TEST] TAB DRIVE","CLICK SEARCH");
				CoopMenuItem ci = new CoopMenuItem();
				ci.urlId = null;
				ci.label = clear(textSearch.getText().toString().trim());
				ci.hasWideIcon = false;
				ci.hasArticles = true;
				ci.children = null;
				ci.allChildren = null;
				ci.type = 0;
				ci.res = 0;
				
				Intent searchIntent = new Intent(this,TabProductsActivitySearch.class);
				searchIntent.putExtra("coopMenuItem", ci);
				startActivity(searchIntent);
				Toast.makeText(this, "Ricerca per "+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
				
			}
			break;
		default:
			break;
		}
		
	}

}
