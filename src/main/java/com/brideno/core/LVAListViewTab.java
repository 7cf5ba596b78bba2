/*
 * Shows one tab of videos as a list inside a retained support fragment, loading the tab's video
 * data and properties from files keyed by tabPosition once the activity exists. A tap on a row, or
 * a call to processButtonTouch, either offers an unlock (review, mailing list, share, paid upgrade
 * or in-app purchase preview) or plays the chosen video from the bundle, a downloaded file or a
 * stream. Downloads run in the inner DownloadTask, which saves the file to external storage and
 * redraws the matching row's progress views; all tasks sit in one static list shared by every tab.
 * onResume starts billing setup and an inventory query whose listener sets purchase flags, and
 * both that listener and onPause save the videos array to SharedPreferences.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;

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

/**
 * Holds per-tab state in which indexOfVideoToPlay is the one selection that the play, stream and
 * download methods all read, and tabPosition must be set through setTabPosition before the view is
 * created, because ids and file names are built from it.
 */
public class LVAListViewTab extends Fragment implements LVATabWithIAPInterface {

	/**
	 * Filled in onActivityCreated; list rows, download tasks and the inventory listener all index
	 * into it by position, so its order must match the adapter's rows.
	 */
	private LVAVideo[] videos;
	/**
	 * Set on each row tap or button touch before any play, stream or download call, because those
	 * methods take no index and read this field instead; DownloadTask copies it at construction so
	 * a later tap does not redirect a running download.
	 */
	private int indexOfVideoToPlay = 0;
	/**
	 * Chooses which data file, properties file, SharedPreferences key and container id this
	 * instance uses, and is compared with LVATabUtilities.tabBeingDisplayed to decide whether a
	 * task may draw progress.
	 */
	private int tabPosition;
	/**
	 * Kept from onAttach for the calls that need an Activity: the billing helper, the share and
	 * app store requests, and URL signing inside DownloadTask.
	 */
	private Activity mainActivity;
	/**
	 * Created lazily in onResume and disposed in onDestroy; the setup callback and the inventory
	 * listener both check it for null before use.
	 */
	public IabHelper iabHelper;
	/**
	 * Static, so it outlives a single fragment and is shared by every tab; tasks are added in
	 * downloadVideo, and the RUNNING status checks skip ones that have finished.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	/**
	 * Static and overwritten by each tab's onActivityCreated, so it holds the properties of
	 * whichever tab was created last.
	 */
	static Map<String,String> viewProperties = new HashMap<String, String>();

	/** Use this to return a new instance of the listview, passing in the list of videos as a parameter */
	public static LVAListViewTab newInstance(LVAVideo[] videos) {
		Log.e("BRIDENO", "LVAListViewTab newInstance");
		LVAListViewTab lvaListViewTab = new LVAListViewTab();
		// Supply videos input as an argument
		Bundle args = new Bundle();
		// Each video goes under its own key, so three videos give video0, video1 and video2;
		// onSaveInstanceState uses the same naming.
		for (int i = 0; i < videos.length; i++) {
			args.putParcelable("video" + i, videos[i]);
		}
		lvaListViewTab.setArguments(args);
		return lvaListViewTab;
	}
	
	@Override
	/** All view elements are filled in during onActivityCreated() */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// An empty layout is returned so onActivityCreated can attach the list once the tab data
		// has been read.
		RelativeLayout layout = new RelativeLayout(getActivity());
		// onActivityCreated looks the layout up by this same id, so both must use
		// FRAGMENT_CONTAINER + tabPosition. setTabPosition must run before this.
		layout.setId(LVAConstants.FRAGMENT_CONTAINER + this.tabPosition);
		
		return layout;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.e("BRIDENO", "onAttach()");
		
		Log.d("BRIDENO", "getId() - " + this.getId());
		
