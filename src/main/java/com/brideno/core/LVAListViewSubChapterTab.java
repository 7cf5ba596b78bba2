package com.brideno.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brideno.BurningHeartYoga.R;

/**
 * LVAGridViewTab's "ListPreview" mode: the chosen video's sub-menu entries as a list of titles; a
 * tap plays the entry.
 */
public class LVAListViewSubChapterTab extends LVAGridViewSubChapterTab {

	public LVAListViewSubChapterTab() {
		// The caller sets only the video, so the files are those the "GridPreview" mode names
		propertiesFile = "properties_tab1_submenu0";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (tabDataFile == null) {
			tabDataFile = "tab1_submenu" + LVATabUtilities.indexOfVideoToPlay + "_data";
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	AbsListView createEntriesView() {
		String[] titles = new String[videos.length];
		for (int i = 0; i < videos.length; i++) {
			titles[i] = videos[i].getDisplayName();
		}
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_titles_item,
				R.id.label, titles));
		return listView;
	}
}
