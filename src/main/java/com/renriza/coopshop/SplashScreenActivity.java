/*
 * Shows a splash image and then decides where the app starts. onCreate sets the orientation and
 * image by whether the device lacks a phone radio. It then reads stored credentials and any x, y
 * and p query parameters from the launching intent's data, and starts one of two background tasks
 * or the delayed welcome path. SearchTask looks up a product by tag and opens its sheet. LoginTask
 * signs in, stores the user's address data in DataService and records a sign-in event. When either
 * task fails it falls back to close(), which opens the welcome screen after
 * AppHelper.SPLASH_DELAY.
 */
package com.renriza.coopshop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabProductsSheetActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import java.util.HashMap;
import java.util.Map;

import renriza.coop.R;

public class SplashScreenActivity extends FragmentActivity{
	private boolean callSuper = true;
	private LoginTask task2;

	private TelephonyManager manager;

	DataService ds = DataService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		ImageView ivSplashScreen = (ImageView) findViewById(R.id.iv_splash_screen);
		
		manager = (TelephonyManager) getApplicationContext().getSystemService(getApplicationContext().TELEPHONY_SERVICE);
		if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			ivSplashScreen.setBackgroundResource(R.drawable.splash_coop_tab);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ivSplashScreen.setBackgroundResource(R.drawable.ic_splash);
		}

		// Stored credentials come back as an array: index 0 holds the username and index 1 the
		// password.
		SharedPreferences savedLogin = getSharedPreferences("login", MODE_PRIVATE);

		String[] loginInfo = AppHelper.getLogin(savedLogin);
		Log.d("TESTING","Login task here "+loginInfo[0]);
		Uri tag = getIntent().getData();
		HashMap<String,String> tags = new HashMap<String,String>();
		// Only parameters that are present are added, so a tag link missing any of the three gives
		// fewer than three entries and is ignored below. For example, data with x=1&y=2 but no p
		// gives two entries, so the login or welcome path runs instead.
		for(String key : new String[]{"x", "y", "p"})
			if(tag != null && tag.getQueryParameter(key) != null)
				tags.put(key, tag.getQueryParameter(key));
		// A launching intent whose data carries a tag's x, y and p opens that product instead of
		// the welcome path. Auto-login runs only when both a stored username and password exist.
		// Otherwise the welcome screen opens after the splash delay.
		if(tags.size() == 3){
			new SearchTask(null, tags).execute();
		} else if(loginInfo != null && loginInfo[0] != null && loginInfo[1] != null){
			new LoginTask(loginInfo[0], loginInfo[1]).execute();
		} else {
			close();
		}
	}

	/**
	 * Both fallbacks end here. The tablet or phone welcome screen opens after the splash delay,
	 * and this activity is not finished.
	 */
	private void close(){
		Handler handler = new Handler();
		// The Handler is created on the main thread, so run executes there once the delay has
		// passed.
		handler.postDelayed(new Runnable() {
			public void run() {
				
				Context context = getApplicationContext();
				TelephonyManager manager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
				
				if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
					Intent intent = new Intent(SplashScreenActivity.this, TabWelcomeActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
					startActivity(intent);
				}
			}
		}, AppHelper.SPLASH_DELAY);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public class LoginTask extends AsyncTask<Void, Void, Boolean> {

		private String userName;
		private String password;

		public LoginTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				DataService ds = DataService.getInstance();			
				// Signs in against two service URLs. Any failure, including a null user whose
				// fields are read below, ends in the catch and returns false.
				CoopUser user= ds.login(getString(R.string.url_ticketService),getString(R.string.url_loginService), userName, password);

				ds.setUser(user);
				ds.setCity(user.comuneVsId);
				ds.setZipCode(user.cap);
				ds.setStreet(user.indirizzo);

			} catch(Throwable ex){
				ex.printStackTrace();
				AppHelper.showError(SplashScreenActivity.this.getSupportFragmentManager(), ex);		
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {	
			if (success) {
				// The Application object is the DataService, which supplies the analytics tracker.
				// The username becomes the tracker's client id for the sign-in event.
				DataService application = (DataService) getApplication();
				Tracker t = application.getDefaultTracker();
				t.setClientId(userName);
				t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("User Sign In").build());
				
				Context context = getApplicationContext();
				TelephonyManager manager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

				if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
					startActivity(new Intent(SplashScreenActivity.this, TabWelcomeActivity.class));
				} else {
					startActivity(new Intent(SplashScreenActivity.this, WelcomeActivity.class));
				}

				AppHelper.dismissProgressDialog();
			} else {
				Log.d("TESTING","Error login!!");
				AppHelper.dismissProgressDialog();
				// A failed auto-login still reaches the welcome screen, after the normal splash
				// delay.
				close();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class SearchTask extends AsyncTask<Void, Void, Boolean> {

		private Map<String,String> tags;
		private String[] telecomInfo;
		private CoopProduct product;

		public SearchTask(String[] telecomInfo, HashMap<String,String> tags){
			this.telecomInfo = telecomInfo;
			this.tags = tags;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// onCreate starts this task only when all three tag values are present.
				product = ds.searchByTag(getString(R.string.url_searchByTag),
						tags.get("x"),tags.get("y"),tags.get("p"));
				// A null result means no product matched the tag. An error dialog is shown, and
				// onPostExecute takes the fallback path.
				if(product == null){
					AppHelper.showDialog(SplashScreenActivity.this.getSupportFragmentManager(), R.string.error, R.string.tag_not_found);		
					return false;
				}
			} catch(Exception ex){
				ex.printStackTrace();				
				AppHelper.showError(SplashScreenActivity.this.getSupportFragmentManager(), ex);		
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {	
			if (success) {
				getApplicationContext();
				TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(getApplicationContext().TELEPHONY_SERVICE);
				Intent intent;
				if (manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
					intent = new Intent(SplashScreenActivity.this, TabProductsSheetActivity.class);
				} else {
					intent = new Intent(SplashScreenActivity.this, ProductSheetActivity.class);
				}
				// NO_HISTORY keeps the product sheet out of the back stack once the user leaves
				// it.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("product", product);

				startActivity(intent);
				AppHelper.dismissProgressDialog();
			} else {
				AppHelper.dismissProgressDialog();
				// Unknown tags and search errors end on the welcome screen after the splash delay.
				close();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
