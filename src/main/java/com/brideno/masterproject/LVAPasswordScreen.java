/*
 * Gates entry to LVASplashScreen behind a password read from the properties_app file. onCreate
 * skips straight to the splash screen when no Password property exists or when the
 * passwordUnlocked preference is already set. Otherwise it shows the form, and verifyPassword
 * either records the unlock in the default preferences and moves on, or shows an error dialog.
 * setPositionAndSize places the login panel a fraction of the screen height from the top.
 */
package com.brideno.masterproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVATabUtilities;

import java.util.Map;

public class LVAPasswordScreen extends Activity {

	TextView label;
	EditText textField;
	Button button;
	String labelText;
	String password;
	private double labelTopMargin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Map<String,String> mapProperties = LVATabUtilities.readPropertiesFile(this,"properties_app");

		Log.e("BRIDENO","Calling activity - " + this.getCallingActivity());

		if (mapProperties.get("Password")==null || PreferenceManager.getDefaultSharedPreferences(this).getString("passwordUnlocked", "passwordNotEntered")!="passwordNotEntered") {
			//If no password specified or if user has already unlocked password
			Intent myIntent = new Intent(this,
					LVASplashScreen.class);
			// NEW_TASK with CLEAR_TASK makes the splash screen the root of a fresh task, so Back
			// cannot return to this screen.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(myIntent);
			return;

		}


		setContentView(R.layout.activity_password_screen);

	
		
		label = (TextView) findViewById(R.id.textView1);
		textField = (EditText) findViewById(R.id.editText1);

		button = (Button) findViewById(R.id.button1);
				
		labelTopMargin = 0.33;
		labelText = "Please enter your password";

	
		password = mapProperties.get("Password");
	
		// Must run after the views, labelTopMargin and labelText are set, because it reads all of
		// them.
		setPositionAndSize();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void verifyPassword (View v) {
		
		
		String typedPassword = textField.getText().toString();
		if (typedPassword.equals(password)) {
	
			Intent myIntent = new Intent(this,
					LVASplashScreen.class);
			startActivity(myIntent);
			finish();
			
			// Saving this flag makes later launches skip the password form through the check in
			// onCreate.
			SharedPreferences.Editor userEarningsSharedEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();

			
			userEarningsSharedEdit.putString("passwordUnlocked","true");
			userEarningsSharedEdit.apply();
			
		} else {
		
			new AlertDialog.Builder(this)
			.setTitle("Sorry, wrong password")
			.setMessage("Please try again")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	// Clears the wrong entry so the user starts the next try from an empty field.
		        	textField.setText("");
		          
		        }
			 })
			 .show();
		}
	}
	
	@SuppressLint("NewApi")
	public void setPositionAndSize() {		

		int[] screenSize = LVATabUtilities.getScreenSize(this);

		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		
		LinearLayout thisLayout = (LinearLayout) findViewById(R.id.loginPanel);
		
		// The cast requires loginPanel to sit directly inside a RelativeLayout.
		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) thisLayout.getLayoutParams();

		// Example: labelTopMargin 0.33 on a screen 1920 pixels high gives 633.6, rounded to 634.
		parms.topMargin = (int) Math.round(labelTopMargin*screenHeight);
		

		
		thisLayout.setLayoutParams(parms);


		label.setTextColor(Color.parseColor("#FFFFFF"));
		
		label.setText(labelText);
	
	}	


}
