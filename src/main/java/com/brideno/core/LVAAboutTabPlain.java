/*
 * Shows an about tab as a fragment. It picks a small or large layout from the screen width in dp,
 * loads the per-tab properties file (adding default layout fractions if a marker key is missing),
 * and turns those fractions into pixel sizes for an HTML web view drawn over a rounded, bordered
 * background. It also shows an intro-video button and a row of social buttons when the properties
 * ask for them. onCreateView fills the pane fields that createDetailsPane reads, so
 * createDetailsPane must run after them. onResume and onPause share two static flags so that each
 * resume forces exactly one detach/attach rebuild.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;

import java.util.HashMap;
import java.util.Map;

public class LVAAboutTabPlain extends Fragment implements MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAButtonTouchHandlerInterface {
    /**
     * Static, so one controller is shared by every instance; it is created in onCreateView, and
     * onStop and onTouch assume that has already happened.
     */
    static MediaController controller;
    /**
     * Selects the properties file "properties_tab" + position read in onCreateView, so setPosition
     * must be called before the view is created.
     */
    private int position;
	private final String videoBackground = "";

	/**
	 * Null until the first resume; static, so the refresh state is shared by all instances of this
	 * tab.
	 */
	private static Boolean TAB_REFRESHED;
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false; 

	/**
	 * The constructor's empty map is replaced by the file contents in onCreateView.
	 */
	private Map<String, String> viewProperties;
	

	/**
	 * Multipliers applied to the web view's pixel size and margins to size the border view behind
	 * it, e.g. width 1152 × 1.05 = 1209 px.
	 */
	double outerPaneWidthPercentage;
	double outerPaneHeightPercentage;
	double outerPaneLeftPercentage;
	double outerPaneTopPercentage;
	
	/**
	 * Fractions of screen width (left margin, width) and height (top margin, height), set in
	 * onCreateView from the properties.
	 */
	double innerPaneWidth;
	double innerPaneHeight;
	double innerPaneLeftMargin;
	double innerPaneTopMargin;

    private String aboutVideo;

	public LVAAboutTabPlain(){
		viewProperties = new HashMap<String, String>();	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

    	// Index 0 is used as width and index 1 as height; width is divided by density below, so it
    	// is treated as pixels.
    	int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
	 	int width = screenSize[0];
	 	int height = screenSize[1];

		// Screens narrower than 400dp use the small layout
		RelativeLayout rootView;
		// Rounds width to dp, e.g. 720 px at density 2.0 gives 360.5, truncated to 360, which is
		// under 400 and picks the small layout.
		if ( (int)( (float)width/getResources().getDisplayMetrics().density + 0.5f) < 400) {
			rootView = (RelativeLayout) inflater.inflate( R.layout.fragment_about_plain_small, container, false);
		}
		else{
			rootView = (RelativeLayout) inflater.inflate( R.layout.fragment_about_plain_large, container, false);
		}

        this.viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab"+this.position);
        // Must run before the parsing below, since Double.parseDouble on a missing key's null
        // throws NullPointerException.
        this.addDefaultLayoutValuesIfNecessary();

		Log.e("BRIDENO", "Setting up background for LVAAboutTabPlain");
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), rootView, this.viewProperties);

		controller = new MediaController(getActivity());
		
		// Branch for size categories other than small, normal and undefined; these use the larger
		// pane multipliers and the larger-device keys.
		if (LVATabUtilities.getDeviceSizeCategory(getActivity()) != "small" &&
            LVATabUtilities.getDeviceSizeCategory(getActivity()) != "normal" &&
            LVATabUtilities.getDeviceSizeCategory(getActivity()) != "undefined"
			){
			 outerPaneWidthPercentage = 1.05;
			 outerPaneHeightPercentage = 1.1;
			 outerPaneLeftPercentage = 0.80;
			 outerPaneTopPercentage = 0.80;
			innerPaneLeftMargin = Double.parseDouble(viewProperties.get("ContentXiPad"));
			innerPaneWidth = Double.parseDouble(viewProperties.get("ContentWidthiPad"));
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				innerPaneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPad"));
				
				if(LVATabUtilities.hasAboutVideo(viewProperties) || LVATabUtilities.hasSocialMediaButtons(viewProperties)) {	
					// Takes a tenth of the screen height off the content pane to leave room for
					// the video button or social buttons.
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPad")) - 0.10;	
				}
				else{
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPad"));
				}
				
			}else{
				innerPaneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPadPortrait"));
				
				if(LVATabUtilities.hasAboutVideo(viewProperties) || LVATabUtilities.hasSocialMediaButtons(viewProperties)) {	
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPadPortrait")) - 0.1;
				}
				else{
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPadPortrait"));
				}
			}	
			
		}else{
			 outerPaneWidthPercentage = 1.03;
			 outerPaneHeightPercentage = 1.05;
			 outerPaneLeftPercentage = 0.80;
			 outerPaneTopPercentage = 0.80;
			
			innerPaneLeftMargin = Double.parseDouble(viewProperties.get("ContentXiPhone"));
			innerPaneWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhone"));
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		
				innerPaneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPhone"));

				if(LVATabUtilities.hasAboutVideo(viewProperties) || LVATabUtilities.hasSocialMediaButtons(viewProperties)) {	
					// Reserves 40 dp as a fraction of height, e.g. density 2 and height 1280 give
					// (80 + 0.5) / 1280 ≈ 0.063, so 0.85 becomes about 0.787.
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone")) - ((40f*getActivity().getResources().getDisplayMetrics().density)+0.5f) / height;
				}
				else{ 
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
				}	
				
			}else{
				innerPaneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPhonePortrait"));

				// In portrait, having both a video and social buttons reserves 80 dp; having
				// either one reserves 40 dp.
				if(LVATabUtilities.hasAboutVideo(viewProperties) && LVATabUtilities.hasSocialMediaButtons(viewProperties)) {	
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait")) - ((80f*getActivity().getResources().getDisplayMetrics().density)+0.5f) / height;
				}else if(LVATabUtilities.hasAboutVideo(viewProperties) || LVATabUtilities.hasSocialMediaButtons(viewProperties)) {	
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait")) - ((40f*getActivity().getResources().getDisplayMetrics().density)+0.5f) / height;
				}
				else{
					innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait"));
				}
			}			
			
		}
		
		ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.detailsPane);

        // The cast needs the pane's parent to be a LinearLayout; the margin is negative, e.g.
        // height 1920 gives a top margin of −96 px.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            // Negative top margin removes the empty space at the top of the about tab
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            lp.setMargins(0, (int)(-0.05 * height), 0, 0);
            layout.setLayoutParams(lp);
         }

		// Reads the inner and outer pane fields set above, so it has to come after them.
		layout.addView(createDetailsPane());

		if(LVATabUtilities.hasAboutVideo(viewProperties)) {
            Log.e("BRIDENO", "Showing play intro button");
            Button introVideoButton = (Button)rootView.findViewById(R.id.playIntroVideoButton);
            introVideoButton.setVisibility(View.VISIBLE);
            introVideoButton.setBackgroundColor(Color.TRANSPARENT);
            // Falls back to white when PlayIntroVideoTextHEX is missing or not a valid colour.
            try{
                introVideoButton.setTextColor(Color.parseColor(viewProperties.get("PlayIntroVideoTextHEX")));
            }catch(Exception e){
                introVideoButton.setTextColor(Color.parseColor("#FFFFFF"));
            }
            // If ButtonHEX cannot be parsed, the button keeps the transparent background set just
            // above.
            try {
                introVideoButton.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            introVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playAboutVideo();
                }
            });
		}

	    /* Social Media Buttons */
		if(LVATabUtilities.hasSocialMediaButtons(viewProperties)) {
            Log.e("BRIDENO", "Adding social media buttons");
			RelativeLayout socialButtonsPane = (RelativeLayout)rootView.findViewById(R.id.socialButtons);
			LinearLayout socialButtons = LVATabUtilities.socialMediaButtonLayout(getActivity(), viewProperties);
			socialButtonsPane.addView(socialButtons);
		}
	

		return rootView;
		
	}   
	
	@Override
	public void onStop(){
		super.onStop();
		// Hides the controller created in onCreateView whenever the tab stops.
		controller.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
        
         super.onActivityCreated(savedInstanceState);
         
         aboutVideo = "android.resource://" + getActivity().getApplicationContext().getPackageName() + "/raw/intro";

    }
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	       super.onConfigurationChanged(newConfig);
	       Log.e("BRIDENO", "Config Changed!");

        try{
            // Rebuilding the view runs onCreateView again, so the new orientation's layout and
            // property keys are applied.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch(Exception e){
            e.printStackTrace();
        }

	}

    public void addDefaultLayoutValuesIfNecessary(){
        // Only this one marker key is checked: when it is absent, all content keys are set here,
        // overwriting any values the file had; when it is present, none are added, and any content
        // key the file lacks stays null and makes parsing in onCreateView throw.
        if( viewProperties.get("CellWidthiPhone") == null ) {
            Log.e("BRIDENO", "Add default values!");
            viewProperties.put("SocialButtonSizeiPhone", "40");
            viewProperties.put("ContentXiPhone", "0.05");
            viewProperties.put("ContentYiPhone", "0.08");
            viewProperties.put("ContentWidthiPhone", "0.9");
            viewProperties.put("ContentHeightiPhone", "0.85");
            viewProperties.put("ContentXiPhonePortrait", "0.05");
            viewProperties.put("ContentYiPhonePortrait", "0.08");
            viewProperties.put("ContentWidthiPhonePortrait", "0.9");
            viewProperties.put("ContentHeightiPhonePortrait", "0.8");
            viewProperties.put("SocialButtonSizeiPad", "50");
            viewProperties.put("ContentXiPad", "0.05");
            viewProperties.put("ContentYiPad", "0.1");
            viewProperties.put("ContentWidthiPad", "0.9");
            viewProperties.put("ContentHeightiPad", "0.8");
            viewProperties.put("ContentXiPadPortrait", "0.1");
            viewProperties.put("ContentYiPadPortrait", "0.1");
            viewProperties.put("ContentWidthiPadPortrait", "0.8");
            viewProperties.put("ContentHeightiPadPortrait", "0.8");
        }
        else{
            Log.e("BRIDENO", "Not adding default values...");
        }
    }
    
    public void playAboutVideo(){

    	// Plays the video named by the AboutVideo property, passing "0" as the third argument.
    	LVATabUtilities.playVideo(getActivity(), viewProperties.get("AboutVideo"), "0");

    }	
	
	/**
	 * Builds a RelativeLayout holding the border view and then the web view; the web view is added
	 * second, so it draws on top of the border.
	 */
	public View createDetailsPane(){

		RelativeLayout detailsPane = new RelativeLayout(getActivity());
	      
	    detailsPane.setId(LVAConstants.PANE_ID);
	      
	    detailsPane.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	      
	  	int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
	 	int width = screenSize[0];
	 	int height = screenSize[1];
	 	
	 	WebView webView = new WebView(getActivity());
	 		
	 	// AboutDesc is an HTML template whose placeholder words are replaced below; if the key is
	 	// missing, the first replace call throws NullPointerException.
	 	String html_body = viewProperties.get("AboutDesc");

	 	// With a pixel width under 1000, the title size is 7% of height and the body size is 3.7%,
	 	// e.g. height 720 gives 50 and 27 (26.64 rounded), and images get width 110.
	 	if (width < 1000) {
	        	html_body = html_body.replace("htmlTitleTextSize", "" + (int)Math.round(0.07*height));
	        	html_body = html_body.replace("htmlBodyTextSize", "" + (int)Math.round(0.037*height));
                html_body = html_body.replace("imageWidth", "110");
	 	}
	 	else {
	        	html_body = html_body.replace("htmlTitleTextSize", "" + (int)Math.round(0.125*height));
	        	html_body = html_body.replace("htmlBodyTextSize", "" + (int)Math.round(0.065*height));
                html_body = html_body.replace("imageWidth", "200");
	 	}
        // Every occurrence of "black" becomes the TextHEX value, including inside longer words.
        html_body = html_body.replace("black", ""+viewProperties.get("TextHEX"));
        // Stripping this path prefix leaves bare file names, which then resolve against the
        // drawable base URL used in loadDataWithBaseURL.
        html_body = html_body.replace("/wp-content/themes/alittlevideostore/uploads/", "");
        
        int cornerIncrement;
	 	
	 	if (LVATabUtilities.getDeviceSizeCategory(getActivity()).equals("small"))
	 	{
	 		// The border stroke width is 0.5% of the shorter screen side, e.g. 1080 gives 5 px.
	 		cornerIncrement = (int)(0.005 * Math.min(width, height));
	 	}
	 	else
	 	{
	 		cornerIncrement = (int)(0.005 * Math.min(width, height));
	 	}

        // The base URL lets relative image names in the HTML load from the app's drawable
        // resources.
        webView.loadDataWithBaseURL("file:///android_res/drawable/",html_body,"text/html","UTF-8",null);

	    // Converts the fractions to pixels, e.g. 0.9 × 1280 = 1152 px wide, with a left margin of
	    // 0.05 × 1280 = 64 px.
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)Math.round(innerPaneWidth*width), (int)Math.round(innerPaneHeight*height));
	    layoutParams.leftMargin = (int)Math.round(innerPaneLeftMargin*width);
		layoutParams.topMargin = (int)Math.round(innerPaneTopMargin*height);
		webView.setLayoutParams(layoutParams);
		  
		// Only a missing AboutTabBackgroundHEX (NullPointerException) falls back to
		// ButtonContentHEX; a malformed colour string throws IllegalArgumentException, which is
		// not caught here.
		try {
		    webView.setBackgroundColor(Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")));
		} catch (NullPointerException npe) {
		    webView.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonContentHEX")));
		}
		  
	    webView.setId(LVAConstants.PANE_ID);
	    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // With no cache, the page is always rendered from the HTML string given here.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Rounded, bordered background drawn behind the web view
        TextView borderView = new TextView(getActivity());

        borderView.setId(LVAConstants.PANE_ID);

        // Wider and taller than the web view, with smaller margins, so the border shows around it,
        // e.g. a left margin of 64 × 0.8 = 51 and a width of 1209 put its right edge at 1260,
        // against 1216 for the web view.
        RelativeLayout.LayoutParams borderLayoutParams = new RelativeLayout.LayoutParams( (int)(layoutParams.width * outerPaneWidthPercentage),
                (int)(layoutParams.height * outerPaneHeightPercentage) );
        borderLayoutParams.leftMargin = (int)(layoutParams.leftMargin * outerPaneLeftPercentage);
        borderLayoutParams.topMargin = (int)(layoutParams.topMargin * outerPaneTopPercentage);
        borderView.setLayoutParams(borderLayoutParams);

        GradientDrawable gd;

        // Both gradient stops use the same colour, which gives a solid fill.
        try {
            gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{Color.parseColor(viewProperties.get("AboutTabBackgroundHEX")), Color.parseColor(viewProperties.get("AboutTabBackgroundHEX"))});
        } catch (NullPointerException npe) {

            gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{Color.parseColor(viewProperties.get("ButtonContentHEX")), Color.parseColor(viewProperties.get("ButtonContentHEX"))});
        }


        // The corner radius is a fixed 10 px; the stroke uses cornerIncrement as its width and
        // BorderHEX as its colour.
        gd.setCornerRadius(10f);
        gd.setStroke(cornerIncrement, Color.parseColor(viewProperties.get("BorderHEX")));

        borderView.setBackgroundDrawable(gd);

        detailsPane.addView(borderView);
	    
		  detailsPane.addView(webView);
		  
		  return detailsPane;
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event){

		// Toggles the controller's visibility and returns false, so the touch is not consumed and
		// still reaches other handlers.
		if(controller.getVisibility() == View.VISIBLE) {
		    controller.setVisibility(View.GONE);
		} else{
		    controller.setVisibility(View.VISIBLE);
		}
        return false;

	}

	@Override
	public void onResume(){
		super.onResume();

		try {
			// `&&` binds tighter than `||`. The first resume with TAB_REFRESHED not true sets both
			// flags and detaches and reattaches, which takes the fragment back through onPause and
			// onResume. On that second onResume, TAB_REFRESHED is true, so only the in-middle flag
			// is cleared.
			if(TAB_REFRESHED != null && TAB_REFRESHED == true || TAB_IN_MIDDLE_OF_REFRESH) {
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
			else {
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH  = true;
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();	
			}
		} catch(Exception e) {
            e.printStackTrace();
        }

	}
	
	@Override
	public void onPause(){
		super.onPause();

		// A pause caused by the refresh keeps TAB_REFRESHED true; any other pause clears it, so
		// the next resume rebuilds the view again.
		if(TAB_IN_MIDDLE_OF_REFRESH != true)
			TAB_REFRESHED = false;

	}

    public void setPosition(int position){
        this.position = position;
    }
    public int getPosition(){
        return this.position;
    }

    /**
     * Button touches are ignored on this tab.
     */
    @Override
    public void processButtonTouch(String buttonGroup){

    }

    /**
     * Finds the first width="N", multiplies it by the screen width in dp divided by 800 (never
     * below 0.5), then does the same for the first height=" value. For example, 1080 px at density
     * 3 is 360 dp, giving 0.45, raised to 0.5, so 295 becomes 147. The text must also contain a
     * numeric height=" attribute, or parseInt may throw.
     */
    public String adjustImageWidthAndHeight(String htmlText, Context context) { // Scales the first image's width and height attributes to the screen width
        //Example: width="295" height="300"
        String returnString;
        int widthStartIndex;
        int widthEndIndex;
        int widthValue;
        int newWidthValue;
        int heightStartIndex;
        int heightEndIndex;
        int heightValue;
        int newHeightValue;
        double scaleFactor;
        int screenWidth = LVATabUtilities.getScreenSize(context)[0];
        if(htmlText.indexOf("width=\"") != -1){
            widthStartIndex = htmlText.indexOf("width=\"") + 7;// 7 characters in text
            widthEndIndex = htmlText.indexOf("\"", widthStartIndex);
            widthValue = Integer.parseInt(htmlText.substring(widthStartIndex, widthEndIndex));
            scaleFactor = Math.max(screenWidth / context.getResources().getDisplayMetrics().density / 800.0, 0.5);
            newWidthValue = (int) (widthValue * scaleFactor);
            // Replaces every quoted occurrence of the old number, not just the width attribute,
            // e.g. a height="295" would also change.
            returnString = htmlText.replace("\"" + widthValue + "\"", "\"" + newWidthValue + "\"");

            heightStartIndex = htmlText.indexOf("height=\"") + 8;// 8 characters in text
            heightEndIndex = htmlText.indexOf("\"", heightStartIndex);
            heightValue = Integer.parseInt(htmlText.substring(heightStartIndex, heightEndIndex));
            newHeightValue = (int) (heightValue * scaleFactor);
            // The height is read from the original htmlText but replaced in returnString, which
            // already carries the width change.
            returnString = returnString.replace("\"" + heightValue + "\"", "\"" + newHeightValue + "\"");

            Log.e("BRIDENO","widthStartIndex - " + widthStartIndex);
            Log.e("BRIDENO","widthEndIndex - " + widthEndIndex);
            Log.e("BRIDENO","originalWidth - " + widthValue);
            Log.e("BRIDENO","screenWidth - " + screenWidth);
            Log.e("BRIDENO","scaleFactor - " + scaleFactor);
            Log.e("BRIDENO","revisedWidth - " + newWidthValue);
        }
        else{
            returnString = htmlText;
        }
        return returnString;
    }

}
