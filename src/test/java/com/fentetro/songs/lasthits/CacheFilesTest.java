/*
 * Uses AudioCacheSaver, AudioCacheLoader and the service's SAVE_CACHE and LOAD_CACHE actions to
 * check saving, loading, reloading, merging and saving on destroy. Cache files are written into
 * the app's private storage, and saveFileWithSong clears the registered map afterwards so that
 * only the file holds it.
 */
package com.fentetro.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
	static final String SONG = "http://songs.test/a.mp3";
	final ServiceHost host = new ServiceHost();
	final AudioCacheService service = host.bind();

	/**
	 * Builds a start intent for AudioCacheService with the given action and FILENAME.
	 */
	Intent action(String name, String filename)
	{
		return new Intent("com.example.songs.lasthits.AudioCache.action." + name, null, host.app,
			AudioCacheService.class).putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
	}

	// Has AudioCacheSaver write a cache file that holds SONG, persisted at path.
	void saveFileWithSong(String filename, String path) throws Exception
	{
		// None of these paths exist, so setPath deletes nothing.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(SONG, path);
		map.setPersisted(SONG, true);
		AudioCacheService.registerMap(filename, map);
		host.app.startService(new Intent(host.app, AudioCacheSaver.class)
			.putExtra("com.example.songs.lasthits.extra.FILENAME", filename));
		// Waits for the file, then settles so the saver's broadcast is handled before the map is
		// unregistered.
		host.runUntil(() -> host.app.getFileStreamPath(filename).exists());
		host.settle();
		// As after a restart of the app: only the file holds the map.
		AudioCacheService.registerMap(filename, null);
	}

	@Test
	public void saveWritesTheMapAndSkipsAnUnchangedOne() throws Exception
	{
		// Changes the live map so the first save has something new to write.
		service.setItemStatus(SONG, CacheItem.Status.QUEUED);
		host.app.startService(action("SAVE_CACHE", "saved"));
		assertEquals("saved", host.await("SAVED").getStringExtra("com.example.songs.lasthits.extra.FILENAME"));
		File file = host.app.getFileStreamPath("saved");
		assertTrue(file.exists());

		file.delete();
		host.broadcasts.clear();
		// Nothing changed since the last save, so ONLY_IF_CHANGED should write no file and send no
		// SAVED. The earlier file was deleted so that any new write would show.
		host.app.startService(action("SAVE_CACHE", "saved")
			.putExtra("com.example.songs.lasthits.extra.ONLY_IF_CHANGED", true));
		host.settle();
		assertFalse(file.exists());
		assertNull(host.lastBroadcast("SAVED"));
	}

	@Test
	public void aCurrentFileIsLoadedAndReloaded() throws Exception
	{
		saveFileWithSong("current", "/music/a.mp3");
		service.setCurrentFile("current", true);
		host.await("LOADED");
		assertTrue(service.isCached(SONG));
		assertEquals("/music/a.mp3", service.getFilePath(SONG));

		host.broadcasts.clear();
		// An empty FILENAME is expected to reload the current file, which the LOADED broadcast
		// names.
		host.app.startService(action("LOAD_CACHE", ""));
		assertEquals("current", host.await("LOADED").getStringExtra("com.example.songs.lasthits.extra.FILENAME"));
		assertTrue(service.isCached(SONG));

		service.setCurrentFile("absent", true);
		// A missing file is expected to give ERROR with an empty FILE extra.
		assertEquals("", host.await("ERROR").getStringExtra("com.example.songs.lasthits.extra.FILE"));
	}

	@Test
	public void loadCacheMakesAnotherFileCurrentEachTimeItIsAsked() throws Exception
	{
		saveFileWithSong("other", "/music/a.mp3");
		// Asking twice checks that a file that is already current is loaded again rather than
		// skipped.
		for(int i = 0; i < 2; i++)
		{
			host.broadcasts.clear();
			host.app.startService(action("LOAD_CACHE", "other"));
			assertEquals("other", host.await("LOADED").getStringExtra("com.example.songs.lasthits.extra.FILENAME"));
			assertEquals("/music/a.mp3", service.getFilePath(SONG));
		}
	}

	@Test
	public void mergingAnOldFileTakesItsItemsAndDeletesIt() throws Exception
	{
		saveFileWithSong("old", "/music/a.mp3");
		service.setCurrentFile("current", true);
		// "old" exists and "gone" never did. Both are loaded for merging into the current map.
		for(String old : new String[]{"old", "gone"})
			host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra("com.example.songs.lasthits.extra.FILENAME", old)
				.putExtra("com.example.songs.lasthits.extra.MERGE_AND_DELETE", true));
		// Waits until the merged file has been deleted and the absent one has been recorded as not
		// found.
		host.runUntil(() -> host.app.getFileStreamPath("old").exists() == false
			&& AudioCacheService.wasNotFound(host.app, "gone"));
		assertEquals("/music/a.mp3", service.getFilePath(SONG));
		assertTrue(service.isCached(SONG));
		assertFalse(host.app.getFileStreamPath("old").exists());
		// A merged and deleted file is also expected to count as not found from then on.
		assertTrue(AudioCacheService.wasNotFound(host.app, "old"));
		assertTrue(AudioCacheService.wasNotFound(host.app, "gone"));
	}

	@Test
	public void destroySavesAChangedMap() throws Exception
	{
		service.setCurrentFile("destroyed", true);
		host.settle();
		// A change after the file became current, so destroy has a changed map to save.
		service.setItemStatus(SONG, CacheItem.Status.QUEUED);
		host.running.get(AudioCacheService.class.getName()).destroy();
		host.runUntil(() -> host.app.getFileStreamPath("destroyed").exists());
		assertTrue(host.app.getFileStreamPath("destroyed").exists());
	}
}
