/*
 * Opens screens that no flow of the app starts, using extras built by calling DataService the way
 * the app does. shop() logs in and picks a shop, which must happen before marioList or fullCart
 * fetch data; fullCart raises a quantity in the server's stored list before putting that list in
 * the cart. The tests then read the screens and the server's own state (users, sessions) to see
 * what the taps changed. The last test leaves the cart below the shop's minimum and expects the
 * server's fault message on both checkout paths.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import renriza.coop.R;
import shopserver.ShopServer;

/**
 * Screens that nothing in the app opens (CategoryActivity, ListActivity, ListToCartActivity,
 * CheckoutActivity and its CheckoutDayActivity), opened with the extras they read, built by the
 * app's own calls after it has chosen a shop.
 */
public class UnlinkedScreensTest extends ShopTestBase {

	/**
	 * The helpers call the app's data layer directly through this instance.
	 */
	private final DataService ds = DataService.getInstance();

	/** Mario logged in by the splash and a shop chosen on the welcome screen (0 home delivery, 1 drive). */
	private void shop(boolean tablet, int button) {
		saveLogin("mario.rossi", "mario2014");
		Class<? extends Activity> welcomeClass = tablet ? TabWelcomeActivity.class : WelcomeActivity.class;
		Activity welcome = next(launch(tablet), welcomeClass);
		shopButtons(welcome).get(button).performClick();
		// The tablet always uses TabDriveMenuActivity; on the phone, button 0 opens the home
		// delivery screen and any other button the drive menu.
		Class<? extends Activity> menu = tablet ? TabDriveMenuActivity.class : button == 0 ? HomeDeliveryActivity.class : DriveMenuActivity.class;
		next(welcome, menu);
		// Waits until a shop is recorded, so the tests' later DataService calls run with a shop
		// chosen.
		waitFor(() -> ds.getCurrentShop() != null);
	}

	/** Mario's first list as the app loads it: the lists from getListe, its rows from getLista. */
	private CoopList marioList() throws Exception {
		// Loads the lists first, then replaces list "1" with its rows from the server, and returns
		// the first list.
		ds.loadListe(app.getString(R.string.url_getListe), app.getString(R.string.url_showUserList));
		ds.updateList("1", ds.getLista(app.getString(R.string.url_showUserList), "1"));
		return ds.getLists().get(0);
	}

	/** The list put in the cart, with enough water (20 x 1,99) for every shop's minimum order. */
	private Cart fullCart() throws Exception {
		// Changes the server's stored list before it is put in the cart, so the cart holds 20
		// units of product 400001.
		server.users.get("mario.rossi").lists.get(0).items.put("400001", 20);
		return ds.putAddListInShoppingCart(app.getString(R.string.url_putAddListInShoppingCart), "1");
	}

	private Map<String, Integer> listItems() {
		return server.users.get("mario.rossi").lists.get(0).items;
	}

	private ShopServer.Session session() {
		// The first session opened by the saved user; get() throws if none exists.
		return server.sessions.stream().filter(s -> "mario.rossi".equals(s.user)).findFirst().get();
	}

