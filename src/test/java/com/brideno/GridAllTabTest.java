/*
 * Drives the Store tab through Robolectric by launching the app, selecting tab 2 and clicking row
 * buttons at fixed grid positions, then checking the dialogs, started intents, toasts and row
 * labels that result. Purchases are recorded through IabHelper test hooks before the click that
 * needs them, and cleared after every test. Download tests point the shared
 * LVATabUtilities.vimeoLD entry for "lowback" at a LocalVideoServer and restore it in tearDown.
 * The download tests follow the order serve, click, release, then waitForDownloads, because the
 * server holds the transfer until released.
 */
package com.brideno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Store tab (LVAGridAllTab, tab 2): each row button from the app's start. Rows as in raw/tab2data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class GridAllTabTest {

	/**
	 * Grid positions of the Store rows the tests click; position 2 is not used here.
	 */
	static final int OPEN_CHAPTERS = 0, OPEN_LIST = 1, LOW_BACK = 3, FOUNDATION1 = 4, FOUNDATION2 = 5, ALL_FOUNDATIONS = 6;
	/**
	 * 16 characters repeated 1024 times gives 16,384 bytes, so the byte-for-byte file check covers
	 * a multi-chunk transfer.
	 */
	static final byte[] VIDEO = "0123456789abcdef".repeat(1024).getBytes();
	Activity activity;
	LVAGridAllTab tab;
	LocalVideoServer server;
	String lowBackLD;

	/**
	 * Purchases and the vimeoLD map are static, so they outlive a test unless reset here; the link
	 * is restored only when serve ran and saved it.
	 */
	@After
	public void tearDown() {
		IabHelper.clearPurchasesForTest();
		if (server != null) {
			server.stop();
			// Puts back the link that serve replaced, so later tests stream from the default
			// "lowback" address again.
			LVATabUtilities.vimeoLD.put("lowback", lowBackLD);
		}
	}

	void openStore() throws Exception {
		// Each test starts a fresh app, so no fragment or dialog from an earlier test is reused.
		activity = StartApp.launch("yoga2026");
		activity.getActionBar().setSelectedNavigationItem(2);
		// Idling runs the pending tab-switch work so the Store fragment exists before the lookup
		// below.
		StartApp.idle();
		// Pager fragments are tagged with the pager's id and the page position; the trailing 2
		// selects the Store page.
		tab = (LVAGridAllTab) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:2");
	}

	/**
	 * A GridView holds only its laid-out rows as children, so the adapter position is shifted by
	 * the first visible one; for example, position 4 with row 0 on top is child 4.
	 */
	static View row(Fragment fragment, int position) {
		GridView grid = fragment.getView().findViewById(R.id.gridView);
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	Button left(int position) {
		return row(tab, position).findViewById(R.id.leftButton);
	}

	Button right(int position) {
		return row(tab, position).findViewById(R.id.rightButton);
	}

	/** The row's buttons as "left/right", an empty left when it is hidden. */
	String buttons(int position) {
		// Produces labels such as "Preview/Purchase", or "/Preview" when the left button is
		// hidden.
		return (left(position).getVisibility() == View.VISIBLE ? left(position).getText() : "") + "/" + right(position).getText();
	}

	static void click(View view) {
		view.performClick();
		// Idling after the click lets the handlers' posted work, such as showing a dialog, finish
		// before the test asserts.
		StartApp.idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	String startedVideo() {
		// Takes the next queued activity start and checks it is the video player before reading
		// the title extra that holds the file or link to play.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD);
	}

	File lowBackFile() {
		// Downloads are written under the app's external files directory as lowback.mp4, which the
		// play and delete tests check.
		return new File(activity.getExternalFilesDir(null), "lowback.mp4");
	}

	/** Serves VIDEO (status 404 when asked), holding after half until release; Low Back Care's LD link points at it. */
	void serve(int status) throws Exception {
		// Any status other than 200 builds the server without the /lowback.mp4 path, so requests
		// for it fail, which the 404 test sees as HTTP 404.
		server = status == 200 ? new LocalVideoServer(VIDEO, "/lowback.mp4") : new LocalVideoServer(VIDEO);
		// Map.put returns the previous link, kept so tearDown can restore it.
		lowBackLD = LVATabUtilities.vimeoLD.put("lowback", server.url("/lowback.mp4"));
	}

	static void waitForDownloads() throws Exception {
		// Polls at most 500 times, about five seconds, idling each time so the main-thread updates
		// of the download run.
		for (int i = 0; i < 500 && LVAGridAllTab.downloadInProgress(); i++) {
			Thread.sleep(10);
			StartApp.idle();
		}
		assertFalse(LVAGridAllTab.downloadInProgress());
	}

	void download() throws Exception {
		serve(200);
		// Releasing before the click lets the whole file go through without a pause at half.
		server.release();
		click(right(LOW_BACK));
		waitForDownloads();
	}

	@Test
	public void previewShowsDetailsWithPlayPreviewElsePlaysAtOnce() throws Exception {
		openStore();
		click(left(FOUNDATION1));
		AlertDialog details = dialog();
		assertEquals("Details", shadowOf(details).getTitle());
		// The negative button of the Details dialog is the one that plays the preview.
		click(details.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("foundation01_preview.mp4", startedVideo());

		// A missing UnformattedDescription reads "blank": too short to show, so the preview plays at once
		tab.videos[FOUNDATION1].setUnformattedDescription("blank");
		click(left(FOUNDATION1));
		// The latest dialog is still the earlier one, proving no new Details dialog was shown.
		assertSame(details, dialog());
		assertEquals("foundation01_preview.mp4", startedVideo());
	}

	@Test
	public void detailsShowsTheDescription() throws Exception {
		openStore();
		click(left(FOUNDATION2));
		AlertDialog details = dialog();
		assertEquals("Details", shadowOf(details).getTitle());
		// The description is shown as HTML in the dialog's WebView, so the test reads the data
		// passed to loadDataWithBaseURL.
		String html = shadowOf((WebView) shadowOf(details).getView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("color:white\">Balance and core, 25 minutes."));
	}

	@Test
	public void purchaseOffersTheVideoAndItsBundleAndUnpaidChangesNothing() throws Exception {
		openStore();
		click(right(FOUNDATION1));
		AlertDialog alert = dialog();
		assertEquals("Which video would you like to purchase?", shadowOf(alert).getTitle());
		LinearLayout offers = shadowOf(alert).getView().findViewById(R.id.purchaseBundleButtonLayout);
		// Four children are two Buy buttons, each with a divider: child 0 buys the video alone and
		// child 2 buys its bundle.
		assertEquals(4, offers.getChildCount());
		assertEquals("Buy ", ((Button) offers.getChildAt(0)).getText());
		assertEquals("Buy 'All Foundations' for ", ((Button) offers.getChildAt(2)).getText());

		// With no purchase recorded, buying the bundle closes the alert without a success dialog
		// and leaves both rows unchanged.
		click(offers.getChildAt(2));
		assertFalse(alert.isShowing());
		assertSame(alert, dialog());
		assertEquals("Preview/Purchase", buttons(FOUNDATION1));
		assertEquals("Details/Purchase", buttons(FOUNDATION2));
	}

	@Test
	public void recordedPurchaseOfTheVideoMarksThatVideoOnly() throws Exception {
		openStore();
		// Recording the purchase first makes the Buy click below end in success.
		IabHelper.recordPurchaseForTest("foundation02");
		click(right(FOUNDATION2));
		// Child 0 is the single-video offer, so only Foundation 2 should become playable.
		click(((LinearLayout) shadowOf(dialog()).getView().findViewById(R.id.purchaseBundleButtonLayout)).getChildAt(0));
		AlertDialog success = dialog();
		assertEquals("Purchase successful!", shadowOf(success).getTitle());
		click(success.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Play/Download", buttons(FOUNDATION2));
		assertEquals("Preview/Purchase", buttons(FOUNDATION1));
	}

	@Test
	public void recordedBundlePurchaseGoesStraightToTheFlowAndMarksItsVideos() throws Exception {
		openStore();
		IabHelper.recordPurchaseForTest("bundle_foundations");
		// A bundle row skips the offer dialog and goes straight to the purchase flow.
		click(right(ALL_FOUNDATIONS));
		AlertDialog success = dialog();
		assertEquals("Purchase successful!", shadowOf(success).getTitle());
		click(success.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Play/Download", buttons(FOUNDATION1));
		assertEquals("Play/Download", buttons(FOUNDATION2));
		// The bundle row keeps Preview on the right and hides its left button.
		assertEquals("/Preview", buttons(ALL_FOUNDATIONS));
	}

	@Test
	public void purchaseRecordedBeforeStartMarksRowsFromTheInventory() throws Exception {
		// Recorded before launch, so the row state must come from the inventory read at start, not
		// from a purchase click.
		IabHelper.recordPurchaseForTest("foundation01");
		openStore();
		assertEquals("Play/Download", buttons(FOUNDATION1));
		assertEquals("Details/Purchase", buttons(FOUNDATION2));
	}

	@Test
	public void playStreamsUntilDownloadedThenPlaysTheFile() throws Exception {
		openStore();
		click(left(LOW_BACK));
		// Before any download the player gets the stream link.
		assertEquals("https://player.example.com/lowback_ld.mp4", startedVideo());
		download();
		click(left(LOW_BACK));
		// Once the file exists, the player gets its local path instead of the link.
		assertEquals(lowBackFile().getPath(), startedVideo());
	}

	@Test
	public void downloadSavesTheFileBehindAProgressOverlay() throws Exception {
		openStore();
		serve(200);
		click(right(LOW_BACK));
		View overlay = row(tab, LOW_BACK).findViewById(R.id.progressViewLayout);
		ProgressBar bar = overlay.findViewById(R.id.progressBar);
		// The server stops at half the bytes until released, so the bar settles at 50.
		for (int i = 0; i < 500 && bar.getProgress() < 50; i++) {
			Thread.sleep(10);
			StartApp.idle();
		}
		assertEquals(50, bar.getProgress());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Downloading...", ((TextView) overlay.findViewById(R.id.downloadingLabel)).getText());
		// The second click comes while the first transfer is still held.
		click(right(LOW_BACK)); // a second download waits for the first
		assertEquals("Another download is currently in progress!", shadowOf(dialog()).getTitle());
		// Releasing lets the held transfer finish so the saved file can be compared.
		server.release();
		waitForDownloads();
		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		assertTrue(Arrays.equals(VIDEO, Files.readAllBytes(lowBackFile().toPath())));
		// The overlay is looked up again from the current row after completion.
		assertEquals(View.GONE, row(tab, LOW_BACK).findViewById(R.id.progressViewLayout).getVisibility());
		assertEquals("Play/Delete", buttons(LOW_BACK));
	}

	@Test
	public void failedDownloadSaysWhyAndStillOffersDownload() throws Exception {
		openStore();
		serve(404);
		click(right(LOW_BACK));
		waitForDownloads();
		// The toast carries the HTTP status line of the failed request.
		assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		assertFalse(lowBackFile().exists());
		assertEquals("Play/Download", buttons(LOW_BACK));
	}

	@Test
	public void deleteAsksThenDeletesAndOffersDownloadAgain() throws Exception {
		openStore();
		download();
		click(right(LOW_BACK));
		AlertDialog ask = dialog();
		assertEquals("Are you sure?", shadowOf(ask).getTitle());
		// The positive button of "Are you sure?" keeps the file; the negative one, clicked below,
		// deletes it.
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(lowBackFile().exists());
		click(right(LOW_BACK));
		click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(lowBackFile().exists());
		assertEquals("Play/Download", buttons(LOW_BACK));
	}

	@Test
	public void openChapterListShowsTheChaptersScreen() throws Exception {
		openStore();
		click(right(OPEN_CHAPTERS));
		// Sub-screens opened from a row are added under the fragment tag "Preview".
		Fragment opened = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Preview");
		assertEquals(LVAGridChaptersTab.class, opened.getClass());
		List<String> texts = new ArrayList<String>();
		collectTexts(opened.getView(), texts);
		// Chapter names can sit anywhere in the sub-screen, so every TextView in the tree is
		// gathered.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sun Salutation", "Standing Flow", "Twists", "Rest")));
	}

	@Test
	public void openListViewShowsItsSubList() throws Exception {
		openStore();
		click(right(OPEN_LIST));
		Fragment opened = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Preview");
		// A list row opens another LVAGridAllTab holding the sub-list's rows.
		assertEquals(LVAGridAllTab.class, opened.getClass());
		assertEquals("Little Wonder", ((TextView) row(opened, 0).findViewById(R.id.label)).getText());
		assertEquals("Evening Breath", ((TextView) row(opened, 1).findViewById(R.id.label)).getText());
		// its buttons act on its own rows
		click(row(opened, 0).findViewById(R.id.leftButton));
		String html = shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("A short class for small spaces."));
	}

	/**
	 * Depth-first walk that adds the text of every TextView, Buttons included since they extend
	 * TextView, in layout order.
	 */
	static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
