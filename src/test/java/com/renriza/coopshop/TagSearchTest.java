/*
 * Starts the app from a VIEW intent whose query names a product tag and checks where the splash
 * goes. A known tag opens the product sheet on phone or tablet, an unknown one shows the
 * tag_not_found dialog and then the welcome screen, and a query missing p takes the ordinary
 * launch path with auto-login.
 */
package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renriza.coopshop.model.DataService;
import com.renriza.coopshop.tablet.TabProductsSheetActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import renriza.coop.R;

/** A product tag in the launching intent's data opens the product's sheet, on both devices. */
public class TagSearchTest extends ShopTestBase {

	/** Starts the app as a tag link does: SplashScreenActivity with the tag's address as data. */
	private SplashScreenActivity launchTag(boolean tablet, String query) {
		// The phone type is set before the splash is built, since the tests expect tablet or phone
		// screens to follow from it.
		device(tablet);
		// The query is appended as given, so callers pass the whole query string.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/tag?" + query))
				.setClassName(app, SplashScreenActivity.class.getName());
		return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
	}

	@Test
	public void phoneTagOpensProductSheet() {
		SplashScreenActivity splash = launchTag(false, "x=12&y=34&p=1");
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent intent = shadowOf(splash).peekNextStartedActivity();
		// Peeking leaves the intent in place, so next below can still take and build it.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		ProductSheetActivity sheet = next(splash, ProductSheetActivity.class);
		assertEquals("Spaghetti n.5", ((TextView) sheet.findViewById(R.id.productSheetName)).getText().toString());
	}

	@Test
	public void tabletTagOpensProductSheet() {
		SplashScreenActivity splash = launchTag(true, "x=12&y=34&p=1");
		TabProductsSheetActivity sheet = next(splash, TabProductsSheetActivity.class);
		assertEquals("Spaghetti n.5", ((TextView) sheet.findViewById(R.id.tab_productSheetName)).getText().toString());
	}

	@Test
	public void unknownTagShowsNotFoundThenWelcome() {
		// A tag the server does not know.
		SplashScreenActivity splash = launchTag(false, "x=1&y=2&p=3");
		assertEquals(splash.getString(R.string.tag_not_found), messageOf(dialogOf(splash)));
		next(splash, WelcomeActivity.class);
		// The same check on a tablet, launched within the same test after the phone path has
		// ended.
		SplashScreenActivity tab = launchTag(true, "x=1&y=2&p=3");
		assertEquals(tab.getString(R.string.tag_not_found), messageOf(dialogOf(tab)));
		next(tab, TabWelcomeActivity.class);
	}

	@Test
	public void incompleteTagTakesWelcomePath() {
		saveLogin("mario.rossi", "mario2014");
		// The query has no p, so the splash goes to the welcome screen and still logs in with the
		// saved credentials.
		next(launchTag(false, "x=12&y=34"), WelcomeActivity.class);
		assertEquals("Mario", DataService.getInstance().getCoopUser().name);
	}
}
