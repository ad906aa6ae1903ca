/*
 * Holds one media feed entry: its text, its download progress, its DRM flags and its cache policy.
 * The entry moves between three forms: a database row, an Android Parcel, and plain getters and
 * setters. The Cursor constructor reads a row by fixed column position when the cursor has exactly
 * 57 columns, and by column name otherwise. The Parcel constructor and writeToParcel must read and
 * write the same fields in the same order and types. Small answers such as the DRM type, offline
 * key status, sync state and remaining bytes are worked out from the stored integer codes on each
 * call and never cached.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;

import java.util.UUID;

/**
 * Implements Parcelable so an item can cross process or component boundaries; the CREATOR field
 * below rebuilds it through the Parcel constructor.
 */
public class AnaFeedItem implements Parcelable {

	/**
	 * String fields start as empty strings rather than null. The Cursor and Parcel constructors
	 * can still overwrite them with null when a column or parcel entry holds no value.
	 */
	private String itemId = "";
	private String provider = "";
	private String title = "";
	private String summary = "";
	private String thumbFile = "";
	private String url = "";
	private String videoFileName = "";
	private String type = "";

	private boolean resourceReady;
	private long size;
	private long timeStamp;
	private long duration;

	/**
	 * preference holds one of PREFERENCE_NONE, PREFERENCE_LIKE or PREFERENCE_DISLIKE; no code in
	 * this class checks that the value is one of them.
	 */
	private int preference;
	private int viewBookMark;
	private int viewCount;
	private long expiryDate;
	/**
	 * savedStatus takes FEED_NOT_SAVED or FEED_SAVED, and hiddenStatus below takes FEED_NOT_HIDDEN
	 * or FEED_HIDDEN.
	 */
	private int savedStatus;
	private int priority;
	private int hiddenStatus;

	private boolean useLowcostMap;
	private String lowcostMapUrl = "";
	private String lowcostMapHost = "";

	private String shareUrl = "";
	private long creationTimestamp;
	private String categories = "";
	private String adServer = "";
	private String tag = "";
	private int preferredBitrate;
    private int preferredQuality;

	private int source;
	private String metaData = "";
	private String keyServer = "";
	private String contentId = "";
	private String policyId = "";
	private String childId = "";
	private String parentId = "";
	private String respHeaders = "";
	/**
	 * scope has no default value. It stays null after the no-argument constructor, and
	 * writeToParcel calls name() on it, so it must be set before the item is parceled.
	 */
	private VocScope scope;
	private boolean persistToExpiration;
	private long refreshTimeStamp;
	private int maxAge;
	private String sourcePath = "";
	private long availabilityTS;

	/**
	 * status takes STATUS_DEFAULT, STATUS_MARKED_FOR_DOWNLOAD or STATUS_MARKED_FOR_DELETE, and is
	 * tested by isMarkedForDownload and isMarkedForDelete.
	 */
	private int status;
	private boolean downloadPaused;
	/**
	 * syncPending is an int rather than a boolean because it has three states: SYNC_DONE_METADATA,
	 * SYNC_PENDING_METADATA and SYNC_PENDING_DOWNLOAD_LATER.
	 */
	private int syncPending;
	/**
	 * Starts at -1. The Cursor constructor keeps that value only in its by-name branch, and only
	 * when the downloadState column is absent.
	 */
	private int downloadState = -1;
	private long bytesDownloaded;
	private int downloadFailureErrorCode;
	private long markForDownloadTimestamp;
	private long downloadCompletionTimestamp;
	private long accessTs;

	/**
	 * Unlike most string fields, drmFilePath has no initializer and stays null until it is set or
	 * read from a row or parcel.
	 */
	private String drmFilePath;
	private int maxDurationToCache;
	private StoragePreference storagePreference = StoragePreference.PCD_DEFAULT;
	private long downloadInitiateTimestamp;

	/**
	 * drmStatus is a packed integer code. getDrmType tests it against 2, its lowest bit and 4.
	 * getOfflineDrmKeyStatus tests it against itself shifted by 16 bits.
	 */
	private int drmStatus;


	public static final int PREFERENCE_NONE = 0;
	public static final int PREFERENCE_LIKE = 1;
	public static final int PREFERENCE_DISLIKE = -1;

