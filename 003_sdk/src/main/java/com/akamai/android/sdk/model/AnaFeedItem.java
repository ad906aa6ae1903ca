/*
 * Holds one feed entry's content, download, caching and DRM state as a mutable record. The record
 * can be filled field by field through setters, from the current row of a database Cursor, or from
 * a Parcel written by writeToParcel. The Cursor constructor reads columns by fixed position when
 * the row has exactly the full table's column count. Otherwise it looks each column up by name, so
 * a partial projection fills only the fields it contains. Parcel reading and writing must list the
 * fields in the same order and with matching primitive widths. A few methods derive values instead
 * of returning a field: the DRM type and offline key flag come from bit tests on drmStatus, a
 * thumbnail file name from string hashes, remaining bytes from two counters, and status and sync
 * flags from comparisons with the class constants.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.internal.MapScope;
import com.akamai.android.sdk.internal.MapStoragePreference;

import java.util.UUID;

public class AnaFeedItem implements Parcelable {

  /**
   * Strings start as "" so that an item built with the no-argument constructor returns empty text
   * rather than null from these getters. A cursor row that lacks a column leaves that default in
   * place, but any column that is read, and every parcel read, overwrites it with whatever the
   * source holds.
   */
  private String id = "", provider = "", title = "", summary = "", thumbFile = "";
  private String url = "", videoFileName = "", type = "";
  private boolean resourceReady;
  /**
   * size and bytesDownloaded together drive getBytesRemaining; timeStamp, duration and expiryDate
   * are stored as given, with no unit conversion anywhere in this class.
   */
  private long size, timeStamp, duration;
  private int preference, viewBookMark, viewCount;
  private long expiryDate;
  private int savedStatus, priority, hiddenStatus;
  private String shareUrl = "";
  private long creationTimestamp;
  private String category = "", adServer = "", tag = "";
  private String metaData = "";
  private boolean persistToExpiration;
  private boolean downloadPaused;
  /**
   * drmStatus is treated as a bit field. getDrmType tests it for exact values and for bit 0, and
   * getOfflineDrmKeyStatus compares its low and high 16-bit halves.
   */
  private int preferredBitrate, selectedStreamPriority, status, drmStatus;
  private String keyServer = "";

  private String parentId = "";
  /**
   * scope has no initializer, so it stays null unless a cursor row, a parcel or a setter supplies
   * it; the parcel code writes and reads that null explicitly.
   */
  private MapScope scope;
  private String childId = "";

  private String respHeaders = "";
  private String policyId = "";
  private long refreshTimeStamp;
  private int maxAge;
  private boolean useLowcostMap;
  private String lowcostMapUrl = "";
  private String lowcostMapHost = "";
  private String contentId = "";
  private String sourcePath = "";
  /**
   * Holds one of the SYNC_ codes 0, 1 or 2; setSyncPending(boolean) can produce only 0 or 1, while
   * a cursor or parcel can load any int.
   */
  private int syncPending;
  /**
   * Stays -1 when no cursor column or parcel supplied a value; this class offers no setter for it,
   * so only those two sources change it.
   */
  private int downloadState = -1;
  private long bytesDownloaded;
  private int downloadFailureErrorCode;
  private long markForDownloadTimestamp;
  private long downloadCompletionTimestamp;
  private long accessTs;
  /**
   * drmFilePath and segment have no initializer, so, unlike the other strings, they are null until
   * a cursor, parcel or setter fills them.
   */
  private String drmFilePath;
  private int maxDurationToCache;
  /**
   * Starts at PCD_DEFAULT. writeToParcel and getStoragePreference both call name() on it, so it
   * must not be set to null before either is used.
   */
  private MapStoragePreference mapStoragePreference = MapStoragePreference.PCD_DEFAULT;
  private long downloadInitiateTimestamp;
  private int preferredQuality;
  private long availabilityTS;
  private String segment;
  private boolean mustRevalidate;

  // Column positions used when the cursor holds the full feed table
  private static final int
      COLUMN_INDEX_ID = 0,
      COLUMN_INDEX_PROVIDER = 1,
      COLUMN_INDEX_TITLE = 2,
      COLUMN_INDEX_SUMMARY = 3,
      COLUMN_INDEX_THUMBFILE = 4,
      COLUMN_INDEX_URL = 5,
      COLUMN_INDEX_VIDEOFILE = 6,
      COLUMN_INDEX_FEEDTYPE = 7,
      COLUMN_INDEX_SIZE = 8,
      COLUMN_INDEX_TIMESTAMP = 9,
      COLUMN_INDEX_RESOURCEREADY = 10,
      COLUMN_INDEX_DURATION = 11,
      COLUMN_INDEX_PREFERENCE = 12,
      COLUMN_INDEX_VIEWBOOKMARK = 13,
      COLUMN_INDEX_VIEWCOUNT = 14,
      COLUMN_INDEX_EXPIRYDATE = 15,
      COLUMN_INDEX_SAVED = 16,
      COLUMN_INDEX_PRIORITY = 17,
      COLUMN_INDEX_HIDDEN = 18,
      COLUMN_INDEX_SHARE_URL = 19,
      COLUMN_INDEX_CREATION_TIMESTAMP = 20,
      COLUMN_INDEX_CATEGORIES = 21,
      COLUMN_INDEX_AD_SERVER = 22,
      COLUMN_INDEX_TAGS = 23,
      COLUMN_INDEX_PREFERRED_STREAM = 24,
      COLUMN_INDEX_SELECTED_SOURCE = 25,
      COLUMN_INDEX_META_DATA = 26,
      COLUMN_INDEX_STATUS = 27,
      COLUMN_INDEX_KEY_SERVER = 28,
      COLUMN_INDEX_DRM_STATUS = 29,
      COLUMN_INDEX_PARENT_ID = 30,
      COLUMN_INDEX_SCOPE = 31,
      COLUMN_INDEX_CHILD_ID = 32,
      COLUMN_INDEX_RESP_HEADERS = 33,
      COLUMN_INDEX_POLICYID = 34,
      COLUMN_INDEX_REFRESH_TIMESTAMP = 35,
      COLUMN_INDEX_MAX_AGE = 36,
      COLUMN_INDEX_PERSIST_TO_EXPIRATION = 37,
      COLUMN_INDEX_PAUSED = 38,
      COLUMN_INDEX_CONTENT_ID = 39,
      COLUMN_INDEX_LOWCOST_MAP_USE = 40,
      COLUMN_INDEX_LOWCOST_MAP_URL = 41,
      COLUMN_INDEX_LOWCOST_MAP_HOST = 42,
      COLUMN_INDEX_SOURCE_PATH = 43,
      COLUMN_SYNC_PENDING = 44,
      COLUMN_DOWNLOAD_STATE = 45,
      COLUMN_BYTES_DOWNLOADED = 46,
      COLUMN_DOWNLOAD_FAILURE_ERROR_CODE = 47,
      COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP = 48,
      COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP = 49,
      COLUMN_INDEX_ACCESS_TS = 50,
      COLUMN_INDEX_DRM_FILE = 51,
      COLUMN_INDEX_MAX_CONTENT_DURATION = 52,
      COLUMN_STORAGE_PREFERENCE = 53,
      COLUMN_DOWNLOAD_INITIATE_TIMESTAMP = 54,
      COLUMN_PREFERRED_QUALITY = 55,
      COLUMN_AVAILABILITY_TS = 56,
      COLUMN_FEED_SEGMENT = 57,
      COLUMN_FEED_MUSTREVALIDATE = 58;
  /**
   * Must equal the number of fixed positions above (0 through 58). The Cursor constructor compares
   * getColumnCount against it to choose position-based reading, so a new table column needs a new
   * position and a higher count together.
   */
  private static final int TOTAL_COLUMN_COUNT = 59;

  public static final int SYSTEM_EVICTED = 1;
  public static final int SYSTEM_PURGED = 3;

  public static final int FEED_SAVED = 1;

  public static final int FEED_NOT_HIDDEN = 0;
  public static final int FEED_HIDDEN = 1;

  public static final String CONTENT_TYPE_HLS = "m3u8";
  public static final String CONTENT_TYPE_DASH = "mpd";
  public static final String CONTENT_TYPE_MP4 = "mp4";

  private static final int DRM_TYPE_NONE = 0;
  private static final int DRM_TYPE_VERIMATRIX = 1;
  private static final int DRM_TYPE_ADOBE = 2;
  public static final int DRM_TYPE_OTHER = 3;
  private static final int DRM_TYPE_WIDEVINE_STREAMING_ONLY = 4;
  /**
   * status codes: 1 makes isMarkedForDownload true, 2 makes isMarkedForDelete true, and
   * STATUS_DEFAULT 0 satisfies neither.
   */
  private static final int STATUS_MARKED_FOR_DOWNLOAD = 1;
  public static final int STATUS_MARKED_FOR_DELETE = 2;
  public static final int STATUS_DEFAULT = 0;

  public static final int SYNC_DONE_METADATA = 0;
  public static final int SYNC_PENDING_METADATA = 1;
  /**
   * Only isSyncPendingForDFL tests for this value, and setSyncPending never writes it.
   */
  private static final int SYNC_PENDING_DOWNLOAD_LATER = 2;

  public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

  public AnaFeedItem() {
  }

  /**
   * Reads the row the cursor is currently positioned on; the caller must have moved to a row
   * first, and the cursor is neither advanced nor closed here. A null cursor leaves every field at
   * its declared default.
   */
  public AnaFeedItem(Cursor cursor) {
    if (cursor != null) {
      // A row with exactly 59 columns is taken to be the full table, laid out in the order of the
      // COLUMN_ constants. Any other width, such as a query selecting a few columns, goes through
      // the by-name branch below, so a full-width row in a different column order would be
      // misread.
      if (cursor.getColumnCount() == TOTAL_COLUMN_COUNT) {
        id = cursor.getString(COLUMN_INDEX_ID);
        provider = cursor.getString(COLUMN_INDEX_PROVIDER);
        title = cursor.getString(COLUMN_INDEX_TITLE);
        summary = cursor.getString(COLUMN_INDEX_SUMMARY);
        thumbFile = cursor.getString(COLUMN_INDEX_THUMBFILE);
        url = cursor.getString(COLUMN_INDEX_URL);
        videoFileName = cursor.getString(COLUMN_INDEX_VIDEOFILE);
        type = cursor.getString(COLUMN_INDEX_FEEDTYPE);
        size = cursor.getLong(COLUMN_INDEX_SIZE);
        timeStamp = cursor.getLong(COLUMN_INDEX_TIMESTAMP);
        duration = cursor.getLong(COLUMN_INDEX_DURATION);
        // Integer flags become booleans here, and any nonzero stored value counts as true.
        resourceReady = (0 != cursor.getInt(COLUMN_INDEX_RESOURCEREADY));
        preference = cursor.getInt(COLUMN_INDEX_PREFERENCE);
        viewCount = cursor.getInt(COLUMN_INDEX_VIEWCOUNT);
        viewBookMark = cursor.getInt(COLUMN_INDEX_VIEWBOOKMARK);
        expiryDate = cursor.getLong(COLUMN_INDEX_EXPIRYDATE);
        savedStatus = cursor.getInt(COLUMN_INDEX_SAVED);
        priority = cursor.getInt(COLUMN_INDEX_PRIORITY);
        hiddenStatus = cursor.getInt(COLUMN_INDEX_HIDDEN);
        shareUrl = cursor.getString(COLUMN_INDEX_SHARE_URL);
        creationTimestamp = cursor.getLong(COLUMN_INDEX_CREATION_TIMESTAMP);
        category = cursor.getString(COLUMN_INDEX_CATEGORIES);
        adServer = cursor.getString(COLUMN_INDEX_AD_SERVER);
        tag = cursor.getString(COLUMN_INDEX_TAGS);
        preferredBitrate = cursor.getInt(COLUMN_INDEX_PREFERRED_STREAM);
        selectedStreamPriority = cursor.getInt(COLUMN_INDEX_SELECTED_SOURCE);
        metaData = cursor.getString(COLUMN_INDEX_META_DATA);
        status = cursor.getInt(COLUMN_INDEX_STATUS);
        drmStatus = cursor.getInt(COLUMN_INDEX_DRM_STATUS);
        keyServer = cursor.getString(COLUMN_INDEX_KEY_SERVER);
        parentId = cursor.getString(COLUMN_INDEX_PARENT_ID);
        // valueOf requires the stored text to match a MapScope constant name exactly. In this
        // branch the scope is always parsed, so text that matches no constant throws
        // IllegalArgumentException and construction fails.
        scope = MapScope.valueOf(cursor.getString(COLUMN_INDEX_SCOPE));
        childId = cursor.getString(COLUMN_INDEX_CHILD_ID);
        respHeaders = cursor.getString(COLUMN_INDEX_RESP_HEADERS);
        policyId = cursor.getString(COLUMN_INDEX_POLICYID);
        refreshTimeStamp = cursor.getLong(COLUMN_INDEX_REFRESH_TIMESTAMP);
        maxAge = cursor.getInt(COLUMN_INDEX_MAX_AGE);
        persistToExpiration = (0 != cursor.getInt(COLUMN_INDEX_PERSIST_TO_EXPIRATION));
        // In this branch only a stored 1 reads as paused; a value such as 2 reads as not paused.
        downloadPaused = (1 == cursor.getInt(COLUMN_INDEX_PAUSED));
        useLowcostMap = (0 != cursor.getInt(COLUMN_INDEX_LOWCOST_MAP_USE));
        lowcostMapUrl = cursor.getString(COLUMN_INDEX_LOWCOST_MAP_URL);
        lowcostMapHost = cursor.getString(COLUMN_INDEX_LOWCOST_MAP_HOST);
        contentId = cursor.getString(COLUMN_INDEX_CONTENT_ID);
        sourcePath = cursor.getString(COLUMN_INDEX_SOURCE_PATH);
        syncPending = cursor.getInt(COLUMN_SYNC_PENDING);
        downloadState = cursor.getInt(COLUMN_DOWNLOAD_STATE);
        bytesDownloaded = cursor.getLong(COLUMN_BYTES_DOWNLOADED);
        downloadFailureErrorCode = cursor.getInt(COLUMN_DOWNLOAD_FAILURE_ERROR_CODE);
        markForDownloadTimestamp = cursor.getLong(COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP);
        downloadCompletionTimestamp = cursor.getLong(COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP);

        // Even for a full-width row, the trailing columns are located by name rather than by their
        // fixed positions, so each field keeps its default when the named column is absent.
        int columnIndex;
        if((columnIndex = cursor.getColumnIndex("accessts")) != -1) {
          accessTs = cursor.getLong(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("drmfile")) != -1) {
          drmFilePath = cursor.getString(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("maxdurationtocache")) != -1) {
          maxDurationToCache = cursor.getInt(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("storagePreference")) != -1) {
          // The same exact-name rule as for scope applies: storagePreference text with no matching
          // MapStoragePreference constant throws IllegalArgumentException.
          mapStoragePreference = MapStoragePreference.valueOf(cursor.getString(columnIndex));
        }
        if((columnIndex = cursor.getColumnIndex("downloadInitiatedTimestamp")) != -1) {
          downloadInitiateTimestamp = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("preferredquality")) != -1) {
          preferredQuality = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("availability_ts")) != -1) {
          availabilityTS = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("segment")) != -1) {
          segment = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("mustRevalidate")) != -1) {
          mustRevalidate = cursor.getInt(columnIndex) != 0;
        }

      } else {

        // Each column is read only if getColumnIndex finds it by name. A query that selects just
        // "_id" and "title", for example, fills id and title and leaves everything else at its
        // default, including downloadState at -1 and scope at null.
        int columnIndex;
        if ((columnIndex = cursor.getColumnIndex("_id")) != -1) {
          id = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("provider")) != -1) {
          provider = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("title")) != -1) {
          title = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("summary")) != -1) {
          summary = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("thumbfile")) != -1) {
          thumbFile = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("url")) != -1) {
          url = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("videofile")) != -1) {
          videoFileName = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("feedtype")) != -1) {
          type = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("size")) != -1) {
          size = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("timestamp")) != -1) {
          timeStamp = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("duration")) != -1) {
          duration = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("resourceready")) != -1) {
          resourceReady = (0 != cursor.getInt(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("preference")) != -1) {
          preference = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("viewcount")) != -1) {
          viewCount = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("viewbookmark")) != -1) {
          viewBookMark = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("expirydate")) != -1) {
          expiryDate = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("saved")) != -1) {
          savedStatus = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("priority")) != -1) {
          priority = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("hidden")) != -1) {
          hiddenStatus = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("shareurl")) != -1) {
          shareUrl = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("creationtimestamp")) != -1) {
          creationTimestamp = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("categories")) != -1) {
          category = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("adserver")) != -1) {
          adServer = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("tags")) != -1) {
          tag = cursor.getString(columnIndex);
        }
        // preferredBitrate is loaded from the "preferredstream" column and selectedStreamPriority
        // from "source", the same pairing that the getSource and setSource accessors expose.
        if ((columnIndex = cursor.getColumnIndex("preferredstream")) != -1) {
          preferredBitrate = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("source")) != -1) {
          selectedStreamPriority = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("metadata")) != -1) {
          metaData = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("status")) != -1) {
          status = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("drmstatus")) != -1) {
          drmStatus = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("keyserver")) != -1) {
          keyServer = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("parentid")) != -1) {
          parentId = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("scope")) != -1) {
          // A scope column that is present is parsed with valueOf, so an unknown name throws here
          // too; an absent column leaves scope null.
          scope = MapScope.valueOf(cursor.getString(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("childid")) != -1) {
          childId = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("responseheaders")) != -1) {
          respHeaders = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("policyid")) != -1) {
          policyId = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("refreshtimestamp")) != -1) {
          refreshTimeStamp = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("maxage")) != -1) {
          maxAge = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("persisttoexpiration")) != -1) {
          persistToExpiration = (0 != cursor.getInt(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("paused")) != -1) {
          // In this branch any nonzero paused value reads as paused.
          downloadPaused = (0 != cursor.getInt(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("lowcost_map_use")) != -1) {
          useLowcostMap = (0 != cursor.getInt(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("lowcost_map_url")) != -1) {
          lowcostMapUrl = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("lowcost_map_host")) != -1) {
          lowcostMapHost = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("contentId")) != -1) {
          contentId = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("sourcePath")) != -1) {
          sourcePath = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("syncPending")) != -1) {
          syncPending = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("downloadState")) != -1) {
          downloadState = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("bytesDownloaded")) != -1) {
          bytesDownloaded = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("downloadFailureErrorCode")) != -1) {
          downloadFailureErrorCode = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("markForDownloadTimestamp")) != -1) {
          markForDownloadTimestamp = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("downloadCompletionTimestamp")) != -1) {
          downloadCompletionTimestamp = cursor.getLong(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("accessts")) != -1) {
          accessTs = cursor.getLong(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("drmfile")) != -1) {
          drmFilePath = cursor.getString(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("maxdurationtocache")) != -1) {
          maxDurationToCache = cursor.getInt(columnIndex);
        }
        if((columnIndex = cursor.getColumnIndex("storagePreference")) != -1) {
          mapStoragePreference = MapStoragePreference.valueOf(cursor.getString(columnIndex));
        }
        if((columnIndex = cursor.getColumnIndex("downloadInitiatedTimestamp")) != -1) {
          downloadInitiateTimestamp = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("preferredquality")) != -1) {
          preferredQuality = cursor.getInt(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("availability_ts")) != -1) {
          availabilityTS = cursor.getLong(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("segment")) != -1) {
          segment = cursor.getString(columnIndex);
        }
        if ((columnIndex = cursor.getColumnIndex("mustRevalidate")) != -1) {
          mustRevalidate = cursor.getInt(columnIndex) != 0;
        }
      }
    }
  }


  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getSummary() {
    return summary;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public void setSummary(final String summary) {
    this.summary = summary;
  }

  public void setTimeStamp(final long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public long getSize() {
    return size;
  }

  public void setSize(final long size) {
    this.size = size;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  /**
   * @return Image file associated with feed.
   */
  public String getThumbFile() {
    return thumbFile;
  }

  /**
   * Builds a file name from "img" plus the hash of thumbFile, or of id when thumbFile is empty.
   * For thumbFile "a" the hash is 97, giving "img97"; a negative hash puts a minus sign after
   * "img". The same input always yields the same name, and the string being hashed must be
   * non-null.
   */
  public String getThumbFileName() {
    if (thumbFile.isEmpty()) {
      return "img" + id.hashCode();
    }
    return "img" + thumbFile.hashCode();
  }

  public void setThumbFile(final String thumbFile) {
    this.thumbFile = thumbFile;
  }

  /**
   * @return URL
   */
  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  /**
   * @return Provider of feed.
   */
  public String getProvider() {
    return provider;
  }

  public void setProvider(final String provider) {
    this.provider = provider;
  }

  /**
   * @return video FileName
   */
  public String getVideoFileName() {
    return videoFileName;
  }

  public void setVideoFileName(final String videoFileName) {
    this.videoFileName = videoFileName;
  }

  /**
   * @return Resource readiness.
   */
  public boolean isResourceReady() {
    return resourceReady;
  }

  public boolean isDownloadPaused() {
    return downloadPaused;
  }

  public void setResourceReady(final boolean resourceReady) {
    this.resourceReady = resourceReady;
  }

  /**
   * @return duration
   */
  public long getDuration() {
    return duration;
  }

  public void setDuration(final long duration) {
    this.duration = duration;
  }

  /**
   * @return preference
   */
  public int getPreference() {
    return preference;
  }

  public void setPreference(final int preference) {
    this.preference = preference;
  }

  public int getViewBookMark() {
    return viewBookMark;
  }

  public void setViewBookMark(int viewBookMark) {
    this.viewBookMark = viewBookMark;
  }

  public int getViewCount() {
    return viewCount;
  }

  public void setViewCount(int viewCount) {
    this.viewCount = viewCount;
  }

  public long getExpiryDate() {
    return expiryDate;
  }

  public void setExpiryDate(long expiryDate) {
    this.expiryDate = expiryDate;
  }


  /**
   * Returning 0 declares that the parcel carries no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  public int getSavedStatus() {
    return savedStatus;
  }

  public void setSavedStatus(int savedStatus) {
    this.savedStatus = savedStatus;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getHiddenStatus() {
    return hiddenStatus;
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
   * Private, and reached through CREATOR. Fields are read in exactly the order and widths that
   * writeToParcel writes them; one mismatch shifts every later read and corrupts the rest of the
   * item.
   */
  private AnaFeedItem(Parcel in) {
    id = in.readString();
    provider = in.readString();
    title = in.readString();
    summary = in.readString();
    thumbFile = in.readString();
    url = in.readString();
    videoFileName = in.readString();
    type = in.readString();
    // Booleans travel as single bytes, with nonzero meaning true. useLowcostMap below is the
    // exception and travels as an int.
    resourceReady = (in.readByte() != 0);
    size = in.readLong();
    timeStamp = in.readLong();
    duration = in.readLong();
    preference = in.readInt();
    viewBookMark = in.readInt();
    viewCount = in.readInt();
    expiryDate = in.readLong();
    savedStatus = in.readInt();
    priority = in.readInt();
    hiddenStatus = in.readInt();

    shareUrl = in.readString();
    creationTimestamp = in.readLong();
    category = in.readString();
    adServer = in.readString();
    tag = in.readString();
    preferredBitrate = in.readInt();
    selectedStreamPriority = in.readInt();
    metaData = in.readString();
    status = in.readInt();
    drmStatus = in.readInt();
    keyServer = in.readString();

    parentId = in.readString();
    // The scope is carried as its enum name, or null when unset, and restored with valueOf.
    String scopeName = in.readString();
    scope = scopeName == null ? null : MapScope.valueOf(scopeName);
    childId = in.readString();

    respHeaders = in.readString();
    policyId = in.readString();
    refreshTimeStamp = in.readLong();
    maxAge = in.readInt();
    persistToExpiration = (in.readByte() != 0);
    downloadPaused = (in.readByte() != 0);

    // Read as an int because writeToParcel writes this flag with writeInt; reading a byte here
    // would misalign every field after it.
    useLowcostMap = (in.readInt() != 0);
    lowcostMapUrl = in.readString();
    lowcostMapHost = in.readString();

    contentId = in.readString();

    sourcePath = in.readString();

    syncPending = in.readInt();

    downloadState = in.readInt();
    bytesDownloaded = in.readLong();
    downloadFailureErrorCode = in.readInt();
    markForDownloadTimestamp = in.readLong();
    downloadCompletionTimestamp = in.readLong();
    accessTs = in.readLong();
    drmFilePath = in.readString();
    maxDurationToCache = in.readInt();
    // writeToParcel always writes mapStoragePreference.name(), so the round trip restores the same
    // constant without hitting valueOf's failure on unknown names.
    mapStoragePreference = MapStoragePreference.valueOf(in.readString());
    downloadInitiateTimestamp = in.readLong();
    preferredQuality = in.readInt();
    availabilityTS = in.readLong();
    segment = in.readString();
    mustRevalidate = in.readByte() != 0;
  }

  /**
   * Writes every field in the fixed order that the private Parcel constructor reads back; flags is
   * ignored. A null string, such as drmFilePath or segment before either is set, is written as
   * null and read back as null.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(provider);
    dest.writeString(title);
    dest.writeString(summary);
    dest.writeString(thumbFile);
    dest.writeString(url);
    dest.writeString(videoFileName);
    dest.writeString(type);
    dest.writeByte((byte) (resourceReady ? 1 : 0));
    dest.writeLong(size);
    dest.writeLong(timeStamp);
    dest.writeLong(duration);
    dest.writeInt(preference);
    dest.writeInt(viewBookMark);
    dest.writeInt(viewCount);
    dest.writeLong(expiryDate);
    dest.writeInt(savedStatus);
    dest.writeInt(priority);
    dest.writeInt(hiddenStatus);

    dest.writeString(shareUrl);
    dest.writeLong(creationTimestamp);
    dest.writeString(category);
    dest.writeString(adServer);
    dest.writeString(tag);
    dest.writeInt(preferredBitrate);
    dest.writeInt(selectedStreamPriority);
    dest.writeString(metaData);
    dest.writeInt(status);
    dest.writeInt(drmStatus);
    dest.writeString(keyServer);

    dest.writeString(parentId);
    // The enum is stored by name rather than by ordinal, and null is written when scope is unset,
    // so the reader can restore both cases.
    dest.writeString(scope == null ? null : scope.name());
    dest.writeString(childId);

    dest.writeString(respHeaders);
    dest.writeString(policyId);
    dest.writeLong(refreshTimeStamp);
    dest.writeInt(maxAge);
    dest.writeByte((byte) (persistToExpiration ? 1 : 0));
    dest.writeByte((byte) (downloadPaused ? 1 : 0));

    // Written with writeInt, not writeByte, and the reader uses readInt to match.
    dest.writeInt(useLowcostMap ? 1 : 0);
    dest.writeString(lowcostMapUrl);
    dest.writeString(lowcostMapHost);

    dest.writeString(contentId);

    dest.writeString(sourcePath);

    dest.writeInt(syncPending);

    dest.writeInt(downloadState);
    dest.writeLong(bytesDownloaded);
    dest.writeInt(downloadFailureErrorCode);
    dest.writeLong(markForDownloadTimestamp);
    dest.writeLong(downloadCompletionTimestamp);
    dest.writeLong(accessTs);
    dest.writeString(drmFilePath);
    dest.writeInt(maxDurationToCache);
    // name() throws NullPointerException if mapStoragePreference was set to null, so parceling
    // needs a non-null preference.
    dest.writeString(mapStoragePreference.name());
    dest.writeLong(downloadInitiateTimestamp);
    dest.writeInt(preferredQuality);
    dest.writeLong(availabilityTS);
    dest.writeString(segment);
    dest.writeByte((byte) (mustRevalidate ? 1 : 0));
  }

  // Fields must be read in the same order as writeToParcel writes them
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AnaFeedItem>() {
    @Override
    public AnaFeedItem createFromParcel(Parcel in) {
      return new AnaFeedItem(in);
    }

    @Override
    public AnaFeedItem[] newArray(int size) {
      // Returns an array of nulls of the requested length for the parcel machinery to fill.
      return new AnaFeedItem[size];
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

  public String getCategory() {
    return category;
  }

  /**
   * Stores into the single category field, which getCategory reads back.
   */
  public void setCategories(String category) {
    this.category = category;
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

  /**
   * Returns selectedStreamPriority, which the cursor loads from the "source" column or from
   * position 25 in a full-width row.
   */
  public int getSource() {
    return selectedStreamPriority;
  }

  public void setSource(int source) {
    this.selectedStreamPriority = source;
  }

  public String getMetaData() {
    return metaData;
  }

  public void setMetaData(String metaData) {
    this.metaData = metaData;
  }

  /**
   * Checks run in a fixed order, so the first match wins. A drmStatus of exactly 2 returns 2.
   * Otherwise any value with bit 0 set returns 1; for example 3, 5 and 0x10001 all return 1, so 5
   * never reaches the exact-4 test. Exactly 4 returns 4, and everything else, such as 0 or 6,
   * returns 0. DRM_TYPE_OTHER (3) is never returned.
   */
  public int getDrmType() {
    int drmType = 0;

    if (drmStatus == DRM_TYPE_ADOBE) {
      drmType = DRM_TYPE_ADOBE;
    } else if ((drmStatus & DRM_TYPE_VERIMATRIX) != 0) {
      drmType = DRM_TYPE_VERIMATRIX;
    } else if (drmStatus == DRM_TYPE_WIDEVINE_STREAMING_ONLY) {
      drmType = DRM_TYPE_WIDEVINE_STREAMING_ONLY;
    }

    return drmType;
  }


  public boolean isPersistToExpirationSet() {
    return persistToExpiration;
  }

  public boolean getOfflineDrmKeyStatus() {
    if (drmStatus != DRM_TYPE_ADOBE && drmStatus > 0) { //if DRM content
      // Shifting left by 16 moves bit k to bit k+16, so the AND is nonzero exactly when some bit
      // in the low 16 bits is also set 16 places higher. For example, 0x10001 gives 0x10001 &
      // 0x10000, which is nonzero, so the result is true. Plain 1 gives 1 & 0x10000, which is 0,
      // so the result is false.
      return (drmStatus & (drmStatus << 16)) != 0;
    }

    return false;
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

  public MapScope getScope() {
    return scope;
  }

  public void setScope(MapScope scope) {
    this.scope = scope;
  }

  /**
   * Converts by constant name, so MapScope must have a constant named like the given VocScope one,
   * or valueOf throws IllegalArgumentException. A null argument throws NullPointerException from
   * name().
   */
  public void setScope(VocScope scope) {
    this.scope = MapScope.valueOf(scope.name());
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
   * True only for status 1, never for the default 0 or the delete code 2.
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
   * True only for code 1. A stored 2 reads false here and true in isSyncPendingForDFL.
   */
  public boolean isSyncPending() {
    return syncPending == SYNC_PENDING_METADATA;
  }

  public boolean isSyncPendingForDFL() {
    return syncPending == SYNC_PENDING_DOWNLOAD_LATER;
  }

  /**
   * true maps to 1 and false to 0. Calling this always overwrites a stored 2 and never sets it.
   */
  public void setSyncPending(boolean pending) {
    this.syncPending = pending ? SYNC_PENDING_METADATA : SYNC_DONE_METADATA;
  }

  /**
   * Returns the raw code 0, 1 or 2 for callers that must tell the three cases apart, which the
   * boolean checks above cannot do alone.
   */
  public int getSyncPending() {
    return syncPending;
  }

  public long getBytesDownloaded() {
    return bytesDownloaded;
  }

  public void setBytesDownloaded(long bytesDownloaded) {
    this.bytesDownloaded = bytesDownloaded;
  }

  /**
   * Returns size minus bytesDownloaded; for example, size 1000 and 400 bytes downloaded give 600.
   * Nothing clamps the result, so bytesDownloaded above size gives a negative value, and a size of
   * 0 gives the negated downloaded count.
   */
  public long getBytesRemaining() {

    return size - bytesDownloaded;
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

  public MapStoragePreference getMapStoragePreference() {
    return mapStoragePreference;
  }

  public void setMapStoragePreference(MapStoragePreference mapStoragePreference) {
    this.mapStoragePreference = mapStoragePreference;
  }

  /**
   * Converts by constant name, so StoragePreference must have a constant named like the stored
   * MapStoragePreference, or valueOf throws IllegalArgumentException.
   */
  public StoragePreference getStoragePreference() {
    return StoragePreference.valueOf(mapStoragePreference.name());
  }

  /**
   * The reverse conversion, also by name. A null argument throws NullPointerException from name(),
   * and the field is left unchanged in that case.
   */
  public void setStoragePreference(StoragePreference storagePreference) {
    this.mapStoragePreference = MapStoragePreference.valueOf(storagePreference.name());
  }

  /**
   * -1 unless loaded from a cursor column or a parcel, since this class has no setter for it.
   */
  public int getDownloadState() {
    return downloadState;
  }

  /**
   * Like downloadState, this is filled only from a cursor or a parcel and is otherwise 0.
   */
  public int getDownloadFailureErrorCode() {
    return downloadFailureErrorCode;
  }

  public long getDownloadInitiateTimestamp() { return downloadInitiateTimestamp; }

  public void setDownloadInitiateTimestamp(long downloadInitiateTimestamp) {this.downloadInitiateTimestamp = downloadInitiateTimestamp;}

  public int getPreferredQuality() {
    return preferredQuality;
  }

  public void setPreferredQuality(final int preferredQuality) {
    this.preferredQuality = preferredQuality;
  }

  public long getAvailabilityTS() {
    return availabilityTS;
  }

  public void setAvailabilityTS(final long availabilityTS) {
    this.availabilityTS = availabilityTS;
  }

  public String getSegment() {
    return segment;
  }

  public void setSegment(final String segment) {
    this.segment = segment;
  }

  /**
   * Loaded from the cursor as true for any nonzero "mustRevalidate" value, and false when that
   * column is absent.
   */
  public boolean mustRevalidate() {
    return mustRevalidate;
  }

  public void setMustRevalidate(final boolean mustRevalidate) {
    this.mustRevalidate = mustRevalidate;
  }
}
