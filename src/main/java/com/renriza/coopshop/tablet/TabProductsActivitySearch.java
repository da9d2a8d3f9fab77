/*
 * Shows the search results for a query carried in the label of the "coopMenuItem" extra and lets
 * the user open a product sheet or run a new search. onCreate wires the grid, the search header,
 * the sliding menu and the optional welcome box, then starts loader 0. That loader sends the label
 * to DataService.viewChildrenSearch, and onLoadFinished appends the results and closes the
 * progress dialog. A new search from here starts another instance of this same activity with a
 * fresh item, so each query lives in its own activity on the back stack.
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

public class TabProductsActivitySearch extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopProduct>>, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Only the label is read, and it arrives already URL-encoded by the caller's clear. A null
     * value gives an empty result list.
     */
    private CoopMenuItem category;

    private ProductsAdapter productsAdapter;

    public View ombra;

    private LinearLayout utente;
    
    private LinearLayout search;

    /**
     * Created when the field is initialised. onCreate calls init and load, but unlike the category
     * screen it does not call getOpen.
     */
    private TabSlidingMenuHelper sm = new TabSlidingMenuHelper();

    /**
     * The list most recently delivered to onLoadFinished, indexed by grid position in onItemClick.
     */
    private List<CoopProduct> products;

    private EditText textSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is closed only in onLoadFinished, which every load reaches because
        // loadInBackground never throws.
        AppHelper.showProgressDialog(this, "Attendere prego");

        setContentView(R.layout.tab_products);

        category = (CoopMenuItem) getIntent().getSerializableExtra("coopMenuItem");

        GridView gridview = (GridView) findViewById(R.id.tab_productsGridview);
        gridview.setOnItemClickListener(this);
		textSearch = (EditText) findViewById(R.id.headerTextSearch);
		search = (LinearLayout) findViewById(R.id.headerItemSearch);
		search.setOnClickListener(this);

        productsAdapter = new ProductsAdapter(this, R.layout.tab_product_grid_item);
        gridview.setAdapter(productsAdapter);

        sm.init(this);
        sm.load();
        ombra = findViewById(R.id.tab_ombra);

        CoopUser user = DataService.getInstance().getCoopUser();

        // The greeting and the private area shortcut appear only when DataService has a user.
        if(user != null) {
            Log.i("EXAMPLECO TEST", "utente presente");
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

        // A loader kept across a rotation is reused and its result redelivered, so the search is
        // not run again.
        getSupportLoaderManager().initLoader(0, null, this);
        
        textSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				// Whitespace-only input shows a toast and is consumed. Any other action than
				// search returns false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					if(textSearch.getText().toString().trim().length()==0 ){
						Toast.makeText(TabProductsActivitySearch.this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						return true;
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
			             
			             // Opens a new instance of this activity for the new query, and the
			             // current results stay on the back stack beneath it.
			             Intent intent = new Intent(TabProductsActivitySearch.this, TabProductsActivitySearch.class);
							intent.putExtra("coopMenuItem", ci);
							startActivity(intent);
							
						Toast.makeText(TabProductsActivitySearch.this, "Ricerca per "+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();
						return true;	
					}
			        } else
			        	
			        return false;
			}
		});
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	// The action bar background is reset each time the menu is created.
    	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
        getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
        return true;
    }

    @Override
    public Loader<List<CoopProduct>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<List<CoopProduct>> loader = new WrappedAsyncTaskLoader<List<CoopProduct>>(this) {

            @Override
            public List<CoopProduct> loadInBackground() {
                // Empty default, so a null category, a null result or a caught error still deliver
                // a list rather than null.
                List<CoopProduct> l = new ArrayList<CoopProduct>(); 
                try {

                    if (category != null) {
                        getResources().getDrawable(R.drawable.img_not_found);
                        DataService ds = DataService.getInstance();
                        // label was already URL-encoded by clear, so it is passed on unchanged.
                        products = ds.viewChildrenSearch(getString(R.string.url_searchArticles), "uid",category.label);
                        if(products!=null)
                        	l=products;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // Errors of any kind are reported and then the empty list is returned.
                    AppHelper.showError(getSupportFragmentManager(), ex);
                }
                return l;
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<CoopProduct>> loader, List<CoopProduct> data) {

        // Results are appended. The adapter is emptied only in onLoaderReset. products is kept
        // for onItemClick from the delivered data: a loader kept across a rotation wrote its list
        // into the activity that created it.
        products = data;
        for (CoopProduct product : data) {
            productsAdapter.add(product);
        }
        AppHelper.dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<List<CoopProduct>> loader) {
        // Empties the grid when the loader is reset, because loads only ever append.
        productsAdapter.clear();

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CoopProduct p = products.get(position);
        // No fromProductAct extra is sent from this screen, only the product. The hasPezzature
        // flag picks between the two sheet activities.
        if (p.hasPezzature) {
        	Log.i("[EXAMPLECO TEST]", "Tablet");
            Intent intent = new Intent(this, TabProductsSheetGrActivity.class);
            // The fresh intent has no flags, so only NO_HISTORY ends up set and the sheet is
            // dropped once the user leaves it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("product", p);
            ombra.setVisibility(View.VISIBLE);
            startActivity(intent);
        } else {
        	Log.i("[EXAMPLECO TEST]", "Tablet");
            Intent intent = new Intent(this, TabProductsSheetActivity.class);

            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("product", p);
            ombra.setVisibility(View.VISIBLE);
            startActivity(intent);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;

		switch (item.getItemId()) {
		// The home button is consumed with no action.
		case android.R.id.home:
			b = true;
			break;

		case R.id.showPrivateAreaItem:
			CoopUser user = DataService.getInstance().getCoopUser();
			if (user != null) {
				Intent intent = new Intent(this, TabPrivateAreaActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
			}
			break;
        case R.id.showCartItem :
        	Intent guiding = new Intent(this, TabCartActivity.class);
          	// OR-ing in getFlags keeps CLEAR_TOP while NO_HISTORY is added.
          	guiding.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          	guiding.setFlags(guiding.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
    			startActivity(guiding);
            break;
		case R.id.exitMenuItem:
			AppHelper.killApp(this);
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
	             
	             // Reuses the intent variable from the tab_welcome case and starts another search
	             // screen, as the keyboard listener does.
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
        // Hides the shadow shown in onItemClick when the sheet closes and this screen resumes. It
        // also runs on the first resume.
        ombra.setVisibility(View.GONE);
	}
	/**
	 * Same encoding as the category screen: the text is trimmed and then URL-encoded with the
	 * default charset, so "olio extra" becomes "olio+extra".
	 */
	private String clear(String text) {
        return URLEncoder.encode(text.trim());
        
	}

}
