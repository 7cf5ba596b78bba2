/*
 * Drives LVAWatchVideo with intents built as the tabs build them, through
 * LVATabUtilities.playVideo or by tapping Library rows, and checks the URI the VideoView gets,
 * where playback is sent, the definition picker and the error fallback. Each test begins from the
 * main screen that StartApp.launch reaches. The VideoView's own player does not run here, so
 * helpers stand in for it: preparedAt hands the activity's prepared listener a ShadowMediaPlayer
 * and returns its pending seek, failed builds a player in the error state, and attach wires the
 * controller as VideoView would. The zip test also writes a real obb file and reads an entry back
 * through the content provider.
 */
package com.brideno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAConstants;
import com.brideno.core.LVATabUtilities;
import com.brideno.masterproject.LVAWatchVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** LVAWatchVideo, its LVAMediaController and the expansion-zip provider, fed by the tabs' intents. */
@RunWith(RobolectricTestRunner.class)
public class WatchVideoTest {

	/**
	 * Prefix of the URIs built for expansion zip entries; the entry name follows it.
	 */
	static final String ZIP = "content://com.brideno.BurningHeartYoga.LVAZipUriProvider/";
	/**
	 * Prefix of the sunflow web titles; the definition and extension follow, as in hd.mp4.
	 */
	static final String SUNFLOW = "https://player.example.com/sunflow_";
	/**
	 * The main screen, reached anew before each test; helpers use it to reach tabs and
	 * preferences.
	 */
	Activity main;

	@Before
	public void start() throws Exception {
		main = StartApp.launch("yoga2026");
	}

	@Test
	public void listPlaysInOrderFromItsInTimeRestoresTheSavedPositionAndCloses() throws Exception {
		// Two comma-separated titles and an in time in milliseconds; the first title listed plays
		// first.
		LVATabUtilities.playVideo(main, "foundation02.mp4,foundation01.mp4", "90000");
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<LVAWatchVideo> controller = Robolectric.buildActivity(LVAWatchVideo.class, intent).setup();
		LVAWatchVideo player = controller.get();
		assertEquals(ZIP + "foundation02.mp4", uri(player));
		// The in time is both the view's position and the seek the prepared listener applies.
		assertEquals(90000, view(player).getCurrentPosition());
		assertEquals(90000, preparedAt(player));

		// After a seek to 42000 the activity is recreated; the same video returns at the saved
		// position, not at the in time.
		view(player).seekTo(42000);
		player = controller.recreate().get();
		assertEquals(ZIP + "foundation02.mp4", uri(player));
		assertEquals(42000, view(player).getCurrentPosition());

		// Ending the first video loads the second; ending the last one finishes the activity.
		shadowOf(view(player)).getOnCompletionListener().onCompletion(null);
		assertEquals(ZIP + "foundation01.mp4", uri(player));
		// The next video starts at 0, not at the first one's in time
		assertEquals(0, preparedAt(player));
		assertFalse(player.isFinishing());
		shadowOf(view(player)).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		// An in time not written as plain milliseconds, such as 1:30, is not applied, so playback
		// starts at 0.
		intent.putExtra(LVAConstants.EXTRA_VIDEO_IN_TIME, "1:30");
		assertEquals(0, view(play(intent)).getCurrentPosition());
	}

