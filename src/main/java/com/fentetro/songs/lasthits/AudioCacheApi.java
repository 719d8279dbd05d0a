/*
 * Declares what a bound client can ask of the audio cache service: queries on one song's item by
 * its URI, starting or queueing a download, deleting a cached file, and setting an item's status,
 * progress or persisted flag. A single listener hears every status change.
 */
package com.fentetro.songs.lasthits;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on AudioCacheService.
 */

public interface AudioCacheApi
{
	/**
	 * Called with the song's URI and its new status each time a status is set on the map.
	 */
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	CacheItem getItem(String fileUri);
	boolean isReady(String fileUri);
	boolean isCached(String fileUri);
	String getFilePath(String fileUri);
	boolean queueDownload(String fileUri);
	boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean deleteCachedFile(String fileUri);
	void setItemStatus(String key, CacheItem.Status status);
	void setProgress2(String key, int progress);
	void setItemPersisted(String key, boolean persisted);
	void setStatusListener(StatusListener listener);
}
