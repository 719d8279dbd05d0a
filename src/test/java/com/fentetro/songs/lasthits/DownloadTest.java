/*
 * Serves a fixed song from a local HTTP server and drives the service's DOWNLOAD and DELETE
 * actions through a bound ServiceHost. The tests check the foreground notification, reuse of a
 * cached file, overwriting, HTTP and type errors, cancelling, autoplay, deletion and its failure,
 * and a download that finishes after the current cache file has changed.
 */
package com.fentetro.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * 20000 zero bytes, sent as 10 chunks of 2000.
	 */
	static final byte[] SONG = new byte[20000];
	final ServiceHost host = new ServiceHost();
	/**
	 * Counts requests per path. The server's handler threads update it, hence the concurrent map.
	 */
	final Map<String, Integer> requests = new ConcurrentHashMap<>();
	HttpServer server;
	AudioCacheService service;

	// Serves SONG as audio/mpeg: "/slow/" paths in chunks over two seconds, "/missing/" as 404,
	// "/page/" as an HTML page.
	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system pick a free port on loopback. uri reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			exchange.getResponseHeaders().set("Content-Type",
				path.startsWith("/page/") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Every response announces 20000 bytes, even the 404, so the downloader decides by
			// status code and type alone.
			exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, SONG.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				for(int i = 0; i < 10; i++)
				{
					out.write(SONG, i * 2000, 2000);
					out.flush();
					// A slow path takes about 10 × 200 ms = 2 s, which leaves time to see progress
					// or to cancel mid-download.
					if(path.startsWith("/slow/"))
						Thread.sleep(200);
				}
			}
			catch(Exception e)
			{
				// The client went away.
			}
		});
		server.start();
		// Bound after the server starts, so every test has both.
		service = host.bind();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	String uri(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Intent action(String name, String fromUri)
	{
		return new Intent("com.example.songs.lasthits.AudioCache.action." + name, null, host.app,
			AudioCacheService.class).putExtra("com.example.songs.lasthits.extra.FROM_URI", fromUri);
	}

	// Sends DOWNLOAD for the URI and runs until the service's DOWNLOADED broadcast.
	Intent download(String fromUri) throws Exception
	{
		host.app.startService(action("DOWNLOAD", fromUri));
		return host.await("DOWNLOADED");
	}

	@Test
	public void downloadsASongWithProgressInTheForegroundNotification() throws Exception
	{
		String song = uri("/slow/a.mp3");
		host.app.startService(action("DOWNLOAD", song));
		NotificationManager notifications =
			(NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the download notification shows some progress. The slow path makes this
		// happen before the download ends.
		host.runUntil(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// The maximum is the announced length of 20000, and the text is the URI's last segment.
		assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("a.mp3", shown.extras.getString(Notification.EXTRA_TEXT));

		Intent downloaded = host.await("DOWNLOADED");
		String path = service.getFilePath(song);
		assertEquals(path, downloaded.getStringExtra("com.example.songs.lasthits.extra.TO_PATH"));
		assertNotNull(host.lastBroadcast("DOWNLOADING"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(song));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
		// The service is expected to leave the foreground once the download has ended.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedSongIsNotFetchedAgain() throws Exception
	{
		String song = uri("/a.mp3");
		download(song);
		host.app.startService(action("DOWNLOAD", song));
		Intent already = host.await("ALREADY_IN_CACHE");
		assertEquals(service.getFilePath(song),
			already.getStringExtra("com.example.songs.lasthits.extra.TO_PATH"));
		// One request in total shows that the second DOWNLOAD was answered from the cache.
		assertEquals(1, (int)requests.get("/a.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void overwriteFetchesIntoANewPathAndDeletesTheOldFile() throws Exception
	{
		String song = uri("/a.mp3");
		download(song);
		String oldPath = service.getFilePath(song);
		host.broadcasts.clear();
		host.app.startService(action("DOWNLOAD", song)
			.putExtra("com.example.songs.lasthits.extra.OVERWRITE", true));
		host.await("DOWNLOADED");
		String newPath = service.getFilePath(song);
		// The test expects a different path, and the old file deleted and reported as DELETED with
		// its path in TO_PATH.
		assertNotEquals(oldPath, newPath);
		assertFalse(new File(oldPath).exists());
		assertEquals(oldPath, host.lastBroadcast("DELETED")
			.getStringExtra("com.example.songs.lasthits.extra.TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(newPath).toPath()));
	}

	@Test
	public void aMissingSongOrAnHtmlPageEndsInError() throws Exception
	{
		// A 404 and an HTML page, which the service is expected to reject, must both end as ERROR
		// with no file left.
		for(String path : new String[]{"/missing/a.mp3", "/page/a.mp3"})
		{
			host.broadcasts.clear();
			host.app.startService(action("DOWNLOAD", uri(path)));
			host.await("ERROR");
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri(path)).status);
			assertFalse(service.isCached(uri(path)));
			assertFalse(new File(service.getFilePath(uri(path))).exists());
		}
	}

	@Test
	public void stoppingTheDownloaderCancelsTheDownload() throws Exception
	{
		String song = uri("/slow/a.mp3");
		host.app.startService(action("DOWNLOAD", song));
		host.await("DOWNLOADING");
		// Destroying the downloader sets its cancelled flag while the slow download is under way.
		host.running.get(FileDownloader.class.getName()).destroy();
		host.runUntil(() -> service.getItem(song).status == CacheItem.Status.CANCELLED);
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(song).status);
		assertFalse(new File(service.getFilePath(song)).exists());
	}

	@Test
	public void autoplaySendsTheIntentOnceDownloaded() throws Exception
	{
		// FLAG_IMMUTABLE is required for a PendingIntent on recent Android versions.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
			PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(action("DOWNLOAD", uri("/a.mp3"))
			.putExtra("com.example.songs.lasthits.extra.AUTOPLAY", true)
			.putExtra("com.example.songs.lasthits.extra.AUTOPLAY_INTENT", play));
		host.await("DOWNLOADED");
		// The first broadcast the app sent must be the autoplay intent.
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String song = uri("/a.mp3");
		String path = download(song).getStringExtra("com.example.songs.lasthits.extra.TO_PATH");
		host.app.startService(action("DELETE", song));
		Intent deleted = host.await("DELETED");
		assertEquals(song, deleted.getStringExtra("com.example.songs.lasthits.extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra("com.example.songs.lasthits.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(song));
	}

	@Test
	public void aPathThatCannotBeDeletedIsReported() throws Exception
	{
		String song = uri("/a.mp3");
		File file = new File(download(song).getStringExtra("com.example.songs.lasthits.extra.TO_PATH"));
		file.delete();
		// A non-empty directory now stands at the path, so File.delete on it fails.
		new File(file, "inside").mkdirs();
		host.broadcasts.clear();
		host.app.startService(action("DELETE", song));
		Intent error = host.await("ERROR");
		// The message is expected to come from the unable_to_delete_file string with the path
		// filled in.
		assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
			error.getStringExtra("com.example.songs.lasthits.extra.ERROR_MESSAGE"));
		// A failed delete must leave the song counted as cached.
		assertTrue(service.isCached(song));
	}

	@Test
	public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception
	{
		String song = uri("/slow/a.mp3");
		service.setCurrentFile("before", true);
		host.app.startService(action("DOWNLOAD", song));
		host.await("DOWNLOADING");
		// The current file changes while the slow download is running, so its result no longer
		// belongs to the current map.
		service.setCurrentFile("after", true);
		String path = host.await("DOWNLOADED").getStringExtra("com.example.songs.lasthits.extra.TO_PATH");
		assertFalse(service.isCached(song));

		// Unregistering forces the next load to read "before" from its file, which must now hold
		// the song.
		AudioCacheService.registerMap("before", null);
		host.broadcasts.clear();
		service.setCurrentFile("before", true);
		host.await("LOADED");
		assertTrue(service.isCached(song));
		assertEquals(path, service.getFilePath(song));
	}
}
