/*
 * Gathers static helpers shared by the screens: storing credential pairs in SharedPreferences,
 * showing dialogs under one fragment tag, formatting prices, loading lists and points from the
 * DataService singleton, and moving between activities. Errors funnel through showError, which
 * prefers the server's fault text, and handleException, which first checks the session. One
 * progress dialog is kept in static fields, so showProgressDialog and dismissProgressDialog must
 * be paired. Logout runs in LogoutTask and clears local state before leaving.
 */
package com.renriza.coopshop.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;

import com.renriza.coopshop.CartActivity;
import com.renriza.coopshop.PrivateAreaActivity;
import com.renriza.coopshop.SplashScreenActivity;
import com.renriza.coopshop.WelcomeActivity;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopResponseException;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import renriza.coop.R;

public class AppHelper {

	public static int SPLASH_DELAY = 1000;
	private static NumberFormat nf;
	
	/**
	 * Returns the stored username and password as a two-element array only when both are
	 * non-empty; otherwise null, so a null result means no usable telecom credentials.
	 */
	public static String[] checkTelecom(SharedPreferences preferences) {
		String username = preferences.getString("tel_username", null);
		String password = preferences.getString("tel_password", null);
		return (username != null && username.length() > 0 &&
				password != null && password.length() > 0) ? (new String[] { username, password }) : null;
	}

	public static void setTelecom(SharedPreferences preferences, String username, String password) {
		Editor editor = preferences.edit();
		editor.putString("tel_username", username);
		editor.putString("tel_password", password);
		editor.commit();
	}
	
	public static void clearTelecom(SharedPreferences preferences) {
		Editor editor = preferences.edit();
		editor.remove("tel_username");
		editor.remove("tel_password");
		editor.commit();
	}

	public static void setLogin(SharedPreferences preferences, String u, String p) {
		Editor editor = preferences.edit();
		editor.putString("_login_user", u);
		editor.putString("_login_password", p);
		editor.commit();
	}

	public static void clearLogin(SharedPreferences preferences) {
		Editor editor = preferences.edit();
		editor.remove("_login_user");
		editor.remove("_login_password");
		editor.commit();
	}

	/**
	 * Unlike checkTelecom, always returns a two-element array, whose entries are null when nothing
	 * was saved.
	 */
	public static String[] getLogin(SharedPreferences preferences) {
		String username = preferences.getString("_login_user", null);
		String password = preferences.getString("_login_password", null);
		return new String[] { username, password };
	}
	
	public static boolean isTelecomUser(CoopUser u) {
		boolean ok = false;
		if (u != null) {
			String g = u.groupName;
			if (g != null) {
				// Matches the group name case-insensitively under Italian locale rules; a null
				// user or group name gives false.
				ok = g.toLowerCase(Locale.ITALIAN).indexOf("telecom") != -1;
			}
		}
		return ok;
	}
	
	public static void showDialog(FragmentManager fm, int title, int message) {
		// The shared tag lets only one dialog be attached at a time; a call made while one is
		// showing is dropped, not queued.
		if (fm.findFragmentByTag("_dialog") == null) {
			ConfirmDialog dlg = ConfirmDialog.getInstance(title, message);
			dlg.show(fm, "_dialog");
		}
	}

	public static void showDialog(FragmentManager fm, int title, String message) {
		if (fm.findFragmentByTag("_dialog") == null) {
			// The message is parsed as HTML and flattened to plain text, so tags are removed and
			// entities decoded before display.
			ConfirmDialog dlg = ConfirmDialog.getInstance(title, Html.fromHtml(message).toString());
			dlg.show(fm, "_dialog");
		}
	}

