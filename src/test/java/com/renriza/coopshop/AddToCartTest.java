/*
 * Tests, against the test server, that buying from a product sheet puts the right row in the
 * server's cart. Each test opens the drive shop as phone or tablet, reaches a products grid and a
 * sheet through the ShopTestBase helpers, changes quantity or size, presses buy and reads the
 * server's sessions to compare the rows. It also checks that an empty or zero quantity sends
 * nothing, and that a product sold with points asks first and sends the points only when the user
 * says yes.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renriza.coopshop.tablet.TabProductsSheetActivity;
import com.renriza.coopshop.tablet.TabProductsSheetGrActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renriza.coop.R;

/** Adding to the server's cart from each sheet: quantity, size, points, and a refused quantity 0. */
public class AddToCartTest extends ShopTestBase {

	/** The server's cart rows, oldest first: code/weight/quantity/points. */
	private String cart() {
		// Rows of every session are joined in order; a product sold by the piece has no weight, so
		// it reads null, as in 400001/null/2/0.
		return server.sessions.stream().flatMap(s -> s.cart.stream())
				.map(r -> r.code + "/" + r.weight + "/" + r.quantity + "/" + r.points).collect(Collectors.joining(" "));
	}

	/** Buys from a sheet opened from a products grid: the sheet closes, the grid stays as it was, the toast confirms. */
	private void buy(Activity products, Activity sheet, int buy) {
		GridView grid = productGrid(products);
		// The count is taken before buying so the check after returnTo shows the purchase left the
		// grid as it was.
		int count = grid.getCount();
		sheet.findViewById(buy).performClick();
		waitFor(sheet::isFinishing);
		assertEquals("Prodotto inserito nel carrello", ShadowToast.getTextOfLatestToast());
		returnTo(products);
		assertEquals(count, grid.getCount());
	}

	@Test
	public void phoneSheetsAddQuantityAndSizeToServerCart() {
		Activity drive = driveShop(false);
		Activity bevande = products(drive, 2, -1);
		ProductSheetActivity sheet = sheet(bevande, 0, ProductSheetActivity.class);
		// One plus takes the quantity from 1 to 2, which the first expected row shows.
		sheet.findViewById(R.id.productSheetPlus).performClick();
		buy(bevande, sheet, R.id.buyBtn);
		Activity salumi = products(drive, 1, 0);
		ProductSheetGrActivity gr = sheet(salumi, 0, ProductSheetGrActivity.class);
		// the chosen size, not the product's default 200 g
		((Spinner) gr.findViewById(R.id.productSheetComboGr)).setSelection(2);
		buy(salumi, gr, R.id.buyBtn);
		assertEquals("400001/null/2/0 300101/500/1/0", cart());
	}

	@Test
	public void tabletSheetsAddQuantityAndSizeToServerCart() {
		Activity drive = driveShop(true);
		Activity bevande = products(drive, 2, -1);
		TabProductsSheetActivity sheet = sheet(bevande, 1, TabProductsSheetActivity.class);
		((TextView) sheet.findViewById(R.id.tab_productSheetQty)).setText("3");
		buy(bevande, sheet, R.id.tab_buyBtn);
		Activity formaggi = products(drive, 1, 1);
		TabProductsSheetGrActivity gr = sheet(formaggi, 0, TabProductsSheetGrActivity.class);
		// One plus makes 2 pieces, and spinner position 2 gives weight 1000, hence
		// 300201/1000/2/0.
		gr.findViewById(R.id.tab_productSheetGrPlus).performClick();
		// the chosen size, not the product's default 500 g
		((Spinner) gr.findViewById(R.id.tab_productSheetComboGr)).setSelection(2);
		buy(formaggi, gr, R.id.tab_buyGrBtn);
		assertEquals("400002/null/3/0 300201/1000/2/0", cart());
	}

	/** An empty quantity counts as 0: the phone's sheets refuse it with a toast and stay open. */
	private void refused(Activity sheet, int qty) {
		((TextView) sheet.findViewById(qty)).setText("");
		sheet.findViewById(R.id.buyBtn).performClick();
		assertEquals("Non \u00e8 possibile indicare una quantit\u00e0 inferiore a 1", ShadowToast.getTextOfLatestToast());
		assertFalse(sheet.isFinishing());
	}

	@Test
	public void quantityZeroIsRefused() {
		Activity drive = driveShop(false);
		refused(sheet(products(drive, 2, -1), 0, ProductSheetActivity.class), R.id.productSheetQty);
		refused(sheet(products(drive, 1, 0), 0, ProductSheetGrActivity.class), R.id.productSheetGrQty);

		// the tablet's sheets do nothing: no progress dialog, no request
		TabProductsSheetGrActivity tablet = sheet(products(driveShop(true), 1, 0), 0, TabProductsSheetGrActivity.class);
		((TextView) tablet.findViewById(R.id.tab_productSheetGrQty)).setText("0");
		// Keeping the latest dialog lets the check after the click prove that no progress dialog
		// was opened.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		tablet.findViewById(R.id.tab_buyGrBtn).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertFalse(tablet.isFinishing());
		// An empty string means none of the three refused sheets got a row to the server.
		assertEquals("", cart());
	}

	/** Buys the points product (biscotti, colazione) after the points question. */
	private void buyWithPoints(Activity sheet, int buy, String message, int answer) {
		sheet.findViewById(buy).performClick();
		// The question shows the points for the whole quantity: 200 for one piece, 400 for two.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(ask).getMessage().toString());
		ask.getButton(answer).performClick();
		waitFor(sheet::isFinishing);
	}

	@Test
	public void pointsProductAsksWhetherToUseThePoints() {
		saveLogin("mario.rossi", "mario2014");
		ProductSheetActivity phone = sheet(products(driveShop(false), 0, 1), 0, ProductSheetActivity.class);
		buyWithPoints(phone, R.id.buyBtn, "Vuoi usare 200 punti per questo acquisto?", AlertDialog.BUTTON_POSITIVE);
		assertEquals("200301/null/1/200", cart());

		TabProductsSheetActivity tablet = sheet(products(driveShop(true), 0, 1), 0, TabProductsSheetActivity.class);
		tablet.findViewById(R.id.tab_productSheetPlus).performClick();
		buyWithPoints(tablet, R.id.tab_buyBtn, "Vuoi usare 400 punti per questo acquisto?", AlertDialog.BUTTON_NEGATIVE);
		// The phone's row comes first, so only the text after the first space is the tablet's;
		// answering no sends 0 points.
		assertEquals("200301/null/2/0", cart().substring(cart().indexOf(' ') + 1));
	}
}
