package com.brideno.masterproject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.LVATabUtilities;

import java.util.Map;

/**
 * Fades one splash image in, holds it, fades it out, then opens MainActivity.
 */
public class LVASplashScreen extends Activity {
	private int fadeInDuration ;
	private int timeBetween ;
	private int fadeOutDuration ;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Map<String,String> mapProperties = LVATabUtilities.readPropertiesFile(this,"properties_app");

		// Without a fade-in duration, the splash is skipped. Once it is present, the other two
		// duration keys must also exist as integers, or parseInt throws.
		if (mapProperties.get("SplashScreenFadeInDuration")==null) {
			Intent intent = new Intent();
	        intent.setClass(this, MainActivity.class);
	        startActivity(intent);
	        finish();
			return;
		}

		setContentView(R.layout.activity_splash_screen);

		// get the duration/length of fades and images
		fadeInDuration = Integer.parseInt(mapProperties.get("SplashScreenFadeInDuration")); // In milliseconds
		timeBetween = Integer.parseInt(mapProperties.get("SplashScreenTimeBetween")); // In milliseconds
		fadeOutDuration = Integer.parseInt(mapProperties.get("SplashScreenFadeOutDuration")); // In milliseconds
		
		Log.e("BRIDENO", "SPLASH SCREEN LOADING");
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.splashScreenLayout);
		ImageView splashScreen = new ImageView(this);
		splashScreen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		splashScreen.setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
		splashScreen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mainLayout.addView(splashScreen);
		
		int[] imagesToShow;
		
		// Small devices get "splash_screen", all others "splash_screenfull". getIdentifier returns
		// 0 if the drawable is absent.
		if (LVATabUtilities.getDeviceSizeCategory(this).equals("small")) {
			imagesToShow = new int[] {
					getResources().getIdentifier("splash_screen", "drawable", getPackageName()),
					};
		} else {
			imagesToShow = new int[] {
					getResources().getIdentifier("splash_screenfull", "drawable", getPackageName()),
					};
		}
		// The animation and the timed hand-off below run independently. MainActivity opens on the
		// timer, not when the animation ends.
		animate(splashScreen, imagesToShow, 0, false);

		
		
		// Load the main activity once the fade in, pause and fade out have elapsed
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Fires after fade in + hold + fade out. For example, 1000 + 2000 + 1000 = 4000
				// ms, which is one pass of the fade set.
				Intent intent = new Intent();
                intent.setClass(LVASplashScreen.this, MainActivity.class);
                startActivity(intent);
                finish();
			}
		}, fadeInDuration+timeBetween+fadeOutDuration);
	}
	
	/**
	 * Helper method to start the animation on the splash screen
	 */
	private void animate(final ImageView imageView, final int[] images, final int imageIndex,final boolean forever) {
		//imageView <-- The View which displays the images
		//images[] <-- Holds R references to the images to display
		//imageIndex <-- index of the first image to show in images[]
		//forever <-- If equals true then after the last image it starts all over again with the first image resulting in an infinite loop. You have been warned.
		
		imageView.setVisibility(View.INVISIBLE); // Make the ImageView invisible
		
		imageView.setImageResource(images[imageIndex]); // Set the ImageView's image
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f); // Fade image in
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(fadeInDuration);

		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); // Fade image out
		fadeOut.setInterpolator(new AccelerateInterpolator());
		// Both fades share one timeline in the set, so fade out must be offset by fade in plus
		// hold. For example, 1000 + 2000 = 3000 ms.
		fadeOut.setStartOffset(fadeInDuration + timeBetween);
		fadeOut.setDuration(fadeOutDuration);
		
		// false keeps each child's own interpolator: decelerate for fade in, accelerate for fade
		// out.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		animation.setRepeatCount(1);
		imageView.setAnimation(animation);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// With a single image and forever false, no further call is made after the first
				// image.
				if (images.length - 1 > imageIndex) {
					animate(imageView, images, imageIndex + 1,forever); //Calls itself until it gets to the end of the array
				}
				else {
					if (forever == true){
						animate(imageView, images, 0,forever);  //Calls itself to start the animation all over again in a loop if forever = true
					}
				}
			}
			
			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}
	
}
