/*
 * Shows a login form, prefilled from the "login" shared preferences, and signs the user in on a
 * background task. attemptLogin checks both fields locally and starts a UserLoginTask only when
 * both fields pass and no task is already running. The task calls DataService.login, stores the
 * user and delivery address on the DataService, and saves or clears credentials in the "tel" and
 * "login" preferences. On success it sends a sign-in analytics event and finishes the activity; on
 * failure it puts an error on the password field.
 */
package com.renriza.coopshop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.PasswordUsernameValidator;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import renriza.coop.R;

public class LoginActivity extends
		SherlockFragmentActivity {

	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	/**
	 * Non-null while a login is running. attemptLogin returns early in that state, and
	 * onPostExecute or onCancelled clears it.
	 */
	private UserLoginTask mAuthTask = null;

	private EditText mUsernameView, mPasswordView;

	/**
	 * Copied from the fields by attemptLogin and then read by the background task and the
	 * analytics step.
	 */
	private String mUsername, mPassword;

	private View mLoginFormView;
	
	private CheckBox remember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.login);
		
		remember = (CheckBox) findViewById(R.id.pwd_remember);
		
		TextView fp = (TextView) findViewById(R.id.login_forgot_password);
		// The link text points at the url_forgotPassword string, and the click handler below opens
		// that same URL through ACTION_VIEW.
		fp.setText(Html.fromHtml("<a href='"+getString(R.string.url_forgotPassword)+"'>"+getString(R.string.login_forgot_password)+"</a>"));
		fp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_forgotPassword)));
			   	startActivity(intent);
			}
		});
		mUsernameView = (EditText) findViewById(R.id.userLogin);
		mPasswordView = (EditText) findViewById(R.id.password);
		// restore remembered credentials
		remember.setChecked(false);
		// getLogin may return null; otherwise index 0 is read as the username and index 1 as the
		// password.
		String[] login = AppHelper.getLogin(getSharedPreferences("login", MODE_PRIVATE));
		if(login != null) {
			if(login[0] != null) {
				mUsernameView.setText(login[0]);	
			}
			
			if(login[1] != null) {
				mPasswordView.setText(login[1]);
				remember.setChecked(true);
			}
		}
		
		mLoginFormView = findViewById(R.id.login_form);
		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater mMenuInflater = getSupportMenuInflater();
	    
		mMenuInflater.inflate(R.menu.exit_menu, menu);
		
		return true;
	}	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit, cart and private area return false even though they act; other items use the
		// superclass result.
		boolean r = false;
		if(item.getItemId() == R.id.exitMenuItem) {
				AppHelper.killApp(this);
			} else if (item.getItemId() == R.id.showCartItem) {
				AppHelper.showCart(this);
			} else if (item.getItemId() == R.id.showPrivateAreaItem) {
				AppHelper.showPrivateArea(this);
			} else {
				r = super.onOptionsItemSelected(item);
			}
		return r;
	}
	
	
	public void attemptLogin() {
		if(mAuthTask != null) return;
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		mUsername = mUsernameView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		boolean cancel = false;
		View focusView = null;
		// The password is checked before the username, so when both fail the username field gets
		// focus; for example, with both fields empty, both show errors and focus lands on the
		// username.
		if (TextUtils.isEmpty(mPassword)) { 
			mPasswordView.setError(getString(R.string.error_password_required));
			focusView = mPasswordView;
			cancel = true;
		} else if(!PasswordUsernameValidator.isPasswordValid(mPassword)) {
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
		if (cancel) {
			focusView.requestFocus();
		} else {
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Fades the form to alpha 0 and then sets it GONE when show is true, or fades to alpha 1 and
	 * VISIBLE when false. Below API 13 it does nothing. The form is made visible before animating
	 * so that a fade-in starting from GONE can be seen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		}
	}

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Read from the checkbox in onPreExecute, on the UI thread, so the background step uses
		 * the value the box had at the start.
		 */
		private boolean isRememberChecked = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppHelper.showProgressDialog(LoginActivity.this, "attendere prego");
			isRememberChecked = remember.isChecked();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// login
				DataService ds = DataService.getInstance();
				// login takes the ticket and login service URLs. An exception here or in any later
				// step skips everything after it, including credential storage, and the task
				// returns false.
				CoopUser user = ds.login(getString(R.string.url_ticketService),
						getString(R.string.url_loginService), mUsername, mPassword);
				// set user
				ds.setUser(user);
				// mette l'indirizzo della consegna
				ds.setCity(user.comuneVsId);
				ds.setZipCode(user.cap);
				ds.setStreet(user.indirizzo);
				// mette credenziali di telecom
				// mette il login utente
				if (AppHelper.isTelecomUser(user)) {
					AppHelper.setTelecom(
							getSharedPreferences("tel", MODE_PRIVATE), mUsername,
							mPassword);
				} else {
					AppHelper.clearTelecom(getSharedPreferences(
							"tel", 0));
				}
				if (isRememberChecked)
					AppHelper.setLogin(
							getSharedPreferences("login", MODE_PRIVATE), mUsername,
							mPassword);
				else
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
			AppHelper.dismissProgressDialog();
			mAuthTask = null;
			showProgress(false);
			if (success) {
				// send analytics
				DataService application = (DataService) getApplication();
			    Tracker t = application.getDefaultTracker();
			    t.setClientId(mUsername);
			    // build event 
			    t.send(new HitBuilders.EventBuilder()
			        .setCategory("UX")
			        .setAction("User Sign In")
			        .build());
				// go back to previous activity
				finish();
			} else {
				mPasswordView
						.setError(getString(R.string.login_error));
				mPasswordView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}
}
