package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.BurningHeartYoga.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

	/** 
	 * The purpose of this class is to show a short explanation of the videos and to enable a user to get an introductory video.  There are 3 buttons shown - Introductory Video, About, and Delete:<br />
	 * -- The 'Introductory Video' button plays an introductory video<br />
	 * -- The 'About' button shows the information shown in the initial view<br />
	 * -- The 'Delete' button will cause any videos downloaded within the app to be deleted<br /><br />   
	 * The buttons are arranged vertically.<br /><br />
	 * Much of the styling data is loaded at run time from a configuration file which can be edited.<br /><br />
	 */

	public class LVAAboutTabWithButtons extends Fragment implements
	MediaPlayer.OnPreparedListener, View.OnTouchListener, LVAButtonTouchHandlerInterface {

		// Constants
		private int indexOfVideoToPlay = 0;
		private final String videoBackground = "";
		static public String tabDataFile; 
		static public String propertiesFile;
		
		// Instance variables 
		private Map<String, String> viewProperties;
		private LVAVideo[] videos;

		double innerPaneLeftMargin;
		double innerPaneTopMargin;						
		double innerPaneWidth;						
		double innerPaneHeight;                        
		
		double outerPaneLeftPercentage;
		double outerPaneTopPercentage;						
		double outerPaneWidthPercentage;						
		double outerPaneHeightPercentage;                        
		
		private LVAButtonGroup [] buttonGroups;                // There is just 1 button group on every device type 
		private int position;

		// Videos 
		private String aboutVideo;
		
		/** The MediaController widget provides user controls to stop/start and seek in media content. */
    	static MediaController controller; 

    	/** Loads the layout used by the Fragment. */
		public LVAAboutTabWithButtons (){
			super();

			viewProperties = new HashMap<String, String>();

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			RelativeLayout myLayout = new RelativeLayout(getActivity());
			myLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
			myLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			
			// Get screen dimensions
			int[] size = LVAButtonGroup.getScreenSize(getActivity());
			int screenWidth = size[0];
			int screenHeight = size[1];
			
			// Create MediaController and an empty surfaceView 
			controller = new MediaController(getActivity()); 
			SurfaceView surfaceView = new SurfaceView(getActivity());
			// Sized 0×0, so it takes no room in the layout.
			surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			myLayout.addView(surfaceView);
					
		  	// Get data from tab data file and other similar files 
	  		viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab"+position);
	  		// This always reads "tab1data", whatever the position; the Delete button builds its
	  		// file names from these videos.
	  		videos = LVATabUtilities.readVideoVariables(getActivity(), "tab1data");  // Used for deleting videos 
			
	  		setUpActionBar();
	  		
	  		// Not all of these vary by device type, but those that do not are initialized here  
			outerPaneWidthPercentage = 1.07;
			outerPaneHeightPercentage = 1.09;
			outerPaneLeftPercentage = 0.85;
			outerPaneTopPercentage = 0.85;
			
			// Parameters for iPhone
			if ( LVATabUtilities.getDeviceSizeCategory(getActivity()) == "small" || LVATabUtilities.getDeviceSizeCategory(getActivity()) == "normal" ||  LVATabUtilities.getDeviceSizeCategory(getActivity()) == "undefined") { 
				// These are fractions of screen width or height. A missing key makes
				// Double.parseDouble throw NullPointerException, and the view is not created.
				innerPaneLeftMargin = Double.parseDouble(viewProperties.get("ContentXiPhone"));
				innerPaneTopMargin = Double.parseDouble(viewProperties.get("ContentYiPhone"));						
				innerPaneWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhone"));						
				innerPaneHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
				
			// Parameters for iPad
			} else {  
				// Larger devices use these fixed fractions and ignore the Content*iPhone
				// properties.
				innerPaneLeftMargin = 0.075;
				innerPaneTopMargin = 0.2;						
				innerPaneWidth = 0.5;						
				innerPaneHeight = 0.65;
			}
			
			// This must run after the inner pane values are set, because createDetailsPane reads
			// them.
			View detailsPane = createDetailsPane();
			myLayout.addView(detailsPane);

			// Button labels are stored as a comma-separated list
			String [] aboutButtons = viewProperties.get("AboutButtons").split("\\,");
			
			// Parameters for iPhone
			if (LVATabUtilities.getDeviceSizeCategory(getActivity()) == "small" || LVATabUtilities.getDeviceSizeCategory(getActivity()) == "normal" || LVATabUtilities.getDeviceSizeCategory(getActivity()) == "undefined") {  
		  		// Exactly one group is created; onActivityCreated uses buttonGroups[0] without
		  		// checking. There is one button per comma-separated label.
		  		buttonGroups = new LVAButtonGroup[1];
		  		buttonGroups[0] = new LVAButtonGroup(getActivity());
		  		buttonGroups[0].setId(0);
		  		buttonGroups[0].setGroupType(LVAConstants.VERTICAL_GROUP);
		  		buttonGroups[0].setNumberOfButtons(aboutButtons.length);
		  		buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
		  		buttonGroups[0].setButtonTextColor(Color.parseColor(viewProperties.get("ButtonHEX")));
		  		buttonGroups[0].setButtonText(aboutButtons);
		  		// This is 0.3% of screen width, e.g. 3px on a 1080px-wide screen.
		  		buttonGroups[0].setPadding((int) (0.003*screenWidth));
		  		buttonGroups[0].setLeftMargin(0.64);
		  		buttonGroups[0].setTopMargin(0.30);
		  		buttonGroups[0].setButtonWidth(0.3);
		  		buttonGroups[0].setButtonHeight(0.12);
		  		buttonGroups[0].setButtonTextSize(0.05);
		  		buttonGroups[0].setUpButtonGroup(myLayout);
	  													                	
		  	// Parameters for iPad 
			} else {
		  		buttonGroups = new LVAButtonGroup[1];
		  		buttonGroups[0] = new LVAButtonGroup(getActivity());
		  		buttonGroups[0].setId(0);
		  		buttonGroups[0].setGroupType(LVAConstants.VERTICAL_GROUP);
		  		buttonGroups[0].setNumberOfButtons(aboutButtons.length);
		  		buttonGroups[0].setButtonColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
		  		buttonGroups[0].setButtonTextColor(Color.parseColor(viewProperties.get("ButtonHEX")));
		  		buttonGroups[0].setButtonText(aboutButtons);
		  		buttonGroups[0].setPadding((int) (0.003*screenWidth));
		  		buttonGroups[0].setLeftMargin(0.675);  // Make sure that all buttons end up in approximately the same place
		  		buttonGroups[0].setTopMargin(0.405);
		  		buttonGroups[0].setButtonWidth(0.20);
		  		buttonGroups[0].setButtonHeight(0.09);
		  		buttonGroups[0].setButtonTextSize(0.03);
		  		buttonGroups[0].setUpButtonGroup(myLayout);
			}

			return myLayout;
		}

		/**
		 * Hides the media controller and removes the panes currently shown on top of the fragment container.  
		 */
		public void removeAllPanes() {
			// controller is static and stays null until the first onCreateView. Each step catches
			// its own exception so that a failure hiding the controller does not stop the panes
			// being removed.
			try {
				controller.setVisibility(View.GONE); 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		    // Try to find all of the other subViews and remove them
			try {
				RelativeLayout myLayout;
				myLayout = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER); 
			  	  // Walking backwards keeps the indexes still to be checked valid after
			  	  // removeViewAt shifts later children down. Only direct children tagged PANE_ID
			  	  // are removed.
			  	  for(int i=myLayout.getChildCount()-1;i>=0;i--)
			  	    {                                 
			  	          if (myLayout.getChildAt(i).getId() == LVAConstants.PANE_ID) {
			  	          	myLayout.removeViewAt(i);
			  	          }
			  	    }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onStop(){
			super.onStop();
			controller.setVisibility(View.GONE); 
		}
		
		// Called before onActivityCreated().  
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		// Called after onCreateView()
		@Override
		public void onActivityCreated(Bundle savedInstanceBundle) {
			super.onActivityCreated(savedInstanceBundle);			
	  		buttonGroups[0].setExtraPackage(getActivity().getApplicationContext().getPackageName());

			// -------------------------------------------
			// Setup videos  
			// -------------------------------------------
			aboutVideo = "android.resource://" + getActivity().getApplicationContext().getPackageName() + "/raw/" + viewProperties.get("AboutVideo").split("\\.")[0]; 

		}

	  	/**
	  	 * Called to play "the intro video".  Assumes the name of the video is in the property aboutVideo.<br /><br />
	  	 */  
	  	public void playAboutVideo() 
	  	{	
	  		if (aboutVideo != "") {

	  			RelativeLayout myLayout = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);
	  			
	  			int[] size = LVAButtonGroup.getScreenSize(getActivity());
	  			int screenWidth = size[0];
	  			int screenHeight = size[1];

	  			// The video takes the bordered box's size and position, not the inner pane's, so
	  			// it covers the whole details box it replaces.
	  			RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(
	  					(int) Math.round(outerPaneWidthPercentage*innerPaneWidth*screenWidth), (int) Math.round(outerPaneHeightPercentage*innerPaneHeight*screenHeight));
	  			
	  			myParams.leftMargin = (int) Math.round(outerPaneLeftPercentage*innerPaneLeftMargin*screenWidth);
	  			myParams.topMargin = (int) Math.round(outerPaneTopPercentage*innerPaneTopMargin*screenHeight);

	  			VideoView vidView = new VideoView(getActivity());
	  			vidView.setId(LVAConstants.PANE_ID);
	  			vidView.setLayoutParams(myParams);
	  			vidView.setVideoURI(Uri.parse(aboutVideo));
	  			
	  			controller.setId(LVAConstants.MEDIA_CONTROLLER);
	  			controller.setAnchorView(vidView);
	  			controller.setMediaPlayer(vidView);
	  			int leftPadding = myParams.leftMargin;
	  			// This padding pushes the controller bar inside the video's box. With a 1000px
	  			// screen, a 64px left margin and a 535px width, the right padding is 401px.
	  			int rightPadding = size[0] - myParams.width - myParams.leftMargin;
	  			int bottomPadding = size[1] - myParams.topMargin - myParams.height;
	  			int topPadding = 0;

	  			
	  			controller.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
	  			vidView.setMediaController(controller);
	  			
	  			controller.setVisibility(View.GONE);        // Makes the MediaController invisible by default, until the user touches the screen (relies on event handler onTouch) 
	  			
	  			myLayout.addView(vidView);			// Add to pane
	  			// onPrepared is empty, so setting the listener after start() changes nothing here.
	  			vidView.start();
	  			vidView.setOnPreparedListener(this);   // Notified when the video is prepared
	  			vidView.setOnTouchListener(this);      // Allows MediaController to be shown by touching anywhere 
	  		}
	  	}

	  	/**
	  	 * Called to display "the about pane".  Assumes the HTML property is in the property aboutDesc.<br /><br />
	  	 */  
		public void showDetailsPane() {
			RelativeLayout myLayout = (RelativeLayout) getView().findViewById(LVAConstants.FRAGMENT_CONTAINER);
			View detailsPane = createDetailsPane();
			myLayout.addView(detailsPane);						
		}	  
		
		/**
		 * Creates the details pane that is located in the main view when the "About" button is touched. <br /><br />  
		 *  			      
		 * @return                          The "about details" pane.<br /><br />
		 */
		public View createDetailsPane() {
			RelativeLayout myLayout = new RelativeLayout(getActivity());
			myLayout.setId(LVAConstants.PANE_ID);
			myLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			
			// Get screen dimensions
			int[] size = LVAButtonGroup.getScreenSize(getActivity());
			int screenWidth = size[0];
			int screenHeight = size[1];
			
			WebView webView = new WebView(getActivity());
			String htmlString = viewProperties.get("AboutDesc");
			// The AboutDesc HTML holds the placeholder words htmlTitleTextSize and
			// htmlBodyTextSize, which are replaced with pixel sizes from screen height. On an
			// 800px-high screen less than 1000px wide, the title is 56 and the body 30 (29.6
			// rounded).
			if (screenWidth < 1000) {
				htmlString = htmlString.replace("htmlTitleTextSize", "" + (int) Math.round(0.07*screenHeight));
				htmlString = htmlString.replace("htmlBodyTextSize", "" + (int) Math.round(0.037*screenHeight));
			}
			else {
				htmlString = htmlString.replace("htmlTitleTextSize", "" + (int) Math.round(0.125*screenHeight));
				htmlString = htmlString.replace("htmlBodyTextSize", "" + (int) Math.round(0.065*screenHeight));								
			}
			
			// With this base URL, the HTML can refer to drawable resources by relative name.
			webView.loadDataWithBaseURL("file:///android_res/drawable/", htmlString , "text/html", "UTF-8", null);
			
			RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(
					(int) Math.round(innerPaneWidth*screenWidth), (int) Math.round(innerPaneHeight*screenHeight));
			myParams.leftMargin = (int) Math.round(innerPaneLeftMargin*screenWidth);
			myParams.topMargin = (int) Math.round(innerPaneTopMargin*screenHeight);
			webView.setLayoutParams(myParams);
			
    		webView.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonContentHEX")));
    		
			webView.setId(LVAConstants.PANE_ID);
			
			// Set background drawable of rounded square behind the web view (content colour with a border)
			TextView myTextView = new TextView(getActivity());
			// The wrapper, the border view and the web view all carry PANE_ID; removeAllPanes
			// removes the wrapper, which is the direct child of the fragment container.
			myTextView.setId(LVAConstants.PANE_ID);
			// The box size is truncated with a cast, while the inner pane size is rounded, so the
			// two can differ by a pixel.
			final RelativeLayout.LayoutParams roundedSquareParams = new RelativeLayout.LayoutParams(
				(int) (myParams.width*outerPaneWidthPercentage), (int) (myParams.height*outerPaneHeightPercentage));
			roundedSquareParams.leftMargin = (int) (myParams.leftMargin*outerPaneLeftPercentage);
			roundedSquareParams.topMargin = (int) (myParams.topMargin*outerPaneTopPercentage);
	        myTextView.setLayoutParams(roundedSquareParams);	  			
			// Two equal colours give a solid fill. The gradient is used only to get rounded
			// corners and a stroke.
			GradientDrawable gd=new GradientDrawable(
		 			  GradientDrawable.Orientation.BOTTOM_TOP,
		 			  new int[] {Color.parseColor(viewProperties.get("ButtonContentHEX")), 
		 			             Color.parseColor(viewProperties.get("ButtonContentHEX"))}); 
			
			gd.setCornerRadius(10);
			// The border is 0.25% of screen width, e.g. 2px at 1080px (2.7 truncated).
			gd.setStroke((int) (0.0025*screenWidth), Color.parseColor(viewProperties.get("BorderHEX")));
			myTextView.setBackgroundDrawable(gd);	  
					
			
			// Adding order sets stacking: the web view, added last, draws over the bordered box.
			myLayout.addView(myTextView);
			myLayout.addView(webView);			// Add to pane
			
			return myLayout;
		}
		

	  	public void setUpActionBar() {
	  		getActivity().getActionBar().setTitle(LVATabUtilities.getAppProperty("NavBarTitle"));
	  		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"))));
			getActivity().getActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
			getActivity().getActionBar().setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
	  	}
	  	   
	  	// Misc methods
	  	public void setUpBackground() 
	  	{
	  		ImageView image = null;

	  		if (viewProperties.get("BackgroundImage") != "") 
	  		{
	  			image = (ImageView) getView().findViewById(R.id.backgroundImage);
	  			image.setImageResource(getActivity().getResources().getIdentifier(viewProperties.get("BackgroundImage"), "drawable", getActivity().getPackageName()));
	  		}
	  		if ((viewProperties != null) && (viewProperties.get("BackgroundColourHEX") != null)) {
	  			RelativeLayout rb = (RelativeLayout) getView().findViewById(R.id.mainLayout);
	  			rb.setBackgroundColor(Color.parseColor(viewProperties.get("BackgroundColourHEX")));
	  		}
	  	}

		// Implement OnPreparedListener 
		public void onPrepared(MediaPlayer mp) {		
		}

		// Implement OnTouchListener 
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// This toggles the controller on each touch. It returns false so the touch is not
			// consumed by this listener.
			if ( controller.getVisibility() == View.VISIBLE ) {
				controller.setVisibility(View.GONE);
			} else {				
				controller.setVisibility(View.VISIBLE);
			}
			return false;
		}

		public void onResume() {
			super.onResume();
		}

		/**
		 * Must be set before onCreateView, which reads it to choose the properties file.
		 */
		public void setPosition(int position) {
			this.position = position;
		}
		
		public int getPosition() {
			return position;
		}

		@Override
		public void processButtonTouch(String buttonTouched) {
			
			Log.d("BRIDENO", "LVAAboutTabSegmentedController buttonTouched() - "+buttonTouched);

			// Only the labels "Intro video", "About" and "Delete" act, matched ignoring case; any
			// other label only logs.
			if (buttonTouched.equalsIgnoreCase("Intro video"))
			{  
				removeAllPanes();
				playAboutVideo();
				
			}  else if (buttonTouched.equalsIgnoreCase("About")) {
				removeAllPanes();
				showDetailsPane();
			} else if (buttonTouched.equalsIgnoreCase("Delete")) {
				// Deleting is refused while a download runs.
				if (LVAGridViewTab.downloadInProgress()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle("Can't delete while a download is in progress!");
					alertDialogBuilder.setMessage("Please wait until your downloads have completed.");
					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						} }); 
					
					alertDialogBuilder.show();
					// show() returns at once, so this pane is added while the dialog is still
					// open.
					removeAllPanes();
					showDetailsPane();
							
				} else {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle("Are you sure?");
					alertDialogBuilder.setMessage("All videos you\'ve downloaded via this app will be deleted.");
					alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each file is deleted under the name the download writes (see
							// LVAVideo.deleteVideo). delete() returns false for a file that is
							// not there, and that result is ignored.
							for (int i=0; i < videos.length; i++) {
						  		videos[i].deleteVideo(getActivity());
					  		}
							
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							alertDialogBuilder.setTitle("All videos have been deleted!");
							alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { } }); 
							alertDialogBuilder.show();
						} }); 
					
					alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { } }); 
				
					alertDialogBuilder.show();
					
					// This runs as soon as the dialog is shown, before the user answers.
					removeAllPanes();
					showDetailsPane();
				}
			}
		}

	}
