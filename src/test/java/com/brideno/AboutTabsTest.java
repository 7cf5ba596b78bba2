/*
 * Launches the app fresh under Robolectric before each test, selects a tab through the action bar,
 * idles the main looper and reaches the tab's view through the fragment tag the pager gives each
 * position. Expected texts, links, sizes and margins are worked out from the tab's properties file
 * and the screen size rather than fixed in the tests. The delete tests share the Classes tab's
 * static download state, so tearDown releases the server, waits for any download to end, then
 * stops it and clears recorded purchases.
 */
package com.brideno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVAGridViewTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowVideoView;

/** Issue 4: the plain About tab (tab 5) and the About tab with buttons (tab 0), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AboutTabsTest {

	MainActivity activity;
	/**
	 * Shared by every test but only used by the download test; tearDown must release it before a
	 * waiting download can end.
	 */
	final LocalVideoServer server = new LocalVideoServer(new byte[8192], "/foundation01_sd.webm");

	@Before
	public void start() throws Exception {
		activity = (MainActivity) StartApp.launch("yoga2026");
	}

	@After
	public void tearDown() throws Exception {
		server.release();
		// Up to 500 waits of 10 ms, about 5 s, idling the looper each time so the download's
		// completion can run; the download state is static, so a transfer still running would
		// carry into the next test.
		for (int i = 0; i < 500 && LVAGridViewTab.downloadInProgress(); i++) {
			Thread.sleep(10);
			StartApp.idle();
		}
		server.stop();
		// Drops the purchase the download test records, so later tests start with nothing bought.
		IabHelper.clearPurchasesForTest();
	}

	/**
	 * Selecting the navigation item makes the pager create or show the fragment; idle lets that
	 * transaction run, and the lookup then fails with a NullPointerException if no fragment was
	 * made for that position.
	 */
	View tab(int position) {
		activity.getActionBar().setSelectedNavigationItem(position);
		StartApp.idle();
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:" + position).getView();
	}

	Map<String, String> properties(int position) {
		return LVATabUtilities.readPropertiesFile(activity, "properties_tab" + position);
	}

	/**
	 * Each call removes the intent it returns from Robolectric's queue, so one click is matched to
	 * one intent.
	 */
	Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The AboutDesc HTML with its size placeholders filled from the screen height (larger on screens 1000 px wide or more). */
	String sizedDescription(Map<String, String> properties) {
		// On a 720 by 1280 screen the width is under 1000, so the title size is round(0.07 × 1280)
		// = 90 and the body size round(0.037 × 1280) = 47; on 1280 by 800 they are 100 and 52.
		int[] size = LVATabUtilities.getScreenSize(activity);
		boolean wide = size[0] >= 1000;
		return properties.get("AboutDesc").replace("htmlTitleTextSize", "" + Math.round((wide ? 0.125 : 0.07) * size[1]))
				.replace("htmlBodyTextSize", "" + Math.round((wide ? 0.065 : 0.037) * size[1]));
	}

	String plainDescription() {
		// The details pane's first child holds the border TextView at index 0 and the WebView at
		// index 1; these tests rely on that order.
		ViewGroup pane = (ViewGroup) ((ViewGroup) tab(5).findViewById(R.id.detailsPane)).getChildAt(0);
		return shadowOf((WebView) pane.getChildAt(1)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void plainTabShowsTheDescriptionInItsBorderedPane() {
		View view = tab(5);
		Map<String, String> properties = properties(5);
		ViewGroup pane = (ViewGroup) ((ViewGroup) view.findViewById(R.id.detailsPane)).getChildAt(0);
		TextView border = (TextView) pane.getChildAt(0);
		WebView web = (WebView) pane.getChildAt(1);

		// The plain tab fills the size placeholders and then swaps every occurrence of black for
		// the TextHEX colour; the next assertion checks none is left.
		assertEquals(sizedDescription(properties).replace("black", properties.get("TextHEX")), shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("black"));
		ShadowGradientDrawable frame = shadowOf((GradientDrawable) border.getBackground());
		assertEquals(Color.parseColor(properties.get("BorderHEX")), frame.getStrokeColor());
		int[] size = LVATabUtilities.getScreenSize(activity);
		// The stroke is 0.5% of the shorter side, truncated: on 720 by 1280 that is 3.6, giving 3.
		assertEquals((int) (0.005 * Math.min(size[0], size[1])), frame.getStrokeWidth());
		RelativeLayout.LayoutParams inner = (RelativeLayout.LayoutParams) web.getLayoutParams();
		RelativeLayout.LayoutParams outer = (RelativeLayout.LayoutParams) border.getLayoutParams();
		assertTrue(outer.leftMargin < inner.leftMargin && outer.leftMargin + outer.width > inner.leftMargin + inner.width);
		assertTrue(outer.topMargin < inner.topMargin && outer.topMargin + outer.height > inner.topMargin + inner.height);
	}

	@Test
	public void plainTabPlayIntroButtonOpensThePlayerOnTheAboutVideo() {
		Button intro = tab(5).findViewById(R.id.playIntroVideoButton);
		assertEquals(View.VISIBLE, intro.getVisibility());
		intro.performClick();
		Intent intent = next();
		assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
		assertEquals(properties(5).get("AboutVideo"), intent.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
	}

	@Test
	public void plainTabHasAButtonPerSocialLinkEachOpeningItsLink() {
		ViewGroup row = (ViewGroup) ((ViewGroup) tab(5).findViewById(R.id.socialButtons)).getChildAt(0);
		Map<String, String> properties = properties(5);
		// Button order must follow this key order, and the row must hold exactly these six
		// buttons.
		String[] keys = {"FacebookLink", "TwitterLink", "YouTubeLink", "InstagramLink", "PinterestLink", "HuffingtonPostLink"};
		assertEquals(keys.length, row.getChildCount());
		for (int i = 0; i < keys.length; i++) {
			int[] at = new int[2]; // on the start command's screen, below the intro button
			row.getChildAt(i).getLocationOnScreen(at);
			// Each button's bottom edge must lie within the decor view, so every link is reachable
			// without scrolling.
			assertTrue(keys[i], at[1] + row.getChildAt(i).getHeight() <= activity.getWindow().getDecorView().getHeight());
			row.getChildAt(i).performClick();
			Intent intent = next();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(properties.get(keys[i]), intent.getDataString());
		}
	}

	/**
	 * Finds a button by its exact label; a missing label fails the test with an AssertionError
	 * that names it.
	 */
	Button button(View view, String label) {
		LinearLayout column = view.findViewById(LVAConstants.BUTTON_GROUP_LINEAR_LAYOUT_ID);
		for (int i = 0; i < column.getChildCount(); i++) {
			if (((Button) column.getChildAt(i)).getText().toString().equals(label)) {
				return (Button) column.getChildAt(i);
			}
		}
		throw new AssertionError("No button " + label);
	}

	/**
	 * Collects only the container's children with PANE_ID, so the single-pane assertions catch an
	 * old pane left behind when another is shown.
	 */
	List<View> panes(View view) {
		ViewGroup container = view.findViewById(LVAConstants.FRAGMENT_CONTAINER);
		List<View> panes = new ArrayList<View>();
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getId() == LVAConstants.PANE_ID) {
				panes.add(container.getChildAt(i));
			}
		}
		return panes;
	}

	@Test
	public void buttonsTabShowsAColumnWithAButtonPerLabel() {
		View view = tab(0);
		LinearLayout column = view.findViewById(LVAConstants.BUTTON_GROUP_LINEAR_LAYOUT_ID);
		// Labels come from the comma-separated AboutButtons property and are compared as split,
		// without trimming spaces.
		String[] labels = properties(0).get("AboutButtons").split(",");
		assertEquals(LinearLayout.VERTICAL, column.getOrientation());
		assertEquals(labels.length, column.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((Button) column.getChildAt(i)).getText().toString());
		}
		int[] size = LVATabUtilities.getScreenSize(activity);
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) column.getLayoutParams();
		// On a 720 by 1280 screen the column sits at left round(0.64 × 720) = 461 and top
		// round(0.30 × 1280) = 384.
		assertEquals(Math.round(0.64 * size[0]), place.leftMargin);
		assertEquals(Math.round(0.30 * size[1]), place.topMargin);
	}

	@Test
	public void introVideoPlaysInThePaneAndAboutShowsTheDetailsAgain() {
		View view = tab(0);
		button(view, "Intro video").performClick();
		List<View> panes = panes(view);
		assertEquals(1, panes.size());
		ShadowVideoView video = shadowOf((VideoView) panes.get(0));
		assertEquals("android.resource://" + activity.getPackageName() + "/raw/intro", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		button(view, "About").performClick();
		panes = panes(view);
		assertEquals(1, panes.size());
		WebView web = (WebView) ((ViewGroup) panes.get(0)).getChildAt(1);
		// Unlike tab 5, tab 0's description keeps its colour words: only the size placeholders are
		// filled.
		assertEquals(sizedDescription(properties(0)), shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void onALargeScreenBothTabsTakeTheLargeSizes() {
		int[] size = LVATabUtilities.getScreenSize(activity);
		assertEquals("xlarge", LVATabUtilities.getDeviceSizeCategory(activity));
		Map<String, String> properties = properties(5);
		String html = plainDescription();
		assertEquals(sizedDescription(properties).replace("black", properties.get("TextHEX")), html);
		// The body size must reach the page as a pixel font size, so its placeholder has to sit
		// inside a font-size style.
		assertTrue(html, html.contains("font-size:" + Math.round(0.065 * size[1]) + "px"));

		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) tab(0).findViewById(LVAConstants.BUTTON_GROUP_LINEAR_LAYOUT_ID).getLayoutParams();
		assertEquals(Math.round(0.675 * size[0]), place.leftMargin);
		assertEquals(Math.round(0.405 * size[1]), place.topMargin);
	}

	/**
	 * Creates an empty file for every video in tab1data so the delete tests have something to
	 * remove; createNewFile leaves an existing file alone.
	 */
	List<File> downloadedFiles() throws Exception {
		List<File> files = new ArrayList<File>();
		for (LVAVideo video : LVATabUtilities.readVideoVariables(activity, "tab1data")) {
			// Named as the Classes tab's download writes them: the Filename's last segment
			File file = new File(activity.getExternalFilesDir(null), new File(video.getFilename()).getName());
			file.createNewFile();
			files.add(file);
		}
		return files;
	}

	/**
	 * Idling lets the click's handlers show their dialog; getLatestAlertDialog returns whatever
	 * dialog was shown last, so callers check its title.
	 */
	AlertDialog clickAndGetDialog(View button) {
		button.performClick();
		StartApp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void deleteAsksThenDeletesTheDownloadedVideosOfTheClassesTab() throws Exception {
		View view = tab(0);
		List<File> files = downloadedFiles();
		// A file whose name matches no video in tab1data must survive, so Delete may remove only
		// the listed names, not the whole folder.
		File other = new File(activity.getExternalFilesDir(null), "notes.mp4");
		assertTrue(other.createNewFile());

		AlertDialog ask = clickAndGetDialog(button(view, "Delete"));
		assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.idle();
		for (File file : files) {
			assertTrue(file.getName(), file.exists());
		}

		ask = clickAndGetDialog(button(view, "Delete"));
		AlertDialog done = clickAndGetDialog(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("All videos have been deleted!", shadowOf(done).getTitle().toString());
		for (File file : files) {
			assertFalse(file.getName(), file.exists());
		}
		assertTrue(other.exists());
	}

	@Test
	public void deleteIsRefusedWhileADownloadRuns() throws Exception {
		// The server serves half of foundation01, the rest once the test ends
		tab(1);
		// The fragment's videos array is edited in place so its first video downloads from the
		// local server.
		LVAGridViewTab grid = (LVAGridViewTab) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:1");
		grid.videos[0].setFilename(server.url("/foundation01.mp4"));
		// With the purchase recorded, the preview's purchase button starts the download, as the
		// assertion below requires.
		IabHelper.recordPurchaseForTest("foundation01");
		GridView cells = grid.getView().findViewById(R.id.gridView);
		// Tapping the first cell opens the Preview fragment; idle lets that transaction finish
		// before the lookup.
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		StartApp.idle();
		activity.getSupportFragmentManager().findFragmentByTag("Preview").getView().findViewById(R.id.purchaseButton).performClick();
		assertTrue(LVAGridViewTab.downloadInProgress());
		activity.onBackPressed();
		List<File> files = downloadedFiles();

		AlertDialog refused = clickAndGetDialog(button(tab(0), "Delete"));
		assertEquals("Can't delete while a download is in progress!", shadowOf(refused).getTitle().toString());
		assertEquals("Please wait until your downloads have completed.", shadowOf(refused).getMessage().toString());
		for (File file : files) {
			assertTrue(file.getName(), file.exists());
		}
	}
}
