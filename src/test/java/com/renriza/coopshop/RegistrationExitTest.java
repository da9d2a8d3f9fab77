/*
 * Checks the registration entry and the exit menu item on phone and tablet. On the phone,
 * registration loads the server's HTML form into an in-app WebView; on the tablet, it opens the
 * registration URL with an ACTION_VIEW intent. Confirming exit from a logged-in shop screen must
 * finish that screen, drop the user both in DataService and in the server's sessions, and start
 * SplashScreenActivity with the HOME category. On the phone welcome screen, exit finishes the
 * screen directly.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import renriza.coop.R;

/** Registration pages, and leaving the app from the exit menu item. */
public class RegistrationExitTest extends ShopTestBase {

	@Test
	public void phoneRegistrationShowsTheServersPage() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		welcome.findViewById(R.id.welc_regist).performClick();
		NewUserActivity page = next(welcome, NewUserActivity.class);
		WebView web = (WebView) page.findViewById(R.id.new_us_web);
		// The page is loaded as data with a base URL, not by address, and must contain the
		// server's form.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<form"));
	}

	@Test
	public void tabletRegistrationOpensTheRegistrationAddress() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		welcome.findViewById(R.id.tab_welc_regist).performClick();
		Intent view = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(welcome.getString(R.string.url_registration), view.getDataString());
	}

	/** Confirms the exit dialog, then checks that the app logged out and left as killApp says. */
	private void confirmExit(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.exitMenuItem);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		assertNull(DataService.getInstance().getCoopUser());
		assertNull(server.sessions.stream().filter(s -> s.user != null).findAny().orElse(null));
		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent must name SplashScreenActivity and carry the HOME category.
		assertTrue(restart.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void phoneExitLogsOutAndLeaves() {
		confirmExit(loggedInDrive(false));
	}

	@Test
	public void tabletExitLogsOutAndLeaves() {
		confirmExit(loggedInDrive(true));
	}

	@Test
	public void exitOnPhoneWelcomeActsAsBack() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shadowOf(welcome).clickMenuItem(R.id.exitMenuItem);
		// No dialog is confirmed here: the exit item alone finishes the welcome screen.
		assertTrue(welcome.isFinishing());
	}
}
