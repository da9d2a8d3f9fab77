/*
 * Tablet cart screen that shows the cart held by DataService: its item count and money totals, and
 * a list of its products. Row buttons for plus, minus and delete start background tasks that call
 * DataService, replace the cart field with the cart it returns, and then call refresh(true) to
 * redraw the labels and refill the adapter. The confirm button runs CheckoutTask, which opens
 * either ContractActivity with contract text or CheckoutWebActivity with fetched HTML. The header
 * search field starts a product search with a URL-encoded label.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.CheckoutWebActivity;
import com.renriza.coopshop.ContractActivity;
import com.renriza.coopshop.adapters.CartAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.ConfirmDialog2;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CoopResponseException;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class TabCartActivity extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener{

    private LinearLayout utente;

    private EditText textSearch;
    private LinearLayout search;
    private LinearLayout itemCartHeader;

    private SlidingMenuHelper sm = new SlidingMenuHelper();

    private LinearLayout confirm;

    private TextView subTotal;
    private TextView costDelivery;
    private TextView varMax;
    private TextView subtitle;
    private TextView total;
    private ListView lv;
    private CartAdapter ca;

    /**
     * Tasks clear this field to null in their onPostExecute and onCancelled, including
     * RemoveToCartTask.
     */
    private AddCartTask task = null;
    private RemoveToCartTask delTask = null;
    private CheckoutTask task2 = null;
    private String contract;

    /**
     * Read from DataService in onCreate, then replaced by the cart each add, decrement or delete
     * call returns. refresh reads the totals and products from whichever object is current.
     */
    private Cart cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.tab_cart);


        textSearch=(EditText) findViewById(R.id.headerTextSearch);

        search = (LinearLayout) findViewById(R.id.headerItemSearch);
        search.setOnClickListener(this);

        itemCartHeader = (LinearLayout) findViewById(R.id.headerItemCart);
        itemCartHeader.setOnClickListener(this);





        subTotal=(TextView)findViewById(R.id.tab_cart_Sub_Total);
        varMax=(TextView)findViewById(R.id.tab_var_Max);
        costDelivery=(TextView)findViewById(R.id.tab_spese_consegna);




        // The user may be null, for example before login; the welcome row is shown only when a
        // user exists.
        cart = DataService.getInstance().getCart();
        CoopUser user = DataService.getInstance().getCoopUser();

        if (user != null) {
            String msg = getString(R.string.username);
            msg = msg.replace("{0}", user.name);

            TextView welcome = (TextView)findViewById(R.id.tab_username);
            TextView visualizza_profilo = (TextView)findViewById(R.id.tab_visualizza_profilo);
            visualizza_profilo.setText(R.string.visualizza_profilo);
            welcome.setText(msg);

            utente = (LinearLayout)findViewById(R.id.tab_welcome);
            utente.setOnClickListener(this);
            utente.setVisibility(View.VISIBLE);

        }

        // With no stored cart, an empty one with zero totals and an empty product list is built,
        // so refresh and CartAdapter never see a null list.
        if (cart == null) {
            cart = new Cart();
            List<CoopProduct> products = new ArrayList<CoopProduct>();

            cart.total = 0;
            cart.subTotal =0;
            cart.subTotalForIncrease =0;
            cart.deliveryCostWithoutBand =0;
            cart.minOrderImport =0;
            // maxOrderImport defaults to 99.
            cart.maxOrderImport =99 ; //valore massimo pari a 99 hard coded

            cart.products = products;
        }


        // The adapter starts over the product list of the cart held at this point. Later carts
        // from the tasks reach it only through refresh(true).
        ca = new CartAdapter(this, cart.products, this);

        subtitle = (TextView)findViewById(R.id.TabCartTitle2);
        total = (TextView)findViewById(R.id.TabCartTotal);
        lv = (ListView)findViewById(R.id.TabCartList);

        // size.y is the display height in pixels. Above 580 the list gets a fixed height of 450
        // pixels, otherwise it keeps its layout height.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int height = size.y;

        if(height > 580){
            lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 450));
        }


        lv.setAdapter(ca);
        lv.setOnItemLongClickListener(this);

        confirm = (LinearLayout)findViewById(R.id.TabCartConfirmBtn);
        confirm.setOnClickListener(this);

        // Labels are filled without reloading, since the adapter was just built over the same
        // list.
        refresh(false);

        AppHelper.dismissProgressDialog();


    }



    /**
     * Labels are always rewritten from the current cart. With reload, the adapter is emptied and
     * refilled from cart.products, because a task may have replaced cart with a new object whose
     * list the adapter does not hold.
     */
    private void refresh(boolean reload) {

        // A null product list counts as 0 items in the subtitle. The reload loop below still needs
        // a non-null list.
        int n = cart.products == null ? 0 : cart.products.size();
        subtitle.setText(n + " ");
        total.setText(getString(R.string.euro) + " " + AppHelper.format(cart.total));
        subTotal.setText(getString(R.string.euro) + " " + AppHelper.format(cart.subTotal));
        varMax.setText(getString(R.string.euro) + " " + AppHelper.format(cart.subTotalForIncrease));
        costDelivery.setText(getString(R.string.euro)+ " " + AppHelper.format(cart.deliveryCostWithoutBand));


        if (reload) {
            ca.clear();
            for (int i = 0; i < cart.products.size(); i++) {
                ca.add(cart.products.get(i));
            }

        }
    }


    /**
     * CHECKOUT TASK CLASS
     * */
    public class CheckoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only on the path without a contract. onPostExecute opens the web checkout only when
         * this is non-null.
         */
        private String html;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppHelper.showProgressDialog(TabCartActivity.this, "Attendere prego");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{

                // A non-empty contract from checkout opens ContractActivity from the background
                // thread. An empty or null contract instead fetches the delivery HTML for the web
                // checkout.
                DataService ds = DataService.getInstance();
                contract = ds.checkout(getString(R.string.url_checkout));
                if(contract != null && contract.length() > 0){
                    Intent intent = new Intent(TabCartActivity.this, ContractActivity.class);
                    intent.putExtra("_contract", contract);
                    startActivity(intent);
                }else{
                    html = ds.goToDeliveryBandFromContract(getString(R.string.url_go_delivery));
                }

                AppHelper.dismissProgressDialog();
            }catch(Throwable ex){
                ex.printStackTrace();
                AppHelper.dismissProgressDialog();
                // CoopResponseException errors are shown as returned. Any other Throwable is shown
                // as a session-expired dialog. Returning false makes onPostExecute skip
                // navigation.
                if(ex instanceof CoopResponseException){
                    AppHelper.showError(getSupportFragmentManager(), ex);
                }
                else{
                    AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, R.string.session_expired);
                }
                return false;

            }


            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            task = null;
            AppHelper.dismissProgressDialog();

            if (success && html != null) {
                Intent intent = new Intent(TabCartActivity.this, CheckoutWebActivity.class);
                intent.putExtra("_html", html);
                startActivity(intent);
            }
        }

        @Override
        protected void onCancelled() {
            task = null;

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater mMenuInflater = getSupportMenuInflater();
        // The tablet header background is set each time the menu is created, before the exit menu
        // is inflated.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
        mMenuInflater.inflate(R.menu.exit_menu, menu);
        return  true;

    }


    @Override
    public void onClick(View view) {
        Intent intent = null;

        switch(view.getId()){


            case R.id.tab_welcome:
                intent = new Intent(this, TabPrivateAreaActivity.class);
                startActivity(intent);
                break;

            case R.id.headerItemSearch:


                // Whitespace-only input is rejected with a toast. Otherwise a synthetic
                // CoopMenuItem is built with no urlId, no children and hasArticles true, carrying
                // the encoded search text as its label.
                if(textSearch.getText().toString().trim().length() == 0){
                    Toast.makeText(this, "Inserire nome prodotto"+textSearch.getText().toString().trim()+"...", Toast.LENGTH_SHORT).show();

                }
                else {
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



            case R.id.TabCartConfirmBtn:

                // Checkout runs only when cart.count is positive. Otherwise an error dialog says
                // there are no products.
                if(cart.count > 0 ){
                    task2 = new CheckoutTask();
                    task2.execute((Void) null);
                }else{
                    AppHelper.showDialog(getSupportFragmentManager(), R.string.error, R.string.no_products);
                }


                break;


            case R.id.tab_cart_item_plus:
                // The tapped button sits inside the row view, so the parent's position gives the
                // row index used to read cart.products.
                int pos = lv.getPositionForView((View)view.getParent());
                CoopProduct p = cart.products.get(pos);

                // Before the increment request, an analytics screen view named "Scheda Prodotto"
                // is sent with this product under an add action. The screen name is set before
                // send so the hit carries it.
                DataService application = (DataService) getApplication();

                // Get tracker.
                Tracker t = application.getDefaultTracker();


                Product product = new Product()
                        .setId(p.code)
                        .setName(p.name)
                        .setPrice(p.price);


                ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);


                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                        .addProduct(product)
                        .setProductAction(productAction);

                // Set screen name.
                t.setScreenName("Scheda Prodotto");

                // Send a screen view.
                t.send(builder.build());



                // The index sent to the server is mirrored against the list: with 5 rows, tapping
                // row 0 sends 4 and tapping row 4 sends 0.
                task = new AddCartTask(true,lv.getCount()-pos-1);
                task.execute((Void)null);
                break;
            case R.id.tab_cart_item_minus:
                pos = lv.getPositionForView((View)view.getParent());
                p = cart.products.get(pos);
                // Decrement runs only while quantity is above 1, so quantity cannot drop below 1
                // here. Removing an item goes through delete.
                if(p.quantity > 1){
                    task = new AddCartTask(false,lv.getCount()-pos-1);
                    task.execute((Void)null);
                }

                break;

            case R.id.tab_cart_item_delete:
                pos = lv.getPositionForView((View)view.getParent());
                p = cart.products.get(pos);
                if(p.quantity > 0){
                    // Uses the same mirrored index as plus and minus.
                    delTask = new RemoveToCartTask(lv.getCount()-pos-1);
                    delTask.execute((Void)null);
                }
                break;

        }


    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Unlike the buttons, the long press passes the product's own position field to the
        // dialog, not a mirrored row index. Returning false does not consume the long click.
        int pos = lv.getPositionForView(view);

        ConfirmDialog2 d = ConfirmDialog2.getInstance(R.string.delete_product, "Confermi l'eliminazione del prodotto?", cart.products.get(pos).position);
        d.show(getSupportFragmentManager(), "_dialog");
        return false;
    }

    /**
     * Shows a progress dialog and starts removal for the given position. RemoveToCartTask's
     * onPreExecute shows another one too.
     */
    public void okClicked(int pos){
        AppHelper.showProgressDialog(this, "attendere prego");
        delTask = new RemoveToCartTask(pos);
        delTask.execute((Void)null);
    }

    public void cancelClicked(){

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items leave retValue false. Only unknown items defer to the superclass result.
        boolean retValue = false;

        switch (item.getItemId()) {

            case R.id.showPrivateAreaItem:

                CoopUser cu = DataService.getInstance().getCoopUser();
                if(cu!=null){
                    Intent intent = new Intent(this, TabPrivateAreaActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
                }

                break;


            case R.id.showCartItem:

                // Reopens this cart screen with CLEAR_TOP. The second line ORs NO_HISTORY into the
                // flags already set, so both apply.
                Intent intent = new Intent(this, TabCartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);


                break;

            case R.id.exitMenuItem:

                AppHelper.killApp(this);
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;

        }
        return retValue;
    }


    public class AddCartTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * True calls the increment URL and false the decrement URL. Both go through modifyQuantity
         * with the same position.
         */
        private Boolean increment;
        private int position;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppHelper.showProgressDialog(TabCartActivity.this, "Attendere prego");
        }


        public AddCartTask(Boolean increment, int position) {
            this.increment = increment;
            this.position = position;
        }



        @Override
        protected Boolean doInBackground(Void... params) {

            try{

                DataService ds = DataService.getInstance();

                if(increment){
                    cart = ds.modifyQuantity(getString(R.string.url_incrementQuantity), position);
                }else{
                    cart = ds.modifyQuantity(getString(R.string.url_decrementQuantity), position);
                }

            }catch(Exception ex){
                ex.printStackTrace();
                AppHelper.dismissProgressDialog();

                AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, R.string.session_expired);

                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            task = null;
            AppHelper.dismissProgressDialog();


            // A fault string in the returned cart's commonResponse is shown as a warning, but the
            // labels and list are still refreshed from that cart.
            if (success) {
                if(cart.commonResponse != null && cart.commonResponse.faultString != null)
                    AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, cart.commonResponse.faultString);
                refresh(true);
            }

        }

        @Override
        protected void onCancelled() {
            task = null;

        }

    }


    public class RemoveToCartTask extends AsyncTask<Void, Void, Boolean> {

        private int position;


        public RemoveToCartTask(int position) {
            this.position = position;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppHelper.showProgressDialog(TabCartActivity.this, "Attendere prego");
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            try{

                DataService ds = DataService.getInstance();
                // The cart returned by the delete call replaces the field. On an exception its
                // error is shown and false is returned, so no refresh happens.
                cart = ds.delToShoppingCart(getString(R.string.url_delToShoppingCart), position);

            }catch(Exception ex){
                ex.printStackTrace();
                AppHelper.showError(getSupportFragmentManager(), ex);
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            task = null;
            // The progress dialog is dismissed here for both outcomes, since the failure path in
            // doInBackground does not dismiss it.
            AppHelper.dismissProgressDialog();

            if (success) {
                refresh(true);
            }
        }

        @Override
        protected void onCancelled() {
            task = null;

        }
    }

    /**
     * Trims the text and URL-encodes it with the platform default charset, so spaces become "+" in
     * the search label.
     */
    private String clear(String text){
        return URLEncoder.encode(text.trim());
    }


}
