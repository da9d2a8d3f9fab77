/*
 * Shows one product's detail sheet on a tablet. onCreate fills it from the CoopProduct in the
 * launching Intent's "product" extra: image, size choices, price, a struck-through old price and
 * promo text when discounted, unit price and a quantity field. onClick reads the quantity field on
 * every tap and routes it. Plus and minus adjust it, add-to-list hands p to TabAddToListActivity,
 * and buy may first ask about points before calling buy, which adds to the cart on a background
 * AsyncTask. An info panel with its own WebView loads product details by code and swaps places
 * with the main layout, and analytics hits go through the application's default Tracker.
 */
package com.renriza.coopshop.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.model.DataService;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import renriza.coop.R;

public class TabProductsSheetGrActivity extends SherlockFragmentActivity  implements View.OnClickListener {

    /**
     * Product shown by the sheet, read from the Intent in onCreate. Its quantity, puntiUtilizzati
     * and pezzature fields are overwritten before it is passed to the list screen or the cart.
     */
    private CoopProduct p;

    /**
     * Last quantity computed by plus, minus or buy. The EditText, not this field, is what each
     * click reads.
     */
    private  int vqty;
    private EditText qty;
    private ImageButton minus;
    private ImageButton plus;
    private ImageButton addToList;
    private ImageButton buy;
    private ImageView imageCroce;
    private Button viewProductInfo;
    /**
     * Intent extra "fromProductAct". It is null when absent, and then a successful buy does not
     * call onBackPressed.
     */
    private Boolean fromProductAct;

