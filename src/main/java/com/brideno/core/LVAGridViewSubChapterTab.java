package com.brideno.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

/**
 * LVAGridViewTab's "GridPreview" mode: the chosen video's sub-menu entries (tabDataFile) as a grid
 * of thumbnails; a tap plays the entry.
 */
public class LVAGridViewSubChapterTab extends Fragment {

	public static LVAVideosTabInterface videosTabInterface;
	public String propertiesFile;
	public String tabDataFile;
	LVAVideo videoToPlay;
	LVAVideo[] videos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		videos = LVATabUtilities.readVideoVariables(getActivity(), tabDataFile);
		RelativeLayout view = new RelativeLayout(getActivity());
		// The entries lie over the tab's grid, so they take the touches meant for it
		view.setClickable(true);
		AbsListView entriesView = createEntriesView();
		entriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// An entry without a file of its own is a point in the chosen video
				LVATabUtilities.playVideo(getActivity(),
						"blank".equals(videos[position].getFilename()) ? videoToPlay
								.getFilename() : videos[position].getFilename(),
						videos[position].getVideoEntryTime());
			}
		});
		view.addView(entriesView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), view,
				LVATabUtilities.readPropertiesFile(getActivity(), propertiesFile));
		return view;
	}

	AbsListView createEntriesView() {
		int[] widthAndHeight = LVAButtonGroup.getScreenSize(getActivity());
		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
		gridView.setAdapter(new LVAGridViewSubChapterTabArrayAdapter(getActivity(), videos,
				widthAndHeight[0], widthAndHeight[1]));
		return gridView;
	}

	public void setVideoToPlay(LVAVideo videoToPlay) {
		this.videoToPlay = videoToPlay;
	}
}