	/**
	 * Eviction codes as consecutive ints from 0 to 5.
	 */
	public static final int NO_EVICTION_INFO = 0;
	public static final int SYSTEM_EVICTED = 1;
	public static final int USER_EVICTED = 2;
	public static final int SYSTEM_PURGED = 3;
	public static final int WONT_RECEIVED = 4;
	public static final int EVICTION_SAVED = 5;

	public static final int FEED_NOT_SAVED = 0;
	public static final int FEED_SAVED = 1;

	public static final int FEED_NOT_HIDDEN = 0;
	public static final int FEED_HIDDEN = 1;

	/**
	 * File extensions used as content type strings: HLS playlists, DASH manifests and MP4 files.
	 */
	public static final String CONTENT_TYPE_HLS = "m3u8";
	public static final String CONTENT_TYPE_DASH = "mpd";
	public static final String CONTENT_TYPE_MP4 = "mp4";

	/**
	 * DRM type codes returned by getDrmType. They are a separate set from the raw drmStatus
	 * values, though 2 and 4 match the drmStatus values they are derived from.
	 */
	public static final int DRM_TYPE_NONE = 0;
	public static final int DRM_TYPE_VERIMATRIX = 1;
	public static final int DRM_TYPE_ADOBE = 2;
	public static final int DRM_TYPE_OTHER = 3;
	public static final int DRM_TYPE_WIDEVINE_STREAMING_ONLY = 4;
    /**
     * Parsed once when the class loads. UUID.fromString throws if the text is not well formed, so
     * a bad edit here breaks class initialization.
     */
    public static final UUID WIDEVINE_UUID = UUID
             .fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

	public static final int STATUS_MARKED_FOR_DOWNLOAD = 1;
	public static final int STATUS_MARKED_FOR_DELETE = 2;
	public static final int STATUS_DEFAULT = 0;

	/**
	 * Values for syncPending; setSyncPending can only produce the first two.
	 */
	public static final int SYNC_DONE_METADATA = 0;
	public static final int SYNC_PENDING_METADATA = 1;
	public static final int SYNC_PENDING_DOWNLOAD_LATER = 2;

	/**
	 * Rebuilds an item from a Parcel written by writeToParcel. Each read must match the write at
	 * the same position in both type and order. A new field must go in at the same point in both
	 * methods, or every later field is read misaligned. Booleans come back from one byte each,
	 * except useLowcostMap.
	 */
	public AnaFeedItem(Parcel data) {
		this.itemId = data.readString();
		this.provider = data.readString();
		this.title = data.readString();
		this.summary = data.readString();
		this.thumbFile = data.readString();
		this.url = data.readString();
		this.videoFileName = data.readString();
		this.type = data.readString();
		this.resourceReady = data.readByte() != 0;
		this.size = data.readLong();
		this.timeStamp = data.readLong();
		this.duration = data.readLong();
		this.preference = data.readInt();
		this.viewBookMark = data.readInt();
		this.viewCount = data.readInt();
		this.expiryDate = data.readLong();
		this.savedStatus = data.readInt();
		this.priority = data.readInt();
		this.hiddenStatus = data.readInt();
		this.shareUrl = data.readString();
		this.creationTimestamp = data.readLong();
		this.categories = data.readString();
		this.adServer = data.readString();
		this.tag = data.readString();
		this.preferredBitrate = data.readInt();
		this.source = data.readInt();
		this.metaData = data.readString();
		this.status = data.readInt();
		this.drmStatus = data.readInt();
		this.keyServer = data.readString();
		this.parentId = data.readString();
		// scope and storagePreference travel as name() strings and are turned back through
		// valueOf, so the written name must be one that valueOf accepts.
		this.scope = VocScope.valueOf(data.readString());
		this.childId = data.readString();
		this.respHeaders = data.readString();
		this.policyId = data.readString();
		this.refreshTimeStamp = data.readLong();
		this.maxAge = data.readInt();
		this.persistToExpiration = data.readByte() != 0;
		this.downloadPaused = data.readByte() != 0;
		// Read as an int, not a byte, to match writeInt in writeToParcel; any nonzero value means
		// true.
		this.useLowcostMap = data.readInt() == 0 ? false : true;
		this.lowcostMapUrl = data.readString();
		this.lowcostMapHost = data.readString();
		this.contentId = data.readString();
		this.sourcePath = data.readString();
		this.syncPending = data.readInt();
		this.downloadState = data.readInt();
		this.bytesDownloaded = data.readLong();
		this.downloadFailureErrorCode = data.readInt();
		this.markForDownloadTimestamp = data.readLong();
		this.downloadCompletionTimestamp = data.readLong();
		this.accessTs = data.readLong();
		this.drmFilePath = data.readString();
		this.maxDurationToCache = data.readInt();
		this.storagePreference = StoragePreference.valueOf(data.readString());
		this.downloadInitiateTimestamp = data.readLong();
		this.preferredQuality = data.readInt();
		this.availabilityTS = data.readLong();
	}

