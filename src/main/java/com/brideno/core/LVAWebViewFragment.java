/*
 * Builds a new WebView each time the fragment's view is created and loads into it the url kept
 * since construction.
 */
package com.brideno.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The Website tab: a WebView showing the given url; links open inside it.
 */
public class LVAWebViewFragment extends Fragment {

	String url;

	public LVAWebViewFragment(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// Without a client set, the WebView hands clicked links to an outside browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return webView;
	}
}
