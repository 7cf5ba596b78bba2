package com.brideno.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brideno.BurningHeartYoga.R;

/**
 * LVAGridViewTab's "ListPreview" mode: the chosen video's sub-menu entries as a list of titles; a
 * tap plays the entry.
 */
public class LVAListViewSubChapterTab extends Fragment {

	public static LVAVideosTabInterface videosTabInterface;
	// The caller sets only the video, so the files are those the "GridPreview" mode names
	public String propertiesFile = "properties_tab1_submenu0";
	public String tabDataFile;
	LVAVideo videoToPlay;
	LVAVideo[] videos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (tabDataFile == null) {
			tabDataFile = "tab1_submenu" + LVATabUtilities.indexOfVideoToPlay + "_data";
		}
		videos = LVATabUtilities.readVideoVariables(getActivity(), tabDataFile);
		String[] titles = new String[videos.length];
		for (int i = 0; i < videos.length; i++) {
			titles[i] = videos[i].getDisplayName();
		}
		RelativeLayout view = new RelativeLayout(getActivity());
		// The list lies over the grid, so it takes the touches meant for it
		view.setClickable(true);
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_titles_item,
				R.id.label, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// An entry without a file of its own is a point in the chosen video
				LVATabUtilities.playVideo(getActivity(),
						"blank".equals(videos[position].getFilename()) ? videoToPlay
								.getFilename() : videos[position].getFilename(),
						videos[position].getVideoEntryTime());
			}
		});
		view.addView(listView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), view,
				LVATabUtilities.readPropertiesFile(getActivity(), propertiesFile));
		return view;
	}

	public void setVideoToPlay(LVAVideo videoToPlay) {
		this.videoToPlay = videoToPlay;
	}
}
