/*
 * Covers purchases and downloads across tabs under Robolectric. The store tab, navigation item 2,
 * marks videos purchased only after a recorded purchase, including every video of a bought bundle.
 * The purchase preview screen can be reached from the Library (4) and the Extras (7) tabs. Signed
 * streaming URLs are checked against a public key from test resources. Downloads of each
 * definition run against a local server. Static state that outlives a test, namely the billing
 * helper, recorded purchases and the "lowback" entries of the LVATabUtilities URL maps, is reset
 * in setUp and restored in tearDown.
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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAPuchasePreviewScreen;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;
import com.brideno.core.inappbilling.util.IabHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchasesDownloadsTest {

	LocalVideoServer server;
	/**
	 * Holds the LD, SD and HD entries in that order. It stays null when a test has not replaced
	 * them.
	 */
	String[] savedLowback;

	@Before
	public void setUp() {
		// Statics outlive one test in the shared sandbox: start each test from a new billing helper.
		LVATabUtilities.iabHelper = null;
		IabHelper.clearPurchasesForTest();
	}

	@After
	public void tearDown() {
		IabHelper.clearPurchasesForTest();
		if (server != null) {
			server.stop();
		}
		if (savedLowback != null) {
			// The indices match the order in which the entries were saved before being
			// overwritten.
			LVATabUtilities.vimeoLD.put("lowback", savedLowback[0]);
			LVATabUtilities.vimeoSD.put("lowback", savedLowback[1]);
			LVATabUtilities.vimeoHD.put("lowback", savedLowback[2]);
		}
	}

	@Test
	public void storeTabMarksOnlyRecordedPurchasesAndTheVideosOfABoughtBundle() throws Exception {
		Activity activity = StartApp.launch("yoga2026");
		LVAGridAllTab store = (LVAGridAllTab) select(activity, 2);
		for (LVAVideo video : store.videos) {
			assertFalse(video.getDisplayName(), video.getPurchased());
		}
		assertEquals("Purchase", rightButton(store, 4).getText().toString());

		IabHelper.recordPurchaseForTest("bundle_foundations");
		// Leaving tab 2 and selecting it again makes the store pick up the recorded purchase.
		select(activity, 1);
		store = (LVAGridAllTab) select(activity, 2);
		assertEquals("Sun Flow Chapters", store.videos[0].getDisplayName());
		assertFalse(store.videos[0].getPurchased());
		// The bundle covers positions 4 and 5, while position 0 stays unpurchased.
		assertEquals("Foundation 1", store.videos[4].getDisplayName());
		assertTrue(store.videos[4].getPurchased());
		assertTrue(store.videos[5].getPurchased());
		assertEquals("Download", rightButton(store, 4).getText().toString());
	}

	@Test
	public void purchasePreviewShowsTheProductFromLibraryAndExtrasAndStaysUnpaid() throws Exception {
		Activity activity = StartApp.launch("yoga2026");
		Fragment library = select(activity, 4);
		ListView list = (ListView) library.getView().findViewById(999999987);
		// A null view is passed here. The list handles the click by position alone.
		list.performItemClick(null, 3, 0);
		Intent fromLibrary = shadowOf(activity).getNextStartedActivity();
		assertEquals(LVAPuchasePreviewScreen.class.getName(), fromLibrary.getComponent().getClassName());
		assertEquals("littlewonder", fromLibrary.getStringExtra("com.brideno.EXTRA_PRODUCT_ID"));

		Fragment extras = select(activity, 7);
		ListView extrasList = (ListView) extras.getView().findViewById(999999987);
		// Tapping the Extras row reveals a Purchase button inside the list, which is found after
		// idle.
		extrasList.performItemClick(null, 1, 0);
		StartApp.idle();
		findButton(extrasList, "Purchase").performClick();
		Intent fromExtras = shadowOf(activity).getNextStartedActivity();
		assertEquals("littlewonder", fromExtras.getStringExtra("com.brideno.EXTRA_PRODUCT_ID"));

		for (Intent intent : new Intent[] {fromExtras, fromLibrary}) {
			LVAPuchasePreviewScreen preview = Robolectric.buildActivity(LVAPuchasePreviewScreen.class, intent).setup().get();
			assertEquals("Little Wonder", ((TextView) preview.findViewById(R.id.mainLabel)).getText().toString());
			assertEquals("A short class for small spaces.", ((TextView) preview.findViewById(R.id.description)).getText().toString());
			GridView thumbnails = (GridView) preview.findViewById(R.id.imagesGridView);
			assertEquals(2, thumbnails.getAdapter().getCount());
			assertEquals("Little Wonder", preview.videos[0].getDisplayName());
			assertEquals("Little Wonder Extended", preview.videos[1].getDisplayName());

			// Without a recorded purchase, the button shows no dialog, does not close the screen
			// and leaves the videos unpurchased.
			preview.findViewById(R.id.downloadVideosButton).performClick();
			StartApp.idle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertFalse(preview.isFinishing());
			assertFalse(preview.videos[0].getPurchased());
		}
	}

	@Test
	public void recordedPurchaseInPreviewSaysSuccessfulSavesVideosAsPurchasedAndCloses() throws Exception {
		Activity activity = StartApp.launch("yoga2026");
		Fragment library = select(activity, 4);
		((ListView) library.getView().findViewById(999999987)).performItemClick(null, 3, 0);
		LVAPuchasePreviewScreen preview = Robolectric.buildActivity(LVAPuchasePreviewScreen.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();

		// With the purchase recorded, the button shows the success dialog. Confirming it marks
		// every video purchased, saves the name to preferences and closes the screen.
		IabHelper.recordPurchaseForTest("littlewonder");
		preview.findViewById(R.id.downloadVideosButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchase successful!", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle();

		assertTrue(preview.isFinishing());
		for (LVAVideo video : preview.videos) {
			assertTrue(video.getDisplayName(), video.getPurchased());
		}
		assertEquals("Little Wonder", PreferenceManager.getDefaultSharedPreferences(preview).getString("LVAListViewTab40DisplayName", null));
	}

	@Test
	public void signedUrlCarriesACannedPolicySignatureTheShippedPublicKeyVerifies() throws Exception {
		Activity activity = StartApp.launch("yoga2026");
		// Stripping the PEM header lines and all whitespace leaves the base64 X.509 key body.
		String pem = new String(Files.readAllBytes(Paths.get("src/test/resources/pk_apkajghkigdmav4pmqxq.pub.pem")), StandardCharsets.US_ASCII)
				.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
		// Epoch seconds, the same unit as the Expires value.
		long now = System.currentTimeMillis() / 1000;

		// Each case holds the input, the expected resource and the separator. A bare file name
		// gets a host prefix and "?"; a full URL keeps its own query, so the parameters follow
		// "&".
		String[][] cases = {
				{"sunflow.webm", "https://d1example.cloudfront.net/sunflow.webm", "?"},
				{"http://localhost/v.webm?a=1", "http://localhost/v.webm?a=1", "&"}};
		for (String[] c : cases) {
			String signed = LVATabUtilities.generateSignedUrl(activity, c[0]);
			Matcher m = Pattern.compile(Pattern.quote(c[1] + c[2]) + "Expires=(\\d+)&Signature=([A-Za-z0-9~_-]+)&Key-Pair-Id=APKAJGHKIGDMAV4PMQXQ").matcher(signed);
			assertTrue(signed, m.matches());
			long expires = Long.parseLong(m.group(1));
			// The expiry must lie in the future but no more than 2 × 24 × 60 × 60 = 172800 seconds
			// ahead.
			assertTrue(expires > now && expires <= now + 2 * 24 * 60 * 60);
			// The policy is rebuilt byte for byte. The signature only verifies over exactly this
			// text, so any change in spacing or order fails.
			String policy = "{\"Statement\":[{\"Resource\":\"" + c[1] + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(policy.getBytes(StandardCharsets.UTF_8));
			// Maps '-', '_' and '~' back to '+', '=' and '/' before the standard base64 decode.
			byte[] signature = Base64.getDecoder().decode(m.group(2).replace('-', '+').replace('_', '=').replace('~', '/'));
			assertTrue(signed, verifier.verify(signature));
		}
	}

	@Test
	public void downloadFetchesTheChosenDefinitionAndSavesTheSizeFullOrPartial() throws Exception {
		final byte[] body = new byte[20000];
		// LD answers 404; the SD file is cut short: its stated length is never reached.
		server = new LocalVideoServer(body, "/lowback_sd.mp4", "/lowback_hd.mp4");
		// On the cut path the server stops at 10000 of a stated 20000 bytes.
		server.cut = "/lowback_sd.mp4";
		// Releasing at once keeps the full HD answer from being held.
		server.release();
		String base = server.url("/lowback");
		Activity activity = StartApp.launch("yoga2026");
		// The maps are static and outlive this test, so the entries are saved before being pointed
		// at the local server.
		savedLowback = new String[] {LVATabUtilities.vimeoLD.get("lowback"), LVATabUtilities.vimeoSD.get("lowback"), LVATabUtilities.vimeoHD.get("lowback")};
		LVATabUtilities.vimeoLD.put("lowback", base + "_ld.mp4");
		LVATabUtilities.vimeoSD.put("lowback", base + "_sd.mp4");
		LVATabUtilities.vimeoHD.put("lowback", base + "_hd.mp4");
		LVAGridAllTab store = (LVAGridAllTab) select(activity, 2);
		assertEquals("Low Back Care", store.videos[3].getDisplayName());

		// LD answers 404 and saves no size; SD is cut short and stays partial; HD then downloads in full.
		String[][] runs = {{"LD", "/lowback_ld.mp4", "-1", "3"}, {"SD", "/lowback_sd.mp4", "20000", "4"}, {"HD", "/lowback_hd.mp4", "20000", "2"}};
		// Each run sets videoDefinition, which the download reads when the button is clicked.
		for (String[] run : runs) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoDefinition", run[0]).commit();
			// Resetting the toast makes waitFor wait for this run's toast and not the previous
			// one.
			ShadowToast.reset();
			Button download = rightButton(store, 3);
			assertEquals("Download", download.getText().toString());
			download.performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(run[1], server.last.getPath());
			assertEquals(run[0].equals("LD"), ShadowToast.getTextOfLatestToast().startsWith("Download error: Server returned HTTP 404"));
			// The size is -1 after the 404. It is 20000 in both other runs, because it comes from
			// the stated length even when the body is cut short.
			assertEquals(Integer.parseInt(run[2]), store.videos[3].getFileSize());
			assertEquals(Integer.parseInt(run[3]), store.videos[3].isDownloaded(activity));
		}

		// The saved size outlives the screen: the next start reads it back.
		Activity again = StartApp.launch("yoga2026");
		LVAGridAllTab restarted = (LVAGridAllTab) select(again, 2);
		assertEquals(body.length, restarted.videos[3].getFileSize());
		// A fully downloaded video reads 2, and its button offers Delete.
		assertEquals(2, restarted.videos[3].isDownloaded(again));
		assertEquals("Delete", rightButton(restarted, 3).getText().toString());
	}

	static Fragment select(Activity activity, int tab) {
		activity.getActionBar().setSelectedNavigationItem(tab);
		StartApp.idle();
		// The fragment for the tab is taken from the pager adapter by position after the selection
		// has settled.
		return ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(33833285)).getAdapter()).getItem(tab);
	}

	/** The right button of a GridAll tab's row, scrolled into view. */
	static Button rightButton(Fragment tab, int row) {
		GridView grid = (GridView) tab.getView().findViewById(R.id.gridView);
		// Scrolling the row into view makes it a child. Its index is then taken relative to the
		// first visible position.
		grid.setSelection(row);
		StartApp.idle();
		return (Button) grid.getChildAt(row - grid.getFirstVisiblePosition()).findViewById(R.id.rightButton);
	}

	static Button findButton(View view, String text) {
		// Searches depth first and returns the first Button whose label matches, or null if there
		// is none.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = findButton(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times with 20 ms sleeps, roughly 5 s, and fails with "timed out".
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			StartApp.idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