	private String labels(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.driveMenuGridview);
		StringBuilder b = new StringBuilder();
		// Reads the adapter rather than the laid-out children, so cells off screen count too; each
		// label ends with ';'.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			b.append(((CoopMenuItem) grid.getAdapter().getItem(i)).label).append(';');
		return b.toString();
	}

	private void clickCell(Activity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.driveMenuGridview);
		// Waits until enough cells are laid out; getChildAt(position) assumes the grid shows its
		// first cell at child 0.
		waitFor(() -> grid.getChildCount() > position);
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private void clickRow(Activity screen, int list, int row, int button) {
		ListView lv = (ListView) screen.findViewById(list);
		// Same wait for list rows, then clicks the given button inside the row.
		waitFor(() -> lv.getChildCount() > row);
		lv.getChildAt(row).findViewById(button).performClick();
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void categoryScreenGoesDownTheTree() {
		shop(false, 1);
		CoopMenuItem food = ds.getCategories().get(0);
		CategoryActivity category = open(CategoryActivity.class, new Intent().putExtra("coopMenuItem", food));
		assertEquals("Pasta e riso;Colazione;", labels(category));
		clickCell(category, 0);
		CategoryActivity pastaRice = next(category, CategoryActivity.class);
		assertEquals("Pasta;Riso;", labels(pastaRice));
		clickCell(pastaRice, 1);
		ProductsActivity products = next(pastaRice, ProductsActivity.class);
		assertEquals("riso", ((CoopMenuItem) products.getIntent().getSerializableExtra("coopMenuItem")).urlId);
	}

	@Test
	public void listScreenChangesTheListAndPutsItInTheCart() throws Exception {
		shop(false, 1);
		ListActivity list = open(ListActivity.class, new Intent().putExtra("_list", marioList()).putExtra("_pid", "200101"));
		assertEquals("Spesa settimanale", text(list, R.id.listTile));
		assertEquals("3 prodotti", text(list, R.id.listTitle2));
		// plus adds the tapped row's product, not _pid's, and the rows stay when its task refills
		// the adapter; minus acts only above quantity 1, which list rows, unlike cart rows, don't carry
		ListView rows = (ListView) list.findViewById(R.id.listList);
		// Records when the adapter is refilled after the plus tap's task.
		AtomicBoolean refilled = new AtomicBoolean();
		rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refilled.set(true);
			}
		});
		clickRow(list, R.id.listList, 2, R.id.cart_item_plus);
		// Waits for both the server quantity and the refill, so the row count below is read after
		// the adapter has changed.
		waitFor(() -> listItems().get("100201") == 2 && refilled.get());
		assertEquals(3, rows.getAdapter().getCount());
		clickRow(list, R.id.listList, 0, R.id.cart_item_minus);
		clickRow(list, R.id.listList, 1, R.id.cart_item_plus);
		waitFor(() -> listItems().get("400001") == 2);
		// 200101 still at 2 shows the minus tap changed nothing on the server.
		assertEquals(2, (int) listItems().get("200101"));

		list.findViewById(R.id.listConfirmBtn).performClick();
		next(list, CartActivity.class);
		// Both the server's session cart and the app's cart hold the list's three products.
		assertEquals(3, session().cart.size());
		assertEquals(3, ds.getCart().products.size());
	}

	@Test
	public void listToCartScreenChecksOut() throws Exception {
		shop(false, 1);
		// The cart is filled on the server before the screen opens, so the order passes the
		// minimum.
		fullCart();
		ListToCartActivity screen = open(ListToCartActivity.class, new Intent().putExtra("_list", marioList()));
		assertEquals("3 prodotti", text(screen, R.id.cartTitle2));
		screen.findViewById(R.id.cartConfirmBtn).performClick();
		CheckoutWebActivity web = next(screen, CheckoutWebActivity.class);
		// The checkout page passed as "_html" includes the pickup band.
		assertTrue(web.getIntent().getStringExtra("_html").contains("Oggi 17:00 - 18:00 (ritiro)"));
	}

	@Test
	public void phoneCheckoutOpensTheContract() throws Exception {
		shop(false, 0);
		CheckoutActivity checkout = open(CheckoutActivity.class, new Intent().putExtra("cart", fullCart()));
		checkout.findViewById(R.id.checkout_confirm).performClick();
		CheckoutDayActivity day = next(checkout, CheckoutDayActivity.class);
		// On the phone, for the home delivery shop, the day screen leads to the contract and
		// finishes itself.
		ContractActivity contract = next(day, ContractActivity.class);
		assertTrue(day.isFinishing());
		assertTrue(text(contract, R.id.contractText).startsWith("Condizioni di vendita della spesa a domicilio"));
	}

	@Test
	public void tabletCheckoutOpensTheDeliveryBands() throws Exception {
		shop(true, 1);
		CheckoutActivity checkout = open(CheckoutActivity.class, new Intent().putExtra("cart", fullCart()));
		checkout.findViewById(R.id.checkout_confirm).performClick();
		CheckoutDayActivity day = next(checkout, CheckoutDayActivity.class);
		// On the tablet, for the drive shop, the day screen leads straight to the delivery bands
		// page.
		CheckoutWebActivity web = next(day, CheckoutWebActivity.class);
		assertTrue(day.isFinishing());
		assertTrue(web.getIntent().getStringExtra("_html").contains("Oggi 17:00 - 18:00 (ritiro)"));
	}

	@Test
	public void checkoutBelowTheMinimumShowsTheServerFault() throws Exception {
		shop(false, 1);
		CoopList list = marioList();
		// This cart lacks the extra water, so the order stays below the minimum.
		Cart cart = ds.putAddListInShoppingCart(app.getString(R.string.url_putAddListInShoppingCart), "1");
		String fault = "L'importo minimo dell'ordine e' di € 20,00";
		ListToCartActivity screen = open(ListToCartActivity.class, new Intent().putExtra("_list", list));
		screen.findViewById(R.id.cartConfirmBtn).performClick();
		// The server's fault reaches the list-to-cart screen as a dialog.
		assertEquals(fault, messageOf(dialogOf(screen)));
		CheckoutActivity checkout = open(CheckoutActivity.class, new Intent().putExtra("cart", cart));
		checkout.findViewById(R.id.checkout_confirm).performClick();
		CheckoutDayActivity day = next(checkout, CheckoutDayActivity.class);
		// The checkout path shows the same fault, on the day screen.
		assertEquals(fault, messageOf(dialogOf(day)));
		// Neither screen starts anything after the fault.
		assertNull(shadowOf(screen).peekNextStartedActivity());
		assertNull(shadowOf(day).peekNextStartedActivity());
	}
}
