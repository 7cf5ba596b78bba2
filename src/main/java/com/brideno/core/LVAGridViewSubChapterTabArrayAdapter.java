/*
 * Supplies grid cells for a video array, with every size taken as a fraction of the screen height
 * given to the constructor rather than from configuration. Each cell shows a caption and a
 * thumbnail that is decoded on the binding thread, plus a progress overlay with a downloading
 * label.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;

public class LVAGridViewSubChapterTabArrayAdapter extends BaseAdapter {
    private final Context context;
    private final LVAVideo[] videos;
    private final int screenWidth;
    private final int screenHeight;

    public LVAGridViewSubChapterTabArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight) {
        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int textViewFontSize;
        double imageViewHeightRatio;

        // Small, normal and undefined categories get 16sp text and an image at 44% of screen
        // height; all others get 18sp and 35%.
        if (LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "small" || LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "normal" || LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "undefined" ) {
            textViewFontSize = 16;
            imageViewHeightRatio = 0.44;
        }
        else {
            textViewFontSize = 18;
            imageViewHeightRatio = 0.35;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;
        gridView = inflater.inflate(R.layout.grid_item, parent, false);
        TextView textView = (TextView) gridView.findViewById(R.id.label);
        textView.setText(videos[position].getDisplayName());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textViewFontSize);
        textView.setPadding(0, 0, 0,  60);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#FFFFFF"));

        ImageView imageView = (ImageView) gridView.findViewById(R.id.logo);
        // For a 1000 px screen in the first group the image is round(440.0) = 440 px tall.
        imageView.getLayoutParams().height = (int)Math.round(screenHeight * imageViewHeightRatio);
        imageView.setImageBitmap(
                LVATabUtilities.decodeSampledBitmapFromResource(parent.getResources(), videos[position].getThumbnail(parent.getContext()), (int)(1.5 * imageViewHeightRatio * screenHeight), (int)(1.5 * imageViewHeightRatio * screenHeight)));

        RelativeLayout progressViewLayout = (RelativeLayout) gridView.findViewById(R.id.progressViewLayout);
        // Overlay height is a flat 30% of screen height, whatever ratio the image uses.
        progressViewLayout.getLayoutParams().height = (int)Math.round(0.30 * screenHeight);
        TextView downloadingLabel = (TextView) gridView.findViewById(R.id.downloadingLabel);
        // Size is in raw pixels at 4% of screen height, which is 40 px for a 1000 px screen.
        downloadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)Math.round(screenHeight * 0.04));
        downloadingLabel.setPadding(0, 25, 0, 0);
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
