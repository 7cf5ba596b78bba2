/*
 * Supplies grid cells for a video array, each an inflated grid_item with a thumbnail, an optional
 * caption and a progress overlay. The image size comes from width and height keys in
 * viewProperties, chosen by device size category and converted from dp to pixels. That height also
 * sizes the overlay. Thumbnails load asynchronously through the Universal Image Loader singleton,
 * which has to be initialised before the first bind.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class LVAGridViewArrayAdapter extends BaseAdapter {
    private final Context context;
    private final LVAVideo[] videos;
    private final int screenWidth;
    private final int screenHeight;
    private Map<String, String> viewProperties;

    public LVAGridViewArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties) {
        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.viewProperties = viewProperties;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int textViewFontSize;
        int imageViewWidth;
        int imageViewHeight;

        // Small, normal and undefined categories use the first pair of cell-size keys, 14sp text
        // and an optional height scale; every other category uses the second pair and 16sp.
        if (LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "small" || LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "normal" || LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "undefined" ) {
            textViewFontSize = 14;
            double imageViewScaleFactor = 1.0;

            // A missing ImageViewScaleFactor makes parseDouble throw NullPointerException, which
            // leaves the factor at 1.0.
            try {
                imageViewScaleFactor = Double.parseDouble(viewProperties.get("ImageViewScaleFactor"));
            }
            catch (NullPointerException e) { /* do nothing */}


            // Converts dp to pixels, rounding to the nearest pixel: width 100 at density 1.5 gives
            // (int)(150 + 0.5) = 150. The scale factor affects only the height, so 120 with factor
            // 0.8 gives (int)(144 + 0.5) = 144.
            imageViewWidth = (int)((Integer.parseInt(viewProperties.get("CellWidthiPhone")) * parent.getResources().getDisplayMetrics().density) + 0.5f);
            imageViewHeight = (int)(((Integer.parseInt(viewProperties.get("CellHeightiPhone")) * parent.getResources().getDisplayMetrics().density * imageViewScaleFactor)) + 0.5);
        }
        else {
            textViewFontSize = 16;
            imageViewWidth = (int)((Integer.parseInt(viewProperties.get("CellWidthiPad")) * parent.getResources().getDisplayMetrics().density) + 0.5f);
            imageViewHeight = (int)((Integer.parseInt(viewProperties.get("CellHeightiPad")) * parent.getResources().getDisplayMetrics().density) + 0.5f);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;
        gridView = inflater.inflate(R.layout.grid_item, parent, false);
        TextView textView = (TextView) gridView.findViewById(R.id.label);

        // Captions show when ShowCellLabels is absent or exactly True; any other value blanks the
        // label.
        if (viewProperties.get("ShowCellLabels") == null || viewProperties.get("ShowCellLabels").equals("True")) {
            textView.setText(videos[position].getDisplayName());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textViewFontSize);
            // A fixed 40dp caption height keeps every cell the same height whatever the name
            // length.
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (40 * parent.getResources().getDisplayMetrics().density + 0.5f));
            textView.setLayoutParams(textViewLayoutParams);
            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else {
            textView.setText("");
        }


        ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Sizes are written into the existing layout params before the image loads, so the cell
        // has its final size while the thumbnail is pending.
        imageView.getLayoutParams().width = imageViewWidth;
        imageView.getLayoutParams().height = imageViewHeight;
        ImageLoader.getInstance().displayImage("drawable://" + videos[position].getThumbnail(parent.getContext()), imageView);

        int bwPixels =  1;
        imageView.setPadding(bwPixels, bwPixels, bwPixels, bwPixels);
        imageView.setBackgroundColor(Color.TRANSPARENT);


        RelativeLayout progressViewLayout = (RelativeLayout) gridView.findViewById(R.id.progressViewLayout);
        // Overlay is 2% taller than the image: a 144 px image gives (int)146.88 = 146 px.
        progressViewLayout.getLayoutParams().height  = (int)(imageView.getLayoutParams().height * 1.02);

        TextView downloadingLabel = (TextView) gridView.findViewById(R.id.downloadingLabel);
        downloadingLabel.setPadding(0, 15, 0, 0);
        downloadingLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        downloadingLabel.setTextColor(Color.parseColor("#EEEEEE"));

        return gridView;
    }

    @Override
    public int getCount() {
        return videos.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
