/*
 * Private area for a logged-in user. It shows a welcome text, a label for the current shop and,
 * when a shop is selected, the user's saved lists loaded through loader 0. When that load
 * finishes, the list adapter is filled, the progress dialog closes and getPunti fetches the points
 * balance to show. Tapping a list that has products runs ListToCartTask, which adds the list to
 * the shopping cart and opens the cart screen. The logout button runs LogoutTask, which logs out,
 * clears the saved "tel" and "login" preferences and returns to the welcome screen.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renriza.coopshop.adapters.ListAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.model.DataService;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import renriza.coop.R;

/**
 * Acts as its own loader callback, header click listener and list item listener.
 */
public class TabPrivateAreaActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<CoopList>>, View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView cambiaNegozio;
    private LinearLayout utente;
    private EditText textSearch;
    private LinearLayout search;
    private LinearLayout logout;
    /**
     * Created only when a shop is selected; it stays null otherwise, and no lists load in that
     * case.
     */
    private ListAdapter la;

    /**
     * Holds the running ListToCartTask; both tasks set it back to null when they end or are
     * cancelled.
     */
    private ListToCartTask task = null;

    private SlidingMenuHelper sm = new SlidingMenuHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Check session validity
        CoopUser user = DataService.getInstance().getCoopUser();

        // Set layout
        setContentView(R.layout.tab_private_area);

        // finish() does not stop this method. The header listeners and sm setup below still run;
        // the progress dialog does not, as no loader starts.
        if (user == null) {
            AppHelper.showDialog(getSupportFragmentManager(), R.string.error, R.string.no_logged);
            finish();
        } else {
           // Set elementi di testo nella welcome page
            String msg = getString(R.string.private_area_welcome);
            msg = msg.replace("{0}", user.name);
            TextView welcome = (TextView)findViewById(R.id.tab_private_area_welcome);
            welcome.setText(msg);

            // Recupero il nome del negozio in modo da poterlo visualizzare nella pagina personale
            TextView negozioPreferito = (TextView)findViewById(R.id.tab_negozio_preferito);
            DataService ds = DataService.getInstance();
            // Compares the shop id with fixed codes, literal first, so a null shopVsId matches no
            // branch; any other code leaves the label as the layout declares it.
            CoopShop shop = ds.getCurrentShop();

           if ("301".equals(shop.shopVsId)) {
              negozioPreferito.setText("COOP ROMA");
           } else if ("302".equals(shop.shopVsId)) {
              negozioPreferito.setText("COOP VIAREGGIO");
           } else if ("304".equals(shop.shopVsId)) {
              negozioPreferito.setText("GRUPPI DI ACQUISTO");
           } else if ("305".equals(shop.shopVsId)) {
              negozioPreferito.setText("COOP ROSIGNANO");
           }

           // Set listener for change shop click
           cambiaNegozio = (TextView)findViewById(R.id.cambia_negozio);
           cambiaNegozio.setOnClickListener(this);

           // The list view, its click listener and loader 0 are set up only for a selected shop.
           if (DataService.getInstance().isShopSelected()) {
              la = new ListAdapter(this);
              ListView v = (ListView)findViewById(R.id.tab_privareaList);
              v.setOnItemClickListener(this);
              getSupportLoaderManager().initLoader(0, null, this);

              v.setAdapter(la);
           }
        }
        // Header elementi ricerca ed utente
        textSearch = (EditText)findViewById(R.id.headerTextSearch);
        search = (LinearLayout)findViewById(R.id.headerItemSearch);
        search.setOnClickListener(this);
        logout = (LinearLayout)findViewById(R.id.tab_logout_profilo_utente);
        logout.setOnClickListener(this);

        sm.init(this);
        sm.load();
        // Shown only when the lists loader started above, whose onLoadFinished dismisses it.
        if (la != null)
            AppHelper.showProgressDialog(this, "Caricamento liste, attendere prego");
    }

    // Gestione click su elementi header e cambio negozio preferito (Welcome page tablet)
    @Override
    public void onClick(View v) {
        Intent intent;
        // Menu items
        CoopMenuItem ci;
        // Handles the welcome panel, header search, change-shop link and logout button by view id.
        switch(v.getId()) {
            case R.id.tab_welcome:
                intent = new Intent(TabPrivateAreaActivity.this, TabPrivateAreaActivity.class);
                startActivity(intent);
                break;
            case R.id.headerItemSearch:
                // Visualizza ricerca
                if (textSearch.getText().toString().trim().length() == 0) {
                    Toast.makeText(TabPrivateAreaActivity.this, "Inserire nome prodotto" +textSearch.getText().toString().trim() +"...", Toast.LENGTH_SHORT).show();
                } else {
                    ci = new CoopMenuItem();
                    ci.urlId = null;
                    ci.label = clear(textSearch.getText().toString().trim());
                    ci.hasWideIcon = false;
                    ci.hasArticles = true;
                    ci.children = null;
                    ci.allChildren = null;
                    ci.type = 0;
                    ci.res = 0;
                    intent = new Intent(TabPrivateAreaActivity.this, TabProductsActivitySearch.class);
                    intent.putExtra("coopMenuItem", ci);
                    startActivity(intent);
                    Toast.makeText(TabPrivateAreaActivity.this, "Ricerca per " + textSearch.getText().toString().trim() + "...", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cambia_negozio:
                // Visualizza welcome page (cambio negozio di riferimento)
                intent = new Intent(TabPrivateAreaActivity.this, TabWelcomeActivity.class);
                startActivity(intent);
                break;

            case R.id.tab_logout_profilo_utente:
               // Logout utente
               AppHelper.showProgressDialog(this, "Attendere prego");
               // A local variable, not the task field, so LogoutTask is not tracked in task; its
               // onPostExecute closes the progress dialog opened just above.
               LogoutTask task = new LogoutTask();
               task.execute((Void) null);
               break;

        }
    }

    // Click su item nell'area personale che visualizzo la lista dei prodotti della corrispondente item della lista
    // Utente posiziona su carrello tale item della lista--> port to cart
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // numProducts must hold a decimal integer string, because Integer.parseInt throws
        // otherwise. Only a count above zero starts the cart task; "0" shows the empty-list dialog
        // instead.
        CoopList ls = la.getItem(position);

        // Notifica tappa utente su item
        if (Integer.parseInt(ls.numProducts) > 0) {
           AppHelper.showProgressDialog(this, "Attendere prego");
           task = new ListToCartTask(ls);
           task.execute((Void) null);
        } else {
           AppHelper.showDialog(this.getSupportFragmentManager(), R.string.attention, "Non \u00e8 possibile visualizzare una lista vuota");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenuInflater = getSupportMenuInflater();

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
        mMenuInflater.inflate(R.menu.exit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled case returns false after acting; only unknown items take the superclass
        // result.
        boolean done = false;
        switch (item.getItemId()) {

            case R.id.exitMenuItem:
                AppHelper.killApp(this);
                break;

            case R.id.showPrivateAreaItem:
                Intent intent = new Intent(this, TabPrivateAreaActivity.class);
                startActivity(intent);
                break;

            case R.id.showCartItem:
                Intent cartIntent = new Intent(this, TabCartActivity.class);
                cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cartIntent.setFlags(cartIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(cartIntent);
                break;

            default:
               done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    @Override
    public Loader<List<CoopList>> onCreateLoader(int id, Bundle args) {
        return new WrappedAsyncTaskLoader<List<CoopList>>(this) {

            @Override
            public List<CoopList> loadInBackground() {
                // Runs off the UI thread; whatever getLists returns, including null, goes to
                // onLoadFinished.
                return AppHelper.getLists(TabPrivateAreaActivity.this);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<CoopList>> loader, List<CoopList> data) {
       Log.d("TESTING", "On finish load");

       // A null result adds nothing; otherwise the lists are appended in order without clearing
       // the adapter.
       if (data != null) {
         for (int i = 0; i < data.size(); i++) {
             la.add(data.get(i));
         }
       }

       AppHelper.dismissProgressDialog();

       // Starts a new points fetch each time the lists load finishes, with no URL arguments;
       // doInBackground does not read them.
       new getPunti().execute();
    }

    @Override
    public void onLoaderReset(Loader<List<CoopList>> loader) {
        la.clear();
    }

    // Pulizia spazi e codifica per URL
    private String clear(String text){
        return URLEncoder.encode(text.trim());
    }

   public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

      @Override
      protected Boolean doInBackground(Void... params) {
         try {
            DataService ds = DataService.getInstance();
            ds.logout(getString(R.string.url_logout));
            AppHelper.clearTelecom(getSharedPreferences("tel", MODE_PRIVATE));
            AppHelper.clearLogin(getSharedPreferences("login", MODE_PRIVATE));
         } catch (Exception ex){
            ex.printStackTrace();

            // Show error
            AppHelper.showError(getSupportFragmentManager(), ex);
            return false;
         }

         return true;
      }

      @Override
      protected void onPostExecute(final Boolean success) {
         AppHelper.dismissProgressDialog();
         task = null;
         // On success, opens the welcome screen, finishes this activity and clears the stored zip
         // code, street and city, so a later home-delivery load has no saved address to fall back
         // on.
         if (success) {
            // Redirect to main activity
            Intent intent = new Intent(TabPrivateAreaActivity.this, TabWelcomeActivity.class);
            startActivity(intent);
            finish();

            // Reset city, street, etc.
            DataService ds = DataService.getInstance();
            ds.clearZipStreetCity();
         }
      }

      @Override
      protected void onCancelled() {
         task = null;
      }

   }

    /**
     * Sends the whole list to the shopping cart by list id, then opens the cart screen.
     */
    public class ListToCartTask extends AsyncTask<Void, Void, Boolean> {
       private CoopList list;

       public ListToCartTask(CoopList list){
          this.list = list;
       }

       @Override
       protected Boolean doInBackground(Void... params) {
          try {
             // A failure of the cart call returns null, and the cart screen is not opened. The
             // outer catch covers only the steps after that call.
             try {
                DataService ds = DataService.getInstance();
                ds.putAddListInShoppingCart(getString(R.string.url_putAddListInShoppingCart), list.id);
             } catch (Throwable th){
                th.printStackTrace();
                AppHelper.showError(getSupportFragmentManager(), th);
                return null;
             }

             // Redirect to cart activity
             Intent intent = new Intent(TabPrivateAreaActivity.this, TabCartActivity.class);
             startActivity(intent);

             AppHelper.dismissProgressDialog();
          } catch (Exception ex){
             ex.printStackTrace();

             // Show error
             AppHelper.showError(getSupportFragmentManager(), ex);
             return false;
          }

          return true;
       }

       @Override
       protected void onPostExecute(final Boolean success) {
          // A failure returns before the dismiss in doInBackground.
          AppHelper.dismissProgressDialog();
       }

       @Override
       protected void onCancelled() {
          task = null;
       }
    }

   /**
    * Fetches the points strings off the UI thread, giving null if any exception occurs.
    */
   private class getPunti extends AsyncTask<URL, Integer, List<String>> {

      @Override
      protected List<String> doInBackground(URL... urls) {

         List<String> punti;
         try {
            punti = AppHelper.getPunti(TabPrivateAreaActivity.this);
         } catch (Exception e) {
            punti = null;
            e.printStackTrace();
         }

         return punti;
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {

      }

      @Override
      protected void onPostExecute(List<String> result) {
         CustomTextView customTV = (CustomTextView) findViewById(R.id.puntiPromotv);
         // The points view stays as the layout declares it unless the result is non-empty; then it
         // is made visible and set up with the list and the value 19.
         if (result != null && result.size() > 0) {
            customTV.setVisibility(View.VISIBLE);
            customTV.SetupTextViewsSaldoPunti(result, 19);
         }
      }
   }

}
