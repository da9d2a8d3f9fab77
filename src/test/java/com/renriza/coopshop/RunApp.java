package com.renriza.coopshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import renriza.coop.R;
import shopserver.ShopServer;

/**
 * Starts the app as Android's launcher would, against the shop server stand-in, lets it run to its
 * first screen, prints that screen's activity and visible texts and saves a PNG of it. Not one of
 * the tests: run it with mvn test -Dtest=RunApp (README), -Dtablet=true for a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		boolean tablet = Boolean.getBoolean("tablet");
		if (tablet)
			RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
		ShopServer server = ShopServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.url_getShops)).getPort());
		try {
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
					.setPhoneType(tablet ? TelephonyManager.PHONE_TYPE_NONE : TelephonyManager.PHONE_TYPE_GSM);
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
			Activity top = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
			// Follows the activities the app starts, until none has started for three seconds.
			for (long quiet = 0; quiet < 3000; quiet += 50) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
				Intent next = shadowOf(top).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
					quiet = 0;
				}
			}
			System.out.println("Screen: " + top.getClass().getName());
			View root = top.getWindow().getDecorView();
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target", tablet ? "screen-tablet.png" : "screen-phone.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
