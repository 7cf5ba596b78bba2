/*
 * Builds one row or column of buttons inside a RelativeLayout, with every size and margin given as
 * a fraction of the screen's pixel size. The fields are filled through the setters, and
 * setUpButtonGroup then reads them all at once, so values set after that call do not change
 * buttons already built. Each button's click casts the activity to LVAButtonTouchHandlerInterface
 * and passes that button's label, so the activity must implement that interface.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A column (or row) of buttons placed by fractions of the screen. A touch on a button hands its
 * label to the activity's processButtonTouch.
 */
public class LVAButtonGroup {

	Activity activity;
	/**
	 * Used as the group's view tag, because every group gets the same constant view id; the tag is
	 * what tells groups apart.
	 */
	int id;
	/**
	 * Any value other than HORIZONTAL_GROUP gives a vertical column.
	 */
	int groupType = LVAConstants.VERTICAL_GROUP;
	int numberOfButtons;
	int buttonColor;
	int buttonTextColor;
	/**
	 * Must hold at least numberOfButtons labels, or indexing past its end throws.
	 */
	String[] buttonText;
	int padding;                 // px between buttons
	double leftMargin;           // fractions of screen width ...
	double buttonWidth;
	/**
	 * A fraction of the screen width, not the height: 0.05 on a 720 px wide screen gives 36 px
	 * text.
	 */
	double buttonTextSize;
	double topMargin;            // ... and of screen height
	double buttonHeight;
	String extraPackage;

	public LVAButtonGroup(Activity activity) {
		this.activity = activity;
	}

	/** Returns {width, height} of the screen in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/** Adds the buttons to the layout; sizes and margins are the fractions set before. */
	public void setUpButtonGroup(RelativeLayout layout) {
		int[] size = getScreenSize(activity);
		LinearLayout group = new LinearLayout(activity);
		group.setId(LVAConstants.BUTTON_GROUP_LINEAR_LAYOUT_ID);
		group.setTag(id);
		group.setOrientation(groupType == LVAConstants.HORIZONTAL_GROUP ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams groupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// For example, 0.1 on a 1080 px wide screen gives a 108 px left margin.
		groupParams.leftMargin = (int) Math.round(leftMargin * size[0]);
		groupParams.topMargin = (int) Math.round(topMargin * size[1]);
		group.setLayoutParams(groupParams);
		for (int i = 0; i < numberOfButtons; i++) {
			// A final copy, so each listener keeps its own button's label rather than the loop's.
			final String label = buttonText[i];
			Button button = new Button(activity);
			button.setText(label);
			button.setTextColor(buttonTextColor);
			button.setBackgroundColor(buttonColor);
			// The unit is pixels because the fraction has already been scaled to screen pixels.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (buttonTextSize * size[0]));
			// Removes the default button padding, so the whole fraction-sized area is left for the
			// text.
			button.setPadding(0, 0, 0, 0);
			// For example, width 0.3 and height 0.1 on a 720x1280 screen give a 216x128 px button.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Math.round(buttonWidth * size[0]), (int) Math.round(buttonHeight * size[1]));
			// The gap goes only between buttons, not before the first one, so three buttons get
			// two gaps.
			if (i > 0) {
				if (groupType == LVAConstants.HORIZONTAL_GROUP) {
					params.leftMargin = padding;
				} else {
					params.topMargin = padding;
				}
			}
			button.setLayoutParams(params);
			// The cast happens at click time, so an activity that lacks the interface fails only
			// when a button is touched.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LVAButtonTouchHandlerInterface) activity).processButtonTouch(label);
				}
			});
			group.addView(button);
		}
		// The group is added to the layout only after all its buttons are in place.
		layout.addView(group);
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public void setNumberOfButtons(int numberOfButtons) {
		this.numberOfButtons = numberOfButtons;
	}

	public void setButtonColor(int buttonColor) {
		this.buttonColor = buttonColor;
	}

	public void setButtonTextColor(int buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	public void setButtonText(String[] buttonText) {
		this.buttonText = buttonText;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setTopMargin(double topMargin) {
		this.topMargin = topMargin;
	}

	public void setButtonWidth(double buttonWidth) {
		this.buttonWidth = buttonWidth;
	}

	public void setButtonHeight(double buttonHeight) {
		this.buttonHeight = buttonHeight;
	}

	public void setButtonTextSize(double buttonTextSize) {
		this.buttonTextSize = buttonTextSize;
	}

	public void setExtraPackage(String extraPackage) {
		this.extraPackage = extraPackage;
	}
}
