/*
 * Shows a category grid for a chosen shop and offers product search from the action bar. onCreate
 * attaches a MenuAdapter to the grid, starts loader 0 and initializes the sliding menu helper. The
 * loader sends the "SHOP_ID" extra to setShopForCoopDrive and falls back to an empty list on
 * error. onLoadFinished stores the list, adds it to the adapter, reloads the sliding menu and
 * dismisses any progress dialog. Tapping a cell opens it through the sliding menu by position. A
 * submitted search builds a CoopMenuItem and starts the tablet or phone search activity.
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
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
import com.renriza.coopshop.tablet.TabProductsActivitySearch;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class DriveMenuActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopMenuItem>>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener{

    private SlidingMenuHelper sm = new SlidingMenuHelper();
    /**
     * Null until the loader delivers, so loadMenu adds nothing before then.
     */
    private List<CoopMenuItem> coopItems;
    private GridView gridview;

    MenuAdapter ma; //del menù

    /**
     * Appends each item to the adapter without clearing it first. onLoaderReset is the only place
     * that empties the adapter.
     */
    private void loadMenu(){
        if(coopItems != null){
            for(CoopMenuItem item: coopItems){
                ma.add(item);
            }
        }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.drive_menu);

        gridview = (GridView)findViewById(R.id.driveMenuGridview);
        gridview.setOnItemClickListener(this);

        ma = new MenuAdapter(this, R.layout.menu_grid_item, R.id.menuGridItem, R.id.menuTextItem, getString(R.string.url_img_cat), ".png");
        gridview.setAdapter(ma);

        // Loader id 0. On recreation an existing loader is reused and its last result is delivered
        // to onLoadFinished again.
        getSupportLoaderManager().initLoader(0, null, this);

        // On a fresh start coopItems is still null, so this adds nothing and the grid fills in
        // later, in onLoadFinished.
        loadMenu();

        sm.init(this);
        sm.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.action_view, menu);

        com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.abSearch);
        menuItem.setOnActionExpandListener(new com.actionbarsherlock.view.MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item) {
                // The header background changes as the search view expands or collapses. Returning
                // true lets the change proceed.
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item) {
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
                return true; // Return true to expand action view
            }
        });

        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.menu_background));
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

        //Enable search widget
        SearchView mSearchView = (SearchView) menu.findItem(R.id.abSearch).getActionView();
        mSearchView.setOnQueryTextListener(this);

        // Inflated into the same menu after action_view, so the search item and the exit-menu
        // items show together.
        getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
        return true;
    }

    @Override
    public Loader<List<CoopMenuItem>> onCreateLoader(int loaderId, Bundle args) {
        return new WrappedAsyncTaskLoader<List<CoopMenuItem>>(this) {
            @Override
            public List<CoopMenuItem> loadInBackground() {

                List<CoopMenuItem> items = null;
                String shop_id = null;

                // Without extras, shop_id stays null and is passed to the service as null.
                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                    shop_id = extras.getString("SHOP_ID");
                }

                try{
                    DataService ds = DataService.getInstance();
                    items = ds.setShopForCoopDrive(getString(R.string.url_setShopForCoopDrive), shop_id);

                }catch (Throwable ex){
                    ex.printStackTrace();
                    // On failure the loader returns an empty list, so onLoadFinished adds nothing
                    // to the grid.
                    items = new ArrayList<CoopMenuItem>();
                    AppHelper.showError(getSupportFragmentManager(), ex);
                }

                return items;
            }
        };

    }

    @Override
    public void onLoadFinished(Loader<List<CoopMenuItem>> loader, List<CoopMenuItem> data) {
        coopItems = data;
        loadMenu();
        // The sliding menu is reloaded after the items arrive, so it reflects the loaded
        // categories.
        sm.load();

        AppHelper.dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<List<CoopMenuItem>> loader) {
        // Empties the grid when the loader's data is reset.
        ma.clear();
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Only clicks on the category grid are forwarded, using the cell position.
        if(l==gridview){
            sm.openFromHome(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so home and search report the event as handled. The items that open other
        // screens set it to false.
        boolean changeCollapsedState = true;
        switch (item.getItemId()){
            case android.R.id.home:
                break;
            case R.id.abSearch:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
                break;
            case R.id.showPrivateAreaItem:
                changeCollapsedState = false;
                AppHelper.showPrivateArea(this);
                break;
            case R.id.showCartItem:
                changeCollapsedState = false;
                AppHelper.showCart(this);
                break;
            case R.id.exitMenuItem:
                changeCollapsedState = false;
                AppHelper.killApp(this);
                break;
            default:
                changeCollapsedState = super.onOptionsItemSelected(item);
        }

        return changeCollapsedState;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing does nothing; only a submitted query starts a search.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // A search-only item with no urlId or children. Its label carries the encoded query, and
        // hasArticles marks it as listing products.
        CoopMenuItem ci = new CoopMenuItem();
        ci.urlId = null;
        ci.label = clear(s);
        ci.hasWideIcon = false;
        ci.hasArticles = true;
        ci.children = null;
        ci.allChildren = null;
        ci.type = 0;
        ci.res = 0;

        TelephonyManager tm = (TelephonyManager) (getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        int phoneType = tm.getPhoneType();
        // The same tablet test as other screens chooses the tablet or phone search activity.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE){
            // sono in tablet
            Intent intent = new Intent(DriveMenuActivity.this, TabProductsActivitySearch.class);
            intent.putExtra("coopMenuItem", ci);
            startActivity(intent);

            Toast.makeText(this, "Ricerca per " + s + "...", Toast.LENGTH_SHORT).show();
        }
        else{
            // sono in smartphone
            Intent intent = new Intent(this, ProductsActivitySearch.class);
            intent.putExtra("coopMenuItem", ci);
            startActivity(intent);

            Toast.makeText(this, "Ricerca per " + s + "...", Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    private String clear(String text) {
        // Trims, then form-encodes the text with the platform default charset. For example, "
        // latte fresco " becomes "latte+fresco".
        return URLEncoder.encode(text.trim());
    }
}