	@Test
	public void webTitlesFollowTheDefinitionPreferenceSaveTheFallbackAndNeedAConnection() throws Exception {
		// Row 1 of the Library list gives an intent holding HD, SD and LD web titles.
		Intent all = tapLibrary(1);
		// With HD preferred and an HD title present, the HD link plays and the preference is kept.
		prefs().edit().putString("videoDefinition", "HD").commit();
		assertEquals(SUNFLOW + "hd.mp4", uri(play(all)));
		assertEquals("HD", prefs().getString("videoDefinition", null));
		// playVideo fills a missing link with "none"
		assertEquals(SUNFLOW + "sd.mp4", uri(play(new Intent(all).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD, "none"))));
		// The fallback from a missing HD title is saved as the new preference.
		assertEquals("SD", prefs().getString("videoDefinition", null));
		// A tab that sends only the LD title (LVAGridViewTab.streamVideo)
		Intent ldOnly = new Intent(all);
		ldOnly.removeExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD);
		ldOnly.removeExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD);
		assertEquals(SUNFLOW + "ld.mp4", uri(play(ldOnly)));
		assertEquals("LD", prefs().getString("videoDefinition", null));
		// HD is preferred again, but a definition the intent lacks cannot be chosen, so LD still
		// plays.
		prefs().edit().putString("videoDefinition", "HD").commit();
		assertEquals(SUNFLOW + "ld.mp4", uri(play(ldOnly)));

		// With no active network the web title never reaches the view, and the dialog's OK
		// finishes the activity.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LVAWatchVideo player = play(all);
		assertNull(uri(player));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please check your internet connection and try again later.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle();
		assertTrue(player.isFinishing());
	}

	@Test
	public void localRawAndExpansionZipTitlesReachTheVideoViewAndTheProviderServesTheEntry() throws Exception {
		Intent embedded = tapLibrary(0);
		// The embedded row's title names the raw video that ships with the app
		assertEquals("android.resource://" + main.getPackageName() + "/raw/intro", uri(play(embedded)));
		// Any other title is an entry of the expansion zip
		LVAWatchVideo player = play(new Intent(embedded).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, "lesson.webm"));
		assertEquals(ZIP + "lesson.webm", uri(player));
		// For a zip entry the progress bar is hidden.
		assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());

		// External storage is added before the obb file is written into getObbDir.
		ShadowEnvironment.addExternalDir("sdcard");
		byte[] video = new byte[5000];
		Arrays.fill(video, (byte) 7);
		// The main obb name is built from version 1 and the package name; it is the file the
		// provider reads entries from.
		File obb = new File(main.getObbDir(), "main.1." + main.getPackageName() + ".obb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			// Another entry comes first, so serving the right bytes needs the provider to find the
			// entry by name, not take the first.
			store(zip, "other.mp4", new byte[300]);
			store(zip, "lesson.webm", video);
		}
		// The descriptor points into the obb file itself; the entry is read from its start offset
		// for its length, which works because entries are stored uncompressed.
		AssetFileDescriptor fd = main.getContentResolver().openAssetFileDescriptor(Uri.parse(uri(player)), "r");
		byte[] served = new byte[(int) fd.getLength()];
		try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
			in.getChannel().position(fd.getStartOffset());
			assertEquals(served.length, in.read(served));
		}
		assertArrayEquals(video, served);
		// An entry absent from the zip raises FileNotFoundException.
		try {
			main.getContentResolver().openAssetFileDescriptor(Uri.parse(ZIP + "missing.webm"), "r");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// As the tabs' playVideoFromFile builds it
		String file = main.getExternalFilesDir(null) + "/SunFlow.mp4";
		// A full path under the external files directory reaches the view unchanged.
		assertEquals(file, uri(play(new Intent(embedded).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, file))));
	}

	@Test
	public void controllerOffersTheDefinitionsThatExistAndSwitchesToThePickedOne() throws Exception {
		// With no preference saved, the picker offers all three definitions and selects SD.
		LVAWatchVideo player = play(twoWebTitles());
		Spinner picker = attach(player);
		assertEquals(Arrays.asList("HD", "SD", "LD"), items(picker));
		assertEquals("SD", picker.getSelectedItem());

		// Switching to HD mid-play saves HD, loads the HD link and seeks to the position held at
		// the switch, here 30000.
		view(player).seekTo(30000);
		player.mc.show();
		picker.setSelection(0);
		StartApp.idle();
		assertEquals("HD", prefs().getString("videoDefinition", null));
		assertEquals(SUNFLOW + "hd.mp4", uri(player));
		assertEquals(30000, preparedAt(player));
		// The next video does not start at the position kept for the switch
		shadowOf(view(player)).getOnCompletionListener().onCompletion(null);
		assertEquals("https://player.example.com/breath101_hd.mp4", uri(player));
		assertEquals(0, preparedAt(player));

		// With the HD title set to none only SD and LD are offered.
		Intent noHd = new Intent(tapLibrary(1)).putExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD, "none");
		LVAWatchVideo sdLd = play(noHd);
		assertEquals(Arrays.asList("SD", "LD"), items(attach(sdLd)));
		// The full-screen button gives the video the whole screen and keeps its position
		view(sdLd).seekTo(12000);
		// Clicks every ImageButton among the controller's children; the checks below show the
		// full-screen result.
		for (int i = 0; i < sdLd.mc.getChildCount(); i++) {
			if (sdLd.mc.getChildAt(i) instanceof ImageButton) sdLd.mc.getChildAt(i).performClick();
		}
		// The video's parent is now the window's content frame.
		assertEquals(android.R.id.content, ((View) view(sdLd).getParent()).getId());
		assertEquals(12000, view(sdLd).getCurrentPosition());
	}

	@Test
	public void playbackErrorInSdOrHdSaysSoAndDropsToLd() throws Exception {
		prefs().edit().putString("videoDefinition", "HD").commit();
		Intent two = twoWebTitles();
		LVAWatchVideo player = play(two);
		// Ending sunflow moves to breath101's HD link, so the error below concerns the second
		// video, whose LD link is used.
		shadowOf(view(player)).getOnCompletionListener().onCompletion(null);
		Spinner picker = attach(player);
		String ld = "https://player.example.com/breath101_ld.mp4";
		assertEquals("https://player.example.com/breath101_hd.mp4", uri(player));

		// The failing player knows only the LD link, so setting any other source on it fails.
		MediaPlayer mp = failed(ld);
		// Returning true tells VideoView the error was handled.
		assertTrue(shadowOf(view(player)).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error playing HD version", shadowOf(dialog).getTitle().toString());
		// The negative button takes the LD fallback: preference and picker become LD, and the same
		// player gets the LD link and reaches STARTED, which the ASSERT behaviour allows only once
		// it has left the error state.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartApp.idle();
		assertEquals("LD", prefs().getString("videoDefinition", null));
		assertEquals("LD", picker.getSelectedItem());
		assertEquals(DataSource.toDataSource(main, Uri.parse(ld)), shadowOf(mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());

		prefs().edit().putString("videoDefinition", "SD").commit();
		player = play(two);
		attach(player);
		// With SD preferred the dialog names SD, so its title follows the definition in use.
		shadowOf(view(player)).getOnErrorListener().onError(failed(SUNFLOW + "ld.mp4"), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Error playing SD version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Selects the Library tab, index 4, clicks a row of its list, found by view id, and returns
	 * the intent the click started.
	 */
	Intent tapLibrary(int position) {
		main.getActionBar().setSelectedNavigationItem(4);
		StartApp.idle();
		ListView list = main.findViewById(999999987);
		// A null view still makes the list call its item click listener for that position and id.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		StartApp.idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * An intent for two web titles starting at 0; sunflow plays first.
	 */
	Intent twoWebTitles() {
		LVATabUtilities.playVideo(main, "sunflow.mp4,breath101.mp4", "0");
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Builds, creates and resumes a new LVAWatchVideo for the intent; each call gives a separate
	 * activity.
	 */
	static LVAWatchVideo play(Intent intent) {
		return Robolectric.buildActivity(LVAWatchVideo.class, intent).setup().get();
	}

	static VideoView view(Activity player) {
		return player.findViewById(R.id.videoview);
	}

	/**
	 * The URI last given to the VideoView, or null if none was.
	 */
	static String uri(Activity player) {
		return shadowOf(view(player)).getVideoURIString();
	}

	/**
	 * The default preferences, where videoDefinition is kept; the activities under test read and
	 * write the same ones.
	 */
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(main);
	}

	/** Hands the activity's listener a prepared player, as VideoView does; gives where it was sent. */
	static int preparedAt(Activity player) throws Exception {
		MediaPlayer mp = new MediaPlayer();
		// The source must be made known first, or the shadow player cannot be given it and
		// prepared.
		mp.setDataSource(player, known(player, uri(player)));
		mp.prepare();
		shadowOf(view(player)).getOnPreparedListener().onPrepared(mp);
		// The listener seeks the prepared player, and the pending seek shows where without
		// playback running.
		return shadowOf(mp).getPendingSeek();
	}

	/** A player in the error state, as VideoView hands it to onError; the LD title can play. */
	MediaPlayer failed(String ld) {
		// Registers the LD link so a later setDataSource of it on this player can succeed.
		known(main, ld);
		MediaPlayer mp = new MediaPlayer();
		shadowOf(mp).setState(ShadowMediaPlayer.State.ERROR);
		// As a device's player: no new source while in the error state
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		return mp;
	}

	/** The source, made known to the stand-in player (an hour long). */
	static Uri known(Context context, String source) {
		// Media info of 3600000 ms duration with no preparation delay; without an entry
		// ShadowMediaPlayer rejects the source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(source)), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		return Uri.parse(source);
	}

	/** What VideoView does with its controller when it opens a source (its player is not run here). */
	static Spinner attach(LVAWatchVideo player) {
		// Gives the controller the view and an anchor, then returns its first Spinner child, the
		// definition picker, or null when it has none.
		player.mc.setMediaPlayer(view(player));
		player.mc.setAnchorView((View) view(player).getParent());
		for (int i = 0; i < player.mc.getChildCount(); i++) {
			if (player.mc.getChildAt(i) instanceof Spinner) {
				return (Spinner) player.mc.getChildAt(i);
			}
		}
		return null;
	}

	static List<Object> items(Spinner picker) {
		// Collects the picker's items in display order, for comparison with a list.
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < picker.getCount(); i++) {
			items.add(picker.getItemAtPosition(i));
		}
		return items;
	}

	static void store(ZipOutputStream zip, String name, byte[] data) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		// A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
		// refuses it; the data is then written uncompressed.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}
}
