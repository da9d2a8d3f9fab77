/*
 * Shows either a web page or a ready-made HTML string, taken from the "_url" and "_html" extras,
 * inside a WebView with JavaScript enabled. onCreate chooses a tablet or phone setup by whether
 * the device has no phone radio. The tablet branch applies its own theme, locks landscape and adds
 * a back button. Both branches sync cookies through DataService before anything loads. A non-empty
 * URL takes priority over the HTML, and the home button and options menu pick tablet or phone
 * screens with the same phone-type check.
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabPrivateAreaActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import renriza.coop.R;

public class ResultWebActivity extends SherlockFragmentActivity {
	
	private String html;
	private WebView wv;
	private String url;
	
	private LinearLayout itemHome;
	private ImageView back;
	
	/**
	 * Kept so that the home button's click handler can repeat the phone-type check after onCreate.
	 */
	private TelephonyManager manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		manager = (TelephonyManager) getApplicationContext().getSystemService(getApplicationContext().TELEPHONY_SERVICE);
		
		// A device without a phone radio is treated as a tablet, both here and in the other
		// handlers.
		if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
			// The theme is applied before super.onCreate so that the window and action bar are
			// built with it.
			setTheme(R.style.TabCoopshopThemeSlideBack);
			super.onCreate(savedInstanceState);
			
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			setContentView(R.layout.tab_resultweb);
			
			html = (String) getIntent().getSerializableExtra("_html");
			url = (String) getIntent().getSerializableExtra("_url");
			
			wv = (WebView) findViewById(R.id.tab_resultweb);
			wv.getSettings().setJavaScriptEnabled(true);
			
			DataService ds = DataService.getInstance();
			// Runs before the page is loaded at the end of onCreate, so whatever it sets up is in
			// place for the first request.
			ds.synchCookies(this);
			
			itemHome = (LinearLayout) findViewById(R.id.tab_home_button);
			
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_tablet));
			
			back = (ImageView) findViewById(R.id.title_btn_slide_back);
			back.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
				       onBackPressed();
				  }
			});
			
		} else {
			super.onCreate(savedInstanceState);
			
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			setContentView(R.layout.resultweb);
			
			html = (String) getIntent().getSerializableExtra("_html");
			url = (String) getIntent().getSerializableExtra("_url");
			
			wv = (WebView) findViewById(R.id.resultWeb);
			wv.getSettings().setJavaScriptEnabled(true);
			
			DataService ds = DataService.getInstance();
			ds.synchCookies(this);
			
			itemHome = (LinearLayout) findViewById(R.id.home_button);
		}
		
		// Installing a client, even one that defers to the default, keeps links followed in the
		// page inside this WebView instead of handing them to another app.
		wv.setWebViewClient(new WebViewClient() {
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								
								return super.shouldOverrideUrlLoading(view, url);
							}
						});
		// A null or empty URL falls back to the HTML string, which is loaded with no base URL.
		if (url != null && url.length() > 0) 
            wv.loadUrl(url);
        else
            wv.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
		
		itemHome.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
					// On tablets this screen is finished before the welcome screen starts. The
					// phone branch leaves it on the back stack.
					finish();
					Intent intent = new Intent(ResultWebActivity.this, TabWelcomeActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ResultWebActivity.this, WelcomeActivity.class);
					startActivity(intent);
				}
			  }
	    });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {	
		Context context = getApplicationContext();
		TelephonyManager manager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
		
		// Items handled here leave result false; only unhandled items return the superclass value.
		boolean result = false;

		if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
			switch (item.getItemId()) {
				case R.id.showPrivateAreaItem:
					DataService ds = DataService.getInstance();
					CoopUser user = ds.getCoopUser();
					// On tablets the private area needs a logged-in user. Without one, a toast is
					// shown instead.
					if (user == null) {
						Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(this, TabPrivateAreaActivity.class);
						startActivity(intent);
					}
					break;
				case R.id.showCartItem:
					Intent intent = new Intent(this, TabCartActivity.class);
					// CLEAR_TOP survives, because the next line ORs NO_HISTORY onto the existing
					// flags.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					break;
				case R.id.exitMenuItem:
					AppHelper.killApp(this);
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
	
}
