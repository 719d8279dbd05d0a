/*
 * Saving runs on the IntentService worker thread as a foreground service. The shared helpers
 * startForeground and write are also used by AudioCacheUpdater. The map to save must already be
 * registered with AudioCacheService under the same name that is sent as FILENAME.
 */
package com.fentetro.songs.lasthits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to the app's private
 * file of that name, and reports SAVED, ERROR or CANCELLED with FILENAME as a local broadcast.
 */

public class AudioCacheSaver extends IntentService
{
	// Not the download notification's id, so that ending this service leaves that one shown.
	static final int NOTIFICATION_ID = 1;

	/**
	 * Volatile because it is set on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Started as foreground services, the saver and the updater must call startForeground.
	static void startForeground(Service service)
	{
		// Uses the "audio_cache" channel with a fixed id, so the saver and the updater post one
		// shared notification rather than one each.
		service.startForeground(NOTIFICATION_ID,
			new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build());
	}

	// Writes the map to the app's private file of that name.
	static void write(Service service, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content of the file. The stream is closed even when
		// map.write throws.
		try(OutputStream out = service.openFileOutput(filename, MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs once per service instance, before the first intent is handled.
		startForeground(this);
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
		String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "SAVED";
		// Checked only once, before writing. A write that has already started always finishes.
		if(cancelled)
			result = "CANCELLED";
		else
		{
			try
			{
				// A name with no registered map is reported as ERROR and no file is written.
				if(map == null)
					throw new IOException("No cache map registered under " + filename);
				write(this, filename, map);
			}
			catch(IOException e)
			{
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.example.songs.lasthits.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
