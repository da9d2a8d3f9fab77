/*
 * Shows the products of one menu category, passed as the "coopMenuItem" extra, in a grid, and
 * opens a product sheet when one is tapped. onCreate sets the title and an empty adapter, then
 * starts loader 0. The loader fetches the category's children off the main thread; onLoadFinished
 * appends them to the adapter and keeps the list; onItemClick indexes that list by grid position.
 * The search box builds a label-only menu item and hands it to the search screen.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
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

/**
 * The products list from a menu category
 * 
 */
public class ProductsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopProduct>>,android.widget.AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Grid adapter, filled only by onLoadFinished and emptied by onLoaderReset.
     */
    private ProductsAdapter ma;
    /**
     * List the grid was filled from, so it is the list onItemClick indexes by position.
     */
    private List<CoopProduct> products;
	private CoopMenuItem category;
    private SlidingMenuHelper sm  = new SlidingMenuHelper();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);
       
        category = (CoopMenuItem) getIntent().getSerializableExtra("coopMenuItem");
    	TextView st=(TextView)findViewById(R.id.title_products);
        st.setText(AppHelper.getCategoryDescr(category));

        GridView gridview= (GridView)findViewById(R.id.productsGridview);
        gridview.setOnItemClickListener(this);
        ma = new ProductsAdapter(this, R.layout.product_grid_item);
        gridview.setAdapter(ma);
    	
        //Slide Menu
        sm.init(this);
        sm.load();
        
        // Loader id 0 with no arguments. initLoader reuses an existing loader for this id, so a
        // recreated activity receives the loaded data again without refetching.
        getSupportLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public boolean  onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenuInflater = getSupportMenuInflater();

        mMenuInflater.inflate(R.menu.action_view, menu);
        final MenuItem menuItem = menu.findItem(R.id.abSearch);

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
                return true;
            }
            public boolean onMenuItemActionExpand(MenuItem item) {
            	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
                return true;
            }
        });

        //Cambio icona sul ActionBar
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
				
		        // Starts as an empty list, so a null category, a null result or an error all give
		        // the grid no items rather than null.
		        List<CoopProduct> l=new ArrayList<CoopProduct>();
				try {
					if (category!=null) {
						getResources().getDrawable(R.drawable.img_not_found);
						DataService ds = DataService.getInstance();
						// The loader outlives a rotation: the list reaches the activity that shows
						// it through onLoadFinished, which keeps it for onItemClick.
						products=ds.viewChildren(getString(R.string.url_viewChildren),"uid",category.urlId);
				        if(products!=null) {
				        	l=products;
				        }
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					AppHelper.showError(getSupportFragmentManager(), ex);
				}
				return l;
			}
		};
	}

	@Override
	public void  onLoadFinished(Loader<List<CoopProduct>> loader, List<CoopProduct> data) {
        // Items are appended to what the adapter already holds. onLoaderReset empties it.
        // products is kept so onItemClick can map a grid position back to its product: the
        // adapter is filled from this same list, so positions line up.
        products = data;
        // data is never null here, since loadInBackground always returns a list.
        for (CoopProduct image : data) {
            ma.add(image);
        }
	}

	@Override
	public void onLoaderReset(Loader<List<CoopProduct>> loader) {
		ma.clear();
	}

	/**
     * The event handler invoked when the user clicks on a product
     */
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
    	
    	// position indexes products directly. This relies on the adapter holding the same items in
    	// the same order.
    	CoopProduct p=products.get(position);
    	
    	Boolean f = true;
    	
    	// Products with a size list go to the sheet with a size spinner; the others go to
    	// ProductSheetActivity. Both get the product and fromProductAct true, which makes the size
    	// sheet close itself after a successful cart add.
    	if (p.hasPezzature) {
			// The dialog stays open here; the size sheet dismisses it at the end of its onCreate.
			AppHelper.showProgressDialog(this, "Attendere prego");
	    	Intent intent = new Intent(this, ProductSheetGrActivity.class);
	        // the product sheet is not kept in the back stack
	        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	intent.putExtra("product", p);
	    	intent.putExtra("fromProductAct", f);
	    	startActivity(intent);
    	} else {
    		AppHelper.showProgressDialog(this, "Attendere prego");
	    	Intent intent = new Intent(this, ProductSheetActivity.class);
	        // the product sheet is not kept in the back stack
	        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	intent.putExtra("product", p);
	    	intent.putExtra("fromProductAct", f);
	    	startActivity(intent);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Private area, cart and exit return false. Search only recolours the action bar. Any
        // unhandled item goes to the superclass.
        boolean returnValue = true ;

    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	break;
	        case R.id.abSearch:
	        	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
	        	break;
	        case R.id.showPrivateAreaItem:
	        	AppHelper.showPrivateArea(this);
	        	returnValue = false ;
				break;

			case R.id.showCartItem:
				AppHelper.showCart(this);
				returnValue = false ;
				break;

			case R.id.exitMenuItem:
				AppHelper.killApp(this);
				returnValue = false ;
				break;

			default:
				returnValue = super.onOptionsItemSelected(item) ;
	        	break;
        }

    	return returnValue ;
    }

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		CoopMenuItem ci = new CoopMenuItem();
        ci.urlId = null;
   		// The trimmed, URL-encoded query is the only search data the search screen receives; urlId
   		// stays null.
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
		
		Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
		
        return true;
	}
	
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
		
	}
}
