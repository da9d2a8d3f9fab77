/*
 * Exercises home delivery, shop 301, which the first welcome button opens. Without a stored
 * address, the button leads to a form of three spinners that load in a chain: a cap brings its
 * towns, then the town brings its streets. Confirm stays off until a street of the current cap is
 * selected, and confirming opens the home-delivery menu. A saved login with an address skips the
 * form, and a group member gets the group's catalogue while 301 stays current. The remaining tests
 * change the cap mid-load, empty a town's streets or stop the server, and check that confirm stays
 * off.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.renriza.coopshop.model.AddressItem;
import com.renriza.coopshop.model.CodDescrItem;
import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabAddressActivity;
import com.renriza.coopshop.tablet.TabHomeDeliveryActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import java.time.Duration;

import org.junit.Test;

import renriza.coop.R;

/** Home delivery (301): the address form (cap, town, street), a stored address that skips it, and a group member's catalogue. */
public class HomeDeliveryTest extends ShopTestBase {

	/**
	 * The home-delivery catalogue, in grid order, as labels joins it.
	 */
	private static final String HOME_DELIVERY = "Frutta e verdura, Alimentari, Gastronomia, Bevande, Offerte, Casa e igiene";
	private static final String GROUP_304 = "Offerte di gruppo, Alimentari, Casa e igiene";

	/** Opens the form while the stand-in answers nothing, then picks cap 40121, its town and its third street. */
	private <T extends Activity> T fillForm(Activity welcome, Class<T> form, int cap, int city, int street, int confirm) {
		// The four int arguments are view ids, so one helper drives both the phone and the tablet
		// form.
		T screen;
		// The click and the first check run under the server's lock, so no answer can enable
		// confirm before it is checked.
		synchronized (server) {
			shopButtons(welcome).get(0).performClick();
			screen = next(welcome, form);
			assertFalse(screen.findViewById(confirm).isEnabled());
		}
		Spinner caps = (Spinner) screen.findViewById(cap), towns = (Spinner) screen.findViewById(city), streets = (Spinner) screen.findViewById(street);
		// A selected street means the initial cap's chain has finished, so the cap changes only
		// after it.
		waitFor(() -> streets.getSelectedItem() != null);
		// picked as by a user: Robolectric's setSelection(int) also calls the listener itself, so
		// the towns and streets would load twice, the second pair while the test goes on
		caps.setSelection(2, false);
		// Position 2 is cap 40121. The wait ends only when its town, code 037006, is selected and
		// a street whose id starts with ST00 is in the spinner.
		waitFor(() -> "037006".equals(((CodDescrItem) towns.getSelectedItem()).code)
				&& streets.getSelectedItem() != null && ((AddressItem) streets.getSelectedItem()).id.startsWith("ST00"));
		assertEquals("Via dell'Indipendenza, Piazza Maggiore, Via Rizzoli", streets.getItemAtPosition(0) + ", " + streets.getItemAtPosition(1) + ", " + streets.getItemAtPosition(2));
		// Position 2 is Via Rizzoli, id ST002, which both form tests pass to deliversTo.
		streets.setSelection(2);
		waitFor(() -> streets.getSelectedItemPosition() == 2);
		// Confirm may turn on only now that cap, town and street belong together.
		assertTrue(screen.findViewById(confirm).isEnabled());
		screen.findViewById(confirm).performClick();
		return screen;
	}

	/**
	 * Checks the choice in three places: the current shop is 301, DataService holds the street id,
	 * and the server recorded a session for that street and shop.
	 */
	private void deliversTo(String street) {
		assertEquals("301", DataService.getInstance().getCurrentShop().shopVsId);
		assertEquals(street, DataService.getInstance().getStreet());
		assertTrue(server.sessions.stream().anyMatch(s -> street.equals(s.street) && "301".equals(s.shop)));
	}

