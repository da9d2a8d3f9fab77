/*
 * Shows one product passed in the launching Intent: its image, name, package, price, the
 * struck-through full price and promo text when it is discounted, and the price per unit. The
 * quantity field and the plus and minus buttons keep vqty and p.quantity in step, while the
 * add-to-list and buy handlers read the field text again at click time. Buying asks whether to
 * spend loyalty points when the product needs them, then adds it to the cart on a background
 * AsyncTask and reports the result with a toast or dialog. An info button swaps the main layout
 * for a WebView page, and screen views and quantity increases go to the Google Analytics tracker
 * held by the DataService application.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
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
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.model.DataService;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import renriza.coop.R;

/**
 * A single onClick serves every button, telling them apart by comparing the clicked view with the
 * stored fields.
 */
public class TabProductsSheetActivity extends SherlockFragmentActivity implements
		OnClickListener, SearchView.OnQueryTextListener {

	private Button viewProductInfo;
	/**
	 * The product from the Intent, shared with the cart task; quantity and puntiUtilizzati are
	 * written into it before it is sent.
	 */
	private CoopProduct p;
	private ImageButton addToList, buy;
	private TabSlidingMenuHelper sm;
	private EditText qty;
	/**
	 * The last quantity written to the field; it can differ from the field text once the user
	 * types, which is why handlers re-read the text.
	 */
	private int vqty;
	private ImageButton plus, minus;
	private WebView productInfoWebView, promoWebView;
	private RelativeLayout infoProductView;
	private LinearLayout main_l;
	private ProgressBar loaderProductInfo;
	private ImageView imageCroce, buttonBack, btnIndietro;

	/**
	 * A Boolean object that is null when the extra is absent; buy treats null as false.
	 */
	private Boolean fromProductAct;
	
	private TextView prezzoKg;
	
	private void initComponents() {
		// Keeps the keyboard hidden when the sheet opens, even though the quantity EditText can
		// take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = new TabSlidingMenuHelper();
		setContentView(R.layout.tab_product_sheet);
		initComponents();
		fromProductAct = (Boolean) getIntent().getSerializableExtra("fromProductAct");
		DataService ds = DataService.getInstance();
		ds.synchCookies(this);
		p = (CoopProduct) getIntent().getSerializableExtra("product");
		if (p != null) {
			ImageView rimg = (ImageView) findViewById(R.id.tab_productSheetImg);
			// An image is loaded only for a non-empty name, from the url_img_prod string followed
			// by that name; the same drawable is shown while loading and on error.
			if (p.image != null && p.image.length()>0) {
				Picasso.with(getApplicationContext())
						.load(getString(R.string.url_img_prod) + p.image)
						.placeholder(R.drawable.img_not_found)
						.error(R.drawable.img_not_found).into(rimg);
			}
			TextView name = (TextView) findViewById(R.id.tab_productSheetName);
			name.setText(p.nameFormatted);
			TextView pack = (TextView) findViewById(R.id.tab_productSheetPackage);
			pack.setText(p.confezione);
			TextView price = (TextView) findViewById(R.id.tab_productSheetPrice);
			price.setText(getString(R.string.euro) + " " + p.priceFormatted);
			// The crossed-out price appears only for a promo product whose full-price string
			// differs from the current one, e.g. "2,50" against "1,99" shows a struck "2,50" and
			// turns the price red; equal strings show nothing extra.
			if((!p.prodottoPromo.equals(""))&&(!(p.prezzoNonScontatoFormatted.equals(
					p.priceFormatted)))){
				TextView priceCrossed = (TextView)findViewById(R.id.productPriceItemCrossed);
				priceCrossed.setText(getString(R.string.euro)+" "+p.prezzoNonScontatoFormatted);
				// OR-ing in the strike-through flag keeps the paint flags the view already had.
				priceCrossed.setPaintFlags(priceCrossed.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				priceCrossed.setVisibility(View.VISIBLE);
				price.setTextColor(getResources().getColor(R.color.red));
				if(p.stringPromo!=null && p.stringPromo.length > 0){
					Log.d("TESTING", "info - "+p.stringPromo[0]);
					CustomTextView stringPromo = (CustomTextView) findViewById(R.id.promoTextView);
					   // A non-empty colour selects the colour-aware setup; otherwise the same
					   // text is set up without it.
					   if(p.stringPromoColor!=null && !p.stringPromoColor.equals(""))
						   stringPromo.SetupTextViews(p.stringPromo,18,p.stringPromoColor);
					   else
						   stringPromo.SetupTextViews(p.stringPromo,18);
					stringPromo.setVisibility(View.VISIBLE);
				}
			}
			
			prezzoKg = (TextView) findViewById(R.id.tab_productSheetPriceFormatted);
			prezzoKg.setText(p.prezzoAlFormatted);
			qty = (EditText) findViewById(R.id.tab_productSheetQty);
			// Quantity always starts at 1 when the sheet opens; p.quantity is only set once a
			// button is used.
			vqty = 1;
			qty.setText(String.valueOf(vqty));
			plus = (ImageButton) findViewById(R.id.tab_productSheetPlus);
			plus.setOnClickListener(this);
			minus = (ImageButton) findViewById(R.id.tab_productSheetMinus);
			minus.setOnClickListener(this);
			addToList = (ImageButton) findViewById(R.id.tab_addToListBtn);
			addToList.setOnClickListener(this);
			buy = (ImageButton) findViewById(R.id.tab_buyBtn);
			buy.setOnClickListener(this);
			imageCroce = (ImageView) findViewById(R.id.tab_croceChiusura);
			imageCroce.setOnClickListener(this);
			viewProductInfo = (Button)findViewById(R.id.tab_openProductInfo);
			viewProductInfo.setOnClickListener(this);
			productInfoWebView = (WebView)findViewById(R.id.productInfoWebView);
			infoProductView = (RelativeLayout)findViewById(R.id.infoProductView);
			main_l = (LinearLayout)findViewById(R.id.main_l);
			buttonBack = (ImageView)findViewById(R.id.btn_indietro);
			buttonBack.setOnClickListener(this);
			loaderProductInfo = (ProgressBar)findViewById(R.id.tab_productInfoLoader);
			promoWebView = (WebView) findViewById(R.id.promoWebView);
			// The promo WebView is shown only for non-empty HTML, which is loaded inline as UTF-8
			// text/html.
			if(p.htmlPromo != null && !p.htmlPromo.equals("")) {
				promoWebView.setVisibility(View.VISIBLE);
				promoWebView.loadData(p.htmlPromo, "text/html", "UTF-8");
			}
			// Setting a WebViewClient keeps the info page inside this WebView; the loader is shown
			// on each page start and hidden on finish.
			productInfoWebView.setWebViewClient(new WebViewClient(){
				
				public void onPageFinished(WebView view, String url){
					loaderProductInfo.setVisibility(View.GONE);
					Log.d("TESTING", "URL "+url);
				}
				@Override
			    public void onPageStarted(WebView view,String url, Bitmap favicon) {
			        super.onPageStarted(view,url, favicon);
			        loaderProductInfo.setVisibility(View.VISIBLE);
			    }
			});
		}
		// This is visible only when getCoopUser() returns non-null. INVISIBLE keeps the button's
		// layout space.
		addToList.setVisibility(DataService.getInstance().getCoopUser() == null ? View.INVISIBLE
				: View.VISIBLE);
		Log.i("Fine", "Fine del metodo onCreate");
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // The application object is the DataService, which holds the analytics tracker.
        DataService application = (DataService)getApplication();

    	// Rebuilt on every resume, so each return to the sheet sends a new screen view with this
    	// product as an impression under "Lista Prodotti".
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
		// Expanding the search swaps the action bar background and collapsing restores the header;
		// returning true lets both proceed.
		menuItem.setOnActionExpandListener(new OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(
						getResources().getDrawable(R.drawable.header));
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(
						getResources().getDrawable(R.drawable.menu_background));
				return true;
			}

		});
		getSupportActionBar().setIcon(
				getResources().getDrawable(R.drawable.menu_background));
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.header));
		SearchView mSearchView = (SearchView) menu.findItem(R.id.abSearch).getActionView();
		mSearchView.setOnQueryTextListener(this);
		// Inflated after action_view, so its items follow the search item.
		mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public void onClick(View view) {
		// The field is read on every click so typed edits count; empty text becomes "0", so plus
		// on an empty field gives 1.
		String s_qty = qty.getText().toString();
		if (s_qty == null || s_qty.equals(""))
			s_qty = "0";
		if (view == plus) {
			// E.g. "3" becomes 4, written back to the field and to the product, and an "add"
			// product action is sent to analytics.
			vqty = Integer.parseInt(s_qty) + 1;
			qty.setText(String.valueOf(vqty));
			p.quantity = vqty;
			DataService application = (DataService)getApplication();

	    	Product product = new Product()
	        .setId(p.code)
	        .setName(p.name)
	        .setPrice(p.price);
	    	
	    	ProductAction productAction = new ProductAction("add");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(product)
					.setProductAction(productAction);
			
			Tracker t = application.getDefaultTracker();
			t.setScreenName("Scheda Prodotto");
			t.send(builder.build());
		} else if (view == minus) {
			// Minus stops at 1: "4" gives 3, while "1" is rewritten unchanged and an empty field
			// stays 0.
			if (Integer.parseInt(s_qty) > 1) {
				vqty = Integer.parseInt(s_qty)-1;
				qty.setText(String.valueOf(vqty));
				p.quantity = vqty;
			} else {
				vqty = Integer.parseInt(s_qty);
				qty.setText(String.valueOf(vqty));
				p.quantity = vqty;
			}
			
		} else if (view == imageCroce) {
			finish();
		} else if (view == addToList) {
			// A zero quantity ignores the tap; the sheet finishes before the list screen starts,
			// so back does not return here.
			if (Integer.parseInt(s_qty) != 0) {
				p.quantity = Integer.parseInt(s_qty);
				Intent intent = new Intent(this,TabAddToListActivity.class);
				intent.putExtra("product", p);
				finish();
				startActivity(intent);
			}
		} else if (view == btnIndietro) {

			onBackPressed();

		} else if (view == buy) {
			if (Integer.parseInt(s_qty) != 0) {

				// With points needed, the total is points per unit times quantity, e.g. 50 × 3 =
				// 150 in the message; OK buys spending the per-unit points, Cancel still buys with
				// 0 points.
				if(p.puntiNecessari!=0){
					// Captured as final so the dialog listeners buy the quantity read at click
					// time.
					final String quantity = s_qty;
					int puntiNecessariTot = p.puntiNecessari * Integer.parseInt(quantity);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String msg = getString(R.string.utilizzoPuntiMessage, puntiNecessariTot);
					builder.setMessage(msg)
							.setTitle(R.string.utilizzoPuntiTitle);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							buy(quantity, p.puntiNecessari);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							buy(quantity,0);
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}else{
					buy(s_qty,0);
				}
			}
		} else if (view == viewProductInfo) {
			// Hides the main layout and promo, shows the info panel and loads url_infoProdotto
			// followed by the product code.
			infoProductView.setVisibility(View.VISIBLE);
			promoWebView.setVisibility(View.GONE);
			main_l.setVisibility(View.GONE);
			StringBuilder strBld = new StringBuilder(this
					.getString(R.string.url_infoProdotto)).append(p.code);
			productInfoWebView.loadUrl(strBld.toString());
		} else if (view == buttonBack ) {
			// Uses the same test as onCreate, so the promo returns only when it was shown to begin
			// with.
			if(p.htmlPromo != null && !p.htmlPromo.equals("")) {
				promoWebView.setVisibility(View.VISIBLE);
			}
			infoProductView.setVisibility(View.GONE);
			main_l.setVisibility(View.VISIBLE);
			// Loading a blank page clears the old info so it does not flash on the next open.
			productInfoWebView.loadUrl("about:blank");
		}
	}

	/**
	 * Records the points used on the product, then runs the cart request with the parsed quantity
	 * as its single parameter; a failure while setting up is shown through AppHelper.showError.
	 */
	private void buy(String s_qty,final int puntiUtilizzati) {
		try {
			p.puntiUtilizzati=puntiUtilizzati;
			AsyncTask<Integer, Void, Cart> t = new AsyncTask<Integer, Void, Cart>() {
	
				@Override
				protected Cart doInBackground(Integer... params) {
					Cart cart = null;
					try {
						// The cart call runs off the UI thread; any Throwable leaves cart null.
						cart = DataService.getInstance().addToShoppingCart(
								getString(R.string.url_addToShoppingCart),
								params[0], p);
					} catch (Throwable th) {
						th.printStackTrace();
						AppHelper.showError(getSupportFragmentManager(), th);
					}
					return cart;
				}
	
				protected void onPostExecute(Cart result) {
					// A null result skips both toasts, but the progress dialog is still dismissed
					// below.
					if (result != null) {
						try {
							// A fault string from the reply is shown in an attention dialog.
							if (result.commonResponse != null
									&& result.commonResponse.faultString != null) {
								AppHelper.showDialog(
										getSupportFragmentManager(),
										R.string.attention,
										result.commonResponse.faultString);
							}
							// When opened from the products screen, the sheet goes back after
							// adding.
							if(fromProductAct != null && fromProductAct)
								onBackPressed();
							Toast.makeText(TabProductsSheetActivity.this, "Prodotto inserito nel carrello", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(TabProductsSheetActivity.this,"Attenzione prodotto non inserito nel carrello",Toast.LENGTH_SHORT).show(); 
						}
					}
					AppHelper.dismissProgressDialog();
				}
			};
			// vqty takes the bought quantity, which is also the task's parameter.
			vqty = Integer.parseInt(s_qty);
			t.execute(vqty);
		} catch (Throwable ex) {
			ex.printStackTrace();
			AppHelper.showError(getSupportFragmentManager(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The search item only changes the background, home is consumed doing nothing, and exit
		// kills the app and returns false.
		switch (item.getItemId()) {
		case R.id.abSearch:
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.menu_background));
			break;
		case android.R.id.home:
			break;
		case R.id.exitMenuItem:
			AppHelper.killApp(this);
			result = false;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// This builds a menu item from the query, whose label is the trimmed, URL-encoded text, and
		// opens the search results with it.
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
		ci.label = clear(text);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;
		ci.type = 0;
		ci.res = 0;
		Intent intent = new Intent(this, TabProductsActivitySearch.class);
		intent.putExtra("coopMenuItem", ci);
		startActivity(intent);
		// The toast shows the raw query, while the label carries the encoded one.
		Toast.makeText(this, "Ricerca per " + text + "...", Toast.LENGTH_SHORT)
				.show();
		return true;
	}

	/**
	 * Trims then form-encodes, e.g. " pasta fresca " becomes "pasta+fresca"; the one-argument
	 * encode uses the platform default charset.
	 */
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
	}
	
}
