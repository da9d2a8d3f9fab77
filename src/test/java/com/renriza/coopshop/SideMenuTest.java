/*
 * Checks where each side-menu row and cart entry leads on phone and tablet, and that a products
 * screen opens its menu on the category and sub-level chosen before. Each test launches from the
 * splash, picks a welcome-screen button, lets labels(...) wait until the grid or list is laid out,
 * then taps and reads which activity the tap started. Tapping before that wait would find no child
 * view to click. Some tests first edit server.shops, so the server's shop data decides which rows
 * and categories appear. next(...) takes the started intent off the activity's shadow, so a later
 * tap on the same activity reads a newer start.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabProductsActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

/** The side menu's rows on both devices: user, Home, categories and their sub-levels, cart; reopening restores the choice. */
public class SideMenuTest extends ShopTestBase {

	/**
	 * Takes the next started intent off the shadow without waiting or building the screen, so it
	 * serves only where the tap starts the activity at once; with nothing started it would fail on
	 * a null intent.
	 */
	private String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Reads the menu item passed as the "coopMenuItem" extra to the products screen and returns
	 * its urlId, the id the assertions compare, such as "bevande".
	 */
	private String category(Activity products) {
		return ((CoopMenuItem) products.getIntent().getSerializableExtra("coopMenuItem")).urlId;
	}

	@Test
	public void phoneRowsLeadWhereTheySay() {
		saveLogin("mario.rossi", "mario2014");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(0).performClick();
		HomeDeliveryActivity delivery = next(welcome, HomeDeliveryActivity.class);
		// Called only to wait until the delivery grid has cells before the side menu is opened.
		labels((GridView) delivery.findViewById(R.id.driveMenuGridview));
		delivery.findViewById(R.id.title_btn_slide).performClick();
		tap((ListView) delivery.findViewById(R.id.slideGridview), 1);
		// Home of the home delivery shop: the stored address again
		HomeDeliveryActivity home = next(delivery, HomeDeliveryActivity.class);
		// The joined labels are split on ", " to count the cells; the Home row reopens the
		// delivery screen with its six cells.
		assertEquals(6, labels((GridView) home.findViewById(R.id.driveMenuGridview)).split(", ").length);

		// Brings the welcome screen back through its controller's pause-to-resume steps, as when
		// the user goes back to it.
		returnTo(welcome);
		shopButtons(welcome).get(1).performClick();
		DriveMenuActivity drive = next(welcome, DriveMenuActivity.class);
		GridView grid = (GridView) drive.findViewById(R.id.driveMenuGridview);
		labels(grid);
		// Opens the menu by a swipe across the grid rather than by the title button, so the
		// gesture is tested too.
		swipeRight(grid);
		assertTrue(menuShowing(drive));
		ListView rows = (ListView) drive.findViewById(R.id.slideGridview);
		// The first row carries the logged-in user's name because credentials were saved before
		// launch.
		assertEquals("Mario, Home, Alimentari, Gastronomia, Bevande, Offerte", labels(rows));
		tap(rows, 0);
		assertEquals(PrivateAreaActivity.class.getName(), started(drive));
		// Tapping a row also closes the menu, so the next checks reopen it with the title button
		// first.
		assertFalse(menuShowing(drive));

		drive.findViewById(R.id.title_btn_slide).performClick();
		drive.findViewById(R.id.slideMenuItemCart).performClick();
		assertEquals(CartActivity.class.getName(), started(drive));

		drive.findViewById(R.id.title_btn_slide).performClick();
		tap(rows, 1);
		// next is used instead of started because the new screen's grid must be read.
		DriveMenuActivity driveHome = next(drive, DriveMenuActivity.class);
		assertEquals("Alimentari, Gastronomia, Bevande, Offerte", labels((GridView) driveHome.findViewById(R.id.driveMenuGridview)));
	}

	/** A drive shop whose id Home doesn't know: Home opens nothing, and its progress dialog goes. */
	@Test
	public void phoneHomeOfAnotherShopLeavesNoProgress() {
		// Making shop "306" visible adds a fifth button; in the server's order it is button 4.
		server.shops.get("306").addProperty("visible", true);
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(4).performClick();
		DriveMenuActivity drive = next(welcome, DriveMenuActivity.class);
		assertEquals("Bevande", labels((GridView) drive.findViewById(R.id.driveMenuGridview)));
		drive.findViewById(R.id.title_btn_slide).performClick();
		// With no saved login there is no user row, so row 0 here is Home.
		tap((ListView) drive.findViewById(R.id.slideGridview), 0);
		assertFalse(progressShowing());
		// Nothing started and no progress dialog left showing: the tap must leave the screen as it
		// was.
		assertNull(shadowOf(drive).getNextStartedActivity());
	}

