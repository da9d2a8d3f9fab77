/*
 * Shows the logged-in user's saved shopping lists, lets a list be loaded into the shopping cart,
 * and handles logout. onCreate reads the user from the DataService singleton and finishes with an
 * error dialog if nobody is logged in. Otherwise it starts loader 0, whose background load calls
 * AppHelper.getLists. onLoadFinished fills the adapter and then starts getPunti, which shows a
 * points text when there is any. A click on a non-empty list runs ListToCartTask, which empties
 * the cart, adds each product of the list and opens CartActivity. The footer's logout button runs
 * LogoutTask, which clears the stored preferences and returns to WelcomeActivity.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.ListAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.model.DataService;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;

import renriza.coop.R;

/**
 * <code>PrivateAreaActivity</code> is the private area of the user,
 * where the list of the user is shown
 * and is possible logout
 *
 */
public class PrivateAreaActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopList>>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Rows of the list view. It is created only when a user is logged in, appended to by
     * onLoadFinished and emptied by onLoaderReset.
     */
    private ListAdapter la;

    /**
     * Footer button that onClick compares by identity to decide whether a click means logout.
     */
    private ImageButton logout;

    /**
     * Holds the task started by the latest list click. Both tasks' onCancelled and LogoutTask's
     * onPostExecute set it back to null.
     */
    private ListToCartTask task = null;

    /**
     * Sliding menu support, set up and loaded with this activity at the end of onCreate.
     */
    private SlidingMenuHelper sm = new SlidingMenuHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.private_area);

        // A null user means nobody is logged in, and the activity then closes instead of loading
        // lists.
        CoopUser user = DataService.getInstance().getCoopUser();

        // Both views are inflated before the branch because the footer's buttons are looked up in
        // either case.
        View header = this.getLayoutInflater().inflate(R.layout.private_area_header, null);
        View footer = this.getLayoutInflater().inflate(R.layout.private_area_footer, null);

        if (user == null) {
            AppHelper.showDialog(
                    this.getSupportFragmentManager(), R.string.error, R.string.no_logged);
            // finish only asks for the activity to close, so onCreate still runs the footer setup
            // below.
            this.finish();
        } else {

            String msg = this.getString(R.string.private_area_welcome);

            // The braces are escaped because replaceAll takes a regular expression; this fills the
            // {0} placeholder with the user's name, quoted so that a $ or \ in it is taken as is.
            msg = msg.replaceAll("\\{0\\}", Matcher.quoteReplacement(user.name));

            TextView welcome = (TextView) header.findViewById(R.id.private_area_welcome);
            TextView listeLbl = (TextView) header.findViewById(R.id.private_area_lists);

            welcome.setText(msg);

            AppHelper.showProgressDialog(this, "Caricamento liste, attendere prego");

            la = new ListAdapter(this);

            ListView lv = (ListView) this.findViewById(R.id.privareaList);

            lv.setOnItemClickListener(this);

            // Loader 0 takes no arguments. Its result arrives in onLoadFinished, which fills the
            // adapter created just above.
            this.getSupportLoaderManager().initLoader(0, null, this);

            listeLbl.setVisibility(View.VISIBLE);

            // Header and footer are added before setAdapter, which older ListView versions require
            // for extra views.
            lv.addHeaderView(header);
            lv.addFooterView(footer);

            lv.setAdapter(la);

            AppHelper.dismissProgressDialog();
        }

        ImageButton menuBtn = (ImageButton) footer.findViewById(R.id.title_btn_slide);

        if (menuBtn != null) {
            // The menu button is shown only once a shop has been selected. INVISIBLE still keeps
            // its space in the layout.
            menuBtn.setVisibility((!DataService.getInstance().isShopSelected()) ? View.INVISIBLE : View.VISIBLE);
        }

        logout = (ImageButton) footer.findViewById(R.id.logoutBtn);

        logout.setOnClickListener(this);

        sm.init(this);
        sm.load();
    }

    @Override
    public void onClick(View v) {
        // The search view also sends its clicks here, but only the logout button leads to any
        // action.
        if (v == logout) {
            LogoutTask task = new LogoutTask();
            task.execute((Void) null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has a header and a footer view, whose rows hold no list
        CoopList ls = (CoopList) parent.getItemAtPosition(position);

        if (ls == null) {
            return;
        }

        // numProducts is a string. For example, "3" loads the list into the cart and "0" shows a
        // notice, while text that is not a number makes parseInt throw.
        if (Integer.parseInt(ls.numProducts) > 0) {

            AppHelper.showProgressDialog(this, "Attendere prego");

            // Tints the clicked row while its products are copied to the cart.
            view.setBackgroundColor(Color.rgb(239, 223, 197));

            task = new ListToCartTask(ls);
            task.execute((Void) null);

        } else {
            AppHelper.showDialog(this.getSupportFragmentManager(), R.string.attention, "Non è possibile visualizzare una lista vuota");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenuInflater = getSupportMenuInflater();

        mMenuInflater.inflate(R.menu.action_view, menu);

        MenuItem menuItem = menu.findItem(R.id.abSearch);

        // Expanding the search action switches the action bar background, and collapsing it
        // restores the header background.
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

        mSearchView.setOnClickListener(this);

        // The exit menu is inflated into the same menu, so its items follow the search item.
        mMenuInflater.inflate(R.menu.exit_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three items handled here leave rc false. Any other item is passed to the superclass.
        boolean rc = false;

        if (item.getItemId() == R.id.exitMenuItem) {

            AppHelper.killApp(this);

        } else if (item.getItemId() == R.id.showCartItem) {

            AppHelper.showCart(this);

        } else if (item.getItemId() == R.id.showPrivateAreaItem) {

            AppHelper.showPrivateArea(this);

        } else {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    @Override
    public Loader<List<CoopList>> onCreateLoader(int i, Bundle bundle) {
        return new WrappedAsyncTaskLoader<List<CoopList>>(this) {
            @Override
            public List<CoopList> loadInBackground() {
                // Runs on a background thread. Its result, possibly null, is handed to
                // onLoadFinished.
                return AppHelper.getLists(PrivateAreaActivity.this);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<CoopList>> listLoader, List<CoopList> ls) {

        // A null result leaves the adapter as it is. Lists are appended in the order they were
        // returned.
        if (ls != null) {

            for (int j = 0; j < ls.size(); j++) {

                la.add(ls.get(j));
            }
        }

        AppHelper.dismissProgressDialog();

        // Points are fetched only after the lists have arrived, so the view they update already
        // exists.
        new getPunti().execute();
    }

    @Override
    public void onLoaderReset(Loader<List<CoopList>> listLoader) {
        // Empties the adapter when the loader's data is discarded, so rows never point to data
        // that is gone.
        la.clear();
    }

    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                DataService ds = DataService.getInstance();

                // Calls the logout URL on the server, then clears the "tel" and "login" preference
                // files. Any exception skips the rest and returns false.
                ds.logout(PrivateAreaActivity.this.getString(R.string.url_logout));

                AppHelper.clearTelecom(PrivateAreaActivity.this.getSharedPreferences("tel", MODE_PRIVATE));
                AppHelper.clearLogin(PrivateAreaActivity.this.getSharedPreferences("login", MODE_PRIVATE));

            } catch (Exception ex) {
                ex.printStackTrace();

                AppHelper.showError(PrivateAreaActivity.this.getSupportFragmentManager(), ex);

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            task = null;

            // Only on success does it open WelcomeActivity and finish this one. On failure the
            // user stays in this activity.
            if (success) {
                Intent intent = new Intent(PrivateAreaActivity.this, WelcomeActivity.class);

                startActivity(intent);

                PrivateAreaActivity.this.finish();
            }
        }

        @Override
        protected void onCancelled() {
            task = null;
        }
    }

    public class ListToCartTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The list the user clicked, whose products are copied into the cart.
         */
        private CoopList list;

        public ListToCartTask(CoopList list) {
            this.list = list;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Fetches the list's products by its id before touching the cart, so a failed
                // fetch leaves the current cart unchanged.
                List<CoopProduct> products =
                        DataService.getInstance().getLista(PrivateAreaActivity.this.getString(R.string.url_showUserList), list.id);

                // The cart is emptied first, so afterwards it holds only this list's products,
                // each with quantity 1.
                DataService.getInstance().deleteShoppingCart(PrivateAreaActivity.this.getString(R.string.url_deleteShoppingCart));

                try {
                    for (CoopProduct p : products) {
                        DataService.getInstance().addToShoppingCart(PrivateAreaActivity.this.getString(R.string.url_addToShoppingCart), 1, p);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();

                    AppHelper.showError(PrivateAreaActivity.this.getSupportFragmentManager(), th);

                    // A failure while adding returns null rather than false, and the cart keeps
                    // whatever was added before the failure; onPostExecute ignores the result
                    // and dismisses the progress dialog either way.
                    return null;
                }

                //Cart
                Intent intent = new Intent(PrivateAreaActivity.this, CartActivity.class);

                // The cart opens only when the fetch, the delete and every add have succeeded.
                startActivity(intent);

                AppHelper.dismissProgressDialog();

            } catch (Exception e) {
                e.printStackTrace();

                AppHelper.showError(PrivateAreaActivity.this.getSupportFragmentManager(), e);

                // Returns false when the fetch or the cart delete fails. The add loop has its own
                // catch above.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A failure leaves the dialog shown on click open: it is dismissed here.
            AppHelper.dismissProgressDialog();
        }

        @Override
        protected void onCancelled() {
            task = null;
        }
    }

    /**
     * Fetches the strings for the promotional points balance and shows them in the points view.
     */
    private class getPunti extends AsyncTask<URL, Integer, List<String>> {

        @Override
        protected List<String> doInBackground(URL... urls) {
            // Stays null when the fetch throws, and onPostExecute then leaves the view unchanged.
            List<String> puntiPromo = null;

            try {
                puntiPromo = AppHelper.getPunti(PrivateAreaActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return puntiPromo;
        }

        @Override
        protected void onProgressUpdate(Integer... masterUpProgress) {

        }

        @Override
        protected void onPostExecute(List<String> result) {
            CustomTextView customTV = (CustomTextView) findViewById(R.id.puntiPromotv);
            // The view is made visible only when at least one string came back. The strings and 18
            // are passed to SetupTextViewsSaldoPunti as they are.
            if (result != null && result.size() > 0) {
                customTV.setVisibility(View.VISIBLE);
                customTV.SetupTextViewsSaldoPunti(result, 18);
            }
        }

    }

}