    private LinearLayout main_l;
    private ImageView buttonBack;
    private ProgressBar loaderProductInfo;
    private RelativeLayout infoProductView;
    private WebView promoWebView;
    private WebView productInfoWebView;
    private TextView prezzoKg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_product_sheet_gr);

        // Keeps the soft keyboard closed when the sheet opens, even though the quantity EditText
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fromProductAct = (Boolean) getIntent().getSerializableExtra("fromProductAct");

        DataService ds = DataService.getInstance();
        ds.synchCookies(this);

        p = (CoopProduct) getIntent().getSerializableExtra("product");

        if(p != null) {

            ImageView productImg = (ImageView) findViewById(R.id.tab_productSheetGrImg);

            // A picture is loaded only for a non-empty image name. Its URL is the url_img_prod
            // resource followed by that name, and the not-found drawable serves both while loading
            // and on error.
            if (p.image != null && p.image.length() > 0) {
                Picasso
                    .with(getApplicationContext())
                    .load(getString(R.string.url_img_prod) + p.image)
                    .placeholder(R.drawable.img_not_found)
                    .error(R.drawable.img_not_found)
                    .into(productImg);
            }

            Spinner spinner = (Spinner) findViewById(R.id.tab_productSheetComboGr);

            String[] pezzature = new String[0];

            if (p.pezzatureList != null) {
                pezzature = new String[p.pezzatureList.size()];
            }

            // Each pezzatureList entry's "formatted" value becomes one spinner row, in list order.
            // buy relies on this order to map the spinner position back to the same entry, and an
            // absent list gives an empty adapter.
            for (int i = 0; i < pezzature.length; i++) {
                pezzature[i] = p.pezzatureList.get(i).get("formatted").toString();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.products_sheet_gr_item, pezzature);
            spinner.setAdapter(adapter);

            TextView name = (TextView) findViewById(R.id.tab_productSheetGrName);
            name.setText(p.nameFormatted);

            TextView pack = (TextView) findViewById(R.id.tab_productSheetGrPackage);
            pack.setText(p.confezione);

            TextView price = (TextView) findViewById(R.id.tab_productSheetGrPrice);
            price.setText(getString(R.string.euro) + " " + p.priceFormatted);


            // A product counts as discounted only when prodottoPromo is non-empty and the
            // undiscounted price text differs from the current one. For example, a promo product
            // with both prices "2,50" shows no crossed price. When discounted, the price turns red
            // and the old price appears with strike-through.
            if (!p.prodottoPromo.equals("") && !p.prezzoNonScontatoFormatted.equals(p.priceFormatted)) {
                TextView priceCrossed = (TextView) findViewById(R.id.productPriceItemCrossed);
                price.setTextColor(getResources().getColor(R.color.red));
                priceCrossed.setText(getString(R.string.euro) + " " + p.prezzoNonScontatoFormatted);
                priceCrossed.setPaintFlags(priceCrossed.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceCrossed.setVisibility(View.VISIBLE);


                    // Promo text lines are shown only inside the discounted branch and only when
                    // the array has at least one entry. A non-empty stringPromoColor is passed on
                    // to colour them, and size 18 is used either way.
                    if (p.stringPromo != null && p.stringPromo.length > 0) {
                        Log.d("TESTING", "info - " + p.stringPromo[0]);
                        CustomTextView stringPromo = (CustomTextView) findViewById(R.id.promoTextView);

                        if (p.stringPromoColor != null && !p.stringPromoColor.equals(""))
                            stringPromo.SetupTextViews(p.stringPromo, 18, p.stringPromoColor);
                        else
                            stringPromo.SetupTextViews(p.stringPromo, 18);

                        stringPromo.setVisibility(View.VISIBLE);
                    }

            }


            prezzoKg = (TextView) findViewById(R.id.tab_productSheetGrPriceFormatted);
            prezzoKg.setText(p.prezzoAlFormatted);

            qty = (EditText) findViewById(R.id.tab_productSheetGrQty);
            // The quantity always starts at 1, whatever quantity p already carries.
            vqty = 1;
            qty.setText(String.valueOf(vqty));

            plus = (ImageButton) findViewById(R.id.tab_productSheetGrPlus);
            plus.setOnClickListener(this);
            minus = (ImageButton) findViewById(R.id.tab_productSheetGrMinus);
            minus.setOnClickListener(this);
            addToList = (ImageButton) findViewById(R.id.tab_addToListGrBtn);
            addToList.setOnClickListener(this);
            buy = (ImageButton) findViewById(R.id.tab_buyGrBtn);
            buy.setOnClickListener(this);
            imageCroce = (ImageView) findViewById(R.id.tab_croceGrChiusura);
            imageCroce.setOnClickListener(this);
            viewProductInfo = (Button) findViewById(R.id.tab_openProductInfo);
            viewProductInfo.setOnClickListener(this);
            buttonBack = (ImageView) findViewById(R.id.btn_indietro);
            buttonBack.setOnClickListener(this);

            productInfoWebView = (WebView) findViewById(R.id.productInfoWebView);
            infoProductView = (RelativeLayout) findViewById(R.id.infoProductView);
            main_l = (LinearLayout) findViewById(R.id.main_l);


            loaderProductInfo = (ProgressBar) findViewById(R.id.tab_productInfoLoader);

            promoWebView = (WebView) findViewById(R.id.promoWebView);
            // The promo HTML panel appears only for non-empty htmlPromo. The same check runs again
            // when leaving the info panel, so the promo panel comes back.
            if(p.htmlPromo != null && !p.htmlPromo.equals("")) {
                promoWebView.setVisibility(View.VISIBLE);
                promoWebView.loadData(p.htmlPromo, "text/html", "UTF-8");
            }

            // The loader over the info WebView is shown at each page start and hidden at each page
            // finish, including the about:blank load made when the info panel closes.
            productInfoWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loaderProductInfo.setVisibility (View.GONE);
                    Log.d("TESTING", "URL " + url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    loaderProductInfo.setVisibility (View.VISIBLE);
                }

            });
        }

        // Add-to-list is offered only when getCoopUser returns non-null.
        addToList.setVisibility(DataService.getInstance().getCoopUser() == null ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Each time the sheet comes to the foreground, it sends a "Scheda Prodotto" screen view with
     * an impression of this product in the "Lista Prodotti" list, built from p's code, name and
     * price.
     */
    @Override
    protected void onResume() {
        super.onResume();

        DataService application = (DataService) getApplication();

        Product product =  new Product()
                        .setId(p.code)
                        .setName(p.name)
                        .setPrice(p.price);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addImpression(product, "Lista Prodotti");

        Tracker t = application.getDefaultTracker();

        t.setScreenName("Scheda Prodotto");

        t.send(builder.build());

    }

    /**
     * The quantity field is read as text on every tap, and an empty field is treated as "0". The
     * plus, minus, add-to-list and buy branches apply Integer.parseInt to that text.
     */
    @Override
    public void onClick(View view) {

        String s_qty = qty.getText().toString();

        if(s_qty==null || s_qty.equals("")){s_qty = "0";}

        // Plus increments from the typed value, not from vqty, so "4" becomes 5. It stores the
        // result in p.quantity and sends an add-product action hit for this product.
        if(view == plus) {

            vqty = Integer.parseInt(s_qty);
            vqty++;
            qty.setText(String.valueOf(vqty));
            p.quantity = vqty;
            DataService application = (DataService) getApplication();

            Product product = new Product()
                    .setId(p.code)
                    .setName(p.name)
                    .setPrice(p.price);

            ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product)
                    .setProductAction(productAction);
            Tracker t = application.getDefaultTracker();
            t.setScreenName("Scheda Prodotto");
            t.send(builder.build());

        } else if (view == minus && Integer.parseInt(s_qty) > 1) {
            // Minus decrements only while the parsed value is above 1, so "3" becomes 2.
            vqty = Integer.parseInt(s_qty);
            vqty--;
            qty.setText(String.valueOf(vqty));
            p.quantity = vqty;
        } else if (view == minus && Integer.parseInt(s_qty) <= 1) {
            // At 1 or below, the parsed value is written back unchanged. This also turns an empty
            // field into "0".
            vqty = Integer.parseInt(s_qty);
            qty.setText(String.valueOf(vqty));
            p.quantity = vqty;
        } else if (view == addToList) {
            // p is passed on with the quantity on screen, typed by hand or set by plus or minus.
            if ( Integer.parseInt(s_qty) != 0 ) {
                // Nothing opens for a quantity of zero, which includes an empty field.
                p.quantity = Integer.parseInt(s_qty);
                Intent intent = new Intent(this, TabAddToListActivity.class);
                intent.putExtra("product", p);
                startActivity(intent);
            }
        } else if (view == imageCroce) {
            finish();
        } else if (view == buy) {
            // Buying also requires a non-zero quantity.
            if ( Integer.parseInt(s_qty) != 0 ) {

                p.quantity = Integer.parseInt(s_qty);
                // When the product costs points, the dialog shows the total, e.g. puntiNecessari
                // 50 with quantity 3 gives 150. OK buys with puntiNecessari recorded as used, and
                // Cancel still buys but with 0 points. Products without points go straight to buy.
                if(p.puntiNecessari != 0){
                    // Copied to a final local so the dialog listeners use the quantity as it was
                    // when buy was tapped.
                    final String quantity = s_qty;
                    int puntiNecessariTot = p.puntiNecessari * Integer.parseInt(s_qty);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String msg = getString(R.string.utilizzoPuntiMessage, puntiNecessariTot);
                    builder.setMessage(msg).setTitle(R.string.utilizzoPuntiTitle);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            buy(quantity, p.puntiNecessari);
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            buy(quantity, 0);
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }else{
                    buy(s_qty, 0);
                }



            }
        } else if (view == viewProductInfo) {
            // Opening info hides the promo and main panels and loads url_infoProdotto followed by
            // the product code.
            promoWebView.setVisibility(View.GONE);
            infoProductView.setVisibility(View.VISIBLE);
            main_l.setVisibility(View.GONE);

            StringBuilder strBld = new StringBuilder(getString(R.string.url_infoProdotto)).append(p.code);
            productInfoWebView.loadUrl(strBld.toString());

        } else if (view == buttonBack) {
            if(p.htmlPromo != null && !p.htmlPromo.equals("")) {
                promoWebView.setVisibility(View.VISIBLE);
            }
            infoProductView.setVisibility(View.GONE);
            main_l.setVisibility(View.VISIBLE);

            // Loading about:blank replaces the product page, so the hidden WebView no longer holds
            // it.
            productInfoWebView.loadUrl("about:blank");
        }
    }

    /**
     * Records the points used and the chosen size on p, then adds the product to the cart off the
     * UI thread. The progress dialog opened here is dismissed in onPostExecute whether or not a
     * cart came back.
     */
    private void buy(String s_qty, final int puntiUtilizzati) {
        p.puntiUtilizzati = puntiUtilizzati;
        // The spinner position indexes pezzatureList directly, and the "value" of that entry
        // becomes p.pezzature. A position of -1, with nothing selected, leaves pezzature as it
        // was.
        int size = ((Spinner) findViewById(R.id.tab_productSheetComboGr)).getSelectedItemPosition();
        if (size >= 0) p.pezzature = p.pezzatureList.get(size).get("value").toString();
        try {
            AppHelper.showProgressDialog(this, "Attendere prego");
            AsyncTask<Integer, Void, Cart> t = new AsyncTask<Integer, Void, Cart>() {

                @Override
                protected Cart doInBackground(Integer... params) {
                    Cart cart = null;
                    try {
                        DataService ds = DataService.getInstance();
                        // params[0] is the quantity passed to execute. Any Throwable from the
                        // request is reported and leaves cart null, so onPostExecute then only
                        // dismisses the progress dialog.
                        cart = ds.addToShoppingCart(getString(R.string.url_addToShoppingCart), params[0], p);
                    } catch (Throwable e) {
                        AppHelper.showError(getSupportFragmentManager(), e);
                        e.printStackTrace();
                    }
                    return cart;
                }

                @Override
                protected void onPostExecute(Cart result) {
                    if (result != null) {
                        try {
                            // A server fault string is shown in an attention dialog, and the
                            // success toast below is still shown after it.
                            if (result.commonResponse != null && result.commonResponse.faultString != null) {
                                AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, result.commonResponse.faultString);
                            }
                            // When the sheet was opened with fromProductAct true, a non-null cart
                            // response also leaves the sheet through onBackPressed.
                            if (fromProductAct != null && fromProductAct) {
                                onBackPressed();
                            }
                            Toast.makeText(TabProductsSheetGrActivity.this, "Prodotto inserito nel carrello", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(TabProductsSheetGrActivity.this, "Attenzione prodotto non inserito nel carrello", Toast.LENGTH_SHORT).show();
                        }
                    }

                    AppHelper.dismissProgressDialog();
                }
            };

            // The quantity string is parsed after the task is built. A parse failure goes to the
            // outer catch, which prints and reports the error.
            vqty = Integer.parseInt(s_qty);
            t.execute(vqty);
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppHelper.showError(getSupportFragmentManager(), ex);
        }

    }

    /**
     * Trims the text and URL-encodes it with the one-argument URLEncoder.encode, which uses the
     * platform default charset.
     */
    private String clear(String text) {
        return URLEncoder.encode(text.trim());
    }

}
