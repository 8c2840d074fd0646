package com.calladex.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as its host does. The phone stands at -Dlatitude and -Dlongitude
 * (default: the case's place in Dublin); the app is launched from its launcher activity, the
 * terms are accepted, and each screen on the way to home is printed with its texts. The last one
 * is drawn to target/screen.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.start(Double.parseDouble(System.getProperty("latitude", "53.349811")),
				Double.parseDouble(System.getProperty("longitude", "-6.260259")));
		Activity screen = Phone.launch();
		print(screen);
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("  dialog: " + texts(terms.getWindow().getDecorView()));
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (screen.getClass().getSimpleName().matches("BrandedLaunchActivity|BrandedSplashActivity")) {
			final Activity from = screen;
			if (!Phone.waitFor(() -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null)) {
				System.out.println("stopped at " + from.getClass().getName());
				return;
			}
			screen = Phone.follow();
			print(screen);
		}
		System.out.println("reached " + screen.getClass().getName());
		draw(screen.getWindow().getDecorView(), new File("target/screen.png"));
	}

	private static void print(Activity screen) {
		Phone.idle();
		System.out.println(screen.getClass().getName() + ": " + texts(screen.getWindow().getDecorView()));
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : "[" + text + "] ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	private static void draw(View view, File png) {
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			System.out.println("drawn to " + png);
		} catch (Exception | LinkageError e) {
			System.out.println("no picture of the screen: " + e);
		}
	}
}