	public static void setStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.penaltyDialog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.penaltyDeath()
				.build());
	}

	/**
	 * Joins the labels of the category's ancestors, nearest first, with '-'; the category's own
	 * label is left out. For a category whose parent is Pasta and grandparent Food, the builder
	 * holds Pasta-Food- and the trailing dash is removed, giving Pasta-Food; a top-level category
	 * yields an empty string. category must not be null.
	 */
	public static String getCategoryDescr(CoopMenuItem category) {
		CoopMenuItem c = category;
		StringBuilder descr = new StringBuilder();
		while ((c = c.parent) != null) {
			descr.append(c.label).append('-');
		}
		int length = descr.length();
		if (length > 0)
			descr.deleteCharAt(length - 1);
		return descr.toString();
	}
	
	static {
		// Shared formatter in the default locale with exactly two decimals and grouping, so 1234.5
		// prints as 1,234.50 in a US English locale.
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(true);
	}
	
	public static String format(double val) {
		return nf.format(val);
	}
	
	public static void showError(FragmentManager fm, Throwable ex) {
		// Server-side faults carry their own message text; any other throwable gets the generic
		// server error resource.
		if (ex instanceof CoopResponseException)
			AppHelper.showDialog(fm, R.string.error, ((CoopResponseException) ex).getResponse().faultString);
		else
			AppHelper.showDialog(fm, R.string.error, R.string.server_exception_error);
	}

	public static List<CoopList> getLists(FragmentActivity activity) {
		DataService ds = DataService.getInstance();
		try {
			ds.loadListe(
				activity.getString(R.string.url_getListe),
				activity.getString(R.string.url_showUserList));
		} catch(Throwable ex) {
			// On failure the cached lists are cleared and the error shown; the method still
			// returns ds.getLists() instead of throwing.
			ex.printStackTrace();
			ds.clearLists();
			AppHelper.showError(activity.getSupportFragmentManager(), ex);
		}
		return ds.getLists();
	}

	public static List<String> getPunti(FragmentActivity activity) {
		DataService ds = DataService.getInstance();
		try {
			ds.loadPunti(activity.getString(R.string.url_getListe));
		} catch(Throwable ex) {
			// Unlike getLists, no cached data is cleared on failure before ds.getPunti() is
			// returned.
			ex.printStackTrace();
			AppHelper.showError(activity.getSupportFragmentManager(), ex);
		}
		return ds.getPunti();
	}

	public static void handleException(FragmentActivity activity, Throwable ex) {
		DataService ds = DataService.getInstance();
		// if session is valid, show the error, else force logout (goto SplashScreen)
		if (ds.isInSession(activity.getString(R.string.url_getShops))) {
			AppHelper.showError(activity.getSupportFragmentManager(), ex);
		} else {
			AppHelper.showDialog(activity.getSupportFragmentManager(),
					R.string.error, R.string.no_session);
			Intent intent = new Intent(activity, SplashScreenActivity.class);
			// CLEAR_TOP removes activities above an existing splash screen in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}
	
	private static ProgressDialog progress;
	private static boolean progressOpened = false;
	
	public static void showProgressDialog(Context activity, String msg) {
		// Only the latest dialog is tracked; each call overwrites progress. It cannot be cancelled
		// by the user, so dismissProgressDialog has to close it.
		progress = new ProgressDialog(activity);
		progress.setMessage(msg);
		progress.show();
		progress.setCancelable(false);
		progressOpened = true;
	}
	
	public static void dismissProgressDialog(){
		if((progress!=null) && (progressOpened)){
			progress.dismiss();
		}
	}
	
	public static void killApp(final Activity activity) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// LogoutTask is an inner class, so it needs an enclosing AppHelper instance;
					// only the positive button starts it, and No just closes the alert.
					LogoutTask lgTask=(new AppHelper()).new LogoutTask(activity);
					lgTask.execute((Void)null);
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Uscire da CoopShop?").setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", dialogClickListener).show();
	}
	
	public static void restartApp(Activity activity) {
		activity.finish();
		Intent intent = new Intent(activity, SplashScreenActivity.class);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	public static void showPrivateArea(Activity activity) {
		DataService ds = DataService.getInstance();
		CoopUser user = ds.getCoopUser();
		// Nothing happens when no user is logged in; the current activity stays open.
		if(user != null) {
			activity.finish();
			Intent intent = new Intent(activity, PrivateAreaActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
	}
	
	public static void showCart(Activity activity) {
		activity.finish();
		// CLEAR_TOP with SINGLE_TOP reuses an existing cart activity in the task and drops the
		// screens above it instead of stacking a new copy.
		Intent intent = new Intent(activity, CartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
	
	/**
	 * Calls the logout endpoint on a background thread, then on the main thread clears the cart
	 * and the stored zip, street and city before sending the app to the background; a failed
	 * request changes nothing locally.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
		private Activity activity;
		public LogoutTask(Activity activity) {
			this.activity = activity;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				ds.logout(activity.getString(R.string.url_logout));
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception maps to false, which makes onPostExecute skip all cleanup.
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				DataService ds = DataService.getInstance();
				ds.emptyCart();
				ds.clearZipStreetCity();
				// From a welcome screen the splash is not restarted; elsewhere a new splash task
				// is started before the task is moved back and the activity finished.
				if(activity.getClass() != WelcomeActivity.class && activity.getClass() != TabWelcomeActivity.class){
					Intent intent = new Intent(activity, SplashScreenActivity.class);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);					
				}
				activity.moveTaskToBack(true);
				activity.finish();
			}
		}
		
		@Override
		protected void onCancelled() {

		}
	}
}
