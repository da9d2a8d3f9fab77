/*
 * Shows the contract text and requires acceptance before moving on to delivery-slot selection.
 * onCreate renders the "_contract" HTML extra into a scrolling TextView, using the tablet or phone
 * layout according to phone type. A confirm click checks the accept radio button. If it is
 * checked, GoDeliveryTask fetches the delivery page HTML from a resource URL and hands it to
 * CheckoutWebActivity as "_html". onResume reports checkout step 0.
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabPrivateAreaActivity;

import renriza.coop.R;

public class ContractActivity extends SherlockFragmentActivity implements View.OnClickListener {

    private ImageView back;
	private RadioButton radioBtn;
	/**
	 * Holds the running GoDeliveryTask. It is cleared when the task finishes or is cancelled.
	 */
	private GoDeliveryTask task = null;
	/**
	 * Written by GoDeliveryTask in the background and read by onPostExecute. onCreate resets it to
	 * null.
	 */
	private String html;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        TelephonyManager tm = (TelephonyManager) (getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE){
            // sono in tablet

            setTheme(R.style.TabCoopshopThemeSlideBack);
            super.onCreate(savedInstanceState);
            // The tablet locks to landscape. The phone branch locks to portrait instead.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            setContentView(R.layout.tab_contract);

            String contract = getIntent().getStringExtra("_contract");
            TextView contractText = (TextView) findViewById(R.id.tab_contractText);
            contractText.setMovementMethod(new ScrollingMovementMethod());
            // Html.fromHtml turns the contract markup into styled spans. ScrollingMovementMethod
            // lets the TextView scroll its own text, so a long contract fits the fixed view.
            contractText.setText(Html.fromHtml(contract), TextView.BufferType.SPANNABLE);

            LinearLayout btn = (LinearLayout) findViewById(R.id.tab_contractConfirmBtn);
            btn.setOnClickListener(this);

            // Starts null, so onPostExecute's null check passes only after a fetch has set it.
            html = null;

            radioBtn = (RadioButton) findViewById(R.id.tab_radioAccept);

            back = (ImageView) findViewById(R.id.title_btn_slide_back);
            back.setOnClickListener(this);

            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
        }
        else{
            setTheme(R.style.CoopshopThemeSubtitle);
            // The phone branch applies its own subtitle theme before the window is created.
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.title);
            TextView title = (TextView) findViewById(R.id.title_message);
            title.setText(R.string.contract);
            // This replaces the title layout, so the views looked up from here on come from the
            // contract layout.
            setContentView(R.layout.contract);

            String contract = getIntent().getStringExtra("_contract");

            TextView contractText = (TextView) findViewById(R.id.contractText);
            contractText.setMovementMethod(new ScrollingMovementMethod());
            contractText.setText(Html.fromHtml(contract), TextView.BufferType.SPANNABLE);

            ImageButton btn = (ImageButton) findViewById(R.id.contractConfirmBtn);
            btn.setOnClickListener(this);

            html = null;

            // Set in both branches, because onClick reads it on every confirm press.
            radioBtn = (RadioButton) findViewById(R.id.radioAccept);
        }
	}

	@Override
	protected void onResume(){
		super.onResume();

		 DataService ds =  (DataService) getApplication();
		 ProductAction pa = new ProductAction(ProductAction.ACTION_CHECKOUT).
				 setCheckoutStep(0).setTransactionAffiliation(ds.getCurrentShop().shopName);
		 HitBuilders.ScreenViewBuilder b = new HitBuilders.ScreenViewBuilder().setProductAction(pa);
		 Tracker tracker = ds.getDefaultTracker();
		 tracker.setScreenName("checkoutStep0");
		 tracker.send(b.build());

	}

	@Override
	public void onClick(View v) {

		// Without acceptance no request is made; only the warning dialog appears.
		if (!radioBtn.isChecked()) {
			AppHelper.showDialog(getSupportFragmentManager(), R.string.warning, R.string.refuse_message);

		} else {

            // Shown here on the UI thread and dismissed in onPostExecute.
            AppHelper.showProgressDialog(this, "attendere prego");

			// A fresh task on every accepted click, since an AsyncTask can run only once.
			task = new GoDeliveryTask();
			task.execute((Void) null);
		}
	}

	public class GoDeliveryTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				// goToDelivery
				DataService ds = DataService.getInstance();
				// The delivery URL comes from a string resource. The returned HTML is stored in
				// the outer field for onPostExecute.
				html = ds.goToDeliveryBandFromContract(getString(R.string.url_go_delivery));

			} catch (Exception ex) {
                // Any Exception ends the attempt with false, so onPostExecute skips navigation.
                AppHelper.showError(getSupportFragmentManager(), ex);

				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;

			// Navigation needs both a successful call and a non-null page. A call that returned
			// null therefore just dismisses the dialog.
			if (success && html!=null) {

				Intent activityCheckoutWeb = new Intent(ContractActivity.this, CheckoutWebActivity.class);
				activityCheckoutWeb.putExtra("_html", html);
				startActivity(activityCheckoutWeb);
			}
			// Dismissed on failure too, so the error leaves the screen usable.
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

        // False for the items handled here, otherwise the superclass result.
        boolean changeCollapsedState = false;

        TelephonyManager tm = (TelephonyManager) (getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        int phoneType = tm.getPhoneType();

        // A phone type of NONE selects the tablet menu handling, matching the layout choice in
        // onCreate.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            // sono in tablet
            switch (item.getItemId()){
                case R.id.showCartItem:
                    Intent intent = new Intent(this, TabCartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Keeps CLEAR_TOP and adds NO_HISTORY, so the cart reuses an existing instance
                    // and drops off the back stack once left.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    break;
                case R.id.showPrivateAreaItem:
                    // check se sono loggato
                    DataService ds = DataService.getInstance();
                    CoopUser user = ds.getCoopUser();

                    // Only a logged-in user reaches the private area. Otherwise a toast asks them
                    // to log in.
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
            // The phone branch leaves cart, private area and exit to AppHelper.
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
