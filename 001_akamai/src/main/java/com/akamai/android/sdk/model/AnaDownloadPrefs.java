/*
 * Holds the preferences for one download request and carries them across processes as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same eight values in the
 * same order: content id, provider, maximum duration, quality name, storage name, feed item, the
 * later flag as an int, and the availability value. The two enums travel by name() and come back
 * through valueOf. Both must therefore be non-null when writing, and an unknown name throws
 * IllegalArgumentException on reading.
 */
package com.akamai.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocVideoQualityPreference;

public class AnaDownloadPrefs implements Parcelable {
	

	private String contentId;
	private String provider;
	private VocVideoQualityPreference videoQualityPreference = VocVideoQualityPreference.MEDRES;
	private StoragePreference storagePreference = StoragePreference.PCD_DEFAULT;
	private int maxDurationToCache;
    private AnaFeedItem feedItem;
    private boolean downloadForLater;
    private long availabilityTS;


    /**
     * Leaves quality at MEDRES, storage at PCD_DEFAULT, the numbers at zero and the feed item
     * null.
     */
    public AnaDownloadPrefs(){}
    public AnaDownloadPrefs (Parcel source) {
        this.contentId = source.readString();
        this.provider =  source.readString();
        this.maxDurationToCache = source.readInt();
        this.videoQualityPreference = VocVideoQualityPreference.valueOf(source.readString());
        this.storagePreference = StoragePreference.valueOf(source.readString());
        // The feed item may be null; readParcelable uses AnaFeedItem's class loader to rebuild it.
        this.feedItem = (AnaFeedItem) source.readParcelable(AnaFeedItem.class.getClassLoader());
        // The flag is written as 1 or 0 below, and any positive value reads back as true.
        this.downloadForLater = source.readInt () > 0;
        this.availabilityTS = source.readLong();
    }

	/**
	 * @return the provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * @param provider
	 *            the provider to set
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * @return the contentId
	 */
	public String getContentId() {
		return contentId;
	}

	/**
	 * @param contentId
	 *            the contentId to set
	 */
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

    public VocVideoQualityPreference getVideoQualityPreference() {
		return videoQualityPreference;
	}

	public void setVideoQualityPreference(
			VocVideoQualityPreference videoQualityPreference) {
		this.videoQualityPreference = videoQualityPreference;
	}

	public int getMaxDurationToCache() {
		return maxDurationToCache;
	}

	public void setMaxDurationToCache(int maxToCacheInSec) {
		this.maxDurationToCache = maxToCacheInSec;

	}

	/**
	 * Maps the quality preference to a number: LOWRES gives 1, MEDRES gives 5 and HIGHRES gives
	 * 10. Any other value, including null, falls back to 5.
	 */
	public int getQualityAsInteger() {
		int quality = Integer.parseInt("5");

		if (videoQualityPreference == VocVideoQualityPreference.LOWRES) {
			quality = Integer.parseInt("1");
		} else if (videoQualityPreference == VocVideoQualityPreference.HIGHRES) {
			quality = Integer.parseInt("10");
		} else if (videoQualityPreference == VocVideoQualityPreference.MEDRES) {
			quality = Integer.parseInt("5");
		}
		return quality;
	}

	/**
	 * @return the storagePreference
	 */
	public StoragePreference getStoragePreference() {
		return storagePreference;
	}

	/**
	 * @param storagePreference
	 *            the storagePreference to set
	 */
	public void setStoragePreference(StoragePreference storagePreference) {
		this.storagePreference = storagePreference;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.contentId);
            dest.writeString(this.provider);
            dest.writeInt(this.maxDurationToCache);
            dest.writeString(this.videoQualityPreference.name());
            dest.writeString(this.storagePreference.name());
            // A null feed item is allowed here and reads back as null.
            dest.writeParcelable(this.feedItem, flags);
            dest.writeInt(this.downloadForLater?1:0);
            dest.writeLong(this.availabilityTS);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AnaDownloadPrefs createFromParcel(Parcel source) {

            return new AnaDownloadPrefs(source);
        }

        @Override
        public AnaDownloadPrefs[] newArray(int size) {
            return new AnaDownloadPrefs[size];
        }
    };

    public AnaFeedItem getFeedItem() {
        return feedItem;
    }

    public void setFeedItem(AnaFeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public boolean isDownloadForLater() {
        return downloadForLater;
    }

    public void setIsDownloadForLater(boolean downloadForLater) {
        this.downloadForLater = downloadForLater;
    }

    public long getAvailabilityTS() {
        return availabilityTS;
    }

    public void setAvailabilityTS(long availabilityTS) {
        this.availabilityTS = availabilityTS;
    }
}
