/*
 * Shows a tablet grid of shop menu categories, loaded in the background for the shop given as the
 * SHOP_ID extra, under a header with product search, a cart button and, when a user is logged in,
 * a welcome panel. onCreate wires the views, opens a progress dialog and starts loader 0. The
 * loader's list is stored in coopItems and appended to the grid adapter by loadMenu, then the
 * sliding menu is reloaded and the dialog is closed. Grid taps are passed by position to the
 * sliding menu helper. A search, from the keyboard action or the header button, opens the product
 * search screen with a synthetic menu item whose label is the URL-encoded query.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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

public class TabDriveMenuActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopMenuItem>>, AdapterView.OnItemClickListener, View.OnClickListener {

	private GridView gridview;
	/**
	 * Last list delivered by the loader; it stays null until onLoadFinished runs, so loadMenu adds
	 * nothing before then.
	 */
	private List<CoopMenuItem> coopItems;
	private LinearLayout utente;
	private LinearLayout search;

	private LinearLayout itemCartHeader;

	/**
	 * Appends each stored item to the grid adapter in list order; it never empties the adapter
	 * first, only onLoaderReset does.
	 */
	private void loadMenu() {
		if (coopItems != null) {
			for (CoopMenuItem item : coopItems)
				ma.add(item);
		}

	}

	/**
	 * Sliding menu helper; init must run before load, and onItemClick hands it grid positions.
	 */
	private SlidingMenuHelper sm = new SlidingMenuHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The dialog stays up until onLoadFinished dismisses it, which also happens after a failed
		// load because the loader then delivers an empty list.
		AppHelper.showProgressDialog(this, "Attendere prego");
		setContentView(R.layout.tab_drive_menu);
		Log.d("TESTING","on create");
		
		// The shop id is only logged here; the loader reads the same extra again on its worker
		// thread.
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			String value = extras.getString("SHOP_ID");
			Log.d("TESTING","on create shop "+value);
		
		}
		
		

		gridview = (GridView) findViewById(R.id.TabDriveMenuGridview);
		gridview.setOnItemClickListener(this);
		
		ma = new MenuAdapter(this, R.layout.tab_menu_grid_item, R.id.TabMenuGridItem, R.id.TabMenuTextItem, getString(R.string.url_img_cat), ".png");

		gridview.setAdapter(ma);
		
		textSearch = (EditText) findViewById(R.id.headerTextSearch);
		search = (LinearLayout) findViewById(R.id.headerItemSearch);
		search.setOnClickListener(this);
		
		itemCartHeader = (LinearLayout) findViewById(R.id.headerItemCart);
		itemCartHeader.setOnClickListener(this);

		// The welcome panel gets its text and click listener only when a user is logged in, so
		// tab_welcome clicks reach onClick only in that case.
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

		// Only the keyboard's search action is consumed; any other action returns false so default
		// handling applies, and a blank query shows a hint toast instead of searching.
		textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handled = true;
					if(textSearch.getText().toString().trim().length()==0)
					{
						Toast.makeText(TabDriveMenuActivity.this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						
					}else{
						// The query travels as the label of a menu item with no url id, no
						// children, type 0 and hasArticles set; the label is the encoded text,
						// e.g. "pasta fresca" becomes "pasta+fresca", while the toast shows the
						// raw text.
						CoopMenuItem ci = new CoopMenuItem();
						ci.urlId = null;
						ci.label = clear(textSearch.getText().toString().trim());
						ci.hasWideIcon = false;
						ci.hasArticles = true;
						ci.children = null;
						ci.allChildren = null;
						ci.type = 0;
						ci.res = 0;
						
						Intent intent = new Intent(TabDriveMenuActivity.this,TabProductsActivitySearch.class);
						intent.putExtra("coopMenuItem", ci);
						TabDriveMenuActivity.this.startActivity(intent);
						Toast.makeText(TabDriveMenuActivity.this, "Ricerca per "+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						
					}
					
						
				
				}
				return handled;
			}
		});
		
	
		// loadMenu fills the grid here only if coopItems is already set; otherwise the grid is
		// filled when onLoadFinished runs.
		getSupportLoaderManager().initLoader(0, null, this);
		loadMenu();

		sm.init(this);
		sm.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar background is reset to the tablet header each time the options menu is
		// built; selecting abSearch swaps it for the menu background.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);

		return true;
	}

	
	MenuAdapter ma;
	private EditText textSearch;

	@Override
	public Loader<List<CoopMenuItem>> onCreateLoader(int id, Bundle args) {
		return new WrappedAsyncTaskLoader<List<CoopMenuItem>>(this) {
			@Override
			public List<CoopMenuItem> loadInBackground() {
				// Falls back to shop "302" when the activity has no extras; if extras exist but
				// lack SHOP_ID, getString yields null and that null is passed on.
				String shop_id="302";
				Bundle extras = getIntent().getExtras(); 
				if (extras != null) {
					shop_id = extras.getString("SHOP_ID");
				
				}
				List<CoopMenuItem> l;
				// Any Throwable is reported through AppHelper and replaced by an empty list, so a
				// failure still reaches onLoadFinished and the progress dialog is closed.
				try {
					DataService ds = DataService.getInstance();
					l = ds.setShopForCoopDrive(getString(R.string.url_setShopForCoopDrive), shop_id);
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
		// Runs on the main thread after the background load: it stores and appends the items,
		// refreshes the sliding menu and closes the dialog opened in onCreate.
		coopItems = items;
		loadMenu();
		sm.load();
		AppHelper.dismissProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<List<CoopMenuItem>> loader) {
		// Empties the grid when the loader is discarded, since the adapter still holds the
		// previously appended items.
		ma.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only taps on the category grid are forwarded, with the tapped position handed unchanged
		// to the sliding menu helper.
		if (parent == gridview) {
			sm.openFromHome(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that start an activity or exit return false, home and abSearch return true, and
		// unknown ids are left to the superclass.
		boolean result = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			break;

		case R.id.abSearch:
		
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
			break;
		case R.id.showPrivateAreaItem:
			result = false;
			// The private area opens only for a logged-in user; otherwise a toast asks the user to
			// log in first.
			CoopUser user = DataService.getInstance().getCoopUser();
			if (user != null) {
				Log.i("[ACME TEST] TABPRIVATEAREA ", "CLICK AREA");
				Intent intent = new Intent(this, TabPrivateAreaActivity.class);
				this.startActivity(intent);
			} 
			else {
				Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.showCartItem:
			result = false;
			Intent intent = new Intent(this, TabCartActivity.class);
			// CLEAR_TOP brings an existing cart activity forward and closes those above it, and
			// NO_HISTORY keeps the cart out of the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.startActivity(intent);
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
	 * Trims and URL-encodes with the platform default charset, so spaces become + and reserved
	 * characters become percent escapes, e.g. "a&b" becomes "a%26b".
	 */
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
	}

	@Override
	public void onClick(View v) {
		
		Log.i("[ACME TEST]","TEST CLICK SLIDING");
		Intent intent;
		// Clicks come from the cart header, the search header and, only for a logged-in user, the
		// welcome panel.
		switch (v.getId()) {
		
		case R.id.headerItemCart:
			Log.i("[ACME TEST]","TEST CLICK SLIDING");
			intent = new Intent(this, TabCartActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.startActivity(intent);
			break;
			
		case R.id.tab_welcome:
			intent = new Intent(this, TabPrivateAreaActivity.class);
			this.startActivity(intent);
			break;
			
		case R.id.headerItemSearch:
			Log.i("[ACME TEST] TAB DRIVE","CLICK SEARCH");
			// Same rules as the keyboard search action: a blank query only shows a hint, otherwise
			// the search screen opens with the encoded query as the item label.
			if(textSearch.getText().toString().trim().length()==0)
			{
				Toast.makeText(this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
				
			}else{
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
