/*
 * Tests the app's first screens: the password gate, the splash screen and its fades, the main
 * screen's tabs, colours and stored version, and the Website tab's web view. Most tests build one
 * activity on its own and only read the intent it starts. Others run the whole flow with
 * StartApp.launch. ShadowAppProperties lets a test edit the properties_app map as LVATabUtilities
 * reads it, through a static changes map that clearChanges empties after each test. A test that
 * edits it must shadow LVATabUtilities and instrument com.brideno.core in its @Config, or the real
 * method runs unchanged.
 */
package com.brideno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVATabUtilities;
import com.brideno.masterproject.LVAPasswordScreen;
import com.brideno.masterproject.LVASplashScreen;
import com.brideno.masterproject.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Issue 3: password gate, splash screen, main screen and Website tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/** Lets a test change properties_app as it is read (a null value drops the key). */
	@Implements(LVATabUtilities.class)
	public static class ShadowAppProperties {
		/**
		 * Key to new value, or key to null to remove it; being static it outlives a test, which is
		 * why clearChanges empties it.
		 */
		static final Map<String, String> changes = new HashMap<String, String>();

		@Implementation
		protected static Map<String, String> readPropertiesFile(Context context, String name) {
			// The reflector call with @Direct runs the real method and not this shadow, so there
			// is no recursion; the map it returns is then changed in place.
			Map<String, String> map = reflector(Reader.class).readPropertiesFile(context, name);
			// Only properties_app is changed; any other file is returned as read.
			if (name.equals("properties_app")) {
				for (Map.Entry<String, String> change : changes.entrySet()) {
					// For example, Password mapped to null removes the key, so the gate sees no
					// password, while Website mapped to a value replaces the file's one.
					if (change.getValue() == null) map.remove(change.getKey()); else map.put(change.getKey(), change.getValue());
				}
			}
			return map;
		}

		@ForType(LVATabUtilities.class)
		interface Reader {
			@Static @Direct Map<String, String> readPropertiesFile(Context context, String name);
		}
	}

	/**
	 * Runs after every test, so a change put by one test never reaches the next.
	 */
	@After
	public void clearChanges() {
		ShadowAppProperties.changes.clear();
	}

	/**
	 * Reads properties_app as the app does, changes included in shadowed tests, so assertions
	 * follow the file instead of fixed values.
	 */
	private static Map<String, String> app() {
		return LVATabUtilities.readPropertiesFile(RuntimeEnvironment.getApplication(), "properties_app");
	}

	/**
	 * Takes the next intent the activity started, or null; each call removes it, so a second call
	 * gives the one after.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void wrongOrEmptyPasswordIsRefusedAndFieldClearedAfterOk() {
		Activity gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		EditText field = gate.findViewById(R.id.editText1);
		// A wrong and an empty password take the same path: the dialog, then OK, then an emptied
		// field and no started activity.
		for (String typed : new String[] {"yoga2025", ""}) {
			field.setText(typed);
			gate.findViewById(R.id.button1).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Sorry, wrong password", shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The dialog button's click is handled through the main looper, so the looper is
			// drained before the field is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("", field.getText().toString());
			assertNull(next(gate));
		}
		// The preference still holds its unset default, so a refused attempt is never stored as
		// unlocked.
		assertEquals("passwordNotEntered", PreferenceManager.getDefaultSharedPreferences(gate).getString("passwordUnlocked", "passwordNotEntered"));
	}

	@Test
	public void rightPasswordOpensSplashAndIsRememberedSoTheNextStartSkipsTheGate() {
		Activity gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		((EditText) gate.findViewById(R.id.editText1)).setText("yoga2026");
		gate.findViewById(R.id.button1).performClick();
		// The right password starts the splash screen and stores passwordUnlocked as the string
		// "true".
		assertEquals(LVASplashScreen.class.getName(), next(gate).getComponent().getClassName());
		assertEquals("true", PreferenceManager.getDefaultSharedPreferences(gate).getString("passwordUnlocked", null));

		// A second gate in the same test shares the preferences, finds the flag, shows no password
		// field and starts the splash at once.
		Activity again = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		assertNull(again.findViewById(R.id.editText1));
		assertEquals(LVASplashScreen.class.getName(), next(again).getComponent().getClassName());
	}

	@Test
	@Config(instrumentedPackages = "com.brideno.core", shadows = ShadowAppProperties.class)
	public void withoutPasswordPropertyTheGateIsSkipped() {
		// With the Password key dropped the gate acts as if no password were configured.
		ShadowAppProperties.changes.put("Password", null);
		Activity gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		assertNull(gate.findViewById(R.id.editText1));
		Intent intent = next(gate);
		assertEquals(LVASplashScreen.class.getName(), intent.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK starts the splash in a cleared task, so the gate is not left
		// beneath it.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	/**
	 * The splash image is taken as the layout's last child, so the test relies on it being added
	 * last.
	 */
	private static ImageView splashImage(Activity splash) {
		ViewGroup layout = splash.findViewById(R.id.splashScreenLayout);
		return (ImageView) layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void splashShowsTheImageForTheDeviceSize() {
		Activity normal = Robolectric.buildActivity(LVASplashScreen.class).setup().get();
		// With the default qualifiers the device is not small and the full image is used.
		assertEquals(R.drawable.splash_screenfull, shadowOf(splashImage(normal).getDrawable()).getCreatedFromResId());

		// Only activities built after this call see the small size.
		RuntimeEnvironment.setQualifiers("small");
		Activity small = Robolectric.buildActivity(LVASplashScreen.class).setup().get();
		assertEquals("small", LVATabUtilities.getDeviceSizeCategory(small));
		assertEquals(R.drawable.splash_screen, shadowOf(splashImage(small).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void splashFadesForTheConfiguredDurationsThenOpensMainScreen() {
		// Frames then come only with the clock the test advances (an animation would advance it)
		ShadowChoreographer.setPaused(true);
		Activity splash = Robolectric.buildActivity(LVASplashScreen.class).setup().get();
		// The durations come from the same properties the app reads, so the test follows edits to
		// that file.
		int fadeIn = Integer.parseInt(app().get("SplashScreenFadeInDuration"));
		int hold = Integer.parseInt(app().get("SplashScreenTimeBetween"));
		int fadeOut = Integer.parseInt(app().get("SplashScreenFadeOutDuration"));

		// The image's first animation is an AnimationSet whose first two members are the fade in
		// and the fade out.
		Animation[] fades = ((AnimationSet) shadowOf(splashImage(splash)).getAnimations().get(0)).getAnimations().toArray(new Animation[0]);
		assertTrue(fades[0] instanceof AlphaAnimation && fades[1] instanceof AlphaAnimation);
		assertEquals(fadeIn, fades[0].getDuration());
		// The fade out waits for the fade in plus the hold: with 1000 in and 2000 hold it would
		// start at 3000 ms.
		assertEquals(fadeIn + hold, fades[1].getStartOffset());
		assertEquals(fadeOut, fades[1].getDuration());

		// One millisecond short of the total nothing is started and the splash lives; the last
		// millisecond opens MainActivity, so the switch falls exactly at fadeIn + hold + fadeOut.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fadeIn + hold + fadeOut - 1));
		assertNull(next(splash));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	@Config(instrumentedPackages = "com.brideno.core", shadows = ShadowAppProperties.class)
	public void withoutFadeInDurationSplashOpensMainScreenAtOnce() {
		// With no fade-in duration the splash shows no layout and goes straight to MainActivity,
		// finishing itself.
		ShadowAppProperties.changes.put("SplashScreenFadeInDuration", null);
		Activity splash = Robolectric.buildActivity(LVASplashScreen.class).setup().get();
		assertNull(splash.findViewById(R.id.splashScreenLayout));
		assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void selectingATabShowsItsPageAndSwipingSelectsItsTab() throws Exception {
		Activity main = StartApp.launch("yoga2026");
		ActionBar actionBar = main.getActionBar();
		ViewPager pager = main.findViewById(33833285);
		// Tab to page: selecting tab 3 moves the pager to item 3 once the looper has run.
		actionBar.setSelectedNavigationItem(3);
		StartApp.idle();
		assertEquals(3, pager.getCurrentItem());

		// Page to tab: moving the pager to 5 selects tab 5 and sets
		// LVATabUtilities.tabBeingDisplayed to 5.
		pager.setCurrentItem(5);
		StartApp.idle();
		assertEquals(5, actionBar.getSelectedNavigationIndex());
		assertEquals(5, LVATabUtilities.tabBeingDisplayed);
	}

	@Test
	public void navBarAndBackgroundComeFromAppPropertiesAndVersionIsStoredOnFirstStartOnly() throws Exception {
		Activity main = StartApp.launch("yoga2026");
		Map<String, String> app = app();
		ActionBar actionBar = main.getActionBar();
		assertEquals(app.get("NavBarTitle"), actionBar.getTitle().toString());
		// The bar's colour has no public getter, so it is read by reflection from the private
		// mBackground of the framework's action bar container.
		View container = main.getWindow().getDecorView().findViewById(main.getResources().getIdentifier("action_bar_container", "id", "android"));
		Field background = container.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		assertEquals(Color.parseColor(app.get("NavBarColourHEX")), ((ColorDrawable) background.get(container)).getColor());
		assertEquals(Color.parseColor(app.get("BackgroundColourHEX")), ((ColorDrawable) shadowOf(main.getWindow()).getBackgroundDrawable()).getColor());

		// MainActivity stores the package versionCode under Version in the preferences named after
		// the package.
		SharedPreferences prefs = main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE);
		int versionCode = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
		assertEquals(versionCode, prefs.getInt("Version", -1));
		// A different stored value survives a further start of MainActivity, so Version is not
		// overwritten once present.
		prefs.edit().putInt("Version", versionCode + 7).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(versionCode + 7, prefs.getInt("Version", -1));
	}

	/**
	 * Opens the Website tab, index 6, and returns the URL its WebView last loaded.
	 */
	private static String websiteUrl() throws Exception {
		FragmentActivity main = (FragmentActivity) StartApp.launch("yoga2026");
		main.getActionBar().setSelectedNavigationItem(6);
		StartApp.idle();
		// The support library wraps a fragment's view in a frame
		WebView webView = (WebView) ((ViewGroup) main.getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:6").getView()).getChildAt(0);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void websiteTabLoadsTheWebsiteWithHttpAddedWhenMissing() throws Exception {
		assertEquals("http://" + app().get("Website"), websiteUrl());
	}

	@Test
	@Config(instrumentedPackages = "com.brideno.core", shadows = ShadowAppProperties.class)
	public void websiteTabKeepsAWebsiteThatHasItsScheme() throws Exception {
		// An address that already has an https scheme is loaded unchanged.
		ShadowAppProperties.changes.put("Website", "https://example.org/yoga");
		assertEquals("https://example.org/yoga", websiteUrl());
	}
}
