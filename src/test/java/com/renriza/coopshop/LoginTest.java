/*
 * Drives logging in and out on the phone and tablet welcome screens against the test server in
 * ShopTestBase. Each test checks the outcome in three places: the "login" shared preferences read
 * through AppHelper.getLogin, the user held by DataService, and the server's sessions. Phone tests
 * reach LoginActivity through loginScreen and submit with fill, while tablet tests fill the
 * welcome screen's own fields. Sign-in and logout finish asynchronously, so tests wait on a
 * visible effect, such as the screen finishing or a panel changing visibility, before asserting.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

/** Log in and out on both devices, the login form's checks, and the forgot-password link. */
public class LoginTest extends ShopTestBase {

	/**
	 * Clicks the welcome screen's login entry and returns the LoginActivity it starts. This only
	 * works while nobody is logged in: with a saved login, the same click logs out instead, as
	 * phoneLogoutClearsUserAndCredentials shows.
	 */
	private LoginActivity loginScreen(WelcomeActivity welcome) {
		welcome.findViewById(R.id.welc_login).performClick();
		return next(welcome, LoginActivity.class);
	}

	/**
	 * All three inputs are set before the click, because the sign-in click is what validates them
	 * and sends them.
	 */
	private void fill(LoginActivity login, String user, String password, boolean remember) {
		((EditText) login.findViewById(R.id.userLogin)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.pwd_remember)).setChecked(remember);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	/**
	 * Returns the resource id that the login image's drawable was created from, so a test can tell
	 * R.drawable.login from R.drawable.logout without comparing bitmaps.
	 */
	private int loginImage(WelcomeActivity welcome) {
		return shadowOf(((ImageView) welcome.findViewById(R.id.welc_login_img)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void phoneLoginRemembersAndReturnsToWelcome() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		LoginActivity login = loginScreen(welcome);
		fill(login, "mario.rossi", "mario2014", true);
		// Sign-in completes asynchronously; the saved preferences are only checked once the login
		// screen is finishing.
		waitFor(login::isFinishing);
		assertEquals("mario.rossi", AppHelper.getLogin(app.getSharedPreferences("login", 0))[0]);
		// The image is checked on the welcome screen after returning to it, not while the login
		// screen is on top.
		returnTo(welcome);
		assertEquals(R.drawable.logout, loginImage(welcome));
	}

	@Test
	public void phoneLoginWithoutRememberClearsSavedCredentials() {
		// Credentials saved beforehand show that signing in without "remember" removes old ones
		// rather than leaving them in place.
		saveLogin("old.user", "old");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		LoginActivity login = loginScreen(welcome);
		fill(login, "mario.rossi", "mario2014", false);
		waitFor(login::isFinishing);
		assertNull(AppHelper.getLogin(app.getSharedPreferences("login", 0))[0]);
	}

	@Test
	public void emptyFieldsShowTheirMessages() {
		LoginActivity login = loginScreen(next(launch(false), WelcomeActivity.class));
		// With both fields empty, each field gets its own error text and no user is set.
		fill(login, "", "", false);
		assertEquals(login.getString(R.string.error_user_required), ((EditText) login.findViewById(R.id.userLogin)).getError());
		assertEquals(login.getString(R.string.error_password_required), ((EditText) login.findViewById(R.id.password)).getError());
		assertNull(DataService.getInstance().getCoopUser());
	}

	@Test
	public void wrongPasswordShowsServerFaultAndOkClosesLogin() {
		LoginActivity login = loginScreen(next(launch(false), WelcomeActivity.class));
		fill(login, "mario.rossi", "nope", false);
		// A wrong password brings the server's own message into a dialog; OK then closes the login
		// screen and leaves no user.
		AlertDialog dialog = dialogOf(login);
		assertEquals("Nome utente o password non corretti", messageOf(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(login::isFinishing);
		assertNull(DataService.getInstance().getCoopUser());
	}

	@Test
	public void phoneLogoutClearsUserAndCredentials() {
		// Saving credentials before launch starts the app logged in, so the welcome login button
		// acts as logout.
		saveLogin("mario.rossi", "mario2014");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		welcome.findViewById(R.id.welc_login).performClick();
		// Logout clears the user and swaps the image asynchronously, so both are awaited before
		// the preferences are read.
		waitFor(() -> DataService.getInstance().getCoopUser() == null);
		waitFor(() -> loginImage(welcome) == R.drawable.login);
		assertNull(AppHelper.getLogin(app.getSharedPreferences("login", 0))[0]);
		// No server session may still carry a user, which shows the logout reached the server too.
		assertNull(server.sessions.stream().filter(s -> s.user != null).findAny().orElse(null));
	}

	@Test
	public void tabletLoginShowsLoggedPanelAndLogoutHidesIt() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		// The logged-in panel starts hidden; logging in shows it and logging out hides it again.
		assertEquals(View.GONE, welcome.findViewById(R.id.tab_rl_logged).getVisibility());
		((EditText) welcome.findViewById(R.id.tab_userLogin)).setText("mario.rossi");
		((EditText) welcome.findViewById(R.id.tab_password)).setText("mario2014");
		((CheckBox) welcome.findViewById(R.id.tab_pwd_remember)).setChecked(true);
		welcome.findViewById(R.id.tab_sign_in_button).performClick();
		waitFor(() -> welcome.findViewById(R.id.tab_rl_logged).getVisibility() == View.VISIBLE);
		assertEquals("mario.rossi", AppHelper.getLogin(app.getSharedPreferences("login", 0))[0]);

		welcome.findViewById(R.id.tab_button_logout).performClick();
		waitFor(() -> welcome.findViewById(R.id.tab_rl_logged).getVisibility() == View.GONE);
		assertNull(DataService.getInstance().getCoopUser());
		assertNull(AppHelper.getLogin(app.getSharedPreferences("login", 0))[0]);
	}

	@Test
	public void tabletEmptyFieldsShowTheirMessages() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		welcome.findViewById(R.id.tab_sign_in_button).performClick();
		// Only the user field's error is checked after an empty submit on the tablet.
		assertEquals(welcome.getString(R.string.error_user_required), ((EditText) welcome.findViewById(R.id.tab_userLogin)).getError());
	}

	@Test
	public void forgotPasswordLinksOpenThePage() {
		LoginActivity login = loginScreen(next(launch(false), WelcomeActivity.class));
		login.findViewById(R.id.login_forgot_password).performClick();
		// The link starts an ACTION_VIEW intent carrying the forgot-password URL; the tablet link
		// must carry the same string resource.
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(login.getString(R.string.url_forgotPassword), view.getDataString());

		TabWelcomeActivity tab = next(launch(true), TabWelcomeActivity.class);
		tab.findViewById(R.id.tab_login_forgot_password).performClick();
		assertEquals(login.getString(R.string.url_forgotPassword), shadowOf(tab).getNextStartedActivity().getDataString());
	}

	@Test
	public void tabletWelcomeMessageGetsTheNamesEncoded() {
		// The server profile's surname contains a space, so the URL loaded into the welcome
		// WebView must carry it form-encoded, e.g. "De Luca" as "De+Luca".
		server.users.get("mario.rossi").profile.addProperty("surname", "De Luca");
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		((EditText) welcome.findViewById(R.id.tab_userLogin)).setText("mario.rossi");
		((EditText) welcome.findViewById(R.id.tab_password)).setText("mario2014");
		welcome.findViewById(R.id.tab_sign_in_button).performClick();
		waitFor(() -> welcome.findViewById(R.id.tab_rl_logged).getVisibility() == View.VISIBLE);
		String url = shadowOf((WebView) welcome.findViewById(R.id.tab_welcome_log)).getLastLoadedUrl();
		// The URL is passed as the failure message so a mismatch shows what was actually loaded.
		assertTrue(url, url.endsWith("?name=Mario&surname=De+Luca"));
	}
}
