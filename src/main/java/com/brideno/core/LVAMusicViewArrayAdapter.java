/*
 * Shows one list row per LVAVideo: each row has a thumbnail, a name label and a "playing" icon,
 * all sized from the current screen. The adapter's count comes from an empty String array of the
 * same length, while the row content is read by position from the videos array. The constructor
 * initialises the shared ImageLoader singleton, which getView then uses to load thumbnails. The
 * playing icon depends on the static LVAMusicListTab.trackCurrentlyPlaying field.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LVAMusicViewArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final LVAVideo[] videos;
	private final int screenWidth;
	private final int screenHeight;

	private ImageLoader imageLoader;

	public LVAMusicViewArrayAdapter(Context context, LVAVideo[] videos,
			int screenWidth, int screenHeight) {
		// The String array only sets the item count to videos.length; its elements stay null and
		// getView reads everything from videos instead.
		super(context, R.layout.list_item_music, new String[videos.length]);
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;

		// ImageLoader is a process-wide singleton, so this initialises the same instance getView
		// later fetches again with getInstance().
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// These locals hide the constructor's fields, so each row is sized from the screen size
		// measured when it is drawn.
		int[] screenDimensions = LVATabUtilities.getScreenSize(this.context);
		int screenWidth = screenDimensions[0];
		int screenHeight = screenDimensions[1];

		View rowView = inflater.inflate(R.layout.list_item_music, parent,
				false);

		RelativeLayout relativeLayout = (RelativeLayout) rowView
				.findViewById(R.id.musicItemRelativeLayout);
		double scalingFactor;

		// Get screen orientation
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			scalingFactor = 0.75;
		} else {
			scalingFactor = 0.35;
		}
		// Row height is a fixed share of screen height, e.g. 1920 px portrait × 0.35 = 672 px, or
		// 1080 px landscape × 0.75 = 810 px.
		relativeLayout.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) (screenHeight
						* scalingFactor)));

		ImageView musicImage = (ImageView) rowView.findViewById(R.id.musicImage);
		ImageLoader.getInstance().displayImage(
				"drawable://" + videos[position].getThumbnail(context),
				musicImage);
		
		TextView musicLabel = (TextView) rowView.findViewById(R.id.musicLabel);
		musicLabel.setText(videos[position].getDisplayName());
		musicLabel.setAlpha(0.7f);
		
		ImageView playingSymbol = (ImageView) rowView.findViewById(R.id.playingIcon);
		// The icon is a square 12% of screen width, e.g. 1080 × 0.12 = 129 px a side.
		playingSymbol.setLayoutParams(new RelativeLayout.LayoutParams((int) (screenWidth * 0.12),
				(int) (screenWidth * 0.12)));
		// Only an exact filename match against the current track makes the icon visible; otherwise
		// it keeps whatever visibility the layout gives it.
		if (videos[position].getFilename().equals(LVAMusicListTab.trackCurrentlyPlaying)) {
			playingSymbol.setVisibility(View.VISIBLE);
		}

		return rowView;
	}
}