	/**
	 * Creates an empty item. The assignments repeat the field initializers. scope and drmFilePath
	 * stay null, and every number stays zero except downloadState, which is -1.
	 */
	public AnaFeedItem() {
		this.itemId = "";
		this.provider = "";
		this.title = "";
		this.summary = "";
		this.thumbFile = "";
		this.url = "";
		this.videoFileName = "";
		this.type = "";
		this.shareUrl = "";
		this.categories = "";
		this.adServer = "";
		this.tag = "";
		this.metaData = "";
		this.contentId = "";
		this.policyId = "";
		this.keyServer = "";
		this.parentId = "";
		this.childId = "";
		this.respHeaders = "";
		this.lowcostMapUrl = "";
		this.lowcostMapHost = "";
		this.sourcePath = "";
		downloadState = -1;
		storagePreference = StoragePreference.PCD_DEFAULT;
	}

	/**
	 * Builds an item from the current row of a Cursor, which the caller must already have
	 * positioned on a row. A null cursor leaves every field at its initial value. Two layouts are
	 * accepted: a full table row read by position, or any projection read by column name, where a
	 * field whose column is missing keeps its default.
	 */
	public AnaFeedItem(Cursor dbCursor) {
		if (dbCursor != null) {
			// A full row of the feed table is read by column position
			if(dbCursor.getColumnCount() == 57) {
				// With exactly 57 columns the cursor is taken to follow the table's column order,
				// so columns 0 to 49 are read by index. Any change to that order or count must be
				// mirrored here, or values land in the wrong fields without any error.
				this.itemId = dbCursor.getString(0);
				this.provider = dbCursor.getString(1);
				this.title = dbCursor.getString(2);
				this.summary = dbCursor.getString(3);
				this.thumbFile = dbCursor.getString(4);
				this.url = dbCursor.getString(5);
				this.videoFileName = dbCursor.getString(6);
				this.type = dbCursor.getString(7);
				this.size = dbCursor.getLong(8);
				this.timeStamp = dbCursor.getLong(9);
				// Index 11 is duration and index 10, read just below, becomes resourceReady, so
				// the index order differs from the field order here. Likewise viewCount is read
				// from 14 and viewBookMark from 13.
				this.duration = dbCursor.getLong(11);

				if (dbCursor.getInt(10) == 0) {
					this.resourceReady = false;
				} else {
					this.resourceReady = true;
				}

				this.preference = dbCursor.getInt(12);
				this.viewCount = dbCursor.getInt(14);
				this.viewBookMark = dbCursor.getInt(13);
				this.expiryDate = dbCursor.getLong(15);
				this.savedStatus = dbCursor.getInt(16);
				this.priority = dbCursor.getInt(17);
				this.hiddenStatus = dbCursor.getInt(18);
				this.shareUrl = dbCursor.getString(19);
				this.creationTimestamp = dbCursor.getLong(20);
				this.categories = dbCursor.getString(21);
				this.adServer = dbCursor.getString(22);
				this.tag = dbCursor.getString(23);
				this.preferredBitrate = dbCursor.getInt(24);
				this.source = dbCursor.getInt(25);
				this.metaData = dbCursor.getString(26);
				this.status = dbCursor.getInt(27);
				this.keyServer = dbCursor.getString(28);
				this.drmStatus = dbCursor.getInt(29);
				this.parentId = dbCursor.getString(30);
				this.scope = VocScope.valueOf(dbCursor.getString(31));
				this.childId = dbCursor.getString(32);
				this.respHeaders = dbCursor.getString(33);
				this.policyId = dbCursor.getString(34);
				this.refreshTimeStamp = dbCursor.getLong(35);
				this.maxAge = dbCursor.getInt(36);
				// Any nonzero value counts as true.
				this.persistToExpiration = dbCursor.getInt(37) == 0 ? false : true;
				// In this branch only the value 1 counts as paused; the by-name branch treats any
				// nonzero value as paused.
				this.downloadPaused = dbCursor.getInt(38) == 1 ? true : false;
				this.useLowcostMap = dbCursor.getInt(40) == 0 ? false : true;
				this.lowcostMapUrl = dbCursor.getString(41);
				this.lowcostMapHost = dbCursor.getString(42);
				// contentId is read from index 39, between paused at 38 and the low-cost map
				// columns at 40 to 42.
				this.contentId = dbCursor.getString(39);
				this.sourcePath = dbCursor.getString(43);
				this.syncPending = dbCursor.getInt(44);
				this.downloadState = dbCursor.getInt(45);
				this.bytesDownloaded = dbCursor.getLong(46);
				this.downloadFailureErrorCode = dbCursor.getInt(47);
				this.markForDownloadTimestamp = dbCursor.getLong(48);
				this.downloadCompletionTimestamp = dbCursor.getLong(49);
				// Fields after index 49 are looked up by name even in the full-row branch.
				// getColumnIndex returns -1 for an absent column, so rows without these columns
				// still load and those fields keep their defaults.
				int columnIndex = -1;

				if((columnIndex = dbCursor.getColumnIndex("accessts")) != -1)
					this.accessTs = dbCursor.getLong(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("drmfile")) != -1)
					this.drmFilePath = dbCursor.getString(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("maxdurationtocache")) != -1)
					this.maxDurationToCache = dbCursor.getInt(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("storagePreference")) != -1)
					this.storagePreference = StoragePreference.valueOf(dbCursor.getString(columnIndex));

