package com.renriza.coopshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.tablet.TabDriveMenuActivity;
import com.renriza.coopshop.tablet.TabPrivateAreaActivity;
import com.renriza.coopshop.tablet.TabProductsActivity;
import com.renriza.coopshop.tablet.TabProductsSheetActivity;
import com.renriza.coopshop.tablet.TabWelcomeActivity;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import renriza.coop.R;
import shopserver.ShopServer;

/**
 * Runs the app under Robolectric against the shop server stand-in, started fresh for each test on
 * the address the app's url_* strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected Application app;
	protected ShopServer server;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// Each test starts the app afresh, so it gets a new Picasso too: the one kept in Picasso's
		// static field could still wait on a download whose answer the last test's end dropped
		// (Robolectric clears every looper's queue between tests), and took new requests of the
		// same image onto it.
		Field picasso = Picasso.class.getDeclaredField("singleton");
		picasso.setAccessible(true);
		picasso.set(null, null);
		app = RuntimeEnvironment.getApplication();
		server = ShopServer.start(URI.create(app.getString(R.string.url_getShops)).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A tablet is a device whose TelephonyManager reports no phone radio. */
	protected void device(boolean tablet) {
		shadowOf(app.getSystemService(TelephonyManager.class))
				.setPhoneType(tablet ? TelephonyManager.PHONE_TYPE_NONE : TelephonyManager.PHONE_TYPE_GSM);
	}

	/** Lets the main looper, background tasks and the fake clock run until cond holds. */
	protected void waitFor(BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the activity that from starts next, checks its class and brings it up. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent.getComponent());
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user comes back to an activity that another one covered. */
	protected void returnTo(Activity activity) {
		controllers.get(activity).pause().stop().restart().start().resume();
	}

	/** The credentials the login screens keep when "remember" is checked. */
	protected void saveLogin(String user, String password) {
		AppHelper.setLogin(app.getSharedPreferences("login", 0), user, password);
	}

	/** The dialog that the app's AppHelper.showDialog and showError put up on the activity. */
	protected AlertDialog dialogOf(FragmentActivity activity) {
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("_dialog") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("_dialog");
		waitFor(() -> dialog.getDialog() != null);
		return (AlertDialog) dialog.getDialog();
	}

	protected String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The welcome screen's shop buttons, in the server's order, once the shop list has come. */
	protected List<View> shopButtons(Activity welcome) {
		TableLayout table = (TableLayout) welcome.findViewById(welcome instanceof WelcomeActivity ? R.id.welcomeView : R.id.tab_welcomeView);
		waitFor(() -> table.getChildCount() > 0);
		List<View> buttons = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++)
			for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
				buttons.add(((TableRow) table.getChildAt(i)).getChildAt(j));
		return buttons;
	}

	/** Starts the app as the launcher does: SplashScreenActivity from MAIN/LAUNCHER. */
	protected SplashScreenActivity launch(boolean tablet) {
		device(tablet);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SplashScreenActivity.class.getName());
		return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
	}

	/** Opens a screen that no flow of the app starts, with the extras it reads. */
	protected <T extends Activity> T open(Class<T> screen, Intent extras) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, extras.setClassName(app, screen.getName())).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** mario.rossi, logged in from saved credentials, in the drive shop (302). */
	protected Activity loggedInDrive(boolean tablet) {
		saveLogin("mario.rossi", "mario2014");
		return driveShop(tablet);
	}

	/** The private area as the user opens it from a catalogue screen: phone from the side menu's user row, tablet from the header. */
	protected Activity privateArea(Activity drive) {
		if (drive instanceof TabDriveMenuActivity) {
			drive.findViewById(R.id.tab_welcome).performClick();
			return filled(next(drive, TabPrivateAreaActivity.class));
		}
		drive.findViewById(R.id.title_btn_slide).performClick();
		tap((ListView) drive.findViewById(R.id.slideGridview), 0);
		return filled(next(drive, PrivateAreaActivity.class));
	}

	/**
	 * Waits, as the user does, until the private area's own requests are done: the lists come
	 * first, then the points, whose box then has its lines. The app's one HTTP client refuses a
	 * request while another is open.
	 */
	protected <T extends Activity> T filled(T area) {
		ViewGroup box = (ViewGroup) area.findViewById(android.R.id.primary);
		waitFor(() -> box.getChildCount() > 0);
		return area;
	}

	/** The labels of the menu items a grid or list shows, once it shows some. */
	protected String labels(AdapterView<?> view) {
		waitFor(() -> view.getChildCount() > 0);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < view.getCount(); i++)
			labels.append(i > 0 ? ", " : "").append(((CoopMenuItem) view.getItemAtPosition(i)).label);
		return labels.toString();
	}

	/** Taps the row or cell at position of a list or grid, as the user does once it is laid out. */
	protected void tap(AdapterView<?> view, int position) {
		if (view.getChildAt(position - view.getFirstVisiblePosition()) == null)
			view.setSelection(position);
		waitFor(() -> view.getChildAt(position - view.getFirstVisiblePosition()) != null);
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, view.getItemIdAtPosition(position));
	}

	/** Whether the side menu that holds the screen's content shows. */
	protected boolean menuShowing(Activity activity) {
		return ((SlidingMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).isMenuShowing();
	}

	/** Swipes to the right across the middle of a view, as the user opens the side menu. */
	protected void swipeRight(View over) {
		int[] at = new int[2];
		over.getLocationInWindow(at);
		float y = at[1] + over.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } })
			over.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], at[0] + step[1], y, 0));
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> either(boolean tablet, Class<? extends Activity> tab, Class<? extends Activity> phone) {
		return (Class<Activity>) (tablet ? tab : phone);
	}

	/** The drive shop's (302) category grid, once filled: 0 alimentari, 1 gastronomia, 2 bevande, 3 offerte. */
	protected Activity driveShop(boolean tablet) {
		Activity welcome = next(launch(tablet), either(tablet, TabWelcomeActivity.class, WelcomeActivity.class));
		shopButtons(welcome).get(1).performClick();
		Activity drive = next(welcome, either(tablet, TabDriveMenuActivity.class, DriveMenuActivity.class));
		GridView grid = (GridView) drive.findViewById(tablet ? R.id.TabDriveMenuGridview : R.id.driveMenuGridview);
		waitFor(() -> grid.getCount() > 0);
		return drive;
	}

	/** The products screen of a home grid cell, through the side menu's group when group >= 0. */
	protected Activity products(Activity drive, int cell, int group) {
		boolean tablet = drive instanceof TabDriveMenuActivity;
		((GridView) drive.findViewById(tablet ? R.id.TabDriveMenuGridview : R.id.driveMenuGridview)).performItemClick(null, cell, cell);
		if (group >= 0)
			((ExpandableListView) drive.findViewById(tablet ? R.id.tabSlideGridview2 : R.id.slideGridview2)).performItemClick(null, group, group);
		Activity products = next(drive, either(tablet, TabProductsActivity.class, ProductsActivity.class));
		productGrid(products);
		return products;
	}

	/** The grid of a products or search screen, once the server's products are in. */
	protected GridView productGrid(Activity products) {
		GridView grid = (GridView) products.findViewById(products.getClass().getName().contains("tablet") ? R.id.tab_productsGridview : R.id.productsGridview);
		waitFor(() -> grid.getCount() > 0);
		return grid;
	}

	/** Clicks a product of the grid and brings up the sheet it opens. */
	protected <T extends Activity> T sheet(Activity products, int product, Class<T> expected) {
		productGrid(products).performItemClick(null, product, product);
		return next(products, expected);
	}

	/** Buys qty of a plain product from its sheet, as the user types the quantity, and comes back to the products screen. */
	protected void buy(Activity products, int product, int qty) {
		boolean tablet = products instanceof TabProductsActivity;
		Activity sheet = sheet(products, product, either(tablet, TabProductsSheetActivity.class, ProductSheetActivity.class));
		((TextView) sheet.findViewById(tablet ? R.id.tab_productSheetQty : R.id.productSheetQty)).setText(String.valueOf(qty));
		sheet.findViewById(tablet ? R.id.tab_buyBtn : R.id.buyBtn).performClick();
		waitFor(sheet::isFinishing);
		returnTo(products);
	}

	/** Whether a progress dialog ("attendere prego") still covers the screen. */
	protected boolean progressShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The user turns the device: Android builds the activity again, keeping its loaders. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T rotate(T activity) {
		ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		controllers.put(controller.get(), controller);
		return controller.get();
	}
}
