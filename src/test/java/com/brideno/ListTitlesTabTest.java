/*
 * Exercises the Library tab, navigation item 4, row by row from app start under Robolectric. It
 * checks each row's label, icon and sublabel by type, bonus unlocks kept in default shared
 * preferences, the upgrade dialog on the locked row, the purchase preview of the in-app row,
 * streaming, and downloads against a LocalVideoServer. The tab runs its downloads as AsyncTasks in
 * a static downloadTasks list, which the test reads by reflection to wait for them and clears in
 * tearDown. comeBack pauses and resumes the activity so the tab re-reads its bonus and purchase
 * state. Rows are scrolled into view before use, because the ListView holds only the visible
 * children.
 */
package com.brideno;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAListViewTab;
import com.brideno.core.LVAPuchasePreviewScreen;
import com.brideno.core.LVAVideo;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.LVAWatchVideo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** The Library tab (tab 4, ListTitles = LVAListViewTab) from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ListTitlesTabTest {

	/**
	 * The body is 20000 zero bytes. Its length is what the download tests compare the saved file
	 * against.
	 */
	static final byte[] VIDEO = new byte[20000];
	/**
	 * This is the row's status image. Tests both read its drawable and click it to start a
	 * download.
	 */
	static final int ICON = R.id.downloadSymbol;
	/**
	 * Drawable resource ids, compared against the resource each icon was created from.
	 */
	static final int PLAY = R.drawable.ic_action_play, DOWNLOAD = R.drawable.ic_action_download;
	/**
	 * The suffix LD, SD or HD picks which definition's URL a player intent carries.
	 */
	static final String TITLE = "com.brideno.EXTRA_VIDEO_TITLE_";
	LocalVideoServer server;
	Activity activity;
	ListView list;

	@After
	public void tearDown() throws Exception {
		// The server is released first so that any held download can finish. Only then can the
		// wait below succeed.
		if (server != null) {
			server.release();
		}
		waitFor(ListTitlesTabTest::downloadsFinished);
		// The static list is cleared so the next test's downloadsFinished sees only its own tasks.
		ListTitlesTabTest.<List<?>>field(null, "downloadTasks").clear();
		if (server != null) {
			server.stop();
		}
		IabHelper.clearPurchasesForTest();
	}

	@Test
	public void rowsShowThumbnailNameAndIconByType() throws Exception {
		open();
		String[] names = {"Welcome Class", "Sun Flow", "Low Back Care", "Little Wonder", "Review Bonus", "Email Bonus", "Share Bonus"};
		int[] icons = {PLAY, DOWNLOAD, R.drawable.lock_filled_50, R.drawable.lock_filled_50,
				R.drawable.ic_action_important, R.drawable.ic_action_email, R.drawable.ic_action_good};
		String[] sublabels = {null, null, null, "   Little Wonder",
				"5 STAR REVIEW BONUS", "EMAIL SIGN-UP BONUS", "FACEBOOK SHARE BONUS"};
		// The extra item is the footer row that deletes downloads.
		assertEquals(names.length + 1, list.getCount());
		for (int i = 0; i < names.length; i++) {
			View row = row(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.label)).getText().toString());
			assertEquals(names[i], icons[i], icon(row));
			TextView sublabel = row.findViewById(R.id.sublabel);
			assertEquals(names[i], sublabels[i] == null ? View.GONE : View.VISIBLE, sublabel.getVisibility());
			if (sublabels[i] != null) {
				assertEquals(sublabels[i], sublabel.getText().toString());
				// Only the bonus rows, from position 4 on, show their sublabel in yellow. The
				// in-app row's sublabel uses another color and is italic.
				assertEquals(i >= 4, sublabel.getCurrentTextColor() == Color.parseColor("#FFE500"));
			}
			ImageView logo = row.findViewById(R.id.logo);
			// Thumbnails load in the background, so each logo is waited for before being checked.
			waitFor(() -> logo.getDrawable() != null);
			assertNotNull(names[i], logo.getDrawable());
		}
		assertEquals(Typeface.ITALIC, ((TextView) row(3).findViewById(R.id.sublabel)).getTypeface().getStyle());
	}

	@Test
	public void bonusRowsAskThenUnlockAndOfferPlayOrDownload() throws Exception {
		open();
		// Each case holds the row position, the preference key, the name, the expected intent
		// action, text the target must contain, and the file stem of the unlocked video.
		String[][] cases = {
				{"4", "fiveStarBonus", "Review Bonus", Intent.ACTION_VIEW, "market://details?id=com.brideno.BurningHeartYoga", "bonus_review"},
				{"5", "emailSignUpBonus", "Email Bonus", Intent.ACTION_VIEW, "https://example.com/newsletter", "bonus_email"},
				{"6", "facebookShareBonus", "Share Bonus", Intent.ACTION_CHOOSER, "https://example.com/", "bonus_share"}};
		for (String[] c : cases) {
			int position = Integer.parseInt(c[0]);
			tap(position);
			// Later closes the dialog without starting anything or unlocking the bonus.
			assertEquals(c[2], "Later", press(BUTTON_NEGATIVE));
			assertNull(c[2] + " Later starts nothing", next());
			assertEquals("locked", bonus(c[1]));

			tap(position);
			// The positive button unlocks the bonus in preferences and opens the related page.
			press(BUTTON_POSITIVE);
			assertFalse(c[2], "locked".equals(bonus(c[1])));
			Intent asked = next();
			assertEquals(c[3], asked.getAction());
			// The share case wraps its intent in a chooser, so its link is read from the inner
			// intent's EXTRA_TEXT.
			String target = c[3].equals(Intent.ACTION_VIEW) ? asked.getDataString()
					: ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(c[2] + ": " + target, target.contains(c[4]));
		}
		// Back from the store, the sign-up page or the share: the rows offer the video
		comeBack();
		// After coming back, each unlocked row shows the download icon with its sublabel hidden,
		// and a tap streams the SD URL.
		for (String[] c : cases) {
			View row = row(Integer.parseInt(c[0]));
			assertEquals(c[2], DOWNLOAD, icon(row));
			assertEquals(View.GONE, row.findViewById(R.id.sublabel).getVisibility());
			tap(Integer.parseInt(c[0]));
			assertEquals("https://player.example.com/" + c[5] + "_sd.mp4", next().getStringExtra(TITLE + "SD"));
		}
	}

	@Test
	public void lockedRowOffersUpgradeThatOpensPremiumApp() throws Exception {
		open();
		tap(2);
		// On the locked row the negative button reads "Upgrade now" and opens the store page of
		// the other app.
		assertEquals("Upgrade now", press(BUTTON_NEGATIVE));
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.premium", store.getDataString());

		// Clicking the icon brings up the same dialog as tapping the row. Here its positive button
		// is Later.
		row(2).findViewById(ICON).performClick();
		press(BUTTON_POSITIVE);
		assertNull("Later starts nothing", next());
	}

	@Test
	public void inAppRowOpensPurchasePreviewUntilBought() throws Exception {
		open();
		// Row 3 is the in-app row. It opens the purchase preview with its product id and the tab
		// number as strings.
		tap(3);
		Intent preview = next();
		assertEquals(LVAPuchasePreviewScreen.class.getName(), preview.getComponent().getClassName());
		assertEquals("littlewonder", preview.getStringExtra("com.brideno.EXTRA_PRODUCT_ID"));
		assertEquals("4", preview.getStringExtra("com.brideno.EXTRA_TAB"));
		// Starting and following the intent checks that it really resolves to the purchase preview
		// screen.
		activity.startActivity(preview);
		assertEquals(LVAPuchasePreviewScreen.class, StartApp.follow(activity).getClass());

		IabHelper.recordPurchaseForTest("littlewonder");
		// The tab only sees the recorded purchase after a resume. After that the row offers the
		// video and a tap streams it.
		comeBack();
		assertEquals(DOWNLOAD, icon(row(3)));
		tap(3);
		Intent play = next();
		assertEquals(LVAWatchVideo.class.getName(), play.getComponent().getClassName());
		assertEquals("https://player.example.com/littlewonder02_ld.mp4", play.getStringExtra(TITLE + "LD"));
	}

	@Test
	public void rowsPlayEmbeddedOrStream() throws Exception {
		open();
		// Row 0 plays embedded and passes its bare file name. Row 1 streams and passes both an LD
		// and an HD URL.
		tap(0);
		Intent embedded = next();
		assertEquals(LVAWatchVideo.class.getName(), embedded.getComponent().getClassName());
		assertEquals("intro.webm", embedded.getStringExtra(TITLE + "LD"));
		tap(1);
		Intent stream = next();
		assertEquals("https://player.example.com/sunflow_ld.mp4", stream.getStringExtra(TITLE + "LD"));
		assertEquals("https://player.example.com/sunflow_hd.mp4", stream.getStringExtra(TITLE + "HD"));
		activity.startActivity(stream);
		assertEquals(LVAWatchVideo.class, StartApp.follow(activity).getClass());
	}

	@Test
	public void iconDownloadsFromServerAndRowThenPlaysTheFile() throws Exception {
		open();
		// download() releases the server before clicking, so the answer comes back whole.
		download(1, "/sunflow.mp4");
		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		// The server saw the signed query, so the download also fetches through a signed URL.
		assertTrue(server.last.getQuery(), server.last.getQuery().contains("Key-Pair-Id=APKAJGHKIGDMAV4PMQXQ"));
		File file = new File(activity.getExternalFilesDir(null), "sunflow.mp4");
		assertEquals(VIDEO.length, Files.readAllBytes(file.toPath()).length);
		assertEquals(PLAY, icon(row(1)));
		tap(1);
		assertEquals(file.getPath(), next().getStringExtra(TITLE + "LD"));
	}

	@Test
	public void secondDownloadIsQueuedWhileOneRuns() throws Exception {
		// The review bonus is unlocked up front, so row 4 downloads without the bonus dialog.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("fiveStarBonus", "unlocked").commit();
		open();
		startServer();
		// The slow path is served but held at half, which keeps the first download running while
		// the second one is tried.
		video(1).setFilename(url("/slow/sunflow.mp4"));
		video(4).setFilename(url("/bonus_review.mp4"));
		row(1).findViewById(ICON).performClick();
		waitFor(() -> row(1).findViewById(R.id.progressViewLayout).getVisibility() == View.VISIBLE);
		assertEquals("Downloading...", ((TextView) row(1).findViewById(R.id.downloadingLabel)).getText().toString());
		// Its own icon again does not start it twice
		row(1).findViewById(ICON).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A second download while the first is held shows a dialog, and row 4's sublabel then
		// reads "Queued".
		row(4).findViewById(ICON).performClick();
		assertEquals("Another download is currently in progress!", dialogTitle());
		StartApp.idle();
		assertEquals("Queued", ((TextView) row(4).findViewById(R.id.sublabel)).getText().toString());

		// Releasing the shared latch frees the held answer. Later requests are no longer held
		// either, so the queued download completes as well.
		server.release();
		assertTrue(waitFor(() -> icon(row(1)) == PLAY && icon(row(4)) == PLAY));
		assertEquals(View.GONE, row(4).findViewById(R.id.sublabel).getVisibility());
	}

	@Test
	public void downloadFailuresLeaveTheRowToStream() throws Exception {
		open();
		// This path answers 404. Unlike the Classes tab, the Library shows no toast here and keeps
		// the download icon.
		download(1, "/missing/sunflow.mp4");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(DOWNLOAD, icon(row(1)));
		tap(1);
		assertEquals("https://player.example.com/sunflow_ld.mp4", next().getStringExtra(TITLE + "LD"));

		// With both the mobile and the wifi network removed, the tab refuses to download and shows
		// a dialog instead.
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		row(1).findViewById(ICON).performClick();
		assertEquals("Please make sure you are connected to the internet.", dialogTitle());
	}

	@Test
	public void footerDeletesTheTabsDownloadsAfterAsking() throws Exception {
		open();
		download(1, "/sunflow.mp4");
		File file = new File(activity.getExternalFilesDir(null), "sunflow.mp4");
		// The footer is the list's last item.
		View footer = row(list.getCount() - 1);
		assertEquals("Delete downloaded videos", ((TextView) footer).getText().toString());
		footer.performClick();
		// In this dialog the positive button is Cancel and the negative button confirms the
		// deletion.
		press(BUTTON_POSITIVE);
		assertTrue("Cancel keeps it", file.exists());
		footer.performClick();
		assertEquals("Yes, delete these videos", press(BUTTON_NEGATIVE));
		assertFalse(file.exists());
		assertEquals(DOWNLOAD, icon(row(1)));
	}

	void open() throws Exception {
		activity = StartApp.launch("yoga2026");
		activity.getActionBar().setSelectedNavigationItem(4);
		StartApp.idle();
		list = activity.findViewById(999999987);
	}

	/**
	 * When the row is off screen, the list is scrolled to it first. The child is then indexed
	 * relative to the first visible position, since the ListView only keeps visible children.
	 */
	View row(int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			StartApp.idle();
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	void tap(int position) {
		// The item id at that position is passed as well, so handlers that read the id see the
		// real value.
		list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
		StartApp.idle();
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Presses a button of the dialog on screen; returns its label. */
	static String press(int button) {
		android.widget.Button pressed = ShadowAlertDialog.getLatestAlertDialog().getButton(button);
		pressed.performClick();
		StartApp.idle();
		return pressed.getText().toString();
	}

	/** The user leaves for the page the app opened and comes back to the tab. */
	void comeBack() {
		// Pausing and then resuming through Instrumentation runs the activity's lifecycle
		// callbacks, which is where the tab refreshes its state.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
		StartApp.idle();
	}

	Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	static int icon(View row) {
		// The shadow records which resource the drawable came from. That lets icons be compared by
		// id.
		return shadowOf(((ImageView) row.findViewById(ICON)).getDrawable()).getCreatedFromResId();
	}

	String bonus(String key) {
		// An unset key reads as "locked".
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "locked");
	}

	/** The tab's video at this row; the test points its Filename at the local server. */
	LVAVideo video(int position) {
		LVAListViewTab tab = (LVAListViewTab) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:33833285:4");
		// This reads the tab's private videos array. Changing an entry changes what the tab
		// downloads next.
		return ((LVAVideo[]) field(tab, "videos"))[position];
	}

	void download(int position, String path) throws Exception {
		startServer();
		server.release();
		video(position).setFilename(url(path));
		row(position).findViewById(ICON).performClick();
		// Waits until every recorded task has finished, which also covers downloads that fail.
		assertTrue(waitFor(ListTitlesTabTest::downloadsFinished));
	}

	/** Holds each answer at half until released (download() releases at once); /missing/ paths answer 404. */
	void startServer() {
		server = new LocalVideoServer(VIDEO, "/sunflow.webm", "/slow/sunflow.webm", "/bonus_review.webm");
	}

	String url(String path) {
		return server.url(path);
	}

	/**
	 * Returns true for an empty list, so it holds before any download has started.
	 */
	static boolean downloadsFinished() {
		for (AsyncTask<?, ?, ?> task : ListTitlesTabTest.<List<AsyncTask<?, ?, ?>>>field(null, "downloadTasks")) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				return false;
			}
		}
		return true;
	}

	/** Runs the main looper while background work (downloads, image loading) goes on, for up to ~10 s. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times with 30 ms sleeps. Unlike the other waitFor, it returns the result
		// instead of failing the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			StartApp.idle();
			Thread.sleep(30);
		}
		return done.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object tab, String name) {
		try {
			// The field is always looked up on LVAListViewTab. Passing a null tab reads a static
			// field.
			Field field = LVAListViewTab.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(tab);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test as an assertion error.
			throw new AssertionError(e);
		}
	}
}
