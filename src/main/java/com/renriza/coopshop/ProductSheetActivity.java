/*
 * Shows one product passed in the launching Intent as a serialized CoopProduct. It fills in the
 * image, name, package, prices and promo views, and lets the user pick a quantity, add the product
 * to a list, buy it into the cart, or read an info page in an embedded WebView. onCreate registers
 * the activity as click listener on the buttons, and onClick dispatches on whichever view was
 * clicked. Buying goes through buy(), which posts the product in an AsyncTask and reports the
 * outcome with toasts or a dialog. The handlers share the product p, the last quantity vqty and
 * the infoProductView flag; analytics hits are sent on resume and on each plus click, and a search
 * query typed in the action bar opens a product search screen.
 */
package com.renriza.coopshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.model.DataService;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import renriza.coop.R;

/**
 * Acts as its own click listener for every button and as the query listener for the action bar
 * SearchView.
 */
public class ProductSheetActivity extends SherlockFragmentActivity implements View.OnClickListener, SearchView.OnQueryTextListener {

	private TextView prezzoKg;
	/**
	 * Typed as TextView but assigned the quantity EditText, so the user can also type a value that
	 * onClick then reads back.
	 */
	private TextView qty;
	/**
	 * Last quantity computed by plus, minus or buy.
	 */
	private int vqty;
	private ImageButton plus;
	private ImageButton minus;
	Button addToList;
	Button buy;
    private ImageView btnIndietro;
	Button viewProductInfo;
	
	/**
	 * Product read from the Intent; quantity and puntiUtilizzati are written into it before it is
	 * passed to AddToListActivity or sent to the cart.
	 */
	private CoopProduct p;

    //SlidingMenuHelper
    private SlidingMenuHelper sm = new SlidingMenuHelper();
    
