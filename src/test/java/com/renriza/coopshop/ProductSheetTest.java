/*
 * Opens product sheets from category grids on phone and tablet and checks what they show against
 * the test server's catalogue. The plain sheet shows name, package, price and promo, and the Gr
 * sheet shows a price per kg and a size spinner. Both sheets are exercised with the same quantity
 * buttons and info page. The helpers take view ids as arguments because phone and tablet layouts
 * use different ids for the same parts. infoPage leaves the sheet open, so the phone tests then
 * press back once more to close it.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.tablet.TabProductsSheetActivity;
import com.renriza.coopshop.tablet.TabProductsSheetGrActivity;

import org.junit.Test;

import renriza.coop.R;

/** Product sheets: the product's texts, promo, sizes, quantity buttons and the info page. */
public class ProductSheetTest extends ShopTestBase {

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Plus twice, minus three times: the quantity goes 2, 3, 2, 1 and stays at 1. */
	private void plusMinus(Activity sheet, int plus, int minus, int qty) {
		sheet.findViewById(plus).performClick();
		sheet.findViewById(plus).performClick();
		assertEquals("3", text(sheet, qty));
		for (int i = 0; i < 3; i++)
			sheet.findViewById(minus).performClick();
		assertEquals("1", text(sheet, qty));
	}

	/**
	 * Lists every spinner entry as text joined by ';', e.g. "100 g;200 g;".
	 */
	private String spinner(Activity sheet, int id) {
		Spinner sizes = (Spinner) sheet.findViewById(id);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < sizes.getCount(); i++)
			b.append(sizes.getItemAtPosition(i)).append(';');
		return b.toString();
	}

	/** The promo's crossed price, promo lines and HTML, as every sheet shows them. */
	private void promo(Activity sheet, int crossedId) {
		TextView crossed = (TextView) sheet.findViewById(crossedId);
		assertEquals(View.VISIBLE, crossed.getVisibility());
		assertEquals("€ 1,59", crossed.getText().toString());
		assertTrue((crossed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		CustomTextView lines = (CustomTextView) sheet.findViewById(R.id.promoTextView);
		assertEquals(View.VISIBLE, lines.getVisibility());
		assertEquals("-25%", ((TextView) ((android.view.ViewGroup) lines.findViewById(android.R.id.primary)).getChildAt(0)).getText().toString());
		WebView html = (WebView) sheet.findViewById(R.id.promoWebView);
		assertEquals(View.VISIBLE, html.getVisibility());
		assertTrue(shadowOf(html).getLastLoadData().data.contains("Offerta"));
	}

	/**
	 * Opening the info page hides the sheet view and loads url_infoProdotto followed by the
	 * product code. Back restores the sheet, blanks the WebView with about:blank and must not
	 * finish the activity.
	 */
	private void infoPage(Activity sheet, int open, int back, int sheetView, String code) {
		WebView info = (WebView) sheet.findViewById(R.id.productInfoWebView);
		sheet.findViewById(open).performClick();
		assertEquals(View.GONE, visibility(sheet, sheetView));
		assertEquals(sheet.getString(R.string.url_infoProdotto) + code, shadowOf(info).getLastLoadedUrl());
		sheet.findViewById(back).performClick();
		assertEquals(View.VISIBLE, visibility(sheet, sheetView));
		assertEquals("about:blank", shadowOf(info).getLastLoadedUrl());
		assertFalse(sheet.isFinishing());
	}

	@Test
	public void phoneSheetsShowProductQuantityAndInfo() {
		Activity drive = driveShop(false);
		ProductSheetActivity sheet = sheet(products(drive, 2, -1), 1, ProductSheetActivity.class);
		assertEquals("Succo d'arancia", text(sheet, R.id.productSheetName));
		assertEquals("1 L", text(sheet, R.id.productSheetPackage));
		assertEquals("€ 1,19", text(sheet, R.id.productSheetPrice));
		// The per-kg price and the add-to-list button are INVISIBLE, not GONE, so they still take
		// up layout space.
		assertEquals(View.INVISIBLE, visibility(sheet, R.id.productSheetPriceAlKg));
		assertEquals(View.INVISIBLE, visibility(sheet, R.id.addToListBtn));
		promo(sheet, R.id.productSheetPriceCrossed);
		plusMinus(sheet, R.id.productSheetPlus, R.id.productSheetMinus, R.id.productSheetQty);
		infoPage(sheet, R.id.viewProductInfo, R.id.btn_indietro, R.id.productSheet, "400002");
		// After infoPage has closed the info page, a second back closes the sheet itself.
		sheet.findViewById(R.id.btn_indietro).performClick();
		assertTrue(sheet.isFinishing());

		// Position 0 of products(drive, 1, 0) opens a Gr sheet with three sizes and no crossed
		// price.
		ProductSheetGrActivity gr = sheet(products(drive, 1, 0), 0, ProductSheetGrActivity.class);
		assertEquals("Prosciutto cotto alta qualita'", text(gr, R.id.productSheetGrName));
		assertEquals("€ 3,98", text(gr, R.id.productSheetGrPrice));
		assertEquals("€ 19,90 al kg", text(gr, R.id.productSheetGrPriceFormatted));
		assertEquals(View.GONE, visibility(gr, R.id.productSheetPriceCrossed));
		assertEquals("100 g;200 g;500 g;", spinner(gr, R.id.productSheetComboGr));
		plusMinus(gr, R.id.productSheetGrPlus, R.id.productSheetGrMinus, R.id.productSheetGrQty);
		infoPage(gr, R.id.viewProductInfo, R.id.btn_indietro_gr, R.id.productSheetGr, "300101");
	}

	@Test
	public void tabletSheetsShowProductQuantityAndInfo() {
		Activity drive = driveShop(true);
		TabProductsSheetActivity sheet = sheet(products(drive, 2, -1), 1, TabProductsSheetActivity.class);
		assertEquals("Succo d'arancia", text(sheet, R.id.tab_productSheetName));
		assertEquals("1 L", text(sheet, R.id.tab_productSheetPackage));
		assertEquals("€ 1,19", text(sheet, R.id.tab_productSheetPrice));
		assertEquals(View.INVISIBLE, visibility(sheet, R.id.tab_addToListBtn));
		promo(sheet, R.id.productPriceItemCrossed);
		plusMinus(sheet, R.id.tab_productSheetPlus, R.id.tab_productSheetMinus, R.id.tab_productSheetQty);
		infoPage(sheet, R.id.tab_openProductInfo, R.id.btn_indietro, R.id.main_l, "400002");
		// The tablet sheet closes through its close button rather than back.
		sheet.findViewById(R.id.tab_croceChiusura).performClick();
		assertTrue(sheet.isFinishing());

		// On the tablet, position 1 of the same category opens the second Gr product, which has
		// two sizes.
		TabProductsSheetGrActivity gr = sheet(products(drive, 1, 0), 1, TabProductsSheetGrActivity.class);
		assertEquals("Salame Milano", text(gr, R.id.tab_productSheetGrName));
		assertEquals("€ 1,65", text(gr, R.id.tab_productSheetGrPrice));
		assertEquals("€ 16,50 al kg", text(gr, R.id.tab_productSheetGrPriceFormatted));
		assertEquals("100 g;200 g;", spinner(gr, R.id.tab_productSheetComboGr));
		plusMinus(gr, R.id.tab_productSheetGrPlus, R.id.tab_productSheetGrMinus, R.id.tab_productSheetGrQty);
		infoPage(gr, R.id.tab_openProductInfo, R.id.btn_indietro, R.id.main_l, "300102");
	}
}
