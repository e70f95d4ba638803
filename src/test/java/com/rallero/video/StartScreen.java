/*
 * Builds an explicit intent from system properties and runs the activity through Robolectric's
 * full startup. It then drains the main looper and lays the window out at a fixed 480×800 size.
 * The window is drawn into a bitmap and saved as a PNG, and the view tree is walked to print its
 * texts. It runs under the JUnit runner but asserts nothing; its output is the file and the
 * console lines.
 */
package com.rallero.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: starts one screen of the app (-Dactivity, default
 * MainActivity) with the extras given as -Dextras=key=value,key=value (a value true or false is
 * a boolean, one of digits an int) and external storage at -Dstorage, writes a PNG of it to -Dpng
 * and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "activity.MainActivity");
		// The path is made absolute so that the relative default resolves against the working
		// directory.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage", "target/storage")).toAbsolutePath());
		Intent intent = new Intent();
		// The activity name is relative to the app package: -Dactivity=activity.MainActivity gives
		// com.rallero.video.activity.MainActivity.
		intent.setClassName("com.rallero.video", "com.rallero.video." + name);
		// An empty -Dextras splits into one empty string, which has no '=' and is skipped.
		for (String pair : System.getProperty("extras", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			// Only the first '=' splits the pair, so url=a=b gives the key url and the value a=b.
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			// "true" becomes a boolean, and "42" or "-7" becomes an int. A ten-digit value such as
			// "1234567890" stays a string, because the pattern allows at most nine digits, which
			// keeps parseInt within int range.
			if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
			else if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
			else intent.putExtra(key, value);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Drains tasks posted during startup so that they run before the view is measured and
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the root to 480×800 whatever the window reports, and layout then
		// uses the same box.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + type.getSimpleName() + " (" + png + ")");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Views that are invisible or gone are skipped along with all of their children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Texts are printed in depth-first tree order, and empty ones are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
