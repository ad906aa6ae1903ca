/*
 * Downloads one feed item's resource and records the outcome in the feeds content provider. run
 * registers the feed with the download manager and checks the download policy. For web content it
 * also skips the fetch when the stored copy is not yet within fifteen minutes of expiry. It then
 * calls downloadUrl, which adds cookies and hands off to downloadMAPUrl; that method makes up to
 * three attempts, resumes partial non-web files with a Range request, sends conditional headers
 * for cached web content and judges success by the final file length. mFeedSize, mFeedType,
 * mResponseHeaders, mMaxAgeInSeconds and mMustRevalidate are filled during the download and read
 * back by run to build the provider update.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a single feed resource and updates its row in the feeds provider.
 */

class AnaResourceDownloadRunnable implements Runnable {

	private final Context mContext;
	/**
	 * Milliseconds from the start of downloadMAPUrl to a completed pass or a 304 response; it is
	 * only used in log messages.
	 */
	private long mDuration;

	private final AnaDownloadPolicyManager mDownloadPolicyManager;

	/**
	 * Milliseconds waited on this object's monitor after an attempt throws, before the next
	 * attempt in downloadMAPUrl.
	 */
	private static final int CONNECTION_RETRY_INTERVAL = 2000;
	private static final int CONNECTION_READ_TIMEOUT = 10000;
	/**
	 * Upper bound on attempts in downloadMAPUrl; a 304, a refused download, a policy failure or a
	 * completed pass ends the loop earlier.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	private static final String LOG_TAG = "AnaResourceDndRunnable";

	/**
	 * Expected size in bytes. run seeds it from the stored size, or Long.MIN_VALUE when that is
	 * zero or negative; downloadMAPUrl replaces it with the Content-Length or with the written
	 * file length.
	 */
	private long mFeedSize = 0;

	private final AnaFeedItem mFeedItem;
	/**
	 * Headers of the stored web-content response, parsed from the feed item when the file already
	 * exists. updateResponseHeaders merges the new response's headers over them, and run
	 * serialises the result into the provider.
	 */
	private Map<String, String> mResponseHeaders;
	/**
	 * Max age from the last parsed response, converted from milliseconds by updateResponseHeaders.
	 */
	private long mMaxAgeInSeconds = 0;
	private static final String MOBILE_USER_AGENT_STRING = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/46.0.2490.76 Mobile Safari/537.36";
	/**
	 * Content-Type of the latest response; run writes it to the provider only when it is non-empty
	 * and differs from the stored type.
	 */
	private String mFeedType = "";
	private final boolean mRunning = true;
	//clear the cache 15 minutes before content expires (to avoid the grace period)

	private static final long sExpirationBuffer = TimeUnit.MINUTES.toMillis(15);

	private static final int AUTH_WINDOW_IN_SECONDS = 300 * 10;
	private static final String TEMP_GHOST_AUTH_SALT = "TEMP_GHOST_AUTH_SALT_PLACEHOLDER";
	private static final String GHOST_AUTH_SALT = "GHOST_AUTH_SALT_PLACEHOLDER";
	/**
	 * Passed to the download manager when run releases the feed in its finally block.
	 */
	private boolean mForegroundDownload = false;
	/**
	 * Time to first byte in ms. It is written only while zero or negative, so the first byte of
	 * the first attempt that reads data fixes it across retries.
	 */
	private long mTTFB;
	private boolean mMustRevalidate;

    /**
     * liveFlag must not be null, because it is unboxed here.
     */
    AnaResourceDownloadRunnable(final AnaFeedItem feed, final AnaDownloadPolicyManager downloadPolicyManager,
                                final Context context, final Boolean liveFlag, final boolean foregroundDownload) {
        this.mDownloadPolicyManager = downloadPolicyManager;
        this.mContext = context;
        this.mFeedItem = feed;
        liveFlag.booleanValue();
        this.mForegroundDownload = foregroundDownload;
    }

