package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * This class provides the custom data used for the clip grid view: Video thumbnail images.<br /><br />
 * 
 */
public class LVAClipsViewArrayAdapter extends BaseAdapter {
	private final Context context;
	List<String> clips;
	private final int screenWidth;
	private final int screenHeight;
    private final LVAVideo [] videos;
	private Map<String, String> viewProperties;


	/**
	 * The constructor used by this class requires the following parameters:<br /><br />
	 * @param context                         The context from which this methods is called<br /><br />
	 * @param videos                          An array of {@link LVAVideo} objects<br /><br />
	 * @param screenWidth                     In pixels; this can be obtained by {@link LVAButtonGroup#getScreenSize}<br /><br />
	 * @param screenHeight                    In pixels; this can be obtained by {@link LVAButtonGroup#getScreenSize}<br /><br />
	 * @param viewProperties                  Data loaded from a configuration file used by all classes in the library<br /><br />
	 * @param clips                           A List<String> object containing the YouTube video id of each clip<br /><br />
	 */
	public LVAClipsViewArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties, List<String> clips) {
		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.viewProperties = viewProperties;
		this.clips = clips;
	}


	/**
	 * Builds the view shown for a clip in the grid view.<br /><br /> 
	 * @return                          A view to be used as an item in the grid view 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Use the view properties data to set the image size.
		int cellWidth;
		int cellHeight;		
		// Cell sizes in the properties are in dp. Multiplying by density and adding 0.5 before
		// truncating rounds to pixels: 101dp at density 1.5 is 151.5, which becomes 152.
		final float scale = parent.getResources().getDisplayMetrics().density;

		if ((LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "small") || (LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "normal") || (LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "undefined"))
		{ 
			// A missing or non-integer property makes Integer.parseInt throw, and no cell is
			// built.
			cellWidth = (int) (Integer.parseInt(viewProperties.get("CellWidthiPhone")) * scale + 0.5f);
			cellHeight = (int) (Integer.parseInt(viewProperties.get("CellHeightiPhone")) * scale + 0.5f);
			
		} else {
			cellWidth = (int) (Integer.parseInt(viewProperties.get("CellWidthiPad")) * scale + 0.5f);
			cellHeight = (int) (Integer.parseInt(viewProperties.get("CellHeightiPad")) * scale + 0.5f);
		}
		
		View gridView;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		gridView = inflater.inflate(R.layout.grid_item, parent, false);

		// set value into textview
		TextView textView = (TextView) gridView.findViewById(R.id.label);
		textView.setText("");
		LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		// This leaves a 2px gap under the empty label.
		textLayoutParams.setMargins(0, 0, 0, 2); // Leave very small space for button

		// Size the image view
		ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ViewGroup.LayoutParams param;
		param = imageView.getLayoutParams();
		param.width = cellWidth;
		param.height = cellHeight;

		// Load the YouTube thumbnail of the clip
		ImageLoader.getInstance().displayImage("http://img.youtube.com/vi/" + clips.get(position) + "/0.jpg", imageView);

		// Set a border around the image view
		int thickness = 1;
		// A 1px padding over a grey background shows as a 1px grey border around the thumbnail.
		imageView.setPadding(thickness, thickness, thickness, thickness);
		imageView.setBackgroundColor(Color.parseColor("#777777"));

		return gridView;
	}


	@Override
	public int getCount() {
		// The item count comes from clips, and getView indexes clips with the same position. The
		// videos array does not affect the count.
		return clips.size();
	}


	@Override
	public Object getItem(int position) {
		// Always returns null, so callers cannot get clip data through getItem.
		return null;
	}


	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

}
