/*
 * Opens the app on a grid of shop images built from a shop list fetched over HTTP, plus login and
 * registration buttons. setupHome parses the response with Gson and hands it to updateView, which
 * lays out only the visible shops, one or two per table row. A click on a shop routes to the drive
 * menu, home delivery, or the address screen, depending on the shop type and on whether
 * DataService holds a saved address. The login button opens LoginActivity or runs LogoutTask,
 * depending on whether DataService has a user. The register button runs NewUserTask, which loads
 * the registration page before opening NewUserActivity.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.VolleySingleton;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.CoopShopList;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.util.Utils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private Gson gson;
	/**
	 * Full shop list from the last successful fetch, including hidden shops. It is null on a new
	 * instance, so onCreate then fetches the list.
	 */
	private List<CoopShop> homeConfig;
	private NewUserTask taskNewUser;
	private LogoutTask task = null;
	private LinearLayout login;
	private ImageView loginImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		setContentView(R.layout.welcome);
		
		login = (LinearLayout) findViewById(R.id.welc_login);
		login.setOnClickListener(this);
		loginImg = (ImageView) findViewById(R.id.welc_login_img);
		
		gson = new Gson();
		
		LinearLayout regist = (LinearLayout) findViewById(R.id.welc_regist);
		regist.setOnClickListener(this);
		
		if (homeConfig == null)
			setupHome();
		else
			updateView(homeConfig);
	}
	
	/**
	 * Requests the shop list with a GET and parses its "shops" array into CoopShop objects. The
	 * TypeToken keeps the List element type for Gson. On success the table is drawn, and the full
	 * list is stored both here and in DataService. On a JSON or network error the error is shown
	 * instead. Either way the progress dialog shown below is dismissed, but only when a listener
	 * fires, after the shared Volley queue completes the request.
	 */
	private void setupHome() {
		String url = getString(R.string.url_getShops);
		
		AppHelper.showProgressDialog(this, "Attendere...");
		
		JsonObjectRequest shopsConfig = new JsonObjectRequest(Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {                   	
                        	Log.d("TESTING", "Response: "+response.getJSONArray("shops").toString());
                        	Type listType = new TypeToken<List<CoopShop>>() {}.getType();
                            List<CoopShop> shops = gson.fromJson(response.getJSONArray("shops").toString(), listType);
                            updateView(shops);
                            
                            homeConfig = shops;
                            DataService.getInstance().setShopsList(new CoopShopList(shops));
                            
                            AppHelper.dismissProgressDialog();
                        } catch (JSONException e) {
                        	e.printStackTrace();
                        	AppHelper.showError(getSupportFragmentManager(), e);
                        	AppHelper.dismissProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
                	@Override
                	public void onErrorResponse(VolleyError e) {
                		e.printStackTrace();
                		AppHelper.showError(getSupportFragmentManager(), e);
                		AppHelper.dismissProgressDialog();
                	}
                });
		
		VolleySingleton.getInstance(this).addToRequestQueue(shopsConfig);
	}
	
	/**
	 * Shops whose visible flag is false are dropped first. The remaining count decides the layout:
	 * 1 shop gets one centred single row, and 2 get one centred double row. 3 get a single row
	 * followed by a double row, and 0 adds nothing.
	 */
	private void updateView(List<CoopShop> shops) {
		List<CoopShop> visibleShops = new ArrayList<CoopShop>();
		
		for (int i=0; i< shops.size(); i++) {
			if (shops.get(i).visible)
				visibleShops.add(shops.get(i));
		}
		
		int size = visibleShops.size();
		TableLayout mainTable = (TableLayout) this.findViewById(R.id.welcomeView);
		
		if (size < 4) {
			if (size == 1)
				rowSingle(mainTable, visibleShops.get(0), true);
			else if (size == 2)
				rowDouble(mainTable, visibleShops.get(0), visibleShops.get(1), true);
			else if (size == 3) {
				rowSingle(mainTable, visibleShops.get(0));
				rowDouble(mainTable, visibleShops.get(1), visibleShops.get(2));
			}
		}
		else {
			// From 4 shops up they are paired left to right. For 5, i=0 pairs shops 0 and 1, i=2
			// pairs 2 and 3, and at i=4 the test below (5 > 4) puts shop 4 alone on the last row.
			for (int i=0; i<size; i+=2) {
				CoopShop left = visibleShops.get(i);
				if (i+1 > size-1)
					rowSingle(mainTable, left);
				else {
					CoopShop right = visibleShops.get(i+1);					
					rowDouble(mainTable, left, right);
				}
			}
		}		
	}
	
	private void rowSingle(TableLayout table, final CoopShop shop) {
		rowSingle(table, shop, false);
	}
	
	private void rowDouble(TableLayout table, final CoopShop shop, final CoopShop shop2) {
		rowDouble(table, shop, shop2, false);
	}
	
	/**
	 * A button is added to the row, showing the shop image and opening that shop on click. When
	 * centerVertical is true, the row fills the table's height. The table's own params are then
	 * replaced by FrameLayout params that fill the parent and centre it; only one-row layouts pass
	 * true.
	 */
	private void rowSingle(TableLayout table, final CoopShop shop, Boolean centerVertical) {
		TableRow row = new TableRow(this);
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		lp.width = TableLayout.LayoutParams.WRAP_CONTENT;
		if (centerVertical)
			lp.height = TableLayout.LayoutParams.MATCH_PARENT;
		else
			lp.height = TableLayout.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		row.setBackgroundResource(android.R.color.white);					
		row.setLayoutParams(lp);
		
		ImageButton button = new ImageButton(this);
		// Picasso loads the image into the button without blocking. Both sides are resized to
		// Utils.dpToPx(this, 200).
		Picasso.with(this)
    		.load(shop.storeImage)
    		.resize(Utils.dpToPx(this, 200), Utils.dpToPx(this, 200))
    		.into(button);
		button.setBackgroundResource(android.R.color.white);
		button.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				handleShopClick(shop);
			}
		});
		row.addView(button);
		
		table.addView(row);
		
		if (centerVertical) {
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			flp.gravity = Gravity.CENTER;
			table.setLayoutParams(flp);
		}
	}
	
	private void rowDouble(TableLayout table, final CoopShop shop, final CoopShop shop2, Boolean centerVertical) {
		TableRow row = new TableRow(this);
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		// A double row fills the table's width; its height follows centerVertical exactly as in
		// rowSingle.
		lp.width = TableLayout.LayoutParams.MATCH_PARENT;
		lp.height = TableLayout.LayoutParams.WRAP_CONTENT;
		
		if (centerVertical)
			lp.height = TableLayout.LayoutParams.MATCH_PARENT;
		else
			lp.height = TableLayout.LayoutParams.WRAP_CONTENT;
		
		row.setBackgroundResource(android.R.color.white);		
		row.setLayoutParams(lp);
		
		ImageButton button = new ImageButton(this);
		Picasso.with(this)
        		.load(shop.storeImage)
        		.resize(Utils.dpToPx(this, 200), Utils.dpToPx(this, 200))
        		.into(button);
		button.setBackgroundResource(android.R.color.white);
		button.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				handleShopClick(shop);
			}
		});
		// Each button gets its own params, so the row's are not changed under it.
		lp = new TableRow.LayoutParams();
		lp.width = TableRow.LayoutParams.WRAP_CONTENT;
		lp.height = TableRow.LayoutParams.WRAP_CONTENT;
		// With weight 1 on both buttons, the two split the row's spare width equally.
		lp.weight = 1;					
		button.setLayoutParams(lp);
		
		ImageButton button2 = new ImageButton(this);
		Picasso.with(this)
			.load(shop2.storeImage)
			.resize(Utils.dpToPx(this, 200), Utils.dpToPx(this, 200))
			.into(button2);
		button2.setBackgroundResource(android.R.color.white);
		button2.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				handleShopClick(shop2);
			}
		});
		lp = new TableRow.LayoutParams();
		lp.width = TableRow.LayoutParams.WRAP_CONTENT;
		lp.height = TableRow.LayoutParams.WRAP_CONTENT;
		lp.weight = 1;
		button2.setLayoutParams(lp);
		
		row.addView(button);
		row.addView(button2);
		
		table.addView(row);
		
		if (centerVertical) {
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			flp.gravity = Gravity.CENTER;
			table.setLayoutParams(flp);
		}
	}
	
	/**
	 * Drive shops open DriveMenuActivity with the shop's shopVsId. Home-delivery shops open
	 * HomeDeliveryActivity only when DataService holds a city, zip code and street. The three
	 * values go as strings along with SHOP_ID, and a progress dialog is shown first. Without all
	 * three, AddressActivity opens instead. A shop that is neither type leaves intent null, so the
	 * click does nothing.
	 */
	private void handleShopClick(CoopShop shop) {
		Intent intent = null;
		
		if (shop.isDrive()) {
			intent = new Intent(this, DriveMenuActivity.class);
			intent.putExtra("SHOP_ID", shop.shopVsId);
		} else if (shop.isDomicilio()) {
			DataService ds = DataService.getInstance();
			
			if ((ds.getCity()!=null)
				&&(ds.getZipCode()!=null)
				&&(ds.getStreet()!=null)) {
				intent = new Intent(this, HomeDeliveryActivity.class);
				intent.putExtra("_zip_code", ds.getZipCode().toString());
    	    	intent.putExtra("_city", ds.getCity().toString());
    	    	intent.putExtra("_street", ds.getStreet().toString());
    	    	intent.putExtra("SHOP_ID", shop.shopVsId);
    	    	
    	    	AppHelper.showProgressDialog(this, "attendere prego");
			} else {
				intent = new Intent(this, AddressActivity.class);
				intent.putExtra("SHOP_ID", shop.shopVsId);
			}
		}
		
		if (intent != null)
			startActivity(intent);
	}
	
	/**
	 * Shows the login image and clears the saved address when DataService has no user, and the
	 * logout image otherwise. Clearing here means a logged-out session does not keep an earlier
	 * user's address for handleShopClick.
	 */
	private void updateButton() {
		System.out.println("updateButton "+DataService.getInstance().getCoopUser());
		if (DataService.getInstance().getCoopUser() == null) {
			loginImg.setImageResource(R.drawable.login);
			DataService.getInstance().clearZipStreetCity();
		} else
			loginImg.setImageResource(R.drawable.logout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume, so the icon follows login and logout done on other screens.
		updateButton();
	}
	
	@Override
	public void onClick(View view) {
		try {
			Intent intent = null;
			
			// Starting a task or an activity can throw; both paths share the catch below, which
			// shows the error.
			switch (view.getId()) {
			case R.id.welc_login:
				if (DataService.getInstance().getCoopUser() == null) {
					intent = new Intent(this, LoginActivity.class);
				} else {					
					task = new LogoutTask();
					task.execute((Void) null);
				}
				break;
			case R.id.welc_regist:					
				taskNewUser = new NewUserTask();
				taskNewUser.execute((Void) null);						
				break;
			}
			
			if (intent != null)
				startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppHelper.showError(getSupportFragmentManager(), ex);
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
		
		// Here the exit item only goes back, and result stays false for it.
		if (item.getItemId() == R.id.exitMenuItem) {
			this.onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Logs out on the server, then clears the "tel" and "login" preference files. An exception at
	 * any step returns false, and the button and saved address are left unchanged.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				ds.logout(getString(R.string.url_logout));
				
				AppHelper.clearTelecom(getSharedPreferences("tel", MODE_PRIVATE));
				AppHelper.clearLogin(getSharedPreferences("login", MODE_PRIVATE));
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;
			
			// After a successful logout DataService should have no user, so updateButton shows the
			// login image. The saved address is cleared as well.
			if (success) {
				updateButton();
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
	 * Fetches the registration page HTML in the background; NewUserActivity receives it as the
	 * "_html" extra.
	 */
	public class NewUserTask extends AsyncTask<Void, Void, Boolean> {
		private String html;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				
				html = ds.getPageNewUser(getString(R.string.url_registration));
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;
			
			// Only a successful fetch opens NewUserActivity and dismisses the progress dialog; a
			// failure leaves both to the error shown in doInBackground.
			if (success) {				
				Intent intent = new Intent(WelcomeActivity.this, NewUserActivity.class);
				intent.putExtra("_html", html);
				startActivity(intent);
				
				AppHelper.dismissProgressDialog();
			}
		}
		
		@Override
		protected void onCancelled() {
			task = null;
		}
	}
}
