package com.brideno;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.masterproject.LVAPasswordScreen;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (its host here): launches the launcher activity, follows the
 * activities it starts as the system would, prints the texts the screen shows and saves a
 * screenshot to target/screenshot.png. -Dpassword=... types the password, -Dtab=N selects a tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = launch(System.getProperty("password"));
		String tab = System.getProperty("tab");
		if (tab != null && !tab.isEmpty()) {
			activity.getActionBar().setSelectedNavigationItem(Integer.parseInt(tab));
			idle();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null && actionBar.getTabCount() > 0) {
			StringBuilder tabs = new StringBuilder("Tabs:");
			for (int i = 0; i < actionBar.getTabCount(); i++) {
				tabs.append(i == actionBar.getSelectedNavigationIndex() ? " [" + actionBar.getTabAt(i).getText() + "]" : " " + actionBar.getTabAt(i).getText());
			}
			System.out.println(tabs);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing also settles the pager's and the tab strip's scrolling, so texts are read after it
		decor.draw(new Canvas(bitmap));
		printTexts(decor);
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	/** Launches the password screen, types the password when one is given, and follows what starts. */
	public static Activity launch(String password) throws Exception {
		Activity activity = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		EditText field = activity.findViewById(R.id.editText1);
		if (password != null && field != null) {
			field.setText(password);
			activity.findViewById(R.id.button1).performClick();
		}
		return follow(activity);
	}

	/** Starts each activity that the shown one starts, until one starts none. */
	public static Activity follow(Activity activity) throws Exception {
		idle();
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().visible().get();
			idle();
		}
		return activity;
	}

	/** Runs what the main looper has queued for the next minute, timers included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	static void printTexts(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		View root = view.getRootView();
		if (!view.isShown() || !Rect.intersects(new Rect(0, 0, root.getWidth(), root.getHeight()), new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
