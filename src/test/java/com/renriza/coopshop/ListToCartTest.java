package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.coopshop.tablet.TabCartActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;

import renriza.coop.R;
import shopserver.ShopServer;

/** A click on a list fills the cart with its products and opens the cart; an empty list shows its message. */
public class ListToCartTest extends ShopTestBase {

	private ShopServer.Session session() {
		return server.sessions.stream().filter(s -> "mario.rossi".equals(s.user)).findFirst().get();
	}

	/** Puts a product in the user's cart on the server, as if added before. */
	private void cartHolds(String code) {
		ShopServer.Row row = new ShopServer.Row();
		row.code = code;
		row.quantity = 4;
		session().cart.add(row);
	}

	/** The server's cart rows, oldest first, as code x quantity. */
	private String serverCart() {
		return session().cart.stream().map(r -> r.code + "x" + r.quantity).collect(Collectors.joining(" "));
	}

	@Test
	public void phoneListReplacesCartWithOneOfEachProductAndOpensIt() {
		DriveMenuActivity drive = (DriveMenuActivity) loggedInDrive(false);
		shadowOf(drive).clickMenuItem(R.id.showPrivateAreaItem);
		PrivateAreaActivity area = filled(next(drive, PrivateAreaActivity.class));
		cartHolds("600001");
		// the header is row 0: "Spesa settimanale" is row 1
		tap((ListView) area.findViewById(R.id.privareaList), 1);
		CartActivity cart = next(area, CartActivity.class);
		assertEquals("200101x1 400001x1 100201x1", serverCart());
		assertEquals("3 " + cart.getString(R.string.cart_products), ((TextView) cart.findViewById(R.id.cartTitle2)).getText().toString());
		assertEquals(3, ((ListView) cart.findViewById(R.id.cartList)).getCount());
	}

	@Test
	public void tabletListReplacesCartWithItsQuantitiesAndOpensIt() {
		Activity area = privateArea(loggedInDrive(true));
		cartHolds("600001");
		tap((ListView) area.findViewById(R.id.tab_privareaList), 0);
		TabCartActivity cart = next(area, TabCartActivity.class);
		assertEquals("200101x2 400001x1 100201x1", serverCart());
		assertEquals(3, ((ListView) cart.findViewById(R.id.TabCartList)).getCount());
	}

	private void emptyListShowsMessage(FragmentActivity area, ListView lists, int row) {
		cartHolds("600001");
		tap(lists, row);
		assertEquals("Non \u00e8 possibile visualizzare una lista vuota", messageOf(dialogOf(area)));
		assertNull(shadowOf(area).getNextStartedActivity());
		assertEquals("600001x4", serverCart());
	}

	@Test
	public void emptyListShowsItsMessageAndLeavesTheCart() {
		FragmentActivity phone = (FragmentActivity) privateArea(loggedInDrive(false));
		emptyListShowsMessage(phone, (ListView) phone.findViewById(R.id.privareaList), 2);
		server.sessions.clear();
		FragmentActivity tablet = (FragmentActivity) privateArea(loggedInDrive(true));
		emptyListShowsMessage(tablet, (ListView) tablet.findViewById(R.id.tab_privareaList), 1);
	}

	@Test
	public void tabletListGoneFromServerShowsErrorAndLeavesNoProgress() {
		FragmentActivity area = (FragmentActivity) privateArea(loggedInDrive(true));
		// the user deleted "Spesa settimanale" elsewhere since the area showed it
		server.users.get("mario.rossi").lists.remove(0);
		tap((ListView) area.findViewById(R.id.tab_privareaList), 0);
		assertEquals("Lista non trovata", messageOf(dialogOf(area)));
		// the task ends after the error shows: its progress dialog must go then
		waitFor(() -> !progressShowing());
		assertNull(shadowOf(area).getNextStartedActivity());
	}

	private PrivateAreaActivity phoneArea() {
		DriveMenuActivity drive = (DriveMenuActivity) loggedInDrive(false);
		shadowOf(drive).clickMenuItem(R.id.showPrivateAreaItem);
		return filled(next(drive, PrivateAreaActivity.class));
	}

	/** Lets the background tasks that a tap started, which run one at a time, finish. */
	private void tasksDone() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	@Test
	public void phoneHeaderRowCopiesNoList() {
		PrivateAreaActivity area = phoneArea();
		cartHolds("600001");
		// the welcome header, above "Spesa settimanale"
		tap((ListView) area.findViewById(R.id.privareaList), 0);
		tasksDone();
		assertNull(shadowOf(area).getNextStartedActivity());
		assertEquals("600001x4", serverCart());
	}

	@Test
	public void phoneFooterRowCopiesNoList() {
		PrivateAreaActivity area = phoneArea();
		ListView lists = (ListView) area.findViewById(R.id.privareaList);
		// the footer, below "Festa", that holds the menu and logout buttons
		tap(lists, lists.getCount() - 1);
		tasksDone();
		assertNull(shadowOf(area).getNextStartedActivity());
	}

	@Test
	public void phoneListThatCannotComeLeavesTheAreaUsable() {
		PrivateAreaActivity area = phoneArea();
		// the session has expired on the server
		server.sessions.clear();
		tap((ListView) area.findViewById(R.id.privareaList), 1);
		assertEquals("Sessione scaduta: effettuare il login", messageOf(dialogOf(area)));
		waitFor(() -> !progressShowing());
	}
}
