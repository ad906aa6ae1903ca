/*
 * Mutable snapshot of a download's progress: bytes downloaded and remaining, an eta value, a
 * completion flag and a refresh timestamp. It does no computation; callers set each field, and a
 * new instance starts with every number at 0 and the flag false.
 */
package com.akamai.android.sdk.model;

public class AnaFeedDownloadStatus {
	
	//variables
	private long    bytesDownloaded;
	private long    bytesRemaining;
	private long    eta;
	private boolean downloadComplete;
	private long    refreshTimeStamp;
	
	public AnaFeedDownloadStatus(){
	}

	
	//gettors and setters

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}

	public long getBytesRemaining() {
		return bytesRemaining;
	}

	public void setBytesRemaining(long bytesRemaining) {
		this.bytesRemaining = bytesRemaining;
	}

	public long getEta() {
		return eta;
	}

	public void setEta(long eta) {
		this.eta = eta;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	public long getRefreshTimeStamp() {
		return refreshTimeStamp;
	}

	public void setRefreshTimeStamp(long refreshTimeStamp) {
		this.refreshTimeStamp = refreshTimeStamp;
	}

}