	@Test
	public void phoneAddressFormOpensHomeDelivery() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		AddressActivity form = fillForm(welcome, AddressActivity.class, R.id.deliveryCap, R.id.deliveryCity, R.id.deliveryAddress, R.id.deliveryConfirm);
		HomeDeliveryActivity home = next(form, HomeDeliveryActivity.class);
		assertEquals(HOME_DELIVERY, labels((GridView) home.findViewById(R.id.driveMenuGridview)));
		deliversTo("ST002");
	}

	@Test
	public void tabletAddressFormOpensHomeDelivery() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		TabAddressActivity form = fillForm(welcome, TabAddressActivity.class, R.id.tab_deliveryCap, R.id.tab_deliveryCity, R.id.tab_deliveryAddress, R.id.tab_deliveryConfirm);
		TabHomeDeliveryActivity home = next(form, TabHomeDeliveryActivity.class);
		assertEquals(HOME_DELIVERY, labels((GridView) home.findViewById(R.id.TabDriveMenuGridview)));
		deliversTo("ST002");
	}

	@Test
	public void loggedInUsersAddressSkipsTheForm() {
		// This user's stored address is street ST001, so the first button goes straight to the
		// home-delivery menu.
		saveLogin("mario.rossi", "mario2014");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(0).performClick();
		assertEquals(HOME_DELIVERY, labels((GridView) next(welcome, HomeDeliveryActivity.class).findViewById(R.id.driveMenuGridview)));
		deliversTo("ST001");

		// The tablet run follows in the same test with the same saved login.
		TabWelcomeActivity tab = next(launch(true), TabWelcomeActivity.class);
		shopButtons(tab).get(0).performClick();
		assertEquals(HOME_DELIVERY, labels((GridView) next(tab, TabHomeDeliveryActivity.class).findViewById(R.id.TabDriveMenuGridview)));
	}

	@Test
	public void groupMemberGetsTheGroupCatalogue() {
		// This user belongs to group 304, so home delivery shows that group's catalogue while the
		// current shop stays 301.
		saveLogin("giulia.bianchi", "giulia2014");
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(0).performClick();
		assertEquals(GROUP_304, labels((GridView) next(welcome, HomeDeliveryActivity.class).findViewById(R.id.driveMenuGridview)));
		assertEquals("301", DataService.getInstance().getCurrentShop().shopVsId);

		TabWelcomeActivity tab = next(launch(true), TabWelcomeActivity.class);
		shopButtons(tab).get(0).performClick();
		assertEquals(GROUP_304, labels((GridView) next(tab, TabHomeDeliveryActivity.class).findViewById(R.id.TabDriveMenuGridview)));
	}

	/** The tablet's address form once its first cap, town and street are in and confirm is on. */
	private TabAddressActivity tabletForm() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		shopButtons(welcome).get(0).performClick();
		TabAddressActivity form = next(welcome, TabAddressActivity.class);
		// The wait needs both a selected street and confirm on, the state the form reaches after
		// loading its first cap.
		waitFor(() -> ((Spinner) form.findViewById(R.id.tab_deliveryAddress)).getSelectedItem() != null && form.findViewById(R.id.tab_deliveryConfirm).isEnabled());
		return form;
	}

	@Test
	public void tabletConfirmWaitsForTheNewCapsStreets() {
		TabAddressActivity form = tabletForm();
		synchronized (server) {
			((Spinner) form.findViewById(R.id.tab_deliveryCap)).setSelection(1, false);
			// Running the main looper lets the form react to the new cap before the check.
			shadowOf(Looper.getMainLooper()).idle();
			// the towns of 40068 are on their way: the old town and street must not be sent with it
			assertFalse(form.findViewById(R.id.tab_deliveryConfirm).isEnabled());
		}
		Spinner street = (Spinner) form.findViewById(R.id.tab_deliveryAddress);
		// ST201 is a street of 40068, so this wait ends only when the new cap's chain has
		// completed.
		waitFor(() -> street.getSelectedItem() != null && "ST201".equals(((AddressItem) street.getSelectedItem()).id));
		waitFor(() -> form.findViewById(R.id.tab_deliveryConfirm).isEnabled());
	}

	@Test
	public void tabletCapWithoutStreetsLeavesConfirmOff() {
		// the server knows San Lazzaro (40068) but none of its streets yet
		JsonArray streets = server.towns.get("037054").getAsJsonArray("streets");
		while (!streets.isEmpty())
			streets.remove(0);
		TabAddressActivity form = tabletForm();
		Spinner city = (Spinner) form.findViewById(R.id.tab_deliveryCity), street = (Spinner) form.findViewById(R.id.tab_deliveryAddress);
		((Spinner) form.findViewById(R.id.tab_deliveryCap)).setSelection(1, false);
		// The wait needs the new town selected, no streets and no pending layout, so the empty
		// spinner has settled before confirm is checked.
		waitFor(() -> "037054".equals(((CodDescrItem) city.getSelectedItem()).code) && street.getCount() == 0 && !street.isLayoutRequested());
		assertFalse(form.findViewById(R.id.tab_deliveryConfirm).isEnabled());
	}

	/** The phone's form, once its first cap (40033) has its town and streets and confirm is on. */
	private AddressActivity phoneForm() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		shopButtons(welcome).get(0).performClick();
		AddressActivity form = next(welcome, AddressActivity.class);
		// Confirm on means cap 40033's town and streets have loaded.
		waitFor(() -> form.findViewById(R.id.deliveryConfirm).isEnabled());
		return form;
	}

	@Test
	public void phoneConfirmWaitsForTheNewCapsTownAndStreet() {
		AddressActivity form = phoneForm();
		Spinner caps = (Spinner) form.findViewById(R.id.deliveryCap), streets = (Spinner) form.findViewById(R.id.deliveryAddress);
		View confirm = form.findViewById(R.id.deliveryConfirm);
		synchronized (server) {
			// another cap, picked while its towns and streets are still on the way
			caps.setSelection(2, false);
			// The main looper runs 100 ms ahead so the form's delayed steps can run, while the
			// held lock still blocks the server's answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertFalse(confirm.isEnabled());
		}
		waitFor(confirm::isEnabled);
		// Once the lock is released, cap 40121 must end with town 037006 and street ST001
		// selected.
		assertEquals("037006 ST001", ((CodDescrItem) ((Spinner) form.findViewById(R.id.deliveryCity)).getSelectedItem()).code + " " + ((AddressItem) streets.getSelectedItem()).id);
	}

	@Test
	public void phoneConfirmStaysOffWhenTheTownsCannotCome() {
		AddressActivity form = phoneForm();
		Spinner towns = (Spinner) form.findViewById(R.id.deliveryCity);
		// the connection drops, then the user picks another cap
		server.stop();
		((Spinner) form.findViewById(R.id.deliveryCap)).setSelection(2, false);
		// With the server stopped, the towns request fails: the error dialog shows, the town
		// spinner empties and confirm stays off.
		assertEquals(form.getString(R.string.server_exception_error), messageOf(dialogOf(form)));
		waitFor(() -> towns.getCount() == 0);
		assertFalse(form.findViewById(R.id.deliveryConfirm).isEnabled());
	}
}
