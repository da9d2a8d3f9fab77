package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabCartActivity;
import com.renriza.coopshop.tablet.TabCheckoutAddressActivity;
import com.renriza.coopshop.tablet.TabHomeDeliveryActivity;
import com.renriza.coopshop.tablet.TabProductsActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renriza.coop.R;
import shopserver.ShopServer;

/**
 * From the cart's confirm through the contract (home delivery, 301), the delivery bands,
 * the address and payment form and the summary, to the payment result: paid at delivery (capture,
 * then the result page) or online (the payment page), with the order on the server and the cart
 * emptied, on phone and tablet.
 */
public class CheckoutTest extends ShopTestBase {

	private boolean tablet;
	private String band;

	/** The view of an id named as on the phone: the tablet's twin carries the tab_ prefix. */
	private View view(Activity screen, String id) {
		return screen.findViewById(screen.getResources().getIdentifier((tablet ? "tab_" : "") + id, "id", screen.getPackageName()));
	}

	private Class<? extends Activity> pick(Class<? extends Activity> tab, Class<? extends Activity> phone) {
		return tablet ? tab : phone;
	}

	private String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	/**
	 * mario.rossi's cart above the shop's minimum (water and orange juice), opened as the user
	 * opens it: the phone's side menu, the tablet's menu item.
	 */
	private Activity cart(boolean tablet, boolean home) {
		this.tablet = tablet;
		Activity shop;
		if (home) {
			saveLogin("mario.rossi", "mario2014");
			Activity welcome = next(launch(tablet), pick(TabWelcomeActivity.class, WelcomeActivity.class));
			shopButtons(welcome).get(0).performClick();
			shop = next(welcome, pick(TabHomeDeliveryActivity.class, HomeDeliveryActivity.class));
		} else
			shop = loggedInDrive(tablet);
		GridView grid = (GridView) shop.findViewById(tablet ? R.id.TabDriveMenuGridview : R.id.driveMenuGridview);
		waitFor(() -> grid.getCount() > 3);
		grid.performItemClick(null, home ? 3 : 2, 0);
		Activity drinks = next(shop, pick(TabProductsActivity.class, ProductsActivity.class));
		buy(drinks, 0, home ? 20 : 10);
		buy(drinks, 1, 1);
		if (tablet) {
			shadowOf(drinks).clickMenuItem(R.id.showCartItem);
			return next(drinks, TabCartActivity.class);
		}
		drinks.findViewById(R.id.title_btn_slide).performClick();
		drinks.findViewById(R.id.slideMenuItemCart).performClick();
		return next(drinks, CartActivity.class);
	}

	/** The cart's confirm; home delivery first asks to accept the contract, refused once. */
	private CheckoutWebActivity bands(Activity cart) {
		cart.findViewById(tablet ? R.id.TabCartConfirmBtn : R.id.cartConfirmBtn).performClick();
		if (!"301".equals(DataService.getInstance().getCurrentShop().shopVsId))
			return next(cart, CheckoutWebActivity.class);
		ContractActivity contract = next(cart, ContractActivity.class);
		assertTrue(text(contract, "contractText").startsWith("Condizioni di vendita della spesa a domicilio"));
		view(contract, "contractConfirmBtn").performClick();
		AlertDialog refused = dialogOf(contract);
		assertEquals(contract.getString(R.string.refuse_message), messageOf(refused));
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		view(contract, "radioAccept").performClick();
		view(contract, "contractConfirmBtn").performClick();
		return next(contract, CheckoutWebActivity.class);
	}