    @Override
    public void run() {

        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(mContext);

        final DownloadResult result = new DownloadResult();
        // When addFeed returns false, run ends without touching the provider; this return sits
        // before the try, so removeFeed is not called for it.
        if (!downloadManager.addFeed(mFeedItem.getId())) {
            return;
        }
        try {

            final long storedSize = mFeedItem.getSize();
            mFeedSize = storedSize;
            // A zero or negative stored size becomes Long.MIN_VALUE, and that value is what the
            // size policy check below receives.
            if (mFeedSize <= 0) {
                mFeedSize = Long.MIN_VALUE;
            }
            final ContentValues contentValues = new ContentValues();

            int policyResult = mDownloadPolicyManager.isDownloadPermitted();
            if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                mFeedItem.setSize(mFeedSize);
                // The item-level size check runs only when the general policy passes. If it then
                // fails, run returns without marking the row hidden, whereas a general policy
                // failure reaches the hiding else branch below.
                policyResult = isDownloadPolicyAllowed(mContext, mDownloadPolicyManager, mFeedSize, mFeedItem);
                if (policyResult != AnaDownloadPolicyManager.POLICY_OK)
                    return;
            }
            if (policyResult == AnaDownloadPolicyManager.POLICY_OK) {
                // download only when there is no policy constraint
                if (mFeedItem.getScope() == MapScope.WEBCONTENT) {
                    final boolean preposition = VocAccelerator.getInstance()
                            .getSecurePreferenceBoolean("preposition", true);
                    final boolean enableFgSegment = VocAccelerator.getInstance()
                            .getSecurePreferenceBoolean("enable_fgsegments", false);
                    boolean fgSegment = AkaSessionHandler.isFgSegment(mFeedItem.getSegment());
                    // Prepositioned segments need the preposition preference, true by default.
                    // Foreground segments need enable_fgsegments, false by default.
                    if ((!preposition && !fgSegment) || (!enableFgSegment && fgSegment)) {
                        //do not download if this kind of segment is not enabled
                        return;
                    }

                    //Check if the content is still fresh, then don't download again
                    boolean expired = true;
                    // Freshness is only checked for a copy that was refreshed before and is marked
                    // ready; otherwise expired stays true and the resource is fetched.
                    if (mFeedItem.getRefreshTimeStamp() > 0 && mFeedItem.isResourceReady()) {
                        //we just want to check if it's about to expire
                        long expiration = mFeedItem.getRefreshTimeStamp() +
                                TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(mFeedItem, AnaUtils.getSDKSharedPreferences(mContext)))
                                - System.currentTimeMillis();

                        // Example: a copy refreshed 60 minutes ago with a max age of 70 minutes
                        // has 10 minutes left. That is below the 15 minute buffer, so it counts as
                        // expired and is fetched again.
                        expired = expiration < sExpirationBuffer;
                    }
                    if (!expired) {
                        Logger.dd("AnaResourceDndRunnable: Web Content not expired, url: " + mFeedItem.getUrl());

                        //Mark the resource ready in the provider
                        contentValues.clear();
                        contentValues.put("resourceready", true);
                        mContext.getContentResolver().update(Uri.parse(
                                        AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + mFeedItem.getId()),
                                contentValues, null, null);
                        return;
                    }
                    //Content might have changed, set resourceready to false until it is downloaded again
                    contentValues.clear();
                    contentValues.put("resourceready", false);
                    mContext.getContentResolver().update(Uri.parse(
                                    AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + mFeedItem.getId()),
                            contentValues, null, null);
                }
                // downloadUrl leaves mFeedSize, mFeedType and the web-content header fields set
                // for the provider updates below.
                final boolean downloadResult = downloadUrl();
                if (downloadResult) {
                    // download success
                    contentValues.clear();
                    contentValues.put("resourceready", true);
                    contentValues.put("status", 0);
                    contentValues.put("preferredstream",
                            mFeedItem.getPreferredBitrate());
                    // Size is written only when a real size was learned that differs from the
                    // stored one, so Long.MIN_VALUE never reaches the provider.
                    if (mFeedSize > 0 && mFeedSize != storedSize) {
                        contentValues.put("size", mFeedSize);
                    }
                    if (mFeedItem.getScope() == MapScope.WEBCONTENT) {
                        contentValues.put("responseheaders",
                                AkaHttpUtils.convertToStringHeaders(mResponseHeaders));
                        contentValues.put("maxage", mMaxAgeInSeconds);
                        contentValues.put("refreshtimestamp",
                        System.currentTimeMillis());
                        if (!TextUtils.isEmpty(mFeedType) && !mFeedType.equals(mFeedItem.getType())) {
                            contentValues.put("feedtype", mFeedType);
                        }

                        // Stored as 1 or 0, taken from the last response parsed by
                        // updateResponseHeaders.
                        contentValues.put("mustRevalidate",
                        mMustRevalidate ? 1 : 0);

                    }

                    mContext.getContentResolver().update(Uri.parse(
                                    AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + mFeedItem.getId()),
                            contentValues, null, null);

                } else {
                    // download fail
                    contentValues.put("hidden", 1);

                    if (mFeedSize > 0 && mFeedSize != storedSize) {
                        contentValues.put("size", mFeedSize);
                    }
                    if (mFeedItem.getScope() == MapScope.WEBCONTENT
                            && !TextUtils.isEmpty(mFeedType) && !mFeedType.equals(mFeedItem.getType())) {
                        contentValues.put("feedtype", mFeedType);
                    }
                    mContext.getContentResolver().update(Uri.parse(
                                    AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + mFeedItem.getId()),
                            contentValues, null, null);
                }
            } else {
                // cannot download: out of policy
                Logger.d("AnaResourceDndRunnable:  Out of policy window, break "
                        + mFeedItem.getVideoFileName());
                contentValues.put("hidden", 1);

                mContext.getContentResolver().update(Uri.parse(
                                AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + mFeedItem.getId()),
                        contentValues, null, null);
            }

        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map", LOG_TAG, ex);

