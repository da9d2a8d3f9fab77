/*
 * Checks the group shops on phone and tablet. A saved login of a group member followed by a shop
 * button opens the drive menu, and the side menu's Home row starts the group menu screen. The
 * phone uses button 2 and shop 304. The tablet uses button 3, whose grid shows another catalogue
 * while its group screen still shows 304's. Without a saved login, the same path ends on the group
 * screen with the server error dialog and an empty grid.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;

import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabGroupMenuActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

/** Group shops (304, 305): the side menu's Home opens the catalogue of the logged-in user's group; a guest gets an error. */
public class GroupShopTest extends ShopTestBase {

	/**
	 * Shop 304's catalogue, which the phone drive grid and both group menu screens must show.
	 */
	private static final String GROUP_304 = "Offerte di gruppo, Alimentari, Casa e igiene";

	@Test
	public void phoneMemberHomeOpensGroupCatalogue() {
		// The login is saved before launch; the phone's side menu then starts with the user's
		// name.
		saveLogin("giulia.bianchi", "giulia2014");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(2).performClick();
		DriveMenuActivity shop = next(welcome, DriveMenuActivity.class);
		assertEquals(GROUP_304, labels((GridView) shop.findViewById(R.id.driveMenuGridview)));
		assertEquals("304", DataService.getInstance().getCurrentShop().shopVsId);
		// The slide button fills the side list: the name at row 0, Home at row 1, then the same
		// categories as the grid.
		shop.findViewById(R.id.title_btn_slide).performClick();
		ListView rows = (ListView) shop.findViewById(R.id.slideGridview);
		assertEquals("Giulia, Home, " + GROUP_304, labels(rows));
		tap(rows, 1);
		GroupMenuActivity group = next(shop, GroupMenuActivity.class);
		assertEquals(GROUP_304, labels((GridView) group.findViewById(R.id.groupMenuGridview)));
	}

	@Test
	public void tabletMemberHomeOpensGroupCatalogue() {
		saveLogin("giulia.bianchi", "giulia2014");
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		shopButtons(welcome).get(3).performClick();
		TabDriveMenuActivity shop = next(welcome, TabDriveMenuActivity.class);
		GridView grid = (GridView) shop.findViewById(R.id.TabDriveMenuGridview);
		// This shop's grid differs from 304's, yet its Home row below still opens 304's catalogue,
		// the group of the logged-in user.
		assertEquals("Offerte di gruppo, Bevande, Casa e igiene", labels(grid));
		// On the tablet a right swipe opens the side menu; its list has no name row, so Home is
		// row 0.
		swipeRight(grid);
		ListView rows = (ListView) shop.findViewById(R.id.tabSlideGridview);
		assertEquals("Home, Offerte di gruppo, Bevande, Casa e igiene", labels(rows));
		tap(rows, 0);
		TabGroupMenuActivity group = next(shop, TabGroupMenuActivity.class);
		assertEquals(GROUP_304, labels((GridView) group.findViewById(R.id.tabGroupMenuGridview)));
	}

	@Test
	public void guestGetsAnErrorAndAnEmptyGrid() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(2).performClick();
		DriveMenuActivity shop = next(welcome, DriveMenuActivity.class);
		// The result is discarded and no catalogue is asserted for a guest; the call only comes
		// before the menu opens, as in the member tests.
		labels((GridView) shop.findViewById(R.id.driveMenuGridview));
		shop.findViewById(R.id.title_btn_slide).performClick();
		// With no name row for a guest, row 0 is Home.
		tap((ListView) shop.findViewById(R.id.slideGridview), 0);
		GroupMenuActivity group = next(shop, GroupMenuActivity.class);
		// The group catalogue cannot load without a login, so the screen shows the server error
		// and its grid stays empty.
		assertEquals(group.getString(R.string.server_exception_error), messageOf(dialogOf(group)));
		assertEquals(0, ((GridView) group.findViewById(R.id.groupMenuGridview)).getCount());
	}
}