    /**
     * Extra from the caller that may be null when absent; forwarded to AddToListActivity, and when
     * true a successful purchase closes this sheet.
     */
    private Boolean fromProductAct;
    private WebView promoWebView;
    /**
     * True while the info WebView replaces the product sheet; the back image button checks it to
     * decide between restoring the sheet and leaving the activity.
     */
    private Boolean infoProductView = false;
    private WebView productInfoWebView;
    private RelativeLayout productSheet;
    private ProgressBar loaderProductInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_sheet);
        
        fromProductAct = (Boolean) getIntent().getSerializableExtra("fromProductAct");

        p = (CoopProduct) getIntent().getSerializableExtra("product");
        DataService ds = DataService.getInstance();
        ds.synchCookies(this);
        if (p != null){
            ImageView rimg = (ImageView) findViewById(R.id.productSheetImg);
            // Loads the image only when a file name is present, built as the url_img_prod base
            // plus the name; the same drawable serves as placeholder and as error image.
            if (p.image != null && p.image.length()>0) {
            	Picasso.with(getApplicationContext())
        		.load(getString(R.string.url_img_prod) + p.image)
        		.placeholder(R.drawable.img_not_found)
        		.error(R.drawable.img_not_found)
        		.into(rimg);
            }
	        TextView name = (TextView) findViewById(R.id.productSheetName);
	        name.setText(p.nameFormatted);          
	        TextView pack = (TextView) findViewById(R.id.productSheetPackage);
	        pack.setText(p.confezione);
	        TextView price = (TextView) findViewById(R.id.productSheetPrice);
	        price.setText(getString(R.string.euro) + " " + p.priceFormatted);
	        prezzoKg = (TextView) findViewById(R.id.productSheetPriceFormatted); 
	        // Any text containing "null" is treated as missing; the per-unit row is then made
	        // INVISIBLE rather than GONE, so it keeps its space in the layout.
	        if(p.prezzoAlFormatted != null && !p.prezzoAlFormatted.isEmpty() && !p.prezzoAlFormatted.contains("null")){
	        	prezzoKg.setText(p.prezzoAlFormatted);
	        }else{
	        	((LinearLayout)findViewById(R.id.productSheetPriceAlKg)).setVisibility(View.INVISIBLE);;
	        }
			
			promoWebView = (WebView) findViewById(R.id.promoWebView);
			// The promo WebView stays in its layout state unless there is non-empty promo HTML,
			// which is rendered with loadData as UTF-8 HTML.
			if(p.htmlPromo != null && !p.htmlPromo.equals("")) {
				Log.d("TESTING", "HTML: " + p.htmlPromo);
				promoWebView.setVisibility(View.VISIBLE);
				promoWebView.loadData(p.htmlPromo, "text/html", "UTF-8");
			}
			
			TextView priceCrossed = (TextView) findViewById(R.id.productSheetPriceCrossed);
            // The struck-through old price appears only for a promo product whose formatted
            // non-discounted price differs as a string from the current one, e.g. "3,50" against
            // "2,90" shows a crossed "€ 3,50" and a red price, while equal strings show neither.
            if (!p.prodottoPromo.equals("")){
            	if (!p.prezzoNonScontatoFormatted.equals(p.priceFormatted)){
                    priceCrossed.setVisibility(View.VISIBLE);
                    priceCrossed.setText(getString(R.string.euro) + " " + p.prezzoNonScontatoFormatted);
                    priceCrossed.setPaintFlags(priceCrossed.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
                    price.setTextColor(getResources().getColor(R.color.red));
                    
                    // Promo text is drawn at size 18, using the product's colour when one is given
                    // and the view's default otherwise.
                    if (p.stringPromo != null && p.stringPromo.length > 0){
                    	CustomTextView stringPromo = (CustomTextView) findViewById(R.id.promoTextView);
                    	if (p.stringPromoColor != null && !p.stringPromoColor.equals("")){
                    		stringPromo.SetupTextViews(p.stringPromo, 18, p.stringPromoColor);	
                    	}else{
                    		stringPromo.SetupTextViews(p.stringPromo, 18);
                    	}
                    	stringPromo.setVisibility(View.VISIBLE);
                    }
            	}
            }
	        qty = (EditText)findViewById(R.id.productSheetQty);
	        // Quantity always starts at 1 when the sheet opens.
	        vqty = 1;
	        qty.setText(String.valueOf(vqty));
	        plus = (ImageButton)findViewById(R.id.productSheetPlus);
	        plus.setOnClickListener(this);
	        minus = (ImageButton)findViewById(R.id.productSheetMinus);
	        minus.setOnClickListener(this);
	        addToList = (Button)findViewById(R.id.addToListBtn);
	        addToList.setOnClickListener(this);	        
	        buy = (Button)findViewById(R.id.buyBtn);
	        buy.setOnClickListener(this);
	        btnIndietro = (ImageView) findViewById(R.id.btn_indietro);
	        btnIndietro.setOnClickListener(this);
	        viewProductInfo =  (Button) findViewById(R.id.viewProductInfo);
	        viewProductInfo.setOnClickListener(this);
	        productInfoWebView = (WebView) findViewById(R.id.productInfoWebView);	
	        productSheet = (RelativeLayout) findViewById(R.id.productSheet);
			loaderProductInfo = (ProgressBar) findViewById(R.id.productInfoLoader);

			// Shows the loader spinner while an info page loads and hides it when the page
			// finishes.
			productInfoWebView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					loaderProductInfo.setVisibility(View.GONE);
					Log.d("TESTING", "URL " + url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					loaderProductInfo.setVisibility(View.VISIBLE);
				}
			});
        }
        
        // Hidden, with its space kept, when getCoopUser() returns null.
        addToList.setVisibility(DataService.getInstance().getCoopUser() == null ? View.INVISIBLE : View.VISIBLE);
        // The sliding menu must be initialised with this activity before it is loaded.
        sm.init(this);
        sm.load();
		AppHelper.dismissProgressDialog();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		Log.d("TESTING", "On resume product page");
		DataService application = ((DataService) getApplication());
		// On every resume, including the first one after onCreate, sends a screen view with an
		// impression of this product in the "Lista Prodotti" list.
		Product product = new Product()
				.setId(p.code)
				.setName(p.name)
				.setPrice(p.price);
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
			    .addImpression(product, "Lista Prodotti");
		 Tracker t = application.getDefaultTracker();
		 t.setScreenName("Scheda Prodotto");
	     t.send(builder.build());
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mMenuInflater = getSupportMenuInflater();
    	mMenuInflater.inflate(R.menu.action_view, menu);
    	
    	MenuItem menuItem = menu.findItem(R.id.abSearch);
    	// The action bar background switches to menu_background while the search view is expanded
    	// and returns to header when it collapses.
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
    	
    	SearchView mSearchView = (SearchView)menu.findItem(R.id.abSearch).getActionView();
        mSearchView.setOnQueryTextListener(this);
    	
        // The exit menu is inflated into the same menu after action_view, so its items follow the
        // search item.
        mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
    }
    
    public void onClick(View view) {    	
    	// An empty field counts as "0", so each branch below parses a number.
    	String s_qty = qty.getText().toString();
    	if (s_qty == null || s_qty.equals("")){
    		s_qty = "0";
    	}
    	if (view == plus){
    		// Adds one to the value in the field, e.g. "3" becomes 4, writes it back and stores it
    		// in the product, then sends an analytics add-product action.
    		vqty = Integer.parseInt(s_qty)+1;
            qty.setText(String.valueOf(vqty));
            p.quantity=vqty;
            
            DataService application = ((DataService) getApplication());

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
    	}else if (view == minus){
            // The field never goes below 1 through this button, e.g. "2" becomes 1 and "1" stays
            // 1; a typed "0" takes the else branch and stays 0.
            if (Integer.parseInt(s_qty)>1) {
            	vqty = Integer.parseInt(s_qty)-1;
            	qty.setText(String.valueOf(vqty));
            	p.quantity=vqty;
            }else{
            	vqty = Integer.parseInt(s_qty);
            	qty.setText(String.valueOf(vqty));
            	p.quantity=vqty;
            }
    	}else if (view == addToList){//aggiungi a lista
			// The quantity comes from the field rather than vqty, so a typed value is respected;
			// startActivity returns at once, so the dialog is dismissed right away.
			AppHelper.showProgressDialog(this, "Attendere prego");
	    	p.quantity = Integer.parseInt(s_qty);
	    	Intent intent = new Intent(this, AddToListActivity.class);
	    	intent.putExtra("product", p);
	    	intent.putExtra("fromProductAct", fromProductAct);
	    	startActivity(intent);
			AppHelper.dismissProgressDialog();
    	}else if (view == btnIndietro){//chiudi scheda prodotto se non sono in vista info prodotto
    		// In the info view, returns to the sheet and loads about:blank so the old page is
    		// cleared; otherwise acts like the system back key.
    		if (infoProductView){//se vista di info prodotto, nascondi web view e mostra scheda prodotto
    			infoProductView = false;
    			productSheet.setVisibility(View.VISIBLE);
    			productInfoWebView.setVisibility(View.GONE);
    			productInfoWebView.loadUrl("about:blank");
    		}else{//vai all'activity precedente
    			onBackPressed();
    		}
    	}else if (view == buy){//aggiungi al carrello
    		// A zero quantity is refused with a toast and nothing is bought.
    		if (Integer.parseInt(s_qty)==0){
    			Toast.makeText(this, "Non \u00e8 possibile indicare una quantit\u00e0 inferiore a 1", Toast.LENGTH_SHORT).show();
    		}else{
        		// For products that need points, the dialog shows the total, e.g. 50 points per
        		// unit times 3 = 150; OK buys using the per-unit puntiNecessari, Cancel buys
        		// without points. The quantity is copied into a final String so the listeners can
        		// use it.
        		if(p.puntiNecessari != 0){
        			final String quantity = s_qty;
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                int puntiNecessariTot = p.puntiNecessari * Integer.parseInt(quantity);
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
    	}
		else if (view == viewProductInfo) {//mostra info prodotto
			infoProductView = true;
			productSheet.setVisibility(View.GONE);
			productInfoWebView.setVisibility(View.VISIBLE);//Carica pagina informativa sul prodotto
			// The info page address is the url_infoProdotto string followed by the product code.
			StringBuilder strBld = new StringBuilder(getString(R.string.url_infoProdotto)).append(p.code);
			productInfoWebView.loadUrl(strBld.toString());
		}
    }
    
    /**
     * Stores quantity and points in p before starting the task so the posted product carries them;
     * the progress dialog opened here is closed in onPostExecute on both the success and the
     * failure path.
     */
    private void buy(String qty, final int puntiUtilizzati){
    	AppHelper.showProgressDialog(ProductSheetActivity.this, "Attendere prego");
    	p.quantity = Integer.parseInt(qty);
    	p.puntiUtilizzati = puntiUtilizzati;
		try {
			AsyncTask<Integer, Void, Cart> t = new AsyncTask<Integer, Void, Cart>() {
				@Override
				protected Cart doInBackground(Integer... params) {
					Cart cart = null;
					// Any error is caught and leaves cart null, which onPostExecute reports as a
					// product not added.
					try {
						cart  = DataService.getInstance().addToShoppingCart(getString(R.string.url_addToShoppingCart), params[0], p);
					}catch (Throwable th) {
						th.printStackTrace();
						AppHelper.showError(getSupportFragmentManager(), th);
					}
					return cart;
				}

				@Override
				protected void onPostExecute(Cart result) {
					if(result != null) {
						try {
							// A faultString from the server is shown as a dialog, but the success
							// toast below is still shown after it.
							if(result.commonResponse != null) {
								if(result.commonResponse.faultString != null) {
									AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, result.commonResponse.faultString);
								}
							}
							// When the sheet was opened with fromProductAct true, a successful
							// purchase also closes it.
							if (fromProductAct != null && fromProductAct == true){
				    			onBackPressed();
				    		}
							Toast.makeText(ProductSheetActivity.this, "Prodotto inserito nel carrello", Toast.LENGTH_SHORT).show();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						Toast.makeText(ProductSheetActivity.this, "Attenzione prodotto non inserito nel carrello", Toast.LENGTH_SHORT).show();
					}
					AppHelper.dismissProgressDialog();
				}
			};
			// The parsed quantity becomes params[0] of the background call.
			vqty = Integer.parseInt(qty);
			t.execute(vqty);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			AppHelper.showError(getSupportFragmentManager(), ex);
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	
      // Home and search return true after their handling; private area, cart and exit run their
      // action and return false; other items go to the superclass.
      switch (item.getItemId()) {
	      case android.R.id.home:
	          break;
          case R.id.abSearch:
        	  getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
          break;
	      case R.id.showPrivateAreaItem: //private area
	    	  AppHelper.showPrivateArea(this);
	    	  return false;
	      case R.id.showCartItem: //mostra carrello
	    	  AppHelper.showCart(this);
	    	  return false;
	      case R.id.exitMenuItem: //esci
	    	  AppHelper.killApp(this);
	    	  return false;
	      default:
	          return super.onOptionsItemSelected(item);
      }
      return true;
    }
    
    /**
     * Typing alone does nothing; only a submitted query starts a search.
     */
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
    	// Describes the search as a menu item with no urlId and no children that has articles,
    	// labelled with the trimmed, URL-encoded query, and hands it to ProductsActivitySearch.
    	CoopMenuItem ci = new CoopMenuItem();
		ci.urlId= null;
		ci.label	= clear(query);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;  	
		ci.type = 0;  
		ci.res = 0; 
		
		Intent intent = new Intent(this, ProductsActivitySearch.class); 
		intent.putExtra("coopMenuItem", ci);
		startActivity(intent);
		
    	// The toast shows the query as typed, not the encoded label.
    	Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
        return true;
    }
    
    /**
     * Trims and URL-encodes the text, e.g. " pasta fresca " becomes "pasta+fresca".
     */
    private String clear(String text) {
    	return URLEncoder.encode(text.trim());
    }

}
