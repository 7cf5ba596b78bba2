/*
 * Shows a MUSIC header over a list of tracks read from tab_data_music, and plays a tapped track's
 * asset file through one static MediaPlayer, marking the playing row with an icon. onCreateView
 * only returns an empty root; onActivityCreated builds the header and list into it. Playback state
 * sits in this class's own static player and track name. These are separate from the grid tab's
 * fields of the same names and are shared by every instance of this class.
 */
package com.brideno.core;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LVAMusicListTab extends Fragment {
	LVAVideo[] videos;
	static Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * Null until the first tap. It is replaced by a new instance after an IllegalStateException.
	 */
	public static MediaPlayer player;
	/**
	 * Asset path of the last started track, set to the empty string when a second tap on that
	 * track stops playback.
	 */
	public static String trackCurrentlyPlaying;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		// onActivityCreated looks this root up by the same id, so the two ids must stay equal.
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
		// Padding is 2.5 percent of screen height on each side, so a 1280-pixel-high screen gives
		// 32 px above and below.
		header.setPadding(0,(int)(screenHeight*.025),0,(int)(screenHeight*.025));
		linearLayout.addView(header);

		ListView listView = new ListView(getActivity());
		Log.e("BRIDENO", "Setting listAdapter");
		listView.setAdapter(new LVAMusicViewArrayAdapter(getActivity(), videos, screenWidth, screenHeight));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
						// A player that has finished a track is not idle, so setDataSource here
						// throws IllegalStateException and the outer catch rebuilds the player.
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
						// Equal asset paths mean the tapped row is the one playing, so this tap
						// stops it.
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
								
								// Hides the icons on all visible rows first, so only the tapped
								// row stays marked.
								hideAllPlayingSymbols((ListView)parent);
								playingSymbol.setVisibility(View.VISIBLE);
							} catch (IOException e) {
								Log.e("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
							}
						}
					}
				}
				catch (IllegalStateException e){
					// Releases the failed player, makes a new one and plays the tapped track. An
					// IOException here is only logged.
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
						hideAllPlayingSymbols((ListView)parent);
						playingSymbol.setVisibility(View.VISIBLE);
					}
					catch(IOException ioe){
						Log.e("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
					}
				}
			}
		});
	
		linearLayout.addView(listView);
		relativeLayout.addView(linearLayout);
	}
	/**
	 * Only current child views are walked, since rows off screen are not children. A row lacking
	 * the icon throws NullPointerException, which is skipped.
	 */
	public void hideAllPlayingSymbols(ListView listView){
		for(int i=0; i<listView.getChildCount(); i++){
			try{
				ImageView imageView = (ImageView)listView.getChildAt(i).findViewById(R.id.playingIcon);
				imageView.setVisibility(View.GONE);
			}catch(NullPointerException npe){
			}
		}
	}

	public void processButtonTouch(String buttonTouched) {
	}

}
