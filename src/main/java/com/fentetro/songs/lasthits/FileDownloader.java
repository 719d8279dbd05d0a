/*
 * Requests are handled one at a time on the IntentService worker thread. Every stage is announced
 * through broadcast, which copies the request's extras so a receiver can tell which download a
 * report belongs to. Destroying the service sets the cancelled flag, which the read loop checks
 * before each read. The request may set OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES.
 */
package com.fentetro.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request after another on its own thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the
 * request's extras. A download that does not complete leaves no file behind.
 */

public class FileDownloader extends IntentService
{
	/**
	 * Volatile because onDestroy sets it on the main thread while the read loop reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled = false;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		// A download still running sees this and ends as CANCELLED.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * progress and total are only attached to PROGRESS. For other names, callers pass 0.
	 */
	private void broadcast(Intent request, String name, String errorMessage, long progress, long total)
	{
		Intent intent = new Intent("com.example.songs.lasthits.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if(errorMessage != null)
			intent.putExtra("com.example.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
		if(name.equals("PROGRESS"))
		{
			intent.putExtra("com.example.songs.lasthits.extra.PROGRESS_BYTES", progress);
			intent.putExtra("com.example.songs.lasthits.extra.TOTAL_BYTES", total);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.example.songs.lasthits.extra.TO_PATH");
		File file = new File(toPath);
		// An existing file without OVERWRITE ends the request before DOWNLOADING is sent. The
		// existing file is left untouched.
		if(intent.getBooleanExtra("com.example.songs.lasthits.extra.OVERWRITE", false) == false
			&& file.exists())
		{
			broadcast(intent, "ERROR", "File already exists: " + toPath, 0, 0);
			return;
		}
		broadcast(intent, "DOWNLOADING", null, 0, 0);
		HttpURLConnection connection = null;
		String result = "DOWNLOADED";
		String error = null;
		boolean writing = false;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.example.songs.lasthits.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			// Sends the request and waits for the status line. A connection failure here lands in
			// the IOException handler.
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Keeps only the media type, lower-cased. For example, "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", and a missing header becomes "".
			type = (type == null ? "" : type.split(";")[0].trim().toLowerCase());
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
				"com.example.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
			// The status code is checked before the type, so a 404 HTML page is reported by its
			// code.
			if(code < 200 || code > 299)
				error = "HTTP " + code + " for " + fromUri;
			else if(unacceptable != null && unacceptable.contains(type))
				error = "Unacceptable content type " + type + " for " + fromUri;
			else
			{
				// An unknown length, -1, becomes 0, so PROGRESS then reports a total of 0.
				long total = Math.max(connection.getContentLengthLong(), 0);
				long progress = 0;
				long lastReport = 0;
				byte[] buffer = new byte[8192];
				// Set before the output file is opened, so any failure from here on removes
				// whatever is at toPath.
				writing = true;
				try(InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file))
				{
					// The flag is checked before each read, so cancelling stops after at most one
					// more buffer of 8192 bytes. The loop ends normally when read returns -1.
					for(int count; cancelled == false && (count = in.read(buffer)) >= 0; )
					{
						out.write(buffer, 0, count);
						progress += count;
						// A few progress reports a second at most.
						if(System.currentTimeMillis() - lastReport >= 250)
						{
							lastReport = System.currentTimeMillis();
							broadcast(intent, "PROGRESS", null, progress, total);
						}
					}
				}
				// Checked after both streams are closed, so the file is complete or deleted below.
				if(cancelled)
					result = "CANCELLED";
			}
		}
		catch(IOException e)
		{
			error = "Download of " + fromUri + " failed: " + e;
		}
		finally
		{
			// Runs on success and failure alike, so the connection is released before the final
			// broadcast.
			if(connection != null)
				connection.disconnect();
		}
		// An error outranks CANCELLED when both happened.
		if(error != null)
			result = "ERROR";
		// Only a file this download began to write is removed.
		if(writing && result.equals("DOWNLOADED") == false)
			file.delete();
		// The final broadcast carries the error message, if any, and no progress extras.
		broadcast(intent, result, error, 0, 0);
	}
}
