package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.tablet.TabCartActivity;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import renriza.coop.R;

/**
 * The cart shows the server's rows newest first with their totals; plus, minus, delete and
 * the long-press delete each act on their own row of the server's cart; an empty cart can't be
 * confirmed.
 */
public class CartTest extends ShopTestBase {

	/** The server's cart rows, oldest first, as code x quantity. */
	private String serverCart() {
		return server.sessions.stream().flatMap(s -> s.cart.stream()).map(r -> r.code + "x" + r.quantity).collect(Collectors.joining(" "));
	}

	/** The cart screen's rows, top first, as code x quantity. */
	private String rows(ListView list) {
		return IntStream.range(0, list.getCount()).mapToObj(i -> (CoopProduct) list.getItemAtPosition(i))
				.map(p -> p.code + "x" + p.quantity).collect(Collectors.joining(" "));
	}

	/** Water (10), orange juice and oil (2) bought in the drive shop, oldest first. */
	private void fill(Activity drive) {
		Activity drinks = products(drive, 2, -1);
		buy(drinks, 0, 10);
		buy(drinks, 1, 1);
		buy(products(drive, 3, -1), 0, 2);
		assertEquals("400001x10 400002x1 600001x2", serverCart());
	}

	private View row(ListView list, int row) {
		list.setSelection(row);
		waitFor(() -> list.getChildAt(row - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	/** Presses a row's button and waits until the screen shows the server's new rows. */
	private void press(ListView list, int row, int button, String server, String shown) {
		row(list, row).findViewById(button).performClick();
		waitFor(() -> shown.equals(rows(list)));
		assertEquals(server, serverCart());
	}

	private AlertDialog longPress(FragmentActivity cart, ListView list, int row) {
		waitFor(() -> cart.getSupportFragmentManager().findFragmentByTag("_dialog") == null);
		row(list, row).performLongClick();
		AlertDialog dialog = dialogOf(cart);
		assertEquals("Confermi l'eliminazione del prodotto?", messageOf(dialog));
		return dialog;
	}

	/**
	 * Rows shown newest first: 0 oil, 1 juice, 2 water; row r of 3 is the server's row 2-r. Then
	 * plus, minus (twice: it stops at 1), the long press (cancelled, then confirmed), delete, and
	 * confirm with nothing left.
	 */
	private void changeRows(FragmentActivity cart, int listId, int plus, int minus, int delete, int confirm) {
		ListView list = (ListView) cart.findViewById(listId);
		assertEquals("600001x2 400002x1 400001x10", rows(list));
		press(list, 2, plus, "400001x11 400002x1 600001x2", "600001x2 400002x1 400001x11");
		press(list, 0, minus, "400001x11 400002x1 600001x1", "600001x1 400002x1 400001x11");
		Dialog progress = ShadowDialog.getLatestDialog();
		row(list, 0).findViewById(minus).performClick();
		assertSame(progress, ShadowDialog.getLatestDialog());

		longPress(cart, list, 0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("400001x11 400002x1 600001x1", serverCart());
		longPress(cart, list, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "400002x1 400001x11".equals(rows(list)));
		assertEquals("400001x11 400002x1", serverCart());

		press(list, 1, delete, "400002x1", "400002x1");
		press(list, 0, delete, "", "");
		waitFor(() -> cart.getSupportFragmentManager().findFragmentByTag("_dialog") == null);
		cart.findViewById(confirm).performClick();
		assertEquals(cart.getString(R.string.no_products), messageOf(dialogOf(cart)));
		assertNull(shadowOf(cart).getNextStartedActivity());
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void phoneCartFromTheMenuItemChangesTheRightRows() {
		Activity drive = driveShop(false);
		fill(drive);
		Activity offers = products(drive, 3, -1);
		shadowOf(offers).clickMenuItem(R.id.showCartItem);
		CartActivity cart = next(offers, CartActivity.class);
		assertEquals("3 prodotti", text(cart, R.id.cartTitle2));
		assertEquals("€ 33.07", text(cart, R.id.cart_Sub_Total));
		assertEquals("€ 2.00", text(cart, R.id.spese_consegna));
		assertEquals("€ 35.07", text(cart, R.id.cartTotal));
		View top = row((ListView) cart.findViewById(R.id.cartList), 0);
		assertEquals("Olio extravergine di oliva 2 € 11.98", ((TextView) top.findViewById(R.id.cartItemName)).getText() + " "
				+ ((TextView) top.findViewById(R.id.cartItemQty)).getText() + " " + ((TextView) top.findViewById(R.id.cartItemPrice)).getText());
		changeRows(cart, R.id.cartList, R.id.cart_item_plus, R.id.cart_item_minus, R.id.cart_item_delete, R.id.cartConfirmBtn);
	}

	/** The dialog whose message comes from a resource keeps it when the screen turns. */
	@Test
	public void phoneEmptyCartMessageStaysWhenTheScreenTurns() {
		Activity offers = products(driveShop(false), 3, -1);
		shadowOf(offers).clickMenuItem(R.id.showCartItem);
		CartActivity cart = next(offers, CartActivity.class);
		cart.findViewById(R.id.cartConfirmBtn).performClick();
		assertEquals(cart.getString(R.string.no_products), messageOf(dialogOf(cart)));
		CartActivity turned = rotate(cart);
		assertEquals(cart.getString(R.string.no_products), messageOf(dialogOf(turned)));
	}

	@Test
	public void tabletCartFromTheHeaderChangesTheRightRows() {
		Activity drive = driveShop(true);
		fill(drive);
		returnTo(drive);
		drive.findViewById(R.id.headerItemCart).performClick();
		TabCartActivity cart = next(drive, TabCartActivity.class);
		assertEquals("€ 35.07", text(cart, R.id.TabCartTotal));
		changeRows(cart, R.id.TabCartList, R.id.tab_cart_item_plus, R.id.tab_cart_item_minus, R.id.tab_cart_item_delete, R.id.TabCartConfirmBtn);
	}
}
