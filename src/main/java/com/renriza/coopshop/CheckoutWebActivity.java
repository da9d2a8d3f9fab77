/*
 * Shows the delivery-slot HTML page in a WebView and turns its form submission into a native
 * request. onCreate reads the "_html" extra and rewrites the form action using two string
 * resources. It then appends a hidden script that resubmits the first form with GET, and loads the
 * page with JavaScript enabled. The confirm button runs that script, and the WebViewClient
 * intercepts the resulting URL. If the URL carries the slot parameter, ConfirmTask fetches a
 * CheckoutForm and opens the tablet or phone address screen with it as "_form".
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CheckoutForm;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabCheckoutAddressActivity;
import com.renriza.coopshop.tablet.TabPrivateAreaActivity;

import renriza.coop.R;

public class CheckoutWebActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private ImageView back;
	private WebView wv;
	/**
	 * Holds the running ConfirmTask. onPostExecute and onCancelled both set it back to null.
	 */
	private ConfirmTask task;
	/**
	 * Written by ConfirmTask on its background thread and read by onPostExecute, which passes it
	 * on as the "_form" extra.
	 */
	private CheckoutForm form;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A phone type of NONE is taken to mean a tablet. onPostExecute and onOptionsItemSelected
		// repeat the same test, so all three pick the same tablet or phone screens.
		TelephonyManager tm = (TelephonyManager) (getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		int phoneType = tm.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			// sono in tablet

			setTheme(R.style.TabCoopshopThemeSlideBack);
			// The theme is set just before this call so the window is built with it. Setting it
			// after super.onCreate would leave the default theme in place.
			super.onCreate(savedInstanceState);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.tab_checkoutweb);

			// This page is the delivery HTML that ContractActivity passes in. replaceAll reads the
			// old-action resource as a regular expression, not as a literal string.
			String html = (String) getIntent().getSerializableExtra("_html");

			// Cambio l'azione
			html = html.replaceAll(getString(R.string.delivery_old_action),
					getString(R.string.delivery_new_action));

			// Cambio il form
			html += getSubmitScript();

			// wv must be assigned before load(html), because load configures and fills this view.
			wv = (WebView) findViewById(R.id.tab_webCheckout);
			LinearLayout btn = (LinearLayout) findViewById(R.id.tab_checkoutConfirmBtn);
			btn.setOnClickListener(this);
			load(html);
			back = (ImageView) findViewById(R.id.title_btn_slide_back);
			back.setOnClickListener(this);

			wv.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Only URLs containing the encoded slot field name count as a slot choice. Any
					// other navigation shows the slot warning dialog instead. Returning true in
					// both cases stops the WebView from loading the URL itself, so the page stays
					// on screen.
					if (url.indexOf("%7BactionForm.fasciaConsegna%7D=") != -1) {
						AppHelper.showProgressDialog(CheckoutWebActivity.this,
								"attendere prego");
						// A new task is created on every matching submission, because an AsyncTask
						// can be executed only once.
						task = new ConfirmTask(url);
						task.execute((Void) null);
					} else
						AppHelper.showDialog(
								CheckoutWebActivity.this
										.getSupportFragmentManager(),
								R.string.error,
								getString(R.string.fasciaWarning));
					return true;
				}
			});
			// Only the tablet branch gets the tablet header drawable.
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
		} else {
			super.onCreate(savedInstanceState);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			setContentView(R.layout.checkoutweb);

			String html = (String) getIntent().getSerializableExtra("_html");

			// Cambio l'azione
			html = html.replaceAll(getString(R.string.delivery_old_action),
					getString(R.string.delivery_new_action));

			// Cambio il form
			html += getSubmitScript();

			// The phone branch wires up the same flow with the phone layout. It sets no theme and
			// does not lock orientation.
			wv = (WebView) findViewById(R.id.webCheckout);
			ImageButton btn = (ImageButton) findViewById(R.id.checkoutConfirmBtn);
			btn.setOnClickListener(this);
			load(html);
			back = (ImageView) findViewById(R.id.title_btn_slide_back);
			back.setOnClickListener(this);

			wv.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// This is the same interception as the tablet client: a slot URL starts
					// ConfirmTask, and anything else shows the warning.
					if (url.indexOf("%7BactionForm.fasciaConsegna%7D=") != -1) {
						AppHelper.showProgressDialog(CheckoutWebActivity.this,
								"attendere prego");
						task = new ConfirmTask(url);
						task.execute((Void) null);
					} else
						AppHelper.showDialog(
								CheckoutWebActivity.this
										.getSupportFragmentManager(),
								R.string.error,
								getString(R.string.fasciaWarning));
					return true;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		DataService ds = (DataService) getApplication();
		// Reports checkout step 1, with the current shop's name as affiliation. ContractActivity
		// reports step 0 for the screen before this one.
		ProductAction pa = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(1).setTransactionAffiliation(ds.getCurrentShop().shopName);
		HitBuilders.ScreenViewBuilder b = new HitBuilders.ScreenViewBuilder().setProductAction(pa);
		Tracker tracker = ds.getDefaultTracker();
		tracker.setScreenName("checkoutStep1");
		tracker.send(b.build());

	}

	private void load(String html) {
		// JavaScript must be on, or neither the appended __go function nor the javascript: URL in
		// submit can run.
		wv.getSettings().setJavaScriptEnabled(true);
		// The page is loaded from the in-memory string as UTF-8 HTML rather than fetched over the
		// network.
		wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private String getSubmitScript() {
		// Appended after the page markup. __go switches the first form to GET, so the chosen
		// fields end up in the query string that shouldOverrideUrlLoading inspects. The button is
		// hidden, so the native confirm button is the only trigger.
		return "<script language='JavaScript' type='text/JavaScript'>\n"
				+ "function __go(){document.forms[0].method='get';"
				+ "document.forms[0].submit();}"
				+ "</script><input type='button' "
				+ "style='display:none' value='invia' onclick='__go()'/>";
	}

	private void submit() {
		// Runs __go inside the loaded page. This only works after load has run, since the function
		// is part of that page.
		wv.loadUrl("javascript:__go()");
	}

	@Override
	public void onClick(View v) {

		// Listeners are set on just two views, the back image and the confirm button. Any view
		// other than back therefore submits the form.
		if (R.id.title_btn_slide_back == v.getId()) {
			onBackPressed();
		} else {
			submit();
		}
	}

	/**
	 * Turns the intercepted slot URL into a CheckoutForm off the UI thread, then navigates to the
	 * address step.
	 */
	public class ConfirmTask extends AsyncTask<Void, Void, Boolean> {

		private String url;

		public ConfirmTask(String url) {
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// The intercepted URL already has a query string, because it matched the slot
				// parameter with its "=". "&json=true" is therefore appended as one more
				// parameter.
				form = ds.goToAddressContract(url + "&json=true");
			} catch (Throwable ex) {
				// Any Throwable returns false, so onPostExecute skips navigation and only
				// dismisses the progress dialog.
				AppHelper.showError(getSupportFragmentManager(), ex);
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;

			if (success) {
				// Repeats the tablet test from onCreate to choose the matching address activity.
				TelephonyManager tm = (TelephonyManager) (getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
				int phoneType = tm.getPhoneType();
				if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
					// sono in tablet
					Intent activityTabCheckoutAddress = new Intent( CheckoutWebActivity.this, TabCheckoutAddressActivity.class);
					activityTabCheckoutAddress.putExtra("_form", form);
					startActivity(activityTabCheckoutAddress);
				} else {

					Intent activityCheckoutAddress = new Intent( CheckoutWebActivity.this, CheckoutAddressActivity.class);
					activityCheckoutAddress.putExtra("_form", form);
					startActivity(activityCheckoutAddress);

				}

			}
			// Runs for both outcomes, so the dialog opened in shouldOverrideUrlLoading never stays
			// up after the task ends.
			AppHelper.dismissProgressDialog();
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Set to false for the items handled here. Any other item takes the superclass result.
        boolean changeCollapsedState = false;

        TelephonyManager tm = (TelephonyManager) (getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        int phoneType = tm.getPhoneType();

        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            // sono in tablet
            switch (item.getItemId()){
                case R.id.showCartItem:
                    Intent intent = new Intent(this, TabCartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The OR keeps CLEAR_TOP while adding NO_HISTORY. The cart replaces activities
                    // above an existing instance and leaves the back stack once the user navigates
                    // away.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    break;
                case R.id.showPrivateAreaItem:
                    // check se sono loggato
                    DataService ds = DataService.getInstance();
                    CoopUser user = ds.getCoopUser();

                    // The private area opens only for a logged-in user. A null user gets a toast
                    // instead.
                    if(user != null){
                        Intent myIntent = new Intent(this, TabPrivateAreaActivity.class);
                        startActivity(myIntent);
                    }
                    else{
                        Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.exitMenuItem:
                    AppHelper.killApp(this);
                    break;
                default:
                    changeCollapsedState = super.onOptionsItemSelected(item);
            }

        }
        else {
            // On phones, cart, private area and exit are delegated to AppHelper.
            if(item.getItemId() == R.id.exitMenuItem){
                AppHelper.killApp(this);
                changeCollapsedState = false;
            }
            else if(item.getItemId() == R.id.showCartItem){
                AppHelper.showCart(this);
                changeCollapsedState = false;
            }
            else if(item.getItemId() == R.id.showPrivateAreaItem){
                AppHelper.showPrivateArea(this);
                changeCollapsedState = false;
            }
            else{
                changeCollapsedState = super.onOptionsItemSelected(item);
            }
        }

        return changeCollapsedState;
    }
}
