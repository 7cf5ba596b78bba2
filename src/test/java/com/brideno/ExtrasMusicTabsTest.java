/*
 * Exercises the Extras, music list and music grid tabs of the launched app under Robolectric, plus
 * a check that four list tabs survive being rebuilt from saved state. Each page call relaunches
 * the app and selects a tab, tap clicks a row and returns the buttons of its highlight, and
 * waitFor polls while idling the looper for work done off the main thread. Downloads go to a
 * LocalVideoServer whose body the tests control, so progress can be caught midway and completion
 * follows release. Player statics are cleared before each test and every media source is given a
 * duration so tracks can prepare.
 */
package com.brideno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAExtrasTab;
import com.brideno.core.LVAListViewTab;
import com.brideno.core.LVAMusicGridTab;
import com.brideno.core.LVAMusicListTab;
import com.brideno.core.LVAPuchasePreviewScreen;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtrasMusicTabsTest {

	/**
	 * Tab positions for page, and view ids searched with findViewById: LIST_VIEW for the Extras
	 * list and OVERLAY for the highlight a tapped row gains.
	 */
	static final int EXTRAS = 7, MUSIC_LIST = 8, MUSIC_GRID = 9, LIST_VIEW = 999999987, OVERLAY = 999999985;
	final byte[] body = new byte[8192];
	final LocalVideoServer server = new LocalVideoServer(body, "/behindthescenes.webm");
	Activity activity;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps app statics between tests: start the players afresh.
		LVAMusicListTab.player = null;
		LVAMusicListTab.trackCurrentlyPlaying = null;
		LVAMusicGridTab.player = null;
		LVAMusicGridTab.trackCurrentlyPlaying = null;
		// Every source reports a 3600000 ms duration with no preparation delay, so a track
		// prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
		// Clears the purchase recorded by the bought-video test.
		IabHelper.clearPurchasesForTest();
	}

	@Test
	public void extrasPageListsItsVideosAndATapTogglesTheRowsButtons() throws Exception {
		AbsListView list = extrasList();
		assertEquals("EXTRAS", text(((ViewGroup) list.getParent()).getChildAt(0)));
		assertEquals("Behind the Scenes", label(list, 0));
		assertEquals("Little Wonder Extended", label(list, 1));

		ViewGroup buttons = tap(list, 0);
		// The highlight's buttons are ordered play, download, share; the tests address them by
		// these indexes.
		assertEquals(R.drawable.ic_action_play_no_transparency, background(buttons.getChildAt(0)));
		assertEquals(R.drawable.ic_action_download_no_transparency, background(buttons.getChildAt(1)));
		assertEquals(R.drawable.ic_action_forward_no_transparency, background(buttons.getChildAt(2)));
		tap(list, 0);
		assertNull(row(list, 0).findViewById(OVERLAY));
	}

	@Test
	public void unboughtInAppVideoOffersOnlyPurchaseWhichOpensThePreviewScreen() throws Exception {
		AbsListView list = extrasList();
		ViewGroup buttons = tap(list, 1);
		// An in-app video not yet bought gets a single Purchase button instead of the play,
		// download and share set.
		assertEquals(1, buttons.getChildCount());
		assertEquals("Purchase", text(buttons.getChildAt(0)));

		buttons.getChildAt(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LVAPuchasePreviewScreen.class.getName(), intent.getComponent().getClassName());
		assertEquals("littlewonder", intent.getStringExtra("com.brideno.EXTRA_PRODUCT_ID"));
	}

	@Test
	public void boughtInAppVideoOffersStreamOfItsVimeoLinks() throws Exception {
		IabHelper.recordPurchaseForTest("littlewonder");
		AbsListView list = extrasList();
		tap(list, 1).getChildAt(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
		// A bought video streams: the title extra is the littlewonder_extended entry of vimeoLD.
		assertEquals(LVATabUtilities.vimeoLD.get("littlewonder_extended"), intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD"));
	}

	@Test
	public void downloadShowsProgressOnTheRowSavesTheFileThenPlaysItFromTheFile() throws Exception {
		AbsListView list = extrasList();
		ViewGroup buttons = startDownload(list);
		// Progress stops at 50 while the server holds the rest back, which lets the test inspect
		// the row mid-download.
		waitFor(() -> ((ProgressBar) row(list, 0).findViewById(R.id.progressBar)).getProgress() == 50);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.progressViewLayout).getVisibility());
		assertEquals("Downloading...", text(row(list, 0).findViewById(R.id.downloadingLabel)));

		buttons.getChildAt(1).performClick(); // a second download while one runs is queued with a notice
		assertEquals("This download will start once your other downloads are complete.", message(ShadowAlertDialog.getLatestAlertDialog()));
		server.release();
		// Release lets the first download finish; the wait ends at the second toast, the latest of
		// which announces completion.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		File file = downloaded();
		// The saved file must match the served body's byte count, so the whole transfer was
		// written.
		assertEquals(body.length, file.length());

		buttons = overlay(list, 0); // the row stays highlighted and now offers play and delete
		assertEquals(R.drawable.ic_action_discard_no_transparency, background(buttons.getChildAt(1)));
		buttons.getChildAt(0).performClick();
		// Once downloaded, play hands over the local file path instead of a stream link.
		assertEquals(file.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD"));
	}

	@Test
	public void deleteAsksAndOnlyYesDeletesTheFile() throws Exception {
		AbsListView list = extrasList();
		// Released before the download starts, so it completes at once and a single toast marks
		// it.
		server.release();
		startDownload(list);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		File file = downloaded();

		overlay(list, 0).getChildAt(1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you would like to delete this video?", message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Cancel
		StartApp.idle();
		assertTrue(file.exists());

		overlay(list, 0).getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Yes
		StartApp.idle();
		assertFalse(file.exists());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Video has been deleted!", message(done));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle();
		// After the confirmation is dismissed, the row's second button offers download again.
		assertEquals(R.drawable.ic_action_download_no_transparency, background(overlay(list, 0).getChildAt(1)));
	}

	@Test
	public void failedDownloadSavesNothingAndStillOffersDownload() throws Exception {
		AbsListView list = extrasList();
		// A path the server was not set up with, so the download is expected to fail.
		videos()[0].setFilename(local("missing.mp4"));
		ViewGroup buttons = tap(list, 0);
		View before = row(list, 0);
		buttons.getChildAt(1).performClick();
		// A failure shows no toast, so the wait keys on the list rebuilding its rows: a new view
		// object at position 0.
		waitFor(() -> row(list, 0) != before); // the finished task redraws the list
		assertEquals(0, ShadowToast.shownToastCount());
		// Nothing may be left in the external files folder, not even a partial file.
		assertEquals(0, activity.getExternalFilesDir(null).list().length);
		assertEquals(R.drawable.ic_action_download_no_transparency, background(overlay(list, 0).getChildAt(1)));
	}

	@Test
	public void shareOffersTheTabsMessageAndLink() throws Exception {
		AbsListView list = extrasList();
		tap(list, 0).getChildAt(2).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Practise yoga wherever you are with Sample Yoga Course https://example.com/extras",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void musicListPlaysSwitchesAndStopsTracksFromAssets() throws Exception {
		checkMusic(MUSIC_LIST, () -> LVAMusicListTab.player, () -> LVAMusicListTab.trackCurrentlyPlaying);
	}

	@Test
	public void musicGridPlaysSwitchesAndStopsTracksFromAssets() throws Exception {
		// Both music tabs keep their player and current track in static fields; the suppliers read
		// them fresh after every tap.
		checkMusic(MUSIC_GRID, () -> LVAMusicGridTab.player, () -> LVAMusicGridTab.trackCurrentlyPlaying);
		// A turn to landscape delivered to the activity gives the grid two columns
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		StartApp.idle();
		assertEquals(2, ((GridView) activity.findViewById(999999986)).getNumColumns());
	}

	@Test
	public void listTabsRebuiltFromSavedStateStillShowTheirRows() throws Exception {
		activity = StartApp.launch("yoga2026");
		// The library tab is given position 4 through setTabPosition; the other three are built
		// with their no-argument constructors.
		LVAListViewTab library = new LVAListViewTab();
		library.setTabPosition(4);
		for (Fragment tab : new Fragment[] { new LVAExtrasTab(), new LVAMusicListTab(), new LVAMusicGridTab(), library }) {
			ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
			host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "tab").commit();
			StartApp.idle();
			Bundle state = new Bundle(); // as the system keeps it when it ends the process
			host.saveInstanceState(state);
			// The second activity is set up from the saved bundle, so its fragment manager
			// recreates the tab from its class and restores it under the same tag.
			host = Robolectric.buildActivity(FragmentActivity.class).setup(state);
			StartApp.idle();
			View page = host.get().getSupportFragmentManager().findFragmentByTag("tab").getView();
			// The Extras and library tabs expose LIST_VIEW; the music tabs keep their list as the
			// second child of the column inside 999991000.
			AbsListView list = page.findViewById(LIST_VIEW) != null ? (AbsListView) page.findViewById(LIST_VIEW)
					: (AbsListView) ((ViewGroup) ((ViewGroup) page.findViewById(999991000)).getChildAt(0)).getChildAt(1);
			// More than one row shows the data was reloaded, not just an empty adapter attached.
			assertTrue(tab.getClass().getSimpleName(), list.getAdapter() != null && list.getAdapter().getCount() > 1);
		}
	}

	void checkMusic(int tab, Supplier<MediaPlayer> player, Supplier<String> track) throws Exception {
		ViewGroup column = (ViewGroup) ((ViewGroup) page(tab).findViewById(999991000)).getChildAt(0);
		assertEquals("MUSIC", text(column.getChildAt(0)));
		AbsListView list = (AbsListView) column.getChildAt(1);
		assertEquals("Calm Tone", label(list, 0));
		assertEquals("Bright Tone", label(list, 1));

		// Tapping an idle row starts its track, tapping another switches to it and moves the
		// playing icon, and tapping the playing row stops it.
		tap(list, 0);
		assertTrue(player.get().isPlaying());
		assertEquals("calm_tone.wav", track.get());
		assertEquals(View.VISIBLE, icon(list, 0));
		tap(list, 1);
		assertTrue(player.get().isPlaying());
		assertEquals("bright_tone.wav", track.get());
		assertEquals(View.GONE, icon(list, 0));
		assertEquals(View.VISIBLE, icon(list, 1));
		tap(list, 1);
		assertFalse(player.get().isPlaying());
		assertEquals(View.GONE, icon(list, 1));
		tap(list, 0); // a stopped player starts again
		assertTrue(player.get().isPlaying());
		assertEquals(View.VISIBLE, icon(list, 0));
	}

	/**
	 * Relaunches the app on every call, so each call starts from a fresh activity.
	 */
	View page(int tab) throws Exception {
		activity = StartApp.launch("yoga2026");
		activity.getActionBar().setSelectedNavigationItem(tab);
		StartApp.idle();
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:33833285:" + tab).getView();
	}

	AbsListView extrasList() throws Exception {
		return (AbsListView) page(EXTRAS).findViewById(LIST_VIEW);
	}

	ViewGroup startDownload(AbsListView list) throws Exception {
		videos()[0].setFilename(local("behindthescenes.mp4"));
		ViewGroup buttons = tap(list, 0);
		buttons.getChildAt(1).performClick();
		return buttons;
	}

	String local(String file) {
		return server.url("/" + file);
	}

	/**
	 * Reads LVAExtrasTab's private static videos array through reflection; since get returns the
	 * array itself, setting a filename here changes what the tab downloads.
	 */
	static LVAVideo[] videos() throws Exception {
		Field videos = LVAExtrasTab.class.getDeclaredField("videos");
		videos.setAccessible(true);
		return (LVAVideo[]) videos.get(null);
	}

	File downloaded() {
		return new File(activity.getExternalFilesDir(null), "behindthescenes.mp4");
	}

	/**
	 * Converts an adapter position to a child index, e.g. position 3 with first visible 2 is child
	 * 1; null for rows off screen.
	 */
	static View row(AbsListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String label(AbsListView list, int position) {
		return text(row(list, position).findViewById(R.id.musicLabel));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Identifies a drawable by the resource it was inflated from, which Robolectric records.
	 */
	static int background(View button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	static int icon(AbsListView list, int position) {
		return row(list, position).findViewById(R.id.playingIcon).getVisibility();
	}

	/** Taps a row; returns the buttons of the highlight it then shows, or null. */
	static ViewGroup tap(AbsListView list, int position) {
		// Position doubles as the item id; idle then lets the tab's click handling redraw the row.
		list.performItemClick(row(list, position), position, position);
		StartApp.idle();
		return row(list, position).findViewById(OVERLAY) == null ? null : overlay(list, position);
	}

	static ViewGroup overlay(AbsListView list, int position) {
		return (ViewGroup) ((ViewGroup) row(list, position).findViewById(OVERLAY)).getChildAt(0);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 s, idling the looper each time so posted results
		// arrive; the final assertion fails the test on timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			StartApp.idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
