/*
 * Tests adding a product to one of mario.rossi's lists on the test server, from phone and tablet
 * sheets. After the login is saved, a sheet's add-to-list button opens the list picker;
 * addToNewList types a name, creates the list, waits for the picker to start again with the new
 * list and picks it. serverLists then reads the server's lists to check the product went only to
 * the new one, and a refused creation must show the server's reason and open nothing.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.tablet.TabAddToListActivity;
import com.renriza.coopshop.tablet.TabProductsSheetGrActivity;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import renriza.coop.R;

/** Adding a product to one of the logged-in user's lists, and creating a list on the way. */
public class AddToListTest extends ShopTestBase {

	private String lists(Activity screen, int id) {
		ListView view = (ListView) screen.findViewById(id);
		// The lists arrive in the background, so the count is awaited before reading; each name
		// ends with a semicolon.
		waitFor(() -> view.getCount() > 0);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < view.getCount(); i++)
			b.append(((CoopList) view.getItemAtPosition(i)).nome).append(';');
		return b.toString();
	}

	/** The server's lists of mario.rossi: name=code:count,... */
	private String serverLists() {
		return server.users.get("mario.rossi").lists.stream().map(l -> l.nome + "=" + l.items.entrySet().stream()
				.map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(","))).collect(Collectors.joining(" "));
	}

	/** Creates the list "Compleanno", which then shows, and adds the product to it. */
	private void addToNewList(Activity screen, int name, int create, int list) {
		assertEquals("Spesa settimanale;Festa;", lists(screen, list));
		((EditText) screen.findViewById(name)).setText("Compleanno");
		screen.findViewById(create).performClick();
		// Creating a list starts the same screen again, which loads the lists afresh.
		Activity again = next(screen, screen.getClass());
		assertEquals("Spesa settimanale;Festa;Compleanno;", lists(again, list));
		((ListView) again.findViewById(list)).performItemClick(null, 2, 2);
		waitFor(again::isFinishing);
		assertEquals("Prodotto inserito nella lista Compleanno", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneAddsToANewList() {
		saveLogin("mario.rossi", "mario2014");
		ProductSheetActivity sheet = sheet(products(driveShop(false), 2, -1), 0, ProductSheetActivity.class);
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.addToListBtn).getVisibility());
		sheet.findViewById(R.id.addToListBtn).performClick();
		addToNewList(next(sheet, AddToListActivity.class), R.id.newListName, R.id.newListBtn, R.id.userListsList);
		// Both existing lists keep their contents, and quantity 1 of 400001 is in Compleanno only.
		assertEquals("Spesa settimanale=200101:2,400001:1,100201:1 Festa= Compleanno=400001:1", serverLists());
	}

	/** A list the server refuses (no name) shows the server's reason and is not taken as made. */
	@Test
	public void phoneRefusedNewListShowsWhy() {
		saveLogin("mario.rossi", "mario2014");
		ProductSheetActivity sheet = sheet(products(driveShop(false), 2, -1), 0, ProductSheetActivity.class);
		sheet.findViewById(R.id.addToListBtn).performClick();
		AddToListActivity screen = next(sheet, AddToListActivity.class);
		assertEquals("Spesa settimanale;Festa;", lists(screen, R.id.userListsList));
		// No name was typed, so the server refuses the list and its reason comes back in a dialog.
		screen.findViewById(R.id.newListBtn).performClick();
		assertEquals("Indicare il nome della lista", messageOf(dialogOf(screen)));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("Spesa settimanale=200101:2,400001:1,100201:1 Festa=", serverLists());
	}

	@Test
	public void tabletAddsToANewList() {
		saveLogin("mario.rossi", "mario2014");
		TabProductsSheetGrActivity sheet = sheet(products(driveShop(true), 1, 0), 1, TabProductsSheetGrActivity.class);
		sheet.findViewById(R.id.tab_addToListGrBtn).performClick();
		addToNewList(next(sheet, TabAddToListActivity.class), R.id.tab_newListName, R.id.tab_newListBtn, R.id.tab_userListsList);
		// The tablet took the second product of the grams category, so 300102 lands in the new
		// list.
		assertEquals("Spesa settimanale=200101:2,400001:1,100201:1 Festa= Compleanno=300102:1", serverLists());
	}
}
