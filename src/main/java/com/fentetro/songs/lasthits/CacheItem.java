/*
 * A plain holder whose package-private fields AudioCacheMap reads and writes directly. A new item
 * is READY, not persisted, at progress 0, with an empty path.
 */
package com.fentetro.songs.lasthits;

/**
 * One song of the audio cache: the path of its file, whether that file is persisted (downloaded
 * and kept), its download progress and its status.
 */

public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean persisted;
	int progress;
	Status status = Status.READY;

	// An item with no path that is not persisted.
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
