/*
 * Adapts a ContentDownloader and a VocFeedContentParser, both built from the same context, to the
 * FeedSource interface. The open and lookupIds methods delegate to the downloader, and flush runs
 * the parser. The sync and delete methods do nothing, and size always reports 1.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import java.util.List;

class RegistrationManager implements FeedSource {
	private ContentDownloader registrationHelper;
	private VocFeedContentParser cacheManager;
	
	RegistrationManager(Context context, boolean updateDb) {
		this.registrationHelper = new ContentDownloader(context, updateDb);
		this.cacheManager = new VocFeedContentParser(context);
	}
	
	@Override
	public void sync() {
	}

	@Override
	public AbstractContentDownloader.DownloadResult open(boolean regFeedDigest, String regFeedUrl) {
		return registrationHelper.downloadContent(regFeedDigest, regFeedUrl);
	}

	@Override
	public void flush() {
		cacheManager.parse();
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void delete(String urlPath) {
	}

	@Override
	public List<String> lookupIds(String[] urls) {
		return registrationHelper.resolveUrls(urls);
	}
}
