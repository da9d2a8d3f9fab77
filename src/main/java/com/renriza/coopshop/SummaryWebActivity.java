/*
 * Shows a checkout summary page, passed in the starting intent as HTML, in a WebView, and submits
 * the order when the confirm button is pressed. Devices with no phone radio get a landscape tablet
 * layout; other devices get the phone layout. ConfirmTask does the network work off the UI thread.
 * It writes the html and url fields, which onPostExecute passes to ResultWebActivity before
 * emptying the cart. Analytics are sent at two points: onResume records checkout step 3, and
 * measuringTransaction records the purchase with every cart product.
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CheckoutForm;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabPrivateAreaActivity;

import renriza.coop.R;

public class SummaryWebActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private CheckoutForm form;
	private WebView wv;
	/**
	 * Holds the running ConfirmTask; onPostExecute and onCancelled set it back to null.
	 */
	private ConfirmTask task;
	/**
	 * Both are set by ConfirmTask in the background and read in onPostExecute as the "_html" and
	 * "_url" extras. The pay-at-delivery path never sets url, so there it stays null unless an
	 * earlier run set it.
	 */
	private String html = null;
	private String url = null;
	private ImageView back;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Devices reporting PHONE_TYPE_NONE get the tablet theme, layout and fixed landscape
		// orientation. The theme is set before super.onCreate so that it applies to this activity.
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			setTheme(R.style.TabCoopshopThemeSlideBack);
			super.onCreate(savedInstanceState);
			
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			
			setContentView(R.layout.tab_summaryweb);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			// This local html only feeds the WebView; the field of the same name is filled later
			// by ConfirmTask. JavaScript is enabled before the page loads, and the page has no
			// base URL.
			String html = (String) getIntent().getSerializableExtra("_html");
			form = (CheckoutForm) getIntent().getSerializableExtra("_form");
			wv = (WebView) findViewById(R.id.tab_summaryWebCheckout);
			LinearLayout btn = (LinearLayout) findViewById(R.id.tab_summaryConfirmBtn);
			btn.setOnClickListener(this);
			WebSettings js = wv.getSettings();
			js.setJavaScriptEnabled(true);
			wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			
			back = (ImageView) findViewById(R.id.title_btn_slide_back);
			back.setOnClickListener(this);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
		} else {
			super.onCreate(savedInstanceState);
			
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			
			setContentView(R.layout.summaryweb);
			
			String html = (String) getIntent().getSerializableExtra("_html");
			form = (CheckoutForm) getIntent().getSerializableExtra("_form");
			wv = (WebView) findViewById(R.id.summaryWebCheckout);
			ImageButton btn = (ImageButton) findViewById(R.id.summaryConfirmBtn);
			btn.setOnClickListener(this);
			WebSettings js = wv.getSettings();
			js.setJavaScriptEnabled(true);
			wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			
			back = (ImageView) findViewById(R.id.title_btn_slide_back);
			back.setOnClickListener(this);
		}
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    DataService ds = (DataService)this.getApplication();
	    // Reports checkout step 3 as a screen view named checkoutStep3, with the current shop's
	    // name as affiliation.
	    ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT)
		    .setCheckoutStep(3)
		    .setTransactionAffiliation(((DataService) getApplication()).getCurrentShop().shopName);
	    
	    HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
		            .setProductAction(productAction);
	    
	    Tracker t = ds.getDefaultTracker();
	    t.setScreenName("checkoutStep3");
	    t.send(builder.build());
	}
	
	@Override
	public void onClick(View v) {
		// Only the back image returns to the previous screen; any other click, from either
		// layout's confirm button, starts a new ConfirmTask.
		if(R.id.title_btn_slide_back == v.getId()) {
			this.onBackPressed();
		} else {
			task = new ConfirmTask(getApplicationContext());
			task.execute((Void) null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.exit_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;
		
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		// The tablet branch opens its screens directly, while the phone branch hands the same
		// three items to AppHelper. In both branches result stays false for the handled items.
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			switch (item.getItemId()) {
			case R.id.exitMenuItem:
				AppHelper.killApp(this);
				break;
				
			case R.id.showCartItem:
				Intent cartintent  = new Intent(this, TabCartActivity.class);
				cartintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// OR-ing keeps the CLEAR_TOP flag added above while adding NO_HISTORY.
				cartintent.setFlags(cartintent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(cartintent);
				break;
				
			case R.id.showPrivateAreaItem:
				// The private area opens only when DataService has a logged-in user; otherwise a
				// short toast is shown.
				CoopUser user = DataService.getInstance().getCoopUser();
				if (user != null) {
					Intent privintent = new Intent(this, TabPrivateAreaActivity.class);
					startActivity(privintent);
				} else {
					Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
				}
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
			}
		} else {
			
			if (item.getItemId() == R.id.exitMenuItem) {
				AppHelper.killApp(this);
			} else if (item.getItemId() == R.id.showCartItem) {
				AppHelper.showCart(this);
			} else if (item.getItemId() == R.id.showPrivateAreaItem) {
				AppHelper.showPrivateArea(this);
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one purchase hit from the cart as it is at call time. Revenue is cart.total and
	 * shipping is cart.deliveryCostWithoutBand, and each product is added with its code, name,
	 * price, promotion as coupon code, and quantity. ConfirmTask calls this in the background,
	 * before onPostExecute empties the cart.
	 */
	private void measuringTransaction(String transId) {
		DataService ds = (DataService) getApplication();
		Cart cart = ds.getCart();
		
		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
				.setTransactionId(transId).setTransactionRevenue(cart.total).setTransactionShipping(cart.deliveryCostWithoutBand)
				.setTransactionAffiliation(ds.getCurrentShop().shopName);
		
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
	            .setProductAction(productAction);
		
		Tracker t = ds.getDefaultTracker();
		t.setScreenName("Purchase");
		
		for (int i = 0; i < cart.products.size(); i++ ) {
			CoopProduct p = cart.products.get(i);
			
			Product product = new Product()
					.setId(p.code).setName(p.name).setPrice(p.price)
					.setCouponCode(p.promotion).setQuantity(p.quantity);
			
			builder.addProduct(product);
		}
		
		t.send(builder.build());
	}
	
	/**
	 * Submits the order between a progress dialog shown in onPreExecute and dismissed in
	 * onPostExecute. The Boolean from doInBackground decides whether the result screen opens.
	 */
	public class ConfirmTask extends AsyncTask<Void, Void, Boolean> {
		Context ctx;
		
		public ConfirmTask(Context context) {
			ctx = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppHelper.showProgressDialog(SummaryWebActivity.this, "attendere prego");
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				DataService ds = DataService.getInstance();
				
				// When tipoPagamento is "0", the form is posted to the payment page, and the
				// returned html may carry a replacement url. Any other value captures the order
				// for payment on delivery, then fetches the result page with the captured
				// codTrans, type and order number. In this branch the purchase hit goes out with
				// an empty transaction id, before the request is made.
				if (form.tipoPagamento.equals("0")) {
					url = getString(R.string.url_goToPayment).concat("?json=true&isApp=true&isAndroid=true");
					String[][] prs = form.toParams();
					measuringTransaction("");
					html = ds.goToPaymentResult(url, prs);
					//in order to get payment url if it exists..
					String newUrl = html.substring(html.indexOf("_BEGIN_PAYMENT_URL_")+19, html.indexOf("_END_PAYMENT_URL"));
					if ((newUrl!=null)&&(newUrl.length()>0)) {
						url=newUrl;
					}
				} else {
					CheckoutForm result = ds.captureOrderWithPaymentAtDelivery(getString(R.string.url_captureOrderPayDel), form);
					
					String[][] p =  { 
							{ "divisa", "EUR" },
							{ "codTrans", result.codTrans },
							{ "esito", "OK" },
							{ "paymentType",  result.tipoPagamento },
							{ "orderNumber", result.orderNumber },
							{ "messaggio", "" }
					};
					
					// The captured order's codTrans becomes the purchase's transaction id.
					measuringTransaction(result.codTrans);
					html = ds.goToPaymentResult(getString(R.string.url_goToPaymentResult), p);
				}
			} catch (Throwable ex) {
				Log.d("TESTING", "Catch "+ex.getMessage());
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;
			AppHelper.dismissProgressDialog();
			
			if (success) {
				Intent intent = new Intent(SummaryWebActivity.this, ResultWebActivity.class);
				intent.putExtra("_html", html);
				intent.putExtra("_url", url);					
				startActivity(intent);
				
				// The cart is emptied only on success, after the result screen has started. By
				// then measuringTransaction has already read the cart.
				DataService ds = DataService.getInstance();
				ds.emptyCart();
			}
		}
		
		@Override
		protected void onCancelled() {
			task = null;
		}
	}
}
