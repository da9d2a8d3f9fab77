/*
 * Shows the home-delivery menu grid, loading its categories in the background either by a delivery
 * address or by the user's group. The loader reads zip code, city and street from the intent
 * extras, and falls back to the address stored in DataService when all three are empty. Users with
 * no group get DataService.getAddress with that address, which is then saved back; users with a
 * group get DataService.setGroup. Results flow through onLoadFinished into the MenuAdapter and the
 * sliding menu, and the progress dialog is closed right after setup rather than after loading.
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
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class HomeDeliveryActivity extends SherlockFragmentActivity 
								  implements LoaderManager.LoaderCallbacks<List<CoopMenuItem>>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	private GridView gridview;
	private List<CoopMenuItem> coopItems;
	MenuAdapter ma; 
	private SlidingMenuHelper sm  = new SlidingMenuHelper();

	/**
	 * Appends every loaded item to the adapter, and does nothing until the loader has set
	 * coopItems.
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
        setContentView(R.layout.drive_menu);
    	gridview = (GridView) findViewById(R.id.driveMenuGridview);
    	gridview.setOnItemClickListener(this);    	
    	ma = new MenuAdapter(this, R.layout.menu_grid_item, R.id.menuGridItem, R.id.menuTextItem, getString(R.string.url_img_cat), ".png");
    	gridview.setAdapter(ma);
    	// The adapter must exist before the loader starts, since onLoadFinished appends to it.
    	getSupportLoaderManager().initLoader(0, null, this);
    	loadMenu();
    	sm.init(this);
    	sm.load();    
    	AppHelper.dismissProgressDialog();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.action_view, menu);
    	
    	// Setter un listener per differenziare l'apertura/chiusura dell'action view
    	MenuItem menuItem = menu.findItem(R.id.abSearch);
    	// Expanding the search view switches the bar to the menu background and collapsing
    	// restores the header; both return true so the expand or collapse goes ahead.
    	menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
				return true;
			}
		});
    	
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.menu_background));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
    	
    	SearchView mSearchView = (SearchView)menu.findItem(R.id.abSearch).getActionView();
    	mSearchView.setOnQueryTextListener(this);    	
    	
    	getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
    	return true;
    }

    /**
     * Treats null and "" as missing, while a string of spaces counts as present.
     */
    public boolean isnull(String value) {
    	return value == null || value.length() == 0;
    }
    
    @Override
    public Loader<List<CoopMenuItem>> onCreateLoader(int id, Bundle args) {
      return new WrappedAsyncTaskLoader<List<CoopMenuItem>> (this) {
        @Override public List<CoopMenuItem> loadInBackground() {
        	List<CoopMenuItem> l;
				try {
					DataService ds = DataService.getInstance();
					String zipCode, city, street;
					zipCode = getIntent().getStringExtra("_zip_code");
					city = getIntent().getStringExtra("_city");
					street = getIntent().getStringExtra("_street");
					// The stored address is used only when all three extras are missing. If any
					// one is given, the others stay as passed, even when null.
					if(isnull(zipCode)&&isnull(city)&&isnull(street)) {
						zipCode = ds.getZipCode();
						city = ds.getCity();
						street = ds.getStreet();
					}
		    		// shop_id stays null when there are no extras or no SHOP_ID, and it is passed
		    		// on as is, unlike GroupMenuActivity, which sends an empty string.
		    		String shop_id = null;    	
					Bundle extras = getIntent().getExtras();
		    	    if (extras != null) {
		    	    	shop_id = extras.getString("SHOP_ID");
		    	    }
	    	    	CoopUser user = ds.getCoopUser();
	    	    	// No user, a null group or an empty group means address mode; any other group
	    	    	// means group mode. In address mode all three parts must be non-null but may
	    	    	// be empty: zip "", city "X" and street "Y" still reach getAddress.
	    	    	if(user == null || user.group == null || user.group.equals(""))
	        			if(zipCode !=null && city != null && street != null) {
	        				 l = ds.getAddress(getString(R.string.url_homeDelivery), shop_id, zipCode, city, street);
	        				// The address is saved in DataService only after getAddress returns,
	        				// so a call that throws leaves the stored address unchanged.
	        				ds.setZipCode(zipCode);
	        				ds.setCity(city);
	        				ds.setStreet(street);
	        			} else 
	        				l = new ArrayList<CoopMenuItem>();        			
	        		else {
	    		    	l = ds.setGroup(getString(R.string.url_setGroup), shop_id);
	    	    	}
				} catch (Throwable ex) {
	            	 ex.printStackTrace();
	            	 l = new ArrayList<CoopMenuItem>();
	            	 AppHelper.showError(getSupportFragmentManager(), ex);
				}
			 return l; 
        }
      }; 
    }
 
    @Override
    public void onLoadFinished(Loader<List<CoopMenuItem>> loader, List<CoopMenuItem> data) {
    	// Unlike GroupMenuActivity, this does not close the dialog.
    	coopItems = data;     
    	loadMenu();
    	sm.load();
    }
 
    @Override
    public void onLoaderReset(Loader<List<CoopMenuItem>> loader) {
        ma.clear();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent == gridview) {
			sm.openFromHome(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Search sets the menu background and then continues into the home case, so both return
		// true.
		case R.id.abSearch: 
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
		case android.R.id.home: 
			return true;
		// These three start their action and then return false, reporting the item as not
		// consumed.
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
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Builds a search-only CoopMenuItem with no url id, no children, hasArticles true and the
		// URL-encoded query as its label. The bar background is left as the expand listener set
		// it.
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
		// Trims, then form-encodes, so "  latte intero" becomes "latte+intero".
		return URLEncoder.encode(text.trim());
	}

}
