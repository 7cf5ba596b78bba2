/*
 * Holds the constants shared across the library: video state codes, ids given to views built in
 * code, button group orientations and keys for intent extras. The about tab tags its root layout
 * with FRAGMENT_CONTAINER and each overlay it adds with PANE_ID, and removeAllPanes finds the
 * container by that id and removes only the children carrying PANE_ID.
 */
package com.brideno.core;

/** 
 * This class defines constants used by the library.<br /><br />  
 */

public class LVAConstants {

	
	// Package name of the app; empty until set
	public static String PACKAGE = "";
	
	// -------------------------------------------------------------------------------------------------------
	// Video states
	// -------------------------------------------------------------------------------------------------------
	public static final int VIDEO_EMBEDDED = 1; 
	/**
	 * The state codes run from 1 to 5, each distinct, so a stored state matches exactly one
	 * constant.
	 */
	public static final int VIDEO_DOWNLOADED = 2;
	public static final int VIDEO_NEVER_DOWNLOADED = 3;
	public static final int VIDEO_DOWNLOADING = 4;
	public static final int VIDEO_NOT_EMBEDDED = 5;
	
	// -------------------------------------------------------------------------------------------------------
	// View ids
	// -------------------------------------------------------------------------------------------------------
	public static final int FRAGMENT_CONTAINER = 999991000;

	/**
	 * These ids are set on views created in code and must stay distinct from one another, or
	 * findViewById could return the wrong view.
	 */
	public static final int BACKGROUND_IMAGE = 999999984; 	
	public final static int HIGHLIGHTED_EXTRA_ITEM = 999999985;
	final static public int GRID_VIEW = 999999986;
	final static public int LIST_VIEW = 999999987;

	/**
	 * The about tab sets this id on its MediaController before anchoring it to a new VideoView.
	 */
	final static public int MEDIA_CONTROLLER = 999999988;
	final static public int PREVIEW_IMAGE = 999999989;
	final static public int CANCEL_BUTTON = 999999990;

	final static public int DOWNLOADING_LABEL = 999999992;    // Downloading X %
	final static public int PROGRESS_BAR = 999999993;
	final static public int PROGRESS_VIEW = 999999994;

	final static public int PREVIEW_INDICATOR_VIEW = 999999995;
	/**
	 * Set on the details pane, its web view and rounded backdrop, and the intro VideoView, so one
	 * removeAllPanes call clears whichever of these is showing.
	 */
	final static public int PANE_ID = 999999996;                // These are the little panes that may appear on top of the fragment container 
	public static final int BUTTON_GROUP_LINEAR_LAYOUT_ID = 999999997;	
	public static final int BUTTON_GROUP_RELATIVE_LAYOUT_ID = 999999998;
	public static final int VIDEO_VIEW_BACKGROUND_ID = 999999999;


	// -------------------------------------------------------------------------------------------------------
	// Button group orientations
	// -------------------------------------------------------------------------------------------------------
	public final static int HORIZONTAL_GROUP = 1;
	/**
	 * The about tab passes this to setGroupType for its single column of buttons.
	 */
	public final static int VERTICAL_GROUP = 2;
	

	// Machine readable string constants 
	public final static String EXTRA_TAB = "com.brideno.EXTRA_TAB";
	/**
	 * Sender and receiver of an intent must use the same key string, not just the same field name.
	 */
	public final static String EXTRA_VIDEO_TITLE = "com.brideno.EXTRA_VIDEO_TITLE";
	public final static String EXTRA_VIDEO_TITLE_LD = "com.brideno.EXTRA_VIDEO_TITLE_LD";
	public final static String EXTRA_VIDEO_TITLE_HD = "com.brideno.EXTRA_VIDEO_TITLE_HD";
	public final static String EXTRA_VIDEO_TITLE_SD = "com.brideno.EXTRA_VIDEO_TITLE_SD";
	public static final String EXTRA_PACKAGE = "com.brideno.EXTRA_PACKAGE";

	public static final String EXTRA_PRODUCT_ID = "com.brideno.EXTRA_PRODUCT_ID";

	public static final String EXTRA_CALLING_CLASS = "com.brideno.EXTRA_CALLING_CLASS";
	public static final String EXTRA_TYPE_OF_SECONDARY_SCREEN = "com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN";
	public static final String EXTRA_VIDEO_IN_TIME = "com.brideno.EXTRA_VIDEO_IN_TIME";

}
