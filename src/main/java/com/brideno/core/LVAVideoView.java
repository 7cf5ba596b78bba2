/*
 * A VideoView whose measured size is set from outside through setDimensions instead of from the
 * layout's measure specs.
 */
package com.brideno.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class LVAVideoView extends VideoView {

	
	private int mForceHeight = 0;
	private int mForceWidth = 0;

	public LVAVideoView(Context context) {
	    super(context);
	}

	public LVAVideoView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public LVAVideoView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public void setDimensions(int w, int h) {
	    mForceHeight = h;
	    mForceWidth = w;	    
	}

	/**
	 * Until setDimensions is called the view measures 0 by 0. setDimensions does not request a
	 * layout, so a new size takes effect at the next measure pass.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.e("BRIDENO", "onMeasure");

	    // Always use the forced dimensions, ignoring the measure specs
	  setMeasuredDimension(mForceWidth, mForceHeight);
	    
	  
	}
	
	
}
