/*
 * Builds one tab or sub-tab of video chapters: a header, a large thumbnail that plays a preview or
 * the full video, a grid of chapter cells, and bottom buttons for downloading or deleting.
 * onCreateView loads layout properties and the video list from resource files, restores saved
 * download state from SharedPreferences, and starts an asynchronous inventory query. It then
 * builds the view, and the inventory callback can later set the purchase flags and rebuild the
 * grid adapter. Taps branch on purchasedThisProduct and purchasedParentProduct: unpurchased taps
 * lead to the preview or a purchase dialog, while purchased taps stream a chapter or play it from
 * disk. Downloads run as DownloadTask objects held in the static downloadTasks list, and the
 * shared indexOfVideoToPlay must be set before any play or download method is called.
 */
package com.brideno.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bugsense.trace.BugSenseHandler;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LVAGridChaptersTab extends Fragment implements LVATabWithIAPInterface, View.OnTouchListener, MediaPlayer.OnPreparedListener {
	
	//Keep track of TAB objects so their progress views can be updated if the task continues while on another Tab
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	/**
	 * Static, so every instance shares one controller. onCreateView replaces it each time a view
	 * is built, onPrepared anchors it to the preview VideoView, and onTouch makes it visible.
	 */
	static LVAMediaController controller;
	/**
	 * Static and assigned in onAttach, so it holds the most recently attached activity for all
	 * instances. Dialogs, download tasks and local playback use it rather than getActivity().
	 */
	public static Activity mainActivity;
	
	/**
	 * The tab-level video whose product ID drives every purchase check and whose file is used when
	 * singleFullVideo is true. onCreateView fills it only when setMainVideoDetails has not already
	 * supplied one.
	 */
	LVAVideo mainVideoDetails;
	private int tabPosition;
	/**
	 * A value of -1 marks a top-level tab. Any other value adds "_submenuN" to the resource names
	 * and keeps LVATabUtilities.subTabBeingDisplayed up to date while the tab is resumed.
	 */
	private int subTabPosition = -1;
	/**
	 * Works with TAB_IN_MIDDLE_OF_REFRESH so that onResume forces only one detach/attach rebuild
	 * each time the tab is shown. onPause resets it.
	 */
	private Boolean TAB_REFRESHED = false;
	private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	/**
	 * Shared cursor into videos. The tap handlers, handleButtonTouch and the download-all loop set
	 * it, and streamVideo, playVideoFromFile, downloadVideo and the DownloadTask constructor read
	 * it, so it must be set before those calls.
	 */
	public int indexOfVideoToPlay = 0;
	public Map<String,String> viewProperties = new HashMap<String,String>();
	/**
	 * Set by the inventory handler (a direct purchase, or a bundle whose member list contains this
	 * product ID) and by the purchase listener. It alone decides whether updateBottomButton shows
	 * any bottom button.
	 */
	public Boolean purchasedThisProduct = false;
	Boolean purchasedParentProduct = false;
	GridView gridView;
	Boolean showDownloadProgress = false;
		
	private LVAVideo[] videos;
	/**
	 * True when LVATabUtilities.singleFullVideo judges the chapters to share one file. In that
	 * case downloads, saved state and local playback use mainVideoDetails, and progress appears on
	 * the tab instead of on a cell.
	 */
	Boolean singleFullVideo = false;
	
	public LVAVideosTabInterface videosTabInterface;
	
	private boolean videosAlreadyLoaded = false;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("BRIDENO", "LVAGridChaptersTab onCreateView()");
		
		// Top-level resources are named from tabPosition alone. For example, tab 2 reads
		// "properties_tab2" and "tab2data".
		if(subTabPosition == -1) {
			
			viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),"properties_tab" + tabPosition);
			videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition + "data");
					
		} else {
			
			try {
				// For tab 2, sub-tab 1 this reads "properties_tab2_submenu1". A missing file falls
				// back to submenu 0's properties, but the video data below has no such fallback
				// and must exist for this sub-tab.
				viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),"properties_tab" + tabPosition + "_submenu" + subTabPosition);
			} catch (Resources.NotFoundException e) {
				//If any property file is missing, just use the one for submenu 0
				viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),"properties_tab" + tabPosition + "_submenu" + 0);
			}
			videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition + "_submenu" + subTabPosition + "_data");					
		}
					
		// Computed before mainVideoDetails and the saved-state restore, because both of those
		// branch on it.
		singleFullVideo = LVATabUtilities.singleFullVideo(videos);
				
		// Must run before createGridChaptersTab, which calls Double.parseDouble on the
		// ContentWidth and ContentHeight keys and would fail if they were absent.
		addDefaultLayoutValuesIfNecessary();
				
		controller = new LVAMediaController(getActivity());
		
		// A mainVideoDetails supplied through setMainVideoDetails, or built by an earlier
		// onCreateView of this instance, is kept. The field survives the detach/attach rebuilds
		// used in onResume and onConfigurationChanged.
		if(mainVideoDetails == null) {
			
			mainVideoDetails = new LVAVideo();
		
			//If preview video is defined, use that as product ID and as filename to play
			if((viewProperties.get("PreviewVideo") != null) && (viewProperties.get("PreviewVideo").length() > 5)) {
				mainVideoDetails.setDisplayName(viewProperties.get("VideoTitle"));
				mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
				// The drawable name is ContentImage with its extension removed, so "cover.png" is
				// looked up as drawable "cover". ContentImage must be present in the properties on
				// both branches.
				mainVideoDetails.setThumbnail(getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", getActivity().getPackageName()));
				mainVideoDetails.setFilename(viewProperties.get("FullVideo"));
				mainVideoDetails.setPreviewVideo(viewProperties.get("PreviewVideo"));
				mainVideoDetails.setProductId(viewProperties.get("ProductID"));
				mainVideoDetails.setParentProductId(viewProperties.get("ParentProductID"));
				mainVideoDetails.setDescription(viewProperties.get("FormattedVideoDescription"));
			}
			else {
				//Otherwise choose the first video.
				mainVideoDetails.setDisplayName(viewProperties.get("VideoTitle"));
				mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
				mainVideoDetails.setThumbnail(getActivity().getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", getActivity().getPackageName()));
				// Takes file, preview and product from the first chapter, so the video data must
				// hold at least one entry whenever PreviewVideo is missing or short.
				mainVideoDetails.setFilename(videos[0].getFilename());
				mainVideoDetails.setPreviewVideo(videos[0].getPreviewVideo());
				mainVideoDetails.setProductId(videos[0].getProductId());
				mainVideoDetails.setParentProductId(videos[0].getParentProductId());
				mainVideoDetails.setDescription(videos[0].getDescription());
			}
		}
		
		//If there is no single full video, we need to read each individual video's isDownloaded status from the file
		if(singleFullVideo) {
			// The key has the form "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition, for
			// example "LVAGridChaptersTab2:-1". onPause and DownloadTask write under the same key,
			// so the three must stay identical.
			LVATabUtilities.updateVideosArrayFromSharedPreferences(new LVAVideo[]{mainVideoDetails}, getActivity(), "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);
		} else {
			LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, getActivity(), "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);
		}
					
		//Query inventory
		queryInventory();
		
		return createGridChaptersTab(inflater,container);
	}
	
	@SuppressLint("InlinedApi")
	public ViewGroup createGridChaptersTab(LayoutInflater inflater, ViewGroup container) {
		
		ViewGroup tabLayout;
		int gridLeftMargin;
		int gridRightMargin;
		int gridTopMargin = 0;
		int gridBottomMargin;
		double contentWidth;
		double contentHeight;
		
		// Index 0 is the width and index 1 is the height in pixels. Every margin below is a
		// fraction of one of them.
		int[] screenSize = LVAButtonGroup.getScreenSize(mainActivity);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
				
		if((LVATabUtilities.getDeviceSizeCategory(getActivity()) != "small") && (LVATabUtilities.getDeviceSizeCategory(getActivity()) != "normal") && (LVATabUtilities.getDeviceSizeCategory(getActivity()) != "undefined")) {

			//iPad
			gridBottomMargin = 0;
			tabLayout = (ViewGroup) inflater.inflate(R.layout.fragment_grid_chapters_small, container, false);
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// Five percent of the width on each side, so a 1280-pixel screen gets 64-pixel
				// side margins.
				gridLeftMargin = (int) (screenWidth*0.05);
				gridRightMargin = (int) (screenWidth*0.05);
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
				// The content width fraction is what remains after reserving 500dp. At density 2
				// on a 2560-pixel screen, (2560 - 1000.5) / 2560 gives about 0.61 of the width.
				double contentWidthPixels = screenWidth - ((500.0 * getResources().getDisplayMetrics().density) + 0.5);
				contentWidth = (contentWidthPixels/screenWidth);
			
			} else {
				//portrait
				gridLeftMargin = (int) (screenWidth*0.05);
				gridRightMargin = (int) (screenWidth*0.05);
				// Large portrait screens add a top margin of four percent of the height, for
				// example 76 pixels on a 1920-pixel screen.
				gridTopMargin = (int) (screenHeight*0.04);
				contentWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhonePortrait"));
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait"));
			}
		} else {

			tabLayout = (ViewGroup) inflater.inflate(R.layout.fragment_grid_chapters_small, container, false);
			
			//iPhone
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				//landscape	
				
				gridLeftMargin = (int) (screenWidth*0.05);
				gridRightMargin = (int) (screenWidth*0.05);
				// Small and normal screens take both fractions straight from the properties. Under
				// the defaults that is 0.45 by 0.7 in landscape and 0.8 by 0.42 in portrait.
				contentWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhone"));
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
				gridBottomMargin = 0;
				
			} else {
				//portrait
				gridLeftMargin = (int) (screenWidth*0.05);
				gridRightMargin = (int) (screenWidth*0.05);
				
				if(subTabPosition != -1) {
					gridTopMargin = (int) (screenHeight*0.01);
				}
				else
				{
					gridTopMargin = (int) (screenHeight*0.01);
				}
				contentWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhonePortrait"));
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait"));
				gridBottomMargin = 0;
			}
		}
				
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(),tabLayout,viewProperties);
		
		TextView header = (TextView) tabLayout.findViewById(R.id.header);		
		String textToDisplay = mainVideoDetails.getDisplayName();
		
		// The header is shown only when the display name is non-null and non-empty. Otherwise it
		// is GONE and takes no space.
		if((textToDisplay != null) && (!textToDisplay.equals(""))) {
			header.setText(textToDisplay);
			
			try {
				// Color.parseColor throws on a missing or malformed HeaderHEX, and the catch falls
				// back to grey #777777.
				header.setBackgroundColor(Color.parseColor(viewProperties.get("HeaderHEX")));
			} catch(Exception e) {
				header.setBackgroundColor(Color.parseColor("#777777"));
			}
			header.setTextColor(Color.parseColor("#FFFFFF"));
			header.setTypeface(null, Typeface.BOLD);
		} else {
			header.setVisibility(View.GONE);
		}
		
		int headerTopMargin = 0; int headerBottomMargin = 0;
		
		//If large
		if (LVATabUtilities.getDeviceSizeCategory(getActivity()) == "large") {
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
				headerTopMargin = (int) (screenHeight*0.03);
				headerBottomMargin = (int) (screenHeight*0.02);
			}
			else {
				headerTopMargin = (int) (screenHeight*0.03);
				headerBottomMargin = 0;
			}
		} else { //If not
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				headerTopMargin = (int) (screenHeight*0.01);
			} else {				
				headerTopMargin = (int) (screenHeight*0.04);
			}
		}
		
		// The cast assumes the header's parent in the layout is a LinearLayout. Margins are set on
		// the existing params object and are not reapplied with setLayoutParams.
		LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams(); headerLayoutParams.setMargins(0, headerTopMargin, 0, headerBottomMargin);
		
		RelativeLayout thumbnailRelativeLayout = (RelativeLayout) tabLayout.findViewById(R.id.thumbnailRelativeLayout);
		LinearLayout.LayoutParams thumbnailLayoutParams = (LinearLayout.LayoutParams) thumbnailRelativeLayout.getLayoutParams();
		// Both dimensions are screen fractions. Under the portrait defaults on a 1080 by 1920
		// screen this gives 0.8 × 1080 = 864 by 0.42 × 1920 = 806 pixels.
		thumbnailLayoutParams.width = (int) (screenWidth*contentWidth);
		thumbnailLayoutParams.height = (int) (screenHeight*contentHeight);
		thumbnailLayoutParams.setMargins(gridLeftMargin, gridTopMargin, gridRightMargin, gridBottomMargin);
		thumbnailRelativeLayout.setLayoutParams(thumbnailLayoutParams);
		
		// Unlike a grid cell tap, which opens the purchase alert, an unpurchased thumbnail tap
		// plays the free preview. A purchased tap always starts from the first chapter.
		thumbnailRelativeLayout.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				
				//If there is no product id (or user doesn't have purchased this product)...
				if((!purchasedThisProduct) && (!purchasedParentProduct)) {
					playFreePreviewVideo();
				} else { //Else...

					indexOfVideoToPlay = 0;
					Log.e("BRIDENO","Video Being Played - " + videos[indexOfVideoToPlay].getS3Filename());
					
					int downloadStatus = videos[indexOfVideoToPlay].isDownloaded(getActivity());
					
					// A video that is still downloading is streamed, so that only a finished file
					// is played from disk.
					if(downloadStatus == LVAConstants.VIDEO_DOWNLOADING) {
						//Stream video normally
						streamVideo();
					} else if(downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
						//Play from device
						playVideoFromFile();
					} else {
						//Otherwise stream the video
						streamVideo();
					}
				}
			}        	
		});
		
		ImageView thumbnail = (ImageView) tabLayout.findViewById(R.id.thumbnail);
		Log.d("BRIDENO","mainVideoImageFilename - " + mainVideoDetails.getThumbnailName());
		Log.d("BRIDENO","mainVideoImage - " + mainVideoDetails.getThumbnail(getActivity()));
		ImageLoader.getInstance().displayImage("drawable://" + mainVideoDetails.getThumbnail(getActivity()), thumbnail);
		
		TextView previewLabel = (TextView) tabLayout.findViewById(R.id.previewLabel);
		
		String videoText = viewProperties.get("VideoText");
		
		if(videoText != null) {
			previewLabel.setText(videoText);
		}
		
		// A purchase overrides any VideoText label with "Play all". The inventory handler and the
		// purchase listener make the same change later if the flag turns true after the view is
		// built.
		if(purchasedThisProduct) {
			Log.d("BRIDENO","Updating button to Play All for " + mainVideoDetails.getProductId());
			previewLabel.setText("Play all");
		}
					
		int numColumns;
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						
			if(LVATabUtilities.getDeviceSizeCategory(mainActivity).equals("small")) {
				// In portrait the grid is expanded to its full content height. On larger screens
				// move events are consumed so that the grid itself does not scroll.
				gridView = (LVANonScrollingGridView) tabLayout.findViewById(R.id.gridView);
				((LVANonScrollingGridView) gridView).setExpanded(true);
			} else {
				gridView = (GridView) tabLayout.findViewById(R.id.gridView);
				((LVANonScrollingGridView) gridView).setExpanded(true);
				gridView.setOnTouchListener(new View.OnTouchListener() {
				    // Consume move events so the grid itself doesn't scroll
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				    if(event.getAction() == MotionEvent.ACTION_MOVE) {
				    	return true;
				    } else {
				    	return false;
				    }
				    }
				});
			}
			
			// The last argument unlocks the cells when either this product or a parent bundle is
			// owned. The inventory handler replaces this adapter once it learns of a purchase.
			gridView.setAdapter(new LVAGridChaptersArrayAdapter(getActivity(), videos, screenWidth, screenHeight, viewProperties, (purchasedThisProduct || purchasedParentProduct)));
								
			// Columns are 90% of how many 250dp cells fit. At width 1080 and density 3: 1080 /
			// 750.5 ≈ 1.44, × 0.9 ≈ 1.30, giving 1 column. At width 1600 and density 2: 1600 /
			// 500.5 ≈ 3.20, × 0.9 ≈ 2.88, giving 2 columns.
			numColumns = (int) (0.90*(screenWidth/(((250f * getResources().getDisplayMetrics().density) + 0.5f))));
			Log.d("BRIDENO","numColumns - " + (0.90)*(screenWidth/(((250f * getResources().getDisplayMetrics().density) + 0.5f))));
			Boolean largerThanTwoColumns = ((screenWidth > ((500 * getResources().getDisplayMetrics().density) + 0.5f)));
			
			//Limit the grid width to about two columns on wide screens
			if(largerThanTwoColumns == true) {
				// Above 500dp of screen width the grid is capped at 550dp. At density 2 the
				// threshold is 1000.5 pixels and the cap is 1100 pixels.
				gridView.getLayoutParams().width = (int)((550 * getResources().getDisplayMetrics().density) + 0.5f);
			}

		} else {
			//Landscape			
			gridView = (GridView) tabLayout.findViewById(R.id.gridView);
			
			int paddingLeft = 0;
			int paddingRight = 0;
			
			if(LVATabUtilities.getDeviceSizeCategory(mainActivity).equals("small")) {
				paddingLeft = (int) (0*screenWidth);
				paddingRight = (int) (0.05*screenWidth);				
			} else {				
				paddingLeft = (int) (0*screenWidth);
				paddingRight = (int) (0.05*screenWidth);
				gridView.getLayoutParams().width = (int)((400 * getResources().getDisplayMetrics().density) + 0.5f);
			}

			gridView.setAdapter(new LVAGridChaptersArrayAdapter(getActivity(), videos, screenWidth, screenHeight, viewProperties, (purchasedThisProduct || purchasedParentProduct)));
			
			int heightOfIndividualElementsDP = 50;
			int screenHeightDP = (int) (screenHeight/(getActivity().getResources().getDisplayMetrics().density));
			Log.d("BRIDENO","screenHeightDP - " + screenHeightDP);
			Log.d("BRIDENO","LVATabUtilities.getAbsListViewHeight(gridView) - " + LVATabUtilities.getAbsListViewHeight(gridView));
			Log.d("BRIDENO","navBarAndHeaderTextViewHeight - " + heightOfIndividualElementsDP);
			Log.d("BRIDENO","getActivity().getResources().getDisplayMetrics().density - " + getActivity().getResources().getDisplayMetrics().density);
			// Half the leftover height becomes top padding so that the list sits roughly centred.
			// At a 540dp screen height with a measured list of 300: (540 - 300 - 50) × 0.5 = 95.
			int landscapeMargin = (int) ((screenHeightDP - LVATabUtilities.getAbsListViewHeight(gridView) - heightOfIndividualElementsDP)*0.5);
			//Ensure the margin isn't negative - if so make zero (this won't allow the GridView to center vertically)
			landscapeMargin = Math.max(landscapeMargin, 0);
			gridView.setPadding(paddingLeft,landscapeMargin,paddingRight,0);
						
			numColumns = 1;
		}
		
		gridView.setNumColumns(numColumns);
		
		//These attributes make the GridView look slightly smoother by disabling default selector and displaying slight gap between cells
		gridView.setBackgroundColor(Color.TRANSPARENT);		
		// A 2dp gap between cells, rounded to pixels. At density 3 that is (int) 6.5 = 6 pixels.
		gridView.setVerticalSpacing((int)((2 * LVATabUtilities.getScreenDensity(mainActivity)) + 0.5f));
		gridView.setHorizontalSpacing((int)((2 * LVATabUtilities.getScreenDensity(mainActivity)) + 0.5f));		
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gridView.setGravity(Gravity.CENTER);
				
		StateListDrawable listSelectorColour = new StateListDrawable();
		// The pressed-cell colour is the nav bar colour with its HSV value scaled to 60%. A value
		// of 1.0 becomes 0.6, with the same hue and saturation. Only the pressed state is given a
		// drawable.
		float[] hsv = new float[3];
		int navBarColour = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
		Color.colorToHSV(navBarColour, hsv);
		hsv[2] = hsv[2]*0.6f;
		ColorDrawable transparentColor = new ColorDrawable(Color.HSVToColor(hsv));
		listSelectorColour.addState(new int[] {android.R.attr.state_pressed}, transparentColor);
		gridView.setSelector(listSelectorColour);
		
		// Purchased taps play the tapped chapter. Streaming also appends every later chapter,
		// while a downloaded chapter is played alone from disk.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        		
        		//If there is no product id (or user doesn't have purchased this product)...
				if((!purchasedThisProduct) && (!purchasedParentProduct)) {
					showPurchaseAlert();
				} else { //Else...
					
					//check to see if the video is downloaded and if so, play that version instead
					indexOfVideoToPlay = position;
					int downloadStatus = videos[indexOfVideoToPlay].isDownloaded(mainActivity);

					if(downloadStatus == LVAConstants.VIDEO_DOWNLOADING) {
						//Stream video normally
						streamVideo();
					} else if(downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
						//Play from device
						playVideoFromFile();
					} else {
						//Otherwise stream the video
						streamVideo();
					}	
				}
        	}
        });			
		
		// Runs last so that the bottom buttons reflect the purchase flags and download states
		// loaded in onCreateView.
		updateBottomButton(tabLayout);
		
		return tabLayout;
	}
		
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		Log.d("BRIDENO", "onAttach()");
		
		// Assigned before onCreateView, which relies on it for the screen size and device
		// category.
		mainActivity = activity;
	}
			
	//Stop showing download progress once the tab is no longer visible
	@Override
	public void onStop() {
		super.onStop();
		showDownloadProgress = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Download tasks outlive the view that started them. This points each one at the newly
		// built grid and the fragment container, so progress and completion update what is now on
		// screen.
		for(int i = 0;i < downloadTasks.size();i++) {
			downloadTasks.get(i).downloadTaskGridView = gridView;
			downloadTasks.get(i).downloadTaskTab = (ViewGroup) mainActivity.findViewById(LVAConstants.FRAGMENT_CONTAINER);
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   Log.e("BRIDENO","Config Changed!");
				
	   try {
		   	// Detaching and attaching rebuilds the view through onCreateView, so the
		   	// orientation-dependent layout is recomputed. A failure, for example with no fragment
		   	// manager, is only logged.
		   	getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//onResume is called whenever the Fragment is displayed
	@Override
	public void onResume() {
			
		Log.e("BRIDENO","LVAGridChaptersTab - on Resume");
		
		super.onResume();
		
		//Kept as class-level variable so we can turn off progress display if the Tab is changed before download has finished
		showDownloadProgress = true;
		
		if(subTabPosition != -1) {
			// DownloadTask.onProgressUpdate compares its stored sub-tab position against this
			// value to decide whether to draw progress.
			LVATabUtilities.subTabBeingDisplayed = subTabPosition;
		}
		  	
		try {
				
			// On the first resume both flags are false, so both are set and the view is rebuilt.
			// The rebuild's onPause keeps TAB_REFRESHED true because a refresh is under way, and
			// the following onResume sees TAB_REFRESHED true and clears TAB_IN_MIDDLE_OF_REFRESH.
			// The next real pause then clears TAB_REFRESHED, so the next visit rebuilds once
			// again.
			if((TAB_REFRESHED == false) && (TAB_IN_MIDDLE_OF_REFRESH == false)) {
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			} else {
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.e("BRIDENO","LVAGridChaptersTab  onPause()");
		
		try {
			// The tab-level progress view is hidden whenever the tab pauses. An exception, such as
			// a null view, is only logged.
			ViewGroup tabProgressViewLayout = (ViewGroup) getActivity().findViewById(R.id.tabProgressViewLayout);
			tabProgressViewLayout.setVisibility(View.GONE);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Persists the same array that onCreateView restored, under the same key, so download
		// state is carried across view rebuilds.
		LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), singleFullVideo ? new LVAVideo[]{mainVideoDetails} : videos, "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);
		
		if(subTabPosition != -1) {
			// Clearing the marker stops running tasks of this sub-tab from drawing progress while
			// it is not displayed.
			LVATabUtilities.subTabBeingDisplayed = -1;
		}
		
		//If onPause following "onResume", but it's the middle of a re-fresh cycle, don't reset TAB_REFRESHED to false
		if(TAB_IN_MIDDLE_OF_REFRESH == false) {
			TAB_REFRESHED = false;
		}
	}
	
	@SuppressLint("InlinedApi")
	public void addDefaultLayoutValuesIfNecessary() {
		
		// The whole block of 36 defaults is written only when CellWidthiPhone is missing. In that
		// case any of these keys already present in the file are overwritten, and if
		// CellWidthiPhone is present nothing is added.
		if(viewProperties.get("CellWidthiPhone") == null) {
			viewProperties.put("CellHeightiPhone","40");
			viewProperties.put("CellWidthiPhone","230");
			viewProperties.put("GridXiPhone","0.5");
			viewProperties.put("GridYiPhone","0.05");
			viewProperties.put("GridWidthiPhone","0.48");
			viewProperties.put("GridHeightiPhone","0.95");
			viewProperties.put("ContentXiPhone","0.02");
			viewProperties.put("ContentYiPhone","0.15");
			viewProperties.put("ContentWidthiPhone","0.45");
			viewProperties.put("ContentHeightiPhone","0.7");
			viewProperties.put("GridXiPhonePortrait","0");
			viewProperties.put("GridYiPhonePortrait","0.45");
			viewProperties.put("GridWidthiPhonePortrait","1");
			viewProperties.put("GridHeightiPhonePortrait","0.55");
			viewProperties.put("ContentXiPhonePortrait","0.1");
			viewProperties.put("ContentYiPhonePortrait","0.02");
			viewProperties.put("ContentWidthiPhonePortrait","0.8");
			viewProperties.put("ContentHeightiPhonePortrait","0.42");
			viewProperties.put("CellHeightiPad","40");
			viewProperties.put("CellWidthiPad","250");
			viewProperties.put("GridXiPad","0.01");
			viewProperties.put("GridYiPad","0.02");
			viewProperties.put("GridWidthiPad","0.25");
			viewProperties.put("GridHeightiPad","0.98");
			viewProperties.put("ContentXiPad","0.28");
			viewProperties.put("ContentYiPad","0.1");
			viewProperties.put("ContentWidthiPad","0.5");
			viewProperties.put("ContentHeightiPad","0.7");
			viewProperties.put("GridXiPadPortrait","0.1");
			viewProperties.put("GridYiPadPortrait","0.5");
			viewProperties.put("GridWidthiPadPortrait","0.8");
			viewProperties.put("GridHeightiPadPortrait","0.5");
			viewProperties.put("ContentXiPadPortrait","0.05");
			viewProperties.put("ContentYiPadPortrait","0.03");
			viewProperties.put("ContentWidthiPadPortrait","0.9");
			viewProperties.put("ContentHeightiPadPortrait","0.45");
		}
	}
		
	/**
	 * Must be called before onCreateView to take effect, because onCreateView builds details only
	 * when this field is still null.
	 */
	public void setMainVideoDetails(LVAVideo newMainVideoDetails) {
		mainVideoDetails = newMainVideoDetails;
	}
	
	/**
	 * Called before the tab is shown. The position forms the resource names, the SharedPreferences
	 * key and the tab compared in DownloadTask.onProgressUpdate.
	 */
	public void setTabPosition(int newTabPosition) {
		tabPosition = newTabPosition;
	}
	
	public void setSubTabPosition(int newSubTabPosition) {
		subTabPosition = newSubTabPosition;
	}
	

	//Dialog/alert which shows if purchase was successful
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // Called by IabHelper when a flow started from showPurchaseAlert ends. On success the SKU
	    // is recorded, the label and bottom button are unlocked, and a dialog explains streaming
	    // and downloading.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) { 
	    	
	    	// Any exception in this body, including one from the logging lines above the result
	    	// check, is sent to BugSenseHandler.sendException instead of propagating into
	    	// IabHelper.
	    	try {
	    		Log.d("BRIDENO","purchaseFinishedListener");
	    		Log.d("BRIDENO","purchase.getSku() - " + purchase.getSku());
	    		Log.d("BRIDENO","thisProductId.toLowerCase() - " + mainVideoDetails.getProductId().toLowerCase());

		    	if (result.isFailure()) {
		            Log.e("BRIDENO","Failure response " + result.getResponse() + " with message - " + result.getMessage());
		            return;
		        }
		        //If the purchase wasn't canceled e.g. successful
		        else if (result.isSuccess()) {
		            Log.e("BRIDENO","LVAGridChaptersTab Purchase Result");
		            Log.e("BRIDENO","Response - " + result.getResponse());
		            Log.e("BRIDENO","Message - " + result.getMessage());
		            
		            //Keep tally of which product IDs a user has purchased
		            LVATabUtilities.recordPurchasedProduct(getActivity(), purchase.getSku());
		            
		            try {
		            	// Only this product's flag is set, even after a bundle purchase. The grid
		            	// adapter is not rebuilt here, so cells keep their locked state until the
		            	// next inventory result or rebuild.
		            	purchasedThisProduct = true;
		    			TextView thumbnailLabel = (TextView) getView().findViewById(R.id.previewLabel);
		    			thumbnailLabel.setText("Play all");
		    			updateBottomButton(getView());
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		}        
		            
		            String msg;
		            if(singleFullVideo) {
		            	msg = "Press any chapter to instantly stream, or use the download button to save the video to your device.";
		            } else {
		            	msg = "Press any chapter to instantly stream, or press the download button on the right of each chapter to save that video to your device for offline viewing.";
		            }
		            
		            new AlertDialog.Builder(mainActivity)
		                .setTitle("Purchase successful!")
		                .setMessage(msg)
		                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                    
		                	public void onClick(DialogInterface dialog, int which) {
		                    }
		                })
		                .show();
		        }	        
		        else {
		        	new AlertDialog.Builder(mainActivity)
		            .setTitle("Purchase not successful")
		            .setMessage("Sorry, please try again later")
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                
		            	public void onClick(DialogInterface dialog, int which) {
		                }
		            })
		            .show();
		        }
		        
	    	} catch (Exception e) {
	    		BugSenseHandler.sendException(e);
	    	}
	    }
	};
	
	/**
	 * Passed to queryInventoryAsync in queryInventory, and forwards the result to
	 * onQueryInventoryFinishedHandler, which is declared by LVATabWithIAPInterface.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	       public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	          onQueryInventoryFinishedHandler(result,inventory);
	       }
	   };


	/**
	 * Builds a dialog with an optional details button, a buy button for this product, and one buy
	 * button per parent bundle. Each buy button starts the purchase flow and dismisses the dialog.
	 */
	public void showPurchaseAlert() {
		String purchaseAlertMessage = viewProperties.get("CustomPurchaseAlertMessage");
		
		// Counts as available only when the unformatted description is longer than six characters.
		Boolean videoDescriptionAvailable = ((mainVideoDetails.getUnformattedDescription() != null) && (mainVideoDetails.getUnformattedDescription().length() > 6));

		Boolean parentBundleAvailableForPurchase = LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID(getActivity(), mainVideoDetails.getProductId());
		
		Log.e("BRIDENO","videoDescription - " + videoDescriptionAvailable);
		Log.e("BRIDENO","parentProductAvailableForPurchase - " + parentBundleAvailableForPurchase);
				
		String purchaseAlertTitle;
		
		// Offering bundles changes the question to a choice. CustomPurchaseAlertTitle, when
		// present, replaces either wording.
		if(parentBundleAvailableForPurchase) {
			purchaseAlertTitle = "Which videos would you like to purchase?";
		} else {
			purchaseAlertTitle = "Would you like to purchase '" + mainVideoDetails.getDisplayName() + "'?";
		}
		
		if(viewProperties.get("CustomPurchaseAlertTitle") != null) {
			purchaseAlertTitle = viewProperties.get("CustomPurchaseAlertTitle");
		}
		
		View purchaseAlertLayout = getActivity().getLayoutInflater().inflate(R.layout.purchase_alert_layout,null);
		
		// Created before the buttons are added so that their click listeners can capture it and
		// dismiss it.
		final AlertDialog purchaseAlertDialog = new AlertDialog.Builder(getActivity())
    	.setTitle(purchaseAlertTitle)
    	.setMessage(purchaseAlertMessage)
    	.setView(purchaseAlertLayout)
        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        })
        .create();
		
		if(videoDescriptionAvailable) {
			Button detailsButton = (Button) purchaseAlertLayout.findViewById(R.id.detailsButton);
			detailsButton.setVisibility(View.VISIBLE);
			View detailsButtonDivider = purchaseAlertLayout.findViewById(R.id.detailsButtonDivider);
			detailsButtonDivider.setVisibility(View.VISIBLE);
			detailsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LVATabUtilities.showDetailsAlert(getActivity(), mainVideoDetails, viewProperties);
				}
	        });
		}
		
		LinearLayout purchaseParentProductButtonLayout = (LinearLayout) purchaseAlertLayout.findViewById(R.id.purchaseBundleButtonLayout);
		
		//Add a Purchase button for this product to the alert
		try {
			String purchaseThisProductButtonText = "Buy ";
			
			Log.e("BRIDENO","Product ID - " + mainVideoDetails.getProductId());
			
			String thisProductPrice = LVATabUtilities.getIAP(mainVideoDetails.getProductId()).getPrice();
			String thisProductTitle = LVATabUtilities.getIAP(mainVideoDetails.getProductId()).getTitle();
					
			// Without a known price the label stays "Buy ", because price and title come from the
			// inventory query.
			if((thisProductPrice != null) && (!thisProductPrice.equals(""))) {
				purchaseThisProductButtonText += "'" + thisProductTitle + "'" + " for " + thisProductPrice;
			}
			
			Button purchaseThisProductButton = new Button(mainActivity);
			purchaseThisProductButton.setBackgroundColor(Color.TRANSPARENT);
			purchaseThisProductButton.setTextAppearance(mainActivity, android.R.style.TextAppearance_DeviceDefault_Small);
			purchaseThisProductButton.setText(purchaseThisProductButtonText);

			purchaseThisProductButton.setOnClickListener(new View.OnClickListener() {			    
				@Override
				public void onClick(View v) {
					if (LVATabUtilities.iabHelper != null) {
						// flagEndAsync clears IabHelper's in-progress flag so that
						// launchPurchaseFlow is not refused because of an earlier asynchronous
						// operation. Both buy buttons use request code 10001 and the same
						// listener.
						LVATabUtilities.iabHelper.flagEndAsync();
					}
					
					// The product ID is lower-cased, matching the lower-cased SKUs used in
					// queryInventory and the inventory handler.
					LVATabUtilities.iabHelper.launchPurchaseFlow(mainActivity, mainVideoDetails.getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
					purchaseAlertDialog.dismiss();
				}
			});
			
			View verticalLineDivider = new View(mainActivity);
			verticalLineDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
			int lineColor = Color.parseColor("#555555");
			verticalLineDivider.setBackgroundColor(lineColor);
			
			purchaseParentProductButtonLayout.addView(purchaseThisProductButton);
			purchaseParentProductButtonLayout.addView(verticalLineDivider);
			
		} catch(NullPointerException e) {
			Log.d("BRIDENO","This product isn't available for purchase");
			e.printStackTrace();
		}
		
		if(parentBundleAvailableForPurchase) {
			// Parent IDs come as a comma-separated string. For example, "bundleA,bundleB" yields
			// two buttons, each followed by a 1-pixel divider. An empty first element adds none.
			String[] parentProducts = LVATabUtilities.returnParentProductIDsForGivenProductID(mainVideoDetails.getProductId()).split("\\,");
	
			if(!parentProducts[0].equals("")) {
				for(int i = 0;i < parentProducts.length;i++) {				
					
					Log.e("BRIDENO","parentProducts[" + i + "] - " + parentProducts[i]);
					
					String parentBundlePrice = LVATabUtilities.getIAP(parentProducts[i]).getPrice();
		       	   	String parentBundleText = LVATabUtilities.getIAP(parentProducts[i]).getTitle();
		
					Button purchaseParentProductButton = new Button(mainActivity);
					purchaseParentProductButton.setBackgroundColor(Color.TRANSPARENT);
					purchaseParentProductButton.setTextAppearance(mainActivity, android.R.style.TextAppearance_DeviceDefault_Small);
					String purchaseButtonText = "Buy '" + parentBundleText + "' for " + parentBundlePrice;
					purchaseParentProductButton.setText(purchaseButtonText);
					purchaseParentProductButton.setVisibility(View.VISIBLE);
					
					// Copied into a final local so that each listener launches the flow for its
					// own bundle.
					final String parentProductID = parentProducts[i].toLowerCase();
					
					purchaseParentProductButton.setOnClickListener(new View.OnClickListener() {
					    
						@Override
						public void onClick(View v) {
							if (LVATabUtilities.iabHelper != null) {
								LVATabUtilities.iabHelper.flagEndAsync();
							}
							
							LVATabUtilities.iabHelper.launchPurchaseFlow(mainActivity, parentProductID, 10001, purchaseFinishedListener, "");
			
							purchaseAlertDialog.dismiss();
						}
					});
					
					View verticalLineDivider = new View(mainActivity);
					verticalLineDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
					int lineColor = Color.parseColor("#555555");
					verticalLineDivider.setBackgroundColor(lineColor);
					
					purchaseParentProductButtonLayout.addView(purchaseParentProductButton);
					purchaseParentProductButtonLayout.addView(verticalLineDivider);
				}
			}
		}
		
		purchaseAlertDialog.show();
	}
	
	/**
	 * Plays the preview from its start, with an entry time of "0".
	 */
	public void playFreePreviewVideo() {
				
		//Stream the free preview video
		LVATabUtilities.playVideo(getActivity(), mainVideoDetails.getPreviewVideo(), "0");
	}
	
	/**
	 * Builds a comma-separated playlist from the chosen chapter to the end of the list and passes
	 * it to LVATabUtilities.playVideo together with the chosen chapter's entry time.
	 */
	public void streamVideo() {

		//first check to make sure the user is actually connected to the internet - if not, no point in timing out
		if(LVATabUtilities.isConnected(getActivity()) == true) {

			Log.e("BRIDENO","LVAGridChaptersTab streamVideo()");
		
			// A chapter with the filename "blank" has no file of its own. The main video's file is
			// played from that chapter's entry time instead, and no later chapters are appended.
			if(videos[indexOfVideoToPlay].getFilename().equals("blank")) {
				LVATabUtilities.playVideo(getActivity(), mainVideoDetails.getFilename(), videos[indexOfVideoToPlay].getVideoEntryTime());
			} else {
									
				String videosToPlay = videos[indexOfVideoToPlay].getFilename();

				// For chapters [a, b, c] starting at index 0 with only b downloaded, the playlist
				// becomes "a,<files dir>/<b's S3 name>,c". The contains checks keep a name from
				// being appended twice.
				for (int i = indexOfVideoToPlay + 1, j = videos.length;i < j;i++) {
															
					//If downloaded, play from file
					if(videos[i].isDownloaded(mainActivity) == LVAConstants.VIDEO_DOWNLOADED) {
						// Whitespace is stripped from the S3 name, exactly as DownloadTask does
						// when writing the file, so the path matches the saved download.
						String tempVideosToPlay = mainActivity.getExternalFilesDir(null) + "/" + videos[i].getS3Filename().replaceAll("\\s+","");
									
						Log.e("BRIDENO", "Debug Add External - " + mainActivity.getExternalFilesDir(null));
						Log.e("BRIDENO", "Debug Add S3 Filename - " + videos[i].getS3Filename().replaceAll("\\s+",""));
						if(!videosToPlay.contains(tempVideosToPlay)) {
							videosToPlay = videosToPlay + "," + tempVideosToPlay;
						}
					} else {
						//If we're not downloaded yet, stream the video
						
						if(!videosToPlay.contains(videos[i].getFilename())) {
							videosToPlay = videosToPlay + "," + videos[i].getFilename();
						}
					}
				}
				
				LVATabUtilities.playVideo(getActivity(), videosToPlay, videos[indexOfVideoToPlay].getVideoEntryTime());
			}
		} else {
			Log.d("BRIDENO","Not connected to the internet");
			new AlertDialog.Builder(mainActivity)
            .setTitle("Please make sure you are connected to the internet.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                
            	public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
		}
	}
	
	/**
	 * Opens LVATabUtilities.WatchVideoClass on the local file. For a single full video the file is
	 * the main video but the entry time is the chapter's, so the player seeks to that chapter
	 * within the full file.
	 */
	public void playVideoFromFile() {
		
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		
		//If filename is same for single full video
		if(singleFullVideo) {
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/" + mainVideoDetails.getS3Filename().replaceAll("\\s+",""));
		} else {
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", mainActivity.getExternalFilesDir(null) + "/" + videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+",""));
		}
		
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
		intent.putExtra("com.brideno.EXTRA_PACKAGE", mainActivity.getPackageName());
		startActivity(intent);
	}
	
	/**
	 * Finished or canceled tasks stay in the static list but no longer report RUNNING, so only a
	 * task currently in doInBackground counts.
	 */
	public boolean downloadInProgress() {
		
		Boolean downloadInProgress = false;
		
		for(int i = 0;i < downloadTasks.size();i++) {
			if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgress = true;
			}
		}
		
		return downloadInProgress;
	}	
	
	/**
	 * Refuses to start while any task is running. The download-all dialog in updateBottomButton
	 * queues its tasks without this check.
	 */
	public void downloadVideo() {
		if(downloadInProgress()) {
			new AlertDialog.Builder(mainActivity)
		    .setTitle("Another download is currently in progress!")
		    .setMessage("Please wait until the download is in progress before starting another download.")
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        
		    	public void onClick(DialogInterface dialog, int which) {
		        }
		    })
		    .show();
		}
		else
		{
			//check if user is connected before timing out
			if(LVATabUtilities.isConnected(mainActivity) == true) {
				Log.d("BRIDENO","Starting download task");
				DownloadTask downloadTask = new DownloadTask(mainActivity);
				// Added to the static list before execute so that cancelDownload,
				// onActivityCreated and downloadInProgress can see it.
				downloadTasks.add(downloadTask);
				
				String videoToDownload;
				
				if(singleFullVideo) {
					videoToDownload = mainVideoDetails.getFilename();
				} else {
					videoToDownload = videos[indexOfVideoToPlay].getFilename();
				}
				
				Log.e("BRIDENO","videoToDownload - " + videoToDownload);
				
				// A filename with an entry in vimeoLD is fetched from one of the three link maps,
				// chosen by the "videoDefinition" preference, which defaults to "LD".
				String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);
				
				if((LVATabUtilities.vimeoLD.get(vimeoFilename)) != null) {
					Log.e("BRIDENO","Vimeo link found - downloading from vimeo");
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String videoDefinition = prefs.getString("videoDefinition", "LD");
					
					if(videoDefinition.equals("LD")) {
						downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
					} else if(videoDefinition.equals("SD")) {
						downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
					} else if(videoDefinition.equals("HD")) {
						downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
					}
				} else {
					Log.e("BRIDENO","NO vimeo link found - downloading the video's own filename");
					
					// Without a mapped link the video's own filename is downloaded with every
					// "mp4" and "m4v" replaced by "webm". For example, "chapter1.mp4" becomes
					// "chapter1.webm".
					String videoFilename = videoToDownload.replace("mp4","webm");			
					videoFilename = videoFilename.replace("m4v","webm");
					
					downloadTask.execute(videoFilename);
				}
				
				showDownloadProgress = true;
				
				updateBottomButton(getView());
				
			} else { //ELSE IF - if the user is NOT connected to the internet
				Log.d("BRIDENO","Not connected to the internet");
				new AlertDialog.Builder(mainActivity)
	            .setTitle("Please make sure you are connected to the internet.")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                
	            	public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .show();
			}
		}
	}
	
	/**
	 * Downloads one URL into the app's external files directory, publishing whole-number
	 * percentages. It returns null on success or cancellation, and otherwise an error text for
	 * onPostExecute.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

	    /**
	     * Starts as the outer fragment's current grid. onActivityCreated replaces it after a
	     * rebuild, so progress reaches the visible grid.
	     */
	    public GridView downloadTaskGridView = gridView;
	    public ViewGroup downloadTaskTab;
	    private int downloadTaskTabPosition;
	    private int index;
	    private int progress;

	    public DownloadTask(Context context) {
	    	
	    	// The view at construction time. onPostExecute uses it to hide bottomButton2, and
	    	// onActivityCreated may replace it with the fragment container.
	    	downloadTaskTab = (ViewGroup) getView();
	    	
	    	// Holds the sub-tab number when in a sub-tab, so onProgressUpdate compares it with
	    	// subTabBeingDisplayed and not with tabBeingDisplayed.
	    	if(subTabPosition == -1) {
	    		downloadTaskTabPosition = tabPosition;
	    	} else {
	    		downloadTaskTabPosition = subTabPosition;
	    	}
	        // The index is captured here, so the download-all loop can move indexOfVideoToPlay on
	        // for the next task without affecting this one.
	        index = indexOfVideoToPlay;
	        progress = 0;
	    }

	    @Override
	    protected String doInBackground(String... sUrl) {
	        InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        
	        //Keep the CPU awake while the download runs
	        PowerManager pm = (PowerManager) downloadTaskGridView.getContext().getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running during the transfer. It is released in the
	        // finally block on every exit, including the early HTTP-error return.
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");
	        wl.acquire();
	        
	        try {
	            Log.e("BRIDENO","LVAListViewTab doInBackground(" + sUrl[0] + ")");
	            URL url = new URL(sUrl[0]);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	            
	            Log.e("BRIDENO","LVAGridChaptersTab connection.getResponseCode() - " + connection.getResponseCode());

	            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                return "Server returned HTTP " + connection.getResponseCode()
	                        + " " + connection.getResponseMessage();
	            }
	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();
	            
	            // The size is stored and persisted before the body is read. getContentLength
	            // returns -1 when the server sends no length.
	            if(singleFullVideo) {
	            	
	            	mainVideoDetails.setFileSize(fileLength);
	            	LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), new LVAVideo[]{mainVideoDetails}, "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);
	            	
	            	input = connection.getInputStream();
	            
		            // download the file
		            output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/" + mainVideoDetails.getS3Filename().replaceAll("\\s+",""));
		            Log.e("BRIDENO","Saving to getS3Filename - " + mainVideoDetails.getS3Filename());
	            
	            } else {
	            	
	            	Log.e("BRIDENO", "Here1");
	            	videos[index].setFileSize(fileLength);
	            	Log.e("BRIDENO", "Here2");
	            	LVATabUtilities.writeVideosArrayToSharedPreferences(mainActivity, videos, "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);
	            	Log.e("BRIDENO", "Here3");
	            	input = connection.getInputStream();
	            	
		            // download the file
		            output = new FileOutputStream(downloadTaskGridView.getContext().getExternalFilesDir(null) + "/" + videos[index].getS3Filename().replaceAll("\\s+",""));
		            Log.e("BRIDENO","Saving to getS3Filename - " + videos[index].getS3Filename());

	            }

	            long total = 0;
	            int count;
	            byte data[] = new byte[4096];

	            // Reads in 4 KB chunks. Percent is total × 100 / fileLength computed in long
	            // arithmetic, so 2,048,000 of 8,192,000 bytes publishes 25.
	            while ((count = input.read(data)) != -1) {
	                // stop if the task was canceled
	                if (isCancelled()) {
	                    input.close();
	                    return null;
	                }
	                total += count;
	                // publishing the progress....
	                if (fileLength > 0) // only if total length is known
	                    publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	                
	            }

	        } catch (Exception e) {
	            // The exception text becomes the result that onPostExecute shows as "Download
	            // error: …".
	            return e.toString();
	        } finally {
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            }
	            catch (IOException ignored) {
	            }

	            if (connection != null)
	                connection.disconnect();
	            wl.release();
	        }
	        return null;
	    }
	    
	    @Override
   	    protected void onPreExecute() {
   	        // For a single full video, progress is shown on the tab with its own cancel button.
   	        // Cell progress is only drawn once updates arrive.
   	        super.onPreExecute();
   	     
	        //If single full video, the progress view is on the tab, not the cell
   	        if(singleFullVideo) {
   	   		
   	   		ViewGroup tabProgressViewLayout = (ViewGroup) getView().findViewById(R.id.tabProgressViewLayout);
				tabProgressViewLayout.setVisibility(View.VISIBLE);
     	      			
	   			Button tabCancelButton = (Button) getView().findViewById(R.id.tabCancelButton);
	   			
	   			tabCancelButton.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {	
						cancelDownload();
					}
	   			});
   	        }
	    }
	    
	    
   	    @Override
   	    protected void onProgressUpdate(Integer... progress) {
   	        super.onProgressUpdate(progress);   	     
   	        
   	        try {            
	            	            
	            // The field keeps the highest percentage seen. The parameter shares the field's
	            // name, which is why this.progress is needed.
	            if(progress[0] > this.progress) {
	            	this.progress = progress[0];
	            	Log.e("BRIDENO", "Progress - " + progress[0]);
	            }
	            
	            //If its a single full video, we can safely update the progress view on the tab (instead of on the cell)
	            Boolean thisTabIsBeingDisplayed = (subTabPosition == -1) && (downloadTaskTabPosition == LVATabUtilities.tabBeingDisplayed);
	            Boolean thisSubTabIsBeingDisplayed = (subTabPosition > -1) && (downloadTaskTabPosition == LVATabUtilities.subTabBeingDisplayed);
	            	            
	            if(thisTabIsBeingDisplayed || thisSubTabIsBeingDisplayed) {

	            	if(singleFullVideo) {
	            		ViewGroup tabProgressViewLayout = (ViewGroup) getView().findViewById(R.id.tabProgressViewLayout);
						tabProgressViewLayout.setVisibility(View.VISIBLE);
	            		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.tabProgressBar);
	            		progressBar.setProgress(progress[0]);
	            		Button tabCancelButton = (Button) getView().findViewById(R.id.tabCancelButton);	            		
	            		tabCancelButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								cancelDownload();
							}
	            		});
	            	} else {
	            		
		            	// The grid only has children for visible cells. Position = first visible
		            	// position + child index, so with position 4 first visible, a task for
		            	// index 6 updates child 2.
		            	int numVisibleChildren = downloadTaskGridView.getChildCount();
		    		    int firstVisiblePosition = downloadTaskGridView.getFirstVisiblePosition();
		    		 
		    		    for (int i = 0; i < numVisibleChildren; i++) {
		    		    	
		    		        int positionOfView = firstVisiblePosition + i ;
		    		 
		    		        if (positionOfView == index) {
		    		        	
		    		        	RelativeLayout progressViewLayout = (RelativeLayout) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressViewLayout);
		    		        	progressViewLayout.setVisibility(View.VISIBLE);
	    		        		
		    		        	int darkGrey = Color.parseColor("#555555");
		    		        	progressViewLayout.setBackgroundColor(darkGrey);
		    		        	progressViewLayout.setAlpha(1.3f);
		    		        			    		        	
		    		        	ProgressBar progressBar = (ProgressBar) downloadTaskGridView.getChildAt(i).findViewById(R.id.progressBar);
		    		        	progressBar.setProgress(progress[0]);
		    		        	
		    		        	TextView downloadingLabel = (TextView) downloadTaskGridView.getChildAt(i).findViewById(R.id.downloadingLabel);
		    		        	downloadingLabel.setText("Downloading...");
		    		        }
		    		    } 
	            	}
	               
	            }

   	        } catch (Exception e) {
   	        	Log.e("BRIDENO", "" + e.getMessage());
   	        	e.printStackTrace();
   	        }

   	    }

   	    @Override
   	    protected void onPostExecute(String result) {
   	    	
   	    	try {
	   	    	// A null result means success. Any non-null string is an error message from
	   	    	// doInBackground.
	   	    	if (result != null) {
	                Toast.makeText(downloadTaskGridView.getContext(), "Download error: " + result, Toast.LENGTH_LONG).show();
	                Log.e("BRIDENO","Download error: " + result);
	   	    	} else {
	   	    		Toast.makeText(downloadTaskGridView.getContext(), "Download complete!", Toast.LENGTH_LONG).show();
	   	    		Log.e("BRIDENO","Download complete!");
	   	    	}
	   	    	
	   	    	if(singleFullVideo) {
	   	    		ViewGroup tabProgressViewLayout = (ViewGroup) getView().findViewById(R.id.tabProgressViewLayout);
	   	    		tabProgressViewLayout.setVisibility(View.GONE);
	   	    	} else {
	   	    		// invalidateViews redraws the cells so that the adapter can show the new
	   	    		// download state of the chapter.
	   	    		downloadTaskGridView.invalidateViews();
	   	    	}
	   	    	
	   			// The download-all or cancel button is hidden after each task ends, whether it
	   			// succeeded or failed.
	   			Button bottomTabButton2 = (Button) downloadTaskTab.findViewById(R.id.bottomButton2);
	   			bottomTabButton2.setVisibility(View.GONE);
	   	    	
   	    	} catch (Exception e) {
   	    		e.printStackTrace();
   	    	}
	    }
   	    
   	    /**
   	     * Cancels every task in the static list, not only this one. It then hides the progress
   	     * overlay on each existing grid child and the tab-level progress view.
   	     */
   	    public void cancelDownload() {
   	    	
   	    	//Cancel every queued download task
	    	for(int i = 0;i < downloadTasks.size();i++) {
	    		downloadTasks.get(i).cancel(true);
	    	}	
	    	
	    	showDownloadProgress = false;
	
	    	for(int i = 0;i < videos.length;i++) {	    		
	    		View child = gridView.getChildAt(i);
	    		if(child != null) {
	    			RelativeLayout thisProgressViewLayout = (RelativeLayout) child.findViewById(R.id.progressViewLayout);
	    			thisProgressViewLayout.setVisibility(View.GONE);
	    		}
    		}
	    	
	    	//If full single video, the progress view is on the tab
			ViewGroup tabProgressViewLayout = (ViewGroup) getView().findViewById(R.id.tabProgressViewLayout);
			tabProgressViewLayout.setVisibility(View.GONE);
    	}
   	    
	}
	
	/**
	 * Exposes the helper held in LVATabUtilities, so every tab shares one billing connection.
	 */
	public IabHelper getIabHelper() {
		return LVATabUtilities.iabHelper;
	}

	@Override
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {
		try {
			
			Log.d("BRIDENO","Query inventory finished.");
	
			if(LVATabUtilities.iabHelper != null) {
				
			    if (result.isFailure()) {
			    	Log.d("BRIDENO","Failed to query inventory: " + result);
	            } else {
	            	Log.d("BRIDENO","Query inventory was successful.");
					for(int i = 0;i < LVATabUtilities.inAppPurchases.length;i++) {
						LVAInAppPurchase thisInAppPurchase = LVATabUtilities.inAppPurchases[i];
						
						// Each product has its own try, so a SKU missing from the inventory skips
						// only that product. The title is taken from the SKU's description.
						try {
							SkuDetails thisInAppPurchaseSkuDetails = inventory.getSkuDetails(thisInAppPurchase.getProductId().toLowerCase());
							thisInAppPurchase.setPrice(thisInAppPurchaseSkuDetails.getPrice());
							thisInAppPurchase.setTitle(thisInAppPurchaseSkuDetails.getDescription());
							Log.e("BRIDENO","Price for " + thisInAppPurchase.getProductId().toLowerCase() + " is " + thisInAppPurchaseSkuDetails.getPrice() + ".");
							Log.e("BRIDENO","Title for " + thisInAppPurchase.getProductId().toLowerCase() + " is " + thisInAppPurchaseSkuDetails.getDescription() + ".");
							
							Purchase thisInAppPurchaseThatHasBeenPurchased = inventory.getPurchase(thisInAppPurchase.getProductId().toLowerCase());
							Boolean purchasedThisIAP = (thisInAppPurchaseThatHasBeenPurchased != null && verifyDeveloperPayload(thisInAppPurchaseThatHasBeenPurchased));
							thisInAppPurchase.setPurchased(purchasedThisIAP);
							Log.e("BRIDENO","purchasedThisIAP - " + purchasedThisIAP);
							
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					//Now track parent bundles the user has purchased
					try {
						Iterator<Map.Entry<String, String>> it = LVATabUtilities.iapBundles.entrySet().iterator();
						
						//Track purchased bundles
						while (it.hasNext()) {
					        Map.Entry<String, String> pairs = it.next();		        
					        Purchase parentBundle = inventory.getPurchase(pairs.getKey().toLowerCase());
					        Boolean purchasedParentBundle = (parentBundle != null && verifyDeveloperPayload(parentBundle));	        
					        
					        // An owned bundle unlocks this product when the bundle's value string
					        // contains the product ID. For example, a value of "yoga1,yoga2"
					        // unlocks "yoga1".
					        if((purchasedParentBundle == true) && pairs.getValue().contains(mainVideoDetails.getProductId())) {
					        	purchasedThisProduct = true;
					        }	        
					    }
					} catch(NullPointerException e) {
						e.printStackTrace();
					}
					
					// Also counts a purchase already recorded in LVATabUtilities, such as one
					// recorded by purchaseFinishedListener.
					purchasedThisProduct = purchasedThisProduct || LVATabUtilities.isIAPPurchased(mainVideoDetails.getProductId());
					
					String[] parentProducts = LVATabUtilities.returnParentProductIDsForGivenProductID(mainVideoDetails.getProductId()).split("\\,");
					
					// Owning any one listed parent bundle is enough to set purchasedParentProduct.
					for (int i = 0;i < parentProducts.length;i++) {
						if(LVATabUtilities.isIAPPurchased(parentProducts[i])) {
				        	purchasedParentProduct = true;
				        }
					}
					
					if((purchasedThisProduct || purchasedParentProduct)) {
						
						try {
							TextView thumbnailLabel = (TextView) getView().findViewById(R.id.previewLabel);
							thumbnailLabel.setText("Play all");
							
							updateBottomButton(getView());
			    		} catch(Exception e) {
			    			e.printStackTrace();
			    		}
			    							
						int[] screenSize = LVATabUtilities.getScreenSize(getActivity());
						int screenWidth = screenSize[0];
						int screenHeight = screenSize[1];
						
						Log.e("BRIDENO","(purchasedThisProduct || purchasedParentProduct) is " + (purchasedThisProduct || purchasedParentProduct));
            			
						// Clearing the adapter before setting a new one makes every cell rebind
						// with the unlocked flag.
						gridView.setAdapter(null);
            			gridView.setAdapter(new LVAGridChaptersArrayAdapter(getActivity(), videos, screenWidth, screenHeight, viewProperties, (purchasedThisProduct || purchasedParentProduct)));
            			gridView.invalidateViews();
					}	
	            }
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
	    @SuppressWarnings("unused")
		String payload = p.getDeveloperPayload();
	    return true;
	}
		
	 public void processButtonTouch(String buttonTouched) {
		 
		 Log.d("BRIDENO", "LVAGridChaptersTab buttonTouched() - " + buttonTouched);
	    }
	 
	 /**
	  * Queries all known products by lower-cased ID, with SKU details requested so that prices and
	  * titles can be filled. A failure, such as a helper that is not yet set up, is only logged.
	  */
	 public void queryInventory() {
			Log.e("BRIDENO","LVAPreviewTab queryInventory");
			List <String> myInAppProductIDs = new ArrayList<String>();
			

			for(int i = 0;i < LVATabUtilities.inAppPurchases.length;i++) {
			myInAppProductIDs.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
			}
		
			try {
				LVATabUtilities.iabHelper.flagEndAsync();
				LVATabUtilities.iabHelper.queryInventoryAsync(true, myInAppProductIDs, gotInventoryListener);
				Log.e("BRIDENO","LVAPreviewTab queryInventory");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);
		VideoView previewPaneVV = (VideoView) getActivity().findViewById(R.id.previewPaneVV);
		
		controller.setId(LVAConstants.MEDIA_CONTROLLER);
		controller.setAnchorView(previewPaneVV);
		controller.setMediaPlayer(previewPaneVV);
		controller.setVideoView(previewPaneVV);
		
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);
        } else {
			previewPaneVV.setMediaController(controller);
        }
		
		//Hides controller immediately as it was being displayed by default
		controller.setVisibility(View.GONE);
	}
		
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	controller.setVisibility(View.VISIBLE);
		return false;
	}
    
    /**
     * Button tags have the form "index|action". For example, "3|download" sets indexOfVideoToPlay
     * to 3 and calls downloadVideo. Any other action only sets the index.
     */
    public void handleButtonTouch(View button) {
		Log.e("BRIDENO","LVAGridChaptersTab - handleButtonTouch");
    	//Invokes either download or playFromFile function, depending on button instruction
    	String[] tagIndex = ((String)button.getTag()).split("\\|");
    	
		indexOfVideoToPlay = Integer.parseInt(tagIndex[0]);
		
    	//Invoke download FUNCTION
		if(tagIndex[1].equals("download")) {
			Log.e("BRIDENO","Downloading...");
			downloadVideo();
		} else if (tagIndex[1].equals("playfromfile")) {
			Log.e("BRIDENO","Playing from file...");
			playVideoFromFile();
		}
    }
    
    /**
     * Shows bottom buttons only when purchasedThisProduct is set; ownership through a parent
     * bundle alone hides bottomButton. Multi-chapter tabs get "Delete all videos" and "Download
     * all videos" or "Cancel all downloads". A single full video gets Download or Delete.
     */
    public void updateBottomButton(View viewGroupTab) {
		
		Button bottomTabButton = (Button) viewGroupTab.findViewById(R.id.bottomButton);
		bottomTabButton.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
		
		if(!purchasedThisProduct) {
			bottomTabButton.setVisibility(View.GONE);
		} else {
		 
			if(singleFullVideo == false) {
				bottomTabButton.setVisibility(View.GONE);
				Boolean allVideosDownloaded = true;
					
				for(int i = 0,j = videos.length;i < j;i++) {
					
					// Every downloaded chapter sets the same text and listener again, so the
					// delete-all button appears whenever at least one chapter is on disk.
					Boolean deleteAllButtonAdded = false;
					int downloadStatus = videos[i].isDownloaded(getActivity());
					
					if(downloadStatus == LVAConstants.VIDEO_DOWNLOADED) {
						//Change to "Delete all videos" button
						if(deleteAllButtonAdded == false) {
							bottomTabButton.setText("Delete all videos");
							bottomTabButton.setVisibility(View.VISIBLE);
								
							bottomTabButton.setOnClickListener(new View.OnClickListener() {				
								@Override
								public void onClick(View v) {
										
									new AlertDialog.Builder(getActivity())
								    .setTitle("Are you sure?")
								    .setMessage("All videos downloaded via this view will be deleted from your device.")
								    .setNegativeButton("Yes, delete these videos", new DialogInterface.OnClickListener() {
		    
								    	public void onClick(DialogInterface dialog, int which) {
								    		
								    		// Deletes the main video and every chapter, then
								    		// redraws the cells and recomputes the buttons.
								    		mainVideoDetails.deleteVideo(getActivity());
								    		
								    		for( int i = 0; i < videos.length ; i++ ){
								    			videos[i].deleteVideo(getActivity());
								    		}

								    		gridView.invalidateViews();
								    		updateBottomButton(getView());
								    	}
								    })
								    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
								        
								    	public void onClick(DialogInterface dialog, int which) {
								        }
								    })
								    .show();
								}
							});
						}
					} else {
						allVideosDownloaded = false;
						if(deleteAllButtonAdded == true) {
							break;
						}
					}
				}
				
				// Any chapter that is not fully downloaded, including one still downloading, shows
				// the download-all button.
				if(allVideosDownloaded == false) {
						
					Button bottomTabButton2 = (Button) viewGroupTab.findViewById(R.id.bottomButton2);
					
					bottomTabButton2.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
					
					bottomTabButton2.setText("Download all videos");
					bottomTabButton2.setVisibility(View.VISIBLE);
					
					bottomTabButton2.setOnClickListener(new View.OnClickListener() {
							
						@Override
						public void onClick(View v) {
								
							new AlertDialog.Builder(getActivity())
						    .setTitle("Are you sure?")
						    .setMessage("All chapters will be downloaded, one after another")
						    .setNegativeButton("Yes, download all videos", new DialogInterface.OnClickListener() {
						        
						    	public void onClick(DialogInterface dialog, int which) {
										
									for(int i = 0;i < videos.length;i++) {
										
										//If the video is NOT downloaded yet, add it to the download task queue
										if((videos[i].isDownloaded(mainActivity) != LVAConstants.VIDEO_DOWNLOADED)) {
											indexOfVideoToPlay = i;
									
											DownloadTask downloadTask = new DownloadTask(mainActivity);
											      
											downloadTasks.add(downloadTask);
											
											String videoToDownload = videos[i].getFilename();
											
											String vimeoFilename = LVATabUtilities.getVimeoFilename(videoToDownload);
											
											Log.e("BRIDENO","Vimeo link found - downloading from vimeo");
											
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
											String videoDefinition = prefs.getString("videoDefinition", "LD");
											
											// HD or SD is used only when that link exists for the
											// file. Every other case falls back to the vimeoLD
											// link.
											if(videoDefinition.equals("HD") && (LVATabUtilities.vimeoHD.get(vimeoFilename)) != null) {
												downloadTask.execute(LVATabUtilities.vimeoHD.get(vimeoFilename));
											} else if (videoDefinition.equals("SD") && (LVATabUtilities.vimeoSD.get(vimeoFilename)) != null) {
												downloadTask.execute(LVATabUtilities.vimeoSD.get(vimeoFilename));
											} else { //if no HD or SD link found OR if videoDefinition is set to LD
												downloadTask.execute(LVATabUtilities.vimeoLD.get(vimeoFilename));
											}
										}
									}
										
									Button bottomTabButton2 = (Button) getView().findViewById(R.id.bottomButton2);
									// Once queued, the same button switches to cancelling the
									// whole static task list.
									bottomTabButton2.setText("Cancel all downloads");
									bottomTabButton2.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											new AlertDialog.Builder(getActivity())
										    .setTitle("Are you sure?")
										    .setMessage("All queued downloads will be canceled")
										    .setNegativeButton("Yes, cancel all downloads", new DialogInterface.OnClickListener() {
										        
										    	public void onClick(DialogInterface dialog, int which) {
										    		for(int i = 0;i < downloadTasks.size();i++) {
										    			
										    			//cancel the task
										    			downloadTasks.get(i).cancel(true);
										    		}
										    		
										    		for(int i = 0;i < videos.length;i++) {
										    			
										    			//disable the progress view (we destroyed the task)
										    			View child = gridView.getChildAt(i);
										    			if(child != null) {
										    				RelativeLayout thisProgressViewLayout = (RelativeLayout) child.findViewById(R.id.progressViewLayout);
										    				thisProgressViewLayout.setVisibility(View.GONE);
										    			}
										    		}
										    		 
										    		Button bottomTabButton2 = (Button) getView().findViewById(R.id.bottomButton2);
										    		bottomTabButton2.setVisibility(View.GONE);
										    	}
										    })
										    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
										        
										    	public void onClick(DialogInterface dialog, int which) {
										        }
										    })
										    .show();
										}
									});		
						        }
						    })
						    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						        
						    	public void onClick(DialogInterface dialog, int which) {
						        }
						    })
						    .show();
						}
					});
				}
				
				Button bottomTabButton2 = (Button) viewGroupTab.findViewById(R.id.bottomButton2);
				
				//Mostly useful if it's displayed onCreate() while download in progress
				if(downloadInProgress()) {
					Log.e("BRIDENO","Download still in progress!");
					bottomTabButton2.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
					bottomTabButton2.setText("Cancel all downloads");
					bottomTabButton2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(getActivity())
						    .setTitle("Are you sure?")
						    .setMessage("All queued downloads will be canceled")
						    .setNegativeButton("Yes, cancel all downloads", new DialogInterface.OnClickListener() {
						        
						    	public void onClick(DialogInterface dialog, int which) {
						    		for(int i = 0;i < downloadTasks.size();i++) {
						    			
						    			//cancel the task
						    			downloadTasks.get(i).cancel(true);
						    		}
						    		
						    		for(int i = 0;i < videos.length;i++) {
						    			
						    			//disable the progress view (we destroyed the task)
						    			View child = gridView.getChildAt(i);
						    			if(child != null) {
						    				RelativeLayout thisProgressViewLayout = (RelativeLayout) child.findViewById(R.id.progressViewLayout);
						    				thisProgressViewLayout.setVisibility(View.GONE);
						    			}
						    		}
						    		 
						    		Button bottomTabButton2 = (Button) getView().findViewById(R.id.bottomButton2);
						    		bottomTabButton2.setVisibility(View.GONE);
						    	}
						    })
						    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						        
						    	public void onClick(DialogInterface dialog, int which) {
						        }
						    })
						    .show();
						    }
					});
				}
			} else {
				// A single full video shows Download until its file is fully downloaded, and
				// Delete afterwards.
				if(mainVideoDetails.isDownloaded(getActivity()) != LVAConstants.VIDEO_DOWNLOADED) {
					bottomTabButton.setText("Download");
					bottomTabButton.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {	
							downloadVideo();
						}
					});
					bottomTabButton.setVisibility(View.VISIBLE);
				} else {
					bottomTabButton.setText("Delete");
					bottomTabButton.setVisibility(View.VISIBLE);
					
					bottomTabButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
								new AlertDialog.Builder(getActivity())
								.setTitle("Are you sure?")
								.setMessage("This video will be deleted from your device.")
								.setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener() {
									
									@SuppressWarnings("deprecation")
									public void onClick(DialogInterface dialog, int which) {	
										// After deletion the button is turned back into a Download
										// button directly, without a full updateBottomButton pass.
										mainVideoDetails.deleteVideo(getActivity());
										
										Button bottomTabButton = (Button) getView().findViewById(R.id.bottomButton);
										
										bottomTabButton.setText("Download");
										bottomTabButton.setOnClickListener(new View.OnClickListener() {	
											@Override
											public void onClick(View v) {	
												downloadVideo();
											}
										});
									}
								})
								.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
						}
					});
				}
			}
		}
	}
    
}
