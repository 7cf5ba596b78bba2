package com.brideno.masterproject;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVAAboutTabPlain;
import com.brideno.core.LVAAboutTabWithButtons;
import com.brideno.core.LVAButtonTouchHandlerInterface;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewTab;
import com.brideno.core.LVAExtrasTab;
import com.brideno.core.LVAListViewTab;
import com.brideno.core.LVAMusicGridTab;
import com.brideno.core.LVAMusicListTab;
import com.brideno.core.LVAPagerAdapter;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVATabWithIAPInterface;
import com.brideno.core.LVAWebViewFragment;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener, ActionBar.OnNavigationListener, LVAButtonTouchHandlerInterface{
	  /**
	   * The serialization (saved instance state) Bundle key representing the
	   * current dropdown position.
	   */
	  private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	  LVAPagerAdapter lvaPagerAdapter;
	  public static Map<String,String> appProperties = new HashMap<String,String>();
	  Fragment[] fragments;
	  ViewPager viewPager;
	  PagerTabStrip pagerTabStrip;
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  	Log.e("BRIDENO", "MainActivity onCreate()");
		    Log.e("BRIDENO", "Device size - " + LVATabUtilities.getDeviceSizeCategory(this));
		    // Passing null instead of savedInstanceState means FragmentActivity restores no
		    // earlier fragments, so the tab fragments are always rebuilt from the properties file
		    // below.
		    super.onCreate(null);
		    setContentView(R.layout.activity_main_menu);
		    // The screen stays on for as long as this activity's window is showing.
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    
		    //Set this so other parts of the app can navigate to WatchVideo
		    LVATabUtilities.WatchVideoClass = LVAWatchVideo.class;
		    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		    
		    //Read the file containing configuration information about the application
		    appProperties = LVATabUtilities.readPropertiesFile(this, "properties_app");
		    // Tabs are counted from Tab0Type upward and counting stops at the first missing key,
		    // so Tab0Type, Tab1Type and Tab3Type give two tabs.
		    int counter=0;
		    while(appProperties.get("Tab"+counter+"Type")!=null){
		    	Log.e("BRIDENO","Tab"+counter+"Type - " + appProperties.get("Tab"+counter+"Type"));
		    	counter++;
		    }
		    fragments = new Fragment[counter];
		    for(int i=0;i<counter;i++){
		    	String appType = appProperties.get("Tab"+i+"Type");
		    	Log.e("BRIDENO", "Tab"+i+"Type - "+appType);
		    	// Each tab type also accepts an alternative display name, so "About Tab" and
		    	// "AboutTabPlain" build the same fragment.
		    	if(appType.equals("AboutTabWithButtons")){
		    		fragments[i] = new LVAAboutTabWithButtons();
			        ((LVAAboutTabWithButtons)fragments[i]).setPosition(i);
		    	}else if(appType.equals("AboutTabPlain")||appType.equals("About Tab")){
		    		fragments[i] = new LVAAboutTabPlain();
			        ((LVAAboutTabPlain)fragments[i]).setPosition(i);
		    	}else if(appType.equals("GridView")||appType.equals("Thumbnail View")){
		    		fragments[i] = new LVAGridViewTab();
			        ((LVAGridViewTab)fragments[i]).setTabPosition(i);
		    	}else if(appType.equals("GridAll")||appType.equals("List View")){
		    		Log.e("BRIDENO","Creating GridAll tab");
		    		fragments[i] = new LVAGridAllTab();
			        ((LVAGridAllTab)fragments[i]).setTabPosition(i);
		    	}else if(appType.equals("GridChapters")||appType.equals("Video With Chapter List")){
		    		Log.e("BRIDENO","Creating GridChapters tab");
			        fragments[i] = new LVAGridChaptersTab();  
				    ((LVAGridChaptersTab)(fragments[i])).setTabPosition(i);
		    	}else if(appType.equals("ListTitles")){
		    		Log.e("BRIDENO","Creating ListTitles tab");
		    		fragments[i] = new LVAListViewTab();
			        ((LVAListViewTab)fragments[i]).setTabPosition(i);
		    	}else if(appType.equals("Website")){
		    		String websiteURL = "";
		    		if(appProperties.get("Website").contains("http")){
		    			websiteURL = appProperties.get("Website");
		    		}else if(!appProperties.get("Website").contains("http")){
		    			websiteURL = "http://" + appProperties.get("Website");
		    		}
		    		fragments[i] = new LVAWebViewFragment(websiteURL);
		    	}else if(appType.equals("Extras")){
		    		fragments[i] = new LVAExtrasTab();
		    	}else if(appType.equals("MusicList")){
		    		fragments[i] = new LVAMusicListTab();
		    	}else if(appType.equals("MusicGrid")){
		    		fragments[i] = new LVAMusicGridTab();
		    	}
		    }
		    
	        //Create the ViewPager so user can swipe between tabs
	    	lvaPagerAdapter = new LVAPagerAdapter(getSupportFragmentManager(), fragments);
	    	viewPager = new ViewPager(this);
	    	// A ViewPager created in code has no id, and it needs one so the adapter's fragments
	    	// can be attached to it.
	    	viewPager.setId(33833285);
	    	viewPager.setAdapter(lvaPagerAdapter);
	    	//Anytime tab changes, update the actionbar and stop the fragment that was showing
	    	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}

				// Swiping moves the action bar tab to match, so the pager and the action bar
				// always show the same index.
				@Override
				public void onPageSelected(int position) {
					//Change tab on Actionbar
					getActionBar().setSelectedNavigationItem(position);
					//Show newly selected tab
					fragments[position].onResume();
					//Explicitly pause tabs that aren't being shown
					for(int i=0;i<fragments.length;i++){
						if(i!=position){
							try{
								fragments[i].onPause();
							}catch(Exception e){	
								e.printStackTrace();
							}
						}
					}
					// This must be set before queryInventory, because the inventory listener
					// delivers its result to the fragment at this index.
					LVATabUtilities.tabBeingDisplayed = position;
					queryInventory();
					try{
						//Stop showing any preview when tabs are changed by swiping
						//Remove the preview Fragment from the activity
						Fragment previewFragment = getSupportFragmentManager().findFragmentByTag("Preview");
						if(previewFragment!=null){
							getSupportFragmentManager().beginTransaction().remove(previewFragment).commit();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
	    	};
	    	viewPager.setOnPageChangeListener(pageChangeListener);
	    	RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
	    	mainLayout.addView(viewPager);
	    	
		    // Set up the action bar to show tabs.
		    final ActionBar actionBar = getActionBar();
		    
		    //Create each of the tabs
		    for (int i = 0; i < fragments.length; i++) {
		    	TextView tabBackground = new TextView(this);
		    	
		    	// NavBarTitleColour must be a colour string that Color.parseColor accepts, or
		    	// onCreate throws here.
		    	tabBackground.setTextColor(Color.parseColor(appProperties.get("NavBarTitleColour")));
		    	tabBackground.setBackgroundDrawable(new ColorDrawable(0)); //make it transparent
		    	tabBackground.setGravity(Gravity.CENTER);
		    	// The empty-string concatenation turns a missing TabNName into the text "null"
		    	// rather than a null label.
		    	tabBackground.setText(""+appProperties.get("Tab"+i+"Name"));
		        tabBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		        
		        // Tabs are added in fragment order, so an action bar tab's position is also its
		        // pager page and its fragments index.
		        actionBar.addTab(actionBar.newTab()
	                    .setText(""+appProperties.get("Tab"+i+"Name"))
	                    .setCustomView(tabBackground)
	                    .setTabListener(this));
		    }
		    // Specify that tabs should be displayed in the action bar.
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		    
		    //Record the app version if none has been stored yet
		    checkVersionUpgrade();
		    //This lets tabs that are swiped to query the billing server
		    initializeIabHelper();
		    
		    //Show the background image that belongs to this application
		    LVATabUtilities.setUpBackground(this);
		    LVATabUtilities.setUpActionBar(this);
	  }
	  
	  /**
	   * Query the in-app Billing library to find out what products are for sale, and which ones have been purchased
	   * 
	   * Note this method asks the LVATabUtilities.inAppPurchases for information - this must be updated if any changes are 
	   * made to the products to sell inside the app
	   */
	  public void queryInventory(){
		  List<String> skuList = new ArrayList<String>();
		  for(int i=0;i<LVATabUtilities.inAppPurchases.length;i++){
			  // Product ids are lowercased before the query is made.
			  skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
		  }
		  try{
			  // This clears IabHelper's in-progress flag, so a query started while an earlier one
			  // is still running is not refused.
			  LVATabUtilities.iabHelper.flagEndAsync();
			  LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
		  }catch(Exception e){
			  e.printStackTrace();
		  }
	  }
	  /**
	   * The result goes to whichever tab is displayed when the query finishes, not when it was
	   * started. A tab that does not implement LVATabWithIAPInterface throws ClassCastException,
	   * and that exception is caught and logged.
	   */
	  IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
   	   @Override
   	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try{
				Log.e("BRIDENO","Calling gotInventoryListener for tab " + LVATabUtilities.tabBeingDisplayed);
				//Notify the current tab that the inventory query has finished
				((LVATabWithIAPInterface)fragments[LVATabUtilities.tabBeingDisplayed]).onQueryInventoryFinishedHandler(result, inventory);
			}catch(Exception e){
				e.printStackTrace();
			}
   	   }
     };
	  
	  @Override
	  public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	Log.e("BRIDENO","Saving navigation index - " + getActionBar().getSelectedNavigationIndex());
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
      }
	  
	  @Override
      public void onDestroy(){
    	  super.onDestroy();
    	  // The helper is static and shared. Clearing it to null makes the next
    	  // initializeIabHelper create a new one.
    	  if(LVATabUtilities.iabHelper != null){
    		  try{
    			  LVATabUtilities.iabHelper.dispose();
    		  }catch(IllegalArgumentException e){
    			  e.printStackTrace();
    		  }
    	  }
    	  LVATabUtilities.iabHelper = null;
	  }
	  
	   @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      return super.onCreateOptionsMenu(menu);
	  }
	  
	/**
	 * Handle presses on the menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Log.d("BRIDENO","MainActivity onOptionsItemSelected - " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}
	  
	  /**
	   * Logs the selected navigation item; the tabs themselves are shown through the ViewPager
	   */
	  @Override
	  public boolean onNavigationItemSelected(int position, long id) {
		Log.e("BRIDENO", "Showing fragment " + position);
		return true;
	  }
	
	/**
	 * When the user touches a tab in the Action Bar, display the right tab 
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.e("BRIDENO", "MainActivity onTabSelected(tab " + tab.getPosition() + ")");
		// When the given tab is selected, switch to the corresponding page in the ViewPager.
		viewPager.setCurrentItem(tab.getPosition());
		LVATabUtilities.tabBeingDisplayed = tab.getPosition();
		//Remove the preview Fragment from the activity
		try{
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("Preview")); 
		}catch(Exception e){
			e.printStackTrace();
		}
		queryInventory();
		
	}
	
	/**
	 * Not used in TabListener, but included as part of an interface that must be implemented
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("BRIDENO", "MainActivity onTabUnselected()");
		
	}
	/**
	 * Not used in TabListener, but included as part of an interface that must be implemented
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Log.d("BRIDENO", "MainActivity onTabReselected()");
	}


    /**
     * Initialize the IabHelper object
     * This allows the user to purchase items inside the app
     */
    public void initializeIabHelper(){
   	 try{
   		 // An existing helper is reused; only the first call creates one with the
   		 // GooglePlayPublicKey property.
   		 if(LVATabUtilities.iabHelper == null){
   			 LVATabUtilities.iabHelper = new IabHelper(this, LVATabUtilities.getAppProperty("GooglePlayPublicKey"));
   		 }
			LVATabUtilities.iabHelper.startSetup
		        (new IabHelper.OnIabSetupFinishedListener() {
		           @Override
		           public void onIabSetupFinished(IabResult result) {
		              if (!result.isSuccess()) {
		            	  Log.e("BRIDENO", "LVAGridChaptersTab - In-app Billing setup failed: " + result);
		              } else {
		            	  Log.e("BRIDENO", "LVAGridChaptersTab - In-app Billing is set up OK");
		            	   // onDestroy may have cleared the helper before setup finished, so it is
		            	   // checked again here.
		            	   if (LVATabUtilities.iabHelper != null){
		            		   queryInventory(); //Query Android for the chapters available to purchase and which ones were already purchased
		            	   }
		              }
		           }
		        });
		}catch(Exception e){
			Log.e("BRIDENO","Error 1 setting up iabHelper");
			e.printStackTrace();
		}
    }
	
	/**
	 * In Activities, the IabHelper handleActivityResult must be called manually.
	 * The activity's own handling only runs when the IabHelper reports the result as handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			Log.e("BRIDENO","Calling LVATabWithIAPInterface getIabHelper");
			if (LVATabUtilities.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				  super.onActivityResult(requestCode, resultCode, data);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }


	/**
	 * Passes a button touch to every tab; tabs that implement LVAButtonTouchHandlerInterface
	 * (such as LVAAboutTabWithButtons) handle it
	 */
	public void processButtonTouch(String buttonTouched){
		Log.d("BRIDENO","MainActivity buttonTouched() - " + buttonTouched);
		// Every tab is offered the touch. Tabs that do not implement
		// LVAButtonTouchHandlerInterface throw ClassCastException, which is caught so the
		// remaining tabs still get the touch.
		for(int i=0;i<fragments.length;i++){
			Log.d("BRIDENO","Calling buttonTouched() for fragment " + i);
			try{
				((LVAButtonTouchHandlerInterface)fragments[i]).processButtonTouch(buttonTouched);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Check if tab buttons were just pressed
	 * Let the displayed tab know about the button press, whether it is a GridAll, a GridChapters or a GridView tab
	 */
	public void buttonTouchHandler(View view){	
		Log.e("BRIDENO","MainActivity buttonTouchHandler()");
		// Only one of the three casts can succeed for the displayed tab. The others throw and are
		// logged as E1, E2 or E3, so two of these logs are expected on every touch.
		try{
			((LVAGridAllTab)(fragments[LVATabUtilities.tabBeingDisplayed])).handleButtonTouch(view);
		}catch(Exception e){
			Log.e("BRIDENO","E1");
			e.printStackTrace();
		}
		try{
			Log.e("BRIDENO","LVATabUtilities.tabBeingDisplayed - " + LVATabUtilities.tabBeingDisplayed);
			Log.e("BRIDENO","LVATabUtilities.subTabBeingDisplayed - " + LVATabUtilities.subTabBeingDisplayed);
			((LVAGridChaptersTab)(fragments[LVATabUtilities.tabBeingDisplayed])).handleButtonTouch(view);
		}catch(Exception e){
			Log.e("BRIDENO","E2");
			e.printStackTrace();
		}
		try{
			((LVAGridViewTab)(fragments[LVATabUtilities.tabBeingDisplayed])).handleButtonTouch(view);
		}catch(Exception e){
			Log.e("BRIDENO","E3");
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the current version code in the shared preferences if no version has been stored yet
	 */
	public void checkVersionUpgrade(){
		SharedPreferences sp = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		// A value of -1 means no version has been stored yet.
		int lastVersionRun = sp.getInt("Version", -1);
		if(lastVersionRun == -1){
			//Retrieve the current VersionCode
			int newVersion = -1;
			try {
				// If the package lookup fails, -1 is stored, and the next launch treats the
				// version as unstored again.
				newVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// commit writes synchronously, so the value is saved before onCreate continues.
			getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE).edit().putInt("Version", newVersion).commit();
		}
	}
}
