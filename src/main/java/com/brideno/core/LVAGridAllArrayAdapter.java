/*
 * Supplies one grid cell per video, inflated fresh on each getView call and styled from colour
 * strings. Some keys are read from the instance viewProperties map and others from the static
 * LVAGridAllTab.viewProperties. Font sizes follow the device size category, and the thumbnail and
 * button widths are worked out in dp from the screen width. The texts of the two buttons are
 * chosen from the product id, then the video type, then the purchase and download state. Each
 * button is tagged with its position and the video's identifying strings. The count is the length
 * of the video array, while getItem and getItemId return fixed values.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class LVAGridAllArrayAdapter extends BaseAdapter {
	private final Context context;
	private final LVAVideo[] videos;
	private final int screenHeight;
	private final int screenWidth;
	private final int tabPosition;
	private final int subTabPosition;
	/**
	 * Supplies CellBorderHEX, CellTextHEX for the main label and ButtonFontColour; the other
	 * colour keys come from the static map on LVAGridAllTab.
	 */
	Map<String, String> viewProperties;

	public LVAGridAllArrayAdapter(Context context, LVAVideo[] videos, 
			int screenWidth,int screenHeight, Map<String, String> viewProperties, int tabPosition,
			int subTabPosition) {
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;	
		this.viewProperties = viewProperties;
		this.tabPosition = tabPosition;
		this.subTabPosition = subTabPosition;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final int labelFontSizeSP;
		final int descriptionFontSizeSP;

		// The small, normal and undefined categories get 16 sp labels and 12 sp descriptions;
		// every other category gets 18 sp and 14 sp.
		if (LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "small" ||
				LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "normal" ||
				LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "undefined") {
			labelFontSizeSP = 16;
			descriptionFontSizeSP = 12;
		} else {
			labelFontSizeSP = 18;
			descriptionFontSizeSP = 14;
		}
		View rowView = inflater.inflate(R.layout.grid_all_item, parent, false);
        
		RelativeLayout gridItemBorder = 
				(RelativeLayout)rowView.findViewById(R.id.gridItemBorder);
		// ButtonHEX must be present in the static map as a colour string; unlike the text colours,
		// it has no fallback.
		gridItemBorder.setBackgroundColor(
				Color.parseColor(LVAGridAllTab.viewProperties.get("ButtonHEX")));
		
		LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.mainLinearLayout);
		// The first and last cells get 20 dp of outer padding, rounded to pixels: at density 2.625
		// that is (int)(52.5 + 0.5) = 53 px. With a single video, position 0 is matched first, so
		// only top padding is added.
		if (position == 0) {
			//add padding to top
			float d = parent.getResources().getDisplayMetrics().density;
			int margin = (int)(20 * d + 0.5f); 
			rowView.setPadding(0, margin, 0, 0);
		} else if (position == videos.length-1) {
			//add padding to bottom
			float d = parent.getResources().getDisplayMetrics().density;
			int margin = (int)(20 * d + 0.5f); 
			rowView.setPadding(0, 0, 0, margin);
		}
		
		RelativeLayout innerRelativeLayout = 
				(RelativeLayout)rowView.findViewById(R.id.innerRelativeLayout);
		// Both gradient stops use the same colour, giving a solid fill; a 2 px border is added
		// only when CellBorderHEX is set.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
			    new int[] {Color.parseColor(LVAGridAllTab.viewProperties.get("CellBackgroundHEX")),
				Color.parseColor(LVAGridAllTab.viewProperties.get("CellBackgroundHEX"))});
		if(viewProperties.get("CellBorderHEX") != null)
			gradient.setStroke(2, Color.parseColor(viewProperties.get("CellBorderHEX")));
		innerRelativeLayout.setBackgroundDrawable(gradient);
		
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		textView.setText(videos[position].getDisplayName());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSizeSP);
		textView.setPadding(0, 10, 0, 0);
		// If the lookup or parse throws a NullPointerException, as when the key is absent, the
		// text falls back to #1e1e1e.
		try {
			textView.setTextColor(Color.parseColor(viewProperties.get("CellTextHEX")));
		} catch (NullPointerException e) {
			e.printStackTrace();
			textView.setTextColor(Color.parseColor("#1e1e1e"));
		}
		
		TextView sublabelTextView = (TextView) rowView.findViewById(R.id.sublabel);
		sublabelTextView.setText(videos[position].getSubtitle());
		sublabelTextView.setPadding(0, 0, 0, 0);
		sublabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descriptionFontSizeSP);
		try {
			sublabelTextView.setTextColor(Color.parseColor(
					LVAGridAllTab.viewProperties.get("CellTextHEX")));
		} catch (NullPointerException e) {
			e.printStackTrace();
			sublabelTextView.setTextColor(Color.parseColor("#1e1e1e"));
		}
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		int thumbnailWidthInDP = 100;
		// Portrait thumbnails are fitted whole; landscape ones are cropped to fill the square.
		if (LVATabUtilities.imageIsPortrait(context, videos[position].getThumbnail(context))){
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// The thumbnail is a 100 dp square: at density 2.0 it is 200 px per side.
		imageView.getLayoutParams().width = (int)
				((thumbnailWidthInDP * parent.getContext().getResources().getDisplayMetrics().density) + 0.5f);
		imageView.getLayoutParams().height = (int)(
				(thumbnailWidthInDP * parent.getContext().getResources().getDisplayMetrics().density) + 0.5f); 
		imageView.setPadding(0, 0, 0, 0);
		ImageLoader.getInstance().displayImage(
				"drawable://" + videos[position].getThumbnail(parent.getContext()), imageView);
		
		GradientDrawable border = new GradientDrawable( GradientDrawable.Orientation.BOTTOM_TOP, 
			    new int[] {0,0});
		border.setStroke(5, Color.parseColor("#999999"));
		
		TextView downloadingLabel = (TextView) rowView.findViewById(R.id.downloadingLabel);
		// Text size is 4% of the screen height in pixels; 1920 px gives Math.round(76.8) = 77 px.
		downloadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) Math.round(screenHeight * 0.04)));
		downloadingLabel.setPadding(0, 0, 0, 40);
		downloadingLabel.setGravity(Gravity.CENTER);
		downloadingLabel.setTextColor(Color.parseColor("#EEEEEE"));
		
		// Button widths come from the row width in dp, capped at 400. For a 1080 px screen at
		// density 2.625, that is 411 dp, capped to 400; 400 - 100 - 50 = 250 dp remain, so each
		// button gets (int)(250 * 0.9 / 2) = 112 dp and the gap is 25 dp.
		int screenWidthInDP = (int)((screenWidth) / (LVATabUtilities.getScreenDensity(parent.getContext())));
		int rowWidthInDP = Math.min(screenWidthInDP, 400);
		int totalPaddingInDP = 50;
		int buttonRowAvailableWidthInDP = 
				(int)((rowWidthInDP - thumbnailWidthInDP - totalPaddingInDP) * 0.9 / 2.0); //90% of width
		int buttonRowPaddingInDP =
				(int)((rowWidthInDP - thumbnailWidthInDP - totalPaddingInDP) * 0.1);
		
		Button leftButton = (Button) rowView.findViewById(R.id.leftButton);
		try {
			leftButton.setTextColor(Color.parseColor(viewProperties.get("ButtonFontColour")));
		} catch (Exception e) {
			leftButton.setTextColor(Color.parseColor("#FFFFFF"));
		}
		leftButton.setPadding(0,5,0,5);
		LinearLayout.LayoutParams leftButtonLayoutParams = new LinearLayout.LayoutParams(
				(int) (buttonRowAvailableWidthInDP * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), 
				(int)(30 * parent.getContext().getResources().getDisplayMetrics().density + 0.5f));
		// Only the left button carries the gap as a right margin, which separates the two buttons.
		leftButtonLayoutParams.setMargins(0, 5, (int) (buttonRowPaddingInDP * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), 0);
		leftButton.setLayoutParams(leftButtonLayoutParams);
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// The tag is the position, a pipe, then filename, display name and subtitle joined with no
		// separator, for example "3|" followed by those three strings.
		leftButton.setTag("" + position + "|" + 
				videos[position].getFilename() + videos[position].getDisplayName() 
				+ videos[position].getSubtitle());
		leftButton.setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(LVAGridAllTab.viewProperties.get("ButtonHEX"))));
		
		Button rightButton = (Button) rowView.findViewById(R.id.rightButton);
		try {
			rightButton.setTextColor(Color.parseColor(viewProperties.get("ButtonFontColour")));
		} catch (Exception e) {
			rightButton.setTextColor(Color.parseColor("#FFFFFF"));
		}
				
		rightButton.setPadding(0,5,0,5);
		rightButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams rightButtonLayoutParams = new LinearLayout.LayoutParams(
				(int) (buttonRowAvailableWidthInDP * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), 
				(int)(30 * parent.getContext().getResources().getDisplayMetrics().density + 0.5f));
		rightButtonLayoutParams.setMargins(0, 5, 0, 0);
		rightButton.setLayoutParams(rightButtonLayoutParams);
		rightButton.setTag("" + position + "|" + 
				videos[position].getFilename() + videos[position].getDisplayName() 
				+ videos[position].getSubtitle());
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		rightButton.setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(LVAGridAllTab.viewProperties.get("ButtonHEX"))));
		
		// The product id is checked before the video type, so a free or freewithdownload video
		// keeps those labels whatever its type.
		if (videos[position].getProductId().equals("free")) {
			leftButton.setText("");
			leftButton.setAlpha(0);
			leftButton.setVisibility(View.GONE);
			rightButton.setText("Play");
		} else if (videos[position].getProductId().equals("freewithdownload")) {
			if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(
					parent.getContext())) {
				leftButton.setText("Play");
				rightButton.setText("Delete");
			} else {
				leftButton.setText("Play");
				rightButton.setText("Download");
			}
		} else if (videos[position].getVideoType().equals("goToAnotherView")) {
			if (videos[position].getPurchased()) {
				leftButton.setText("");
				leftButton.setAlpha(0);
				leftButton.setVisibility(View.GONE);
			} else {
				leftButton.setText("Preview");
			}
			rightButton.setText("Open");
		} else if (videos[position].getVideoType().equals("pdf")) {
			leftButton.setText("");
			leftButton.setAlpha(0);
			leftButton.setVisibility(View.GONE);
			rightButton.setText("Open");
		} else if (videos[position].getVideoType().equals("mp3")) {
			leftButton.setText("Play");
			rightButton.setText("Download");
		} else if (videos[position].getVideoType().equals("BuyAll")) {
			// Once any purchase has been made, the buy-all cell offers only a preview; before
			// that, the left button reads Details when the preview video is "blank".
			if (LVATabUtilities.alreadyMadeAPurchase(context)) {
				leftButton.setText("");
				leftButton.setAlpha(0);
				leftButton.setVisibility(View.GONE);
				rightButton.setText("Preview");
			} else {
				if (videos[position].getPreviewVideo().equals("blank")) {
					leftButton.setText("Details");
				} else {
					leftButton.setText("Preview");
				}
				rightButton.setText("Purchase");
			}
		} else {
			// Unbought videos show Details instead of Preview when the preview value is "blank" or
			// "No Preview Video"; bought ones are labelled by download state.
			if (!videos[position].getPurchased()) {
				//if no preview then show details instead
				if (videos[position].getPreviewVideo().equals("blank") || 
						videos[position].getPreviewVideo().equals("No Preview Video")) {
					leftButton.setText("Details");
				} else {
					leftButton.setText("Preview");
				}
				rightButton.setText("Purchase");
			} else if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(
					parent.getContext())){
				leftButton.setText("Play");
				rightButton.setText("Delete");
			} else { // NOT DOWNLOADED
				leftButton.setText("Play");
				rightButton.setText("Download");
			}
		}
		
		RelativeLayout progressViewLayout = (RelativeLayout) rowView.findViewById(R.id.progressViewLayout);
		RelativeLayout.LayoutParams progressViewLayoutParams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		progressViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
		progressViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		return rowView;
	}
	
	@Override
	public int getCount() {      
		// One cell per video; the count comes from the array passed in the constructor.
		return videos.length; 
	}

	/**
	 * Returns null for every position.
	 */
	@Override
	public Object getItem(int i)
	{
		return null;
	}

	/**
	 * Returns 0 for every position.
	 */
	@Override
	public long getItemId(int i)
	{
		return 0;
	}
}
