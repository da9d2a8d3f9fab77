/*
 * Drives the drive shop's top grid on phone and tablet. Each test launches the app and picks the
 * second welcome button, then checks the category labels and waits for the first tile's image. A
 * tap on a category with sub-levels must open the side menu and start nothing. A tap on one
 * without must start the products screen, carrying that category, whose grid then fills with two
 * products.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabProductsActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

/** The drive shop (302): its top categories with images; one with sub-levels opens the side menu on them, one without opens its products. */
public class DriveShopTest extends ShopTestBase {

	/**
	 * Expected top categories in grid order, joined by ", " as labels returns them; the phone and
	 * tablet grids must both show these four.
	 */
	private static final String DRIVE = "Alimentari, Gastronomia, Bevande, Offerte";

	@Test
	public void phoneDriveOpensMenuOnSubLevelsOrProducts() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		// Button 1 selects shop 302, as the shopVsId assertion below confirms.
		shopButtons(welcome).get(1).performClick();
		DriveMenuActivity drive = next(welcome, DriveMenuActivity.class);
		GridView grid = (GridView) drive.findViewById(R.id.driveMenuGridview);
		assertEquals(DRIVE, labels(grid));
		assertEquals("302", DataService.getInstance().getCurrentShop().shopVsId);
		ImageView image = (ImageView) grid.getChildAt(0).findViewById(R.id.menuGridItem);
		// The image arrives in the background, so the test polls until the drawable is set instead
		// of checking once.
		waitFor(() -> image.getDrawable() != null);

		// Category 1, Gastronomia, has sub-levels: the side menu must open on Salumi and Formaggi.
		tap(grid, 1);
		assertTrue(menuShowing(drive));
		assertEquals("Salumi, Formaggi", labels((ListView) drive.findViewById(R.id.slideGridview2)));
		// A null next activity proves the tap only opened the menu.
		assertNull(shadowOf(drive).getNextStartedActivity());

		// The slide button closes the menu before the next tap, as the following assertion
		// confirms.
		drive.findViewById(R.id.title_btn_slide).performClick();
		assertFalse(menuShowing(drive));
		// Category 2, Bevande, has no sub-levels, so the products screen starts with the item as
		// the "coopMenuItem" extra.
		tap(grid, 2);
		ProductsActivity products = next(drive, ProductsActivity.class);
		assertEquals("bevande", ((CoopMenuItem) products.getIntent().getSerializableExtra("coopMenuItem")).urlId);
		waitFor(() -> ((GridView) products.findViewById(R.id.productsGridview)).getCount() == 2);
	}

	@Test
	public void tabletDriveOpensMenuOnSubLevelsOrProducts() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		shopButtons(welcome).get(1).performClick();
		TabDriveMenuActivity drive = next(welcome, TabDriveMenuActivity.class);
		GridView grid = (GridView) drive.findViewById(R.id.TabDriveMenuGridview);
		assertEquals(DRIVE, labels(grid));
		ImageView image = (ImageView) grid.getChildAt(0).findViewById(R.id.TabMenuGridItem);
		waitFor(() -> image.getDrawable() != null);

		// On the tablet, category 0, Alimentari, is the one with sub-levels, and no slide button
		// is pressed before the next tap.
		tap(grid, 0);
		assertTrue(menuShowing(drive));
		assertEquals("Pasta e riso, Colazione", labels((ListView) drive.findViewById(R.id.tabSlideGridview2)));
		assertNull(shadowOf(drive).getNextStartedActivity());

		tap(grid, 3);
		TabProductsActivity products = next(drive, TabProductsActivity.class);
		assertEquals("offerte", ((CoopMenuItem) products.getIntent().getSerializableExtra("coopMenuItem")).urlId);
		waitFor(() -> ((GridView) products.findViewById(R.id.tab_productsGridview)).getCount() == 2);
	}
}
