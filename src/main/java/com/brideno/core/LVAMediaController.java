/*
 * Adds a full-screen button and a quality chooser to the standard media controller once it is
 * anchored, and switches the VideoView between LD, SD and HD sources. The setters for the video
 * view and the three filenames must run before setAnchorView, because it reads them once to build
 * the chooser, and its listeners use them later. The chosen quality is kept in default shared
 * preferences under videoDefinition, with SD as the default, so the choice carries over to the
 * next controller.
 */
package com.brideno.core;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;

import java.util.ArrayList;

public class LVAMediaController extends MediaController {
	Activity activity;
	Spinner qualityDropdown;
	LVAVideo videoBeingPlayed;
	/**
	 * These are passed to Uri.parse when the matching quality is chosen. They must be set before
	 * setAnchorView, which reads them once to build the list of choices.
	 */
	String videoFilenameLD;
	String videoFilenameSD;
	String videoFilenameHD;
	VideoView videoView;
	public LVAMediaController(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);
		
		ImageButton fullScreenButton = new ImageButton(activity);
		fullScreenButton.setImageResource(R.drawable.ic_action_full_screen);
		fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams fullScreenButtonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		fullScreenButtonLayoutParams.gravity = Gravity.RIGHT;	    
		
		
		fullScreenButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.e("BRIDENO", "Full screen button pressed!");
				int[] screenSize = LVATabUtilities.getScreenSize(activity);
				// Resizes the video to the full screen size, then makes it the activity's whole
				// content. The position is read before the move and restored with seekTo, so
				// playback resumes where it was.
				videoView.setLayoutParams(new RelativeLayout.LayoutParams(screenSize[0],screenSize[1]));
				Log.e("BRIDENO", "Current time - " + videoView.getCurrentPosition());
				int currentTime = videoView.getCurrentPosition();
				((ViewGroup) videoView.getParent()).removeView(videoView);
				// The removal above is required because a view that still has a parent cannot
				// become another container's child.
				activity.setContentView(videoView);
				videoView.seekTo(currentTime);
				videoView.start();
			}
		});
		addView(fullScreenButton, fullScreenButtonLayoutParams);

	    // Choices are listed HD, SD, LD. HD and SD appear only when their filename is longer than
	    // five characters, and LD is always added last. For example, HD null and SD set gives [SD,
	    // LD], so a stored HD has position -1 and falls back to LD.
	    qualityDropdown = new Spinner(activity);
	    ArrayList<String> spinnerArray = new ArrayList<String>();
	    if(videoFilenameHD != null && videoFilenameHD.length()>5){
	    	spinnerArray.add("HD");
	    }
	    if(videoFilenameSD != null && videoFilenameSD.length()>5){
	    	spinnerArray.add("SD");
	    }
	    spinnerArray.add("LD");

	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerArray);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    qualityDropdown.setAdapter(spinnerArrayAdapter);
		
		String videoDefinition = PreferenceManager.getDefaultSharedPreferences(activity).getString("videoDefinition", "SD");		
		// A stored quality that is not in the list means LD is the one playing, so LD is selected
		// and stored.
		int storedPosition = spinnerArrayAdapter.getPosition(videoDefinition);
		if(storedPosition == -1){
			setVideoDefinitionToLD();
		}
		else{
			qualityDropdown.setSelection(storedPosition);
		}
		FrameLayout.LayoutParams qualityDropdownLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		qualityDropdownLayoutParams.gravity = Gravity.LEFT;
		final LVAMediaController controller = this;
		// Touching the spinner calls show() so the controller does not hide while the user picks.
		// Returning false lets the spinner still open its list.
		qualityDropdown.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				controller.show();
				return false;
			}
		});
		
		qualityDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
				// The preference is read again on each call. The initial selection, which matches
				// the stored value, and a repeated pick both reload nothing; only a change swaps
				// the source.
				String currentVideoDefinition = PreferenceManager.getDefaultSharedPreferences(activity).getString("videoDefinition", "SD");
				String itemSelected = (String) parent.getItemAtPosition(position);
				if(itemSelected.equals(currentVideoDefinition)){
					//Do nothing
				}
				else{
					Log.e("BRIDENO", position + " pressed!");
					Log.e("BRIDENO", "itemSelected - " + itemSelected);
					Log.e("BRIDENO", "videoDefinition - " + currentVideoDefinition);
					Log.e("BRIDENO", "videoInTime to adjust to - " + videoView.getCurrentPosition());
					// Saves the position in milliseconds under currentVideoTime before the source
					// is replaced. Nothing in this class seeks back to it after the switch.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("currentVideoTime", videoView.getCurrentPosition()).commit();
					
					if(itemSelected.equals("LD")){
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoDefinition", "LD").commit();
						videoView.setVideoURI(Uri.parse(videoFilenameLD));
					}
					else if(itemSelected.equals("SD")){
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoDefinition", "SD").commit();
						videoView.setVideoURI(Uri.parse(videoFilenameSD));
					}
					else if(itemSelected.equals("HD")){
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoDefinition", "HD").commit();
						videoView.setVideoURI(Uri.parse(videoFilenameHD));
					}
					// The new quality was committed before this, so a later setAnchorView selects
					// the same entry.
					controller.hide();

					videoView.start();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    try{
	    	Log.e("BRIDENO", "videoFilenameLD - " + videoFilenameLD);
	    	Log.e("BRIDENO", "videoFilenameSD - " + videoFilenameSD);
	    	Log.e("BRIDENO", "videoFilenameHD - " + videoFilenameHD);
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    // The dropdown is attached only when an SD or HD filename is non-empty. With only an LD
	    // file, the bar offers no quality choice.
	    if((videoFilenameSD != null && !videoFilenameSD.equals("")) || (videoFilenameHD !=null && !videoFilenameHD.equals(""))){
	    	addView(qualityDropdown, qualityDropdownLayoutParams);
	    }
	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}

	public void setVideoBeingPlayed(LVAVideo videoBeingPlayed) {
		this.videoBeingPlayed = videoBeingPlayed;
	}

	public void setVideoFilenameLD(String videoFilenameLD) {
		this.videoFilenameLD = videoFilenameLD;
	}

	public void setVideoFilenameSD(String videoFilenameSD) {
		this.videoFilenameSD = videoFilenameSD;
	}

	public void setVideoFilenameHD(String videoFilenameHD) {
		this.videoFilenameHD = videoFilenameHD;
	}

	/**
	 * Stores LD and selects the last adapter entry, which is LD because it is always appended
	 * last. qualityDropdown must exist, so call this only after setAnchorView.
	 */
	public void setVideoDefinitionToLD() {
		Log.e("BRIDENO", "setVideoDefinitionToLD");
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("videoDefinition", "LD").commit();
		qualityDropdown.setSelection(qualityDropdown.getAdapter().getCount()-1);
	}
}
