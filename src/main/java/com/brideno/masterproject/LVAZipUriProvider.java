/*
 * Content provider whose authority is the package name plus ".LVAZipUriProvider", matching
 * CONTENT_URI in LVAWatchVideo.
 */
package com.brideno.masterproject;

import android.util.Log;

public class LVAZipUriProvider extends LVAApezProvider {
	
	@Override
	public String getAuthority() {
		Log.e("BRIDENO", "LVAZipUriProvider getAuthority() - " + getContext().getPackageName() + ".LVAZipUriProvider");
		return getContext().getPackageName() + ".LVAZipUriProvider";
	}
	
}
