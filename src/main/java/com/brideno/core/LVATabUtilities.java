/*
 * Loads the app's raw text resources into shared static state and offers helpers built on that
 * state. Reading "properties_app" through readPropertiesFile is the entry point: the first time,
 * it fills the product list, the bundle map and the Vimeo link maps, then keeps the app properties
 * for getAppProperty. It must therefore run before getAppProperty, before readVideoVariables
 * (which looks up Vimeo links) and before the store helpers. Purchases are kept in the
 * package-named preferences and read back with the iap file, while bonus unlocks go to the default
 * preferences. playVideo and generateSignedUrl turn video names into playable links, and the look
 * helpers style views from property maps.
 */
package com.brideno.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.inappbilling.util.IabHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers and state shared by every screen: the raw data files, saved video state, screen
 * size, look, playback, CloudFront signing, the store and the bonus videos.
 */
public class LVATabUtilities {

	/**
	 * LVAPreviewTab uses it for inventory queries and purchase flows, so it must be set up before
	 * a preview opens.
	 */
	public static IabHelper iabHelper;
	/**
	 * The activity class that playVideo starts; it must be set before the first playVideo call.
	 */
	public static Class<?> WatchVideoClass;
	public static int tabBeingDisplayed = 0;
	public static int subTabBeingDisplayed = -1;
	/**
	 * Set just before the videos tab is asked to play, stream or download, so that tab knows which
	 * video. LVAListViewSubChapterTab also builds its data file name from it.
	 */
	public static int indexOfVideoToPlay = 0;

	/**
	 * Empty until "properties_app" is first read, so product lookups find nothing before then.
	 */
	public static LVAInAppPurchase[] inAppPurchases = new LVAInAppPurchase[0];
	// Bundle id -> comma-separated product ids, in file order
	public static Map<String, String> iapBundles = new LinkedHashMap<String, String>();
	// Vimeo filename (see getVimeoFilename) -> link
	public static Map<String, String> vimeoLD = new HashMap<String, String>();
	/**
	 * The three Vimeo maps share keys; a key appears in a map only when that column of the vimeo
	 * file is non-empty.
	 */
	public static Map<String, String> vimeoSD = new HashMap<String, String>();
	public static Map<String, String> vimeoHD = new HashMap<String, String>();

	/**
	 * Null until "properties_app" is read, and getAppProperty dereferences it.
	 */
	static Map<String, String> appProperties;

	// The key pair id is the resource name after "pk_", upper-cased.
	static final String SIGNING_KEY = "pk_apkajghkigdmav4pmqxq";

	/**
	 * Index-aligned with SOCIAL_ICONS: link i gets icon i, so both arrays must keep the same order
	 * and length.
	 */
	static final String[] SOCIAL_LINKS = {"FacebookLink", "TwitterLink", "YouTubeLink", "InstagramLink", "PinterestLink", "HuffingtonPostLink"};
	static final int[] SOCIAL_ICONS = {R.drawable.facebook, R.drawable.twitter, R.drawable.youtube, R.drawable.instagram, R.drawable.pinterest, R.drawable.huffingtonpost};

	// -------------------------------------------------------------------------------
	// App data
	// -------------------------------------------------------------------------------

