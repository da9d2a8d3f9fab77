/*
 * Lets the user add the product from the "product" extra to one of their shopping lists, create a
 * new list, or start a product search. A loader fills the list adapter from AppHelper.getLists
 * while a progress dialog is shown. Tapping a row runs AddListTask, which sends that list's id and
 * the product code to DataService and closes the screen on success. The new-list button runs
 * CreateListTask, which reopens this same activity with the same product so the lists load again.
 * Submitting the search box opens the tablet or phone search screen with a CoopMenuItem built from
 * the query.
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.ListAdapterAddToList;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabProductsActivitySearch;

import java.net.URLEncoder;
import java.util.List;

import renriza.coop.R;

public class AddToListActivity extends SherlockFragmentActivity implements 
LoaderManager.LoaderCallbacks<List<CoopList>>, OnItemClickListener, OnClickListener, SearchView.OnQueryTextListener {

	/**
	 * Rows are appended in onLoadFinished and removed in onLoaderReset.
	 */
	private ListAdapterAddToList la;
	/**
	 * Holds the running add task; the task sets it back to null when it finishes or is cancelled.
	 */
	private AddListTask task=null;
	private ImageView back;
	private List<CoopMenuItem> coopItems;
	private ImageButton createList;
	private CoopProduct product;
	/**
	 * Set and reset by CreateListTask the same way.
	 */
	private CreateListTask createListTask=null;
	private SlidingMenuHelper sm = new SlidingMenuHelper();
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any open progress dialog is dismissed whenever the activity leaves the foreground, for
		// example after finish or when a search screen starts, so it does not outlive this screen.
		AppHelper.dismissProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		// hide logo and title
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		setContentView(R.layout.add_to_list);
		getResources().getDrawable(R.drawable.text_bkg);
		back = (ImageView) findViewById(R.id.add_to_list_back);
		back.setOnClickListener(this);

		// The dialog stays up until onLoadFinished or onPause dismisses it.
		AppHelper.showProgressDialog(this, "Caricamento liste, attendere prego, "); 
		la = new ListAdapterAddToList(this);

		ListView lv = (ListView) findViewById(R.id.userListsList);
		lv.setDivider(new ColorDrawable(Color.WHITE));
		lv.setDividerHeight(4);

		lv.setAdapter(la); 
		lv.setOnItemClickListener(this);
		getSupportLoaderManager().initLoader(0, null, this); 
		// Keeps the soft keyboard hidden when the window gets focus, even though the screen has
		// the new-list text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// AddListTask reads this product's code, and CreateListTask forwards the product to the
		// reopened screen.
		product = (CoopProduct)getIntent().getSerializableExtra("product");
		createList = (ImageButton)findViewById(R.id.newListBtn);
		createList.setOnClickListener(this);
		getSupportLoaderManager().initLoader(0, null, this); 
		sm.init(this);
		sm.load();
	}


	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {

		MenuInflater mMenuInflater = getSupportMenuInflater();
		// The search action view is inflated first; the exit menu items are added to the same menu
		// at the end.
		mMenuInflater.inflate(R.menu.action_view, menu);

		MenuItem menuItem = menu.findItem(R.id.abSearch);
		// Expanding the search field swaps the action bar background to menu_background and
		// collapsing restores header; both return true so the expand or collapse goes ahead.
		menuItem.setOnActionExpandListener(new OnActionExpandListener(){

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

		mMenuInflater.inflate(R.menu.exit_menu, menu);

		return true;   
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The three handled items return false; any other item goes to the superclass.
		boolean retValue;
		if (item.getItemId() == R.id.exitMenuItem) {
			AppHelper.killApp(this);
			retValue = false;
		} else if (item.getItemId() == R.id.showCartItem) {
			AppHelper.showCart(this);
			retValue = false;
		} else if (item.getItemId() == R.id.showPrivateAreaItem) {
			AppHelper.showPrivateArea(this);
			retValue = false;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public Loader<List<CoopList>> onCreateLoader(int id,
			Bundle args) {

		return new WrappedAsyncTaskLoader<List<CoopList>>(this) {
			@Override
			public List<CoopList> loadInBackground() {
				// Runs on the loader's worker thread; onLoadFinished accepts a null result.
				return AppHelper.getLists(AddToListActivity.this);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CoopList>> loader,
			List<CoopList> lists) {
		// A null result leaves the adapter as it is, but the dialog is still dismissed below.
		if (lists!=null) {
			for (int i=0; i<lists.size(); i++){
				// Rows are appended in the order of the result, after any rows already in the
				// adapter.
				la.add(lists.get(i));
			}
		}
		AppHelper.dismissProgressDialog();

	}

	@Override
	public void onLoaderReset(Loader<List<CoopList>> loader) {
		la.clear();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppHelper.showProgressDialog(this, "attendere prego");
		// The row position indexes the adapter directly, so the tapped row is the list that
		// receives the product.
		CoopList ls = la.getItem(position);
		task = new AddListTask(ls);
		task.execute((Void) null);
	}

	public class AddListTask extends AsyncTask<Void, Void, Boolean> {

		private CoopList list;

		public AddListTask(CoopList list) {
			this.list = list;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// Sends the chosen list's id and the product code to the add-to-list URL; any
				// exception, including one from a null product, goes to the catch below.
				ds.addToList(getString(R.string.url_addToList), list.id, product.code);
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				// False makes onPostExecute dismiss the dialog and keep the screen open.
				return false;
			} 

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;

			// On success the screen closes before the toast, which names the list only when it has
			// a name.
			if (success) {
				AppHelper.dismissProgressDialog();
				finish();
				if (list.nome==null){
					Toast.makeText(AddToListActivity.this, "Prodotto inserito nella lista", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(AddToListActivity.this, "Prodotto inserito nella lista "+list.nome, Toast.LENGTH_SHORT).show();
				}
			} else {
				// On failure the activity stays open so another list can be picked.
				AppHelper.dismissProgressDialog();
				Toast.makeText(AddToListActivity.this, "Attenzione prodotto non inserito nel carrello", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow and the new-list button use this listener, so any other click means
		// create a list.
		if (v.getId() == R.id.add_to_list_back){
			onBackPressed();
			finish();
		}
		else{
			AppHelper.showProgressDialog(this, "attendere prego");
			createListTask = new CreateListTask();
			createListTask.execute((Void) null);
		}
	}
	
	public class CreateListTask extends AsyncTask<Void, Void, Boolean> {

		private String listName = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The field is read here on the UI thread, before doInBackground runs; the text is
			// taken as typed, and an empty name is sent unchanged.
			EditText mListName = (EditText) findViewById(R.id.newListName);
			listName = mListName.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// The list is created with only a name; the two other arguments are empty strings.
				ds.createUpdateList(getString(R.string.url_createUpdateList), listName, "", "");
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			} 

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			createListTask = null;

			if (success) {
				// This screen is replaced by a fresh copy carrying the same product, so the new
				// copy's loader fetches the lists again.
				Intent i = new Intent(AddToListActivity.this, AddToListActivity.class);
				i.putExtra("product", product);
				startActivity(i);
				AppHelper.dismissProgressDialog();
				finish();
			} else {
				// Only the dialog is dismissed; the typed name stays in the field.
				AppHelper.dismissProgressDialog();
			}
		}

		@Override
		protected void onCancelled() {
			createListTask = null;
		}
	}	

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing does nothing; only a submitted query starts a search.
		return true;
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		// Builds a menu item whose label is the encoded query, flagged as having articles, with no
		// URL id and no children, to carry the search to the next screen.
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
		ci.label = clear(query);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;
		ci.type = 0;
		ci.res = 0;
		
		Context context = getApplicationContext();

		// devices without telephony are treated as tablets
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE sends the query to the tablet search screen, otherwise to the phone one;
		// both get the same item and the same toast.
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			Intent intent = new Intent(this, TabProductsActivitySearch.class);
			intent.putExtra("coopMenuItem",ci);
			this.startActivity(intent);
			// The toast shows the raw query, not the encoded label.
			Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, ProductsActivitySearch.class);
			intent.putExtra("coopMenuItem",ci);
			this.startActivity(intent);
			Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	private String clear(String text) {
		// Trims, then form-encodes: "  pasta fresca " becomes "pasta+fresca", and "&" becomes
		// "%26".
		return URLEncoder.encode(text.trim());
	}
}
