/*
 * Wraps a Cronet engine to make HTTP connections. buildEngine shuts down any existing engine, then
 * builds one with HTTP/2 and QUIC, optional Brotli, a disk cache under the app's external-storage
 * data directory, and QUIC hints. getUrlConnection and shutdownEngine both use that engine, so
 * buildEngine must run first.
 */
package com.akamai.android.sdk.quic;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.akamai.android.sdk.cronet.IAkaCronetEngine;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.chromium.net.CronetEngine;

public final class AkaCronetEngineImpl implements IAkaCronetEngine {
  private Context mContext;
  private CronetEngine mEngine;
  private static final String CRONET_STORAGE_PATH = "cronetcache";
  /**
   * 1024 * 1024 = 1,048,576 bytes, the disk cache's maximum size.
   */
  private static final long CRONET_CACHE_SIZE_IN_BYTES = 1024 * 1024;
  private static final String LOG_TAG = "AkaCronetEngineImpl";

  public AkaCronetEngineImpl(Context appContext) {
    mContext = appContext;
  }

  public void buildEngine(List<String> quicHints, boolean enableBrotli) {
    // Shutting down before a rebuild keeps only one engine live.
    if (mEngine != null) {
      mEngine.shutdown();
      mEngine = null;
    }

    String cronetCacheDirPath = Environment.getExternalStorageDirectory() + "/" + "Android" + "/"
            + "data" + "/" + mContext.getPackageName() + "/"
            + CRONET_STORAGE_PATH + "/";
    // Stays true when the directory already exists; mkdirs only runs, and decides the flag, when
    // it is missing.
    boolean createCacheDir = true;

    File cacheDir = new File(cronetCacheDirPath);
    if (!cacheDir.exists()) {
      createCacheDir = cacheDir.mkdirs();
      Log.d(LOG_TAG, "Cronet cache created " + createCacheDir);
    }
    Log.d(LOG_TAG, "Cronet brotli enabled "+ enableBrotli);

    CronetEngine.Builder builder = new CronetEngine.Builder(mContext);
    builder.enableHttp2(true)
            .enableQuic(true)
            .enableBrotli(enableBrotli);

    // Disk cache only when the cache directory exists or could be created
    if (createCacheDir) {
      builder.setStoragePath(cronetCacheDirPath)
              .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, CRONET_CACHE_SIZE_IN_BYTES);
    }

    if (quicHints != null && !quicHints.isEmpty()) {
      for (String s : quicHints) {
        // Each hint is a host name whose port and alternate port are both 443.
        builder.addQuicHint(s, 443, 443);
      }

    }

    mEngine = builder.build();
  }

  public URLConnection getUrlConnection(Context context, URL url) throws IOException {
    return mEngine.openConnection(url);
  }

  public void shutdownEngine() {
    mEngine.shutdown();
  }
}
