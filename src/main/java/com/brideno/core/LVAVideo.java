/*
 * Holds one video's catalogue data and works out its download state from a file in the app's
 * external files directory. Eleven core fields travel the same way through three routes:
 * writeToParcel with the Parcel constructor, writeToSharedPreferences, and
 * readVideosArrayFromSharedPreferences, which rebuilds an array from indexed preference keys. The
 * local file name is the result of getS3Filename with whitespace removed, and isDownloaded and
 * deleteVideo both build the path that way. The section header, queued and purchased flags,
 * subtitle, definition, unformatted description and Vimeo links are held in memory only, so they
 * return to their defaults after a parcel or preference round trip.
 */
package com.brideno.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class LVAVideo implements Parcelable {

	String displayName;
	String filename;
	String sectionHeader;
	int thumbnailID;
	String thumbnailName;
	/**
	 * -1 means no size is known, and isDownloaded then reports VIDEO_NEVER_DOWNLOADED without
	 * touching the disk.
	 */
	int fileSize = -1;
	String videoType;
	String unformattedDescription;
	String parentProductId;
	Boolean queued = false;
	Boolean purchased = false;
	String subtitle;
	String definition;
	String vimeoHTTPSLink;
	String vimeoMobileLink;
	String vimeoHDLink;
	String vimeoSDLink;
	Boolean displaySectionHeader = false;


	String productId;

	public LVAVideo() {
	}

	public Boolean getDisplaySectionHeader() {
		return displaySectionHeader;
	}

	public void setDisplaySectionHeader(Boolean displaySectionHeader) {
		this.displaySectionHeader = displaySectionHeader;
	}

	/**
	 * Returns the piece after the last slash, e.g. "videos/intro/Part 1.mp4" gives "Part 1.mp4".
	 * String.split drops trailing empty pieces, so "a/b/" gives "b". filename must be non-null.
	 */
	public String getS3Filename () {
		String[] splitFilename = filename.split("\\/");

		return splitFilename[splitFilename.length-1];
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	String previewVideo;

	public String getPreviewVideo() {
		return previewVideo;
	}

	public void setPreviewVideo(String previewVideo) {
		this.previewVideo = previewVideo;
	}


	String videoEntryTime;

	public String getVideoEntryTime() {
		return videoEntryTime;
	}

	public void setVideoEntryTime(String videoEntryTime) {
		this.videoEntryTime = videoEntryTime;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * When no ID has been set (0), this looks for a drawable named after the display name. The
	 * name is lowercased, and each whitespace run and each hyphen becomes an underscore, so "Sun
	 * Salutation - A" becomes thumbnail_sun_salutation___a. If no such drawable exists, the stored
	 * ID is returned, even when it is 0. displayName must be non-null whenever thumbnailID is 0.
	 */
	public int getThumbnail(Context context) {

		if (thumbnailID == 0 && context.getResources().getIdentifier(
				"thumbnail_"
						+ displayName.toLowerCase().replaceAll("\\s+", "_")
								.replaceAll("-", "_"), "drawable",
				context.getPackageName()) != 0) {

			return context.getResources().getIdentifier(
					"thumbnail_"
							+ displayName.toLowerCase().replaceAll("\\s+", "_")
									.replaceAll("-", "_"), "drawable",
					context.getPackageName());
		}

		return thumbnailID;
	}

	public void setThumbnail(int thumbnail) {
		this.thumbnailID = thumbnail;
	}

	public String getThumbnailName() {
		return thumbnailName;
	}

	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	public void setFileSize(int size) {
		this.fileSize = size;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setParentProductId(String parentProductId) {
		this.parentProductId = parentProductId;

	}

	public String getParentProductId() {
		return parentProductId;

	}

	String description;

	public void setDescription(String description) {
		this.description = description;

	}

	public String getDescription() {
		return description;

	}

	public Boolean getQueued() {
		return queued;
	}

	public void setQueued(Boolean queued) {
		this.queued = queued;
	}


	public Boolean getPurchased() {
		return purchased;
	}

	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSectionHeader() {
		return sectionHeader;
	}

	public void setSectionHeader(String sectionHeader) {
		this.sectionHeader = sectionHeader;
	}



	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getVimeoHTTPSLink() {
		return vimeoHTTPSLink;
	}

	public void setVimeoHTTPSLink(String vimeoHTTPSLink) {
		this.vimeoHTTPSLink = vimeoHTTPSLink;
	}


	public String getVimeoHDLink() {
		return vimeoHDLink;
	}

	public void setVimeoHDLink(String vimeoHDLink) {
		this.vimeoHDLink = vimeoHDLink;
	}

	public String getVimeoSDLink() {
		return vimeoSDLink;
	}

	public void setVimeoSDLink(String vimeoSDLink) {
		this.vimeoSDLink = vimeoSDLink;
	}

	public String getUnformattedDescription() {
		return unformattedDescription;
	}

	public void setUnformattedDescription(String unformattedDescription) {
		this.unformattedDescription = unformattedDescription;
	}

	public String getVimeoMobileLink() {
		return vimeoMobileLink;
	}

	public void setVimeoMobileLink(String vimeoMobileLink) {
		this.vimeoMobileLink = vimeoMobileLink;
	}


	/**
	 * Returns an LVAConstants video state, checked in this order: embedded videos are never stored
	 * on disk, a negative stored size means never downloaded, and otherwise the file on disk is
	 * compared with the stored size.
	 */
	public int isDownloaded (Context context) {

		Log.d("BRIDENO", "isDownloaded() for " + this.getS3Filename());

		//Check to see if file is downloaded

		//1. Check we have a size stored for it
		if ("embedded".equals( videoType)) {
			//Video is embedded so we don't download.
			return LVAConstants.VIDEO_EMBEDDED;
		} else if (fileSize<0) {
			//We don't have a valid file size.
			return LVAConstants.VIDEO_NEVER_DOWNLOADED;
		}

		int downloadStatus;
		try {

		// Same path as deleteVideo: the S3 file name with all whitespace removed, so "Part 1.mp4"
		// is looked for as Part1.mp4.
		File videoFile = new File(context.getExternalFilesDir(null) + "/"+ this.getS3Filename().replaceAll("\\s+",""));

		final long fileLengthAlreadySaved = videoFile.length();

		//Compare against 0.9999 of the stored size to allow a small tolerance.

		Log.e("BRIDENO", "Filename - " + context.getExternalFilesDir(null) + "/"+ this.getS3Filename().replaceAll("\\s+",""));
		Log.e("BRIDENO", "Stored file size - " + fileSize);
		Log.e("BRIDENO", "File size on disk - " + fileLengthAlreadySaved);


			// A missing file has length 0, so it counts as downloading whenever the stored size is
			// positive. Example: a stored size of 10,000,000 gives a threshold of 9,999,000, so
			// 9,999,500 bytes on disk counts as downloaded. A stored size of 0 always counts as
			// downloaded.
			if (fileLengthAlreadySaved < (0.9999*fileSize) ) {
				//Partial download
				downloadStatus = LVAConstants.VIDEO_DOWNLOADING;
			} else {
				//Full download
				downloadStatus = LVAConstants.VIDEO_DOWNLOADED;
			}
		} catch (NullPointerException e) {
			// -1 marks a NullPointerException raised while building the path or reading the file
			// length.
			downloadStatus =  -1;
		}

		return downloadStatus;
	}

	/**
	 * Removes the local copy at the same whitespace-stripped path that isDownloaded checks. The
	 * boolean result of delete is ignored, so a missing file raises no error here.
	 */
	public void deleteVideo (Context context) {


		File videoFile = new File(context.getExternalFilesDir(null) + "/"+ this.getS3Filename().replaceAll("\\s+",""));
		videoFile.delete();


	}


	/**
	 * Reads the eleven fields in exactly the order writeToParcel writes them. Any field added or
	 * moved must change in both places, or every later value is read from the wrong slot.
	 */
	private LVAVideo(Parcel in) {
		displayName = in.readString();
		filename = in.readString();
		thumbnailID = in.readInt();
		thumbnailName = in.readString();
		fileSize = in.readInt();
		productId = in.readString();
		previewVideo = in.readString();
		videoEntryTime = in.readString();
		description = in.readString();
		parentProductId = in.readString();
		videoType = in.readString();


	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(displayName);
		out.writeString(filename);
		out.writeInt(thumbnailID);
		out.writeString(thumbnailName);
		out.writeInt(fileSize);
		out.writeString(productId);
		out.writeString(previewVideo);
		out.writeString(videoEntryTime);
		out.writeString(description);
		out.writeString(parentProductId);
		out.writeString(videoType);


	}

	 public LVAVideo (String videoDisplayName, String videoFilename, int videoThumbnail) {
	 	this.displayName = videoDisplayName;
	 	this.filename = videoFilename;
	 	this.thumbnailID = videoThumbnail;


	 }

	/**
	 * Required by Parcelable so that Intents and Bundles can rebuild an LVAVideo through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<LVAVideo> CREATOR = new Parcelable.Creator<LVAVideo>() {

		@Override
		public LVAVideo createFromParcel(Parcel in) {
			return new LVAVideo(in);
		}

		@Override
		public LVAVideo[] newArray(int size) {
			return new LVAVideo[size];
		}

	};

	/**
	 * Stores the same eleven fields in the default preferences, under keys made of prefix plus
	 * field name. For readVideosArrayFromSharedPreferences to find them, prefix must be the list
	 * prefix followed by the index, e.g. "queue" + 0 giving queue0DisplayName.
	 */
	public void writeToSharedPreferences (Context thisContext, String prefix) {

		SharedPreferences downloadSharedPreferences = PreferenceManager.getDefaultSharedPreferences(thisContext);
		SharedPreferences.Editor downloadSharedEdit = downloadSharedPreferences.edit();

		downloadSharedEdit.putString(prefix+"DisplayName",displayName);
		downloadSharedEdit.putString(prefix+"Filename",filename);
		downloadSharedEdit.putInt(prefix+"Thumbnail",thumbnailID);
		downloadSharedEdit.putString(prefix+"ThumbnailName",thumbnailName);
		downloadSharedEdit.putInt(prefix+"FileSize",fileSize);
		downloadSharedEdit.putString(prefix+"ProductId",productId);
		downloadSharedEdit.putString(prefix+"PreviewVideo",previewVideo);
		downloadSharedEdit.putString(prefix+"VideoEntryTime",videoEntryTime);
		downloadSharedEdit.putString(prefix+"Description",description);
		// videoType is kept under the key suffix Embedded, and the reader restores it from that
		// same key.
		downloadSharedEdit.putString(prefix+"Embedded",videoType);
		downloadSharedEdit.putString(prefix+"ParentProductId",parentProductId);

		// apply writes to disk in the background, while the in-memory preferences show the new
		// values to readers in this process straight away.
		downloadSharedEdit.apply();

	}

	/**
	 * Counts entries by probing prefix+0, prefix+1 and so on for a DisplayName key, stopping at
	 * the first one that is absent or literally "empty". For example, entries 0, 1 and 3 give an
	 * array of length 2, because the gap at 2 ends the count.
	 */
	public static LVAVideo[] readVideosArrayFromSharedPreferences(Context currentContext, String prefix) {

		SharedPreferences thisSharedPrefs =PreferenceManager.getDefaultSharedPreferences(currentContext);

		int arrayLength = 0;

		while ("empty".equals(thisSharedPrefs.getString(prefix+arrayLength+"DisplayName", "empty"))==false) {
			arrayLength++;
		}

		LVAVideo[] returnedArray;
		try {
			returnedArray = new LVAVideo[arrayLength];

			for (int currentArrayPozition = 0; currentArrayPozition<arrayLength; currentArrayPozition++) {
				returnedArray[currentArrayPozition] = new LVAVideo();


					// Missing keys fall back to placeholder strings or -1, and a fileSize of -1
					// makes isDownloaded report never downloaded.
					returnedArray[currentArrayPozition].setDisplayName(thisSharedPrefs.getString(prefix+currentArrayPozition+"DisplayName", "noDisplayNameFound"));
					returnedArray[currentArrayPozition].setFilename(thisSharedPrefs.getString(prefix+currentArrayPozition+"Filename", "noFilenameFound"));
					returnedArray[currentArrayPozition].setThumbnail(thisSharedPrefs.getInt(prefix+currentArrayPozition+"Thumbnail", -1));
					returnedArray[currentArrayPozition].setThumbnailName(thisSharedPrefs.getString(prefix+currentArrayPozition+"ThumbnailName", "noThumbnailNameFound"));
					returnedArray[currentArrayPozition].setFileSize(thisSharedPrefs.getInt(prefix+currentArrayPozition+"FileSize",-1));
					returnedArray[currentArrayPozition].setVideoType(thisSharedPrefs.getString(prefix+currentArrayPozition+"Embedded", "noVideoTypeFound"));
					returnedArray[currentArrayPozition].setProductId(thisSharedPrefs.getString(prefix+currentArrayPozition+"ProductId", "noProductIdFound"));
					returnedArray[currentArrayPozition].setPreviewVideo(thisSharedPrefs.getString(prefix+currentArrayPozition+"PreviewVideo", "noPreviewVideoFound"));
					returnedArray[currentArrayPozition].setVideoEntryTime(thisSharedPrefs.getString(prefix+currentArrayPozition+"VideoEntryTime", "noVideoEntryTimeFound"));
					returnedArray[currentArrayPozition].setDescription(thisSharedPrefs.getString(prefix+currentArrayPozition+"Description", "noDescriptionFound"));
					returnedArray[currentArrayPozition].setParentProductId(thisSharedPrefs.getString(prefix+currentArrayPozition+"ParentProductId", "noParentProductIdFound"));


			}
		} catch (Exception e) {

			// Any exception while building the array makes the method return null instead of a
			// partial array. Callers must therefore handle null as well as the empty array
			// returned when no entries exist.
			returnedArray = null;
		}

		return returnedArray;

	}
}
