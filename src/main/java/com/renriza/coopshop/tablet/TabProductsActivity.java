/*
 * Shows the products of one menu category in a grid and lets the user open a product sheet, start
 * a text search, or reach the private area or the cart. onCreate reads the "coopMenuItem" extra
 * and wires the grid, the search header, the sliding menu and the optional welcome box, then
 * starts loader 0. That loader asks DataService in the background for the category's children, and
 * onLoadFinished adds them to the adapter and closes the progress dialog opened at the start. The
 * products field keeps the delivered list so that onItemClick can turn a grid position back into a
 * product, and ombra is shown while a sheet opens and hidden again in onPostResume.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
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
import com.renriza.coopshop.adapters.ProductsAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class TabProductsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopProduct>>, AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Menu entry taken from the intent. Its urlId chooses which children the loader fetches, and a
     * null value makes the loader deliver an empty list.
     */
    private CoopMenuItem category;

    private ProductsAdapter productsAdapter;

    public View ombra;

    private LinearLayout utente;

    private LinearLayout search;

    private EditText textSearch;

    private LinearLayout productSheet;

    private TabSlidingMenuHelper sm;

    /**
     * Last list delivered by the loader. onItemClick indexes it by grid position, so its order
     * must match the order in which the adapter received the items.
     */
    private List<CoopProduct> products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In this class only onLoadFinished closes this dialog, so every load must deliver a
        // result, even an empty one.
        AppHelper.showProgressDialog(this, "Attendere prego");

        setContentView(R.layout.tab_products);

        category = (CoopMenuItem) getIntent().getSerializableExtra("coopMenuItem");
        GridView gridview = (GridView) findViewById(R.id.tab_productsGridview);
        gridview.setOnItemClickListener(this);

        sm = new TabSlidingMenuHelper();
        
        textSearch = (EditText) findViewById(R.id.headerTextSearch);
		search = (LinearLayout) findViewById(R.id.headerItemSearch);
		search.setOnClickListener(this);
        
        // init is given this activity before load and getOpen are called on the helper.
        sm.init(this);
        sm.load();
        sm.getOpen();

        ombra = findViewById(R.id.tab_ombra);

        productsAdapter = new ProductsAdapter(this, R.layout.tab_product_grid_item);
        gridview.setAdapter(productsAdapter);

        CoopUser user = DataService.getInstance().getCoopUser();
        // The welcome box is shown and made clickable only when DataService has a user. Otherwise
        // utente stays null and the box keeps its layout visibility.
        if(user != null){
            String msg = getString(R.string.username);
            // Every "{0}" in the template becomes the user's name, taken as plain text.
            msg = msg.replace("{0}", user.name);
            TextView welcome = (TextView) findViewById(R.id.tab_username);
            TextView accedi = (TextView) findViewById(R.id.tab_visualizza_profilo);
            accedi.setText(R.string.visualizza_profilo);
            welcome.setText(msg);
            utente = (LinearLayout) findViewById(R.id.tab_welcome);
            utente.setOnClickListener(this);
            utente.setVisibility(View.VISIBLE);
        }

        // Id 0 with no arguments. If a loader with this id already exists, for example after a
        // rotation, LoaderManager reuses it and redelivers its result instead of calling
        // onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
        
        // The keyboard's search key triggers the same search as the header icon. Returning false
        // for other actions leaves them to the default handling.
        textSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					// Input that is empty or only whitespace just shows a toast and is consumed,
					// so no search screen opens.
					if(textSearch.getText().toString().trim().length()==0 ){
						Toast.makeText(TabProductsActivity.this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						return true;
					}
					else{
						// Builds a menu item with no urlId whose label carries the encoded query,
						// for example "pasta fresca" becomes "pasta+fresca". The search screen
						// reads only the label.
						CoopMenuItem ci = new CoopMenuItem();
						 ci.urlId = null;
							 ci.label = clear(textSearch.getText().toString().trim());
						 ci.hasWideIcon = false;
						 ci.hasArticles = true;
						 ci.children = null;
						 ci.allChildren = null;
						 ci.type = 0;
			             ci.res = 0;
			             
			             Intent intent = new Intent(TabProductsActivity.this, TabProductsActivitySearch.class);
							intent.putExtra("coopMenuItem", ci);
							startActivity(intent);
							
						Toast.makeText(TabProductsActivity.this, "Ricerca per "+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						return true;	
					}
			        } else
			        	
			        return false;
			}
		});
    }



    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	// The abSearch case below swaps this background, and it is set again each time the menu is
    	// created.
    	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
        getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
        return true;
    }

    /**
     * Trims the text and URL-encodes it with the platform default charset, so " latte & uova "
     * becomes "latte+%26+uova".
     */
    private String clear(String text) {
        return URLEncoder.encode(text.trim());
        
	}


	@Override
    public Loader<List<CoopProduct>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<List<CoopProduct>> loader = new WrappedAsyncTaskLoader<List<CoopProduct>>(this) {

            @Override
            public List<CoopProduct> loadInBackground() {
                // Starts empty so that a null category, a null result or a thrown error all yield
                // an empty list and never null, which the for-each in onLoadFinished needs.
                List<CoopProduct> l = new ArrayList<CoopProduct>(); 
                try {

                    if (category != null) {
                        getResources().getDrawable(R.drawable.img_not_found);
                        DataService ds = DataService.getInstance();
                        products = ds.viewChildren(getString(R.string.url_viewChildren), "uid",category.urlId);
                        if(products!=null)
                        	l=products;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // Any Throwable is caught and reported, and the empty list is still returned,
                    // so onLoadFinished runs and the dialog closes.
                    AppHelper.showError(getSupportFragmentManager(), ex);
                }
                return l;
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<CoopProduct>> loader, List<CoopProduct> data) {

        // Items are appended rather than replaced. The adapter is emptied only in onLoaderReset.
        // products is taken from the delivered data: a loader kept across a rotation wrote its
        // list into the activity that created it.
        products = data;
        for (CoopProduct product : data) {
            productsAdapter.add(product);
        }
        AppHelper.dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<List<CoopProduct>> loader) {
        // Called when the loader is reset, which empties the grid before any later load appends to
        // it.
        productsAdapter.clear();

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into products. This holds only while the adapter was filled
        // from that same list.
        CoopProduct p = products.get(position);
        Boolean fromProductAct = true; 
        // Products with hasPezzature open TabProductsSheetGrActivity, and all others open
        // TabProductsSheetActivity. Both get NO_HISTORY, so the sheet leaves the back stack once
        // the user navigates away from it.
        if (p.hasPezzature) {
        	Intent intent = new Intent(this, TabProductsSheetGrActivity.class);
            // A new intent has no flags, so this amounts to setting NO_HISTORY alone.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("product", p);
            intent.putExtra("fromProductAct", fromProductAct);  
            // ombra is made visible before the start here and after it in the other branch. Either
            // way onPostResume hides it on return.
            ombra.setVisibility(View.VISIBLE);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, TabProductsSheetActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("product", p);
            intent.putExtra("fromProductAct", fromProductAct);
            startActivity(intent);
            ombra.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only abSearch and the default case set a result. The handled cases for the private area,
		// the cart and exit return false.
		boolean b = false;
        switch (item.getItemId())
        {
        case R.id.showPrivateAreaItem :
            CoopUser user = DataService.getInstance().getCoopUser();
            if(user !=  null){
                Log.i("[EXAMPLECO TEST] TABPRIVATEAREA ","CLICK AREA");
                Intent intent = new Intent(this, TabPrivateAreaActivity.class);
                startActivity(intent);
            }else{
               Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.showCartItem :
        	Intent intent = new Intent(this, TabCartActivity.class);
        	// setFlags ORs in the current flags, so CLEAR_TOP survives. Plain setFlags(NO_HISTORY)
        	// would drop it.
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);	
    		startActivity(intent);
            break;
        case R.id.exitMenuItem :
            AppHelper.killApp(this);
            break;
        case R.id.abSearch:
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));

            b = true;
        	break;
        default:
            b = super.onOptionsItemSelected(item);
        }
        return b;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_welcome:
			Intent intent = new Intent(this, TabPrivateAreaActivity.class);
			startActivity(intent);
			break;
		
		// Same check and same search item as the keyboard listener, but there is no event to
		// consume.
		case R.id.headerItemSearch:
			Log.i("[EXAMPLECO TEST] TAB DRIVE", "CLICK SEARCH");
			if(textSearch.getText().toString().trim().length()==0 ){
				Toast.makeText(this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
			}
			else{
				CoopMenuItem ci = new CoopMenuItem();
				 ci.urlId = null;
					 ci.label = clear(textSearch.getText().toString().trim());
				 ci.hasWideIcon = false;
				 ci.hasArticles = true;
				 ci.children = null;
				 ci.allChildren = null;
				 ci.type = 0;
	             ci.res = 0;
	             
	             intent = new Intent(this, TabProductsActivitySearch.class);
					intent.putExtra("coopMenuItem", ci);
					startActivity(intent);
					
				Toast.makeText(this, "Ricerca per "+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
			}
			break;
        default:
            break;
		}
		
	}

	@Override
	protected void onPostResume() {
        super.onPostResume();
        // Runs on every return to the front, including the first resume, and hides the shadow that
        // was shown when a sheet opened.
        ombra.setVisibility(View.GONE);
	}
         
}
