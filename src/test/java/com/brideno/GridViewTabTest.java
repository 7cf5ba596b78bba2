/*
 * Drives the Classes tab of the launched main activity under Robolectric. Each test sets the tab's
 * "Preview" property, taps grid cells and then checks which screen, dialog or player intent
 * follows. A LocalVideoServer serves 8192 bytes on a single webm path and holds each answer at
 * half until the test releases it, so a download's mid-way state stays still long enough to check.
 * tearDown stops the server and clears the recorded purchases, because both would otherwise carry
 * over into the next test. The helpers look up the grid and fragments, read the next started
 * intent's title extra, and poll conditions while running the main looper.
 */
package com.brideno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewSubChapterTab;
import com.brideno.core.LVAGridViewTab;
import com.brideno.core.LVAListViewSubChapterTab;
import com.brideno.core.LVAPreviewTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;
import com.brideno.masterproject.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Classes tab (LVAGridViewTab) and the screens a tap opens, by its Preview mode. */
@RunWith(RobolectricTestRunner.class)
public class GridViewTabTest {

	/**
	 * This is the extra key under which the player intents carry the video location. The tests
	 * read either a file name, a local path or a URL from it.
	 */
	static final String LD = "com.brideno.EXTRA_VIDEO_TITLE_LD";
	MainActivity activity;
	/**
	 * The tests change this fragment's viewProperties and videos directly. Later taps see those
	 * changes without the view being rebuilt.
	 */
	LVAGridViewTab grid;
	// Serves 8192 bytes for foundation01, the second half once the test releases it
	final LocalVideoServer server = new LocalVideoServer(new byte[8192], "/foundation01_sd.webm");
	final String base = server.url("");

	@Before
	public void openClassesTab() throws Exception {
		activity = (MainActivity) StartApp.launch("yoga2026");
		// Selecting navigation item 1 opens the Classes page. Running idle lets the pager attach
		// that page's fragment before it is looked up.
		activity.getActionBar().setSelectedNavigationItem(1);
		StartApp.idle();
		// The tag follows the "android:switcher:<pager id>:<position>" format that
		// FragmentPagerAdapter gives its pages. If the tag does not match, grid stays null and
		// every test fails on first use.
		grid = (LVAGridViewTab) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:1");
	}

