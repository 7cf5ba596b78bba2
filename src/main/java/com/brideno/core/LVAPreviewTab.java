/*
 * Shows one video's name, thumbnail and HTML description, with two actions whose meaning depends
 * on whether the video is owned. Before onCreateView runs, the caller must set videoToPlay, the
 * tab position, the index and the static videosTabInterface. When the video is not owned, the
 * thumbnail plays the free preview and the button starts a purchase. When it is owned, they play
 * or download through videosTabInterface, after copying the index into
 * LVATabUtilities.indexOfVideoToPlay. On creation the fragment starts a store inventory query
 * through the shared LVATabUtilities.iabHelper. The inventory result and the purchase result can
 * only set the video as purchased, and both refresh the labels through updateViews.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.BurningHeartYoga.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LVAGridViewTab's "Preview" mode: the chosen video over the grid (tag "Preview", back stack
 * "Videos") with its free preview and purchase; once owned, play and download go through the
 * grid tab.
 */
public class LVAPreviewTab extends Fragment implements LVATabWithIAPInterface {

	/**
	 * Static, so one handler serves every preview; the clicks and updateViews call it, so it must
	 * be set first.
	 */
	public static LVAVideosTabInterface videosTabInterface;
	public LVAVideo videoToPlay;
	/**
	 * Chooses the properties file: 2 reads "properties_tab2".
	 */
	private int tabPosition;
	/**
	 * Passed to videosTabInterface and copied into the shared play index, so the grid tab acts on
	 * this video.
	 */
	private int indexOfVideoToShow;
	Map<String, String> viewProperties;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// readRawLines throws when no properties file exists for this tab position.
		viewProperties = LVATabUtilities.readPropertiesFile(getActivity(),
				"properties_tab" + tabPosition);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_preview_small,
				container, false);
		// The preview lies over the grid, so it takes the touches meant for it
		view.setClickable(true);
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), view, viewProperties);
		((TextView) view.findViewById(R.id.mainLabel)).setText(videoToPlay.getDisplayName());
		ImageLoader.getInstance().displayImage("drawable://" + videoToPlay.getThumbnail(getActivity()),
				(ImageView) view.findViewById(R.id.thumbnail));
		// "blank" is the value readVideoVariables gives a missing description, so the layout's own
		// text stays.
		if (!"blank".equals(videoToPlay.getDescription())) {
			((TextView) view.findViewById(R.id.description)).setText(Html
					.fromHtml(videoToPlay.getDescription()));
		}
		view.findViewById(R.id.thumbnailRelativeLayout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Ownership is checked again at tap time, because a purchase or inventory
						// result may have arrived since the view was built.
						if (owned()) {
							LVATabUtilities.indexOfVideoToPlay = indexOfVideoToShow;
							if (videosTabInterface.isVideoDownloaded(indexOfVideoToShow) == LVAConstants.VIDEO_DOWNLOADED) {
								videosTabInterface.playVideoFromFile();
							} else {
								videosTabInterface.streamVideo();
							}
						} else {
							// The preview always starts from the beginning, at time "0".
							LVATabUtilities.playVideo(getActivity(), videoToPlay.getPreviewVideo(), "0");
						}
					}
				});
		view.findViewById(R.id.purchaseButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (owned()) {
					LVATabUtilities.indexOfVideoToPlay = indexOfVideoToShow;
					videosTabInterface.downloadVideo();
				} else {
					// Clears the helper's in-progress flag, so the purchase flow is not refused
					// while an earlier call, such as the inventory query, is still marked as
					// running.
					LVATabUtilities.iabHelper.flagEndAsync();
					// The product id is lower-cased, the same form that queryInventory sends to
					// the store.
					LVATabUtilities.iabHelper.launchPurchaseFlow(getActivity(), videoToPlay
							.getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
				}
			}
		});
		queryInventory();
		updateViews(view);
		return view;
	}

	/**
	 * Owned: purchased (the video, its product or its parent bundle), sold without a product id,
	 * or free (the product ids "free" and "freewithdownload").
	 */
	Boolean owned() {
		// The cheap checks come first. matches needs the whole id, so "free" counts as owned and
		// "Free" does not. A parent id that names no product in the iap file never counts as
		// purchased.
		return videoToPlay.getPurchased() || videoToPlay.getProductId().matches("blank|free|freewithdownload")
				|| LVATabUtilities.isIAPPurchased(videoToPlay.getProductId())
				|| LVATabUtilities.isIAPPurchased(videoToPlay.getParentProductId());
	}

	void updateViews(View view) {
		// Computed once, so the label, the button text and the visibility all agree.
		Boolean owned = owned();
		((TextView) view.findViewById(R.id.previewLabel)).setText(owned ? "Play" : "Play preview");
		Button purchaseButton = (Button) view.findViewById(R.id.purchaseButton);
		purchaseButton.setText(owned ? "Download" : "Purchase");
		// A video already on the device needs no download button
		purchaseButton.setVisibility(owned
				&& videosTabInterface.isVideoDownloaded(indexOfVideoToShow) == LVAConstants.VIDEO_DOWNLOADED ? View.GONE
				: View.VISIBLE);
	}

	public void setTabPosition(int tabPosition) {
		this.tabPosition = tabPosition;
	}

	public void setIndexOfVideoToShow(int indexOfVideoToShow) {
		this.indexOfVideoToShow = indexOfVideoToShow;
	}

	// -------------------------------------------------------------------------------
	// IN APP PURCHASE METHODS
	// -------------------------------------------------------------------------------

	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// A failed or cancelled purchase is only logged, and no state changes.
				Log.e("BRIDENO", "Failure response " + result.getResponse()
						+ " with message - " + result.getMessage());
				return;
			}
			// Stores the SKU in preferences, so the purchase still counts after a restart, before
			// the labels are refreshed.
			LVATabUtilities.recordPurchasedProduct(getActivity(), purchase.getSku());
			videoToPlay.setPurchased(true);
			updateViews(getView());
			new AlertDialog.Builder(getActivity()).setTitle("Purchase successful!")
					.setPositiveButton("OK", null).show();
		}
	};

	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			onQueryInventoryFinishedHandler(result, inventory);
		}
	};

	public void queryInventory() {
		Log.e("BRIDENO", "LVAPreviewTab queryInventory");
		// Holds every product from the iap file, lower-cased; when that list is empty, the store
		// is asked about none.
		List<String> skuList = new ArrayList<String>();
		for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++) {
			skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
		}
		try {
			LVATabUtilities.iabHelper.flagEndAsync();
			// true asks for product details as well as purchases. An exception, for example from a
			// helper that is not set up, is only printed.
			LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			Log.d("BRIDENO", "Failed to query inventory: " + result);
			return;
		}
		// Both ids are lower-cased to match the query. A hit only ever sets purchased to true,
		// never back to false.
		if (inventory.getPurchase(videoToPlay.getProductId().toLowerCase()) != null
				|| inventory.getPurchase(videoToPlay.getParentProductId().toLowerCase()) != null) {
			videoToPlay.setPurchased(true);
		}
		// The view is gone once the preview has been closed
		try {
			updateViews(getView());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
