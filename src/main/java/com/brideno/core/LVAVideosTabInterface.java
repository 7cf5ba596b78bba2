package com.brideno.core;

/**
 * Implemented by the video tabs (LVAGridViewTab, LVAGridAllTab) so that the screens they open can
 * reach their videos and play or download the one at the tab's index of the video to play.
 */
public interface LVAVideosTabInterface {

	public LVAVideo getVideo(int index);

	public int videoCount();

	public int isVideoDownloaded(int index);

	public void updateFileSize(String videoFilenameUrl, int fileSize);

	public void printFileSizes();

	public void streamVideo();

	public void playVideoFromFile();

	public void downloadVideo();
}
