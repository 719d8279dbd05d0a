/*
 * Each request runs on the IntentService worker thread, one after another. The outcome name is
 * appended to the broadcast action, so a receiver registers for the outcomes it wants instead of
 * reading a result extra. MERGE_AND_DELETE is only passed back to the receiver and never acted on
 * here.
 */
package com.fentetro.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerMap) and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and MERGE_AND_DELETE as a local broadcast.
 */

public class AudioCacheLoader extends IntentService
{
	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
	 * the worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		String result = "LOADED";
		// A null name or an absent file is answered without opening anything, and no map is
		// registered for it.
		if(filename == null || getFileStreamPath(filename).exists() == false)
			result = "FILE_NOT_FOUND";
		else
		{
			try(InputStream in = openFileInput(filename))
			{
				AudioCacheMap map = AudioCacheMap.read(in);
				// Checked after the whole file has been read, so a map read while the service was
				// being destroyed is dropped instead of registered.
				if(cancelled)
					result = "CANCELLED";
				else
					AudioCacheService.registerMap(filename, map);
			}
			catch(IOException e)
			{
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.example.songs.lasthits.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// May be null in a FILE_NOT_FOUND broadcast when the request carried no name.
		done.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		done.putExtra("com.example.songs.lasthits.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.example.songs.lasthits.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