	@Test
	public void tabletRowsLeadWhereTheySay() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		// On the tablet the drive shop is button 3, and the grid's cell 1 is the drinks category.
		shopButtons(welcome).get(3).performClick();
		TabDriveMenuActivity shop = next(welcome, TabDriveMenuActivity.class);
		GridView grid = (GridView) shop.findViewById(R.id.TabDriveMenuGridview);
		labels(grid);
		shop.findViewById(R.id.headerItemCart).performClick();
		assertEquals(TabCartActivity.class.getName(), started(shop));
		tap(grid, 1);
		TabProductsActivity products = next(shop, TabProductsActivity.class);
		productGrid(products);
		assertEquals("bevande", category(products));

		ListView rows = (ListView) products.findViewById(R.id.tabSlideGridview);
		assertEquals("Home, Offerte di gruppo, Bevande, Casa e igiene", labels(rows));
		// Position 2 is Bevande, since Home takes row 0 of the tablet list.
		assertEquals(2, rows.getCheckedItemPosition());
		products.findViewById(R.id.headerItemCart).performClick();
		assertEquals(TabCartActivity.class.getName(), started(products));
		tap(rows, 3);
		TabProductsActivity casa = next(products, TabProductsActivity.class);
		productGrid(casa);
		assertEquals("casa", category(casa));
		// Tapped on the first products screen again; next then takes its newest start, the one
		// after casa.
		tap(rows, 0);
		TabDriveMenuActivity home = next(products, TabDriveMenuActivity.class);
		assertEquals("Offerte di gruppo, Bevande, Casa e igiene", labels((GridView) home.findViewById(R.id.TabDriveMenuGridview)));
	}

	@Test
	public void phoneReopeningRestoresCategoryAndSubLevel() {
		// one top-level category, so a sub-level's index is past the top-level count
		server.shops.get("302").add("catalogue", JsonParser.parseString("[\"alimentari\"]"));
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(1).performClick();
		DriveMenuActivity drive = next(welcome, DriveMenuActivity.class);
		GridView grid = (GridView) drive.findViewById(R.id.driveMenuGridview);
		labels(grid);
		// On the phone, a grid cell with sub-levels fills the side menu's expandable list instead
		// of starting a screen.
		tap(grid, 0);
		ExpandableListView subs = (ExpandableListView) drive.findViewById(R.id.slideGridview2);
		assertEquals("Pasta e riso, Colazione", labels(subs));
		// Expanding group 0 inserts its children, so Colazione moves from position 1 to position
		// 3.
		tap(subs, 0);
		assertEquals("Pasta e riso, Pasta, Riso, Colazione", labels(subs));
		tap(subs, 3);
		ProductsActivity products = next(drive, ProductsActivity.class);
		assertEquals("colazione", category(products));

		products.findViewById(R.id.title_btn_slide).performClick();
		ExpandableListView restored = (ExpandableListView) products.findViewById(R.id.slideGridview2);
		assertEquals("Pasta e riso, Colazione", labels(restored));
		// Group 1, Colazione, is the expanded one, while group 0 is collapsed and its children are
		// not counted.
		assertTrue(restored.isGroupExpanded(1));
	}

	@Test
	public void tabletProductScreenRestoresCategoryAndSubLevel() {
		server.shops.get("302").add("catalogue", JsonParser.parseString("[\"alimentari\"]"));
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		shopButtons(welcome).get(1).performClick();
		TabDriveMenuActivity drive = next(welcome, TabDriveMenuActivity.class);
		GridView grid = (GridView) drive.findViewById(R.id.TabDriveMenuGridview);
		labels(grid);
		tap(grid, 0);
		ExpandableListView subs = (ExpandableListView) drive.findViewById(R.id.tabSlideGridview2);
		tap(subs, 0);
		// After group 0 is expanded, position 2 is its child Riso.
		tap(subs, 2);
		TabProductsActivity products = next(drive, TabProductsActivity.class);
		productGrid(products);
		assertEquals("riso", category(products));
		// Position 1 is the single catalogue category, the row after Home.
		assertEquals(1, ((ListView) products.findViewById(R.id.tabSlideGridview)).getCheckedItemPosition());
		ExpandableListView restored = (ExpandableListView) products.findViewById(R.id.tabSlideGridview2);
		// The new screen's sub-level list opens with group 0 expanded, as it was when Riso was
		// chosen.
		assertEquals("Pasta e riso, Pasta, Riso, Colazione", labels(restored));

		// the sub-level past the top-level count, chosen on the product screen
		tap(restored, 3);
		assertEquals("colazione", category(next(products, TabProductsActivity.class)));
	}
}
