/*
 * Shows a landscape grid of home-delivery menu categories and lets the user search products, open
 * the cart or open the private area. A loader fetches the categories in the background. It uses
 * the group endpoint when the logged-in user has a group. Otherwise it uses the address from the
 * intent extras, or the address saved in DataService when no extra is given. The results are
 * pushed into the shared MenuAdapter. The progress dialog opened in onCreate is dismissed only in
 * onLoadFinished, so every load must reach that callback.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.actionbarsherlock.view.MenuInflater;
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

/**
 * Acts as its own loader callback, grid item listener and header click listener, so each handler
 * below must check which view or item fired.
 */
public class TabHomeDeliveryActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopMenuItem>>, AdapterView.OnItemClickListener, View.OnClickListener {

        // Test per sliding menu
        private SlidingMenuHelper sm = new SlidingMenuHelper();

        /**
         * Header cart button; clicking it opens the cart screen.
         */
        private LinearLayout itemCartHeader;
        /**
         * Welcome panel; it is set and given a listener only when a user is logged in.
         */
        private LinearLayout utente;
        private EditText textSearch;
        private LinearLayout search;
        /**
         * Grid adapter shared by loadMenu, which appends to it, and onLoaderReset, which empties
         * it.
         */
        MenuAdapter ma;
        private GridView gridview;
        /**
         * Last list delivered by the loader; it stays null until the first onLoadFinished.
         */
        private List<CoopMenuItem> coopItems;

        /**
         * Appends each item of coopItems to the adapter in list order, without clearing the
         * adapter first; a null list adds nothing.
         */
        private void loadMenu() {
            if (coopItems != null) {
                for (CoopMenuItem item : coopItems) {
                    ma.add(item);
                }
            }

        }

        /**
         * Opens the progress dialog before the layout is set, wires the header and grid, then
         * starts loader 0, whose onLoadFinished fills the grid and closes the dialog.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            // Set orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Show progress
            AppHelper.showProgressDialog(this, "Attendere prego");

            // Set layout
            setContentView(R.layout.tab_drive_menu);

            // Init gridview
            gridview = (GridView) findViewById(R.id.TabDriveMenuGridview);
            gridview.setOnItemClickListener(this);

            // Set header elements listeners
            textSearch = (EditText)findViewById(R.id.headerTextSearch);
            search = (LinearLayout)findViewById(R.id.headerItemSearch);
            search.setOnClickListener(this);

            itemCartHeader = (LinearLayout)findViewById(R.id.headerItemCart);
            itemCartHeader.setOnClickListener(this);

            // Init data
            ma = new MenuAdapter(this, R.layout.tab_menu_grid_item, R.id.TabMenuGridItem,
                    R.id.TabMenuTextItem, getString(R.string.url_img_cat), ".png");
            // Only a logged-in user gets a filled welcome text, a clickable welcome panel and a
            // visible panel; otherwise these views stay as the layout declares them.
            CoopUser user = DataService.getInstance().getCoopUser();

            if (user != null) {
                Log.i("ANOKI TEST", "utente presente");
                // Se è l'utente è loggato (presente l'oggetto user) recupero gli elementi di testo da inserire nella welcome page
                String msg = getString(R.string.username);
                // Every literal "{0}" in the template is replaced by the user's name, taken as
                // plain text.
                msg = msg.replace("{0}", user.name);
                TextView welcome = (TextView)findViewById(R.id.tab_username);
                TextView area_private = (TextView)findViewById(R.id.tab_visualizza_profilo);
                area_private.setText(R.string.visualizza_profilo);
                welcome.setText(msg);

                // Set listener per la welcome page menu principale
                utente = (LinearLayout)findViewById(R.id.tab_welcome);
                utente.setOnClickListener(this);
                utente.setVisibility(View.VISIBLE);
            }

            gridview.setAdapter(ma);
            // If a loader with id 0 already exists for this activity, the loader manager reuses it
            // instead of creating a new one.
            this.getSupportLoaderManager().initLoader(0, null, this);

            // Adds nothing unless coopItems is already set; on a fresh create the grid is filled
            // from onLoadFinished.
            loadMenu();

            // Test sliding menu (LOAD dati per costruire il menù)
            sm.init(this);
            // The sliding menu loads once here and again after the loader finishes.
            sm.load();

            // Controllo sulla tastiera all'inserimento ricerca
            textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    CoopMenuItem ci;
                    boolean handled = false;
                    // Only the keyboard's search action is consumed; any other action returns
                    // false, so the default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Blank or whitespace-only input only shows a prompt toast; because the
                        // trimmed text is empty, the toast reads the prompt followed by "...".
                        if (textSearch.getText().toString().trim().length() == 0) {
                            Toast.makeText(TabHomeDeliveryActivity.this, "Inserire nome prodotto" +textSearch.getText().toString().trim() +"...", Toast.LENGTH_SHORT).show();
                        } else {
                            // Builds a search pseudo-item with no URL id, no children and articles
                            // enabled; its label is the form-encoded query, for example "pasta
                            // fresca" becomes "pasta+fresca".
                            ci = new CoopMenuItem();
                            ci.urlId = null;
                            ci.label = clear(textSearch.getText().toString().trim());
                            ci.hasWideIcon = false;
                            ci.hasArticles = true;
                            ci.children = null;
                            ci.allChildren = null;
                            ci.type = 0;
                            ci.res=0;
                            Intent intent = new Intent(TabHomeDeliveryActivity.this, TabProductsActivitySearch.class);
                            intent.putExtra("coopMenuItem", ci);
                            startActivity(intent);
                            Toast.makeText(TabHomeDeliveryActivity.this, "Ricerca per " +textSearch.getText().toString().trim() +"...", Toast.LENGTH_SHORT).show();
                        }
                        handled = true;
                    }

                    return handled;
                }
           });
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Resets the action bar to the tablet header each time the options menu is created;
            // the abSearch item swaps it for another background.
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.exit_menu, menu);
            return true;
        }

        /**
         * Returns true for null or a zero-length string; a string of spaces such as "  " counts as
         * present.
         */
        public boolean isnull(String v) {
            if (v == null || v.length() == 0) {
                return true;
            }

            return false;
        }

