/*
 * Launches the app from the splash and checks what the welcome screen and the DataService
 * singleton hold afterwards. Credentials saved before the launch make the splash log in first; a
 * wrong password shows a dialog on the splash before the welcome screen follows. The row tests
 * change which server shops are visible and read how many buttons each table row holds.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

/** Start from the launcher, auto-login with saved credentials, and the welcome screen's shops. */
public class StartTest extends ShopTestBase {

	@Test
	public void launcherOpensWelcomeOnPhone() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		assertNotNull(welcome.findViewById(R.id.welcomeView));
		// Without saved credentials no user is logged in.
		assertNull(DataService.getInstance().getCoopUser());
	}

	@Test
	public void launcherOpensWelcomeOnTablet() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		assertNotNull(welcome.findViewById(R.id.tab_welcomeView));
	}

	@Test
	public void savedCredentialsLogInOnPhone() {
		saveLogin("mario.rossi", "mario2014");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		// Name and zip code come from the server's record for the saved user.
		assertEquals("Mario", DataService.getInstance().getCoopUser().name);
		assertEquals("40121", DataService.getInstance().getZipCode());
		ImageView img = (ImageView) welcome.findViewById(R.id.welc_login_img);
		// The login image shows the logout drawable, checked by the resource id its shadow
		// drawable was created from.
		assertEquals(R.drawable.logout, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void savedCredentialsShowLoggedPanelOnTablet() {
		saveLogin("mario.rossi", "mario2014");
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.tab_rl_logged).getVisibility());
	}

	@Test
	public void savedWrongPasswordShowsFaultThenWelcome() {
		saveLogin("mario.rossi", "wrong");
		SplashScreenActivity splash = launch(false);
		// dialogOf waits for the dialog, which comes up on the splash before any other screen
		// starts.
		assertEquals("Nome utente o password non corretti", messageOf(dialogOf(splash)));
		next(splash, WelcomeActivity.class);
		// After the fault, the welcome screen opens with nobody logged in.
		assertNull(DataService.getInstance().getCoopUser());
	}

	/** Buttons per row of the welcome table. */
	private String rows(TableLayout table) {
		// One digit per row, the number of buttons in it: rows of 2, 2 and 1 give "221".
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++)
			rows.append(((TableRow) table.getChildAt(i)).getChildCount());
		return rows.toString();
	}

	/**
	 * Marks the first `visible` shops in the map's iteration order as visible and the rest hidden:
	 * with 3, counts 0, 1 and 2 pass shown++ < 3, and every later shop is hidden.
	 */
	private String phoneRows(int visible) {
		int shown = 0;
		for (com.google.gson.JsonObject shop : server.shops.values())
			shop.addProperty("visible", shown++ < visible);
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		// Waits until the table has rows before counting them.
		shopButtons(welcome);
		return rows((TableLayout) welcome.findViewById(R.id.welcomeView));
	}

	@Test
	public void oneShopFillsOneRow() {
		assertEquals("1", phoneRows(1));
	}

	@Test
	public void threeShopsGiveOneThenTwo() {
		assertEquals("12", phoneRows(3));
	}

	@Test
	public void fiveShopsGivePairsThenOne() {
		// Five shops give two full rows, then the odd one at the end; three shops put the single
		// button first, as the previous test expects.
		assertEquals("221", phoneRows(5));
	}

	@Test
	public void tabletKeepsShopListForItsShopScreens() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		shopButtons(welcome);
		// The tablet table holds the server's default shops two per row.
		assertEquals("22", rows((TableLayout) welcome.findViewById(R.id.tab_welcomeView)));
		// the drive shop is the second of the first row
		shopButtons(welcome).get(1).performClick();
		next(welcome, TabDriveMenuActivity.class);
		// Both values may still be unset when the shop screen starts, so each is awaited before
		// the shop id is checked.
		waitFor(() -> DataService.getInstance().getCategories() != null);
		waitFor(() -> DataService.getInstance().getCurrentShop() != null);
		assertEquals("302", DataService.getInstance().getCurrentShop().shopVsId);
	}
}
