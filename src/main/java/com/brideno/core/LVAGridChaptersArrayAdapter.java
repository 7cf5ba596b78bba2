/*
 * Binds each entry of a video array to a chapter row with a text label, a flat coloured background
 * and one action icon. The row count comes from a placeholder string array of the same length,
 * while getView reads names and state straight from the video array. Colours come from the
 * viewProperties map. The icon depends on the purchased flag and on a single-full-video flag
 * computed once in the constructor. Each icon gets a tag of the form position|action that names
 * the action for that row.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;

import java.util.Map;

public class LVAGridChaptersArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final LVAVideo[] videos;
    private int screenHeight;
    private int screenWidth;
    private Boolean singleFullVideo;
    private Boolean purchased;
    Map<String, String> viewProperties;

    public LVAGridChaptersArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties, Boolean purchased) {
        // The string array holds only nulls and serves to make the adapter count equal
        // videos.length, so each position indexes straight into videos.
        super(context, R.layout.list_item_no_image, new String[videos.length]);
        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.viewProperties = viewProperties;
        this.purchased = purchased;
        this.singleFullVideo = LVATabUtilities.singleFullVideo(videos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.grid_chapters_item_no_image, parent, false);
        RelativeLayout innerRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);

        // In landscape the first row gets a 20dp top margin, which at density 2.0 is (int)(40 +
        // 0.5) = 40 px; because this is an else-if chain, a list of one video gets only this top
        // margin.
        if ((position == 0) && ( parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) innerRelativeLayout.getLayoutParams();
            params.setMargins(0, (int)((20 * parent.getResources().getDisplayMetrics().density) + 0.5f), 0, 0);
        }
        else if ((position == (videos.length -1)) && ( parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )) {
            rowView.setPadding(0, 0, 0, (int)((20 * parent.getResources().getDisplayMetrics().density) + 0.5f));
        }

        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setText(videos[position].getDisplayName());
        textView.setTextSize(16);

        // Left padding is twice 1% of the screen height: a 1920 px screen gives round(19.2) = 19,
        // so 38 px.
        int paddingY = (int)Math.round(screenHeight * 0.01);
        textView.setPadding(paddingY * 2, 2, 0, 2);

        // Any exception while parsing the configured text colour falls back to a dark grey.
        try {
            textView.setTextColor(Color.parseColor(viewProperties.get("CellTextHEX")));
        }
        catch (Exception e) {
            textView.setTextColor(Color.parseColor("#1e1e1e"));
        }

        int color = Color.parseColor(viewProperties.get("CellColourHEX"));
        // Both gradient stops use one colour, so the background is a flat fill.
        GradientDrawable roundedCornerGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {color, color});
        innerRelativeLayout.setBackgroundDrawable(roundedCornerGradientDrawable);

        ImageView downloadSymbolImageView = (ImageView) rowView.findViewById(R.id.downloadSymbol);
        downloadSymbolImageView.setVisibility(View.VISIBLE);

        // In single-full-video mode the icon is always play, and only the tag changes: play when
        // purchased, purchase otherwise.
        if (singleFullVideo)
        {
            downloadSymbolImageView.setImageResource(R.drawable.ic_action_play_no_transparency);

            if (purchased)
            {
                downloadSymbolImageView.setTag(position + "|play");
            }
            else
            {
                downloadSymbolImageView.setTag(position + "|purchase");
            }
        }
        else
        {
            if (purchased) {
                // Queried on every bind, so the icon follows the current download state each time
                // the row is redrawn.
                int isDownloaded = videos[position].isDownloaded(this.context);
                // A download in progress gets the same icon, tag and padding as one not yet
                // started; only a finished download switches to playfromfile.
                if (isDownloaded == LVAConstants.VIDEO_DOWNLOADING) {
                    downloadSymbolImageView.setImageResource(R.drawable.ic_action_download_no_transparency);
                    downloadSymbolImageView.setTag(position + "|download");
                    downloadSymbolImageView.setPadding(10, 0, 0, 0);
                } else if (isDownloaded == LVAConstants.VIDEO_DOWNLOADED)
                {
                    downloadSymbolImageView.setImageResource(R.drawable.ic_action_play_no_transparency);
                    downloadSymbolImageView.setTag(position + "|playfromfile");
                }
                else {
                    downloadSymbolImageView.setImageResource(R.drawable.ic_action_download_no_transparency);
                    downloadSymbolImageView.setTag(position + "|download");
                    downloadSymbolImageView.setPadding(10, 0, 0, 0);
                }
            }
            else
            {
                // Unpurchased rows show a play icon but carry the purchase tag.
                downloadSymbolImageView.setImageResource(R.drawable.ic_action_play_no_transparency);
                downloadSymbolImageView.setTag(position + "|purchase");
            }
        }

        downloadSymbolImageView.setColorFilter(Color.parseColor(viewProperties.get("ButtonHEX")));

        return rowView;
    }

}
