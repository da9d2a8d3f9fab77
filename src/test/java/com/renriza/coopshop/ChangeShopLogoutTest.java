/*
 * Tests what leaving the private area does to the session on phone and tablet. Each test logs into
 * the drive shop, opens the private area, presses change-shop or logout and waits for the welcome
 * screen. loggedOut checks that the app's DataService, the saved login preferences and the
 * server's sessions all dropped the user; the change-shop test checks the opposite, that the user
 * is still logged in.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

/** Change of shop from the tablet's private area, and logout from the private area on both devices. */
public class ChangeShopLogoutTest extends ShopTestBase {

	@Test
	public void tabletChangeShopReturnsToWelcomeStillLoggedIn() {
		Activity area = privateArea(loggedInDrive(true));
		area.findViewById(R.id.cambia_negozio).performClick();
		TabWelcomeActivity welcome = next(area, TabWelcomeActivity.class);
		// Four shop buttons show the full shop choice, while the visible logged-in row and
		// DataService's user show the login survived.
		assertEquals(4, shopButtons(welcome).size());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.tab_rl_logged).getVisibility());
		assertNotNull(DataService.getInstance().getCoopUser());
	}

	/** The app and the server both forgot the user and the saved credentials. */
	private void loggedOut(Activity area) {
		assertTrue(area.isFinishing());
		assertNull(DataService.getInstance().getCoopUser());
		// A null first value from getLogin means the saved credentials were removed from the login
		// preferences.
		assertNull(AppHelper.getLogin(app.getSharedPreferences("login", 0))[0]);
		// No server session may still carry a user, so the logout also reached the server.
		assertNull(server.sessions.stream().filter(s -> s.user != null).findAny().orElse(null));
	}

	@Test
	public void phoneLogoutEndsOnWelcomeLoggedOut() {
		Activity area = privateArea(loggedInDrive(false));
		area.findViewById(R.id.logoutBtn).performClick();
		WelcomeActivity welcome = next(area, WelcomeActivity.class);
		loggedOut(area);
		ImageView login = (ImageView) welcome.findViewById(R.id.welc_login_img);
		// getCreatedFromResId tells which resource the image came from: the plain login drawable
		// again.
		assertEquals(R.drawable.login, shadowOf(login.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tabletLogoutEndsOnWelcomeLoggedOut() {
		Activity area = privateArea(loggedInDrive(true));
		area.findViewById(R.id.tab_logout_profilo_utente).performClick();
		TabWelcomeActivity welcome = next(area, TabWelcomeActivity.class);
		loggedOut(area);
		assertEquals(View.GONE, welcome.findViewById(R.id.tab_rl_logged).getVisibility());
		// The tablet's logout also clears the zip code kept in DataService.
		assertNull(DataService.getInstance().getZipCode());
	}

	@Test
	public void tabletLogoutLeavesNoProgressOnWelcome() {
		Activity area = privateArea(loggedInDrive(true));
		area.findViewById(R.id.tab_logout_profilo_utente).performClick();
		next(area, TabWelcomeActivity.class);
		// The progress dialog shown during logout must be gone once the welcome screen is up.
		assertFalse(progressShowing());
	}
}
