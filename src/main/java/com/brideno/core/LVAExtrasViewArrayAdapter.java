/*
 * Builds one list row per video, with an optional action overlay on a single highlighted row. Each
 * call to getView inflates a fresh row and sizes it to a fraction of the screen height chosen by
 * orientation. It then loads the thumbnail through the ImageLoader singleton, sets the label, and
 * shows a playing icon when the video's filename matches LVAMusicListTab.trackCurrentlyPlaying.
 * Which row is highlighted is held in a static index shared by every instance. The overlay buttons
 * forward each action to the static extrasTab, and tapping the overlay itself removes it and
 * resets the index to -1.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LVAExtrasViewArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final LVAVideo[] videos;
	/**
	 * Receives every overlay button action, so it must be assigned before any of those buttons is
	 * tapped.
	 */
	static LVAExtrasTab extrasTab;
	private final int screenHeight;
	private final int screenWidth;
	/**
	 * Static, so all adapter instances share it; -1 means no row shows the overlay.
	 */
	private static int highlightedItem;
	private ImageLoader imageLoader;
	
	public LVAExtrasViewArrayAdapter(Context context, LVAVideo[] videos, 
			int screenWidth, int screenHeight) {
		// The ArrayAdapter gets an array of nulls only so that its count equals videos.length; all
		// row content is read from videos by position.
		super(context, R.layout.list_item_extras, new String[videos.length]);
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		// Because the index is static, building a new adapter also clears any highlight left by an
		// earlier one.
		this.highlightedItem = -1;
		imageLoader = ImageLoader.getInstance();
	    // Sets up the shared ImageLoader with its default configuration, which the displayImage
	    // call in getView relies on.
	    imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		double relativeLayoutHeight;
		// A new row is inflated on every call without reusing convertView, and sizes come from the
		// current screen rather than the constructor's width and height fields.
		int[] dimensions = LVATabUtilities.getScreenSize(context);
		int screenWidth = dimensions[0];
		int screenHeight = dimensions[1];
		
		View rowView = inflater.inflate(R.layout.list_item_extras, parent, false);
		RelativeLayout extrasItemRelativeLayout =
				(RelativeLayout) rowView.findViewById(R.id.extrasItemRelativeLayout);
		// Row height is a share of the screen height: a 1920 px tall portrait screen gives 1920 *
		// 0.35 = 672 px, and a 1080 px tall landscape screen gives 810 px.
		if (parent.getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE) {
			relativeLayoutHeight = 0.75;
		} else {
			relativeLayoutHeight = 0.35;
		}
		extrasItemRelativeLayout.setLayoutParams(
				new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int)(screenHeight*relativeLayoutHeight)));
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.musicImage);
		ImageLoader.getInstance().displayImage("drawable://" + 
				videos[position].getThumbnail(context), imageView);
		
		TextView label = (TextView) rowView.findViewById(R.id.musicLabel);
		label.setText(videos[position].getDisplayName());
		label.setAlpha(0.85f);
		
		ImageView playingSymbol = (ImageView) rowView.findViewById(R.id.playingIcon);
		// The playing icon is a square 12% of the screen width; on a 1080 px wide screen that is
		// 129 px per side.
		playingSymbol.setLayoutParams(new RelativeLayout.LayoutParams(
				(int)(screenWidth*0.12), (int)(screenWidth*0.12)));
		// On rows whose filename does not match, the icon keeps the visibility set in the layout.
		if (videos[position].getFilename().equals(LVAMusicListTab.trackCurrentlyPlaying)) {
			playingSymbol.setVisibility(View.VISIBLE);
		}
		
		// Only the row at the highlighted index gets the overlay, which fills the row with a
		// translucent dark layer holding a horizontal strip of buttons.
		if (position == highlightedItem) {
			RelativeLayout highlightedLayout = new RelativeLayout(context);
			highlightedLayout.setId(LVAConstants.HIGHLIGHTED_EXTRA_ITEM);
			highlightedLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			highlightedLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e1e1e")));
			highlightedLayout.setAlpha(0.7f);
			highlightedLayout.setGravity(Gravity.CENTER);
			
			LinearLayout linearLayout = new LinearLayout(context);		
			linearLayout.setBackgroundColor(Color.parseColor("#1e1e1e"));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// An in-app-purchase video that is not yet bought gets only a Purchase button, and no
			// share button.
			if (videos[position].getVideoType().equals("iap") && !videos[position].getPurchased()) {
				Button purchaseButton = new Button(context);
				purchaseButton.setText("Purchase");
				purchaseButton.setBackgroundColor(Color.TRANSPARENT);
				linearLayout.addView(purchaseButton);

				purchaseButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("BRIDENO", "Play button clicked");
						extrasTab.purchaseVideo();
					}
				});
			} else {
				// A downloaded video offers play and delete; otherwise it offers stream and
				// download, followed in both cases by share.
				if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(context)) {
					Button playButton = new Button(context);
					playButton.setBackgroundResource(R.drawable.ic_action_play_no_transparency);
					// Buttons are 50 dp squares converted to pixels, so at density 2.0 each is 100
					// px.
					playButton.setLayoutParams(new LinearLayout.LayoutParams(
							((int)(50*LVATabUtilities.getScreenDensity(context))),
							(int)(50*LVATabUtilities.getScreenDensity(context))));
					linearLayout.addView(playButton);

					playButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BRIDENO", "Play button clicked");
							extrasTab.playVideoFromFile();
						}
					});

					Button deleteButton = new Button(context);
					deleteButton.setBackgroundResource(R.drawable.ic_action_discard_no_transparency);
					deleteButton.setLayoutParams(new LinearLayout.LayoutParams(
							((int)(50*LVATabUtilities.getScreenDensity(context))),
							(int)(50*LVATabUtilities.getScreenDensity(context))));
					linearLayout.addView(deleteButton);

					deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BRIDENO", "Delete button clicked");
							extrasTab.deleteVideo();
						}
					});
				} else {

					Button streamButton = new Button(context);
					streamButton.setBackgroundResource(R.drawable.ic_action_play_no_transparency);
					streamButton.setLayoutParams(new LinearLayout.LayoutParams(
							((int)(50*LVATabUtilities.getScreenDensity(context))),
							(int)(50*LVATabUtilities.getScreenDensity(context))));
					linearLayout.addView(streamButton);

					streamButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BRIDENO", "Download button clicked");
							extrasTab.streamVideo();
						}
					});

					Button downloadButton = new Button(context);
					downloadButton.setBackgroundResource(R.drawable.ic_action_download_no_transparency);
					downloadButton.setLayoutParams(new LinearLayout.LayoutParams(
							((int)(50*LVATabUtilities.getScreenDensity(context))),
							(int)(50*LVATabUtilities.getScreenDensity(context))));
					linearLayout.addView(downloadButton);

					downloadButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("BRIDENO", "Download button clicked");
							extrasTab.startDownload();
						}
					});
				}

				Button shareButton = new Button(context);
				shareButton.setBackgroundResource(R.drawable.ic_action_forward_no_transparency);
				shareButton.setLayoutParams(new LinearLayout.LayoutParams(
						((int)(50*LVATabUtilities.getScreenDensity(context))),
						(int)(50*LVATabUtilities.getScreenDensity(context))));
				linearLayout.addView(shareButton);

				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("BRIDENO", "Share button clicked");
						extrasTab.shareVideo();
					}
				});
			}
			highlightedLayout.addView(linearLayout);
			// Tapping the dark area removes the overlay from its parent and resets the shared
			// index, so the row is not redrawn with the overlay when it is next built.
			highlightedLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewGroup viewGroup = (ViewGroup) view.getParent();
					viewGroup.removeView(view);
					highlightedItem = -1; // unset
				}
			});
			// Added last so that it lies on top of the row's other children.
			extrasItemRelativeLayout.addView(highlightedLayout);
		}
		
		return rowView;
	}
	
	/**
	 * The new index takes effect only when getView next builds that row.
	 */
	static void setHighlightedItem(int highlightedItem) {
		LVAExtrasViewArrayAdapter.highlightedItem = highlightedItem;
	}

	static int getHighlightedItem() {
		return LVAExtrasViewArrayAdapter.highlightedItem;
	}
}
