/*
 * Tablet welcome screen that downloads the shop list with Volley, parses it with Gson and draws
 * each visible shop as an image button in a table of one- or two-button rows. Tapping a shop
 * starts a screen chosen by the shop's type and the stored address. The screen also signs the user
 * in and out through two AsyncTasks that use the DataService singleton and the "login" and "tel"
 * SharedPreferences. A panel for signed-in users is refreshed in onResume, onRestart and after a
 * successful login. homeConfig caches the parsed shops, and mAuthTask blocks a second login while
 * one is running.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.PasswordUsernameValidator;
import com.renriza.coopshop.helpers.VolleySingleton;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.CoopShopList;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.util.Utils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TabWelcomeActivity extends FragmentActivity
		implements OnClickListener {
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
	
    private LinearLayout signInButton;
    private ImageView signInImg;
    private EditText mUsernameView;
    private EditText mPasswordView;
    /**
     * Copy of the username field taken by attemptLogin; UserLoginTask reads it on its worker
     * thread and onPostExecute reuses it for saved credentials and the analytics client id.
     */
    private String mUsername;
    private String mPassword;
    private RelativeLayout loggedLayout;
    private LinearLayout logout;
    private Gson gson;
    private WebView wv;
    /**
     * Last shop list parsed by setupHome; onCreate redraws from it when it is set instead of
     * making a new request.
     */
    private List<CoopShop> homeConfig;

    private CheckBox remember;

    /**
     * Non-null only while a login is running; attemptLogin returns early in that case, and
     * onPostExecute or onCancelled sets it back to null.
     */
    private UserLoginTask mAuthTask = null;
    private LogoutTask task = null;
    
    private Toast toast;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_welcome);
	     
        signInButton = (LinearLayout) findViewById(R.id.tab_sign_in_button);
        signInButton.setOnClickListener(this);
        signInImg = (ImageView) findViewById(R.id.tab_welc_login_img);
        loggedLayout = (RelativeLayout) findViewById(R.id.tab_rl_logged);
        logout = (LinearLayout) findViewById(R.id.tab_button_logout);
        logout.setOnClickListener(this);
        gson = new Gson();

        LinearLayout regist = (LinearLayout) findViewById(R.id.tab_welc_regist);
        regist.setOnClickListener(this);

        wv = (WebView) findViewById(R.id.tab_welcome_log);

        remember = (CheckBox) findViewById(R.id.tab_pwd_remember);

        
        TextView fp = (TextView) findViewById(R.id.tab_login_forgot_password);
        // Shows the forgot-password text as an HTML anchor; the click listener below opens the
        // same URL in a browser with ACTION_VIEW.
        fp.setText(Html.fromHtml("<a href='" + 
        getString(R.string.url_forgotPassword) + "'>" + getString(R.string.login_forgot_password) + "</a>"));
        fp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse( getString(R.string.url_forgotPassword)));
	        	startActivity(i);
				
			}
		});

        mUsernameView = (EditText) findViewById(R.id.tab_userLogin);
        mPasswordView = (EditText) findViewById(R.id.tab_password);
        
        remember.setChecked(false);
        
    	String[] login = AppHelper.getLogin(getSharedPreferences("login", MODE_PRIVATE));

    	// Saved credentials are restored, and "remember" is ticked, only when both the username
    	// and the password entries are present.
    	if ((login!=null) && (login[0]!=null) && (login[1]!=null)) {
    		mUsernameView.setText(login[0]);
    		mPasswordView.setText(login[1]);
    		remember.setChecked(true);
    	}
    	
    	if(homeConfig == null){
    		setupHome();
    	}else{
    		updateView(homeConfig);
    	}
        
    }
    
    /**
     * Sends a GET to url_getShops and expects a JSON object with a "shops" array; the array is
     * parsed into CoopShop objects, drawn, cached in homeConfig and stored in DataService. If the
     * array is missing, the JSONException is printed and nothing is drawn, and the error listener
     * does nothing, so a failed request leaves the table empty.
     */
    private void setupHome(){
    	String url = getString(R.string.url_getShops);
    	
    	JsonObjectRequest shopsConfig = new JsonObjectRequest(Method.GET,url,null, 
    			new Response.Listener<JSONObject>(){
    		@Override
    		public void onResponse(JSONObject response) {
 	        	try {
 	        		Log.d("TESTING","Response: "+response.getJSONArray("shops").toString());
					// A TypeToken is needed because a plain List class would lose the CoopShop
					// element type, and Gson would not know what to build.
					Type listType = new TypeToken<List<CoopShop>>() {}.getType();
					List<CoopShop> config = gson.fromJson(response.getJSONArray("shops").toString(), listType);
					updateView(config);
					homeConfig = config;
					DataService.getInstance().setShopsList(new CoopShopList(config));
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		},new Response.ErrorListener(){
    			@Override
    			public void onErrorResponse(VolleyError error) {
    			}
    		});
    	
    	VolleySingleton.getInstance(this).addToRequestQueue(shopsConfig);
    }
    
    /**
     * Keeps only shops with visible set, then picks a layout by count. With 0 nothing is added;
     * with 1 or 2 a single centred row is drawn; with 3 a single row and then a pair are drawn.
     * With 4 or more, shops are paired in order. For example, 5 gives pairs (0,1) and (2,3), then
     * 4 alone.
     */
    private void updateView(List<CoopShop> shops){
    	int size = shops.size();
    	List<CoopShop> visibleShops = new ArrayList<CoopShop>();
    	for(int i=0;i<size;i++){
    		if(shops.get(i).visible)
    			visibleShops.add(shops.get(i));
    	}
    	
    	size = visibleShops.size();
    	CoopShop left;
    	CoopShop right;
    	TableLayout mainTable = (TableLayout) findViewById(R.id.tab_welcomeView);
    	if(size<4){
    		if (size == 1){
    			rowSingle(mainTable, visibleShops.get(0), true);
    		} else if (size == 2){
    			rowDouble(mainTable, visibleShops.get(0), visibleShops.get(1), true);
    		} else if (size == 3){
    			rowSingle(mainTable, visibleShops.get(0));
    			rowDouble(mainTable, visibleShops.get(1), visibleShops.get(2));
    		}
    	} else {
    		for(int i=0;i<size;i=i+2){
    			left = visibleShops.get(i);
    			// True only when i is the last index, which happens when the count is odd, so the
    			// leftover shop gets a row of its own.
    			if ((i+1) > (size-1)){
    				rowSingle(mainTable, left);
    			} else {
    				right = visibleShops.get(i+1);
    				rowDouble(mainTable, left, right);
    			}
    		}
    	}
    }
    
    private void rowSingle(TableLayout table, CoopShop shop){
    	rowSingle(table, shop, false);
    }
    private void rowDouble(TableLayout table,CoopShop shop, CoopShop shop2){
    	rowDouble(table, shop, shop2, false);
    }
    
    /**
     * With centerVertical, the row fills the table's height and the table's own layout params are
     * replaced by centred MATCH_PARENT FrameLayout params. These params take effect only when the
     * table's parent is a FrameLayout.
     */
    private void rowSingle(TableLayout table,CoopShop shop, Boolean centerVertical){
    	TableRow row = new TableRow(this);
		LayoutParams lp = new TableRow.LayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		if(centerVertical)
			lp.height = LayoutParams.MATCH_PARENT;
		else
			lp.height=LayoutParams.WRAP_CONTENT;
		lp.gravity=Gravity.CENTER;
		row.setBackgroundResource(android.R.color.white);
		row.setLayoutParams(lp);
		
		ImageButton button = new ImageButton(this);
		// Picasso loads storeImage in the background and scales it to a 170 dp square, converted
		// to pixels for this screen by Utils.dpToPx.
		Picasso.with(this)
			.load(shop.storeImage)
			.resize(Utils.dpToPx(this, 170), Utils.dpToPx(this, 170))
			.into(button);

		button.setBackgroundResource(android.R.color.white);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				handleShopClick(shop);
			}
		});
		
		row.addView(button);
		table.addView(row);
		
		if(centerVertical){
			FrameLayout.LayoutParams flp = 
				new FrameLayout.LayoutParams
					(FrameLayout.LayoutParams.MATCH_PARENT, 
					 FrameLayout.LayoutParams.MATCH_PARENT);
			flp.gravity = Gravity.CENTER;
			table.setLayoutParams(flp);
		}
    }
    
    /**
     * Same as rowSingle but with two buttons. The row spans the full width, and each button has
     * weight 1, so the two split the row's width equally.
     */
    private void rowDouble(TableLayout table,CoopShop shop, CoopShop shop2, Boolean centerVertical){
    	TableRow row = new TableRow(this);
		LayoutParams lp = new TableRow.LayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		if(centerVertical)
			lp.height = LayoutParams.MATCH_PARENT;
		else
			lp.height=LayoutParams.WRAP_CONTENT;

		row.setBackgroundResource(android.R.color.white);
		row.setLayoutParams(lp);
		
		ImageButton button = new ImageButton(this);
		Picasso.with(this)
			.load(shop.storeImage)
			.resize(Utils.dpToPx(this, 170), Utils.dpToPx(this, 170))
			.into(button);

		button.setBackgroundResource(android.R.color.white);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				handleShopClick(shop);
			}
		});
		// Each button gets its own params, so the row's are not changed under it.
		lp = new TableRow.LayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height=LayoutParams.WRAP_CONTENT;
		lp.weight=1.0f;
		button.setLayoutParams(lp);
		
		ImageButton button2 = new ImageButton(this);
		Picasso.with(this)
			.load(shop2.storeImage)
			.resize(Utils.dpToPx(this, 170), Utils.dpToPx(this, 170))
			.into(button2);

		button2.setBackgroundResource(android.R.color.white);
		button2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				handleShopClick(shop2);
			}
		});
		
		lp = new TableRow.LayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height=LayoutParams.WRAP_CONTENT;
		lp.weight=1.0f;
		button2.setLayoutParams(lp);
		
		row.addView(button);
		row.addView(button2);
		table.addView(row);
		
		if(centerVertical){
			FrameLayout.LayoutParams flp = 
				new FrameLayout.LayoutParams
					(FrameLayout.LayoutParams.MATCH_PARENT, 
					 FrameLayout.LayoutParams.MATCH_PARENT);
			flp.gravity = Gravity.CENTER;
			table.setLayoutParams(flp);
		}
    }
    
    /**
     * Only two type values start a screen. For "drive", the drive menu opens with the shop id. For
     * "consegna_domicilio", the address screen opens if the city, zip code or street is null;
     * otherwise home delivery opens with all three. Any other type does nothing. shop.type must
     * not be null, because equals is called on it.
     */
    private void handleShopClick(CoopShop shop){
    	Intent intent = null;
        if(shop.type.equals("drive")){
    		intent = new Intent(this,TabDriveMenuActivity.class);
    		intent.putExtra("SHOP_ID", shop.shopVsId);
        }
        else if (shop.type.equals("consegna_domicilio")) {
        	
        	DataService ds = DataService.getInstance();
        	
        	if (ds.getCity() == null || ds.getZipCode() == null || ds.getStreet() == null) {

        		Log.i("LOGIN ACTIVITY ", " l'utente non ha inserito address");
        		intent = new Intent(this, TabAddressActivity.class);
        		intent.putExtra("SHOP_ID", shop.shopVsId);
        		
        	} else {
        		
        		Log.i("LOGIN ACTIVITY ", " l'utente ha inserito address "+ ds.getZipCode().toString());
        		Log.i("LOGIN ACTIVITY ", " l'utente ha inserito address "+ ds.getCity().toString());
        		Log.i("LOGIN ACTIVITY ", " l'utente ha inserito address "+ ds.getStreet().toString());
        		intent = new Intent(this, TabHomeDeliveryActivity.class);
        		intent.putExtra("_zip_code", ds.getZipCode().toString());
        		intent.putExtra("_city", ds.getCity().toString());
        		intent.putExtra("_street", ds.getStreet().toString());
        		intent.putExtra("SHOP_ID", shop.shopVsId);
        		
        		// The progress dialog is shown just before the home delivery screen starts.
        		AppHelper.showProgressDialog(this, "attendere prego");
        	}
        }
        
        if(intent!=null){
        	startActivity(intent);
        }
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	updateWelcome();
    }
    
    /**
     * Reads the signed-in user from DataService. If there is one, it shows the logged panel and
     * loads the welcome page in the WebView, with the session id placed in the path and the name
     * and surname URL-encoded. With no user, it clears the stored address, so the next
     * home-delivery tap goes through the address screen.
     */
    private void updateWelcome() {
    	CoopUser u = DataService.getInstance().getCoopUser();
    	
    	if (u!=null) {
    		loggedLayout.setVisibility(View.VISIBLE);
    		// The one-argument URLEncoder.encode uses the platform's default charset.
    		wv.loadUrl("http://www.shop.example/virtualShop/common/welcomeMessage.jsp;jsessionid="+DataService.getInstance().getSessionId() + "?name="+URLEncoder.encode(u.name)+"&surname="+URLEncoder.encode(u.surname));
    		
    	} else {
    		DataService.getInstance().clearZipStreetCity();
    		loggedLayout.setVisibility(View.GONE);
    	}
    }
    
	/**
	 * The sign-in button toggles: it logs in when DataService has no user and logs out otherwise.
	 * The registration link only sets an intent, which is started after the switch. Any exception
	 * from these steps is printed and shown in an AppHelper error dialog.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		try {
			switch (v.getId()) {
			case R.id.tab_sign_in_button:
				if (DataService.getInstance().getCoopUser() == null) {
					
					attemptLogin();
				
				} else {
					LogoutTask task = new LogoutTask();
					task.execute((Void) null);
				}
				
				break;
			case R.id.tab_welc_regist:
				intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse( getString(R.string.url_registration) ));
				break;
			case R.id.tab_button_logout:
				LogoutTask task = new LogoutTask();
				task.execute((Void) null);
				
				break;
			}
			if(intent != null)
				startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppHelper.showError(getSupportFragmentManager(), ex);
		}
	}

	/**
	 * Returns true without inflating anything, so the menu has no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateWelcome();
	}

	/**
	 * Login in three steps. onPreExecute shows a progress dialog on the UI thread. doInBackground
	 * calls the login service with the ticket and login URLs and stores the user and address.
	 * onPostExecute applies the result to the UI.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			AppHelper.showProgressDialog(TabWelcomeActivity.this, "attendere prego");
		}

    	@Override
        protected Boolean doInBackground(Void... params) {
    		try {
				DataService ds = DataService.getInstance();
				
				// Any exception from login or from the steps after it makes the task return false,
				// which marks the password field with an error.
				CoopUser user = ds.login(getString(R.string.url_ticketService),
						getString(R.string.url_loginService), mUsername, mPassword );
				
				ds.setUser(user);
				// Copying the account's address into DataService means a home-delivery shop can
				// open directly, without the address screen.
				ds.setCity(user.comuneVsId);
				ds.setZipCode(user.cap);
				ds.setStreet(user.indirizzo);
				
				// The credentials are saved to, or cleared from, the "tel" preferences depending
				// on an AppHelper check of the returned user.
				if (AppHelper.isTelecomUser(user)) {
					AppHelper.setTelecom(getSharedPreferences("tel",  MODE_PRIVATE),
										 mUsername,
										 mPassword);
				} else {
					AppHelper.clearTelecom(getSharedPreferences("tel",  MODE_PRIVATE));
				}
				
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			AppHelper.showError(getSupportFragmentManager(), ex);
    			return false;
    		}

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	AppHelper.dismissProgressDialog();
            mAuthTask = null;

            if (success) {
            	// The "login" preferences keep the credentials only while "remember" is ticked;
            	// otherwise they are cleared, so onCreate will not prefill the fields next time.
            	if (remember.isChecked()) 
            		AppHelper.setLogin(getSharedPreferences("login",  MODE_PRIVATE),
            						mUsername,
            						mPassword);
            	else 
            		AppHelper.clearLogin(getSharedPreferences("login",  MODE_PRIVATE));
            	
            	// This cast requires the app's Application object to be a DataService; its tracker
            	// then gets the username as client id before the sign-in event is sent.
            	DataService application = (DataService) getApplication();
        		Tracker t = application.getDefaultTracker();
        		
        		t.setClientId(mUsername);

        		// Build and send an Event.
        		t.send(new HitBuilders.EventBuilder()
        		    .setCategory("UX")
        		    .setAction("User Sign In")
        		    .build());
            	
            	updateWelcome();

            } else {
                mPasswordView.setError(getString(R.string.login_error));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
	
    /**
     * Validates the password first and the username second, so when both fail, focus goes to the
     * username field. The task starts only when neither check sets cancel. The field values are
     * copied before validation, and the worker thread uses those copies.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mUsername = mUsernameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        
        // An empty password gives the "required" error, and the validator runs only on a non-empty
        // one, so each field shows at most one error.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_password_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!PasswordUsernameValidator.isPasswordValid(mPassword)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(mUsername)) {
        	mUsernameView.setError(getString(R.string.error_user_required));
        	focusView = mUsernameView;
        	cancel = true;
        } else if (!PasswordUsernameValidator.isUsernameValid(mUsername)) {
        	mUsernameView.setError(getString(R.string.error_invalid_user));
        	focusView = mUsernameView;
        	cancel = true;
        }

        // focusView is always set whenever cancel is true, because each branch that sets cancel
        // also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        } else {
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /**
     * Logs out on the server and clears both the "tel" and "login" preferences in the background.
     * On success, the UI thread clears the stored address, hides the logged panel, empties both
     * fields and unticks "remember". A failure is only logged.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			AppHelper.showProgressDialog(TabWelcomeActivity.this, "attendere prego");
		}

    	@Override
        protected Boolean doInBackground(Void... params) {
    		try {
				DataService ds = DataService.getInstance();
				ds.logout(getString(R.string.url_logout));
				AppHelper.clearTelecom(getSharedPreferences("tel",  MODE_PRIVATE));
				AppHelper.clearLogin(getSharedPreferences("login",  MODE_PRIVATE));
				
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
            AppHelper.dismissProgressDialog();
            
            if (success) {
            	DataService ds = DataService.getInstance();
            	// Clearing the address here matches updateWelcome's signed-out branch, so a
            	// home-delivery tap after logout asks for the address again.
            	ds.clearZipStreetCity();
            	loggedLayout.setVisibility(View.GONE);
				mUsernameView.setText("");
    			mPasswordView.setText("");
    			remember.setChecked(false);
				
    			Log.i("TAB WELCOME ACT", "SUCCESS CLEAR");
            }else {
            	Log.i("TAB WELCOME ACT", "NO SUCCESS CLEAR");
            }
            
        }

        @Override
        protected void onCancelled() {
            task = null;
        }
    }

}
