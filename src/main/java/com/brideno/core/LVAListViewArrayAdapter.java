/*
 * Builds list rows for a video array, each with a thumbnail, a name and one action icon. The icon
 * depends on the video's type string, its purchase or download state, and bonus unlock values kept
 * in default shared preferences. A tap on the icon passes the video's type and position to the
 * owning LVAListViewTab. Bonus rows that are unlocked but not yet downloaded are retyped to
 * download on the shared video object, so the click handled afterwards sees the new type. Any
 * exception during binding yields a bare inflated row.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LVAListViewArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final LVAVideo[] videos;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Receives every icon tap from this adapter's rows.
     */
    private LVAListViewTab lvaListViewTab;

    public LVAListViewArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, LVAListViewTab lvaListViewTab) {
        // The array holds only nulls and makes the item count equal videos.length; row data comes
        // from videos.
        super(context, R.layout.list_item, new String[videos.length]);
        this.context = context;
        this.videos = videos;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.lvaListViewTab = lvaListViewTab;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item, parent, false);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);

            ImageLoader.getInstance().displayImage("drawable://" + videos[position].getThumbnail(parent.getContext()), imageView);

            TextView textView = (TextView) rowView.findViewById(R.id.label);
            textView.setText(videos[position].getDisplayName());
            textView.setVisibility(View.VISIBLE);

            ImageView downloadSymbolImageView = (ImageView) rowView.findViewById(R.id.downloadSymbol);
            downloadSymbolImageView.setVisibility(View.VISIBLE);


            // Comparing against the constant means a null type falls through to the default branch
            // instead of throwing.
            if ("5star".equals(videos[position].getVideoType())) {
                // An absent preference counts as locked; any stored value other than locked counts
                // as unlocked.
                String star5Status = PreferenceManager.getDefaultSharedPreferences(parent.getContext()).getString("fiveStarBonus", "locked");

                if (!"locked".equals(star5Status)) {
                    // An unlocked bonus shows play when already downloaded and download otherwise.
                    if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(this.context)) {
                        Drawable play = parent.getResources().getDrawable(R.drawable.ic_action_play);
                        downloadSymbolImageView.setImageDrawable(play);
                    } else {
                        Drawable download = parent.getResources().getDrawable(R.drawable.ic_action_download);
                        downloadSymbolImageView.setImageDrawable(download);
                        // Changes the shared video so the listener, which reads the type at tap
                        // time, reports download instead of the bonus type; later binds of this
                        // row take the default branch.
                        videos[position].setVideoType("download");
                    }
                } else {
                    // A locked bonus shows a yellow caption naming the bonus and a bonus-specific
                    // icon instead of a download control.
                    TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
                    sublabel.setText("5 STAR REVIEW BONUS");
                    sublabel.setTextColor(Color.parseColor("#FFE500"));
                    sublabel.setVisibility(View.VISIBLE);

                    Drawable lock = parent.getResources().getDrawable(R.drawable.ic_action_important);
                    downloadSymbolImageView.setImageDrawable(lock);
                }
            }
            else if ("emailbonus".equals(videos[position].getVideoType())) {
                // Same unlock pattern as the review bonus, read from its own preference key.
                String emailSignUpStatus = PreferenceManager.getDefaultSharedPreferences(parent.getContext()).getString("emailSignUpBonus", "locked");

                if (!"locked".equals(emailSignUpStatus)) {
                    if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(this.context)) {
                        Drawable play = parent.getResources().getDrawable(R.drawable.ic_action_play);
                        downloadSymbolImageView.setImageDrawable(play);
                    } else {
                        Drawable download = parent.getResources().getDrawable(R.drawable.ic_action_download);
                        downloadSymbolImageView.setImageDrawable(download);
                        videos[position].setVideoType("download");
                    }
                } else {
                    TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
                    sublabel.setText("EMAIL SIGN-UP BONUS");
                    sublabel.setTextColor(Color.parseColor("#FFE500"));
                    sublabel.setVisibility(View.VISIBLE);

                    Drawable lock = parent.getResources().getDrawable(R.drawable.ic_action_email);
                    downloadSymbolImageView.setImageDrawable(lock);
                }
            }
            else if ("facebookbonus".equals(videos[position].getVideoType())) {
                // Same pattern again, read from its own preference key.
                String facebookStatus = PreferenceManager.getDefaultSharedPreferences(parent.getContext()).getString("facebookShareBonus", "locked");

                if (!"locked".equals(facebookStatus)) {
                    if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(this.context)) {
                        Drawable play = parent.getResources().getDrawable(R.drawable.ic_action_play);
                        downloadSymbolImageView.setImageDrawable(play);
                    } else {
                        Drawable download = parent.getResources().getDrawable(R.drawable.ic_action_download);
                        downloadSymbolImageView.setImageDrawable(download);
                        videos[position].setVideoType("download");
                    }
                } else {
                    TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
                    sublabel.setText("FACEBOOK SHARE BONUS");
                    sublabel.setTextColor(Color.parseColor("#FFE500"));
                    sublabel.setVisibility(View.VISIBLE);

                    Drawable lock = parent.getResources().getDrawable(R.drawable.ic_action_good);
                    downloadSymbolImageView.setImageDrawable(lock);
                }
            }
            else if ("iap".equals(videos[position].getVideoType())) {
                TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
                // Leading spaces indent the italic product title under the name.
                sublabel.setText("   " + LVATabUtilities.getProductTitle(videos[position].getProductId()));
                sublabel.setTypeface(null, Typeface.ITALIC);
                sublabel.setVisibility(View.VISIBLE);

                // Unpurchased shows a lock, purchased but not fully downloaded shows download (a
                // download in progress included), and only a finished download shows play.
                if (!videos[position].getPurchased()) {
                    Log.d("BRIDENO", "Showing lock");
                    Drawable lock = parent.getResources().getDrawable(R.drawable.lock_filled_50);
                    downloadSymbolImageView.setImageDrawable(lock);
                }
                else if (videos[position].isDownloaded(this.context) != LVAConstants.VIDEO_DOWNLOADED) {
                    Log.d("BRIDENO", "Showing download symbol");
                    Drawable download = parent.getResources().getDrawable(R.drawable.ic_action_download);
                    downloadSymbolImageView.setImageDrawable(download);
                }
                else {
                    Log.d("BRIDENO", "Showing play symbol");
                    Drawable play = parent.getResources().getDrawable(R.drawable.ic_action_play);
                    downloadSymbolImageView.setImageDrawable(play);
                }
            }

            else if ("lock".equals(videos[position].getVideoType()))
            {
                Drawable lock = parent.getResources().getDrawable(R.drawable.lock_filled_50);
                downloadSymbolImageView.setImageDrawable(lock);
            }
            else {
                // Both downloaded and embedded videos show play here; any other state shows
                // download.
                if (LVAConstants.VIDEO_DOWNLOADED == videos[position].isDownloaded(this.context) || LVAConstants.VIDEO_EMBEDDED == videos[position].isDownloaded(this.context))
                {
                    Drawable play = parent.getResources().getDrawable(R.drawable.ic_action_play);
                    downloadSymbolImageView.setImageDrawable(play);
                }
                else
                {
                    Drawable download = parent.getResources().getDrawable(R.drawable.ic_action_download);
                    downloadSymbolImageView.setImageDrawable(download);
                }
            }

            // A new listener is attached on every bind, and it reads the type when tapped, not
            // when bound.
            downloadSymbolImageView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lvaListViewTab.processButtonTouch(videos[position].getVideoType(), position);
                }
            });

            // The Queued text replaces any caption an earlier branch set but keeps that branch's
            // colour and typeface.
            if (videos[position].getQueued())
            {
                TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
                sublabel.setText("Queued");
                sublabel.setVisibility(View.VISIBLE);
            }

            return rowView;
        } catch (Exception e) {
            // Any failure, such as a missing view or drawable, returns a plain list_item row with
            // layout defaults and no click listener.
            e.printStackTrace();
            // Fall back to an empty row
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item, parent, false);
            return rowView;
        }
    }


}
