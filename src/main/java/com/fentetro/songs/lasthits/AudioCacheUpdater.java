/*
 * Runs on the IntentService worker thread as a foreground service, sharing the saver's
 * notification. The map to update is found in a fixed order: the one registered with
 * AudioCacheService, then the private file of that name, then a new one. The item is changed in
 * that map, and the map is then written back through AudioCacheSaver.write.
 */
package com.fentetro.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a song downloaded for a cache file that is no longer current: in the map registered
 * under AUDIO_CACHE_FILENAME, else the one in the app's private file of that name, else a new
 * one, KEY gets PATH, persisted and DOWNLOADED, and the file is written back. Reports SAVED (with
 * the extras it received), ERROR or CANCELLED with KEY as a local broadcast.
 */

public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled = false;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Uses the same notification id as the saver, so both services show one notification.
		AudioCacheSaver.startForeground(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.songs.lasthits.extra.KEY");
		String result = "SAVED";
		try
		{
			// The registered map comes first. Changing it means whoever holds that map sees the
			// new item at once, as well as the file.
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if(map == null && getFileStreamPath(filename).exists())
			{
				try(InputStream in = openFileInput(filename))
				{
					map = AudioCacheMap.read(in);
				}
			}
			if(map == null)
				map = new AudioCacheMap(null);
			// If KEY already had a different path and a file is still there, setPath deletes that
			// file. Maps read from a file or created here have no delete listener, so the deletion
			// is not reported.
			map.setPath(key, intent.getStringExtra("com.example.songs.lasthits.extra.PATH"));
			map.setPersisted(key, true);
			// A registered map with a status listener reports this change.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Checked after the map has changed, so a registered map keeps the new item even when
			// the file is not written.
			if(cancelled)
				result = "CANCELLED";
			else
				AudioCacheSaver.write(this, filename, map);
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		Intent done = new Intent("com.example.songs.lasthits.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, including KEY and PATH, so a receiver can match the
		// result to its request.
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
