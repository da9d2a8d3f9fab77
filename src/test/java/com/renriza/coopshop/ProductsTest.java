/*
 * Checks the product grids of categories on phone and tablet, and that tapping a cell opens the
 * matching sheet class. The plain or Gr class is chosen by the product, and on the tablet the Tab
 * variants are used. The grid's adapter is checked for names and prices, and the phone test also
 * waits for the server image to replace the placeholder. The tablet tests also check the side
 * lists that show the category path, and that the grid still opens the right sheet after the
 * device is rotated.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.tablet.TabProductsSheetActivity;
import com.renriza.coopshop.tablet.TabProductsSheetGrActivity;

import org.junit.Test;

import renriza.coop.R;

/** A category's products: path, grid of the server's products, and the sheet each one opens. */
public class ProductsTest extends ShopTestBase {

	/**
	 * Builds a fresh cell through the adapter with no recycled view, so the text comes from the
	 * adapter's data, not from what happens to be on screen.
	 */
	private String cell(GridView grid, int position, int id) {
		View v = grid.getAdapter().getView(position, null, grid);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void phoneCategoryShowsPathAndProductsAndOpensTheirSheets() {
		Activity drive = driveShop(false);
		Activity bevande = products(drive, 2, -1);
		GridView grid = productGrid(bevande);
		assertEquals(2, grid.getCount());
		assertEquals("Acqua minerale naturale", cell(grid, 0, R.id.productGridName));
		// Grid prices carry no euro sign, unlike the sheet's "€ 1,19".
		assertEquals("1,99", cell(grid, 0, R.id.productGridPrice));
		// the image comes from the server in place of the placeholder
		ImageView image = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.productGridImg);
		// Polls until the placeholder has been replaced by a bitmap 120 pixels wide.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
		ProductSheetActivity plain = sheet(bevande, 0, ProductSheetActivity.class);
		assertEquals("Acqua minerale naturale", ((TextView) plain.findViewById(R.id.productSheetName)).getText().toString());

		// salumi, a sub-level of gastronomia in the side menu, holds products with sizes
		Activity salumi = products(drive, 1, 0);
		assertEquals("Gastronomia", ((TextView) salumi.findViewById(R.id.title_products)).getText().toString());
		assertEquals("Prosciutto cotto alta qualita'", cell(productGrid(salumi), 0, R.id.productGridName));
		sheet(salumi, 1, ProductSheetGrActivity.class);
	}

	@Test
	public void tabletCategoryShowsPathAndProductsAndOpensTheirSheets() {
		Activity drive = driveShop(true);
		Activity bevande = products(drive, 2, -1);
		assertEquals("Succo d'arancia", cell(productGrid(bevande), 1, R.id.productGridName));
		sheet(bevande, 1, TabProductsSheetActivity.class);

		Activity salumi = products(drive, 1, 0);
		// the side lists show the path: gastronomia checked (after Home), its sub-levels beside
		ListView level1 = (ListView) salumi.findViewById(R.id.tabSlideGridview);
		// The first side list's checked row is the parent category, and group 0 of the expandable
		// second list is its sub-level.
		assertEquals("Gastronomia", ((CoopMenuItem) level1.getItemAtPosition(level1.getCheckedItemPosition())).label);
		ExpandableListView level2 = (ExpandableListView) salumi.findViewById(R.id.tabSlideGridview2);
		assertEquals("Salumi", ((CoopMenuItem) level2.getExpandableListAdapter().getGroup(0)).label);
		GridView grid = productGrid(salumi);
		assertEquals("Salame Milano", cell(grid, 1, R.id.productGridName));
		assertEquals("3,98", cell(grid, 0, R.id.productGridPrice));
		sheet(salumi, 0, TabProductsSheetGrActivity.class);
	}

	@Test
	public void tabletProductsTurnedWithTheDeviceOpenTheirSheets() {
		// After rotation the grid must still map position 1 to Succo d'arancia.
		Activity bevande = rotate(products(driveShop(true), 2, -1));
		TabProductsSheetActivity sheet = sheet(bevande, 1, TabProductsSheetActivity.class);
		assertEquals("Succo d'arancia", ((TextView) sheet.findViewById(R.id.tab_productSheetName)).getText().toString());
	}

	@Test
	public void phoneProductsTurnedWithTheDeviceOpenTheirSheets() {
		Activity bevande = rotate(products(driveShop(false), 2, -1));
		ProductSheetActivity plain = sheet(bevande, 1, ProductSheetActivity.class);
		assertEquals("Succo d'arancia", ((TextView) plain.findViewById(R.id.productSheetName)).getText().toString());
	}
}
