/*
 * Shows product search results in a grid, and turns each submitted query into a new search screen.
 * onCreate reads the query, which arrives as the label of a CoopMenuItem extra, and starts loader
 * 0. The loader fetches matching products through DataService off the main thread. onLoadFinished
 * keeps the list, copies it into the grid adapter and closes the progress dialog. Tapping a cell
 * opens one of two product sheets, chosen by the product's hasPezzature flag. Submitting text in
 * the action-bar search view builds a fresh CoopMenuItem and starts another instance of this
 * activity, so each search gets its own screen in the back stack.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.ProductsAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class ProductsActivitySearch extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<List<CoopProduct>>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	private SlidingMenuHelper slidingMenu = new SlidingMenuHelper();

	private List<CoopProduct> products;
	private ProductsAdapter adapter;
	
	/**
	 * Set once in onCreate from the "coopMenuItem" extra. When it is null the loader skips the
	 * search and returns an empty list.
	 */
	private CoopMenuItem category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onLoadFinished dismisses this dialog. That also happens on an empty or failed search,
		// because the loader still delivers a list.
		AppHelper.showProgressDialog(this, "Attendere prego");

		setContentView(R.layout.products);
		
		category = (CoopMenuItem) getIntent().getSerializableExtra("coopMenuItem");
		
		GridView gridview = (GridView) findViewById(R.id.productsGridview);

		gridview.setOnItemClickListener(this);

		getResources().getDrawable(R.drawable.img_not_found);

		adapter = new ProductsAdapter(this, R.layout.product_grid_item);
		gridview.setAdapter(adapter);

		slidingMenu.init(this);
		slidingMenu.load();
		
		// Loader id 0 takes no arguments, because the query comes from category, which is already
		// set above. After a configuration change initLoader reconnects to the existing loader
		// instead of searching again.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mMenuInflater = getSupportMenuInflater();
		mMenuInflater.inflate(R.menu.action_view, menu);
		MenuItem menuItem = menu.findItem(R.id.abSearch);
		// While the search field is expanded the action bar uses menu_background, and collapsing
		// restores header. Returning true lets each expand or collapse go ahead.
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
		
		mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
	}
	
	@Override
	public Loader<List<CoopProduct>> onCreateLoader(int id, Bundle args) {
		return new WrappedAsyncTaskLoader<List<CoopProduct>>(this) {
			 @Override
		      public List<CoopProduct> loadInBackground() {
		    	  // Starting with an empty list means a null category, a null service reply and a
		    	  // caught error all deliver an empty list rather than null. onLoadFinished
		    	  // iterates the list without a null check.
		    	  List<CoopProduct> result = new ArrayList<CoopProduct>();
		    	  DataService ds;
		    	  try{
		    		  if(category != null){
		    				  ds = DataService.getInstance();
		    				  // The category label, which holds the URL-encoded query from
		    				  // onQueryTextSubmit, is sent as the "uid" parameter. The loader
		    				  // outlives a rotation: the list reaches the activity that shows it
		    				  // through onLoadFinished, which keeps it for onItemClick.
		    				  products = ds.viewChildrenSearch(getString(R.string.url_searchArticles), "uid", category.label);
		    				  if(products != null){
		    					  result = products;
		    				  }		    					  
		    		  }		    
		    	  } catch(Throwable ex){
		    		  ex.printStackTrace();   		  
		    		  AppHelper.showError(getSupportFragmentManager(), ex);
		    	  }	    	  
		        return result;
		      }
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CoopProduct>> loader,List<CoopProduct> loadedProducts) {
		// The adapter is filled from the list kept in products, so grid positions match
		// indexes in products.
		products = loadedProducts;
		for (CoopProduct product:loadedProducts){
		      adapter.add(product);
		    }
		AppHelper.dismissProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<List<CoopProduct>> loader) {
		adapter.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		CoopProduct p = products.get(position);
		// Both branches pass the same product extra and the no-history flag, so the sheet leaves
		// the back stack once the user moves away from it. Only the target class differs.
		if(p.hasPezzature){
			AppHelper.showProgressDialog(this, "Attendere prego");
			Intent intent = new Intent(this, ProductSheetGrActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("product", p);
			startActivity(intent);	
		} else {
			AppHelper.showProgressDialog(this, "Attendere prego");
			Intent intent = new Intent(this, ProductSheetActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("product", p);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Entries that open another screen or exit the app return false. Home and the search item
		// return true; the search item also swaps the action bar background.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				break;
			case R.id.abSearch:
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
				break;
			case R.id.showPrivateAreaItem:
				AppHelper.showPrivateArea(this);
				result = false;
				break;
			case R.id.showCartItem:
				AppHelper.showCart(this);
				result = false;
				break;
			case R.id.exitMenuItem:
				AppHelper.killApp(this);
				result = false;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone does nothing; a search runs only on submit.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query travels as a synthetic category. Only label carries data, hasArticles is true
		// and the other fields are cleared.
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
		ci.label = clear(query);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;
		ci.type = 0;
		ci.res = 0;
		Intent intent;
		intent = new Intent(this, ProductsActivitySearch.class);
		intent.putExtra("coopMenuItem", ci);
		startActivity(intent);
		Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Trims the text and then form-encodes it. For example, "  whole milk " becomes "whole+milk",
	 * which the loader later sends as the uid parameter.
	 */
	private String clear(String text){
		return URLEncoder.encode(text.trim());
	}

}
