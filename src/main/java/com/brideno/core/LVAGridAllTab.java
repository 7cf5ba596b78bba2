/*
 * Shows the videos of one tab, or of one submenu of a tab, as a grid, and handles the cell buttons
 * that preview, buy, download, play, delete or open a nested list. onCreateView reads the tab's
 * properties and video records from resources, merges saved per-video state from
 * SharedPreferences, and calls setUpGridView to build the layout and adapter. Purchases go through
 * the shared IabHelper: queryInventory runs on every resume and its listener marks owned videos,
 * while the purchase-finished listener records a bought SKU and refreshes the buttons. Downloads
 * run as DownloadTask instances kept in a static list, so their progress can be redrawn on the
 * current grid of the same tab and submenu. indexOfVideoToPlay, viewProperties, controller and the
 * refresh flags are static and so shared by all instances.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LVAGridAllTab extends Fragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAVideosTabInterface, LVATabWithIAPInterface {

    GridView gridView;
    LVAListViewSubChapterTab listViewSubChapterTab;
    LVAGridViewSubChapterTab gridViewSubChapterTab;
    /**
     * Child fragment most recently opened by an "Open" button, either a nested LVAGridAllTab or an
     * LVAGridChaptersTab; handleButtonTouch forwards taps to it while a nested LVAGridAllTab is
     * still added.
     */
    Fragment subChapterTab;
    private int tabPosition;
    /**
     * -1 marks a top-level tab; any other value is the row index in the parent list that opened
     * this nested list, and it selects the "_submenu" resource files in onCreateView.
     */
    private int subTabPosition = -1;
    /**
     * One record per grid cell; the adapter, the button handler, the purchase handlers and each
     * DownloadTask all index into this same array by position.
     */
    public LVAVideo[] videos;
    public int counterOfVideosBeingDownloaded;
    /**
     * Static, so a newly created view replaces the controller that earlier instances configured in
     * onPrepared.
     */
    static LVAMediaController controller;
    /**
     * Static and shared by all instances: handleButtonTouch sets it before any dialog, download or
     * purchase, and those later read it, so a tap on another cell or tab changes which video they
     * act on.
     */
    static int indexOfVideoToPlay;
    /**
     * Both flags are static so the detach/attach refresh in onResume happens once per visit, not
     * once per instance or per reattach.
     */
    private static Boolean TAB_REFRESHED = false;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * Static and overwritten by each onCreateView, so it holds the properties of whichever tab or
     * submenu built its view last.
     */
    public static Map<String, String> viewProperties = new HashMap<String, String>();
    /**
     * Static so running downloads outlive the fragment that started them; each task removes itself
     * in onPostExecute, and downloadInProgress scans this list.
     */
    static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    // Height of the grid cell, reused for the download progress overlay; -1 until measured
    static int heightToSetProgressLayoutTo = -1;

    /**
     * These four arrays are sized to videos in onQueryInventoryFinishedHandler; index i holds the
     * store price and description for video i's own product and its parent product, and stays null
     * where the lookup threw.
     */
    private String[] productPrice;
    private String[] productTitle;
    private String[] parentProductPrice;
    private String[] parentProductTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("BRIDENO", "LVAGridAllTab onCreateView");
        // A top-level tab reads "properties_tab<n>" and "tab<n>data"; a submenu reads
        // "properties_tab<n>_submenu<m>" and "tab<n>_submenu<m>_data", using submenu 0's
        // properties when its own resource is missing.
        if (subTabPosition == -1) {
            viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab"
                    + tabPosition);
            videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition
                    + "data");
        } else {
            // Fall back to the first submenu's properties if this submenu has none
            try {
                viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),
                        "properties_tab" + tabPosition + "_submenu"
                                + subTabPosition);
            } catch (Resources.NotFoundException e) {
                viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),
                        "properties_tab" + tabPosition + "_submenu" + 0);
            }
            videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition
                    + "_submenu" + subTabPosition + "_data");
        }

        Log.e("BRIDENO", "Reading video file sizes from SharedPreferences");
        // The SharedPreferences key joins both positions, for example tab 2 top level gives
        // "LVAGridAllTab2:-1" and submenu 3 gives "LVAGridAllTab2:3", so each list keeps its own
        // saved file sizes; onPause writes back under the same key.
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, getActivity(), "LVAGridAllTab" + tabPosition
                + ":" + subTabPosition);

        // Media Controller
        controller = new LVAMediaController(getActivity());

        // Builds a new view tree on each call, which the detach/attach refreshes in onResume and
        // onConfigurationChanged rely on to rebuild the grid.
        return setUpGridView(inflater, container);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the sizes and flags in videos under the same key that onCreateView reads, so they
        // survive the view being rebuilt.
        LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridAllTab" + tabPosition
                + ":" + subTabPosition);
        // A pause caused by the refresh's own detach must not clear TAB_REFRESHED, or the
        // reattached fragment would start another refresh in onResume and loop.
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("BRIDENO", "LVAGridAllTab onAttach()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tasks were built with the old grid captured in their field; pointing them at the
        // grid just created lets onProgressUpdate and onPostExecute draw on views that are on
        // screen.
        for (int i = 0; i < downloadTasks.size(); i++) {
            // Only this tab's own downloads draw their progress on its grid
            if (downloadTasks.get(i).downloadTaskTabPosition == tabPosition && downloadTasks.get(i).downloadTaskSubTabPosition == subTabPosition) {
                downloadTasks.get(i).downloadTaskGridView = gridView;
            }
        }
    }

    @Override
    public void onResume() {
        Log.e( "BRIDENO", "LVAGridAllTab onResume" );
        super.onResume();
        try {
            // The first resume sets both flags and detaches and reattaches this fragment, which
            // rebuilds the view and resumes again; that second resume finds the refresh in
            // progress and only clears TAB_IN_MIDDLE_OF_REFRESH. The catch covers a missing
            // fragment manager or a commit that is refused.
            if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.detach(this).attach(this).commit();
            } else {
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every resume, so purchases made elsewhere show up in this grid once the
        // inventory answer arrives.
        queryInventory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("BRIDENO", "Config Changed!");
        Log.e( "BRIDENO", "LVATabUtilities.getDeviceSizeCategory(getActivity()) - " + LVATabUtilities.getDeviceSizeCategory(getActivity()));

        // Only the large layout depends on orientation (header image size and column count), so
        // only there is the fragment reattached to rerun setUpGridView.
        if (LVATabUtilities.getDeviceSizeCategory(getActivity()).equals("large")) {
            try {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.detach(this).attach(this).commit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void streamVideo() {
        // The "0" passed here and in playVideoFromFile is the start time extra.
        LVATabUtilities.playVideo(getActivity(), videos[indexOfVideoToPlay].getFilename(), "0");
    }

    public void playVideoFromFile() {
        Intent intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
        // The path is the app's external files directory plus the S3 filename with all whitespace
        // removed, the same name DownloadTask writes to, for example "Morning Flow.mp4" becomes
        // "<dir>/MorningFlow.mp4".
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
        startActivity(intent);
    }

    /**
     * True when at least one task in the shared list is in the RUNNING state; tasks still queued
     * or already finished do not count.
     */
    public static Boolean downloadInProgress() {
        Boolean returnValue = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    public void downloadVideo() {

        // A running task in the shared list only triggers the notice below; the new download is
        // still created and executed.
        Boolean downloadInProgress = false;
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }
        // AsyncTask.execute runs tasks one after another on the default serial executor, which is
        // why the notice says this download will wait for the others.
        if (downloadInProgress) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }

        // The task's field initialisers copy indexOfVideoToPlay, gridView and both tab positions
        // now, so later taps do not change which video it saves or where it draws progress.
        DownloadTask downloadTask = new DownloadTask(getActivity());
        downloadTasks.add(downloadTask);

        String videoToDownload = videos[indexOfVideoToPlay]
                .getFilename();
        String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);

        // Videos with a Vimeo entry download the link for the "videoDefinition" preference, which
        // defaults to "LD" and may also be "SD" or "HD".
        if (LVATabUtilities.vimeoLD.get(vimeoFilename) != null) {
            Log.e("BRIDENO", "Vimeo link found - downloading from vimeo");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String videoDefinition = sharedPref.getString("videoDefinition", "LD");

            if (videoDefinition.equals("LD")) {
                downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
            } else if (videoDefinition.equals("SD")) {
                downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
            } else if (videoDefinition.equals("HD")) {
                downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
            }
        } else {
            Log.e("BRIDENO", "NO vimeo link found - downloading first video filename");

            // The last four characters, the extension, are replaced by ".webm" and the name is
            // passed through generateSignedUrl, for example "lesson1.mp4" becomes a signed URL for
            // "lesson1.webm".
            downloadTask.execute(LVATabUtilities.generateSignedUrl(getActivity(), videoToDownload.substring(0, videos[indexOfVideoToPlay]
                    .getFilename().length() - 4)
                    + ".webm"));
        }
    }

    public ViewGroup setUpGridView(LayoutInflater inflater, ViewGroup container) {
        // Index 0 of getScreenSize is the width and index 1 the height; all spacing and sizes
        // below are fractions of these pixel values.
        final int screenWidth = LVAButtonGroup.getScreenSize(getActivity())[0];
        final int screenHeight = LVAButtonGroup.getScreenSize(getActivity())[1];

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
        RelativeLayout.LayoutParams rLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rLP);

        ViewGroup gridAllTab;
        int verticalSpacing;
        int numColumns;

        // This branch inflates the small layout with one column and vertical spacing of 1.5% of
        // screen height; the else branch also sizes and fills the header image and title, which
        // only the large layout contains.
        if (LVATabUtilities.getDeviceSizeCategory(getActivity()) == "small"
                || LVATabUtilities.getDeviceSizeCategory(getActivity()) == "normal"
                || LVATabUtilities.getDeviceSizeCategory(getActivity()) == "undefined") {

            gridAllTab = (ViewGroup) inflater.inflate(
                    R.layout.fragment_grid_all_small, container, false);
            verticalSpacing = (int) (0.015 * screenHeight);
            numColumns = 1;
        } else { // "large" &  "xlarge"

            int layoutParamsWidth;
            int layoutParamsHeight;
            int layoutParamsTopMargin;
            int layoutParamsRightMargin;

            // Size the header image for the current orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 200 dp is converted to pixels with the usual +0.5 rounding and removed from the
                // width before taking 75%; for width 1280 at density 1 that is 0.75 * 1079.5 = 809
                // px wide and 485 px high.
                layoutParamsWidth = (int) (0.75 * (screenWidth - (200 * getResources().getDisplayMetrics().density + 0.5f)));
                layoutParamsHeight = (int) (0.6 * layoutParamsWidth);
                layoutParamsTopMargin = (int) (0.15 * screenHeight);
                layoutParamsRightMargin = (int) (0.05 * screenWidth);
                numColumns = 1;
            } else {
                layoutParamsWidth = (int) (0.8 * screenWidth);
                layoutParamsHeight = (int) (0.6 * layoutParamsWidth);
                layoutParamsTopMargin = (int) (0.05 * screenHeight);
                layoutParamsRightMargin = 0;
                // Roughly 90% of the number of 400 dp columns that fit the width, truncated; for
                // width 2560 at density 2 that is 0.9 * 3.198, giving 2 columns.
                numColumns = (int) (0.9 * (screenWidth / (400 * getResources().getDisplayMetrics().density + 0.5f)));
            }

            gridAllTab = (ViewGroup) inflater.inflate(
                    R.layout.fragment_grid_all_large, container, false);

            // Set up thumbnail view
            ImageView thumbnail = (ImageView) gridAllTab.findViewById(R.id.thumbnail);
            if (viewProperties.get("ContentImage") != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        layoutParamsWidth, layoutParamsHeight);
                lp.setMargins(0, layoutParamsTopMargin, layoutParamsRightMargin, 0);
                thumbnail.setLayoutParams(lp);
                ImageLoader imageLoader = ImageLoader.getInstance();
                String imageDrawable = "drawable://"
                        + getActivity().getResources().getIdentifier(
                        viewProperties.get("ContentImage").split("\\.")[0],
                        "drawable", getActivity().getPackageName());
                imageLoader.displayImage(imageDrawable, thumbnail);
            } else { // If there's no image,
                // zero out this view
                thumbnail
                        .setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }

            // Set up thumbnail text (header title)
            TextView thumbnailLabel = (TextView) gridAllTab
                    .findViewById(R.id.thumbnailLabel);
            String headerTitle = viewProperties.get("ContentTitle");
            // A missing or empty ContentTitle hides the label with GONE so it takes no space above
            // the grid.
            if (headerTitle != null && !headerTitle.equals("")) {
                thumbnailLabel.setText(headerTitle);
                thumbnailLabel.setBackgroundColor(Color.parseColor("#777777"));
                thumbnailLabel.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                thumbnailLabel.setVisibility(View.GONE);
            }
            verticalSpacing = (int) (0.01 * screenHeight);
        }

        gridView = (GridView) gridAllTab.findViewById(R.id.gridView);

        gridView.setNumColumns(numColumns);
        gridView.setBackgroundColor(0);

        gridView.setVerticalSpacing(verticalSpacing);
        // Horizontal gaps are 5% of the screen width in every layout; vertical gaps differ by
        // layout (1.5% or 1% of height).
        gridView.setHorizontalSpacing((int)(0.05 * screenWidth));

        gridView.setCacheColorHint(0);
        gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);

        StateListDrawable sld = new StateListDrawable();

        // NavBarColourHEX must be a string Color.parseColor accepts, such as "#RRGGBB"; the
        // selector shows the darker colour only in the pressed state.
        int gridbuttonColour = Color.parseColor(LVATabUtilities
                .getAppProperty("NavBarColourHEX"));
        // Darken the nav bar colour by 40% to create the 'pressed' colour
        float[] hsv = new float[3];
        Color.colorToHSV(gridbuttonColour, hsv);
        hsv[2] *= 0.6f; // value component
        int gridbuttonTransparentColour = Color.HSVToColor(hsv);

        sld.addState(new int[] { android.R.attr.state_pressed },
                new ColorDrawable(gridbuttonTransparentColour));

        gridView.setSelector(sld);

        // The adapter gets the same videos array this fragment edits, so setting a video purchased
        // or downloaded and then calling invalidateViews is enough to redraw its buttons.
        gridView.setAdapter(new LVAGridAllArrayAdapter(getActivity(), videos,
                screenWidth, screenHeight, viewProperties, tabPosition,
                subTabPosition));

        // Outside the small layout the grid gets 5% left, right and top margins and a bottom
        // margin of 2% of the width; the cast assumes the grid's parent in that layout is a
        // LinearLayout.
        if (LVATabUtilities.getDeviceSizeCategory(getActivity()) != "small"
                && LVATabUtilities.getDeviceSizeCategory(getActivity()) != "normal"
                && LVATabUtilities.getDeviceSizeCategory(getActivity()) != "undefined") {
            Log.e("BRIDENO", "Setting padding");
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridView
                    .getLayoutParams();

            int leftMargin = (int) (0.05 * screenWidth);
            int rightMargin = (int) (0.05 * screenWidth);
            int topMargin = (int) (0.05 * screenHeight);
            int bottomMargin = (int) (0.02 * screenWidth);
            lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            gridView.setLayoutParams(lp);
        }

        Log.e("BRIDENO", "Setting up background for LVAGridAllTab");
        // Applies the background described by viewProperties to the inflated root, last, so it
        // sees the finished layout.
        LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), gridAllTab, viewProperties);

        return gridAllTab;
    }

    @Override
    public void updateFileSize(String videoFilenameUrl, int fileSize) {
        // update videos array
        for (int i = 0; i < videos.length; i++) {
            // Matching drops the last four characters, the extension, and keeps any video whose
            // filename contains the rest, for example "intro.mp4" updates every video whose
            // filename contains "intro".
            if (videos[i].getFilename().contains(videoFilenameUrl.substring(0, videoFilenameUrl.length() - 4))) {
                Log.e("BRIDENO", "Updating video " + i + " with file size " + fileSize);
                videos[i].setFileSize(fileSize);
            }
        }
        printFileSizes();
        LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridAllTab" + tabPosition + ":" + subTabPosition);
    }

    @Override
    public int isVideoDownloaded(int index) {
        Log.e("BRIDENO", "LVAGridViewTab isVideoDownloaded(" + index + ") for "
                + videos[index].getDisplayName());

        Log.e("BRIDENO", "isDownloaded - " + videos[index].isDownloaded(getActivity()));

        // The int is a status code that callers compare with LVAConstants values such as
        // VIDEO_DOWNLOADED and VIDEO_DOWNLOADING.
        return videos[index].isDownloaded(getActivity());
    }

    protected void onItemClick(ListView l, View v, int position, long id) {
        // The position is shifted by one, so row 1 plays videos[0].
        LVATabUtilities.playVideo(getActivity(), videos[position - 1].getFilename(), "0");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Anchors the shared controller to the preview VideoView and pads it so it lines up with
        // the video, then hides it until onTouch shows it.
        int screenWidth = LVATabUtilities.getScreenSize(getActivity())[0];

        View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);

        final VideoView previewPaneVV = (VideoView) getActivity().findViewById(
                R.id.previewPaneVV);
        controller.setId(LVAConstants.MEDIA_CONTROLLER);
        controller.setAnchorView(previewPaneVV);
        controller.setMediaPlayer(previewPaneVV);
        controller.setVideoView(previewPaneVV);

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the right padding is the container width minus the video width, for
            // example 900 - 720 = 180 px.
            controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth()
                    - previewPaneVV.getWidth(), 0);
        } else {
            // In portrait the spare width is split evenly, for example a 1080 px screen and a 720
            // px video give 180 px on each side.
            controller.setPadding((screenWidth - previewPaneVV.getWidth()) / 2,
                    0, (screenWidth - previewPaneVV.getWidth()) / 2, 0);
        }

        Log.e("BRIDENO", "previewPaneVV.getWidth() - "
                + previewPaneVV.getWidth());
        Log.e("BRIDENO", "screenWidth - " + screenWidth);
        Log.e("BRIDENO", "thumbnailRelativeLayout.getWidth() - "
                + thumbnailRelativeLayout.getWidth());

        previewPaneVV.setMediaController(controller);
        // Set after setMediaController so the controller starts hidden; onTouch makes it visible
        // and onStop hides it again.
        controller.setVisibility(View.GONE);
    }

    public void setTabPosition(int newTabPosition) {
        tabPosition = newTabPosition;
    }

    public void setSubTabPosition(int newSubTabPosition) {
        subTabPosition = newSubTabPosition;
    }

    @Override
    public LVAVideo getVideo(int index) {
        return videos[index];
    }

    @Override
    public int videoCount() {
        return videos.length;
    }

    @Override
    public void printFileSizes() {
        for (int i = 0; i < videos.length; i++) {
            Log.e("BRIDENO", videos[i].getDisplayName() + " filesize - " + videos[i].getFileSize());
        }
    }

    // This method returns an array of product IDs of all videos except the one at indexOfVideoToPlay
    public String[] getOtherProductIds(int indexOfVideoToPlay) {
        // The result keeps the order of videos and drops one entry; for four videos and index 1 it
        // is ids 0, 2 and 3, since entries after the skipped one move down one slot. It needs at
        // least one video and an index inside the array.
        String[] otherProductIds = new String[videos.length - 1];
        Boolean found = false;
        for (int i = 0; i < videos.length; i++) {
            if (!found) {
                if (i != indexOfVideoToPlay) {
                    otherProductIds[i] = videos[i].getProductId();
                } else {
                    found = true;
                }
            } else {
                otherProductIds[i - 1] = videos[i].getProductId();
            }
        }
        return otherProductIds;
    }

    /**
     * Runs when a purchase flow started with request code 10001 returns; a failure is only logged,
     * and a success sets the AlreadyMadeAPurchase flag, records the SKU and shows a confirmation.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("BRIDENO", "purchaseFinishedListener");
            if (result.isFailure()) {
                Log.e("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
            } else {
                Log.e("BRIDENO", "LVAGridAllTab Purchase Result");
                Log.e("BRIDENO", "Response - " + result.getResponse());
                Log.e("BRIDENO", "Message - " + result.getMessage());

                if (result.isSuccess()) {
                    // Make sure to set the user preference - this is read in showPurchaseAlert()
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                            getActivity().getPackageName(), Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("AlreadyMadeAPurchase", true).commit();

                    // Record this purchase in SharedPreferences
                    LVATabUtilities.recordPurchasedProduct(getActivity(), purchase.getSku());

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Purchase successful!")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The button update waits for the user's OK;
                                            // updateButtons marks the video at indexOfVideoToPlay
                                            // and, when the SKU is a bundle, the bundle's videos.
                                            updateButtons(purchase.getSku());
                                        }
                                    }).show();
                }
            }
        }
    };

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    // triggered by queryInventoryAsync in queryInventory()
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Kept as a field so queryInventory can pass the same listener to every
            // queryInventoryAsync call.
            onQueryInventoryFinishedHandler(result, inventory);
        }
    };

    @Override
    public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {
        Log.d("BRIDENO", "LVAGridAllTab - Query inventory finished.");

        // Is it a failure?
        if (result.isFailure()) {
            Log.d("BRIDENO", "Failed to query inventory: " + result);
            return;
        }

        Log.d("BRIDENO", "Query inventory was successful.");

        try {
            // Fresh arrays on each successful query, so an entry whose lookup fails below stays
            // null and does not keep an older price.
            productPrice = new String[videos.length];
            productTitle = new String[videos.length];
            parentProductPrice = new String[videos.length];
            parentProductTitle = new String[videos.length];

            SkuDetails theSkuDetails;
            for (int i = 0; i < videos.length; i++) {
                // Inventory lookups use lowercase product ids, the same form queryInventory sends
                // as SKUs.
                Purchase thisProductId = inventory.getPurchase(videos[i].getProductId().toLowerCase());
                Log.e("BRIDENO", "LVAGridAllTab Checking whether product is purchased " + videos[i].getProductId().toLowerCase() + " - " + (thisProductId != null));

                Purchase parentProductID = inventory
                        .getPurchase(videos[i].getParentProductId()
                                .toLowerCase());
                // A video counts as purchased when either its own product or its parent product is
                // owned; with neither owned the flag is set back to false.
                videos[i]
                        .setPurchased((thisProductId != null || parentProductID != null));

                // A missing SkuDetails for the product or its parent throws here; the catch skips
                // only the rest of this video and the loop goes on.
                try {
                    theSkuDetails = inventory.getSkuDetails(videos[i].getProductId().toLowerCase());
                    Log.e("BRIDENO", "productPrice[i] = " + theSkuDetails.getPrice());
                    productPrice[i] = theSkuDetails.getPrice();
                    productTitle[i] = theSkuDetails.getDescription();

                    theSkuDetails = inventory.getSkuDetails(videos[i].getParentProductId().toLowerCase());
                    Log.e("BRIDENO", "parentProductPrice[i] = " + theSkuDetails.getPrice());
                    parentProductPrice[i] = theSkuDetails.getPrice();
                    parentProductTitle[i] = theSkuDetails.getDescription();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Saves the new purchased flags, then invalidateViews makes the adapter rebind every
            // visible cell with them.
            LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridAllTab" + tabPosition);
            gridView.invalidateViews();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Fills each catalogue entry's price, title and owned flag; showPurchaseAlert later reads
        // them through getIAP for its button labels.
        for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
            LVAInAppPurchase thisIAP = LVATabUtilities.inAppPurchases[i];

            // Get the price of this IAP
            try {
                SkuDetails theSkuDetails = inventory.getSkuDetails(thisIAP.getProductId().toLowerCase());
                thisIAP.setPrice(theSkuDetails.getPrice());
                thisIAP.setTitle(theSkuDetails.getDescription());
                Log.e("BRIDENO", "Price for " + thisIAP.getProductId().toLowerCase() + " is " + theSkuDetails.getPrice() + ".");
                Log.e("BRIDENO", "Title for " + thisIAP.getProductId().toLowerCase() + " is " + theSkuDetails.getDescription() + ".");

                Purchase thisProductId = inventory
                        .getPurchase(thisIAP.getProductId()
                                .toLowerCase());
                // Owned only when the inventory holds a purchase for this id and
                // verifyDeveloperPayload accepts it.
                Boolean purchasedThisIAP = thisProductId != null && verifyDeveloperPayload(thisProductId);
                thisIAP.setPurchased(purchasedThisIAP);
                Log.e("BRIDENO", "purchasedThisIAP - " + purchasedThisIAP);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Go through all the available bundles and mark the videos of every
        // purchased bundle as purchased
        try {
            // Each key of iapBundles is a bundle product id and each value a comma-separated list
            // of the video product ids it contains.
            for (Map.Entry<String, String> entry : LVATabUtilities.iapBundles.entrySet()) {
                Purchase thisProductID = inventory.getPurchase(entry.getKey().toLowerCase());
                Boolean checkThisParentProductID = thisProductID != null && verifyDeveloperPayload(thisProductID);

                // If this parent product has been purchased,
                if (checkThisParentProductID) {
                    // retrieve the video IDs included in this parent product
                    String[] videoProductIDs = entry.getValue().split("\\,");
                    // iterate through videoProductIDs and see if any of the videos in this tab match it
                    for (int i = 0; i < videoProductIDs.length; i++) {
                        for (int j = 0; j < videos.length; j++) {
                            // This match is exact and case sensitive, unlike the lowercase
                            // inventory lookups above.
                            if (videos[j].getProductId().equals(videoProductIDs[i])) {
                                videos[j].setPurchased(true);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        // The payload is not checked; every purchase is accepted
        p.getDeveloperPayload();

        return true;
    }

    /**
     * Asks for the owned items plus store details of every catalogue product; the answer arrives
     * on gotInventoryListener, which calls onQueryInventoryFinishedHandler.
     */
    public void queryInventory() {
        Log.e("BRIDENO", "LVAPreviewTab queryInventory");
        // In-App Purchases: add SKUs to query
        List<String> additionalSkuList = new ArrayList<String>();

        for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
            additionalSkuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
        }

        for (int i = 0; i < additionalSkuList.size(); i++) {
            Log.e("BRIDENO", "Querying for SKU - " + additionalSkuList.get(i));
        }
        try {
            // flagEndAsync clears the helper's in-progress flag so a new async query can start; a
            // failure here, such as a helper that is not set up, is only logged.
            LVATabUtilities.iabHelper.flagEndAsync();
            LVATabUtilities.iabHelper.queryInventoryAsync(true, additionalSkuList,
                    gotInventoryListener);
            Log.e("BRIDENO", "LVAPreviewTab queryInventory");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Added for Controller
        controller.setVisibility(View.VISIBLE);
        // Returning false leaves the touch unconsumed, so other handlers still receive it.
        return false;
    }

    /**
     * Hides the shared controller so it is not left showing when the fragment returns to view.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Added for Controller
        controller.setVisibility(View.GONE);
    }

    public void playFreePreviewVideo(int index) {
        // Plays the preview clip named by the video record, not its main file.
        Log.e("BRIDENO", "playFreePreviewVideo - " + videos[index].getPreviewVideo());
        LVATabUtilities.playVideo(getActivity(), videos[index].getPreviewVideo(), "0");
    }

    public IabHelper getIabHelper() {
        // Same static helper this class uses directly, exposed through LVATabUtilities so other
        // code can reach it through this tab.
        return LVATabUtilities.iabHelper;
    }

    public void updateButtons(String purchasedProductID) {
        // This method sets all the videos that are in the purchasedProductID to isPurchased == true for the current user
        Log.e("BRIDENO", "updateButtons for index - " + indexOfVideoToPlay);

        // The tapped video is marked first, whatever SKU was bought, so a single-video purchase
        // needs no bundle lookup.
        videos[indexOfVideoToPlay].setPurchased(true);

        // If the purchased product is a bundle, mark all of its videos as purchased
        for (Map.Entry<String, String> entry : LVATabUtilities.iapBundles.entrySet()) {
            // Compared exactly against the map key, while inventory queries use lowercase ids.
            if (purchasedProductID.equals(entry.getKey())) {
                // retrieve the video IDs included in this parent product
                String[] videoProductIDs = entry.getValue().split("\\,");
                // iterate through videoProductIDs and see if any of the videos in this tab match it
                for (int i = 0; i < videoProductIDs.length; i++) {
                    for (int j = 0; j < videos.length; j++) {
                        if (videos[j].getProductId().equals(videoProductIDs[i])) {
                            videos[j].setPurchased(true);
                        }
                    }
                }
            }
        }

        // Persists the new flags before redrawing, so a later load of this key sees the purchase.
        LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridAllTab" + tabPosition);

        // Rebinds the visible cells so the adapter can swap "Purchase" for the purchased buttons.
        gridView.invalidateViews();
    }

    public void handleButtonTouch(View v) {

        int buttonPosition;
        Log.e("BRIDENO", "LVAGridAllTab handleButtonTouch");
        // While an opened nested list is attached, every tap is forwarded to it and this tab does
        // nothing more.
        if (subChapterTab instanceof LVAGridAllTab && subChapterTab.isAdded()) {
            // The opened sub-list's buttons are its own
            ((LVAGridAllTab) subChapterTab).handleButtonTouch(v);
            return;
        }

        try {
            Button button = (Button) v;
            // The tag must look like "<position>|<unique string>"; the unique string is checked
            // against filename + display name + subtitle of videos[position], so the button acts
            // only on the video it was built for.
            String[] tagStringArray = ((String) button.getTag())
                    .split("\\|");
            buttonPosition = Integer.parseInt(tagStringArray[0]);
            String tagString = tagStringArray[1];
            String matchingTagString = videos[buttonPosition]
                    .getFilename()
                    + videos[buttonPosition].getDisplayName()
                    + videos[buttonPosition].getSubtitle();
            // Set before the action branches because the dialogs, the purchase flow and
            // downloadVideo all read the static index afterwards.
            indexOfVideoToPlay = buttonPosition;

            Log.e("BRIDENO", "Current Tab Position - "
                    + LVATabUtilities.tabBeingDisplayed);
            Log.e("BRIDENO", "Button Position - " + buttonPosition);
            Log.e("BRIDENO", "Button Unique String - " + tagString);
            Log.e("BRIDENO", "Matching Unique String - "
                    + matchingTagString);
            Log.e("BRIDENO", "Button Text - " + button.getText());

            // Each branch needs the tag to match and then picks the action by the button's visible
            // text: Preview, Details, Purchase, Download, Play, Delete or Open.
            if (tagString.equals(matchingTagString)
                    && button.getText().equals("Preview")) {
                // An unformatted description longer than five characters gets a details dialog
                // with a "Play preview" button; a shorter one plays the preview directly.
                if (videos[buttonPosition].getUnformattedDescription().length() > 5) {
                    WebView myWebView = new WebView(getActivity());
                    // Every "black" in the HTML becomes "white" to suit the dialog's dark
                    // background, and the drawable base URL lets the HTML reference images by
                    // resource file name.
                    myWebView.loadDataWithBaseURL("file:///android_res/drawable/", videos[indexOfVideoToPlay].getDescription().replace("black", "white"),
                            "text/html", "UTF-8", null);
                    myWebView.setBackgroundColor(Color.TRANSPARENT);
                    myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Details")
                            .setView(myWebView)
                            .setNegativeButton("Play preview", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    playFreePreviewVideo(indexOfVideoToPlay);
                                }
                            })
                            .setPositiveButton("Close",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                } else {
                    Log.e("BRIDENO", "Not showing description");
                    playFreePreviewVideo(indexOfVideoToPlay);
                }

            } else if (tagString.equals(matchingTagString)
                    && button.getText().equals("Details")) {

                // Not using standard AlertDialog since it can't handle large amounts of text very well,
                // so using a custom view with a more flexible WebView that can scroll properly.
                WebView myWebView = new WebView(getActivity());
                myWebView.loadDataWithBaseURL("file:///android_res/drawable/", videos[indexOfVideoToPlay].getDescription().replace("black", "white"),
                        "text/html", "UTF-8", null);
                myWebView.setBackgroundColor(Color.TRANSPARENT);
                myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                new AlertDialog.Builder(getActivity())
                        .setTitle("Details")
                        .setView(myWebView)
                        .setPositiveButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();

            } else if (tagString.equals(matchingTagString)
                    && button.getText().equals("Purchase")) {
                // If the video is part of a bundle, show the alert to choose what to buy;
                // otherwise go straight to the purchase flow

                Boolean parentProductAvailableForPurchase = LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID(getActivity(),
                        videos[indexOfVideoToPlay].getProductId());
                Log.e("BRIDENO", "parentProductAvailableForPurchase - "
                        + parentProductAvailableForPurchase);

                // When a bundle containing this video can be bought, the user chooses in
                // showPurchaseAlert; otherwise the single product's flow starts at once.
                if (parentProductAvailableForPurchase) {
                    showPurchaseAlert();
                } else {
                    if (LVATabUtilities.iabHelper != null) {
                        // Clears any pending async flag first, since the helper refuses to start a
                        // flow while another operation is marked as running.
                        LVATabUtilities.iabHelper.flagEndAsync();
                    }
                    // Request code 10001 and an empty developer payload; the result comes back
                    // through purchaseFinishedListener.
                    LVATabUtilities.iabHelper
                            .launchPurchaseFlow(
                                    getActivity(),
                                    videos[indexOfVideoToPlay].getProductId()
                                            .toLowerCase(), 10001,
                                    purchaseFinishedListener, "");

                }
            } else if (tagString.equals(matchingTagString)
                    && button.getText().equals("Download")) {

                downloadVideo();

            } else if (tagString.equals(matchingTagString)
                    && button.getText().equals("Play")) {

                // Only a fully downloaded file is played locally; a video still downloading or not
                // downloaded is streamed.
                int videoStatus = videos[indexOfVideoToPlay]
                        .isDownloaded(getActivity());
                Log.e("BRIDENO", "videoStatus - " + videoStatus);
                if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
                    streamVideo();
                } else if (videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
                    playVideoFromFile();
                } else {
                    streamVideo();
                }

            } else if (tagString.equals(matchingTagString)
                    && button.getText().equals("Delete")) {

                new AlertDialog.Builder(getActivity())
                        .setTitle("Are you sure?")
                        .setMessage(
                                "This video will be deleted from your device.")
                        .setNegativeButton("Yes, delete this video",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Runs only after the user confirms; invalidateViews then
                                        // rebinds the cells so the buttons show the video as not
                                        // downloaded.
                                        videos[indexOfVideoToPlay]
                                                .deleteVideo(getActivity());
                                        gridView.invalidateViews();
                                    }
                                })
                        .setPositiveButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();

            } else if (tagString.equals(matchingTagString)
                    && button.getText().equals("Open")) {

                // A special filename marks a row that opens another screen instead of a video:
                // "Video With Chapter List" opens a chapters tab and "List View" opens a nested
                // grid.
                if (videos[indexOfVideoToPlay].getFilename().equals("Video With Chapter List")) {
                    subChapterTab = new LVAGridChaptersTab();
                    ((LVAGridChaptersTab) subChapterTab).setTabPosition(tabPosition);
                    ((LVAGridChaptersTab) subChapterTab).setSubTabPosition(indexOfVideoToPlay);
                    ((LVAGridChaptersTab) subChapterTab).setMainVideoDetails(videos[indexOfVideoToPlay]);
                    // Added over android.R.id.content with a back stack entry, so Back removes the
                    // child screen and returns to this grid.
                    getFragmentManager().beginTransaction().add(android.R.id.content, subChapterTab, "Preview").addToBackStack("Videos").commit();
                } else if (videos[indexOfVideoToPlay].getFilename().equals("List View")) {
                    // Go down one level (the tab is the first level). Open this page as a subpage
                    subChapterTab = new LVAGridAllTab();
                    ((LVAGridAllTab) subChapterTab).setTabPosition(tabPosition);
                    ((LVAGridAllTab) subChapterTab).setSubTabPosition(indexOfVideoToPlay);
                    // The nested grid gets this row's index as its subTabPosition, which makes its
                    // onCreateView load the submenu files for that row.
                    getFragmentManager().beginTransaction().add(android.R.id.content, subChapterTab, "Preview").addToBackStack("Videos").commit();
                }
            }

        } catch (ClassCastException e) {
            // Must be from one of the videos in the chapter tab
            try {
                ((LVAGridChaptersTab) subChapterTab).handleButtonTouch(v);
            } catch (Exception ex) {
                // Reached when the view or its tag is not of the expected type; the tap is then
                // handed to the chapters tab, and any error there is only logged.
                ex.printStackTrace();
            }
        }
    }

    public void showPurchaseAlert() {
        // Builds a dialog listing one buy button for the video and one per available parent
        // bundle; the title and message can come from the CustomPurchaseAlertTitle and
        // CustomPurchaseAlertMessage properties.
        String purchaseAlertTitle = "Which video would you like to purchase?";
        if (viewProperties.get("CustomPurchaseAlertTitle") != null) {
            purchaseAlertTitle = viewProperties.get("CustomPurchaseAlertTitle");
        }
        String purchaseAlertMessage = viewProperties.get("CustomPurchaseAlertMessage");
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                getActivity().getPackageName(), Context.MODE_PRIVATE);
        // Read and logged only here; purchaseFinishedListener sets it after each successful
        // purchase.
        Boolean alreadyMadeAPurchase = sharedPreferences.getBoolean("AlreadyMadeAPurchase", false);

        // The literal "blank" marks a video without a description; any other text shows the
        // Details button and its divider.
        Boolean videoHasDescription = !videos[indexOfVideoToPlay].getDescription().equals("blank");
        Boolean parentProductAvailableForPurchase = LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID(getActivity(),
                videos[indexOfVideoToPlay].getProductId());

        Log.e("BRIDENO", "!videos[indexOfVideoToPlay].getParentProductId().equals(\"blank\") - " + !videos[indexOfVideoToPlay].getParentProductId().equals("blank"));
        Log.e("BRIDENO", "!alreadyMadeAPurchase - " + !alreadyMadeAPurchase);
        Log.e("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View purchaseAlertView = layoutInflater.inflate(R.layout.purchase_alert_layout, null);

        // Created, not shown, so the button handlers below can dismiss this exact dialog after
        // starting a purchase flow.
        final AlertDialog purchaseAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(purchaseAlertTitle)
                .setMessage(purchaseAlertMessage)
                .setView(purchaseAlertView)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                })
                .create();

        if (videoHasDescription) {

            Button detailsButton = (Button) purchaseAlertView.findViewById(R.id.detailsButton);
            detailsButton.setVisibility(View.VISIBLE);

            View detailsButtonDivider = purchaseAlertView.findViewById(R.id.detailsButtonDivider);
            detailsButtonDivider.setVisibility(View.VISIBLE);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LVATabUtilities.showDetailsAlert(getActivity(), videos[indexOfVideoToPlay], viewProperties);
                }
            });

        }

        LinearLayout purchaseParentProductButtonLayout = (LinearLayout) purchaseAlertView.findViewById(R.id.purchaseBundleButtonLayout);

         //Add button to buy just this product

            try {
                String purchaseThisItemText = "Buy ";

                // Price and title come from the catalogue entry filled by
                // onQueryInventoryFinishedHandler; when getIAP finds no entry the
                // NullPointerException is caught and the single-video button is left out.
                String price = LVATabUtilities.getIAP(videos[indexOfVideoToPlay].getProductId()).getPrice();
                String thisProductTitle = LVATabUtilities.getIAP(videos[indexOfVideoToPlay].getProductId()).getTitle();
                // An empty price leaves the label as just "Buy "; otherwise it reads, for example,
                // "Buy 'Sun Salutation' for $2.99".
                if (!price.equals("")) {
                    purchaseThisItemText += "'" + thisProductTitle + "'" + " for " + price;
                }

                Button purchaseThisProductButton = new Button(getActivity());
                purchaseThisProductButton.setBackgroundColor(Color.TRANSPARENT);
                purchaseThisProductButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Small);
                purchaseThisProductButton.setText(purchaseThisItemText);
                purchaseThisProductButton.setTextColor(Color.WHITE);

                purchaseThisProductButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LVATabUtilities.iabHelper != null) {
                            LVATabUtilities.iabHelper.flagEndAsync();
                        }
                        LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), videos[indexOfVideoToPlay].getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
                        purchaseAlertDialog.dismiss();
                    }
                });

                View divider = new View(getActivity());
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(Color.parseColor("#555555"));

                purchaseParentProductButtonLayout.addView(purchaseThisProductButton);
                purchaseParentProductButtonLayout.addView(divider);

            } catch (NullPointerException npe) {
                // Only the bundle buttons, if any, are added in this case.
                Log.d("BRIDENO", "This product isn't available for purchase");
                npe.printStackTrace();
        }

        if (parentProductAvailableForPurchase) {
            // The parent ids arrive as one comma-separated string; an empty string splits into a
            // single "" entry, which the next check treats as no bundles.
            String parentProducts[] = LVATabUtilities.returnParentProductIDsForGivenProductID(videos[indexOfVideoToPlay].getProductId()).split("\\,");

            // Each bundle gets a "Buy '<title>' for <price>" button followed by a 1 px grey
            // divider, in the order of the list.
            if (!parentProducts[0].equals("")) {
                for (int i = 0; i < parentProducts.length; i++) {
                    Log.e("BRIDENO", "parentProducts[" + i + "]");
                    Log.e("BRIDENO", "parentProducts[" + i + "] - " + parentProducts[i]);

                    String price = LVATabUtilities.getIAP(parentProducts[i]).getPrice();
                    String parentProductTitle = LVATabUtilities.getIAP(parentProducts[i]).getTitle();

                    // Add button to buy a parent product bundle
                    Button purchaseParentProductButton = new Button(getActivity());
                    purchaseParentProductButton.setBackgroundColor(Color.TRANSPARENT);
                    purchaseParentProductButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Small);
                    purchaseParentProductButton.setTextColor(Color.WHITE);

                    String purchaseParentProductText = "Buy '" + parentProductTitle + "' for " + price;
                    purchaseParentProductButton.setText(purchaseParentProductText);
                    purchaseParentProductButton.setVisibility(View.VISIBLE);
                    // Copied into a final local because the click listener runs later, and
                    // lowercased to match the store SKUs.
                    final String parentProductID = parentProducts[i].toLowerCase();

                    purchaseParentProductButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LVATabUtilities.iabHelper != null) {
                                LVATabUtilities.iabHelper.flagEndAsync();
                            }
                            LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), parentProductID, 10001, purchaseFinishedListener, "");
                            purchaseAlertDialog.dismiss();
                        }
                    });

                    View divider = new View(getActivity());
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(Color.parseColor("#555555"));

                    purchaseParentProductButtonLayout.addView(purchaseParentProductButton);
                    purchaseParentProductButtonLayout.addView(divider);
                }
            }
        }

        // Shown only after all buttons are added, so the dialog opens with its full list.
        purchaseAlertDialog.show();
    }

    /**
     * Downloads one video file on a background thread, reports progress as a percentage on the
     * captured grid, and on completion hides the overlay and shows a toast; it returns null on
     * success or an error text.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        private String urlBeingDownloaded;
        /**
         * Initialised from the outer fields when the task is constructed; onActivityCreated may
         * later point downloadTaskGridView at a newer grid of the same tab and submenu.
         */
        public GridView downloadTaskGridView = gridView;
        private int index = indexOfVideoToPlay;
        private int downloadTaskTabPosition = tabPosition;
        private int downloadTaskSubTabPosition = subTabPosition;
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Keep the CPU awake while the file downloads
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; the outer finally
            // releases it on every return path, including the error returns.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();
            try {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    Log.d("BRIDENO", "LVAGridAllTab doInBackground(" + sUrl[0] + ")");
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // Any status other than 200 ends the task with a text that onPostExecute shows
                    // as "Download error: ...".
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                    }

                    // Content length is -1 when the server does not send it; the value is saved as
                    // the video's file size and persisted before the body is read.
                    int fileLength = connection.getContentLength();
                    videos[index].setFileSize(fileLength);
                    LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridAllTab" + tabPosition + ":" + subTabPosition);

                    input = connection.getInputStream();
                    // Same whitespace-free name that playVideoFromFile opens, so a finished file
                    // is found there.
                    output = new FileOutputStream(context.getExternalFilesDir(null) + "/"
                            + videos[index].getS3Filename().replaceAll("\\s+", ""));

                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // only publish progress if the total length is known
                        if (fileLength > 0) {
                            // total is a long, so total * 100 does not overflow on large files;
                            // for 50,000,000 of 200,000,000 bytes it publishes 25.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    // Any exception becomes the task result, and the finally block below still
                    // closes the streams and disconnects.
                    return e.toString();
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } finally {
                wl.release();
            }
            // A null result is what onPostExecute reads as a successful download.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                // Grid children exist only for visible cells; child i shows adapter position
                // firstVisiblePosition + i, for example with first position 3 the video at index 5
                // is child 2.
                int numVisibleChildren = downloadTaskGridView.getChildCount();
                int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();

                for (int i = 0; i < numVisibleChildren; i++) {
                    int positionOfView = firstVisiblePosition + i;
                    // When the video's cell is scrolled out of view no child matches and this
                    // update is skipped.
                    if (positionOfView == index) {
                        RelativeLayout progressViewLayout = (RelativeLayout) downloadTaskGridView.getChildAt(i)
                                .findViewById(R.id.progressViewLayout);
                        progressViewLayout.setVisibility(View.VISIBLE);
                        progressViewLayout.setBackgroundColor(Color.parseColor("#1e1e1e"));
                        progressViewLayout.setAlpha(0.85f);
                        // The first visible cell's height is kept in the static field so the
                        // overlay covers the whole cell and later updates reuse the size.
                        if (heightToSetProgressLayoutTo == -1) {
                            heightToSetProgressLayoutTo = downloadTaskGridView.getChildAt(i).getHeight();
                        }
                        progressViewLayout.getLayoutParams().height = heightToSetProgressLayoutTo;

                        ProgressBar progressBar = (ProgressBar) downloadTaskGridView.getChildAt(i)
                                .findViewById(R.id.progressBar);
                        progressBar.setProgress(progress[0]);

                        TextView downloadingLabel = (TextView) downloadTaskGridView.getChildAt(i)
                                .findViewById(R.id.downloadingLabel);
                        downloadingLabel.setText("Downloading...");
                        downloadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                    }
                }
            } catch (Exception e) {
                Log.e("BRIDENO", "ERROR ON PROGRESS UPDATE");
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Leaving the shared list first means downloadInProgress and downloadVideo no longer
            // count this task.
            downloadTasks.remove(this);
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
            }
            // Reset so the next download measures its own cell height.
            heightToSetProgressLayoutTo = -1;

            int numVisibleChildren = downloadTaskGridView.getChildCount();
            int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();

            for (int i = 0; i < numVisibleChildren; i++) {
                int positionOfView = firstVisiblePosition + i;
                if (positionOfView == index) {
                    ((RelativeLayout) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout))
                            .setVisibility(View.GONE);
                }
            }
            // Rebinds the cells so the adapter can redraw this video's buttons for its new
            // download state.
            downloadTaskGridView.invalidateViews();
        }
    }
}
