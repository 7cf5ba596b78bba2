/*
 * Shows the "Extras" tab: a title bar over a list of videos read from the tab_data_extras file,
 * with a single highlighted row chosen by tapping. onActivityCreated builds the list and loads the
 * shared static videos array; onResume restores saved state into that array and queries in-app
 * billing to mark which videos are owned, and the array is saved again on pause and stop. The row
 * adapter calls back into this tab to purchase, stream, download, play, share or delete the
 * highlighted video. Downloads run as DownloadTask instances kept in a static list, so they
 * outlive the view they draw progress on and are re-pointed at the current ListView on each
 * resume.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LVAExtrasTab extends Fragment {

	/**
	 * Static, so the adapter and running DownloadTasks see the same array; it is replaced whenever
	 * onActivityCreated runs.
	 */
	static LVAVideo[] videos;
	static Map<String,String> viewProperties = new HashMap<String,String>();
	
	Activity activity;

	String shareLink;
	String shareMessage;

	/**
	 * Adapter position of the last tapped row; purchase, play, stream and a new DownloadTask all
	 * read the video from this index.
	 */
	int indexOfVideoToPlay;
	
	/**
	 * Static so downloads survive the fragment being recreated; a task adds itself in
	 * startDownload and removes itself in onPostExecute.
	 */
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

	/**
	 * Receives the billing query result on the UI thread and copies ownership onto every video
	 * before saving the array and redrawing the list.
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d("BRIDENO", "LVAGridAllTab - Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d("BRIDENO","Failed to query inventory: " + result);
			}
			else {
				Log.d("BRIDENO", "Query inventory was successful.");

				try{
					for (int i = 0; i < videos.length; ++i) {
						// Product ids are lowercased here and in queryInventory, so a mixed-case
						// id in the data file still matches the SKU that was queried.
						Purchase purchase = inventory.getPurchase(videos[i].getProductId().toLowerCase());

						boolean isPurchased = (purchase != null);

						Log.e("BRIDENO", ""+ videos[i].getProductId().toLowerCase() +" - " + (purchase != null));
						videos[i].setPurchased(isPurchased);

					}
					// Any exception in this block, such as getView() being null after the fragment
					// lost its view, is caught below, so the list then keeps its old purchase
					// flags.
					LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAExtrasTab");
					ListView ll = (ListView) getView().findViewById(LVAConstants.LIST_VIEW);
					ll.invalidateViews();
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onActivityCreated finds this root by the same id, so the two ids must stay equal.
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setId(LVAConstants.FRAGMENT_CONTAINER);
		activity = getActivity();
		return rl;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

	}

	@Override
	public void onResume() {
		super.onResume();
		// The list may belong to a newly created view, so every pending task is handed the current
		// one; otherwise progress would be drawn on a detached list.
		ListView listView = (ListView) activity.findViewById(LVAConstants.LIST_VIEW);
		for(int i = 0; i < downloadTasks.size(); ++i) {
			downloadTasks.get(i).setListView(listView);
		}

		// Saved flags are applied first, so the list is right even if the billing query below
		// fails.
		LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, getActivity(), "LVAExtrasTab");
		queryInventory();
	}



	/**
	 * Builds the SKU list from LVATabUtilities.inAppPurchases, not from this tab's videos; the
	 * listener looks up each video's own product id in whatever inventory comes back.
	 */
	public void queryInventory(){
		List<String> additionalSkuList = new ArrayList<String>();
		for(int i = 0; i < LVATabUtilities.inAppPurchases.length; ++i) {
			additionalSkuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
		}
		
		try {
			// Called before the query to end any async operation the helper still counts as
			// running, so this query can start.
			LVATabUtilities.iabHelper.flagEndAsync();
			LVATabUtilities.iabHelper.queryInventoryAsync(true, additionalSkuList, gotInventoryListener);  
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAExtrasTab");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RelativeLayout rl = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);
		LinearLayout llMain = new LinearLayout(getActivity());
		llMain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		llMain.setOrientation(LinearLayout.VERTICAL);
		Log.e("BRIDENO","LVAListViewTab onActivityCreated()");
		// Reading the share text here lets shareVideo work without the setters below being called.
		viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),"properties_tab_extras");
		shareMessage = viewProperties.get("ShareMessage");
		shareLink = viewProperties.get("ShareLink");
		
		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		int width = screenSize[0];
		int height = screenSize[1];
		

		Log.e("BRIDENO","Creating video variables from tab_data files...");
		// Rebuilding the array drops any flags, so the saved values are applied on the next line
		// before the adapter sees the array.
		videos = LVATabUtilities.readVideoVariables(getActivity(),"tab_data_extras");
		LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, getActivity(), "LVAExtrasTab");

		TextView titleBar = new TextView(getActivity());
		titleBar.setText("EXTRAS");
		titleBar.setGravity(Gravity.CENTER);
		titleBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2e2e2e")));
		titleBar.setTextColor(Color.parseColor("#cccccc"));
		titleBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Vertical padding is 2.5% of screen height on each side; a 1920-pixel-high screen gives
		// (int)48.0 = 48 pixels.
		titleBar.setPadding(0, (int)(height*0.025), 0, (int)(height*0.025));
		llMain.addView(titleBar);
		
		ListView lv = new ListView(getActivity());
		lv.setId(LVAConstants.LIST_VIEW);
		// The adapter, and the adapter's static reference back to this tab, are set for each new
		// list.
		Log.e("BRIDENO", "Setting listAdapter");
		LVAExtrasViewArrayAdapter.extrasTab = this;
		lv.setAdapter(new LVAExtrasViewArrayAdapter(getActivity(), videos, width, height));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Set on every tap; when a tap highlights a row, this equals the adapter's
				// highlighted item, which startDownload and deleteVideo read.
				indexOfVideoToPlay = position;

				// Clicked on this item
				if(position == LVAExtrasViewArrayAdapter.getHighlightedItem()) {
					// Tapping the highlighted row again clears the highlight (-1); tapping any
					// other row moves the single highlight to it.
					Log.e("BRIDENO", "THIS ITEM WAS HIGHLIGHTED, UNHIGHLIGHT IT");
					LVAExtrasViewArrayAdapter.setHighlightedItem(-1);
					((ListView) parent).invalidateViews();

				}
				// No other items were highlighted
				else {
					Log.e("BRIDENO", "NO ITEMS WERE HIGHLIGHTED, HIGHLIGHT THIS ONE");
					LVAExtrasViewArrayAdapter.setHighlightedItem(position);
					((ListView) parent).invalidateViews();
				}
			}
		});
		
		llMain.addView(lv);

		rl.addView(llMain);
	}

	/**
	 * Covers only the rows currently laid out as children, not the whole adapter.
	 */
	public void hideAllPlayingSymbols(ListView lv) {
		for(int i = 0; i < lv.getChildCount(); ++i) {			
			try {
				ImageView showingPlayingIcon = (ImageView) (lv.getChildAt(i)).findViewById(R.id.playingIcon);
				showingPlayingIcon.setVisibility(View.GONE);
			}
			// There won't be a playing icon here, this view must be one of the top views
			catch(NullPointerException e) {
			
			}
		}
	}
	
	public void processButtonTouch(String whichButton) {

	}

	/**
	 * Opens the purchase preview for the last tapped video; the tab extra -1 and the class name
	 * tell that screen who called it.
	 */
	public void purchaseVideo() {
		Intent i = new Intent(getActivity(),LVAPuchasePreviewScreen.class);
		i.putExtra("com.brideno.EXTRA_PRODUCT_ID", videos[indexOfVideoToPlay].getProductId());
		i.putExtra("com.brideno.EXTRA_TAB", -1);
		i.putExtra("com.brideno.EXTRA_CALLING_CLASS", "LVAExtrasTab");
		startActivity(i);
	}

	/**
	 * Downloads the highlighted video; the adapter is expected to call this only while a row is
	 * highlighted, since index -1 would fail.
	 */
	public void startDownload() {
		Log.e("BRIDENO", "startDownload()");
		// Check if there are other download tasks
		Boolean downloadInProgress = false;
		// Only tasks in the RUNNING state count; tasks that have finished have already removed
		// themselves.
		for(int i = 0; i < downloadTasks.size(); ++i) {
			if(downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgress = true;
			}
		}

		// There are other download tasks, tell the user they've queued up another download that will eventually download
		if(downloadInProgress) {
			Log.d("BRIDENO","Another download is currently in progress!");
			new AlertDialog.Builder(getActivity())
			.setTitle("Another download is currently in progress!")
			.setMessage("This download will start once your other downloads are complete.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();

		}


		DownloadTask downloadTask = new DownloadTask(activity.getApplicationContext());
		downloadTasks.add(downloadTask);
		// A full http(s) filename is used as is; any other name is prefixed with the CloudFront
		// host from the app properties. Both swap every "mp4" and "m4v" in the string for "webm",
		// so "clip.m4v" becomes "clip.webm".
		if(videos[LVAExtrasViewArrayAdapter.getHighlightedItem()].getFilename().contains("http")) {
			downloadTask.execute(videos[LVAExtrasViewArrayAdapter.getHighlightedItem()].getFilename().replace("mp4", "webm").replace("m4v","webm"));
		}
		else {
			downloadTask.execute("https://"+LVATabUtilities.getAppProperty("Cloudfront")+".cloudfront.net/" + videos[LVAExtrasViewArrayAdapter.getHighlightedItem()].getFilename().replace("mp4", "webm").replace("m4v","webm"));
		}

	}


	/**
	 * Inner (non-static) class, so it reads the fragment's static videos array and the index
	 * chosen when it was built.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private ListView listView;
		private int index;
		private String urlBeingDownloaded;

		public DownloadTask(Context context) {
			this.context = context;


			// Get a reference to the listView to keep updating the progress view
			this.listView = (ListView)getActivity().findViewById(LVAConstants.LIST_VIEW);
			// Copied at construction so later taps on other rows do not change which row this task
			// updates.
			this.index = indexOfVideoToPlay;
		}

		/**
		 * Returns null on success or an error text, which onPostExecute uses to choose between a
		 * toast and a log line.
		 */
		@Override
		protected String doInBackground(String... sUrl) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			// A partial wake lock keeps the CPU running while the screen is off; the finally block
			// releases it on every exit path, including the early HTTP error return.
			wl.acquire();
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				Log.d("BRIDENO","LVAListViewTab doInBackground(" + sUrl[0] + ")");				
				// The URL is signed before opening, so the server receives the signed form while
				// urlBeingDownloaded keeps the plain one.
				URL url = new URL(LVATabUtilities.generateSignedUrl(context,sUrl[0]));
				connection = (HttpURLConnection)url.openConnection();
				connection.connect();
				Log.d("BRIDENO","LVAListViewTab connection.getResponseCode() - " + connection.getResponseCode());
				// Detect links are down
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// we'll need this, to track the progress
				urlBeingDownloaded = sUrl[0];
				Log.d("BRIDENO","urlBeingDownloaded - " + urlBeingDownloaded);




				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				// The reported size is stored and saved before any bytes arrive, even when it is
				// -1.
				videos[index].setFileSize(fileLength);
				LVATabUtilities.writeVideosArrayToSharedPreferences(context,videos,"LVAExtrasTab");
				// input stream to read file
				input = connection.getInputStream();

				// output stream to write file
				output = new FileOutputStream(context.getExternalFilesDir(null)+"/"+ videos[index].getS3Filename().replaceAll("\\s+", ""));

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (fileLength > 0) { // only if total length is known
						// total is a long, so total * 100 cannot overflow int; 4096 of 16384 bytes
						// gives 409600 / 16384 = 25 percent.
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// Any failure, including a bad URL or a full disk, becomes the result string
				// instead of propagating.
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
			return null;
		}



		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Runs on the UI thread. Only visible rows exist as children, and child i shows adapter
		 * position firstVisible + i; with first visible 3 and index 5, child 2 is updated. If the
		 * row is scrolled off, nothing is drawn.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				super.onProgressUpdate(progress);
				int numberOfVisibleItems = listView.getChildCount();
				int topItemOfListView = listView.getFirstVisiblePosition();
				Log.d("BRIDENO", "Progress update!");
				Log.d("BRIDENO", "Progress - " + progress[0]);

				for(int i = 0; i < numberOfVisibleItems; ++i) {
					int indexOfView = i + topItemOfListView;
					if(indexOfView == index) {
						RelativeLayout progressViewLayout = (RelativeLayout) listView.getChildAt(i).findViewById(R.id.progressViewLayout);
						progressViewLayout.setVisibility(View.VISIBLE);
						progressViewLayout.setBackgroundColor(Color.parseColor("#999999"));
						progressViewLayout.setAlpha(0.9f);	
						// Update the progress bar
						ProgressBar pb = (ProgressBar) listView.getChildAt(i).findViewById(R.id.progressBar);
						pb.setProgress(progress[0]);
						TextView downloadingLabel = (TextView) listView.getChildAt(i).findViewById(R.id.downloadingLabel);
						downloadingLabel.setText("Downloading...");
						// The row's highlighted action area is hidden while the progress overlay
						// is shown.
						RelativeLayout rl = (RelativeLayout) listView.getChildAt(i).findViewById(LVAConstants.HIGHLIGHTED_EXTRA_ITEM);
						rl.setVisibility(View.GONE);
					}
				}
			}
			catch(IllegalStateException ise) {
				Log.d("BRIDENO","LVAListViewTab onProgressUpdate()");
				Log.d("BRIDENO","getListView() not ready");
				ise.printStackTrace();
			}
			catch(NullPointerException npe) {
				Log.d("BRIDENO","LVAListViewTab onProgressUpdate()");
				Log.d("BRIDENO","getActivity() is null");
				npe.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Removed first, so the static list stops holding this task even if the view updates
			// below throw.
			downloadTasks.remove(this);
			try {
				try {
					int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
					int width = screenSize[0];
					int height = screenSize[1];
				}
				catch(NullPointerException e) {
					Log.d("BRIDENO","LVAListViewTab onPostExecute() Activity isn't ready for getScreenSize() call");
				}

				// Make the button get drawn properly
				listView.invalidateViews();

				if (result != null)
					Log.d("BRIDENO","Download error: " + result);
				else
					Toast.makeText(context,"Download complete!", Toast.LENGTH_LONG).show();

				// Same position mapping as onProgressUpdate; a row that is not visible keeps no
				// overlay to hide.
				int numberOfVisibleItems = listView.getChildCount();
				int topItemOfListView = listView.getFirstVisiblePosition();
				for(int i = 0; i < numberOfVisibleItems; ++i) {
					int indexOfView = i + topItemOfListView;
					if(indexOfView == index) {
						Log.e("BRIDENO", "Removing progress view");
						RelativeLayout progressViewLayout = (RelativeLayout) listView.getChildAt(i).findViewById(R.id.progressViewLayout);
						progressViewLayout.setVisibility(View.GONE);	
					}
				}
			}
			catch(IllegalStateException ise) {
				Log.d("BRIDENO","DownloadTask onPostExecute() LVAListViewTab not attached to activity to remove progress views");
				ise.printStackTrace();
			}
		}

		/**
		 * @param listView the listView to set
		 */
		public void setListView(ListView listView) {
			this.listView = listView;
		}
	}

	/**
	 * Plays the downloaded copy using the same external-files path that DownloadTask wrote.
	 */
	public void playVideoFromFile() {
		Log.e("BRIDENO", "playVideoFromFile()");

		Intent i = new Intent(getActivity(),LVATabUtilities.WatchVideoClass);
		i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",getActivity().getExternalFilesDir(null)+"/"+ videos[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
		i.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME","0");

		startActivity(i);

	}

	/**
	 * Passes the low, standard and high quality links together, so the player can choose among
	 * them.
	 */
	public void streamVideo() {
		Log.e("BRIDENO", "streamVideo()");

		Intent i = new Intent(getActivity(),LVATabUtilities.WatchVideoClass);
		i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", videos[indexOfVideoToPlay].getVimeoMobileLink());
		i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_SD", videos[indexOfVideoToPlay].getVimeoSDLink());
		i.putExtra("com.brideno.EXTRA_VIDEO_TITLE_HD", videos[indexOfVideoToPlay].getVimeoHDLink());
		i.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME","0");
		Log.e("BRIDENO","LD - "+ videos[indexOfVideoToPlay].getVimeoMobileLink());
		Log.e("BRIDENO","SD - "+ videos[indexOfVideoToPlay].getVimeoSDLink());
		Log.e("BRIDENO","HD - "+ videos[indexOfVideoToPlay].getVimeoHDLink());

		startActivity(i);

	}

	public void shareVideo() {
		// The same share link is passed for all four link arguments.
		LVAShareHelper vs = new LVAShareHelper(activity,shareMessage,shareLink,shareLink,shareLink,shareLink);
		vs.share();
	}

	/**
	 * The delete action is wired to the negative button labelled "Yes"; "Cancel" is the positive
	 * button and does nothing.
	 */
	public void deleteVideo() {
		Log.e("BRIDENO", "deleteVideo()");
		new AlertDialog.Builder(activity)
		.setMessage("Are you sure you would like to delete this video?")
		.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).setNegativeButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Acts on the row highlighted when the user confirms, not on the one highlighted
				// when the dialog opened.
				videos[LVAExtrasViewArrayAdapter.getHighlightedItem()].deleteVideo(activity);
				new AlertDialog.Builder(activity)
				.setMessage("Video has been deleted!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Redrawing after the second dialog lets the row reflect the deleted file.
						ListView lv = (ListView) activity.findViewById(LVAConstants.LIST_VIEW);
						lv.invalidateViews();
					}
				}).show();

			}
		}).show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The count is stored with the videos so a reader knows how many "LVAExtrasTab"+i keys to
		// read.
		outState.putInt("numberOfVideos", videos.length);
		// Save all the videos in a key value pair
		for(int i = 0; i < videos.length; ++i) {
			outState.putParcelable("LVAExtrasTab"+i,videos[i]);
		}
	}


	@Override
	public void onStop() {
		Log.d("BRIDENO", "LVAExtrasTab onStop()");
		super.onStop();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A timestamp under one key records when the videos were last written; the loop below
		// saves each video under "LVAExtrasTab"+i.
		editor.putString("LVAExtrasTabUpdated", "Videos saved at - "+ new Date());
		editor.apply();
		for(int i = 0; i < videos.length; ++i) {
			videos[i].writeToSharedPreferences(activity,"LVAExtrasTab"+i);
		}
	}


	/**
	 * Exact, case-sensitive match on the stored filename; returns the first matching index, or -1
	 * when none matches.
	 */
	public int findIndexOfUrl(String url) {
		for(int i = 0; i < videos.length; ++i) {
			if(videos[i].getFilename().equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param shareMessage the shareMessage to set
	 */
	public void setShareMessage(String shareMessage) {
		this.shareMessage = shareMessage;
	}

	/**
	 * @param shareLink the shareLink to set
	 */
	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
}