	@After
	public void tearDown() {
		// stop() counts the latch down before shutting the server down. Any handler thread still
		// waiting on the latch therefore finishes instead of sleeping out its 10 s.
		server.stop();
		// Purchases recorded for tests are static. Without this call, a bundle bought in one test
		// would unlock videos in the next.
		IabHelper.clearPurchasesForTest();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-normal")
	public void columnsFollowTheCellWidthWithAtLeastTwoScaledDownOnAPhone() {
		assertEquals(3, cells().getNumColumns()); // 0.9 x 480 dp / 120 dp cells
		// With 300 dp cells, 432 / 300 = 1.44 would give a single column. The tab keeps at least
		// two columns here.
		grid.viewProperties.put("CellWidthiPhone", "300");
		assertEquals(2, grid.calculateNumberOfColumns());
		// Rebuilding the grid recomputes the image scale for the forced two columns and stores it
		// back into viewProperties as a string.
		grid.setUpGridView(LayoutInflater.from(activity), null);
		// Worked example: 432 dp split over 2 columns is 216 dp per cell, and 216 / 300 = 0.72, so
		// the images are scaled down to fit.
		assertEquals(0.72, Double.parseDouble(grid.viewProperties.get("ImageViewScaleFactor")), 1e-9);
	}

	@Test
	public void previewShowsTheVideoPlaysItsPreviewStaysUnpaidAndBackReturnsToTheGrid() {
		// Cell 0 is Foundation 1. In the default mode, tapping it opens LVAPreviewTab under the
		// fragment tag "Preview".
		tap(0);
		assertTrue(screen("Preview") instanceof LVAPreviewTab);
		View preview = screen("Preview").getView();
		assertEquals("Foundation 1", text(preview, R.id.mainLabel));
		assertEquals("Play preview", text(preview, R.id.previewLabel));
		assertEquals("Purchase", text(preview, R.id.purchaseButton));
		// The video is not owned yet, so tapping the thumbnail starts the player with the preview
		// file name rather than a stream URL.
		preview.findViewById(R.id.thumbnailRelativeLayout).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
		assertEquals("foundation01_preview.mp4", intent.getStringExtra(LD));
		// In tests the purchase flow never completes. The button keeps its label and the product
		// stays unpurchased.
		preview.findViewById(R.id.purchaseButton).performClick();
		assertEquals("Purchase", text(preview, R.id.purchaseButton));
		assertFalse(LVATabUtilities.isIAPPurchased("foundation01"));
		// Back pops the Preview fragment. Idle runs the pending transaction before the null check,
		// and the grid is shown again.
		activity.onBackPressed();
		StartApp.idle();
		assertNull(screen("Preview"));
		assertTrue(cells().isShown());
	}

	@Test
	public void ownedVideoInThePreviewStreamsToThePlayerAndDownloads() throws Exception {
		// Foundation 1 is pointed at the local server, and the downloaded file is saved under this
		// URL's last segment, foundation01.mp4.
		grid.videos[0].setFilename(base + "/foundation01.mp4");
		tap(0);
		View preview = screen("Preview").getView();
		assertEquals("Purchase", text(preview, R.id.purchaseButton));
		// The store's answer to the main screen's query reaches the tab on show, which passes it on
		IabHelper.recordPurchaseForTest("bundle_foundations");
		activity.queryInventory();
		// Buying bundle_foundations covers Foundation 1. The labels change to Play and Download
		// without the preview being reopened.
		assertEquals("Play", text(preview, R.id.previewLabel));
		assertEquals("Download", text(preview, R.id.purchaseButton));
		preview.findViewById(R.id.thumbnailRelativeLayout).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		String url = intent.getStringExtra(LD);
		// The stream URL is the SD webm under the same base with a signed query. Only its start
		// and its fixed Key-Pair-Id end are checked, because Expires and Signature change with
		// time.
		assertTrue(url, url.startsWith(base + "/foundation01_sd.webm?Expires="));
		assertTrue(url, url.endsWith("&Key-Pair-Id=APKAJGHKIGDMAV4PMQXQ"));
		// Building the player from the intent checks that it passes the URL unchanged to its
		// VideoView.
		LVAWatchVideo player = Robolectric.buildActivity(LVAWatchVideo.class, intent).setup().get();
		assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
		preview.findViewById(R.id.purchaseButton).performClick();
		// Once the server is released it writes the second half of the body. The full 8192 bytes
		// then land in the saved file.
		server.release();
		waitFor(() -> "Download complete!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8192, new File(activity.getExternalFilesDir(null), "foundation01.mp4").length());
	}

	@Test
	public void aFreeClassInThePreviewPlaysAndDownloadsWithoutAPurchase() {
		// Cell 2 is a free class. It shows Play and Download with no recorded purchase.
		tap(2);
		View preview = screen("Preview").getView();
		assertEquals("Breath 101", text(preview, R.id.mainLabel));
		assertEquals("Play", text(preview, R.id.previewLabel));
		assertEquals("Download", text(preview, R.id.purchaseButton));
		preview.findViewById(R.id.thumbnailRelativeLayout).performClick();
		// The stream URL is signed and changes each time, so only its class name is checked.
		String url = started();
		assertTrue(url, url.contains("breath101"));
	}

	@Test
	public void listAndGridPreviewShowTheSubMenuAndPlayTheTappedEntry() {
		// Both sub-menu modes run in one test. The back press at the end of each round returns to
		// the grid, so the next tap lands on cells again.
		for (String mode : new String[] { "ListPreview", "GridPreview" }) {
			grid.viewProperties.put("Preview", mode);
			tap(1); // Foundation 2's parts have no file of their own: each starts its video
			// The sub-chapter screen is placed in android.R.id.content, so it is found by
			// container id rather than by tag.
			Fragment screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
			assertEquals(mode, "ListPreview".equals(mode) ? LVAListViewSubChapterTab.class : LVAGridViewSubChapterTab.class, screen.getClass());
			AdapterView<?> entries = (AdapterView<?>) find((ViewGroup) screen.getView(), "ListPreview".equals(mode) ? ListView.class : GridView.class);
			assertEquals(2, entries.getAdapter().getCount());
			assertEquals("Core Work", text(entries.getChildAt(1), R.id.label));
			// The second entry, "Core Work", starts the parent video file together with that
			// entry's in-time, which the intent carries as a string.
			entries.performItemClick(entries.getChildAt(1), 1, 0);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals("foundation02.mp4", intent.getStringExtra(LD));
			assertEquals("720000", intent.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
			activity.onBackPressed();
			StartApp.idle();
		}
	}

	@Test
	public void gridChaptersModeAndAGoToAnotherViewEntryOpenTheChaptersScreen() {
		grid.viewProperties.put("Preview", "GridChapters");
		// Both rounds run the same checks. The end of the first round switches the mode to None
		// and makes the entry a goToAnotherView type, so the second round covers that route.
		for (int i = 0; i < 2; i++) {
			tap(0);
			assertTrue(screen("Preview") instanceof LVAGridChaptersTab);
			assertEquals("Foundation 1", text(screen("Preview").getView(), R.id.header));
			activity.onBackPressed();
			StartApp.idle();
			// Second round: no preview mode, the entry itself leads to its chapters
			grid.viewProperties.put("Preview", "None");
			grid.videos[0].setVideoType("goToAnotherView");
			grid.videos[0].setFilename("Video With Chapter List");
		}
	}

	@Test
	public void playModeAsksThenDownloadsWithProgressOnItsCellPlaysTheFileAndStreamsAPartOfIt() throws Exception {
		grid.viewProperties.put("Preview", "Play");
		grid.videos[0].setFilename(base + "/foundation01.mp4");
		tap(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to stream or download this video?", shadowOf(dialog).getTitle());
		assertEquals("Stream", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The neutral button, whose label is not asserted, starts the download. Stream is the
		// negative button and Cancel the positive one.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		View cell = cells().getChildAt(0);
		// The server holds the body at half, so progress stops at exactly 50 until release. That
		// keeps the downloading state of the cell steady while it is checked.
		waitFor(() -> ((ProgressBar) cell.findViewById(R.id.progressBar)).getProgress() == 50);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.progressViewLayout).getVisibility());
		assertEquals("Downloading...", text(cell, R.id.downloadingLabel));
		// Only the tapped cell shows progress. The cell beside it keeps its progress layout
		// hidden.
		assertEquals(View.GONE, cells().getChildAt(1).findViewById(R.id.progressViewLayout).getVisibility());
		server.release();
		waitFor(() -> "Download complete!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, cell.findViewById(R.id.progressViewLayout).getVisibility());
		File file = new File(activity.getExternalFilesDir(null), "foundation01.mp4");
		assertEquals(8192, file.length());
		// Once the file exists at full size, a tap plays its local path directly.
		tap(0);
		assertEquals(file.getPath(), started());
		// Cutting the file down to 100 bytes makes the next tap stream the SD webm instead of
		// playing the partial file.
		new RandomAccessFile(file, "rw").setLength(100);
		tap(0);
		String url = started();
		assertTrue(url, url.startsWith(base + "/foundation01_sd.webm?"));
	}

	@Test
	public void aFailedDownloadIsReportedAndLeavesTheVideoUndownloaded() throws Exception {
		grid.viewProperties.put("Preview", "Play");
		// The server does not serve /foundation02.mp4, so the download gets a 404.
		grid.videos[1].setFilename(base + "/foundation02.mp4");
		tap(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		// The tab reports 3 here, which is the same value it reports after the delete test removes
		// the file.
		assertEquals(3, grid.isVideoDownloaded(1));
		assertFalse(new File(activity.getExternalFilesDir(null), "foundation02.mp4").exists());
	}

	@Test
	public void deleteAllVideosAsksAndDeletesOrSaysNoneAndPlayEmbeddedPlaysTheFile() throws Exception {
		grid.viewProperties.put("Preview", "Play");
		// The delete button belongs to a grid built in Play mode
		Button delete = (Button) find(grid.setUpGridView(LayoutInflater.from(activity), null), Button.class);
		assertEquals("Delete all videos", delete.getText());
		delete.performClick();
		// When nothing has been downloaded, the button only shows a notice and asks nothing.
		assertEquals("No videos have been downloaded!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		File file = new File(activity.getExternalFilesDir(null), "foundation02.mp4");
		new RandomAccessFile(file, "rw").setLength(100);
		// Setting FileSize to the file's 100-byte length makes the tab report 2, which is what it
		// counts as downloaded in the delete test.
		grid.videos[1].setFileSize(100);
		assertEquals(2, grid.isVideoDownloaded(1));
		delete.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(ask).getTitle());
		// In this dialog the negative button confirms the deletion. Idle then lets the result
		// dialog appear.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.idle();
		assertEquals("All videos have been deleted!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(file.exists());
		assertEquals(3, grid.isVideoDownloaded(1));
		// In PlayEmbedded mode a tap starts the player with the local file path directly, without
		// showing a dialog.
		grid.viewProperties.put("Preview", "PlayEmbedded");
		tap(1);
		assertEquals(file.getPath(), started());
	}

	/**
	 * The grid is looked up on each call, so the current view is used even after it has been
	 * rebuilt.
	 */
	GridView cells() {
		return (GridView) grid.getView().findViewById(R.id.gridView);
	}

	Fragment screen(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Each call takes one intent off the shadow's queue. A test must therefore call it once per
	 * start, in order.
	 */
	String started() {
		return shadowOf(activity).getNextStartedActivity().getStringExtra(LD);
	}

	void tap(int position) {
		// The child index is used as the position, which only holds while the first visible cell
		// is 0.
		cells().performItemClick(cells().getChildAt(position), position, 0);
		StartApp.idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth first in child order and returns the first view of the given type, or null if
	 * there is none.
	 */
	static View find(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View found = type.isInstance(child) ? child : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Polls up to 500 times, sleeping 10 ms and running the looper each time, so roughly 5 s plus
	 * the idle time. If the condition is still false, the test fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			StartApp.idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
