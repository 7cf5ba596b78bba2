/*
 * Plays a sequence of videos received as comma-separated title lists in three definitions (LD, SD,
 * HD) through one VideoView. onCreate splits the intent extras into parallel arrays and calls
 * playVideo for index 0 at the requested start time. playVideo picks the array from the stored
 * "videoDefinition" preference, resolves the title to a stream URL, a local path, a raw resource
 * or a provider URI, and attaches a new media controller. onCompletion moves to the next index
 * until the list ends. onError resets the player to the LD title and, when the preference is SD or
 * HD, shows a dialog whose OK button restarts playback. The "currentVideoTime" preference is read
 * in onPrepared to seek, and it is cleared on completion and in onStop.
 */
package com.brideno.masterproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAMediaController;
import com.brideno.core.LVATabUtilities;

import java.io.IOException;

public class LVAWatchVideo extends Activity implements
		OnCompletionListener, OnPreparedListener, OnErrorListener {

	/**
	 * Static, so it is shared by all instances. onCreate rebuilds it each time, and playVideo uses
	 * it for titles that are not URLs, local paths or raw resources.
	 */
	private static Uri CONTENT_URI;
	public LVAMediaController mc;
	/**
	 * Parallel arrays indexed by video position. SD and HD stay null when their extra is missing,
	 * and later code checks for that.
	 */
	public String[] videoTitlesLD, videoTitlesSD, videoTitlesHD;
	/**
	 * Points at one of the three arrays, chosen by playVideo. onCompletion compares videoCounter
	 * against its length to detect the end.
	 */
	public String[] videoTitlesToPlay;
	/**
	 * Start offset in milliseconds, read by onPrepared. It is zeroed once the first video
	 * completes.
	 */
	public int videoInTime = 0;
	/**
	 * Index of the current video. It starts at the default 0, and onError uses it to pick the LD
	 * fallback title.
	 */
	public int videoCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View viewToLoad = LayoutInflater.from(this).inflate(
				R.layout.activity_watch_video, null);
		setContentView(viewToLoad);

		Intent intent = getIntent();
		String videoTitleLD = intent
				.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD");
		String videoTitleSD = intent
				.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_SD");
		String videoTitleHD = intent
				.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_HD");
		// Video in time will be passed as a String, so we need to parse that to
		// an int
		try {
			// A missing extra makes parseInt throw, so any failure falls back to starting at 0.
			// For example, "15000" starts 15 seconds in.
			videoInTime = Integer.parseInt(intent
					.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
		} catch (Exception e) {
			videoInTime = 0;
		}

		CONTENT_URI = Uri.parse("content://" + getPackageName()
				+ ".LVAZipUriProvider");
		Log.d("BRIDENO", "Uri - content://" + getPackageName()
				+ ".LVAZipUriProvider");
		// Split the comma-separated video titles into arrays
		videoTitlesLD = videoTitleLD.split(",");
		// Calling split on a missing extra throws; catching it leaves the array null.
		try {
			videoTitlesSD = videoTitleSD.split(",");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			videoTitlesHD = videoTitleHD.split(",");
		} catch (Exception e) {
			e.printStackTrace();
		}

		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		// Set up listeners for various actions
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);

		// Passing the bundle lets a recreated activity resume at the position saved under "pos".
		playVideo(savedInstanceState, videoView, 0, videoInTime);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The counter is incremented before the comparison. With three titles, completing index 2
		// gives 3 == length, so the activity finishes.
		videoCounter++;
		Log.e("BRIDENO", "Video complete!");

		Log.e("BRIDENO", "videoCounter - " + videoCounter);
		Log.e("BRIDENO",
				"videoTitlesToPlay.length - " + videoTitlesToPlay.length);
		if (videoCounter == videoTitlesToPlay.length) {
			Log.e("BRIDENO", "END OF VIDEOS");
			finish();
		} else {
			Log.e("BRIDENO", "PLAYING NEXT VIDEO");
			Log.e("BRIDENO",
					"Playing - " + videoTitlesToPlay[videoCounter]);
			try {
				VideoView videoView = (VideoView) findViewById(R.id.videoview);
				// Both the field and the stored time are cleared, so onPrepared does not seek the
				// next video to the previous position.
				videoInTime = 0;
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("currentVideoTime", 0).commit();
				// A null bundle means no saved position is applied. The definition is chosen again
				// for this index.
				playVideo(null, videoView, videoCounter, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("BRIDENO", "Prepared!");
		// Seek to the video in time
		mp.seekTo(videoInTime);
		// Adjust to the stored current video time, if any
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
				"currentVideoTime", 0) != 0) {
			// The -1 defaults below are never used, because this branch runs only when the key
			// holds a non-zero value.
			Log.e("BRIDENO", "Adjusting video in time!");
			Log.e("BRIDENO",
					"Adjusting to "
							+ PreferenceManager.getDefaultSharedPreferences(
									this).getInt("currentVideoTime", -1));
			mp.seekTo(PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"currentVideoTime", -1));
		}
		// Remove the loading indicator
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer
	 * , int, int)
	 */
	@Override
	public boolean onError(final MediaPlayer mp, int what, int extra) {
		Log.e("BRIDENO", "Error playing video!");
		// An unset preference counts as SD.
		final String videoDefinition = PreferenceManager
				.getDefaultSharedPreferences(this).getString("videoDefinition",
						"SD");

		// Captured in a final local for the dialog listeners, since a later playVideo call
		// replaces mc.
		final LVAMediaController finalMC = mc;

		try {
			// The player, in its error state, is reset and pointed at the current video's LD title
			// before the dialog appears. Pressing OK prepares and starts it.
			mp.reset();
			mp.setDataSource(this, Uri.parse(videoTitlesLD[videoCounter]));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If we're playing SD videos, drop down to LD, using an AlertDialog to
		// notify the user of the change
		if (videoDefinition.equals("SD")) {
			new AlertDialog.Builder(this)
					.setTitle("Error playing SD version")
					.setMessage(
							"It looks like your device doesn't support the Standard Definition version of this video, our apologies."
									+ "\nThe Low Definition version will now be loaded.")
					.setNegativeButton("OK", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Before start is called, prepare runs synchronously, because reset
							// and setDataSource left the player unprepared.
							finalMC.setVideoDefinitionToLD();
							finalMC.hide();
							try {
								mp.prepare();
								mp.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}).show();
		}
		// .. or if in HD, drop down to LD, and notify again using an
		// AlertDialog
		else if (videoDefinition.equals("HD")) {
			new AlertDialog.Builder(this)
					.setTitle("Error playing HD version")
					.setMessage(
							"It looks like your device doesn't support the HD version of this video, our apologies.")
					.setNegativeButton("OK", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finalMC.setVideoDefinitionToLD();
							finalMC.hide();
							try {
								mp.prepare();
								mp.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}).show();
		}

		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		VideoView video = (VideoView) findViewById(R.id.videoview);
		// playVideo seeks to this value when it receives a non-null bundle.
		outState.putInt("pos", video.getCurrentPosition());
	}

	@Override
	public void onPause() {
		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Clears the stored position, so a later start of this screen is not seeked to it in
		// onPrepared.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("currentVideoTime", 0).commit();
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch reveals the controller, which playVideo hides at start. Delegating to super
		// keeps normal event dispatch.
		mc.setVisibility(View.VISIBLE);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

		// The home item is consumed with no action.
		case android.R.id.home:
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	// Set up and play the video
	public void playVideo(Bundle savedInstanceState, VideoView videoView,
			int indexOfVideoToPlay, int videoInTime) {

		Log.e("BRIDENO", "LVAWatchVideo - playVideo "
				+ indexOfVideoToPlay + " - "
				+ videoTitlesLD[indexOfVideoToPlay]);
		// The definition matters only when the LD title is a URL. HD is chosen when the preference
		// is HD and the HD title is longer than 5 characters. Otherwise SD is chosen if the
		// preference is SD or HD and the SD title qualifies; failing both, LD is used. For
		// example, with preference HD, an empty HD title and an SD URL, SD plays.
		String videoDefinition = PreferenceManager
				.getDefaultSharedPreferences(this).getString("videoDefinition",
						"SD");

		// Check if the URI is a URL
		if (videoTitlesLD[indexOfVideoToPlay].contains("http")) {
			// Choose HD first, then SD, falling back to LD if no video title
			// has been set up
			if (videoDefinition.equals("HD") && videoTitlesHD != null
					&& videoTitlesHD[indexOfVideoToPlay].length() > 5) {
				videoTitlesToPlay = videoTitlesHD;
			} else if ((videoDefinition.equals("SD") || videoDefinition
					.equals("HD")) && videoTitlesSD != null
					&& videoTitlesSD[indexOfVideoToPlay].length() > 5) {
				// The downgrade is saved, so later videos and onError see the definition actually
				// chosen.
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("videoDefinition", "SD").commit();
				videoTitlesToPlay = videoTitlesSD;
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("videoDefinition", "LD").commit();
				videoTitlesToPlay = videoTitlesLD;
			}
		} else {
			// Non-URL LD titles always play as LD, whatever the preference says.
			videoTitlesToPlay = videoTitlesLD;
		}

		if (videoTitlesToPlay[indexOfVideoToPlay].contains("http")) {
			// For streams the progress bar stays visible until onPrepared hides it. The other
			// branches hide it at once.
			if (LVATabUtilities.isConnected(this))
				videoView.setVideoURI(Uri
						.parse(videoTitlesToPlay[indexOfVideoToPlay]));
			else {
				Log.d("BRIDENO", "Not connected to the internet");

				// With no connection, OK closes the activity; the controller setup below still
				// runs.
				new AlertDialog.Builder(this)
						.setMessage(
								"Please check your internet connection and try again later.")
						.setPositiveButton("OK", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
			}
		} else if (videoTitlesToPlay[indexOfVideoToPlay]
				.contains("Android/data")) {
			videoView.setVideoURI(Uri
					.parse(videoTitlesToPlay[indexOfVideoToPlay]));
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
		} else {
			// getIdentifier returns 0 when no raw resource matches the title up to its first dot.
			// For example, "intro.mp4" is looked up as "intro".
			if (getResources().getIdentifier(
					videoTitlesToPlay[indexOfVideoToPlay].split("\\.")[0],
					"raw", getPackageName()) != 0) {
				Log.d("BRIDENO", "Playing video from within the package...");
				String videoPath = "android.resource://" + getPackageName()
						+ "/raw/" + videoTitlesToPlay[indexOfVideoToPlay].split("\\.")[0];
				Log.d("BRIDENO", "Video path - " + videoPath);
				videoView.setVideoURI(Uri.parse(videoPath));
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
			} else {
				videoView.setVideoURI(Uri.parse(CONTENT_URI + "/"
						+ videoTitlesToPlay[indexOfVideoToPlay]));
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
			}
		}

		// A new controller is made on every call, replacing the one dispatchTouchEvent and onError
		// use.
		mc = new LVAMediaController(this);

		mc.setVideoView(videoView);
		mc.setVideoFilenameLD(videoTitlesLD[indexOfVideoToPlay]);
		if (videoTitlesSD != null)
			mc.setVideoFilenameSD(videoTitlesSD[indexOfVideoToPlay]);
		if (videoTitlesHD != null)
			mc.setVideoFilenameHD(videoTitlesHD[indexOfVideoToPlay]);

		videoView.setMediaController(mc);
		Log.e("BRIDENO", "videoInTime - " + videoInTime);
		// The videoInTime parameter shadows the field here, so this seek uses the caller's value.
		videoView.seekTo(videoInTime);
		videoView.start();
		mc.setVisibility(View.GONE);

		// Restore the saved playback position, if any
		if (savedInstanceState != null) {
			// A restored position overrides the videoInTime seek above.
			videoView.seekTo(savedInstanceState.getInt("pos"));
			videoView.start();
		}

	}
}
