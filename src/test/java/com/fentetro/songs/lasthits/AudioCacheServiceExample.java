/*
 * Binds AudioCacheService through ServiceHost, optionally makes the -Dcache file current, then
 * turns each -Dintents entry into a start intent. After each step it lets the host settle and
 * prints the broadcasts that have arrived since the last print. At the end it destroys the service
 * so the broadcasts of its shutdown are printed too.
 */
package com.fentetro.songs.lasthits;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService in its host, Robolectric, as the app would. Run as
 *   mvn -q test -Dtest=AudioCacheServiceExample -Dcache=songs -Dintents='DOWNLOAD FROM_URI=...; SAVE_CACHE'
 * Each ';'-separated entry is a start intent: an action and KEY=value extras, the suffixes of the
 * service's action and extra names; an entry may begin with another service of the app to start.
 * Prints each AudioCache.broadcast.* the service sends, with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample
{
	/**
	 * Extra names are written without this prefix on the command line and printed without it.
	 */
	static final String EXTRA = "com.example.songs.lasthits.extra.";

	ServiceHost host;
	/**
	 * Index of the next broadcast to print, so earlier ones are never printed twice.
	 */
	int printed = 0;

	void printBroadcasts()
	{
		for(; printed < host.broadcasts.size(); printed++)
		{
			Intent intent = host.broadcasts.get(printed);
			StringBuilder line = new StringBuilder(intent.getAction().substring(
				"com.example.songs.lasthits.AudioCache.broadcast.".length()));
			// For example, a FILENAME extra holding "songs" prints as " FILENAME=songs".
			for(String key : intent.getExtras().keySet())
				line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
			System.out.println(line);
		}
	}

	@Test
	public void run() throws Exception
	{
		host = new ServiceHost();
		AudioCacheService service = host.bind();
		String cache = System.getProperty("cache", "");
		// An empty -Dcache leaves the current file unset.
		if(cache.length() > 0)
			service.setCurrentFile(cache, true);
		host.settle();
		printBroadcasts();
		for(String entry : System.getProperty("intents", "").split(";"))
		{
			if(entry.trim().isEmpty())
				continue;
			Intent intent = new Intent(host.app, AudioCacheService.class);
			for(String word : entry.trim().split("\\s+"))
			{
				int equals = word.indexOf('=');
				String value = word.substring(equals + 1);
				// Only the exact words "true" and "false" become boolean extras. Every other value
				// stays a string.
				if(equals > 0 && (value.equals("true") || value.equals("false")))
					intent.putExtra(EXTRA + word.substring(0, equals), Boolean.parseBoolean(value));
				else if(equals > 0)
					intent.putExtra(EXTRA + word.substring(0, equals), value);
				else if(word.startsWith("AudioCache") || word.equals("FileDownloader"))
					intent.setClassName(host.app, "com.fentetro.songs.lasthits." + word);
				else
					intent.setAction("com.example.songs.lasthits.AudioCache.action." + word);
			}
			System.out.println("> " + entry.trim());
			host.app.startService(intent);
			host.settle();
			printBroadcasts();
		}
		// Destroying the service last lets any broadcasts it sends on shutdown be printed before
		// the test ends.
		host.running.get(AudioCacheService.class.getName()).destroy();
		host.settle();
		printBroadcasts();
	}
}
