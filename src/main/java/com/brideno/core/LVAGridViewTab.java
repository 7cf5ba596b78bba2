/*
 * A support-library Fragment that shows one tab's videos in a non-scrolling grid and acts on taps.
 * Depending on the tab's Preview setting, a tap opens a preview or chapter fragment, streams a
 * signed URL, plays a local file or downloads one. onCreateView loads the tab's properties and
 * video data and merges saved state from SharedPreferences under "LVAGridViewTab" plus
 * tabPosition, then builds the grid; onPause writes the array back under that key. The tapped
 * index lives in the static LVATabUtilities.indexOfVideoToPlay, which streamVideo, downloadVideo
 * and playVideoFromFile all read. Download tasks sit in a static list shared by every instance and
 * are rebound to the current grid and activity whenever an activity is created.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Implements LVAVideosTabInterface so the subchapter and preview fragments can read download
 * status and report file sizes back to this tab; the LVATabWithIAPInterface methods only forward
 * to previewTab.
 */
public class LVAGridViewTab extends Fragment implements MediaPlayer.OnPreparedListener,
		LVAVideosTabInterface, LVATabWithIAPInterface {

	/**
	 * Per-tab layout and behaviour settings read from properties_tab plus tabPosition;
	 * setUpGridView also writes ImageViewScaleFactor into this map before passing it to the
	 * adapter.
	 */
	public Map<String, String> viewProperties;
	/**
	 * Indexed by grid position: adapter positions, LVATabUtilities.indexOfVideoToPlay and
	 * DownloadTask.index all refer to slots in this array.
	 */
	public LVAVideo[] videos;
	/**
	 * Selects the properties file, the data file and the SharedPreferences key, so it must be set
	 * before onCreateView runs.
	 */
	int tabPosition;
	/**
	 * Assigned in setUpGridView; DownloadTask copies it and onConfigurationChanged uses it
	 * directly, so both expect the view to have been created.
	 */
	LVANonScrollingGridView gridView;
	/**
	 * Static, so shared by every instance of this tab; set when onResume starts a detach/attach
	 * and cleared by the onResume that follows the reattach.
	 */
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
	/**
	 * True once a refresh has run; onPause clears it only when no refresh is in flight, so the
	 * next ordinary resume starts a refresh again.
	 */
	private static Boolean TAB_REFRESHED = false;
	/**
	 * The fragment most recently opened from a tap; handleButtonTouch and
	 * onQueryInventoryFinishedHandler cast it, so they expect a chapters or IAP-capable preview to
	 * have been opened first.
	 */
	Fragment previewTab;

	// Keeps track of the download tasks so it can be determined if any videos
	// are being downloaded
	static ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

	/**
	 * Order matters: the layout defaults must be in the map before setUpGridView parses them, and
	 * the saved state is applied after the data file so saved values win.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Load in properties from each tab's properties file
		viewProperties = LVATabUtilities
				.readPropertiesFile(getActivity(), "properties_tab" + tabPosition);
		// Without this, a properties file lacking the grid keys would make the Double and Integer
		// parsing in setUpGridView fail on null.
		addDefaultLayoutValuesIfNecessary();
		// Load in video details from each tab's data file
		videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition + "data");
		// Merges state such as file sizes recorded by downloads over the freshly read data; the
		// key matches the one onPause and DownloadTask write.
		videos = LVATabUtilities.updateVideosArrayFromSharedPreferences(videos,
				getActivity(), "LVAGridViewTab" + tabPosition);
		return setUpGridView(inflater, container);
	}

	@Override
	public void onResume() {
		super.onResume();
		// These fields are set through the class names, so they are static: whichever tab resumed
		// last receives the callbacks from all three preview types.
		LVAListViewSubChapterTab.videosTabInterface = this;
		LVAGridViewSubChapterTab.videosTabInterface = this;
		LVAPreviewTab.videosTabInterface = this;
		try {
			// Trace: the first resume sees both flags false, sets both true and detaches then
			// reattaches, which rebuilds the view and calls onResume again. That second call finds
			// TAB_REFRESHED true and clears the in-middle flag, which ends the cycle. The onPause
			// raised by the detach leaves TAB_REFRESHED true because the in-middle flag is still
			// set.
			if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				getFragmentManager().beginTransaction().detach(this).attach(this)
						.commit();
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
		// Saves the array, including file sizes set during downloads, under the same key that
		// onCreateView reads back.
		LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(),
				videos, "LVAGridViewTab" + tabPosition);
		if (TAB_IN_MIDDLE_OF_REFRESH == false) {
			TAB_REFRESHED = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("BRIDENO", "onStop");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Updates only the column count for the new screen width; the padding and
		// ImageViewScaleFactor computed in setUpGridView keep their earlier values.
		super.onConfigurationChanged(newConfig);
		Log.e("BRIDENO", "Config Changed!");
		// Detach and attach the preview tab fragment to update the orientation
		try {
			// Looks up the fragment by the "Preview" tag, which only the add-based branches of the
			// click handler attach; fragments shown through replace carry no tag and are not
			// refreshed here.
			Fragment previewFragment = getFragmentManager()
					.findFragmentByTag("Preview");
			if (previewFragment != null) {
				getFragmentManager().beginTransaction().detach(previewFragment)
						.attach(previewFragment).commit();
			}
		} catch (Exception e1) {
			Log.e("BRIDENO", "Error on orientation change");
			e1.printStackTrace();
		}
		// Relies on gridView having been set by setUpGridView; a null grid here throws outside the
		// try block.
		gridView.setNumColumns(calculateNumberOfColumns());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("BRIDENO", "LVAGridViewTab onAttach()");
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Download tasks outlive fragment instances in the static list. Pointing them at the new
		// grid and activity lets progress updates draw on the visible cells and lets preference
		// writes use a live activity.
		for (int i = 0; i < downloadTasks.size(); i++) {
			downloadTasks.get(i).downloadGridView = gridView;
			downloadTasks.get(i).downloadActivity = this.getActivity();
		}
	}

	// -------------------------------------------------------------------------------
	// METHODS RELATED TO STREAMING VIDEOS
	// -------------------------------------------------------------------------------

	public void streamVideo() {
		// Streams the selected video through WatchVideoClass using a signed URL. Example: filename
		// "intro.mp4" with an empty definition gives "intro.webm", definition "240" gives
		// "intro_sd.webm", and definition "80" adds no suffix, giving "intro". A non-numeric
		// definition makes parseInt throw NumberFormatException.
		Intent intent = new Intent(getActivity(),
				LVATabUtilities.WatchVideoClass);
		String videoDefinitionSuffix = "";
		if (videos[LVATabUtilities.indexOfVideoToPlay].getDefinition().equals("")) {// video
			// file
			// type
			// doesn't
			// allow
			// for quality switching
			videoDefinitionSuffix = ".webm";
		} else {
			if (Integer
					.parseInt(videos[LVATabUtilities.indexOfVideoToPlay]
							.getDefinition()) > 100) {// stream low quality
				// video
				videoDefinitionSuffix = "_sd.webm";
			}
		}
		// String.replace removes every ".mp4" and ".m4v" in the name, not only a trailing
		// extension.
		String originalVideoFilename = videos[LVATabUtilities.indexOfVideoToPlay]
				.getFilename().replace(".mp4", "").replace(".m4v", "");
		String videoFilename = originalVideoFilename + videoDefinitionSuffix;
		// This extra carries a signed URL here, whereas playVideoFromFile puts a local file path
		// under the same key.
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",
				LVATabUtilities.generateSignedUrl(getActivity(), videoFilename));
		startActivity(intent);
	}

	// -------------------------------------------------------------------------------
	// METHODS RELATED TO DOWNLOADING VIDEOS
	// -------------------------------------------------------------------------------

	public void playVideoFromFile() {
		Log.e("BRIDENO", "playVideoFromFile()");
		// Reads from the app's external files directory and also sets the start time extra to "0",
		// which streamVideo does not send.
		Intent intent = new Intent(getActivity(),
				LVATabUtilities.WatchVideoClass);
		// This is the same whitespace-stripped name that DownloadTask writes to.
		intent.putExtra(
				"com.brideno.EXTRA_VIDEO_TITLE_LD",
				getActivity().getExternalFilesDir(null)
						+ "/"
						+ videos[LVATabUtilities.indexOfVideoToPlay]
								.getS3Filename().replaceAll("\\s+", ""));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}

	/**
	 * Counts only tasks in RUNNING state; pending or finished tasks stay in the list but are
	 * ignored, and an empty list gives false.
	 */
	public static Boolean downloadInProgress() {
		Boolean inProgress = false;
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				inProgress = true;
				break;
			}
		}
		return inProgress;
	}

	/**
	 * Only CellWidthiPhone is tested; when it is absent, all twenty keys are written, replacing
	 * any of the others the file did supply. X, Y, Width and Height are fractions of the screen,
	 * and cell sizes are divided into density-independent width in setUpGridView.
	 */
	public void addDefaultLayoutValuesIfNecessary() {
		if (viewProperties.get("CellWidthiPhone") == null) {// check to see if
			// defaults are
			// already there
			// insert default layout values into the map
			viewProperties.put("CellWidthiPhone", "120");
			viewProperties.put("CellHeightiPhone", "170");
			viewProperties.put("GridXiPhone", "0.05");
			viewProperties.put("GridYiPhone", "0.05");
			viewProperties.put("GridWidthiPhone", "0.9");
			viewProperties.put("GridHeightiPhone", "0.95");
			viewProperties.put("GridXiPhonePortrait", "0.05");
			viewProperties.put("GridYiPhonePortrait", "0.05");
			viewProperties.put("GridWidthiPhonePortrait", "0.9");
			viewProperties.put("GridHeightiPhonePortrait", "0.95");
			viewProperties.put("CellWidthiPad", "190");
			viewProperties.put("CellHeightiPad", "200");
			viewProperties.put("GridXiPad", "0.05");
			viewProperties.put("GridYiPad", "0.05");
			viewProperties.put("GridWidthiPad", "0.9");
			viewProperties.put("GridHeightiPad", "0.95");
			viewProperties.put("GridXiPadPortrait", "0.05");
			viewProperties.put("GridYiPadPortrait", "0.05");
			viewProperties.put("GridWidthiPadPortrait", "0.9");
			viewProperties.put("GridHeightiPadPortrait", "0.95");
		}
	}

	/**
	 * The dialog only informs the user; the new task is still created and executed, and
	 * AsyncTask's default serial executor runs it after any task already running.
	 */
	public void downloadVideo() {
		Boolean downloadInProgress = false;
		// Unlike downloadInProgress this loop does not stop at the first running task, but the
		// flag ends up the same.
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				downloadInProgress = true;
			}
		}
		if (downloadInProgress) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle("Another download is currently in progress!")
					.setMessage(
							"This download will start once your other downloads are complete.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			builder.show();
		}
		// The task goes into the static list before execute, so downloadInProgress and the
		// delete-all button can see it as soon as it exists.
		DownloadTask downloadTask = new DownloadTask(getActivity());
		downloadTasks.add(downloadTask);
		// The filename is derived exactly as in streamVideo, so the URL contains the video's
		// filename minus its extension; DownloadTask depends on this to find the video's index.
		String videoDefinitionSuffix = "";
		if (videos[LVATabUtilities.indexOfVideoToPlay].getDefinition().equals("")) {// video
			// file
			// type
			// doesn't
			// allow
			// for quality switching
			videoDefinitionSuffix = ".webm";
		} else {
			if (Integer
					.parseInt(videos[LVATabUtilities.indexOfVideoToPlay]
							.getDefinition()) > 100) {// stream low quality
				// video
				videoDefinitionSuffix = "_sd.webm";
			}
		}
		String originalVideoFilename = videos[LVATabUtilities.indexOfVideoToPlay]
				.getFilename().replace(".mp4", "").replace(".m4v", "");
		String videoFilename = originalVideoFilename
				+ videoDefinitionSuffix;
		downloadTask.execute(LVATabUtilities.generateSignedUrl(
				getActivity(), videoFilename));
	}

	/**
	 * An inner class, so it reads the outer fragment's videos and tabPosition directly.
	 * doInBackground returns null on success or cancel and an error text otherwise; onPostExecute
	 * turns that into a toast.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		/**
		 * Position in videos of the file being fetched; set on the worker thread and read on the
		 * UI thread to find the grid cell to update.
		 */
		private int index;
		private String urlBeingDownloaded;
		private int tab;
		private GridView downloadGridView;
		private Activity downloadActivity;

		/**
		 * Captures the fragment's current grid and activity; the given context supplies the wake
		 * lock, the output directory and the toasts.
		 */
		public DownloadTask(Context context) {
			this.context = context;
			downloadGridView = gridView;
			downloadActivity = getActivity();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// keep the CPU running while the file is downloaded
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; the outer finally
			// releases it on every return path, including errors and cancel.
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wl.acquire();
			try {
				InputStream input = null;
				OutputStream output = null;
				HttpURLConnection connection = null;
				try {
					Log.d("BRIDENO", "LVAGridViewTab doInBackground()");
					URL url = new URL(sUrl[0]);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();

					// expect HTTP 200 OK, so we don't mistakenly save error report
					// instead of the file
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// Returning early here still runs the inner finally, so the connection is
						// disconnected.
						return "Server returned HTTP "
								+ connection.getResponseCode() + " "
								+ connection.getResponseMessage();
					}

					// The URL is matched back to a video by its filename minus the last four
					// characters, so "intro.mp4" becomes "intro". The last matching video wins. If
					// nothing matches, index stays -1, videos[-1] throws, and the catch below
					// returns that as the download error.
					index = -1;
					for (int i = 0; i < videos.length; i++) {
						if (sUrl[0].contains(videos[i].getFilename().substring(0,
								videos[i].getFilename().length() - 4))) {
							index = i;
						}
					}
					// this will be useful to display download percentage
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();
					// The size is stored and saved before any bytes arrive; the delete-all button
					// treats a positive size as a downloaded video.
					videos[index].setFileSize(fileLength);
					// Uses downloadActivity, which onActivityCreated may have rebound to a newer
					// activity than the one that started the task.
					LVATabUtilities
							.writeVideosArrayToSharedPreferences(downloadActivity,
									videos, "LVAGridViewTab" + tabPosition);

					// download the file
					input = connection.getInputStream();
					// The local name is the filename's last segment with all whitespace removed,
					// the path LVAVideo.isDownloaded and deleteVideo check. playVideoFromFile
					// builds the same path, so both must change together.
					output = new FileOutputStream(
							context.getExternalFilesDir(null)
									+ "/"
									+ videos[index].getS3Filename().replaceAll(
											"\\s+", ""));

					// Copies in 4 KB chunks. Example: with fileLength 2,000,000, after 1,000,000
					// bytes the progress is 1,000,000 × 100 / 2,000,000 = 50. total is a long, so
					// total × 100 stays exact for large files.
					byte data[] = new byte[4096];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						// allow canceling with
						// back button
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
					// Any failure, including the one from an unmatched index, becomes the result
					// string shown by onPostExecute.
					return e.toString();
				} finally {
					// Close failures are ignored so the disconnect below still runs.
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}

					if (connection != null)
						connection.disconnect();
				}
				return null;
			} finally {
				wl.release();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			try {
				Log.e("BRIDENO", "Progress - " + progress[0]);
				// Only attached children are checked: child i shows adapter position
				// firstVisiblePosition + i, so with first visible 6 and index 8 the cell is child
				// 2. If no child shows the index, nothing is drawn.
				int numVisibleChildren = downloadGridView.getChildCount();
				int firstVisiblePosition = downloadGridView
						.getFirstVisiblePosition();
				for (int i = 0; i < numVisibleChildren; i++) {
					int positionOfView = firstVisiblePosition + i;
					if (positionOfView == index) {
						RelativeLayout progressViewLayout = (RelativeLayout) downloadGridView
								.getChildAt(i).findViewById(
										R.id.progressViewLayout);
						// The overlay is pinned to the four edges of the logo view, so it covers
						// just the thumbnail; these rules are added again on every update.
						progressViewLayout.setVisibility(View.VISIBLE);
						progressViewLayout.setBackgroundColor(Color
								.parseColor("#2e2e2e"));
						progressViewLayout.setAlpha(0.9f);
						((RelativeLayout.LayoutParams) progressViewLayout
								.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP,
								R.id.logo);
						((RelativeLayout.LayoutParams) progressViewLayout
								.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM,
								R.id.logo);
						((RelativeLayout.LayoutParams) progressViewLayout
								.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT,
								R.id.logo);
						((RelativeLayout.LayoutParams) progressViewLayout
								.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT,
								R.id.logo);
						ProgressBar progressBar = (ProgressBar) downloadGridView
								.getChildAt(i).findViewById(R.id.progressBar);
						progressBar.setProgress(progress[0]);
						TextView downloadingLabel = (TextView) downloadGridView
								.getChildAt(i).findViewById(
										R.id.downloadingLabel);
						downloadingLabel.setText("Downloading...");
					}
				}
			} catch (Exception e) {
				// Errors such as a cell without these views are only logged, so the download
				// itself continues.
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null result means the copy loop finished normally; any text is the error from
				// doInBackground.
				if (result != null) {
					Toast.makeText(context, "Download error: " + result,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Download complete!",
							Toast.LENGTH_LONG).show();
				}
				// Hides the overlay using the same visible-child mapping as onProgressUpdate.
				int numVisibleChildren = downloadGridView.getChildCount();
				int firstVisiblePosition = downloadGridView
						.getFirstVisiblePosition();
				for (int i = 0; i < numVisibleChildren; i++) {
					int positionOfView = firstVisiblePosition + i;
					if (positionOfView == index) {
						((RelativeLayout) downloadGridView.getChildAt(i)
								.findViewById(R.id.progressViewLayout))
								.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// -------------------------------------------------------------------------------
	// METHOD TO SET UP THE GRID VIEW
	// -------------------------------------------------------------------------------

	public ViewGroup setUpGridView(LayoutInflater inflater,
			ViewGroup container) {
		// Builds the tab's view: takes the column count and padding from the phone or tablet keys,
		// then sets up the adapter, click handling, the optional delete button and the background.
		int[] widthAndHeight = LVAButtonGroup.getScreenSize(getActivity());
		int width = widthAndHeight[0];
		int height = widthAndHeight[1];
		int textSize = 14;
		ViewGroup view;
		int numColumns = 3;
		double marginTop;
		double marginLeft;
		double marginRight;
		double marginBottom;
		view = (ViewGroup) inflater.inflate(R.layout.fragment_grid_view,
				container, false);
		// Small, normal and undefined size categories use the iPhone keys; every other category
		// uses the iPad keys and keeps the default text size of 14.
		if (LVATabUtilities.getDeviceSizeCategory(getActivity()) == "small"
				|| LVATabUtilities.getDeviceSizeCategory(getActivity()) == "normal"
				|| LVATabUtilities.getDeviceSizeCategory(getActivity()) == "undefined") {
			// Columns are the grid width fraction times screen pixels, divided by the density
			// truncated to int, divided by the cell width, then truncated. Example: 0.9 × 720 ÷ 2
			// ÷ 120 = 2.7, so 2 columns.
			numColumns = (int) ((Double.parseDouble(viewProperties
					.get("GridWidthiPhone"))
					* width
					/ ((int) LVATabUtilities.getScreenDensity(getActivity())) / Integer
					.parseInt(viewProperties.get("CellWidthiPhone"))));
			// Below two columns the grid is forced to 2 and ImageViewScaleFactor records how far
			// cells must shrink: 0.9 × 480 ÷ 3 ÷ 120 = 1.2 gives a factor of 0.6. The adapter
			// reads the map that holds this key.
			if (numColumns < 2) {
				viewProperties.put(
						"ImageViewScaleFactor",
						(((width * Double.parseDouble(viewProperties
								.get("GridWidthiPhone")))
								/ (int) LVATabUtilities
										.getScreenDensity(getActivity()) / Integer
								.parseInt(viewProperties.get("CellWidthiPhone"))) / 2)
								+ "");
				numColumns = 2;
			} else {
				viewProperties.put("ImageViewScaleFactor", "1");
			}
			textSize = 12;
			marginTop = Double.parseDouble(viewProperties.get("GridYiPhone"));
			marginLeft = Double.parseDouble(viewProperties.get("GridXiPhone"));
			// Right and bottom margins are whatever the offset and size fractions leave over: 1 −
			// 0.9 − 0.05 = 0.05. A negative bottom margin is clamped to 0.
			marginRight = 1
					- Double.parseDouble(viewProperties.get("GridWidthiPhone"))
					- Double.parseDouble(viewProperties.get("GridXiPhone"));
			marginBottom = 1
					- Double.parseDouble(viewProperties.get("GridHeightiPhone"))
					- Double.parseDouble(viewProperties.get("GridYiPhone"));
			if (marginBottom < 0) {
				marginBottom = 0;
			}
		} else {
			// The tablet branch sets no minimum column count and writes no ImageViewScaleFactor.
			numColumns = (int) ((Double.parseDouble(viewProperties
					.get("GridWidthiPad"))
					* width
					/ ((int) LVATabUtilities.getScreenDensity(getActivity())) / Integer
					.parseInt(viewProperties.get("CellWidthiPad"))));
			marginTop = Double.parseDouble(viewProperties.get("GridYiPad"));
			marginLeft = Double.parseDouble(viewProperties.get("GridXiPad"));
			marginRight = 1
					- Double.parseDouble(viewProperties.get("GridWidthiPad"))
					- Double.parseDouble(viewProperties.get("GridXiPad"));
			marginBottom = 1
					- Double.parseDouble(viewProperties.get("GridHeightiPad"))
					- Double.parseDouble(viewProperties.get("GridYiPad"));
			if (marginBottom < 0) {
				marginBottom = 0;
			}
		}
		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.mainLinearLayout);
		gridView = (LVANonScrollingGridView) view.findViewById(R.id.gridView);
		gridView.setNumColumns(numColumns);
		gridView.setBackgroundColor(0);

		// Fractions become pixels here: the top margin scales by height, while left, right and
		// bottom scale by width.
		marginTop = Math.round(height * marginTop);
		marginRight = Math.round(width * marginRight);
		marginLeft = Math.round(width * marginLeft);
		marginBottom = Math.round(width * marginBottom);
		linearLayout.setPadding((int) marginLeft, (int) marginTop,
				(int) marginRight, (int) marginBottom);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		gridView.setCacheColorHint(0x00000000);
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gridView.setExpanded(true);
		gridView.setGravity(Gravity.CENTER);
		// The pressed state uses the nav bar colour with its HSV value multiplied by 0.6, so a
		// value of 1.0 becomes 0.6, which keeps the hue and darkens it.
		StateListDrawable states = new StateListDrawable();
		int color = Color.parseColor(LVATabUtilities
				.getAppProperty("NavBarColourHEX"));
		float[] hsv = new float[3]; // array that will hold darkened hsv color
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.6f; // value component
		states.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.HSVToColor(hsv)));
		gridView.setSelector(states);
		gridView.setAdapter(new LVAGridViewArrayAdapter(getActivity(), videos,
				width, height, viewProperties));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				// The tapped position is set before any branch runs, so the preview fragments and
				// streamVideo or downloadVideo read the video the user picked. The displayed tab
				// stays this one: MainActivity hands inventory results and button touches to it.
				LVATabUtilities.indexOfVideoToPlay = position;
				LVATabUtilities.tabBeingDisplayed = tabPosition;
				// Check to see if preview option is present
				if ("ListPreview".equals(viewProperties.get("Preview"))) {
					previewTab = new LVAListViewSubChapterTab();
					((LVAListViewSubChapterTab) previewTab)
							.setVideoToPlay(videos[position]);
					getFragmentManager().beginTransaction()
							.replace(android.R.id.content, previewTab)
							.addToBackStack("Videos").commit();
				}
				else if ("GridChapters".equals(viewProperties.get("Preview"))) {
					previewTab = new LVAGridChaptersTab();
					((LVAGridChaptersTab) previewTab)
							.setTabPosition(tabPosition);
					((LVAGridChaptersTab) previewTab)
							.setSubTabPosition(position);
					((LVAGridChaptersTab) previewTab)
							.setMainVideoDetails(videos[position]);
					getFragmentManager().beginTransaction()
							.add(android.R.id.content, previewTab, "Preview")
							.addToBackStack("Videos").commit();
				}
				else if ("GridPreview".equals(viewProperties.get("Preview"))) {
					previewTab = new LVAGridViewSubChapterTab();
					((LVAGridViewSubChapterTab) previewTab).propertiesFile = "properties_tab1_submenu0";
					((LVAGridViewSubChapterTab) previewTab).tabDataFile = "tab1_submenu"
							+ position + "_data";
					((LVAGridViewSubChapterTab) previewTab)
							.setVideoToPlay(videos[position]);
					getFragmentManager().beginTransaction()
							.replace(android.R.id.content, previewTab)
							.addToBackStack("Videos").commit();
				}
				// If not then proceed with the normal video playback protocol
				else if ("Preview".equals(viewProperties.get("Preview"))) {
					// This branch sets LVAConstants.PACKAGE first and uses the activity's support
					// fragment manager rather than getFragmentManager.
					LVAConstants.PACKAGE = getActivity().getPackageName();
					previewTab = new LVAPreviewTab();
					((LVAPreviewTab) previewTab).setTabPosition(tabPosition);
					((LVAPreviewTab) previewTab).setIndexOfVideoToShow(position);
					((LVAPreviewTab) previewTab).videoToPlay = videos[position];
					LVATabUtilities.indexOfVideoToPlay = position;
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.add(android.R.id.content, previewTab, "Preview")
							.addToBackStack("Videos").commit();
				}
				else if ("Play".equals(viewProperties.get("Preview"))) {
					// A VIDEO_DOWNLOADING status streams instead of reading the partial file,
					// VIDEO_DOWNLOADED plays the local copy, and any other status asks the user.
					int videoStatus = videos[position]
							.isDownloaded(getActivity());

					if (videoStatus == LVAConstants.VIDEO_DOWNLOADING) {
						streamVideo();
					} else if (videoStatus == LVAConstants.VIDEO_DOWNLOADED) {
						playVideoFromFile();
					} else {
						// The Stream and Download buttons act later, but both read
						// indexOfVideoToPlay, which was set when the cell was tapped.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity())
								.setTitle(
										"Would you like to stream or download this video?")
								.setNegativeButton(
										"Stream",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												streamVideo();
											}
										})
								.setNeutralButton(
										"Download",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												downloadVideo();
											}
										})
								.setPositiveButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
						builder.show();
					}
				} else if ("PlayEmbedded".equals(viewProperties.get("Preview"))) {
					// Plays the local file path without checking the download status first.
					playVideoFromFile();
				}
				// Added in to enable sub menu to be displayed
				else if ("goToAnotherView".equals(videos[position].getVideoType()) && 
						"Video With Chapter List".equals(videos[position].getFilename())) {
					previewTab = new LVAGridChaptersTab();
					((LVAGridChaptersTab) previewTab)
							.setTabPosition(tabPosition);
					((LVAGridChaptersTab) previewTab)
							.setSubTabPosition(position);
					((LVAGridChaptersTab) previewTab)
							.setMainVideoDetails(videos[position]);
					getFragmentManager().beginTransaction()
							.add(android.R.id.content, previewTab, "Preview")
							.addToBackStack("Videos").commit();
				}
			}
		});
		Boolean showDeleteButton = true;
		// The button appears only on Play tabs, unless ShowDeleteAllDownloadsButton is "False". A
		// missing key makes equals throw NullPointerException, which is caught and leaves the
		// button shown.
		if (viewProperties.get("Preview").equals("Play") == false) {
			showDeleteButton = false;
		} else {
			try {
				if (viewProperties.get("ShowDeleteAllDownloadsButton").equals(
						"False")) {
					showDeleteButton = false;
				}
			} catch (NullPointerException e) {
				// Catching exception in the event that the
				// ShowDeleteAllDownloadsButton feature doesn't exist
			}
		}
		if (showDeleteButton) {// check to
			// see if
			// preview
			// method is
			// "Play" ie.
			// video is
			// being
			// stored on
			// this device
			Button deleteButton = new Button(getActivity());
			// The margins are raw pixels (10 top, 20 bottom), while the text size is in dip: 12 on
			// phones and 14 on tablets.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, // width
					ViewGroup.LayoutParams.WRAP_CONTENT); // height
			lp.setMargins(0, 10, 0, 20);
			deleteButton.setLayoutParams(lp);
			deleteButton.setText("Delete all videos");
			deleteButton.setTextColor(Color.parseColor("#FFFFFF"));
			deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			deleteButton.setBackgroundColor(Color
					.parseColor(LVATabUtilities
							.getAppProperty("NavBarColourHEX")));
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A video counts as downloaded when its stored size is positive, so the -1
					// written after deletion and unknown lengths do not count.
					Boolean anyVideosDownloaded = false;
					for (int i = 0; i < videos.length; i++) {
						if (videos[i].getFileSize() > 0) {
							anyVideosDownloaded = true;
						}
					}
					if (anyVideosDownloaded) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity())
								.setTitle("Are you sure?")
								.setMessage(
										"All videos downloaded via this app will be deleted.")
								.setNegativeButton(
										"Yes, delete all videos",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// For each video this deletes the file, marks its
												// size -1, cancels every shared task, hides every
												// visible progress overlay and redraws the grid; the
												// cancel and hide steps repeat once per video.
												for (int i = 0; i < videos.length; i++) {
													videos[i]
															.deleteVideo(getActivity());
													videos[i].setFileSize(-1);
													for (int j = 0; j < downloadTasks
															.size(); j++) {
														downloadTasks.get(j)
																.cancel(true);
													}
													for (int j = 0; j < gridView
															.getChildCount(); j++) {
														try {
															((RelativeLayout) gridView
																	.getChildAt(
																			j)
																	.findViewById(
																			R.id.progressViewLayout))
																	.setVisibility(View.GONE);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													// invalidateViews makes the grid rebuild its cells,
													// so badges that depend on download state can
													// update.
													gridView.invalidateViews();
												}
												AlertDialog.Builder builder2 = new AlertDialog.Builder(
														getActivity())
														.setTitle(
																"All videos have been deleted!")
														.setPositiveButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// do
																		// nothing
																	}
																});
												builder2.show();
											}
										})
								.setPositiveButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// do nothing
											}
										});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity())
								.setTitle("No videos have been downloaded!")
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// do
												// nothing
											}
										});
						builder.show();
					}
				}
			});
			linearLayout.addView(deleteButton);
		}
		// New method for background image
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), view,
				viewProperties);
		return view;
	}

	/**
	 * Uses the same column formula as setUpGridView and enforces the two-column minimum on phones
	 * only; it does not touch ImageViewScaleFactor or the padding.
	 */
	public int calculateNumberOfColumns() {
		int[] widthAndHeight = LVAButtonGroup.getScreenSize(getActivity());
		int width = widthAndHeight[0];
		int numColumns = 3;
		if (LVATabUtilities.getDeviceSizeCategory(getActivity()) == "small"
				|| LVATabUtilities.getDeviceSizeCategory(getActivity()) == "normal"
				|| LVATabUtilities.getDeviceSizeCategory(getActivity()) == "undefined") {
			numColumns = (int) ((Double.parseDouble(viewProperties
					.get("GridWidthiPhone"))
					* width
					/ ((int) LVATabUtilities.getScreenDensity(getActivity())) / Integer
					.parseInt(viewProperties.get("CellWidthiPhone"))));
			if (numColumns < 2) {
				numColumns = 2;
			}
		} else {
			numColumns = (int) ((Double.parseDouble(viewProperties
					.get("GridWidthiPad"))
					* width
					/ ((int) LVATabUtilities.getScreenDensity(getActivity())) / Integer
					.parseInt(viewProperties.get("CellWidthiPad"))));
		}

		return numColumns;
	}

	// -------------------------------------------------------------------------------
	// LVAVideosTabInterface METHODS
	// -------------------------------------------------------------------------------

	@Override
	public void updateFileSize(String urlBeingDownloaded, int fileSize) {
		// Matches videos as DownloadTask does, by the filename minus its last four characters
		// being contained in the URL, but updates every match rather than only the last. A
		// filename shorter than four characters makes substring throw.
		for (int i = 0; i < videos.length; i++) {
			if (urlBeingDownloaded.contains(videos[i].getFilename().substring(
					0, videos[i].getFilename().length() - 4))) {
				videos[i].setFileSize(fileSize);
			}
		}
		printFileSizes();
		LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(),
				videos, "LVAGridViewTab" + tabPosition);
	}

	@Override
	public int isVideoDownloaded(int index) {
		// Returns the LVAConstants status code from LVAVideo.isDownloaded for that slot.
		return videos[index].isDownloaded(getActivity());
	}

	protected void onItemClick(ListView l, View v, int position, long id) {
		// Reads videos[position - 1], so positions are taken as one-based here, and passes the
		// bare filename rather than a URL or local path.
		Intent intent = new Intent(getActivity(),
				LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD",
				videos[position - 1].getFilename());
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		startActivity(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Any MediaPlayer that reports readiness to this listener is set to loop.
		mediaPlayer.setLooping(true);
	}

	public void setTabPosition(int tabPosition) {
		// Must be called before the view is created, since onCreateView uses the value for file
		// names and the preferences key.
		this.tabPosition = tabPosition;
	}

	public int getTabPosition() {
		return this.tabPosition;
	}

	public LVAVideo getVideo(int index) {
		// Returns the live element with no bounds check; an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return videos[index];
	}

	public Map<String, String> getViewProperties() {
		return viewProperties;
	}

	public LVAVideo[] getVideos() {
		// Returns the array itself, so callers' changes reach this tab and are saved on the next
		// onPause.
		return videos;
	}

	public int videoCount() {
		return videos.length;
	}

	public void printFileSizes() {
		for (int i = 0; i < videos.length; i++) {
			// Logged at error level, like this class's other diagnostics.
			Log.e("BRIDENO",
					videos[i].getDisplayName() + " filesize - "
							+ videos[i].getFileSize());
		}
	}

	// -------------------------------------------------------------------------------
	// IN APP PURCHASE METHODS
	// -------------------------------------------------------------------------------

	public String[] getOtherProductIds(int indexOfVideoToPlay) {
		// Keeps every product ID except the one at indexOfVideoToPlay, in order: before the
		// skipped slot, i stays i; after it, i becomes i − 1. Example with four videos and index
		// 1: [p0, p2, p3].
		String[] otherProductIds = new String[videos.length - 1];
		Boolean found = false;
		for (int i = 0; i < videos.length; i++) {
			if (found == false) {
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

	/** Hands a chapter icon's touch on to the chapters screen that this tab opened. */
	public void handleButtonTouch(View v) {
		((LVAGridChaptersTab) previewTab).handleButtonTouch(v);
	}

	/**
	 * Needs previewTab to implement LVATabWithIAPInterface; a null previewTab or another fragment
	 * type throws here.
	 */
	@Override
	public void onQueryInventoryFinishedHandler(IabResult result,
			Inventory inventory) {
		((LVATabWithIAPInterface) previewTab).onQueryInventoryFinishedHandler(
				result, inventory);
	}
}
