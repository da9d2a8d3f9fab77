/*
 * Shows a grid of menu categories fetched in the background, and lets the user open one through
 * the sliding menu or start a product search. onCreate builds the MenuAdapter before starting
 * loader 0, because onLoadFinished appends the fetched list to that adapter through loadMenu. The
 * loader calls DataService.setGroup with the group URL and an empty shop id, and turns any failure
 * into an empty list, so the grid stays empty. A submitted query becomes a CoopMenuItem that is
 * handed to ProductsActivitySearch.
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.MenuAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class GroupMenuActivity extends SherlockFragmentActivity 
							   	implements LoaderManager.LoaderCallbacks<List<CoopMenuItem>>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	private GridView gridview;
	private List<CoopMenuItem> coopItems;
	MenuAdapter ma; 
	private SlidingMenuHelper sm  = new SlidingMenuHelper();

	/**
	 * Appends every item in coopItems to the adapter. It does nothing while coopItems is still
	 * null, as it is on first creation before the loader has delivered.
	 */
	private void loadMenu() {
		if(coopItems != null)
    		for(CoopMenuItem item : coopItems) 
    			ma.add(item);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setContentView(R.layout.group_menu);
    	gridview = (GridView) findViewById(R.id.groupMenuGridview);
    	gridview.setOnItemClickListener(this);    	
    	ma = new MenuAdapter(this, R.layout.menu_grid_item, R.id.menuGridItem, R.id.menuTextItem, getString(R.string.url_img_cat), ".png");
    	gridview.setAdapter(ma);
    	// Loader id 0 takes no arguments, and its result arrives in onLoadFinished on the main
    	// thread.
    	getSupportLoaderManager().initLoader(0, null, this);
    	loadMenu();
    	// init must run before load, and load runs again in onLoadFinished once the categories
    	// have arrived.
    	sm.init(this);
    	sm.load();    
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.action_view, menu);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
    	
    	// The search action view reports submissions back to onQueryTextSubmit on this activity.
    	SearchView mSearchView = (SearchView)menu.findItem(R.id.abSearch).getActionView();
    	mSearchView.setOnQueryTextListener(this);    	
    	
    	// The exit menu is inflated second, so its items follow the search action.
    	getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
    	return true;
    }
    
    @Override
    public Loader<List<CoopMenuItem>> onCreateLoader(int id, Bundle args) {
      return new WrappedAsyncTaskLoader<List<CoopMenuItem>> (this) {
        @Override public List<CoopMenuItem> loadInBackground() {
        	List<CoopMenuItem> l;
			try {
				DataService ds = DataService.getInstance();
		    	l = ds.setGroup(getString(R.string.url_setGroup),"");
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
    public void onLoadFinished(Loader<List<CoopMenuItem>> loader, List<CoopMenuItem> data) {
    	// The result is kept so loadMenu can append it; then the sliding menu is reloaded and the
    	// progress dialog closed.
    	coopItems = data;     
    	loadMenu();
    	sm.load();
    	
    	AppHelper.dismissProgressDialog();
    }
 
    @Override
    public void onLoaderReset(Loader<List<CoopMenuItem>> loader) {
        ma.clear();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent == gridview) {
			// The tapped grid position is passed unchanged to the sliding menu helper.
			sm.openFromHome(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Tapping search switches the bar to the menu background, and onQueryTextSubmit restores
		// the header.
		case R.id.abSearch: 
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
			return true;
		case android.R.id.home:
			return true;
		case R.id.showPrivateAreaItem:
			AppHelper.showPrivateArea(this);
			return false;
		case R.id.showCartItem:
			AppHelper.showCart(this);
			return false;
		case R.id.exitMenuItem:
			AppHelper.killApp(this);
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing triggers nothing, and returning true marks the change as handled.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
		// The search item has no url id and no children, its label carries the encoded query and
		// hasArticles is true. For "  pasta fresca " the label becomes "pasta+fresca", while the
		// toast shows the raw text.
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
		ci.label = clear(query);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;
		ci.type = 0;
		ci.res = 0;
		Intent intent = new Intent(this, ProductsActivitySearch.class);
		intent.putExtra("coopMenuItem", ci);
		startActivity(intent);
		Toast.makeText(this, "Ricerca per "+query+"...", Toast.LENGTH_SHORT).show();
		return true;
	}
	
	private String clear(String text) {
		// Trims first, then form-encodes with the platform default charset, so spaces become '+'
		// and other reserved characters become %XX escapes.
		return URLEncoder.encode(text.trim());
	}	

}
