/*
 * Covers LVAGridChaptersTab as tab 3, as the Store's chapter sub-screen and as the grid tab's
 * chapter mode, driving it through Robolectric with clicks, item taps and dialog buttons. Each
 * test launches the app anew, records any purchases first, and points the needed vimeoLD links at
 * one LocalVideoServer serving zero-filled files of SIZE bytes. tearDown stops the server, clears
 * purchases and restores each replaced link, removing keys that had none. Downloads stall at half
 * until server.release(), so tests call waitFor on the progress or on downloadInProgress after
 * releasing.
 */
package com.brideno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.inappbilling.util.IabHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chapters tab (tab 3: one full video) and the chapter sub-screens of the Store and grid tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class GridChaptersTabTest {

	/**
	 * Length every served file has, so a finished download is checked by comparing file length
	 * with this.
	 */
	static final int SIZE = 20000;
	/**
	 * Intent extra keys written out as strings: LD carries the file, link or comma-joined list to
	 * play, and IN carries the entry time as a string.
	 */
	static final String LD = "com.brideno.EXTRA_VIDEO_TITLE_LD", IN = "com.brideno.EXTRA_VIDEO_IN_TIME";
	/** Holds each download at half its bytes until released. */
	final LocalVideoServer server = new LocalVideoServer(new byte[SIZE], "/practice59.mp4", "/sunflow_ch1.mp4", "/sunflow_ch2.mp4", "/sunflow_ch3.mp4", "/sunflow_ch4.mp4", "/foundation01_part2.mp4", "/foundation01_part1.webm");
	/**
	 * First saved value per vimeoLD key, null when the key was absent, so tearDown can remove it
	 * instead of storing null.
	 */
	final Map<String, String> savedVimeo = new HashMap<String, String>();
	FragmentActivity activity;

	@After
	public void tearDown() {
		server.stop();
		IabHelper.clearPurchasesForTest();
		// Puts each replaced link back, or removes a key the test added, so the shared map is as
		// it was before the test.
		for (Map.Entry<String, String> entry : savedVimeo.entrySet()) {
			if (entry.getValue() == null) LVATabUtilities.vimeoLD.remove(entry.getKey());
			else LVATabUtilities.vimeoLD.put(entry.getKey(), entry.getValue());
		}
	}

	/** Points a video's LD (download) link at the local server. */
	void serve(String vimeoName, String path) {
		// Only the first save is kept, so serving the same name twice still restores the value
		// from before the test.
		if (!savedVimeo.containsKey(vimeoName)) savedVimeo.put(vimeoName, LVATabUtilities.vimeoLD.get(vimeoName));
		LVATabUtilities.vimeoLD.put(vimeoName, server.url("/" + path));
	}

	@SuppressWarnings("unchecked")
	<T extends Fragment> T open(int tab) throws Exception {
		activity = (FragmentActivity) StartApp.launch("yoga2026");
		activity.getActionBar().setSelectedNavigationItem(tab);
		StartApp.idle();
		return (T) page(tab);
	}

	Fragment page(int tab) { return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:" + tab); }

	LVAGridChaptersTab subScreen() {
		// Idles first so the transaction that adds the sub-screen is committed before the tag
		// lookup.
		StartApp.idle();
		return (LVAGridChaptersTab) activity.getSupportFragmentManager().findFragmentByTag("Preview");
	}

	/** Opens the Store's "Sun Flow Chapters" (tab2data entry 0, chapters with their own files). */
	LVAGridChaptersTab openStoreChapters() {
		((GridView) find(page(2), R.id.gridView)).getChildAt(0).findViewById(R.id.rightButton).performClick();
		return subScreen();
	}

	static View find(Fragment tab, int id) { return tab.getView().findViewById(id); }

	static String text(Fragment tab, int id) { return ((TextView) find(tab, id)).getText().toString(); }

	static View row(Fragment tab, int i, int id) {
		// Uses the child index directly, so it relies on the first visible row being row 0.
		return ((GridView) find(tab, R.id.gridView)).getChildAt(i).findViewById(id);
	}

	static void tapChapter(Fragment tab, int i) {
		GridView grid = (GridView) find(tab, R.id.gridView);
		// Passes the index as both position and id, the way a tap on that cell reports it.
		grid.performItemClick(grid.getChildAt(i), i, i);
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls at most 250 times at 20 ms, about five seconds, idling so main-thread callbacks
		// run between checks.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			StartApp.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Intent started() { return shadowOf(activity).getNextStartedActivity(); }

	File file(String name) { return new File(activity.getExternalFilesDir(null), name); }

	/** Presses the alert's "Yes, ..." button (the code puts it on the negative side). */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartApp.idle();
	}

	/**
	 * Reads the title of whichever dialog was shown last, the way the assertions check which alert
	 * appeared.
	 */
	static String title() { return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString(); }

	/**
	 * Finds the purchase layout in the last dialog; its children alternate Buy buttons and
	 * dividers.
	 */
	static ViewGroup buyButtons() { return ShadowAlertDialog.getLatestDialog().findViewById(R.id.purchaseBundleButtonLayout); }

	@Test
	public void unpurchasedPlaysFreePreviewAndChapterTapOffersThePurchase() throws Exception {
		LVAGridChaptersTab tab = open(3);
		assertEquals("59 Minute Practice", text(tab, R.id.header));
		assertEquals("Watch the preview", text(tab, R.id.previewLabel));
		assertEquals(View.GONE, find(tab, R.id.bottomButton).getVisibility());
		// The symbol tag combines the row index and the action the symbol will take, for example
		// "2|purchase".
		assertEquals("2|purchase", row(tab, 2, R.id.downloadSymbol).getTag());

		find(tab, R.id.thumbnailRelativeLayout).performClick();
		Intent preview = started();
		assertEquals("practice59_preview.mp4", preview.getStringExtra(LD));
		// The preview always starts at "0".
		assertEquals("0", preview.getStringExtra(IN));

		tapChapter(tab, 2);
		// Without a purchase, a chapter tap starts no activity and asks to buy instead.
		assertNull(started());
		assertEquals("Would you like to purchase '59 Minute Practice'?", title());
		assertEquals(2, buyButtons().getChildCount()); // one Buy button and its divider: no bundle
		buyButtons().getChildAt(0).performClick(); // the stand-in answers unpaid
		// The unpaid answer leaves the screen in preview mode.
		assertEquals("Watch the preview", text(tab, R.id.previewLabel));

		IabHelper.recordPurchaseForTest("practice59");
		tapChapter(tab, 2);
		buyButtons().getChildAt(0).performClick();
		assertEquals("Purchase successful!", title());
		assertEquals("Play all", text(tab, R.id.previewLabel));
		assertEquals("Download", text(tab, R.id.bottomButton));
	}

	@Test
	public void purchasedChapterStreamsTheFullVideoFromItsEntryTime() throws Exception {
		IabHelper.recordPurchaseForTest("practice59");
		LVAGridChaptersTab tab = open(3);
		assertEquals("Play all", text(tab, R.id.previewLabel));
		// With the purchase recorded before launch, chapter 2's symbol plays instead of offering
		// the purchase.
		assertEquals("2|play", row(tab, 2, R.id.downloadSymbol).getTag());

		tapChapter(tab, 2);
		Intent play = started();
		assertEquals("https://player.example.com/practice59_ld.mp4", play.getStringExtra(LD));
		// Each chapter streams the one full video from that chapter's entry time.
		assertEquals("2100000", play.getStringExtra(IN));
		find(tab, R.id.thumbnailRelativeLayout).performClick();
		assertEquals("0", started().getStringExtra(IN));
	}

	@Test
	public void fullVideoDownloadsUnderTheProgressOverlayThenOffersDelete() throws Exception {
		IabHelper.recordPurchaseForTest("practice59");
		LVAGridChaptersTab tab = open(3);
		// Served after opening, which works because the link is read when the download starts.
		serve("practice59", "practice59.mp4");
		find(tab, R.id.bottomButton).performClick();
		// The held transfer stops at half, so the bar reaches 50 and stays there until release.
		waitFor(() -> ((ProgressBar) find(tab, R.id.tabProgressBar)).getProgress() == 50);
		assertEquals(View.VISIBLE, find(tab, R.id.tabProgressViewLayout).getVisibility());
		server.release();
		waitFor(() -> !tab.downloadInProgress());
		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, find(tab, R.id.tabProgressViewLayout).getVisibility());
		assertEquals(SIZE, file("practice59.mp4").length());

		activity.getActionBar().setSelectedNavigationItem(0); // leaving the tab saves its state
		StartApp.idle();
		// A fresh launch must still show Delete, proving the saved file and state were found.
		LVAGridChaptersTab restarted = open(3);
		assertEquals("Delete", text(restarted, R.id.bottomButton));
		find(restarted, R.id.bottomButton).performClick();
		confirm();
		assertFalse(file("practice59.mp4").exists());
		assertEquals("Download", text(restarted, R.id.bottomButton));
	}

	@Test
	public void offlineServerErrorAndSecondDownloadAreRefused() throws Exception {
		IabHelper.recordPurchaseForTest("practice59");
		LVAGridChaptersTab tab = open(3);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network makes the tab refuse to play and ask for a connection instead.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tapChapter(tab, 1);
		assertNull(started());
		assertEquals("Please make sure you are connected to the internet.", title());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// This path is not among the served files, so the download fails with 404.
		serve("practice59", "missing.mp4");
		find(tab, R.id.bottomButton).performClick();
		waitFor(() -> !tab.downloadInProgress());
		assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		assertFalse(file("practice59.mp4").exists());

		serve("practice59", "practice59.mp4");
		find(tab, R.id.bottomButton).performClick();
		// The second click comes while the first transfer is held, so it is refused.
		find(tab, R.id.bottomButton).performClick();
		assertEquals("Another download is currently in progress!", title());
		// Releasing lets the first transfer end before tearDown stops the server.
		server.release();
		waitFor(() -> !tab.downloadInProgress());
	}

	@Test
	public void storeChapterIconDownloadsWithRowOverlayThenPlaysFromFileAndIsQueuedAsFile() throws Exception {
		IabHelper.recordPurchaseForTest("sunflow");
		open(2);
		LVAGridChaptersTab tab = openStoreChapters();
		assertEquals("Sun Flow Chapters", text(tab, R.id.header));
		assertEquals("Twists", ((TextView) row(tab, 2, R.id.label)).getText());
		// In the Store's chapters, each chapter has its own file to download.
		assertEquals("2|download", row(tab, 2, R.id.downloadSymbol).getTag());
		serve("sunflow_ch3", "sunflow_ch3.mp4");

		row(tab, 2, R.id.downloadSymbol).performClick(); // through MainActivity.buttonTouchHandler
		waitFor(() -> row(tab, 2, R.id.progressViewLayout).getVisibility() == View.VISIBLE);
		assertEquals("Downloading...", ((TextView) row(tab, 2, R.id.downloadingLabel)).getText());
		server.release();
		waitFor(() -> !tab.downloadInProgress());
		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		assertEquals(SIZE, file("sunflow_ch3.mp4").length());
		// After the download the same symbol plays the saved file.
		assertEquals("2|playfromfile", row(tab, 2, R.id.downloadSymbol).getTag());

		row(tab, 2, R.id.downloadSymbol).performClick();
		assertEquals(file("sunflow_ch3.mp4").getPath(), started().getStringExtra(LD));

		tapChapter(tab, 1);
		// A chapter tap here queues the tapped chapter and the ones after it, comma-joined, with
		// each downloaded chapter's link replaced by its file path.
		assertEquals("https://player.example.com/sunflow_ch2_ld.mp4," + file("sunflow_ch3.mp4").getPath()
				+ ",https://player.example.com/sunflow_ch4_ld.mp4", started().getStringExtra(LD));
	}

	@Test
	public void storeChaptersDownloadAllCancelAllAndDeleteAll() throws Exception {
		IabHelper.recordPurchaseForTest("sunflow");
		open(2);
		LVAGridChaptersTab tab = openStoreChapters();
		for (int i = 1; i <= 4; i++) serve("sunflow_ch" + i, "sunflow_ch" + i + ".mp4");
		assertEquals("Download all videos", text(tab, R.id.bottomButton2));
		find(tab, R.id.bottomButton2).performClick();
		confirm();
		// Starting the batch turns the button into a cancel control.
		assertEquals("Cancel all downloads", text(tab, R.id.bottomButton2));
		find(tab, R.id.bottomButton2).performClick();
		confirm();
		// Cancelling hides the button while the current transfer is still held.
		assertEquals(View.GONE, find(tab, R.id.bottomButton2).getVisibility());
		server.release();
		waitFor(() -> !tab.downloadInProgress());
		// After cancelling, the released transfer ends and chapter 4 is never fetched.
		assertFalse(file("sunflow_ch4.mp4").exists());

		activity.onBackPressed();
		// Going back and opening again builds a new sub-screen that reads file state afresh.
		LVAGridChaptersTab second = openStoreChapters();
		find(second, R.id.bottomButton2).performClick();
		confirm();
		waitFor(() -> !second.downloadInProgress());
		for (int i = 1; i <= 4; i++) assertEquals(SIZE, file("sunflow_ch" + i + ".mp4").length());

		activity.onBackPressed();
		LVAGridChaptersTab third = openStoreChapters();
		// With every chapter saved, only Delete all is offered and the download button is hidden.
		assertEquals("Delete all videos", text(third, R.id.bottomButton));
		assertEquals(View.GONE, find(third, R.id.bottomButton2).getVisibility());
		find(third, R.id.bottomButton).performClick();
		confirm();
		for (int i = 1; i <= 4; i++) assertFalse(file("sunflow_ch" + i + ".mp4").exists());
		assertEquals(View.GONE, find(third, R.id.bottomButton).getVisibility());
		// After deleting, Delete all is hidden and Download all is offered again.
		assertEquals("Download all videos", text(third, R.id.bottomButton2));
	}

	@Test
	public void gridTabChaptersModeFallsBackToSubmenuZeroPropertiesAndOffersTheBundle() throws Exception {
		LVAGridViewTab grid = open(1);
		// Switches the grid's cell clicks to open a chapters sub-screen for the tapped cell.
		grid.viewProperties.put("Preview", "GridChapters");
		GridView cells = (GridView) find(grid, R.id.gridView);
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		LVAGridChaptersTab tab = subScreen();
		assertEquals("Foundation 2", text(tab, R.id.header));
		assertEquals("Core Work", ((TextView) row(tab, 1, R.id.label)).getText());
		// there is no properties_tab1_submenu1: submenu 0's colours apply
		assertEquals(0xFF2E2E2E, ((ColorDrawable) find(tab, R.id.backgroundImage).getBackground()).getColor());
		assertEquals(0xFF8E2430, ((ColorDrawable) find(tab, R.id.bottomButton).getBackground()).getColor());

		tapChapter(tab, 1);
		assertEquals("Which videos would you like to purchase?", title());
		// Child 2, after the single video's button and divider, offers the bundle.
		assertTrue(((TextView) buyButtons().getChildAt(2)).getText().toString().startsWith("Buy 'All Foundations' for"));

		IabHelper.recordPurchaseForTest("bundle_foundations"); // the bundle only, not foundation02
		activity.onBackPressed();
		// Reuses the grid reference from before going back; the tab itself stays in place while
		// only the sub-screen closes.
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		LVAGridChaptersTab bought = subScreen();
		assertEquals("Play all", text(bought, R.id.previewLabel));
		assertEquals(View.VISIBLE, find(bought, R.id.bottomButton).getVisibility());
		assertEquals("Download", text(bought, R.id.bottomButton));
		tapChapter(bought, 1);
		Intent play = started();
		assertEquals("foundation02.mp4", play.getStringExtra(LD));
		// With the bundle bought, chapter 1 plays from its entry time.
		assertEquals("720000", play.getStringExtra(IN));
	}

	@Test
	public void gridTabChaptersModeIconDownloadsAPartThenPlaysItsFile() throws Exception {
		IabHelper.recordPurchaseForTest("foundation01");
		LVAGridViewTab grid = open(1);
		grid.viewProperties.put("Preview", "GridChapters");
		GridView cells = (GridView) find(grid, R.id.gridView);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		LVAGridChaptersTab tab = subScreen();
		serve("foundation01_part2", "foundation01_part2.mp4");
		assertEquals("1|download", row(tab, 1, R.id.downloadSymbol).getTag());
		row(tab, 1, R.id.downloadSymbol).performClick(); // through MainActivity.buttonTouchHandler
		// The flag is set as soon as the click is handled, before any bytes arrive.
		assertTrue(tab.downloadInProgress());
		server.release();
		waitFor(() -> !tab.downloadInProgress());
		assertEquals(SIZE, file("foundation01_part2.mp4").length());
		assertEquals("1|playfromfile", row(tab, 1, R.id.downloadSymbol).getTag());
		row(tab, 1, R.id.downloadSymbol).performClick();
		assertEquals(file("foundation01_part2.mp4").getPath(), started().getStringExtra(LD));

		// A part with no Vimeo link downloads its own file, not the full video's
		Field videos = LVAGridChaptersTab.class.getDeclaredField("videos");
		// The chapter array is reached by reflection because the test cannot access it directly.
		videos.setAccessible(true);
		((LVAVideo[]) videos.get(tab))[0].setFilename(server.url("/foundation01_part1.mp4"));
		// The saved name comes from the last part of the URL path, foundation01_part1.mp4.
		row(tab, 0, R.id.downloadSymbol).performClick();
		waitFor(() -> !tab.downloadInProgress());
		assertEquals(SIZE, file("foundation01_part1.mp4").length());
	}
}