	/**
	 * Lines of a raw resource, trailing whitespace trimmed, '#' comment lines left out. Throws
	 * Resources.NotFoundException when there is no raw resource of that name.
	 */
	static List<String> readRawLines(Context context, String name) {
		// getIdentifier gives 0 when no raw resource has this name.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			throw new Resources.NotFoundException("No raw resource " + name);
		}
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only trailing whitespace is trimmed, so an indented "#" line is kept. Blank
				// lines become "" and stay, because readVideoVariables splits blocks on them.
				line = line.replaceAll("\\s+$", "");
				if (!line.startsWith("#")) {
					lines.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			// On a read error, the lines read so far are still returned.
			Log.e("BRIDENO", "Could not read raw resource " + name, e);
		}
		return lines;
	}

	public static Map<String, String> readPropertiesFile(Context context, String name) {
		Map<String, String> properties = new HashMap<String, String>();
		for (String line : readRawLines(context, name)) {
			// The line splits at the first '=', so "Link=a?b=c" gives the key "Link" and the value
			// "a?b=c". Lines with no '=' or starting with '=' are skipped, and for a repeated key
			// the last line wins.
			int index = line.indexOf('=');
			if (index > 0) {
				properties.put(line.substring(0, index), line.substring(index + 1));
			}
		}
		if (name.equals("properties_app")) {
			// appProperties is null only before the first read, so the store and Vimeo files are
			// loaded once.
			if (appProperties == null) {
				readStoreAndVimeoFiles(context);
			}
			appProperties = properties;
		}
		return properties;
	}

	public static String getAppProperty(String key) {
		return appProperties.get(key);
	}

	static void readStoreAndVimeoFiles(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		List<LVAInAppPurchase> purchases = new ArrayList<LVAInAppPurchase>();
		for (String line : readRawLines(context, "iap")) {
			// Limit 3 keeps any further '|' in the description: "id|Title|A|B" gives the
			// description "A|B". Lines with fewer fields are skipped.
			String[] fields = line.split("\\|", 3);
			if (fields.length == 3) {
				LVAInAppPurchase iap = new LVAInAppPurchase(fields[0], fields[1], fields[2]);
				// The key is lower-cased, just as recordPurchasedProduct writes it, so the case
				// used in the iap file does not matter.
				iap.setPurchased(prefs.getBoolean("Purchased_" + fields[0].toLowerCase(), false));
				purchases.add(iap);
			}
		}
		inAppPurchases = purchases.toArray(new LVAInAppPurchase[purchases.size()]);

		for (String line : readRawLines(context, "iap_bundles")) {
			int index = line.indexOf('=');
			if (index > 0) {
				// A repeated bundle id replaces the value but keeps its first position in the map.
				iapBundles.put(line.substring(0, index), line.substring(index + 1));
			}
		}

		for (String line : readRawLines(context, "vimeo")) {
			// Limit -1 keeps trailing empty fields, so "name|ld||" still has four fields instead
			// of being dropped as too short.
			String[] fields = line.split("\\|", -1);
			if (fields.length == 4) {
				if (!fields[1].equals("")) vimeoLD.put(fields[0], fields[1]);
				if (!fields[2].equals("")) vimeoSD.put(fields[0], fields[2]);
				if (!fields[3].equals("")) vimeoHD.put(fields[0], fields[3]);
			}
		}
	}

	/**
	 * One video per block of Key=Value lines, blocks separated by blank lines. A missing or empty
	 * value reads "blank", except Definition, which reads "".
	 */
	public static LVAVideo[] readVideoVariables(Context context, String name) {
		List<LVAVideo> videos = new ArrayList<LVAVideo>();
		Map<String, String> block = new HashMap<String, String>();
		List<String> lines = readRawLines(context, name);
		// A final empty line flushes the last block, which has no blank line after it.
		lines.add("");
		for (String line : lines) {
			int index = line.indexOf('=');
			if (line.equals("")) {
				// Consecutive blank lines do not create empty videos.
				if (!block.isEmpty()) {
					videos.add(createVideo(context, block));
					block = new HashMap<String, String>();
				}
			} else if (index > 0) {
				// Inside a block, lines without '=' are ignored, and for a repeated key the later
				// line wins.
				block.put(line.substring(0, index), line.substring(index + 1));
			}
		}
		return videos.toArray(new LVAVideo[videos.size()]);
	}

	static String valueOrBlank(Map<String, String> block, String key) {
		String value = block.get(key);
		return (value == null || value.equals("")) ? "blank" : value;
	}

	static LVAVideo createVideo(Context context, Map<String, String> block) {
		LVAVideo video = new LVAVideo();
		video.setDisplayName(valueOrBlank(block, "DisplayName"));
		video.setFilename(valueOrBlank(block, "Filename"));
		video.setThumbnailName(valueOrBlank(block, "Thumbnail"));
		// Gives 0 when no drawable has that name, which includes "blank".
		video.setThumbnail(context.getResources().getIdentifier(video.getThumbnailName(), "drawable", context.getPackageName()));
		video.setProductId(valueOrBlank(block, "ProductID"));
		video.setParentProductId(valueOrBlank(block, "ParentProductID"));
		video.setPreviewVideo(valueOrBlank(block, "PreviewVideo"));
		video.setVideoEntryTime(valueOrBlank(block, "VideoEntryTime"));
		video.setDescription(valueOrBlank(block, "Description"));
		video.setUnformattedDescription(valueOrBlank(block, "UnformattedDescription"));
		video.setVideoType(valueOrBlank(block, "VideoType"));
		video.setSubtitle(valueOrBlank(block, "Subtitle"));
		// Definition alone defaults to "", not "blank".
		video.setDefinition(block.get("Definition") == null ? "" : block.get("Definition"));
		video.setSectionHeader(valueOrBlank(block, "SectionHeader"));
		video.setDisplaySectionHeader(!video.getSectionHeader().equals("blank"));
		// Links are keyed by the file name without its folder or extension; a video with no vimeo
		// row gets null links.
		String vimeoFilename = getVimeoFilename(video.getFilename());
		video.setVimeoMobileLink(vimeoLD.get(vimeoFilename));
		video.setVimeoSDLink(vimeoSD.get(vimeoFilename));
		video.setVimeoHDLink(vimeoHD.get(vimeoFilename));
		video.setVimeoHTTPSLink(vimeoSD.get(vimeoFilename));
		return video;
	}

	// -------------------------------------------------------------------------------
	// Saved state
	// -------------------------------------------------------------------------------

	public static void writeVideosArrayToSharedPreferences(Context context, LVAVideo[] videos, String key) {
		for (int i = 0; i < videos.length; i++) {
			// Each video's key is the given key plus its index: "videos" writes "videos0",
			// "videos1" and so on.
			videos[i].writeToSharedPreferences(context, key + i);
		}
	}

	/**
	 * Lays the saved file sizes over the given array, in place: each video takes the size saved
	 * for the entry with the same filename.
	 */
	public static LVAVideo[] updateVideosArrayFromSharedPreferences(LVAVideo[] videos, Context context, String key) {
		LVAVideo[] savedVideos = LVAVideo.readVideosArrayFromSharedPreferences(context, key);
		// When nothing has been saved, the array comes back unchanged.
		if (savedVideos == null) {
			return videos;
		}
		for (int i = 0; i < videos.length; i++) {
			for (int j = 0; j < savedVideos.length; j++) {
				// The first saved entry with the same filename wins, and only its size is copied.
				// Videos with no match keep their own size.
				if (savedVideos[j].getFilename().equals(videos[i].getFilename())) {
					videos[i].setFileSize(savedVideos[j].getFileSize());
					break;
				}
			}
		}
		return videos;
	}

	// -------------------------------------------------------------------------------
	// Screen
	// -------------------------------------------------------------------------------

	public static int[] getScreenSize(Context context) {
		return LVAButtonGroup.getScreenSize(context);
	}

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns string literals, so callers may compare with ==.
	 */
	public static String getDeviceSizeCategory(Context context) {
		// The mask keeps only the screen-size bits of the layout flags.
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return "xlarge";
		default:
			return "undefined";
		}
	}

	/**
	 * The height in dp of all the list's items stacked in one column.
	 */
	public static int getAbsListViewHeight(AbsListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for each item.
			View item = adapter.getView(i, null, listView);
			// UNSPECIFIED in both directions lets each item take its natural size.
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Pixels are turned into dp and the result truncated: three 96 px items at density 2.0
		// give 288 / 2 = 144.
		return (int) (height / listView.getResources().getDisplayMetrics().density);
	}

	public static boolean imageIsPortrait(Context context, int drawableId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the bounds, so no pixels are allocated; a square image gives false.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), drawableId, options);
		return options.outHeight > options.outWidth;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		// Halve while both halves still cover the requested size
		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		// The second decode loads the pixels at the chosen sample size.
		return BitmapFactory.decodeResource(res, resId, options);
	}

	// -------------------------------------------------------------------------------
	// Look
	// -------------------------------------------------------------------------------

	/**
	 * Window background from the app properties BackgroundImage (a drawable name) or
	 * BackgroundColourHEX; neither is required.
	 */
	public static void setUpBackground(Activity activity) {
		String image = getAppProperty("BackgroundImage");
		String colour = getAppProperty("BackgroundColourHEX");
		// The image wins over the colour, and "" or "blank" count as no image. Color.parseColor
		// throws on a colour it cannot parse.
		if (image != null && !image.equals("") && !image.equals("blank")) {
			activity.getWindow().setBackgroundDrawableResource(activity.getResources().getIdentifier(image, "drawable", activity.getPackageName()));
		} else if (colour != null) {
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colour)));
		}
	}

	public static void setUpActionBar(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		// Needs NavBarTitle, NavBarTitleColour and NavBarColourHEX in the app properties.
		SpannableString title = new SpannableString(getAppProperty("NavBarTitle"));
		title.setSpan(new ForegroundColorSpan(Color.parseColor(getAppProperty("NavBarTitleColour"))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(title);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getAppProperty("NavBarColourHEX"))));
		// The stacked bar, which holds the tabs, gets the same colour as the main bar.
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(getAppProperty("NavBarColourHEX"))));
	}

	/**
	 * The tab's BackgroundImage (a drawable name) when it has one, otherwise its
	 * BackgroundColourHEX.
	 */
	public static void setUpTabBackgroundFINAL(Activity activity, View view, Map<String, String> viewProperties) {
		String image = viewProperties.get("BackgroundImage");
		if (image != null && !image.equals("") && !image.equals("blank")) {
			view.setBackgroundResource(activity.getResources().getIdentifier(image, "drawable", activity.getPackageName()));
		} else if (viewProperties.get("BackgroundColourHEX") != null) {
			view.setBackgroundColor(Color.parseColor(viewProperties.get("BackgroundColourHEX")));
		}
	}

	static boolean isSet(String value) {
		// Treats "blank", the data files' empty marker, the same as a missing or empty value.
		return value != null && !value.equals("") && !value.equals("blank");
	}

	public static boolean hasAboutVideo(Map<String, String> viewProperties) {
		return isSet(viewProperties.get("AboutVideo"));
	}

	public static boolean hasSocialMediaButtons(Map<String, String> viewProperties) {
		for (int i = 0; i < SOCIAL_LINKS.length; i++) {
			if (isSet(viewProperties.get(SOCIAL_LINKS[i]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A row with a button per social link property; a touch opens the link.
	 */
	public static LinearLayout socialMediaButtonLayout(final Activity activity, Map<String, String> viewProperties) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Large and xlarge screens read the "iPad" size key, and the rest read the "iPhone" key.
		String sizeKey = (getDeviceSizeCategory(activity) == "large" || getDeviceSizeCategory(activity) == "xlarge") ? "SocialButtonSizeiPad" : "SocialButtonSizeiPhone";
		String sizeDP = viewProperties.get(sizeKey) != null ? viewProperties.get(sizeKey) : "40";
		// dp are turned into pixels with rounding: 40 dp at density 2.0 gives 40 * 2.0 + 0.5 = 80
		// px. parseInt throws on a non-integer size.
		int size = (int) (Integer.parseInt(sizeDP) * getScreenDensity(activity) + 0.5f);
		for (int i = 0; i < SOCIAL_LINKS.length; i++) {
			final String link = viewProperties.get(SOCIAL_LINKS[i]);
			// Unset links get no button; the remaining buttons keep the order of SOCIAL_LINKS.
			if (!isSet(link)) {
				continue;
			}
			ImageButton button = new ImageButton(activity);
			button.setImageResource(SOCIAL_ICONS[i]);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// Each side gets an eighth of the size: 80 px buttons are 10 px apart on each side.
			params.setMargins(size / 8, 0, size / 8, 0);
			button.setLayoutParams(params);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			});
			layout.addView(button);
		}
		return layout;
	}

	public static void showDetailsAlert(Activity activity, LVAVideo video, Map<String, String> viewProperties) {
		WebView webView = new WebView(activity);
		// Every "black" in the HTML becomes "white". The base URL lets relative image sources
		// resolve to drawable resources.
		webView.loadDataWithBaseURL("file:///android_res/drawable/", video.getDescription().replace("black", "white"), "text/html", "UTF-8", null);
		webView.setBackgroundColor(Color.TRANSPARENT);
		new AlertDialog.Builder(activity)
			.setTitle("Details")
			.setView(webView)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				// Left empty: the button only closes the dialog.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}

	// -------------------------------------------------------------------------------
	// Play
	// -------------------------------------------------------------------------------

	/**
	 * Starts WatchVideoClass with the comma-separated titles. A title with a Vimeo LD link plays
	 * that link, with its SD and HD links in step; any other title, and a downloaded file's path,
	 * is passed on as it is.
	 * "none" fills a missing SD or HD slot (LVAWatchVideo treats 5 characters or fewer as absent).
	 */
	public static void playVideo(Activity activity, String titles, String inTime) {
		// Each list starts with a comma before its first item, and substring(1) drops it.
		String titlesLD = "", titlesSD = "", titlesHD = "";
		boolean vimeoLinks = false;
		for (String title : titles.split(",")) {
			// Paths that start with "/" are downloaded files, so they skip the Vimeo lookup.
			String vimeoFilename = title.startsWith("/") ? "" : getVimeoFilename(title);
			String linkLD = vimeoLD.get(vimeoFilename);
			String linkSD = vimeoSD.get(vimeoFilename);
			String linkHD = vimeoHD.get(vimeoFilename);
			// Only SD or HD links turn on the extra lists; a title with just an LD link does not.
			vimeoLinks = vimeoLinks || linkSD != null || linkHD != null;
			titlesLD += "," + (linkLD != null ? linkLD : title);
			titlesSD += "," + (linkSD != null ? linkSD : "none");
			// For example, "Intro" with LD L1 and SD S1 followed by "/data/x.mp4" gives LD
			// "L1,/data/x.mp4", SD "S1,none" and HD "none,none".
			titlesHD += "," + (linkHD != null ? linkHD : "none");
		}
		Log.e("BRIDENO", "playVideo - " + titlesLD.substring(1));
		Intent intent = new Intent(activity, WatchVideoClass);
		intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD, titlesLD.substring(1));
		if (vimeoLinks) {
			intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD, titlesSD.substring(1));
			intent.putExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD, titlesHD.substring(1));
		}
		intent.putExtra(LVAConstants.EXTRA_VIDEO_IN_TIME, inTime);
		intent.putExtra(LVAConstants.EXTRA_PACKAGE, activity.getPackageName());
		activity.startActivity(intent);
	}

	/**
	 * The filename's last '/' segment without its extension: "videos/Sun Flow.mp4" gives
	 * "Sun Flow".
	 */
	public static String getVimeoFilename(String filename) {
		// A name with no '/' is kept whole (-1 + 1 = 0), and only the last dot counts: "a.b.mp4"
		// gives "a.b".
		String name = filename.substring(filename.lastIndexOf('/') + 1);
		return name.lastIndexOf('.') == -1 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	public static boolean isConnected(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True when every chapter names the same file (typically all "blank"): the chapters are then
	 * entry points (VideoEntryTime) into the one full video.
	 */
	public static Boolean singleFullVideo(LVAVideo[] videos) {
		// An empty array gives false, and a single video gives true.
		for (int i = 1; i < videos.length; i++) {
			if (!videos[i].getFilename().equals(videos[0].getFilename())) {
				return false;
			}
		}
		return videos.length > 0;
	}

	/**
	 * A CloudFront canned-policy signed URL, valid for a day. A name without "http" is taken as a
	 * file on the app's CloudFront host.
	 */
	public static String generateSignedUrl(Context context, String url) {
		// "http" may appear anywhere in the string, not only as a prefix.
		if (!url.contains("http")) {
			url = "https://" + getAppProperty("Cloudfront") + ".cloudfront.net/" + url;
		}
		// Seconds since the epoch plus 24 * 60 * 60 = 86400.
		long expires = System.currentTimeMillis() / 1000 + 24 * 60 * 60;
		// The signed policy names this exact URL, so the URL returned below must match it.
		String policy = "{\"Statement\":[{\"Resource\":\"" + url + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
		try {
			StringBuilder pem = new StringBuilder();
			// Drops the "-----" header and footer lines and joins the Base64 body of the PKCS#8
			// key.
			for (String line : readRawLines(context, SIGNING_KEY)) {
				if (!line.startsWith("-----")) {
					pem.append(line.trim());
				}
			}
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem.toString(), Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(policy.getBytes("UTF-8"));
			// Replaces the Base64 characters that are unsafe in a URL with the ones CloudFront
			// expects.
			String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP).replace('+', '-').replace('=', '_').replace('/', '~');
			// Adds the parameters with "&" when the URL already has a query, and with "?"
			// otherwise.
			return url + (url.contains("?") ? "&" : "?") + "Expires=" + expires + "&Signature=" + signed + "&Key-Pair-Id=" + SIGNING_KEY.substring(3).toUpperCase();
		} catch (Exception e) {
			// Any failure, including a missing key resource, leaves the URL unsigned.
			Log.e("BRIDENO", "Could not sign " + url, e);
			return url;
		}
	}

	// -------------------------------------------------------------------------------
	// Store
	// -------------------------------------------------------------------------------

	/**
	 * The product with this id (any case), or null when the iap file has none.
	 */
	public static LVAInAppPurchase getIAP(String productId) {
		for (int i = 0; i < inAppPurchases.length; i++) {
			// The match ignores case, and the first product found wins.
			if (inAppPurchases[i].getProductId().equalsIgnoreCase(productId)) {
				return inAppPurchases[i];
			}
		}
		return null;
	}

	public static String getProductTitle(String productId) {
		LVAInAppPurchase iap = getIAP(productId);
		// Unknown products give "" rather than null.
		return iap == null ? "" : iap.getTitle();
	}

	public static String getProductDescription(String productId) {
		LVAInAppPurchase iap = getIAP(productId);
		return iap == null ? "" : iap.getDescription();
	}

	public static boolean isIAPPurchased(String productId) {
		LVAInAppPurchase iap = getIAP(productId);
		// A product the iap file does not list counts as not purchased.
		return iap != null && iap.getPurchased();
	}

	/**
	 * Marks the product purchased and keeps it in the app's preferences, which the next start
	 * reads back with the iap file.
	 */
	public static void recordPurchasedProduct(Context context, String sku) {
		LVAInAppPurchase iap = getIAP(sku);
		// Only products in the iap file are marked in memory, but the preference is written for
		// any SKU.
		if (iap != null) {
			iap.setPurchased(true);
		}
		// The key is lower-cased to match readStoreAndVimeoFiles, and commit writes at once.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("Purchased_" + sku.toLowerCase(), true).commit();
	}

	public static boolean alreadyMadeAPurchase(Context context) {
		// False until something stores this flag.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("AlreadyMadeAPurchase", false);
	}

	/**
	 * Comma-separated ids of the bundles holding this product, "" when none.
	 */
	public static String returnParentProductIDsForGivenProductID(String productId) {
		String parents = "";
		for (Map.Entry<String, String> entry : iapBundles.entrySet()) {
			for (String id : entry.getValue().split(",")) {
				// Ids are trimmed and compared ignoring case, and break adds each bundle only
				// once. For example, with bundleA=p1, p2 and bundleB=p2, the id "P2" gives
				// "bundleA,bundleB", in file order.
				if (id.trim().equalsIgnoreCase(productId)) {
					parents += (parents.equals("") ? "" : ",") + entry.getKey();
					break;
				}
			}
		}
		return parents;
	}

	/**
	 * True when a bundle holding this product is in the store and not yet purchased.
	 */
	public static Boolean isParentBundleAvailableForPurchaseForGivenProductID(Context context, String productId) {
		// With no parents, "" splits into one empty id, which matches no product unless one has an
		// empty id, so the result is false.
		for (String parent : returnParentProductIDsForGivenProductID(productId).split(",")) {
			if (getIAP(parent) != null && !isIAPPurchased(parent)) {
				return true;
			}
		}
		return false;
	}

	public static void goToAppStore(Activity activity, String link) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	// -------------------------------------------------------------------------------
	// Bonus videos: each unlocks by storing "unlocked" under its preference
	// -------------------------------------------------------------------------------

	static void unlockBonus(Context context, String preference) {
		// Uses the default preferences, not the package-named ones that hold purchases, and commit
		// writes at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(preference, "unlocked").commit();
	}

	public static void requestFiveStarReview(final Context context, final String link, String bonusVideo) {
		new AlertDialog.Builder(context)
			.setTitle("Unlock '" + bonusVideo + "'")
			.setMessage("Give us a 5 star review to unlock this bonus video!")
			.setNegativeButton("Later", null)
			.setPositiveButton("Review now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The unlock is stored when the button is tapped, before the review page
					// opens; nothing checks whether a review is given.
					unlockBonus(context, "fiveStarBonus");
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			}).show();
	}

	public static void requestMailingListSignUp(final Context context) {
		new AlertDialog.Builder(context)
			.setTitle("Unlock a bonus video")
			.setMessage("Sign up to our mailing list to unlock this bonus video!")
			.setNegativeButton("Later", null)
			.setPositiveButton("Sign up", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					unlockBonus(context, "emailSignUpBonus");
					// Needs MailingListSignUpLink in the app properties.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppProperty("MailingListSignUpLink"))));
				}
			}).show();
	}

	public static void requestFacebookShare(final Activity activity, final String url, String bonusVideo, final String caption, final String description, String imageURL) {
		new AlertDialog.Builder(activity)
			.setTitle("Unlock '" + bonusVideo + "'")
			.setMessage("Share us on Facebook to unlock this bonus video!")
			.setNegativeButton("Later", null)
			.setPositiveButton("Share", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					unlockBonus(activity, "facebookShareBonus");
					// Opens the system chooser with the caption as the subject, so any sharing app
					// may take it, and the bonus is already unlocked by then.
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, caption);
					share.putExtra(Intent.EXTRA_TEXT, description + " " + url);
					activity.startActivity(Intent.createChooser(share, "Share"));
				}
			}).show();
	}
}
