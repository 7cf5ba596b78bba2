/*
 * Shows a MUSIC header over a grid of tracks read from tab_data_music, and plays a tapped track's
 * asset file through one static MediaPlayer, toggling each row's playing icon. onCreateView
 * returns an empty root that onActivityCreated fills, so the grid exists only after the activity
 * is created. The player and the current track name are static, so they outlive a single fragment
 * and are shared by every instance of this class. The grid shows two columns in landscape and one
 * in portrait, set at creation and again on each configuration change.
 */
package com.brideno.core;

import android.support.v4.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LVAMusicGridTab extends Fragment {
	LVAVideo[] videos;
	static Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * Null until the first tap. It is replaced by a new instance after an IllegalStateException.
	 */
	public static MediaPlayer player;
	/**
	 * Asset path of the track last started, or the empty string after a second tap stops the
	 * playing track.
	 */
	public static String trackCurrentlyPlaying;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		// onActivityCreated finds this root again by the same id, so the two ids must stay
		// equal.
		relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
		return relativeLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		RelativeLayout relativeLayout = (RelativeLayout)getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);
				
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		Log.e("BRIDENO", "LVAListViewTab onActivityCreated()");
		viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_app");
		
		int screenWidth;
		int screenHeight;
		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		screenWidth = screenSize[0];
		screenHeight = screenSize[1];

		videos = LVATabUtilities.readVideoVariables(getActivity(), "tab_data_music"); 

		TextView header = new TextView(getActivity());
		header.setText("MUSIC");
		header.setGravity(Gravity.CENTER);
		header.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2e2e2e")));
		header.setTextColor(Color.parseColor("#cccccc"));
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Ten density-independent pixels go above and below the header, for example 20 px at
		// density 2.0.
		header.setPadding(0,(int)(10*metrics.density),0,(int)(10*metrics.density));
		linearLayout.addView(header);
		
		GridView gridView = new GridView(getActivity());
		// onConfigurationChanged finds the grid by this id.
		gridView.setId(LVAConstants.GRID_VIEW);
		int orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			gridView.setNumColumns(2);
		}
		else{
			gridView.setNumColumns(1);
		}
		
		Log.e("BRIDENO", "Setting listAdapter");
		gridView.setAdapter(new LVAMusicViewArrayAdapter(getActivity(), videos, screenWidth, screenHeight));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				try {
					final ImageView playingSymbol = (ImageView)view.findViewById(R.id.playingIcon);
					if(player == null) {
						player = new MediaPlayer();
						try {
							trackCurrentlyPlaying = videos[position].getFilename();
							AssetFileDescriptor afd = getActivity().getResources().getAssets().openFd(trackCurrentlyPlaying);
							player.reset();
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							player.prepare();
							player.start();
							playingSymbol.setVisibility(View.VISIBLE);
						} catch (IOException ioe) {
							Log.e("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
							ioe.printStackTrace();
						}
					}
					else if(!player.isPlaying()) {
						// There is no reset here. The idle player left by a stop tap accepts a new
						// source directly. A player that finished a track does not, and throws
						// IllegalStateException, which the outer catch turns into a fresh player.
						try {
							trackCurrentlyPlaying = videos[position].getFilename();
							AssetFileDescriptor afd = getActivity().getResources().getAssets().openFd(trackCurrentlyPlaying);
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							player.prepare();
							player.start();
							playingSymbol.setVisibility(View.VISIBLE);
						} catch (IOException e) {
							Log.e("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
						}
					}
					else {
						// Asset paths are compared, so a tap on the row now playing is a stop
						// rather than a restart.
						if(trackCurrentlyPlaying.equals(videos[position].getFilename())){
							player.reset();
							playingSymbol.setVisibility(View.GONE);
							trackCurrentlyPlaying = "";
						}
						else{
							try {
								trackCurrentlyPlaying = videos[position].getFilename();
								AssetFileDescriptor afd = getActivity().getResources().getAssets().openFd(trackCurrentlyPlaying);
								player.reset();
								player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								afd.close();
								player.prepare();
								player.start();
								
								// Clears the icon on every visible row before showing it on the
								// tapped one, so only one row is marked.
								hideAllPlayingSymbols((GridView)parent);
								playingSymbol.setVisibility(View.VISIBLE);
							} catch (IOException e) {
								Log.e("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
							}
						}
					}
				}
				catch (IllegalStateException e){
					// Recovery path: the broken player is released and a new one plays the tapped
					// track, with icons reset as in the switch case. An IOException here is only
					// logged, leaving the new, unprepared player in place.
					try{
						player.release();
						player = new MediaPlayer();
						final ImageView playingSymbol = (ImageView)view.findViewById(R.id.playingIcon);
						trackCurrentlyPlaying = videos[position].getFilename();
						AssetFileDescriptor afd = getActivity().getResources().getAssets().openFd(trackCurrentlyPlaying);
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						player.prepare();
						player.start();
						hideAllPlayingSymbols((GridView)parent);
						playingSymbol.setVisibility(View.VISIBLE);
					}
					catch(IOException ioe){
						Log.e("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
					}
				}
			}
		});
	
		linearLayout.addView(gridView);
		relativeLayout.addView(linearLayout);
	}
	/**
	 * Walks only the grid's current child views, since rows scrolled off screen are not children.
	 * A row without the icon throws NullPointerException, which is ignored so the remaining rows
	 * are still cleared.
	 */
	public void hideAllPlayingSymbols(GridView gridView){
		for(int i=0; i<gridView.getChildCount(); i++){
			try{
				ImageView imageView = (ImageView)gridView.getChildAt(i).findViewById(R.id.playingIcon);
				imageView.setVisibility(View.GONE);
			}catch(NullPointerException npe){
			}
		}
	}

	public void processButtonTouch(String buttonTouched) {
	}
	
	
    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
        // The grid is found through the activity by its id, so onActivityCreated must already have
        // built it.
        GridView gridView = (GridView)getActivity().findViewById(LVAConstants.GRID_VIEW); 
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
                gridView.setNumColumns(2); 
        } 
        else { 
                gridView.setNumColumns(1); 
        } 
        super .onConfigurationChanged(newConfig); 
    } 
}