				if((columnIndex = dbCursor.getColumnIndex("downloadInitiatedTimestamp")) != -1)
					this.downloadInitiateTimestamp = dbCursor.getLong(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("preferredquality")) != -1)
					this.preferredQuality = dbCursor.getInt(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("availability_ts")) != -1)
					this.availabilityTS = dbCursor.getLong(columnIndex);

			} else {
				// By-name branch for partial projections: each field is set only when
				// getColumnIndex finds its column. For example, a projection of just _id and title
				// gives an item whose other fields all keep their initial values.
				int columnIndex = -1;
				// The item id comes from the _id column.
				if ((columnIndex = dbCursor.getColumnIndex("_id")) != -1)
					this.itemId = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("provider")) != -1)
					this.provider = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("title")) != -1)
					this.title = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("summary")) != -1)
					this.summary = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("thumbfile")) != -1)
					this.thumbFile = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("url")) != -1)
					this.url = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("videofile")) != -1)
					this.videoFileName = dbCursor.getString(columnIndex);

				// The type field is stored under the feedtype column.
				if ((columnIndex = dbCursor.getColumnIndex("feedtype")) != -1)
					this.type = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("size")) != -1)
					this.size = dbCursor.getLong(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("timestamp")) != -1)
					this.timeStamp = dbCursor.getLong(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("duration")) != -1)
					this.duration = dbCursor.getLong(columnIndex);

				// Any nonzero resourceready value means the resource is ready.
				if ((columnIndex = dbCursor.getColumnIndex("resourceready")) != -1) {
					if (dbCursor.getInt(columnIndex) == 0) {
						this.resourceReady = false;
					} else {
						this.resourceReady = true;
					}
				}

				if ((columnIndex = dbCursor.getColumnIndex("preference")) != -1)
					this.preference = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("viewcount")) != -1)
					this.viewCount = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("viewbookmark")) != -1)
					this.viewBookMark = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("expirydate")) != -1)
					this.expiryDate = dbCursor.getLong(columnIndex);

				// Column names differ from field names in places: saved fills savedStatus, hidden
				// fills hiddenStatus, tags fills tag and preferredstream fills preferredBitrate.
				if ((columnIndex = dbCursor.getColumnIndex("saved")) != -1)
					this.savedStatus = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("priority")) != -1)
					this.priority = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("hidden")) != -1)
					this.hiddenStatus = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("shareurl")) != -1)
					this.shareUrl = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("creationtimestamp")) != -1)
					this.creationTimestamp = dbCursor.getLong(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("categories")) != -1)
					this.categories = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("adserver")) != -1)
					this.adServer = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("tags")) != -1)
					this.tag = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("preferredstream")) != -1)
					this.preferredBitrate = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("source")) != -1)
					this.source = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("metadata")) != -1)
					this.metaData = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("status")) != -1)
					this.status = dbCursor.getInt(columnIndex);


				if ((columnIndex = dbCursor.getColumnIndex("drmstatus")) != -1)
					this.drmStatus = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("keyserver")) != -1)
					this.keyServer = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("parentid")) != -1)
					this.parentId = dbCursor.getString(columnIndex);

				// scope is set only when this column exists; otherwise it stays null and must be
				// set before writeToParcel is called.
				if ((columnIndex = dbCursor.getColumnIndex("scope")) != -1)
					this.scope = VocScope.valueOf(dbCursor.getString(columnIndex));

				if ((columnIndex = dbCursor
						.getColumnIndex("childid")) != -1)
					this.childId = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("responseheaders")) != -1)
					this.respHeaders = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("policyid")) != -1)
					this.policyId = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("refreshtimestamp")) != -1)
					this.refreshTimeStamp = dbCursor.getLong(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("maxage")) != -1)
					this.maxAge = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("persisttoexpiration")) != -1)
					this.persistToExpiration = dbCursor.getInt(columnIndex) == 0 ? false
							: true;

				// Here any nonzero paused value means paused.
				if ((columnIndex = dbCursor
						.getColumnIndex("paused")) != -1)
					this.downloadPaused = dbCursor.getInt(columnIndex) == 0 ? false
							: true;

				if ((columnIndex = dbCursor
						.getColumnIndex("lowcost_map_use")) != -1)
					this.useLowcostMap = dbCursor.getInt(columnIndex) == 0 ? false
							: true;

				if ((columnIndex = dbCursor
						.getColumnIndex("lowcost_map_url")) != -1)
					this.lowcostMapUrl = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("lowcost_map_host")) != -1)
					this.lowcostMapHost = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("contentId")) != -1)
					this.contentId = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("sourcePath")) != -1)
					this.sourcePath = dbCursor.getString(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("syncPending")) != -1)
					this.syncPending = dbCursor.getInt(columnIndex);

				// If this column is absent, downloadState keeps its initial -1.
				if ((columnIndex = dbCursor
						.getColumnIndex("downloadState")) != -1)
					this.downloadState = dbCursor.getInt(columnIndex);


				if ((columnIndex = dbCursor
						.getColumnIndex("bytesDownloaded")) != -1)
					this.bytesDownloaded = dbCursor.getLong(columnIndex);


				if ((columnIndex = dbCursor
						.getColumnIndex("downloadFailureErrorCode")) != -1)
					this.downloadFailureErrorCode = dbCursor.getInt(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("markForDownloadTimestamp")) != -1)
					this.markForDownloadTimestamp = dbCursor.getLong(columnIndex);

				if ((columnIndex = dbCursor
						.getColumnIndex("downloadCompletionTimestamp")) != -1)
					this.downloadCompletionTimestamp = dbCursor.getLong(columnIndex);

				if ((columnIndex = dbCursor.getColumnIndex("accessts")) != -1)
					this.accessTs = dbCursor.getLong(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("drmfile")) != -1)
					this.drmFilePath = dbCursor.getString(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("maxdurationtocache")) != -1)
					this.maxDurationToCache = dbCursor.getInt(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("storagePreference")) != -1)
					this.storagePreference = StoragePreference.valueOf(dbCursor.getString(columnIndex));

				if((columnIndex = dbCursor.getColumnIndex("downloadInitiatedTimestamp")) != -1)
					this.downloadInitiateTimestamp = dbCursor.getLong(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("preferredquality")) != -1)
					this.preferredQuality = dbCursor.getInt(columnIndex);

				if((columnIndex = dbCursor.getColumnIndex("availability_ts")) != -1)
					this.availabilityTS = dbCursor.getLong(columnIndex);
			}


		}
	}

	public String getId() {
		return this.itemId;
	}

	public String getTitle() {
		return this.title;
	}

	public String getSummary() {
		return this.summary;
	}

	public long getTimeStamp() {
		return this.timeStamp;
	}

	public void setId(String id) {
		this.itemId = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getThumbFile() {
		return this.thumbFile;
	}

	/**
	 * Builds a thumbnail file name from a string hash: of the thumbnail path when it is non-empty,
	 * otherwise of the item id. For example, a thumbFile of "a" hashes to 97 and gives "img97".
	 * hashCode can be negative, giving names such as "img-5", and different inputs can share a
	 * hash and so a name. thumbFile must not be null.
	 */
	public String getThumbFileName() {
		if(thumbFile.isEmpty()) {
			return "img" + itemId.hashCode();
		} else {
			return "img" + thumbFile.hashCode();
		}
	}

	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProvider() {
		return this.provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getVideoFileName() {
		return this.videoFileName;
	}

	public void setVideoFileName(String fileName) {
		this.videoFileName = fileName;
	}

	public boolean isResourceReady() {
		return this.resourceReady;
	}
	
	public boolean isDownloadPaused() {
		return downloadPaused;
	}

	public void setResourceReady(boolean resourceReady) {
		this.resourceReady = resourceReady;
	}

	public long getDuration() {
		return this.duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getPreference() {
		return this.preference;
	}

	public void setPreference(int preference) {
		this.preference = preference;
	}

	public int getViewBookMark() {
		return this.viewBookMark;
	}

	public void setViewBookMark(int viewBookMark) {
		this.viewBookMark = viewBookMark;
	}

	public int getViewCount() {
		return this.viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public long getExpiryDate() {
		return this.expiryDate;
	}

	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public int getSavedStatus() {
		return this.savedStatus;
	}

	public void setSavedStatus(int savedStatus) {
		this.savedStatus = savedStatus;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getHiddenStatus() {
		return this.hiddenStatus;
	}

	public void setHiddenStatus(int hiddenStatus) {
		this.hiddenStatus = hiddenStatus;
	}
	
	public boolean isUseLowcostMap() {
		return useLowcostMap;
	}

	public void setUseLowcostMap(boolean useLowcostMap) {
		this.useLowcostMap = useLowcostMap;
	}

	public String getLowcostMapUrl() {
		return lowcostMapUrl;
	}

	public void setLowcostMapUrl(String lowcostMapUrl) {
		this.lowcostMapUrl = lowcostMapUrl;
	}

	public String getLowcostMapHost() {
		return lowcostMapHost;
	}

	public void setLowcostMapHost(String lowcostMapHost) {
		this.lowcostMapHost = lowcostMapHost;
	}

	/**
	 * Writes the fields in exactly the order and types the Parcel constructor reads them. scope
	 * and storagePreference must be non-null because their name() is written. Null strings are
	 * written as null and read back as null.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.itemId);
		out.writeString(this.provider);
		out.writeString(this.title);
		out.writeString(this.summary);
		out.writeString(this.thumbFile);
		out.writeString(this.url);
		out.writeString(this.videoFileName);
		out.writeString(this.type);
		out.writeByte((byte) (this.resourceReady ? 1 : 0));
		out.writeLong(this.size);
		out.writeLong(this.timeStamp);
		out.writeLong(this.duration);
		out.writeInt(this.preference);
		out.writeInt(this.viewBookMark);
		out.writeInt(this.viewCount);
		out.writeLong(this.expiryDate);
		out.writeInt(this.savedStatus);
		out.writeInt(this.priority);
		out.writeInt(this.hiddenStatus);
		out.writeString(this.shareUrl);
		out.writeLong(this.creationTimestamp);
		out.writeString(this.categories);
		out.writeString(this.adServer);
		out.writeString(this.tag);
		out.writeInt(this.preferredBitrate);
		out.writeInt(this.source);
		out.writeString(this.metaData);
		out.writeInt(this.status);
		out.writeInt(this.drmStatus);
		out.writeString(this.keyServer);
		out.writeString(this.parentId);
		out.writeString(this.scope.name());
		out.writeString(this.childId);
		out.writeString(this.respHeaders);
		out.writeString(this.policyId);
		out.writeLong(this.refreshTimeStamp);
		out.writeInt(this.maxAge);
		out.writeByte((byte) (this.persistToExpiration ? 1 : 0));
		out.writeByte((byte) (this.downloadPaused ? 1 : 0));
		// useLowcostMap is written as the int 1 or 0, matching readInt in the Parcel constructor.
		out.writeInt(this.useLowcostMap ? 1 : 0);
		out.writeString(this.lowcostMapUrl);
		out.writeString(this.lowcostMapHost);
		out.writeString(this.contentId);
		out.writeString(this.sourcePath);
		out.writeInt(this.syncPending);
		out.writeInt(this.downloadState);
		out.writeLong(this.bytesDownloaded);
		out.writeInt(this.downloadFailureErrorCode);
		out.writeLong(this.markForDownloadTimestamp);
		out.writeLong(this.downloadCompletionTimestamp);
		out.writeLong(this.accessTs);
		out.writeString(this.drmFilePath);
		out.writeInt(this.maxDurationToCache);
		out.writeString(this.storagePreference.name());
		out.writeLong(this.downloadInitiateTimestamp);
		out.writeInt(this.preferredQuality);
		out.writeLong(this.availabilityTS);
	}

	/**
	 * Raw Creator whose interface methods pass through to typed helpers. createFromParcel returns
	 * a new item built by the Parcel constructor. newArray returns an array of nulls of the given
	 * size.
	 */
	public static final Creator CREATOR = new Creator() {
		public AnaFeedItem fromParcel(Parcel in) {
			return new AnaFeedItem(in);
		}

		public AnaFeedItem[] createArray(int size) {
			return new AnaFeedItem[size];
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public Object createFromParcel(Parcel in) {
			return fromParcel(in);
		}
	};

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * Returns the categories field; the getter and setter names differ in number but refer to the
	 * same value.
	 */
	public String getCategory() {
		return categories;
	}

	public void setCategories(String category) {
		this.categories = category;
	}

	public String getAdServer() {
		return adServer;
	}

	public void setAdServer(String adServer) {
		this.adServer = adServer;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getPreferredBitrate() {
		return preferredBitrate;
	}

	public void setPreferredBitrate(int preferredBitrate) {
		this.preferredBitrate = preferredBitrate;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	/**
	 * Maps drmStatus to a DRM type code by checks in a fixed order. An exact 2 gives
	 * DRM_TYPE_ADOBE, then any odd value gives DRM_TYPE_VERIMATRIX, then an exact 4 gives
	 * DRM_TYPE_WIDEVINE_STREAMING_ONLY, and anything else gives DRM_TYPE_NONE. For example, 3 and
	 * 5 give DRM_TYPE_VERIMATRIX, 4 gives the streaming-only type, and 0 or 6 give DRM_TYPE_NONE.
	 */
	public int getDrmType() {
		int drmtype = DRM_TYPE_NONE;
		if(drmStatus == DRM_TYPE_ADOBE) {
			drmtype = DRM_TYPE_ADOBE;
		} else if((drmStatus & 1) != 0) {
			drmtype = DRM_TYPE_VERIMATRIX;
		} else if(drmStatus == 4) {
			drmtype = DRM_TYPE_WIDEVINE_STREAMING_ONLY;
		}

		return drmtype;
	}

	public boolean isPersistToExpirationSet() {
		return persistToExpiration;
	}

	/**
	 * When drmStatus is positive and not 2, reports whether it shares a set bit with itself
	 * shifted left 16 places, that is, whether some bit n and bit n+16 are both set. For example,
	 * 1 shifts to 65536 and 1 & 65536 is 0, so the result is false. 65537 shifts to 65536 in int
	 * arithmetic and 65537 & 65536 is 65536, so the result is true. Zero, negative values and 2
	 * give false without the test.
	 */
	public boolean getOfflineDrmKeyStatus() {
		boolean status = false;
		if(drmStatus != DRM_TYPE_ADOBE && drmStatus > 0) {
			status = (drmStatus & (drmStatus << 16)) != 0;
		}
		return status;
	}

	public String getKeyServer() {
		return keyServer;
	}

	public void setKeyServer(String keyServer) {
		this.keyServer = keyServer;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getRespHeaders() {
		return respHeaders;
	}

	public void setRespHeaders(String respHeaders) {
		this.respHeaders = respHeaders;
	}

	public VocScope getScope() {
		return scope;
	}

	public void setScope(VocScope scope) {
		this.scope = scope;
	}


	public String getChildId() {
		return childId;
	}

	public void setChildId(String childId) {
		this.childId = childId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public long getRefreshTimeStamp() {
		return refreshTimeStamp;
	}

	public void setRefreshTimeStamp(long refreshTimeStamp) {
		this.refreshTimeStamp = refreshTimeStamp;
	}


	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setPersistToExpiration(boolean persistToExpiration) {
		this.persistToExpiration = persistToExpiration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * True only for STATUS_MARKED_FOR_DOWNLOAD. isMarkedForDelete below also tests one exact
	 * value, so an item is never both.
	 */
	public boolean isMarkedForDownload() {
		return status == STATUS_MARKED_FOR_DOWNLOAD;
	}

	public boolean isMarkedForDelete() {
		return status == STATUS_MARKED_FOR_DELETE;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/**
	 * True only when syncPending is SYNC_PENDING_METADATA. The download-later state answers false
	 * here and true in isSyncPendingForDFL.
	 */
	public boolean isSyncPending() {
		return syncPending == SYNC_PENDING_METADATA;
	}

	public boolean isSyncPendingForDFL() {
		return syncPending == SYNC_PENDING_DOWNLOAD_LATER;
	}

	/**
	 * Maps true to SYNC_PENDING_METADATA and false to SYNC_DONE_METADATA, so calling it replaces a
	 * SYNC_PENDING_DOWNLOAD_LATER state. That state can only arrive from a row or a parcel.
	 */
	public void setSyncPending(boolean syncPending) {
		this.syncPending = syncPending ? SYNC_PENDING_METADATA : SYNC_DONE_METADATA;
	}

	public int getSyncPending() {
		return syncPending;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}

	/**
	 * Worked out on each call from size and bytesDownloaded: size 1000 with 250 downloaded gives
	 * 750. Nothing clamps it, so it is negative when bytesDownloaded exceeds size.
	 */
	public long getBytesRemaining() {
		return size - bytesDownloaded;
	}

	public int getDownloadFailureErrorCode() {
		return downloadFailureErrorCode;
	}

	public void setDownloadFailureErrorCode(int downloadFailureErrorCode) {
		this.downloadFailureErrorCode = downloadFailureErrorCode;
	}

	public long getMarkForDownloadTimestamp() {
		return markForDownloadTimestamp;
	}

	public void setMarkForDownloadTimestamp(long markForDownloadTimestamp) {
		this.markForDownloadTimestamp = markForDownloadTimestamp;
	}

	public long getDownloadCompletionTimestamp() {
		return downloadCompletionTimestamp;
	}

	public void setDownloadCompletionTimestamp(long downloadCompletionTimestamp) {
		this.downloadCompletionTimestamp = downloadCompletionTimestamp;
	}

	/**
	 * Read from the accessts column by name in both cursor branches, so a row without that column
	 * leaves it at 0.
	 */
	public long getAccessTs() {
		return accessTs;
	}

	public void setAccessTs(long accessTs) {
		this.accessTs = accessTs;
	}

	public String getDrmFilePath() {
		return drmFilePath;
	}

	public void setDrmFilePath(String drmFilePath) {
		this.drmFilePath = drmFilePath;
	}

	public int getMaxDurationToCache() {
		return maxDurationToCache;
	}

	public void setMaxDurationToCache(int maxDurationToCache) {
		this.maxDurationToCache = maxDurationToCache;
	}

	/**
	 * Starts as PCD_DEFAULT and is replaced from the storagePreference column or the parcel by
	 * name.
	 */
	public StoragePreference getStoragePreference() {
		return storagePreference;
	}

	public void setStoragePreference(StoragePreference storagePreference) {
		this.storagePreference = storagePreference;
	}

	public long getDownloadInitiateTimestamp() {
		return downloadInitiateTimestamp;
	}

	public void setDownloadInitiateTimestamp(long downloadInitiateTimestamp) {
		this.downloadInitiateTimestamp = downloadInitiateTimestamp;
	}

	/**
	 * Read from the preferredquality column by name, and written to the parcel just before
	 * availabilityTS.
	 */
	public int getPreferredQuality() {
		return preferredQuality;
	}

	public void setPreferredQuality(int preferredQuality) {
		this.preferredQuality = preferredQuality;
	}

	/**
	 * Loaded from the availability_ts column when present, and carried last in the parcel.
	 */
	public long getAvailabilityTS() {
		return availabilityTS;
	}

	public void setAvailabilityTS(long availabilityTS) {
		this.availabilityTS = availabilityTS;
	}
}
