/*
 * Drives AudioCacheService through its public methods on a freshly bound host. The tests check
 * item queries, state setters with the listener and the STATUS_CHANGE broadcast, and, directly on
 * two maps, the merge rule of AudioCacheMap.absorb.
 */
package com.fentetro.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	static final String SONG = "http://songs.test/a.mp3";
	final ServiceHost host = new ServiceHost();
	/**
	 * Built per test instance, so every test starts with a new host and service.
	 */
	final AudioCacheService service = host.bind();

	@Test
	public void queriesAnswerTheItemsState() throws Exception
	{
		// An unknown song is not ready, has path "", and shows a READY status.
		assertFalse(service.isReady(SONG));
		assertEquals("", service.getFilePath(SONG));
		assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);

		service.setItemStatus(SONG, CacheItem.Status.QUEUED);
		service.setItemPersisted(SONG, true);
		// The test expects a queued, persisted item to count as ready.
		assertTrue(service.isReady(SONG));
		assertEquals(CacheItem.Status.QUEUED, service.getItem(SONG).status);
		// Persisted without a path is not cached.
		assertFalse(service.isCached(SONG));
	}

	@Test
	public void settingStateChangesTheItemAndReportsStatusChanges() throws Exception
	{
		List<String> heard = new ArrayList<>();
		service.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		service.setItemStatus(SONG, CacheItem.Status.ERROR);
		// Progress and persisted changes are not status changes, so the listener should hear only
		// the ERROR.
		service.setProgress2(SONG, 40);
		service.setItemPersisted(SONG, true);

		CacheItem item = service.getItem(SONG);
		assertEquals(CacheItem.Status.ERROR, item.status);
		assertEquals(40, item.progress);
		assertTrue(item.persisted);
		assertEquals(List.of(SONG + " ERROR"), heard);
		// Besides the listener, the service is expected to broadcast the change with STATUS and
		// FILE extras.
		Intent change = host.await("STATUS_CHANGE");
		assertEquals("ERROR", change.getStringExtra("com.example.songs.lasthits.extra.STATUS"));
		assertEquals(SONG, change.getStringExtra("com.example.songs.lasthits.extra.FILE"));
	}

	@Test
	public void absorbKeepsThisMapsPathOnlyWhereTheOtherItemHasNone()
	{
		AudioCacheMap loaded = new AudioCacheMap(null);
		loaded.setPath("kept", "/music/kept.mp3");
		loaded.setPath("replaced", "/music/old.mp3");
		AudioCacheMap live = new AudioCacheMap(null);
		// "kept" gets only a status in the live map, so its path stays "". absorb therefore keeps
		// the loaded item and its path.
		live.setStatus("kept", CacheItem.Status.QUEUED);
		live.setPath("replaced", "/music/new.mp3");
		loaded.absorb(live);
		assertEquals("/music/kept.mp3", loaded.getFilePath("kept"));
		assertEquals("/music/new.mp3", loaded.getFilePath("replaced"));
	}
}