	/**
	 * The band page as the app's WebViewClient sees it: the browser submits the rewritten form by
	 * GET, first with no band chosen (a warning), then with the given band.
	 */
	private Activity address(CheckoutWebActivity web, String band) {
		this.band = band;
		WebView page = (WebView) view(web, "webCheckout");
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html), radio = Pattern.compile("name=\"([^\"]*)\" value=\"" + band + "\"").matcher(html);
		assertTrue(action.find() && radio.find() && html.contains("function __go()"));
		assertEquals(app.getString(R.string.url_checkout).replace("contract?json=true", "address"), action.group(1));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, action.group(1) + "?"));
		AlertDialog warning = dialogOf(web);
		assertEquals("Scegli una fascia di consegna", messageOf(warning));
		assertNull(shadowOf(web).getNextStartedActivity());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, action.group(1) + "?" + URLEncoder.encode(radio.group(1), StandardCharsets.UTF_8) + "=" + band);
		Activity form = next(web, pick(TabCheckoutAddressActivity.class, CheckoutAddressActivity.class));
		assertEquals("Mario Rossi mario.rossi@example.com 051 1234567 333 1234567 Via dell'Indipendenza 12 40121 BOLOGNA",
				String.join(" ", text(form, "buyer_name"), text(form, "buyer_surname"), text(form, "buyer_email"), text(form, "buyer_hometel"), text(form, "buyer_cell"),
						text(form, "buyer_address"), text(form, "buyer_addnumber"), text(form, "buyer_cap"), text(form, "buyer_city")));
		assertEquals("BO", ((Spinner) view(form, "buyer_province")).getSelectedItem());
		return form;
	}

	/** Which payment choices the form offers (as the shop allows) and which one is checked. */
	private String payments(Activity form) {
		StringBuilder b = new StringBuilder();
		for (String id : new String[] { "invoice_pay_online", "invoice_pay_deliv", "invoice_pay_bonifico" }) {
			CompoundButton choice = (CompoundButton) view(form, id);
			if (choice.getVisibility() == View.VISIBLE)
				b.append(choice.getText()).append(choice.isChecked() ? " (x); " : "; ");
		}
		return b.toString();
	}

	/** Confirms the form and the summary; returns the result screen after checking the order and the emptied carts. */
	private ResultWebActivity result(Activity form, String paymentType, String status) {
		view(form, "checkoutAddrConfirmBtn").performClick();
		SummaryWebActivity summary = next(form, SummaryWebActivity.class);
		String html = summary.getIntent().getStringExtra("_html");
		assertTrue(html.contains("Riepilogo ordine"));
		assertEquals(html, shadowOf((WebView) view(summary, "summaryWebCheckout")).getLastLoadDataWithBaseURL().data);
		view(summary, "summaryConfirmBtn").performClick();
		ResultWebActivity result = next(summary, ResultWebActivity.class);
		assertEquals(1, server.orders.size());
		ShopServer.Order order = server.orders.get(0);
		assertEquals("mario.rossi " + band + " " + paymentType + " " + status, String.join(" ", order.user, order.band, order.paymentType, order.status));
		assertTrue(server.sessions.stream().allMatch(s -> s.cart.isEmpty()));
		assertNull(DataService.getInstance().getCart());
		return result;
	}

	@Test
	public void phoneContractLeftUsableWhenTheBandsCannotCome() {
		Activity cart = cart(false, true);
		cart.findViewById(R.id.cartConfirmBtn).performClick();
		ContractActivity contract = next(cart, ContractActivity.class);
		view(contract, "radioAccept").performClick();
		// the connection drops before the user confirms
		server.stop();
		view(contract, "contractConfirmBtn").performClick();
		assertEquals(contract.getString(R.string.server_exception_error), messageOf(dialogOf(contract)));
		waitFor(() -> !progressShowing());
		assertNull(shadowOf(contract).getNextStartedActivity());
	}

	private WebView resultPage(ResultWebActivity result) {
		return (WebView) result.findViewById(tablet ? R.id.tab_resultweb : R.id.resultWeb);
	}

	/** Capture, then the result page the app asks for with the capture's order and transaction. */
	private void paidAtDelivery(Activity form) {
		ResultWebActivity result = result(form, "1", "CONFERMATO");
		String html = shadowOf(resultPage(result)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ordine n. 100001 (transazione CT100001): ordine confermato"));
	}

	/** The payment page's URL, taken from the server's answer, loaded in the result screen. */
	private void paidOnline(Activity form) {
		ResultWebActivity result = result(form, "0", "IN ATTESA DI PAGAMENTO");
		String url = app.getString(R.string.url_goToPaymentResult).replace("result", "pay?orderNumber=100001");
		assertEquals(url, result.getIntent().getStringExtra("_url"));
		assertEquals(url, shadowOf(resultPage(result)).getLastLoadedUrl());
	}

	@Test
	public void phoneDriveOrderIsPaidAtDelivery() {
		Activity form = address(bands(cart(false, false)), "R2");
		// the drive shop takes no online payment and needs no invoice
		assertEquals("", payments(form));
		assertEquals(View.GONE, view(form, "invoiceRow").getVisibility());
		paidAtDelivery(form);
	}

	@Test
	public void tabletDriveOrderIsPaidAtDelivery() {
		Activity form = address(bands(cart(true, false)), "R2");
		assertEquals("", payments(form));
		paidAtDelivery(form);
	}

	@Test
	public void phoneHomeDeliveryOrderIsPaidOnline() {
		Activity form = address(bands(cart(false, true)), "D2");
		assertEquals("Pagamento online (x); Pagamento alla consegna; ", payments(form));
		paidOnline(form);
	}

	@Test
	public void tabletHomeDeliveryOrderIsPaidOnline() {
		Activity form = address(bands(cart(true, true)), "D2");
		assertEquals("Pagamento online (x); Pagamento alla consegna; ", payments(form));
		// the tablet's form leaves the tax code to the user
		((TextView) view(form, "invoice_codifsc")).setText("RSSMRA80A01A944X");
		waitFor(() -> view(form, "invoice_pay_bonifico").getVisibility() == View.VISIBLE);
		paidOnline(form);
	}

	private String value(View field) {
		return field instanceof Spinner ? (String) ((Spinner) field).getSelectedItem() : ((TextView) field).getText().toString();
	}

	private void set(View field, String value) {
		if (field instanceof Spinner) {
			Spinner spinner = (Spinner) field;
			for (int i = 0; i < spinner.getCount(); i++)
				if (value.equals(spinner.getItemAtPosition(i)))
					spinner.setSelection(i);
		} else
			((TextView) field).setText(value);
	}

	/**
	 * Breaks every checked field at once, then mends them one at a time: each confirm shows the
	 * next check's message and opens nothing. steps: field, wrong value, message (null: checked
	 * together with the next field).
	 */
	private void checksInOrder(Activity form, String... steps) {
		String[] good = new String[steps.length];
		for (int i = 0; i < steps.length; i += 3) {
			good[i] = value(view(form, steps[i]));
			set(view(form, steps[i]), steps[i + 1]);
		}
		for (int i = 0, mended = 0; i < steps.length; i += 3) {
			if (steps[i + 2] == null)
				continue;
			view(form, "checkoutAddrConfirmBtn").performClick();
			assertEquals(steps[i + 2], ShadowToast.getTextOfLatestToast());
			for (; mended <= i; mended += 3)
				set(view(form, steps[mended]), good[mended]);
		}
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** Types a tax code once no bank-transfer check runs (one in flight ignores edits) and lets its own check, if any, come back. */
	private void taxCode(Activity form, String code) {
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((TextView) view(form, "invoice_codifsc")).setText(code);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The form's checks in order, then bank transfer, offered once the server accepts the tax
	 * code: a code it refuses, one it accepts, chosen, a code too short for the check (the choice
	 * falls back to fallback), the accepted one again; the order carries the typed code.
	 */
	private void checksThenBankTransfer(boolean tablet, String fallback, String... provinces) {
		Activity form = address(bands(cart(tablet, true)), "D1");
		String[] before = { "buyer_name", "", "Indicare il nome.", "buyer_surname", "", "Indicare il cognome.",
				"buyer_email", "mario.rossi@example", "Indicare un indirizzo e-mail corretto.",
				"buyer_hometel", "", null, "buyer_cell", "", "Indicare almeno un numero di telefono.",
				"invoice_name", "", "Indicare un nome nella sezione fattura", "invoice_surname", "", "Indicare un cognome nella sezione fattura",
				"invoice_city", "", "Indicare una citt\u00e0 nella sezione fattura", "invoice_address", "", "Indicare un indirizzo nella sezione fattura",
				"invoice_postal_code", "", "Indicare un CAP nella sezione fattura", "invoice_email", "", "Inserire un'e-mail nella sezione fattura" };
		String[] after = { "invoice_province", "", "Selezionare una provincia nella sezione fattura",
				"invoice_codifsc", "", "Inserire Codice fiscale o Partita IVA sezione fattura" };
		checksInOrder(form, Stream.of(before, provinces, after).flatMap(Arrays::stream).toArray(String[]::new));

		taxCode(form, "BNCGLI85M41A944Y");
		assertEquals(View.GONE, view(form, "invoice_pay_bonifico").getVisibility());
		taxCode(form, "01234567890");
		assertEquals("Pagamento online (x); Pagamento alla consegna; Bonifico bancario; ", payments(form));
		view(form, "invoice_pay_bonifico").performClick();
		taxCode(form, "0123456789");
		assertEquals(fallback, payments(form));
		taxCode(form, "01234567890");
		view(form, "invoice_pay_bonifico").performClick();
		String html = shadowOf(resultPage(result(form, "2", "CONFERMATO"))).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Pagamento con bonifico bancario"));
		assertEquals("01234567890", server.orders.get(0).fields.get("codiceFiscaleAddebito"));
	}

	@Test
	public void phoneFormChecksInOrderThenBankTransfer() {
		checksThenBankTransfer(false, "Pagamento online; Pagamento alla consegna (x); ");
	}

	/** Bank transfer chosen, then another full-length tax code, pasted in one go, that the server refuses it for. */
	private Activity bankTransferRefused(boolean tablet, String band) {
		Activity form = address(bands(cart(tablet, true)), band);
		taxCode(form, "01234567890");
		view(form, "invoice_pay_bonifico").performClick();
		taxCode(form, "BNCGLI85M41A944Y");
		return form;
	}

	@Test
	public void phoneBankTransferFallsBackWhenANewTaxCodeIsRefused() {
		assertEquals("Pagamento online; Pagamento alla consegna (x); ", payments(bankTransferRefused(false, "D1")));
	}

	@Test
	public void tabletFormChecksInOrderThenBankTransfer() {
		// the tablet lets the user change the delivery province, and checks it
		checksThenBankTransfer(true, "Pagamento online (x); Pagamento alla consegna; ", "buyer_province", "", "Selezionare una provincia");
	}

	@Test
	public void tabletBankTransferFallsBackWhenAnotherTaxCodeIsRefused() {
		Activity form = bankTransferRefused(true, "D2");
		assertEquals("Pagamento online (x); Pagamento alla consegna; ", payments(form));
		paidOnline(form);
	}
}