            // The value from freeMemory is multiplied by 1048576, so it is treated as megabytes;
            // under 1 MB in bytes sets the disk-space flag.
            final double freeSpaceLeft = AnaDiskUtils.freeMemory(mFeedItem.getSourcePath()) * 1048576f;

            if (freeSpaceLeft < 1048576f) {

                result.isDiskSpaceNotEnough = true;
            }
        } finally {

            // Runs on every path after addFeed succeeded, including the early returns inside the
            // try, so the feed is released.
            downloadManager.removeFeed(mFeedItem.getId(), mForegroundDownload);

        }

    }

    /**
	 * Represents the result of the resource download.
	 */
	private class DownloadResult {

		int resultPolicy;
		/**
		 * Stays -1 when no response code is recorded.
		 */
		int resultHttpResponseCode = -1;
		boolean resultCongestion;
		boolean isDiskSpaceNotEnough;
	}

	/**
	 * Downloads the feed item's URL, sending the stored cookies for it.
	 */
	private boolean downloadUrl() {

		// The host is null, so cookies are looked up for the URL as given and no Host header is
		// added.
		final DownloadResult result = new DownloadResult();
		final HashMap<String, String> requestHeaders = new HashMap<String, String>();
		addCookiesToRequestHeadersFor(mFeedItem.getUrl(), null, requestHeaders);
		return downloadMAPUrl(mFeedItem.getUrl(), null, requestHeaders, result);
	}

	/**
	 * Asks the cookie manager for cookies matching the URL (with its host swapped when host is
	 * given) and joins the returned Cookie values with ";" into one Cookie header. Any exception,
	 * including a malformed URI, leaves requestHeaders untouched.
	 */
	private static void addCookiesToRequestHeadersFor(final String url, final String host,
													  final Map<String, String> requestHeaders) {
		try {
			final Map<String, List<String>> cookiesResponseHeaders = AkaCookieManager
					.getInstance().get(new URI(getUrl(url, host)),
							convertToUrlConnectionHeaders(requestHeaders));
			if (cookiesResponseHeaders != null && !cookiesResponseHeaders.isEmpty()) {
				final List<String> cookies = cookiesResponseHeaders.get("Cookie");
				final StringBuilder cookieBuilder = new StringBuilder();
				for (final String cookie : cookies) {
					if (cookieBuilder.length() > 0) {
						cookieBuilder.append(";");
					}
					cookieBuilder.append(cookie);
				}
				requestHeaders.put("Cookie", cookieBuilder.toString());
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Replaces the first occurrence of the URL's host with host. For a URL with host A and a host
	 * argument of B, the first A in the string becomes B. An empty host or a malformed URL returns
	 * url unchanged.
	 */
	private static String getUrl(final String url, final String host) {
		if (!TextUtils.isEmpty(host)) {
			try {
				final URL aUrl = new URL(url);
				return url.replaceFirst(aUrl.getHost(), host);
			} catch (final Exception e) {
				return url;
			}
		} else {
			return url;
		}
	}

	/**
	 * Wraps each single header value in a one-element list, the multi-value shape the cookie
	 * manager's get takes.
	 */
	private static Map<String, List<String>> convertToUrlConnectionHeaders(
			final Map<String, String> map) {
		final Map<String, List<String>> headers = new HashMap<String, List<String>>();
		for (final Map.Entry<String, String> entry : map.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			final List<String> list = new ArrayList<String>();
			list.add(value);
			headers.put(key, list);
		}
		return headers;
	}

	/**
	 * Download a resource from the given URL.
	 */
	private boolean downloadMAPUrl(final String url, final String host,
								   final HashMap<String, String> requestHeaders,
								   final DownloadResult result) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream bufferedOutputStream = null;
		InputStream input = null;
		boolean resultCongestion = false;
		// Copied into the result holder by the outer finally block.
		int resultPolicy = AnaDownloadPolicyManager.POLICY_OK;
		// Stays -1 until a response arrives. Any code other than 200, 206 or 304 sends the loop to
		// the next attempt.
		int mResultHttpResponseCode = -1;
		// Also decides after the loop whether a failed download's file is kept for a later resume.
		boolean resumeIfPartiallyDownloaded = false;
		// size the file is checked against; set to the file length once a download completes
		long inititalSize = mFeedSize;
		// Set only by a completed pass; the final check requires it for web content.
		boolean downloadCompleted = false;

		final String folderPath = VocUtils.getMediaPath(mContext, mFeedItem);
		// The same file is used across attempts and runs. Its existing length drives resuming, and
		// its final length decides success.
		final File file = new File(folderPath + mFeedItem.getVideoFileName());
		final boolean isWebContent = mFeedItem.getScope() == MapScope.WEBCONTENT;


		try {
			final long start = System.currentTimeMillis();
			// Lowers the priority of the calling thread, and nothing here restores it afterwards.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			for (int retryCount = 0; retryCount < MAX_RETRY_COUNT; retryCount++) {
				// The buffer length doubles as the 4 KB free-space threshold in the catch block
				// below.
				final byte[] buffer = new byte[1024 * 4];

				int read;

				try {

					//check download policy
					resultPolicy = mDownloadPolicyManager.isDownloadPermitted();
					// Policy is checked again on each attempt, since conditions can change during
					// retry waits. A failure breaks out of the loop to the length check after it.
					if (resultPolicy == AnaDownloadPolicyManager.POLICY_OK) {
						mFeedItem.setSize(mFeedSize);
						resultPolicy = isDownloadPolicyAllowed(mContext, mDownloadPolicyManager,
								mFeedSize, mFeedItem);
					}

					if (resultPolicy != AnaDownloadPolicyManager.POLICY_OK) {
						Logger.e("AkaSdkLogger-map", LOG_TAG + " downloadMAPUrl: Out of policy window, break "
								+ file.getName() + " " + file.length());
						break;
					}
					Logger.d( LOG_TAG + ": downloadMAPUrl: downloading url = " + url
								+ " to path " + mFeedItem.getSourcePath());
					long totalRead = 0;
					final URL aurl = new URL(url);
					final boolean https = aurl.getProtocol().equalsIgnoreCase("https");
					// The connection goes through AkaURLStreamHandler, which is told whether the
					// URL is https. The instanceof checks below then pick the SDK's own connection
					// types for SSL settings and header parsing.
					final URL internalUrl = new URL(null, url, new AkaURLStreamHandler(https));
					urlConnection = (HttpURLConnection) internalUrl.openConnection();
					
					final String userAgent;
					if (isWebContent) {
						// WebSettings.getDefaultUserAgent exists only from API 17, so older
						// devices send the fixed mobile string.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							userAgent = WebSettings.getDefaultUserAgent(mContext);
						}else {
							userAgent = MOBILE_USER_AGENT_STRING;
						}
					} else {
						userAgent = AnaUtils.getUserAgentString(mContext);
					}

					// For non-web content, range support is probed with a separate HEAD request on
					// every attempt; web content is always downloaded in full.
					resumeIfPartiallyDownloaded = isWebContent ? false : isRangeSupported(url, host, requestHeaders);
					long downloadedSize = 0;

				// A missing file is created empty. For an existing file, non-web content takes its
				// length as the resume offset, while web content sends the stored ETag and
				// Last-Modified so the server may answer 304.
				if (!file.exists()) {
					file.createNewFile();
				} else {
					if (!isWebContent) {
						downloadedSize = file.length();
					} else {
						// mResponseHeaders is replaced here by the stored headers, so
						// updateResponseHeaders later merges the new ones over them.
						mResponseHeaders = AkaHttpUtils
								.parseHeadersFromString(mFeedItem.getRespHeaders());
						final String etag = mResponseHeaders.get("etag");
						if (!TextUtils.isEmpty(etag)) {
							urlConnection.setRequestProperty("If-None-Match",
									AkaHttpUtils.getQuotedString(etag));
						}
						final String lastModifiedDate = mResponseHeaders.get("last-modified");
						if (!TextUtils.isEmpty(lastModifiedDate)) {
							urlConnection.setRequestProperty("If-Modified-Since", lastModifiedDate);
						}
					}

				}
				urlConnection.setRequestProperty("x-user-type", "sdk");
				urlConnection.setRequestProperty("User-Agent", userAgent);
				
				if (!TextUtils.isEmpty(host)) {
					urlConnection.setRequestProperty("Host", host);
				}
				
				// The per-host SSL socket factory and hostname verifier from AkaMap apply only to
				// web content on the SDK's secure connection type.
				if (urlConnection instanceof AkaSURLConnection && isWebContent) {
					final URI contentUri = new URI(url);
					final String host1 = contentUri.getHost();
					if (!TextUtils.isEmpty(host1)) {
						final MapConnectionParameters params = AkaMap.getInstance()
								.getConnectionParameters(host1);
						if (params != null) {
							if (params.getSSLSocketFactory() != null) {
								((AkaSURLConnection) urlConnection).setSSLSocketFactory(params
										.getSSLSocketFactory());
							}
							if (params.getHostnameVerifier() != null) {
								((AkaSURLConnection) urlConnection).setHostnameVerifier(params
										.getHostnameVerifier());
							}
						}
					}
				}

				urlConnection.setRequestMethod("GET");
				urlConnection.setReadTimeout(CONNECTION_READ_TIMEOUT);

				// Billing headers are set before requestHeaders, so a caller header with the same
				// name, such as Cookie, overrides them.
				final HashMap<String, String> pbsHeaders = AnaUtils.getBillingHeaders(mContext,
						mFeedItem.getId());
				if (pbsHeaders != null && !pbsHeaders.isEmpty()) {
					for (final Map.Entry<String, String> entry : pbsHeaders.entrySet()) {
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				if (!requestHeaders.isEmpty()) {
					for (final Map.Entry<String, String> entry : requestHeaders.entrySet()) {
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				// The append stream is opened only for a resumed non-web download; in every other
				// case it is created after the response is checked.
				if (downloadedSize > 0 && resumeIfPartiallyDownloaded && !isWebContent) {
					Logger.d("AnaResourceDndRunnable: " + "Resume download "
							+ file.getName() + " feed " + mFeedItem.getTitle() + " from "
							+ downloadedSize);
					urlConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
					bufferedOutputStream = new BufferedOutputStream(
							new FileOutputStream(file, true));
				}

				urlConnection.connect();
				mResultHttpResponseCode = urlConnection.getResponseCode();
				mFeedType = urlConnection.getContentType();
				AkaResponseHeaderParser parser = null;
				if (urlConnection instanceof AkaSURLConnection) {
					parser = new AkaResponseHeaderParser(
							((AkaSURLConnection) urlConnection).getResponseHeaders(true));
				} else if (urlConnection instanceof AkaURLConnection) {
					parser = new AkaResponseHeaderParser(
							((AkaURLConnection) urlConnection).getResponseHeaders(true));
				}
				final AkaCookieManager cookieManager = AkaCookieManager.getInstance();
				// Cookies are stored only for 200, 206 and 304 responses.
				if (mResultHttpResponseCode == HttpURLConnection.HTTP_OK
						|| mResultHttpResponseCode == HttpURLConnection.HTTP_PARTIAL) {
					cookieManager.put(new URI (getUrl(url, host)),
							urlConnection.getHeaderFields());
				} else if (mResultHttpResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					//update headers if applicable
					cookieManager.put(new URI (getUrl(url, host)),
							urlConnection.getHeaderFields());
					mDuration = System.currentTimeMillis() - start;
					Logger.d("AkaSdkLogger-map", LOG_TAG + ": 304 not modified: " + url);
					updateResponseHeaders(parser);
					// A 304 counts as success without touching the file. The inner and outer
					// finally blocks still close the stream and disconnect.
					return true;
				} else {
					// Any other status retries at once, with no wait, after the finally block
					// disconnects.
					continue;
				}

				if (isWebContent && parser != null) {
					// A parser that refuses the response ends the download as failed, without
					// further attempts.
					if (!parser.canDownload()) {
						Logger.e("AkaSdkLogger-map", LOG_TAG
								+ ": Content not downloadable: " + url);
						return false;
					}
				}

				// A full 200 answer to a Range request carries the whole body, so the append
				// stream is dropped and the file is written afresh.
				if (mResultHttpResponseCode == HttpURLConnection.HTTP_OK && bufferedOutputStream != null) {
					bufferedOutputStream.close();
					bufferedOutputStream = null;
				}
				if (bufferedOutputStream == null) {
					// Without a resume, the file is truncated and rewritten from the start.
					bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
				}

				input = urlConnection.getInputStream();

				if (isWebContent && internalUrl.getProtocol().equals("https")) {
					// web content fetched over https is stored encrypted
					input = new SecureWriter(mContext).getEncryptedInputStream(input);
				}

				// getContentLength returns -1 when the length is unknown or exceeds the int range.
				int fileLength = urlConnection.getContentLength();
				// For web content, a known length is checked against the size policy before any
				// byte is written; the file is deleted if the check fails.
				if (fileLength > 0 && isWebContent) {
					mFeedSize = fileLength;
					mFeedItem.setSize(mFeedSize);
					if (isDownloadPolicyAllowed(mContext, mDownloadPolicyManager, mFeedSize,
							mFeedItem) != 0) {
						if (file != null && file.exists()) {
							try {
								file.delete();
							} catch (Exception e) {
								//
							}
						}
						return false;
					}
				}
				long partialDownloadSize = 1024 * 1024 * 2;
				while ((read = input.read(buffer)) > 0) {
					if (mTTFB <= 0) {
						mTTFB = System.currentTimeMillis() - start;
					}

					// re-check the download policy after every 2 MB
					if (totalRead >= partialDownloadSize) {
						final int currentPolicy = mDownloadPolicyManager.isDownloadPermitted();
						if (currentPolicy != AnaDownloadPolicyManager.POLICY_OK) {
							if (file != null && file.exists()) {
								try {
									file.delete();
								} catch (Exception e) {
									//
								}
							}
							// The exception goes to the catch below, which waits and retries; the
							// next attempt's policy check then breaks out of the loop.
							throw new Exception("Out of Policy break, result: "
									+ AnaDownloadPolicyManager.getPolicyDescription(currentPolicy));
						}
						// Example: checks fire on the first read after 2 MB, 4 MB, 6 MB and so on
						// have been written, because the threshold moves up by 2 MB after each
						// one.
						partialDownloadSize += 1024 * 1024 * 2;
					}
					bufferedOutputStream.write(buffer, 0, read);
					// Flushing after each chunk keeps received bytes on disk if the attempt fails
					// midway, and a later resume builds on them.
					bufferedOutputStream.flush();
					totalRead += read;
				}
				input.close();
				// When the body length differs from mFeedSize, for example with non-web content or
				// a -1 Content-Length, the size is taken from the file and checked against the
				// policy again. After a resume, the file length includes the earlier bytes.
				if (mFeedSize != fileLength) {
					mFeedSize = file.length();
					mFeedItem.setSize(mFeedSize);
					if (isDownloadPolicyAllowed(mContext, mDownloadPolicyManager, mFeedSize,
							mFeedItem) != 0) {
						if (file != null && file.exists()) {
							try {
								file.delete();
							} catch (Exception e) {
								//
							}
						}
						return false;
					}
				}

				// The whole file length is added to tracked disk usage, not just the bytes of this
				// attempt.
				AnaDiskUtils.addToUsedMemory(file.length());

				// Fewer bytes read than Content-Length counts as incomplete and goes to the next
				// retry. When Content-Length is -1, totalRead < fileLength is false, so the pass is
				// treated as complete.
				if (totalRead < fileLength) {
					// the file is not completed with the feed size, make it
					// for retry
					continue;
				} else {
					// success with both feed size and file length
					mDuration = System.currentTimeMillis() - start;
					if (resumeIfPartiallyDownloaded && downloadedSize > 0 && !isWebContent) {
						Logger.d("AnaResourceDndRunnable: downloadMAPUrl: Range Downloaded  file with size "
								+ file.getName() + " " + file.length() + " took " + mDuration + " " + totalRead);
					} else {
						Logger.d("AnaResourceDndRunnable: downloadMAPUrl: Downloaded  file with size "
								+ file.getName() + " " + file.length() + " took " + mDuration + " " + totalRead);
					}
					// Matching inititalSize to the finished file lets the length check after the
					// loop succeed, even when the expected size was unknown or different.
					if (file.length() != inititalSize) {
						inititalSize = file.length();
					}
					downloadCompleted = true;
					// Only the bytes read in this pass count toward the daily usage.
					mDownloadPolicyManager.updateDayUsage(totalRead);
					updateResponseHeaders(parser);
					break;
				}

			} catch (final Exception e) {
				Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.getMessage());
				// Free space below one buffer (4 KB) stops retrying; any other failure waits 2
				// seconds before the next attempt.
				final double freeSpaceLeft = AnaDiskUtils.freeMemory(mFeedItem.getSourcePath()) * 1048576f;

				if (freeSpaceLeft < buffer.length) {
					result.isDiskSpaceNotEnough = true;
					break;
				}
				synchronized (this) {
					try {
						Logger.d("AnaResourceDndRunnable:" + " downloadMAPUrl: "
								+ "Cannot get connection, wait and attempt " + retryCount);
						// wait releases this object's monitor while it sleeps. An interrupt just
						// ends the wait early, and the loop goes on.
						wait(CONNECTION_RETRY_INTERVAL);
					} catch (final InterruptedException e1) {
					}
				}
			} finally {
				try {
					if (bufferedOutputStream != null) {
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
				} catch (final Exception ex) {

				}
				// Cleared so the next attempt opens its own stream instead of reusing a closed
				// one.
				bufferedOutputStream = null;
				if (urlConnection != null) {
					urlConnection.disconnect();
					urlConnection = null;
				}

			}
		}
	} catch (final Exception e) {
		Logger.d("AnaResourceDndRunnable:" + " downloadMAPUrl: "
						+ "Cannot download file " + file.getName());
	} finally {
			if (result != null) {
				result.resultCongestion = resultCongestion;
				result.resultPolicy = resultPolicy;
			}


	}

		// Success is judged by the file length: a complete body leaves it equal to inititalSize.
		// Web content also needs a completed pass, since an old cached copy may match too. When
		// mFeedSize was unknown, inititalSize is Long.MIN_VALUE and only the length set on a
		// completed pass can match it.
		if (file.length() == inititalSize && (downloadCompleted || !isWebContent)) {
		    return true;
		} else {
	  	   // A failed download that left bytes on disk still counts them toward daily usage.
	  	   if (file.length() > 0) {
				Logger.d("AnaResourceDndRunnable:" + " downloadMAPUrl: "
						+ "Partial download " + file.getName() + " " + file.length()+" took "+mDuration);
				mDownloadPolicyManager.updateDayUsage(file.length());
			}
			// The file is kept only when the resource supports ranges and has data, so a later run
			// can resume it. Otherwise it is renamed with a timestamp suffix and then deleted.
			if (!resumeIfPartiallyDownloaded || (file.length() == 0)) {
				Logger.e("AkaSdkLogger-map", "AnaResourceDndRunnable: deleting file: " + file.getName() + ", rangeSupported: " + resumeIfPartiallyDownloaded + ", file len: " + file.length());
				// remove the file
				final File newFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(newFile);
				newFile.delete();
			}
		}

		return false;
	}

		/**
		 * Acts only on web content. It merges the parser's bare headers over mResponseHeaders, so
		 * headers missing from a 304 keep their stored values. It also records max age in seconds
		 * (an expiry of 90500 ms gives 90) and the must-revalidate flag for run to store.
		 */
		private void updateResponseHeaders(final AkaResponseHeaderParser parser) {
		if (mFeedItem.getScope() == MapScope.WEBCONTENT && parser != null) {
			final Map<String, String> headers = parser.getBareHeaders();
			if (mResponseHeaders == null) {
				mResponseHeaders = headers;
			} else {
				for (final String key : headers.keySet()) {
					mResponseHeaders.put(key, headers.get(key));
				}
			}
			mMaxAgeInSeconds = parser.getExpiry() / 1000;
			mMustRevalidate = parser.mustRevalidate();
		}
	}

		/**
		 * Returns the policy manager's verdict for this size and the media folder. A cache-full
		 * verdict also prunes cached web content to make room for later downloads, but this call
		 * still reports the failure.
		 */
		public static int isDownloadPolicyAllowed(final Context context,
			 final AnaDownloadPolicyManager policyManager, final long fileSize,
			 final AnaFeedItem feed) {
		final File sdkfolder = new File(AnaDiskUtils.getInternalStoragePath(context));
		int policyResult = AnaDownloadPolicyManager.POLICY_OK;
		if (sdkfolder == null) {
			policyResult = AnaDownloadPolicyManager.POLICY_CACHE_FULL;
		}

		final String folderPath = VocUtils.getMediaPath(context, null);
		policyResult = policyManager.isDownloadPermittedForSize(fileSize, feed, folderPath);

		if (policyResult != AnaDownloadPolicyManager.POLICY_OK) {
			Logger.d("AnaResourceDndRunnable: WebContent: " + "Download failed for url "
							+ feed.getUrl() + ",  policy  " + policyResult);
			//Try to clear space for future downloads and return fail
			if (policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
				AkaWebContentDownloader.pruneCacheIfNeeded(context, policyManager);
			}
			return policyResult;
		}

		return policyResult;
	}

	/*
	 * method to check if the file supports ranges
	 */
	private boolean isRangeSupported(final String url, final String mHostHeaderData,
			final HashMap<String, String> headers) {

		// Sends a HEAD request with the same headers through the default URL handler, not
		// AkaURLStreamHandler. It returns true only when Accept-Ranges is exactly "bytes"; an
		// IOException or any other value gives false.
		HttpURLConnection httpURLConnection = null;

		try {
			final URL feedUrl = new URL(url);
			if (feedUrl != null) {
				httpURLConnection = (HttpURLConnection) feedUrl.openConnection();
				if (httpURLConnection != null) {
					httpURLConnection.setRequestMethod("HEAD");
					if (!TextUtils.isEmpty(mHostHeaderData)) {
						httpURLConnection.setRequestProperty("Host", mHostHeaderData);
					}
					if (!headers.isEmpty()) {
						for (final Map.Entry<String, String> entry : headers.entrySet()) {
							httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}
					// getResponseCode sends the request; its value is ignored, and only the
					// Accept-Ranges header is read.
					httpURLConnection.getResponseCode();
					final String acceptRange = httpURLConnection.getHeaderField("Accept-Ranges");
					return acceptRange != null && acceptRange.equals("bytes");
				}
			}
		} catch (final IOException e) {
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		return false;
	}

   

}
