/*
 * Lets the user put one product into one of their shopping lists, or create a new list first. The
 * product arrives as the "product" intent extra and is kept in a field for both background tasks.
 * A loader fetches the user's lists into the list view, and a tap on a list starts AddListTask,
 * which adds the product and closes the screen. The new-list button starts CreateListTask, which
 * creates a list from the typed name and then reopens this activity so the lists are loaded again.
 * A progress dialog covers each wait, and a search submitted from the action bar opens the product
 * search screen.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.ListAdapterAddToList;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.List;

import renriza.coop.R;

public class TabAddToListActivity extends SherlockFragmentActivity 
	implements LoaderManager.LoaderCallbacks<List<CoopList>>,AdapterView.OnItemClickListener,
	View.OnClickListener,SearchView.OnQueryTextListener
{
	private ListAdapterAddToList la;
	/**
	 * Set from the "product" extra; AddListTask reads its code and CreateListTask passes it on to
	 * the reopened activity, so both tasks depend on it.
	 */
	private CoopProduct product;
	private ImageButton createList;
	private ImageView imageCroce;
	/**
	 * Each task reference is set when the task starts and cleared again in onPostExecute or
	 * onCancelled.
	 */
	private AddListTask task = null;
	private CreateListTask createListTask = null;
	private SlidingMenuHelper sm=new SlidingMenuHelper();
	private List<CoopMenuItem> coopItems;
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.i("[ANOKI TEST] ADD TO LIST", "ON PAUSE");
		// Dismissing on pause stops the dialog outliving this screen, for example when
		// CreateListTask opens a new instance or a search opens the results screen.
		AppHelper.dismissProgressDialog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_add_to_list);
		getResources().getDrawable(R.drawable.text_bkg);
		// The dialog stays up until onLoadFinished, which dismisses it whether or not any lists
		// came back.
		AppHelper.showProgressDialog(this, "Caricamento liste, " +
				"attendere prego, ");
		la=new ListAdapterAddToList(TabAddToListActivity.this);
		ListView v=(ListView)findViewById(R.id.tab_userListsList);
		v.setDivider(new ColorDrawable(Color.WHITE));
		v.setDividerHeight(4);
		v.setAdapter(la);
		v.setOnItemClickListener(this);
		getSupportLoaderManager().initLoader(0, null, this);
		// Keeps the soft keyboard closed on entry, even though the screen holds the new-list name
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// get intent 
		final Intent intent = getIntent();
		// If the extra is missing this is null, and AddListTask then fails inside its try block
		// and reports failure.
		product=(CoopProduct)intent.getSerializableExtra("product");
		createList=(ImageButton)findViewById(R.id.tab_newListBtn);
		createList.setOnClickListener(this);
		imageCroce=(ImageView)findViewById(R.id.tab_croceGrChiusuraAddList);
		imageCroce.setOnClickListener(this);
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater mMenuInflater = getSupportMenuInflater();
		mMenuInflater.inflate(R.menu.action_view,menu);
		MenuItem menuItem = menu
				.findItem(R.id.abSearch);
		// While the search view is expanded the action bar uses the menu background, and it
		// returns to the header drawable when the search view collapses.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(
					com.actionbarsherlock.view.MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(
					com.actionbarsherlock.view.MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
				return true;
			}
		});
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.menu_background));
		// set the background of ActionBar
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
		MenuItem menuItemC=menu.findItem(R.id.abSearch);
		SearchView mSearchView = (SearchView) menuItemC.getActionView();
	    mSearchView.setOnQueryTextListener(this);
	    
	    // The exit menu is inflated into the same menu after the search action, so both appear
	    // together.
	    mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
	}
			
	/**
	 * The exit item kills the app.
	 * For other items, pass processing to superclass
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean ret;
		// After AppHelper.killApp the method returns false rather than passing the exit item on to
		// the superclass.
		if ( item.getItemId() == R.id.exitMenuItem) {
			AppHelper.killApp(this);
			ret = false;
		}
		else
			ret = super.onOptionsItemSelected(item);
		
		
		return ret;
	}

	@Override
	public Loader<List<CoopList>> onCreateLoader(int id, Bundle args) {
		// AppHelper.getLists runs off the main thread, and its result reaches onLoadFinished.
		return new WrappedAsyncTaskLoader<List<CoopList>>(this){
			@Override
			public List<CoopList> loadInBackground() {
				return AppHelper.getLists(TabAddToListActivity.this);
			}
			
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CoopList>> loader, List<CoopList> lists) {
		// Lists are appended to the adapter, not swapped in; a null result leaves the adapter
		// unchanged, but the dialog is still dismissed.
		if (lists != null) {
			for (int i=0; i<lists.size(); i++)
				la.add(lists.get(i));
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
		// AddListTask.onPostExecute dismisses this dialog on both success and failure.
		AppHelper.showProgressDialog(TabAddToListActivity.this, "attendere prego");
		CoopList ls=la.getItem(position);
		task=new AddListTask(ls);
		task.execute((Void)null);
	}


	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.tab_newListBtn){
			AppHelper.showProgressDialog(TabAddToListActivity.this, "attendere prego");
			createListTask=new CreateListTask();
			createListTask.execute((Void)null);
		}
		else if (view.getId()==R.id.tab_croceGrChiusuraAddList){
			finish();
		}
			
	}
	
	public class CreateListTask extends AsyncTask<Void, Void, Boolean> {
		public CreateListTask() {
			// nothing to do
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				EditText mListName=(EditText)findViewById(R.id.tab_newListName);
				DataService ds = DataService.getInstance();
				// The list is created under the name typed in the field, exactly as entered, and
				// the last two arguments are sent empty.
				ds.createUpdateList(getString(R.string.url_createUpdateList), mListName.getText().toString(), "","");
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			createListTask = null;
			// On success a fresh instance is started with the same product and this one finishes,
			// so the new instance's loader fetches the lists again, including the new one.
			if (success) {
				  final Intent intent=new Intent(TabAddToListActivity.this,TabAddToListActivity.class);
				  intent.putExtra("product", product);
				  startActivity(intent);
				  AppHelper.dismissProgressDialog();
				  finish();
			} else {
				AppHelper.dismissProgressDialog();
			}
		}

		@Override
		protected void onCancelled() {
			createListTask = null;
		}
	}
			
		
	public class AddListTask extends AsyncTask<Void, Void, Boolean> {
		private CoopList list;
		public AddListTask(CoopList list) {
			this.list=list;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// A missing product or a failed request both land in the catch block, so the task
				// returns false and the screen stays open.
				ds.addToList(getString(R.string.url_addToList), list.id, product.code);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;
			if (success) {
				  AppHelper.dismissProgressDialog();
				  finish();
				  // The toast uses the finishing activity as its context and names the list only
				  // when nome is set.
				  if(list.nome==null)
					  Toast.makeText(TabAddToListActivity.this, "Prodotto inserito nella lista", Toast.LENGTH_SHORT).show();
				  else
					  Toast.makeText(TabAddToListActivity.this, "Prodotto inserito nella lista "+list.nome, Toast.LENGTH_SHORT).show();
			} else {
				AppHelper.dismissProgressDialog();
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

	
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true marks each text change as handled, so typing does not filter anything
		// here.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		final Intent intent;
		// Builds a menu item that describes a search rather than a category: it has no urlId and
		// no children, hasArticles is true, and its label is the encoded query.
		CoopMenuItem ci=new CoopMenuItem();
		ci.urlId=null;
		ci.label=clear(query);
		ci.hasWideIcon=false;
		ci.hasArticles=true;
		ci.children=null;
		ci.allChildren=null;
		ci.type=0;
		ci.res=0;
		intent=new Intent(this,TabProductsActivitySearch.class);
		intent.putExtra("coopMenuItem",ci);
		startActivity(intent);
		Toast.makeText(TabAddToListActivity.this, "Ricerca per " + query+ "...", Toast.LENGTH_SHORT)
		.show();
		return true;
	}
	
	private String clear(String text){
		// The query is trimmed and then URL-encoded, for example " pasta fresca " becomes
		// "pasta+fresca".
		return URLEncoder.encode(text.trim());
	}
}
