/*
 * Checks that StartApp.launch with the right password goes from the launcher's gate through each
 * started activity to MainActivity.
 */
package com.brideno;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;

import com.brideno.masterproject.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Test
	public void launcherGoesThroughPasswordToMainScreenWithOneTabPerType() throws Exception {
		Activity activity = StartApp.launch("yoga2026");

		assertEquals(MainActivity.class, activity.getClass());
		ActionBar actionBar = activity.getActionBar();
		String[] names = {"Welcome", "Classes", "Store", "Full Practice", "Library", "About", "Website", "Extras", "Music", "Music Grid"};
		// The tab count is compared first, so a missing or extra tab fails on the count and not on
		// a lookup past the end.
		assertEquals(names.length, actionBar.getTabCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], actionBar.getTabAt(i).getText());
		}
	}
}
