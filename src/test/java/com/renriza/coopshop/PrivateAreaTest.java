/*
 * Checks the private area on phone and tablet: the greeting, the user's lists with their item
 * counts, and the points box, all built from the test server's data for mario.rossi. Logged-in
 * tests enter through loggedInDrive and privateArea from ShopTestBase. Guest tests reach the area
 * from a shop screen instead, and expect either a refusal dialog that closes the area or, on the
 * tablet shop menu, a toast with no activity started. The helpers lists and points flatten the
 * shown views into ';'-separated strings, so a single assertEquals covers every row.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabGroupMenuActivity;
import com.renriza.coopshop.tablet.TabPrivateAreaActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import renriza.coop.R;

/** The private area greets the user, lists the user's lists with their counts and shows the points; without a user it is refused. */
public class PrivateAreaTest extends ShopTestBase {

	/** "name count" of each list row shown, once the lists have come. */
	private String lists(ListView list) {
		// Lists arrive asynchronously, so this waits until a row view exists and every adapter
		// item has a child view. Rows without a name view are skipped; two rows produce, for
		// example, "Spesa settimanale 3;Festa 0;".
		waitFor(() -> list.findViewById(R.id.listItemName) != null && list.getChildCount() >= list.getCount());
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.listItemName) != null)
				rows.append(((TextView) row.findViewById(R.id.listItemName)).getText()).append(' ')
						.append(((TextView) row.findViewById(R.id.listItemCount)).getText()).append(';');
		}
		return rows.toString();
	}

	/** The points box's lines. */
	private String points(Activity area) {
		// Every child of the box is read as a TextView, and the points TextView must be visible
		// for the box to count.
		ViewGroup box = (ViewGroup) area.findViewById(android.R.id.primary);
		assertEquals(View.VISIBLE, area.findViewById(R.id.puntiPromotv).getVisibility());
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < box.getChildCount(); i++)
			lines.append(((TextView) box.getChildAt(i)).getText()).append(';');
		return lines.toString();
	}

	@Test
	public void phoneAreaFromSideMenuGreetsListsAndPoints() {
		Activity area = privateArea(loggedInDrive(false));
		assertEquals("Benvenuto Mario", ((TextView) area.findViewById(R.id.private_area_welcome)).getText().toString());
		assertEquals("Spesa settimanale 3;Festa 0;", lists((ListView) area.findViewById(R.id.privareaList)));
		// On the phone the three lines must match exactly, with the balance taken from the
		// server's user record.
		assertEquals("SALDO PUNTI :;Saldo punti: " + server.users.get("mario.rossi").points + ";Punti prenotati nel carrello: 0;", points(area));
	}

	@Test
	public void tabletAreaFromHeaderGreetsShopListsAndPoints() {
		Activity area = privateArea(loggedInDrive(true));
		assertEquals("Benvenuto Mario", ((TextView) area.findViewById(R.id.tab_private_area_welcome)).getText().toString());
		assertEquals("COOP VIAREGGIO", ((TextView) area.findViewById(R.id.tab_negozio_preferito)).getText().toString());
		assertEquals("Spesa settimanale 3;Festa 0;", lists((ListView) area.findViewById(R.id.tab_privareaList)));
		// On the tablet only the leading lines are fixed, so anything after the balance is not
		// checked.
		assertTrue(points(area).startsWith("SALDO PUNTI :;Saldo punti: " + server.users.get("mario.rossi").points));
	}

	@Test
	public void phoneWithoutUserShowsNoLoggedAndCloses() {
		Activity drive = loggedInDrive(false);
		Activity area = privateArea(drive);
		// logged out in the private area, the user goes back from the welcome screen to the
		// catalogue, whose side menu, opened by a swipe, still holds the user row
		area.findViewById(R.id.logoutBtn).performClick();
		// After logout the welcome screen is started; going back from it returns to the catalogue,
		// which still shows its side menu.
		next(area, WelcomeActivity.class).onBackPressed();
		returnTo(drive);
		// The swipe must actually open the side menu before row 0, the user row, can be tapped.
		swipeRight(drive.findViewById(R.id.driveMenuGridview));
		assertTrue(drive.findViewById(R.id.slideGridview).isShown());
		tap((ListView) drive.findViewById(R.id.slideGridview), 0);
		PrivateAreaActivity refused = next(drive, PrivateAreaActivity.class);
		// Without a user, the private area shows the no_logged message and finishes itself.
		assertEquals(refused.getString(R.string.no_logged), messageOf(dialogOf(refused)));
		assertTrue(refused.isFinishing());
	}

	@Test
	public void tabletWithoutUserShowsLoginToast() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		// A guest opens shop button 1; the header welcome stays hidden, and the private-area menu
		// item only shows a toast.
		shopButtons(welcome).get(1).performClick();
		Activity drive = next(welcome, TabDriveMenuActivity.class);
		assertEquals(View.GONE, drive.findViewById(R.id.tab_welcome).getVisibility());
		shadowOf(drive).clickMenuItem(R.id.showPrivateAreaItem);
		assertEquals("Effettuare prima il login. Grazie", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(drive).getNextStartedActivity());
	}

	@Test
	public void tabletGroupScreenWithoutUserRefusesAndLeavesNoProgress() {
		// a guest in the group shop goes Home from the side menu, whose menu offers the private area
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		// A guest opens shop button 3, then goes from its side menu to the group screen.
		shopButtons(welcome).get(3).performClick();
		TabDriveMenuActivity shop = next(welcome, TabDriveMenuActivity.class);
		GridView grid = (GridView) shop.findViewById(R.id.TabDriveMenuGridview);
		labels(grid);
		swipeRight(grid);
		tap((ListView) shop.findViewById(R.id.tabSlideGridview), 0);
		TabGroupMenuActivity group = next(shop, TabGroupMenuActivity.class);
		// Waiting for the progress indicator to disappear first means the final assertion can only
		// fail if the refusal itself leaves progress showing.
		waitFor(() -> !progressShowing());
		shadowOf(group).clickMenuItem(R.id.showPrivateAreaItem);
		TabPrivateAreaActivity refused = next(group, TabPrivateAreaActivity.class);
		assertEquals(refused.getString(R.string.no_logged), messageOf(dialogOf(refused)));
		assertTrue(refused.isFinishing());
		assertFalse(progressShowing());
	}
}
