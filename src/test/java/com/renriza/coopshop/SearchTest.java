/*
 * Runs product searches through the action bar SearchView and the tablet header field, then reads
 * the results grid. Results come from the test server, and a tapped result opens a sheet,
 * including after rotation. actionBarSearch builds the options menu itself and submits through the
 * SearchView. found lists the CoopProduct names in grid order, so the assertions also pin the
 * server's ordering. Empty or blank header text only shows a toast and starts nothing.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.tablet.TabProductsActivitySearch;
import com.renriza.coopshop.tablet.TabProductsSheetActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import renriza.coop.R;

/** Product search from the action bar's SearchView and from the tablet header. */
public class SearchTest extends ShopTestBase {

	/** The screen builds its options menu; the user types text in its SearchView and submits. */
	private void actionBarSearch(Activity screen, String text) {
		// The activity fills a RoboMenu through onCreatePanelMenu, which gives the test the search
		// item's action view without a real action bar.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		ViewGroup collapsible = (ViewGroup) menu.findItem(R.id.abSearch).getActionView();
		((SearchView) collapsible.getChildAt(0)).setQuery(text, true);
	}

	private String found(Activity results) {
		GridView grid = productGrid(results);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++)
			b.append(((CoopProduct) grid.getItemAtPosition(i)).name).append(';');
		return b.toString();
	}

	@Test
	public void phoneActionBarSearchShowsServersResults() {
		Activity drive = driveShop(false);
		// The query keeps its surrounding spaces in the toast, yet it still finds the product.
		actionBarSearch(drive, " succo d'arancia ");
		assertEquals("Ricerca per  succo d'arancia ...", ShadowToast.getTextOfLatestToast());
		ProductsActivitySearch results = next(drive, ProductsActivitySearch.class);
		assertEquals("Succo d'arancia;", found(results));
		sheet(results, 0, ProductSheetActivity.class);
	}

	@Test
	public void tabletHeaderSearchShowsResultsOrAsksForText() {
		Activity drive = driveShop(true);
		// With the header field empty, searching only shows the toast and starts no activity.
		drive.findViewById(R.id.headerItemSearch).performClick();
		assertEquals("Inserire nome prodotto...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(drive).getNextStartedActivity());

		Activity products = products(drive, 2, -1);
		EditText text = (EditText) products.findViewById(R.id.headerTextSearch);
		// Text made only of spaces counts as empty and gets the same toast.
		text.setText("  ");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Inserire nome prodotto...", ShadowToast.getTextOfLatestToast());
		// "ri" matches three products, which are listed in the server's order.
		text.setText("ri");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TabProductsActivitySearch results = next(products, TabProductsActivitySearch.class);
		assertEquals("Pomodori ciliegino;Penne rigate;Riso Carnaroli;", found(results));
		sheet(results, 2, TabProductsSheetActivity.class);
	}

	@Test
	public void tabletSheetSearchOpensResults() {
		TabProductsSheetActivity sheet = sheet(products(driveShop(true), 2, -1), 0, TabProductsSheetActivity.class);
		actionBarSearch(sheet, "spaghetti");
		assertEquals("Spaghetti n.5;", found(next(sheet, TabProductsActivitySearch.class)));
	}

	@Test
	public void phoneResultsTurnedWithTheDeviceOpenTheTappedSheet() {
		Activity drive = driveShop(false);
		actionBarSearch(drive, "ri");
		ProductsActivitySearch results = next(drive, ProductsActivitySearch.class);
		assertEquals("Pomodori ciliegino;Penne rigate;Riso Carnaroli;", found(results));
		// After rotation, tapping position 2 must open a sheet whose "product" extra is Riso
		// Carnaroli, so the results survive the rotation.
		assertEquals("Riso Carnaroli", ((CoopProduct) sheet(rotate(results), 2, ProductSheetActivity.class).getIntent().getSerializableExtra("product")).name);
	}

	@Test
	public void tabletResultsTurnedWithTheDeviceOpenTheTappedSheet() {
		TabProductsSheetActivity sheet = sheet(products(driveShop(true), 2, -1), 0, TabProductsSheetActivity.class);
		actionBarSearch(sheet, "spaghetti");
		TabProductsActivitySearch results = next(sheet, TabProductsActivitySearch.class);
		assertEquals("Spaghetti n.5;", found(results));
		// A search started from a tablet sheet survives rotation the same way, and position 0
		// opens Spaghetti n.5.
		assertEquals("Spaghetti n.5", ((CoopProduct) sheet(rotate(results), 0, TabProductsSheetActivity.class).getIntent().getSerializableExtra("product")).name);
	}
}