        @Override
        public Loader<List<CoopMenuItem>> onCreateLoader(int id, Bundle args) {
            // loadInBackground runs off the UI thread. Every path assigns l, so onLoadFinished
            // never receives null from this loader.
            return new WrappedAsyncTaskLoader<List<CoopMenuItem>>(this){

               @Override
               public List<CoopMenuItem> loadInBackground() {
                  List<CoopMenuItem> l;

                  try {
                     DataService ds = DataService.getInstance();

                     String shop_id, zip_code, city, street;

                     shop_id = null;
                     zip_code = getIntent().getStringExtra("_zip_code");
                     city = getIntent().getStringExtra("_city");
                     street = getIntent().getStringExtra("_street");

                     // Falls back to the stored address only when all three extras are null or
                     // empty. For example, if only "_zip_code" is given, city and street stay null
                     // and the address branch below yields an empty list.
                     if (isnull(zip_code) && isnull(city) && isnull(street)) {
                        zip_code = ds.getZipCode();
                        city = ds.getCity();
                        street = ds.getStreet();
                     }

                     Bundle extras = getIntent().getExtras();
                     if (extras != null) shop_id = extras.getString("SHOP_ID");
                     CoopUser user = ds.getCoopUser();
                     // A user with a non-empty group always goes to the group endpoint with the
                     // shop id, and the address is ignored.
                     if (user != null && user.group != null && !user.group.equals("")) {
                        l = ds.setGroup(getString(R.string.url_setGroup), shop_id);
                     } else {
                        // The address is stored back into DataService only after getAddress
                        // returns, so a later load without extras can fall back to it; if
                        // getAddress throws, nothing is stored.
                        if (zip_code != null && city != null && street != null) {
                            l = ds.getAddress(getString(R.string.url_homeDelivery), shop_id, zip_code, city, street);
                            ds.setZipCode(zip_code);
                            ds.setCity(city);
                            ds.setStreet(street);
                        } else {
                           l = new ArrayList<CoopMenuItem>();
                        }
                     }
                  } catch (Throwable ex){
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
            // Keeps the delivered list and appends it to the adapter; an empty list leaves the
            // grid unchanged.
            coopItems = data;
            loadMenu();
            // Test sliding menu
            sm.load();

            // Disable progress dialog
            AppHelper.dismissProgressDialog();
        }

        @Override
        public void onLoaderReset(Loader<List<CoopMenuItem>> arg0) {
            // Empties the adapter but keeps coopItems.
            ma.clear();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks from views other than the grid are ignored. The grid position is handed to
            // the sliding menu, which matches the order in which loadMenu added the items.
            if (parent == gridview) {
                sm.openFromHome(position);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
           // Starts as true, so the home item is reported as handled with no action. The exit,
           // private-area and cart items act and then return false. abSearch returns true, and
           // other items go to the superclass.
           boolean done = true;
           switch (item.getItemId()) {
                case android.R.id.home:
                    break;

                case R.id.exitMenuItem:
                   AppHelper.killApp(this);
                   done = false;
                   break;

                // The private area opens only when DataService holds a user; otherwise a login
                // prompt toast is shown.
                case R.id.showPrivateAreaItem:
                   // Check user
                   CoopUser user = DataService.getInstance().getCoopUser();

                   // Avvio activity che visualizza l'area personale
                    if (user != null) {
                        Intent intent = new Intent(TabHomeDeliveryActivity.this, TabPrivateAreaActivity.class);
                        startActivity(intent);
                    } else {
                        // toast per avvertire
                        Toast.makeText(TabHomeDeliveryActivity.this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
                    }
                    done = false;
                    break;

                case R.id.showCartItem:
                    // Avvio activity che visualizza i carrelli
                    Intent intentCart = new Intent(this, TabCartActivity.class);
                    // CLEAR_TOP closes any activities above an existing cart activity in the task.
                    // OR-ing NO_HISTORY into the current flags keeps CLEAR_TOP set, and the cart
                    // is not kept in history once the user leaves it.
                    intentCart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentCart.setFlags(intentCart.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intentCart);
                    done = false;
                    break;

                case R.id.abSearch:
                    //ABILITARE LO SFONDO
                    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
                    done = true;
                    break;


                default:
                   done = super.onOptionsItemSelected(item);
           }

           return done;
        }

        // Listener click header
        @Override
        public void onClick(View v) {
            // Shared by the welcome panel, the header cart button and the header search button,
            // told apart by view id.
            Intent intent;
            switch(v.getId()) {
                case R.id.tab_welcome:
                    intent = new Intent(TabHomeDeliveryActivity.this, TabPrivateAreaActivity.class);
                    startActivity(intent);
                    break;
                case R.id.headerItemCart:
                    // Visualizza carrelli
                    Log.i("[ANOKI TEST]", "TEST CLICK SLIDING");
                    Intent intentCart = new Intent(this, TabCartActivity.class);
                    intentCart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentCart.setFlags(intentCart.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intentCart);
                    break;
                // Same flow as the keyboard search action: blank input shows a prompt toast;
                // otherwise a search pseudo-item with the encoded query opens the search activity.
                case R.id.headerItemSearch:
                    // Visualizza ricerca
                    Log.i("[ANOKI TEST] TAB DRIVE", "CLICK SEARCH");
                    CoopMenuItem ci;
                    if (textSearch.getText().toString().trim().length() == 0) {
                        Toast.makeText(TabHomeDeliveryActivity.this, "Inserire nome prodotto" +textSearch.getText().toString().trim() +"...", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("[ANOKI TEST] TAB DRIVE", "CLICK SEARCH");
                        ci = new CoopMenuItem();
                        ci.urlId = null;
                        ci.label = clear(textSearch.getText().toString().trim());
                        ci.hasWideIcon = false;
                        ci.hasArticles = true;
                        ci.children = null;
                        ci.allChildren = null;
                        ci.type = 0;
                        ci.res = 0;
                        intent = new Intent(TabHomeDeliveryActivity.this, TabProductsActivitySearch.class);
                        intent.putExtra("coopMenuItem", ci);
                        startActivity(intent);
                        Toast.makeText(TabHomeDeliveryActivity.this, "Ricerca per " + textSearch.getText().toString().trim() + "...", Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }

        // Pulizia spazi e codifica per URL
        private String clear(String text){

            // Form-encodes the text with the platform default charset, so spaces become "+" and
            // reserved characters become %XX escapes.
            return URLEncoder.encode(text.trim());
        }

        @Override
        public void onBackPressed() {
            // Only delegates to the default back handling.
            super.onBackPressed();
        }

}
