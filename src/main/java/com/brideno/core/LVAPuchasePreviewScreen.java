/*
 * Previews the videos sold under one product ID and lets the user buy them through in-app billing.
 * onCreate reads the tab and product from the intent. It then scans every numbered tab data
 * resource and the extras data file, keeping only the videos whose product ID matches, and styles
 * the backgrounds, thumbnail grid, title, description and buy button from the tab's properties.
 * The button starts a purchase on the shared LVATabUtilities.iabHelper, onActivityResult hands the
 * billing result back to it, and the purchase listener marks the previewed videos as bought. The
 * video array is saved to SharedPreferences on each pause and after a purchase.
 */
package com.brideno.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LVAPuchasePreviewScreen extends Activity {

    /**
     * Kept so the anonymous click and billing listeners can pass this Activity to
     * launchPurchaseFlow and AlertDialog.Builder.
     */
    Activity activity;
    /**
     * -1 stands for the extras tab; it selects the extras properties file and becomes part of the
     * SharedPreferences key.
     */
    int tabPosition;
    String productID;
    /**
     * Used as the prefix of the SharedPreferences keys that video state is read from and written
     * to.
     */
    String callingClass;
    public Map<String, String> appProperties;
    public Map<String, String> viewProperties;
    public LVAVideo[] videos;

    /**
     * These static flags are shared by every instance and alternate through onResume/onPause. The
     * first resume sets both true, so the next pause keeps TAB_REFRESHED. The second resume clears
     * only the middle flag, so the following pause resets TAB_REFRESHED to false.
     */
    private static Boolean TAB_REFRESHED = false;
    private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_preview);

        activity = this;

        int[] screenDimensions = LVAButtonGroup.getScreenSize(this);
        int screenWidth = screenDimensions[0];
        int screenHeight = screenDimensions[1];

        Intent intent = getIntent();
        try {
            // Integer.parseInt throws NumberFormatException for a null string too, so a missing
            // extra also ends up as -1.
            tabPosition = Integer.parseInt(intent.getStringExtra("com.brideno.EXTRA_TAB"));
        } catch (NumberFormatException e) {
            tabPosition = -1;
            e.printStackTrace();
        }
        productID = intent.getStringExtra("com.brideno.EXTRA_PRODUCT_ID");
        callingClass = intent.getStringExtra("com.brideno.EXTRA_CALLING_CLASS");

        appProperties = LVATabUtilities.readPropertiesFile(this, "properties_app");
        if (tabPosition != -1) {
            Log.e("BRIDENO", "tabPosition - " + tabPosition);
            viewProperties = LVATabUtilities.readPropertiesFile(this, "properties_tab" + tabPosition
                    + "_submenu0");
        } else {
            Log.e("BRIDENO", "tabPosition - extrasTab");
            viewProperties = LVATabUtilities.readPropertiesFile(this, "properties_tab_extras");
        }

        List<LVAVideo> videosList = new ArrayList<LVAVideo>();
        Log.d("BRIDENO", "Cycling through all video tab data files to find videos match " +
                "product ID - " + this.productID);
        int tabCounter = 0;
        // getIdentifier returns 0 when no raw resource has that name, so the scan stops at the
        // first gap. With tab0data and tab1data present but no tab2data, exactly two files are
        // read.
        while (getResources().getIdentifier("tab" + tabCounter + "data", "raw", this.getPackageName()) != 0) {
            Log.d("BRIDENO", "Reading video variables from file tab" + tabCounter + "data");
            videos = LVATabUtilities.readVideoVariables(this, "tab" + tabCounter
                    + "data");
            Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
            // The key is callingClass plus the tab number, the same form onPause uses with
            // callingClass plus tabPosition.
            videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, this,
                    this.callingClass + tabCounter);
            Log.d("BRIDENO", "Picking out videos that match product ID - "
                    + this.productID);
            for (int i = 0; i < videos.length; i++) {
                // Matching is exact and case-sensitive, unlike the SKU check in the purchase
                // listener.
                if (videos[i].getProductId().equals(this.productID)) {
                    Log.d("BRIDENO", "Adding " + videos[i].getDisplayName());
                    videosList.add(videos[i]);
                }
            }

            tabCounter++;
        }

        // Also check the extras tab
        Log.d("BRIDENO", "Checking extras tab to find videos match product ID - " + this.productID);

        Log.d("BRIDENO", "Reading video variables from file tab_data_extras");
        videos = LVATabUtilities.readVideoVariables(this, "tab_data_extras");

        Log.d("BRIDENO", "Reading video file sizes from SharedPreferences");
        // Extras state is read under callingClass alone, with no tab suffix.
        videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, this, this.callingClass);

        Log.d("BRIDENO", "Picking out videos that match product ID - " + this.productID);
        for (int i = 0; i < videos.length; i++) {
            if (videos[i].getProductId().equals(this.productID)) {
                Log.d("BRIDENO", "Adding " + videos[i].getDisplayName());
                videosList.add(videos[i]);
            }
        }

        Log.d("BRIDENO", "Converting video list into an array with " + videosList.size()
                + " videos");
        // From here on, videos holds only the matching videos, and it is this array that onPause
        // and the purchase listener write back.
        videos = videosList.toArray(new LVAVideo[videosList.size()]);

        LVATabUtilities.setUpBackground(this);
        LVATabUtilities.setUpActionBar(this);
        setUpActionBar();

        Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up outer background");
        LinearLayout mainContainer = (LinearLayout) findViewById(R.id.mainContainer);
        // Both gradient stops use the same colour, so the result is a solid fill with a 2 px white
        // border.
        GradientDrawable outerBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { Color.parseColor(viewProperties.get("BackgroundColourHEX2")),
                        Color.parseColor(viewProperties.get("BackgroundColourHEX2")) });
        outerBackground.setStroke(2, Color.parseColor("#FFFFFF"));
        mainContainer.setBackgroundDrawable(outerBackground);

        Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up thumbnail and main label"
                + " background");
        GradientDrawable thumbnailandMainLabelBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { Color.parseColor(viewProperties.get("BackgroundColourHEX")),
                        Color.parseColor(viewProperties.get("BackgroundColourHEX")) });
        thumbnailandMainLabelBackground.setStroke(2, Color.parseColor("#FFFFFF"));
        LinearLayout thumbnailsAndMainLabelContainer = (LinearLayout) findViewById(
                R.id.thumbnailsAndMainLabelContainer);
        thumbnailsAndMainLabelContainer.setBackgroundDrawable(thumbnailandMainLabelBackground);

        Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up thumbnails");
        GridView imagesGridView = (GridView) findViewById(R.id.imagesGridView);
        int numberOfColumns;
        // Forces the scale factor to 1 in the map handed to the grid adapter, replacing any value
        // read from the properties file.
        this.viewProperties.put("ImageViewScaleFactor", "1");
        // The cell width in dp is converted to px, rounded with +0.5, and the screen width is
        // divided by it. With a 100 dp cell at density 2 that gives 200.5 px, so a 1080 px screen
        // yields 5 columns, which the next two lines cap at the video count and at 3. With no
        // matching videos, the column count becomes 0.
        numberOfColumns = (int) ( screenWidth / ((Integer.parseInt(this.viewProperties.get("CellWidthiPhone")))
                * LVATabUtilities.getScreenDensity(this) + 0.5f));
        // Don't use more columns than there are videos
        numberOfColumns = Math.min(numberOfColumns, videos.length);
        // Don't go higher than 3 columns
        numberOfColumns = Math.min(numberOfColumns, 3);
        imagesGridView.setNumColumns(numberOfColumns);
        // The adapter is given twice the screen width.
        imagesGridView.setAdapter(new LVAGridViewArrayAdapter(this,
                videos, screenWidth * 2, screenHeight, this.viewProperties));
        // Provide extra spacing between the cells
        Double scalingFactorToAccountForSpacing = 1.2;
        Float cellWidthConvertedToPixels = (Integer.parseInt(this.viewProperties.get("CellWidthiPhone"))
                * LVATabUtilities.getScreenDensity(this) + 0.5f);
        // The grid is made 20% wider than its cells, e.g. 1.2 × 3 × 200.5 = 721 px, which leaves
        // room for spacing.
        imagesGridView.getLayoutParams().width = (int) (scalingFactorToAccountForSpacing * numberOfColumns * cellWidthConvertedToPixels);

        Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up main label");
        TextView mainLabel = (TextView) findViewById(R.id.mainLabel);
        mainLabel.setText(LVATabUtilities.getProductTitle(this.productID));

        Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up description");
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(LVATabUtilities.getProductDescription(productID));
        GradientDrawable descriptionBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { Color.parseColor(viewProperties.get("BackgroundColourHEX")),
                        Color.parseColor(viewProperties.get("BackgroundColourHEX")) });
        descriptionBackground.setStroke(2, Color.parseColor("#FFFFFF"));
        description.setBackgroundDrawable(descriptionBackground);

        Log.d("BRIDENO", "LVAPurchasePreviewScreen - onCreate - Setting up 'Download Videos'"
                + " button");
        Button downloadVideosButton = (Button) findViewById(R.id.downloadVideosButton);
        downloadVideosButton.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
        downloadVideosButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // We can't initialize an async operation if a previous one is in progress
                if (LVATabUtilities.iabHelper != null) {
                    // Clears the helper's busy state so a flow left unfinished earlier does not
                    // block this launch. The SKU is the product ID in lower case, with request
                    // code 10001 and an empty payload.
                    LVATabUtilities.iabHelper.flagEndAsync();
                }
                LVATabUtilities.iabHelper.launchPurchaseFlow(activity,
                        productID.toLowerCase(), 10001,
                        purchaseFinishedListener, "");
            }
        });
    }

    public void onResume() {
        super.onResume();
        Log.e("BRIDENO", "LVAPurchasePreviewScreen onResume");

        try {
            if ((TAB_REFRESHED || TAB_IN_MIDDLE_OF_REFRESH)) {
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }
            else {
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();

        // Saved on every pause, under callingClass plus tabPosition; for the extras tab this ends
        // in "-1".
        LVATabUtilities.writeVideosArrayToSharedPreferences(this, this.videos, this.callingClass +
                this.tabPosition);

        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    public void onStop() {
        super.onStop();
        Log.e("BRIDENO", "onStop");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("BRIDENO", "Config Changed!");
    }

    // Handle in-app billing purchase requests
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called only when the billing helper returns true for this result; any exception
        // is just printed.
        try {
            if (LVATabUtilities.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Create listener that is notified upon completion of purchase/billing request
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // A null purchase makes the first getSku call throw; the catch only prints the trace, so
        // no dialog appears.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            try {
                Log.d("BRIDENO", "purchaseFinishedListener");

                Log.d("BRIDENO", "purchase.getSku() - " + purchase.getSku());
                Log.d("BRIDENO", "productID.toLowerCase() - " + productID.toLowerCase());

                if (result.isFailure()) {
                    Log.e("BRIDENO", "Failure response " + result.getResponse()
                            + " with message - " + result.getMessage());
                } else if (purchase.getSku().equalsIgnoreCase(
                        productID.toLowerCase())) {
                    Log.e("BRIDENO", "LVAGridChaptersTab Purchase Result");
                    Log.e("BRIDENO", "Response - " + result.getResponse());
                    Log.e("BRIDENO", "Message - " + result.getMessage());
                    // A result that matches the SKU but is not a success shows no dialog at all.
                    if (result.isSuccess()) {
                        new AlertDialog.Builder(activity).setTitle("Purchase successful!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Every video previewed here is marked purchased, saved
                                        // under the same key onPause uses, and then the screen
                                        // closes.
                                        for (int i = 0; i < videos.length; i++) {
                                            videos[i].setPurchased(true);
                                        }
                                        LVATabUtilities.writeVideosArrayToSharedPreferences(activity, videos,
                                                callingClass + tabPosition);
                                        // Once a purchase has been made, simply send the user back
                                        // to the previous screen
                                        finish();
                                    }
                                }).show();
                    }
                } else {
                    // A successful result for a different SKU ends up here and shows the failure
                    // dialog.
                    new AlertDialog.Builder(activity).setTitle("Purchase not successful")
                            .setMessage("Sorry, please try again later")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Accepts the developer payload of any purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    public void setUpActionBar() {

        SpannableString appName = new SpannableString(getString(R.string.app_name).toUpperCase());
        // The serif face covers the whole upper-cased name. The three 80% size spans use
        // end-exclusive character ranges, so the name needs at least 16 characters or setSpan
        // throws.
        appName.setSpan(new TypefaceSpan("serif"), 0, appName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appName.setSpan(new RelativeSizeSpan(0.8f), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appName.setSpan(new RelativeSizeSpan(0.8f), 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appName.setSpan(new RelativeSizeSpan(0.8f), 13, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = getActionBar();
        // The colour comes from the app-wide properties, not this tab's view properties.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color
                .parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"))));
        actionBar.setTitle(appName);

        // Hide the action bar icon
        View homeIcon = findViewById(android.R.id.home);
        homeIcon.setVisibility(View.GONE);
        // Setting a 0 × 0 size as well as GONE keeps the icon from taking any space.
        homeIcon.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

    }

}