		// Used later by click handlers and billing callbacks, which run after attach and need the
		// hosting activity.
		this.mainActivity = activity;
	}
	
	
	/**
	 * Builds the whole tab: reads the data, wraps it in a ListView with a delete footer and an
	 * adapter that receives this fragment, and installs the row click rules. It needs the view
	 * from onCreateView, since the container is looked up through getView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// findViewById also matches the view it is called on, so this returns the root layout from
		// onCreateView, whose id is FRAGMENT_CONTAINER plus tabPosition.
		RelativeLayout layout = (RelativeLayout)getView().findViewById(LVAConstants.FRAGMENT_CONTAINER + this.tabPosition);
		
		Log.e("BRIDENO", "LVAListViewTab onActivityCreated()");

		Log.e("BRIDENO", "tabPosition - " + this.tabPosition);
		
		// Reads the file named properties_tab plus the position, e.g. properties_tab2 for tab 2,
		// into the shared static map.
		viewProperties = LVATabUtilities.readPropertiesFile(this.getActivity(), "properties_tab" + this.tabPosition);
		
		// Read the videos array from a text file
		Log.e("BRIDENO", "Reading video variables from file");
		// The data file name follows the same pattern, e.g. tab2data, and the result replaces
		// whatever the field held before.
		this.videos = LVATabUtilities.readVideoVariables(this.getActivity(), "tab" + this.tabPosition + "data");
		
		// Check for updated file sizes for each displayed video
		Log.e("BRIDENO", "Reading video file sizes from SharedPreferences");
		// Merges values stored under LVAListViewTab plus tabPosition, the same key onPause and the
		// inventory listener write, so what they saved is read back here.
		this.videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(this.videos, this.getActivity(), "LVAListViewTab" + this.tabPosition);
		
		// Element 0 is the width and element 1 the height; both are handed to the adapter.
		int[] screenSize = LVAButtonGroup.getScreenSize(this.getActivity());
		int widthPixels = screenSize[0];
		int heightPixels = screenSize[1];
		
		// Retain this fragment across configuration changes
		setRetainInstance(true);
		
		// Create the ListView
		ListView listView = new ListView(this.getActivity());
		// This fixed id is how onResume, downloadVideo, DownloadTask and the inventory listener
		// find the list again through getView.
		listView.setId(LVAConstants.LIST_VIEW);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button deleteDownloadedVideosButton = new Button(this.getActivity());
		deleteDownloadedVideosButton.setText("Delete downloaded videos");
		deleteDownloadedVideosButton.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_DeviceDefault_Small);
		deleteDownloadedVideosButton.setTypeface(null, Typeface.ITALIC);
		deleteDownloadedVideosButton.setBackgroundColor(Color.TRANSPARENT);

		// A final copy so the dialog listener inside the click handler can redraw this list after
		// deleting.
		final ListView finalListView = listView;
		deleteDownloadedVideosButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.e("BRIDENO", "Delete all downloaded videos");
				
				new AlertDialog.Builder(LVAListViewTab.this.getActivity())
				.setTitle("Are you sure?")
				.setMessage("All downloaded videos from this tab will be deleted from your device.")
				.setNegativeButton("Yes, delete these videos", new DialogInterface.OnClickListener() {
					// The destructive action sits on the negative button and Cancel on the
					// positive one; deleteVideo runs for every video in the tab, then
					// invalidateViews redraws the rows so their icons match.
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.e("BRIDENO", "Delete downloaded!");
						for (int i = 0; i < videos.length; i++) {
							videos[i].deleteVideo(LVAListViewTab.this.getActivity());
                        }
						finalListView.invalidateViews();
					}})
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// do nothing
					}}).show();
            }
        });
		// The footer is added before setAdapter, which older ListView versions require; it sits
		// below the last video row.
		listView.addFooterView(deleteDownloadedVideosButton);
		
		// Create and set an adapter
		listView.setAdapter(new LVAListViewArrayAdapter(this.getActivity(), this.videos, widthPixels, heightPixels, this));
		
	    // Set the click listener
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		
	    		indexOfVideoToPlay = position;
	    		
	    		Log.d("BRIDENO", "Button pressed, position " + position + " - " + videos[position].getDisplayName());
	    		Log.d("BRIDENO", "Video downloaded? " + videos[position].isDownloaded(getActivity()));
	    		
	    		// Use the apporpriate method based on the type of video
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
	    		
    			// Checks run in order and the first match wins; a bonus video stays behind its
    			// offer only while its preference still reads locked, which is also the default,
    			// so once the flag changes the row falls through to the last branch and plays.
    			if ("5star".equals(videos[position].getVideoType()) && "locked".equals(prefs.getString("fiveStarBonus", "locked"))) {
    				LVATabUtilities.requestFiveStarReview(parent.getContext(), LVATabUtilities.getAppProperty("FiveStarReviewLink"), LVATabUtilities.getAppProperty("FiveStarReviewBonusVideo"));
    			
    			} else if ("emailbonus".equals(videos[position].getVideoType()) && "locked".equals(prefs.getString("emailSignUpBonus", "locked"))) {
    				LVATabUtilities.requestMailingListSignUp(parent.getContext());
    			
    			} else if ("facebookbonus".equals(videos[position].getVideoType()) && "locked".equals(prefs.getString("facebookShareBonus", "locked"))) {
    				LVATabUtilities.requestFacebookShare(mainActivity, LVATabUtilities.getAppProperty("FacebookShareURL"), LVATabUtilities.getAppProperty("FacebookShareBonusVideo"), LVATabUtilities.getAppProperty("FacebookShareCaption"), LVATabUtilities.getAppProperty("FacebookShareDescription"), LVATabUtilities.getAppProperty("FacebookShareImageURL"));
    			
    			} else if ("lock".equals(videos[position].getVideoType())) {
	    			
	    			// Lock videos never play from a row tap; the dialog only offers the upgrade
	    			// link, with Later on the positive button and Upgrade now on the negative one.
	    			new AlertDialog.Builder(parent.getContext())
	    				.setTitle("Upgrade to the paid version of Dance Floor Game!")
	    				.setMessage("To unlock all of the videos with lock symbols, upgrade to the paid version now!")
	    				.setPositiveButton("Later", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						// do nothing, just let the dialog close
	    					}})
	    				.setNegativeButton("Upgrade now", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						LVATabUtilities.goToAppStore(mainActivity, LVATabUtilities.getAppProperty("PremiumUpgradeAppLink"));
	    					}}).show();
	    			
	    		} else if ("iap".equals(videos[position].getVideoType())) {
					// purchased comes from the inventory listener after a billing query; until it
					// is true, an iap video opens the purchase preview screen with the product id,
					// the tab as a string and the calling class name.
					if (!videos[position].getPurchased()) {
	    				Intent intent = new Intent(getActivity(), LVAPuchasePreviewScreen.class);
	    				intent.putExtra("com.brideno.EXTRA_PRODUCT_ID", videos[position].getProductId());
	    				intent.putExtra("com.brideno.EXTRA_TAB", "" + tabPosition);
	    				intent.putExtra("com.brideno.EXTRA_CALLING_CLASS", "LVAListViewTab");
	    				parent.getContext().startActivity(intent);
	    				
	    			} else {
	    				playOrStreamVideo(videos[position]);
	    			}
	    		} else {
	    			// Every other type, including bonus types that are unlocked, plays or streams;
	    			// a row tap never starts a download, since only playOrDownloadVideo does and
	    			// only processButtonTouch calls it here.
	    			playOrStreamVideo(videos[position]);
	    		}
	    	}
		});
	    
	    // Add the ListView to the layout
	    layout.addView(listView);
	}
	
	/**
	 * Chooses by the state isDownloaded reports: embedded and downloaded videos play at once, a
	 * never downloaded one starts a download, and one marked as downloading starts again only if
	 * no running task holds its URL. The parameter picks the state, but the play and download
	 * methods read indexOfVideoToPlay, so callers must set that index to the same video first.
	 */
	public void playOrDownloadVideo(LVAVideo video) {
		
		switch (video.isDownloaded(getActivity())) {
		case LVAConstants.VIDEO_EMBEDDED:
			playEmbeddedVideo();
			break;
		case LVAConstants.VIDEO_DOWNLOADED:
			playVideoFromFile();
			break;
		case LVAConstants.VIDEO_NEVER_DOWNLOADED:
			downloadVideo();
			break;
		case LVAConstants.VIDEO_DOWNLOADING:
			Log.d("BRIDENO", "VIDEO_DOWNLOADING");

			// check all current download tasks to see if this download is already in progress
			Boolean videoIsStillDownloading = false;
			String fileUrl = "";
			for (int i = 0; i < downloadTasks.size(); i++) {
				Log.d("BRIDENO", "downloadTask " + i + " - " + downloadTasks.get(i).urlBeingDownloaded);
				// Rebuilds the URL the same way downloadVideo does: a filename containing http is
				// used as is, otherwise it is appended to the CloudFront host named by the
				// Cloudfront app property.
				if (video.getFilename().contains("http")) {
					fileUrl = video.getFilename();
				} else {
					fileUrl = "https://" + LVATabUtilities.getAppProperty("Cloudfront") + ".cloudfront.net/" + video.getFilename();
				}
				// Compared after the same mp4 and m4v to webm swap that downloadVideo applies,
				// since tasks record the swapped URL, e.g. clip.mp4 matches a task holding its
				// host plus clip.webm; a task still waiting for the server's response has no URL
				// yet and is not counted.
				if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING && fileUrl.replace("mp4", "webm").replace("m4v", "webm").equals(downloadTasks.get(i).urlBeingDownloaded)) {
					Log.d("BRIDENO", "Download is still running, do nothing");
					videoIsStillDownloading = true;
				}
			}
			// if not, start the download again
			if (!videoIsStillDownloading) {
				Log.d("BRIDENO", "Video had stopped downloading, starting it again");
				downloadVideo();
			}
			break;
		}
	}
	
	/**
	 * Like playOrDownloadVideo but never downloads: both the never downloaded and the downloading
	 * states stream, so a tap during a download streams instead of waiting for the file.
	 */
	public void playOrStreamVideo(LVAVideo video) {
		
		switch (video.isDownloaded(getActivity())) {
		case LVAConstants.VIDEO_EMBEDDED:
			playEmbeddedVideo();
			break;
		case LVAConstants.VIDEO_DOWNLOADED:
			playVideoFromFile();
			break;
		case LVAConstants.VIDEO_NEVER_DOWNLOADED:
			streamVideo();
			break;
		case LVAConstants.VIDEO_DOWNLOADING:
			Log.d("BRIDENO", "VIDEO_DOWNLOADING");
			
			// stream the video again
			streamVideo();
			break;
		}
	}
	
	/**
	 * Runs each time the tab returns, so the list is redrawn and billing setup plus an inventory
	 * query start again on every resume.
	 */
	public void onResume() {
		
		Log.e("BRIDENO", "onResume()");
		
		super.onResume();
		
		// Refresh the list view
		try {
			// getView can be null once the view is gone; the catch below absorbs that and any
			// other failure so billing setup still runs.
			ListView listView = (ListView)getView().findViewById(LVAConstants.LIST_VIEW);
			listView.invalidateViews();
			// update the listview for any active downlods for this tab
			if (tabPosition == LVATabUtilities.tabBeingDisplayed) {
				for (int i = 0; i < downloadTasks.size(); i++) {
					downloadTasks.get(i).setListView(listView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Setup the IAB Helper again
		try {
			// An existing helper is reused, but startSetup is still called on it each time.
			if (iabHelper == null) {
				iabHelper = new IabHelper(this.mainActivity, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
			}
		    // If setup throws IllegalStateException, the catch below skips setup and queries the
		    // existing helper directly, this time for every video's product id rather than only
		    // the first.
		    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			    public void onIabSetupFinished(IabResult result) 
			    {
			        if (!result.isSuccess()) {
			            Log.d("BRIDENO", "In-app Billing setup failed: " + result);
			        } else {
			            Log.d("BRIDENO", "In-app Billing is set up OK");   
			        }
			        
			        // The callback runs later, so the helper is checked again; the query goes
			        // ahead whether setup succeeded or not.
			        if (iabHelper != null) {
			        	
			        	// Build a list of videos to query Google Play for
						List<String> skuList = new ArrayList<String>();
						// only query the first video
						skuList.add(videos[0].getProductId().toLowerCase());
						Log.e("BRIDENO", "Added product " + videos[0].getProductId().toLowerCase() + " to SKU list");
						
			        	iabHelper.flagEndAsync();
						// Results arrive in gotInventoryListener; the product id is lowercased
						// here, matching the lowercased lookups there.
						iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
			        }
			     }
		    });
		} catch (IllegalStateException ise) {
			
			// In this path the helper exists and no setup callback runs, so the query is built and
			// sent at once; any failure here is only printed.
			try {
				// Build a list of videos to query Google Play for
				List<String> skuList = new ArrayList<String>();
				for (int i = 0; i < videos.length; i++) {
					skuList.add(videos[i].getProductId().toLowerCase());
					Log.e("BRIDENO", "Added product " + videos[i].getProductId().toLowerCase() + " to SKU list");
				}
				iabHelper.flagEndAsync();
				iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e2) {
			Log.e("BRIDENO", "Error setting up iabHelper");
			e2.printStackTrace();
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Release the billing service connection that onResume set up
		if (iabHelper != null) {
			iabHelper.dispose();
		}
	}
	
	/**
	 * The key matches the one onActivityCreated reads, so saved sizes come back on the next
	 * creation of this tab.
	 */
	public void onPause() {
		super.onPause();
		
		// Save any changes made to file sizes in SharedPreferences
		LVATabUtilities.writeVideosArrayToSharedPreferences(this.getActivity(), this.videos, "LVAListViewTab" + this.tabPosition);
	}
	
	/**
	 * Writes the count and each video under the same video0, video1 keys newInstance uses; testInt
	 * always holds 83.
	 */
	public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt("testInt", 83);
        outState.putInt("numberOfVideos", this.videos.length);
        
        for (int i = 0; i < this.videos.length; i++) {
			outState.putParcelable("video" + i, this.videos[i]);
		}
    }
	
	public void updateSelectedTab() {
	}
	
	/**
	 * Sends the selected video's three stream links under the LD, SD and HD extras to the watch
	 * activity, with the start time given as the string 0.
	 */
	public void streamVideo() {
		Intent intent = new Intent(this.getActivity(), LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", this.videos[indexOfVideoToPlay].getVimeoMobileLink());
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_SD", this.videos[indexOfVideoToPlay].getVimeoSDLink());
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_HD", this.videos[indexOfVideoToPlay].getVimeoHDLink());
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}
	
	/**
	 * The local path is the external files directory plus the S3 filename with all whitespace
	 * removed, e.g. My Clip.webm becomes MyClip.webm; DownloadTask writes to this same path, so
	 * both must strip whitespace alike.
	 */
	public void playVideoFromFile() {
		Intent intent = new Intent(this.getActivity(), LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", this.getActivity().getExternalFilesDir(null) + "/" + this.videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}
	
	public void playEmbeddedVideo() {
		Intent intent = new Intent(this.getActivity(), LVATabUtilities.WatchVideoClass);
		// replace changes every occurrence, not only the extension, e.g. mp4intro.mp4 becomes
		// webmintro.webm; downloads use the same swap.
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", this.videos[indexOfVideoToPlay].getFilename().replace("mp4", "webm").replace("m4v", "webm"));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}
	
	/**
	 * When another task is running, the video is flagged queued, its row redrawn and a dialog
	 * shown, but execution goes on and a new task is still created below if the device is online;
	 * AsyncTask.execute runs tasks one at a time on the default serial executor on current Android
	 * versions, so the new one waits behind the running one.
	 */
	public void downloadVideo() {
		
		Log.d("BRIDENO", "LVAListViewTab downloadVideo()");
		
		// First check to see if a download is in progress
		Boolean downloadInProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgress = true;
			}
		}
		// if a download is in progress, display a message to the user
		if (downloadInProgress) {
			Log.d("BRIDENO", "Another download is currently in progress!");
			
			// Set this video to be queued
			this.videos[indexOfVideoToPlay].setQueued(true);
			// Change the icon on the UI
			ListView listView = (ListView)getView().findViewById(LVAConstants.LIST_VIEW);
			listView.invalidateViews();
			
			new AlertDialog.Builder(this.getActivity())
			.setTitle("Another download is currently in progress!")
			.setMessage("This download will start once your other downloads are complete.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing, just return to the view
				}}).show();
		}
		
		// Only mobile and Wi-Fi are checked, see isConnected.
		if (this.isConnected()) {
			Log.d("BRIDENO", "Starting download task");
			// The task copies tabPosition and indexOfVideoToPlay now, so later taps do not change
			// which video and row it updates.
			DownloadTask downloadTask = new DownloadTask(this.getActivity());
			// Registered in the static list before execute, so playOrDownloadVideo and onResume
			// can find it while it runs.
			downloadTasks.add(downloadTask);
			// Use the full link if given, otherwise build the CloudFront link
			if (this.videos[indexOfVideoToPlay].getFilename().contains("http")) {
				Log.e("BRIDENO", "Downloading - " + this.videos[indexOfVideoToPlay].getFilename().replace("mp4", "webm").replace("m4v", "webm"));
				// The unsigned webm URL is passed; DownloadTask signs it just before connecting.
				downloadTask.execute(this.videos[indexOfVideoToPlay].getFilename().replace("mp4", "webm").replace("m4v", "webm"));
			} else {
				Log.e("BRIDENO", "Downloading - https://" + LVATabUtilities.getAppProperty("Cloudfront") + ".cloudfront.net/" + this.videos[indexOfVideoToPlay].getFilename().replace("mp4", "webm").replace("m4v", "webm"));
				downloadTask.execute("https://" + LVATabUtilities.getAppProperty("Cloudfront") + ".cloudfront.net/" + this.videos[indexOfVideoToPlay].getFilename().replace("mp4", "webm").replace("m4v", "webm"));
			}
		} else {
			Log.d("BRIDENO", "Not connected to the internet");
			new AlertDialog.Builder(this.getActivity())
				.setTitle("Please make sure you are connected to the internet.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing, just return to the view
					}}).show();
					
		}
	}
	
	/**
	 * Each getNetworkInfo lookup has its own try, because an unsupported network type yields null
	 * and the call then throws; that type then counts as not connected, so a device without mobile
	 * radio relies on Wi-Fi alone.
	 */
	public Boolean isConnected() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) 
	    		this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    boolean is3g = false;
	 
	    try {
	        is3g = connectivityManager.getNetworkInfo(
	                ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
	    } catch (Exception e) {
	    }
	    
	    boolean isWifi = false;
	 
	    try  {
	        isWifi = connectivityManager.getNetworkInfo(
	                ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	    } catch (Exception e) {
	    }
	    
	    System.out.println(is3g + " net " + isWifi);
	    
	    // connected if either mobile or wifi is connected or connecting
	    if (!is3g && !isWifi) {
	    	return false;
	    }
	    
	    return true;
	}

	public static void setTabDataFile(String tabDataFile) {}
	public IabHelper getIabHelper() { return null; }

	/**
	 * Must be called before the fragment's view is created, because onCreateView and
	 * onActivityCreated both build ids and file names from this value.
	 */
	public void setTabPosition(int tabPosition) {
		this.tabPosition = tabPosition;
	}

	@Override
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {}
	
	/**
	 * Handles a button inside a row by its type string: download goes through playOrDownloadVideo,
	 * the only path here that can start a download, lock shows the upgrade dialog, and any other
	 * type only sets the index.
	 */
	public void processButtonTouch(String videoType, int position) {
	  	
		Log.e("BRIDENO", "Button touched - " + videoType);
		Log.e("BRIDENO", "Position - " + position);
		
		// Make sure to set this variable so we know which video to play later
		this.indexOfVideoToPlay = position;
		
		// equals is called on videoType, so it must not be null.
		if (videoType.equals("download")) {
    		this.playOrDownloadVideo(this.videos[position]);
		} else if (videoType.equals("lock")) {
			new AlertDialog.Builder(this.getActivity())
				.setTitle("Upgrade to the paid version of Dance Floor Game!")
				.setMessage("To unlock all of the videos with lock symbols, upgrade to the paid version now!")
				.setPositiveButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// do nothing, just let the dialog close
					}})
				.setNegativeButton("Upgrade now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LVATabUtilities.goToAppStore(mainActivity, LVATabUtilities.getAppProperty("PremiumUpgradeAppLink"));
					}}).show();
		}
	}
	
	// Listener that's called when we finish querying the inventory
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Bails out if the helper was cleared and only logs a failed query. On success each
		// video's lowercased product id is looked up; a non-null purchase sets purchased true,
		// otherwise false. Each video has its own try, so one bad entry does not stop the rest,
		// and the outer try covers a missing view.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			try {
				Log.d("BRIDENO", "Query inventory finished.");
			
				if (iabHelper != null) {
				
					// Is it a failure?
					if (result.isFailure()) {
					    Log.d("BRIDENO", "Failed to query inventory: " + result);
					
					} else {
						Log.d("BRIDENO", "Query inventory was successful.");
	
						// Loop through each product we've added for the purchased products
						for (int i = 0; i < videos.length; i++) {
							try {
								// Retrieve details from Google Play
								SkuDetails skuDetails = inventory.getSkuDetails(videos[i].getProductId().toLowerCase());
								// Store the price
								String price = skuDetails.getPrice();
								String title = skuDetails.getDescription();
								Log.e("BRIDENO", "Price for " + videos[i].getProductId().toLowerCase() + " is " + price + ".");				
								Log.e("BRIDENO", "Title for " + videos[i].getProductId().toLowerCase() + " is " + title + ".");				
								
								// Is the item purchased?
								Purchase purchase = inventory.getPurchase(videos[i].getProductId().toLowerCase());
								Boolean purchased = false;
								if (purchase != null) {
									purchased = true;
								}
								Log.e("BRIDENO", "Has this product been purchased? - " + purchased);
								// Store in our array of video objects instance field
								videos[i].setPurchased(purchased);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					
						// Store the updated array of videos
						Log.e("BRIDENO", "Updating stored videos array");
						// Saved under the same per-tab key that onActivityCreated reads back.
						LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAListViewTab" + tabPosition);
					
						// Refresh the list view
						Log.e("BRIDENO", "Refreshing list view");
						ListView listView = (ListView)getView().findViewById(LVAConstants.LIST_VIEW);
						listView.invalidateViews();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/** Downloads a video file in the background and shows its progress in the list view */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
    
        private Context context;
        /**
         * Set only after the server answers 200 and read directly by playOrDownloadVideo to find a
         * running download for a URL; stays null before that.
         */
        private String urlBeingDownloaded;
        /**
         * Starts as this fragment's list and is replaced through setListView when onResume finds a
         * rebuilt view.
         */
        private ListView listView;
        /**
         * Copied at construction so drawing is skipped while another tab is shown.
         */
        private int tab;
        /**
         * Index into the videos array, also compared with list positions to find the row; this
         * works because the list has no header, so row position equals array index.
         */
        private int index;
        /**
         * Highest percentage seen so far, used only to log each increase once.
         */
        private int progress;
    
        public DownloadTask(Context context) {
            this.context = context;
            // Save references so we can remove progress views when the download completes
            this.listView = (ListView)getView().findViewById(LVAConstants.LIST_VIEW);
            this.tab = tabPosition;
            this.index = indexOfVideoToPlay;
            this.progress = 0;
        }
    
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();
        
            // Take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            // Just in case the video was downloaded quickly, the UI
            // wasn't immediately changed, and the user tapped on
            // the download button again, just return and do nothing
            if (videos[this.index].isDownloaded(this.context) == LVAConstants.VIDEO_DOWNLOADED || videos[this.index].isDownloaded(this.context) == LVAConstants.VIDEO_EMBEDDED) {
            	wl.release();
            	return null;
            } else {
                
    			// Start the actual download process now
                try {
                	Log.d("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");
                	// The stored URL is signed with the attached activity before opening;
                	// urlBeingDownloaded keeps the unsigned form that playOrDownloadVideo compares
                	// against.
                	URL url = new URL(LVATabUtilities.generateSignedUrl(mainActivity, sUrl[0]));
                	connection = (HttpURLConnection) url.openConnection();
                	connection.connect();
                	
                	Log.d("BRIDENO", "LVAListViewTab connection.getResponseCode() - " + connection.getResponseCode());
                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    
                    urlBeingDownloaded = sUrl[0];
                    Log.d("BRIDENO", "urlBeingDownloaded - " + sUrl[0]);
                    
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    
                    // Store the filesize in the object
                	videos[this.index].setFileSize(fileLength);
                    // Unset the queued flag, if needed
                	videos[this.index].setQueued(false);
                
                    // Download the file
                    input = connection.getInputStream();
                    // Writes to the same whitespace-stripped path that playVideoFromFile reads,
                    // replacing any file already there.
                    output = new FileOutputStream(context.getExternalFilesDir(null) + "/" + 
                    		videos[this.index].getS3Filename().replaceAll("\\s+",""));
                
                    // Copies in 4096-byte chunks; progress is total times 100 divided by
                    // fileLength in long math, so large files do not overflow, e.g. 1048576 of
                    // 4194304 bytes reports 25; with a length of -1 or 0 no progress is published.
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                	}
                } catch (Exception e) {
                    // Any failure, including signing, connecting or writing, becomes the returned
                    // error text; the finally block still closes the streams, disconnects and
                    // releases the lock.
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                
                    if (connection != null)
                        connection.disconnect();
                    wl.release();
                }
            }
            return null;
        }
    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    
        /**
         * Child i of the list shows position firstVisibleIndex plus i, e.g. with first visible 3
         * and index 5 the child at i equal to 2 gets the gray overlay and progress; rows off
         * screen are not touched.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                super.onProgressUpdate(progress);
            
            	if (progress[0] > this.progress) {
            		Log.e("BRIDENO", "Progress - " + progress[0]);
            		this.progress = progress[0];
            	}
            	
                // Only try to set it if the tab containing this listview is still being viewed
                if (this.tab == LVATabUtilities.tabBeingDisplayed) {
                	
                	// Loop over each visible element adjust the objects inside of it individually
                	int visibleChildCount = listView.getChildCount();
                	int firstVisibleIndex = listView.getFirstVisiblePosition();
                	for (int i=0; i < visibleChildCount; i++) {
                		if (firstVisibleIndex + i == this.index) {
                    	
                			RelativeLayout progressViewLayout = (RelativeLayout)listView.getChildAt(i).findViewById(R.id.progressViewLayout);
                			progressViewLayout.setVisibility(View.VISIBLE);
                			progressViewLayout.setBackgroundColor(Color.parseColor("#999999"));
                			progressViewLayout.setAlpha(0.9f);

                			TextView label = (TextView)listView.getChildAt(i).findViewById(R.id.label);
                			label.setVisibility(View.GONE);
                			ProgressBar progressBar = (ProgressBar)listView.getChildAt(i).findViewById(R.id.progressBar);
                			progressBar.setProgress(progress[0]);
                			TextView downloadingLabel = (TextView)listView.getChildAt(i).findViewById(R.id.downloadingLabel);
                			downloadingLabel.setText("Downloading...");
                			
                			ImageView downloadingSymbol = (ImageView)listView.getChildAt(i).findViewById(R.id.downloadSymbol);
                			downloadingSymbol.setVisibility(View.GONE);
                		}
                	}
                }
            
            } catch (IllegalStateException ise) {
                // logging anyway
                Log.d("BRIDENO", "LVAListViewTab onProgressUpdate()");
                Log.d("BRIDENO", "getListView() not ready");
            } catch (NullPointerException npe) {
                // logging anyway
                Log.d("BRIDENO", "LVAListViewTab onProgressUpdate()");
                Log.d("BRIDENO", "getActivity() is null");
            }
        }
    
        @Override
        protected void onPostExecute(String result) {
        	// The screen size is used for the padding of the download symbol
            int defaultPixelSize = 500;
        	int widthPixels = defaultPixelSize;
        	int heightPixels = defaultPixelSize;
            try {
                int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
                widthPixels = screenSize[0];
                heightPixels = screenSize[1];
            } catch (NullPointerException npe) {
                // not going to do anything here
                Log.d("BRIDENO", "LVAListViewTab onPostExecute() Activity isn't ready for getScreenSize() call");
            
            }
    	
            try {
            	// The list is redrawn first; then the matching visible row's overlay is hidden and
            	// its icon set to play if the file is now downloaded, otherwise to download, as
            	// after a failed request.
            	listView.invalidateViews();
            
                // null also covers the early return for a video already on the device, so that
                // case shows the toast too.
                if (result == null) {
                    Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show();
                
                } else {
                    Log.d("BRIDENO", "Download error: " + result);
                }
            
                	int visibleChildCount = listView.getChildCount();
                	int firstVisibleIndex = listView.getFirstVisiblePosition();
                	for (int i=0; i < visibleChildCount; i++) {
                		if (firstVisibleIndex + i == this.index) {
                			Log.e("BRIDENO", "Removing progress view");
                			((RelativeLayout)listView.getChildAt(i).findViewById(R.id.progressViewLayout)).setVisibility(View.GONE);
                			// Update the button image
                			ImageView downloadingSymbol = (ImageView)listView.getChildAt(i).findViewById(R.id.downloadSymbol);
                        	
                	        if (videos[this.index].isDownloaded(getActivity()) == LVAConstants.VIDEO_DOWNLOADED) {
                	        	Log.e("BRIDENO", "Set button to play");
                	            downloadingSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
                	            
                	        } else {
                	        	Log.e("BRIDENO", "Set button to download");
                	            downloadingSymbol.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_download));
                	        }
                	        
                	        // Padding is 1 percent of the smaller side, e.g. 1080 by 1920 gives
                	        // the minimum of 19.2 and 10.8, cast to 10.
                	        int symbolPadding = (int)Math.min(heightPixels * 0.01, widthPixels * 0.01);
                	        downloadingSymbol.setPadding(symbolPadding, symbolPadding, symbolPadding, symbolPadding);
                			
                			downloadingSymbol.setVisibility(View.VISIBLE);
                			TextView label = (TextView)listView.getChildAt(i).findViewById(R.id.label);
                			label.setVisibility(View.VISIBLE);
                		}
                	}
            } catch (IllegalStateException ise) {
            	// getResources throws IllegalStateException once the fragment is detached, which
            	// lands here.
            	Log.d("BRIDENO", "DownloadTask onPostExecute() LVAListViewTab not attached to activity to remove progress views");
            	ise.printStackTrace();
            }
        }
        
        /**
         * Called from onResume so a running task draws into the list of the view that now exists.
         */
        public void setListView(ListView listView) {
        	this.listView = listView;
        }
    }
} // end the class
