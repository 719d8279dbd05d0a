/*
 * A map is changed and queried through its synchronized methods. Setters create an item for an
 * unknown key, but queries never add one. setStatus reports to statusListener, and setPath deletes
 * the file at an item's replaced path and reports the result to deleteListener. write and read
 * turn a map into UTF-8 JSON and back, and absorb merges a second map into this one.
 */
package com.fentetro.songs.lasthits;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cached songs by URI key. Its methods are synchronized, since AudioCacheSaver and
 * AudioCacheUpdater write a map from their own threads. A map is stored as JSON: per key its
 * path, persisted flag and status.
 */

public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String uri, String filePath, boolean success);
	}

	/**
	 * Holds no delete listener, so a path change on it never reports a deletion.
	 */
	static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	/**
	 * Called while this map's lock is held, so the listener runs inside setStatus's synchronized
	 * block.
	 */
	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	// The item under the key, created when absent.
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// The empty item is new and not stored, so asking about an unknown key leaves the map
		// unchanged.
		return (item != null ? item : CacheItem.empty());
	}
	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}
	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		// Both are needed. For example, a persisted item whose path is still "" is not cached.
		return (item != null && item.persisted && item.path.length() > 0);
	}
	public synchronized String getFilePath(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null ? item.path : "");
	}

	public synchronized void setStatus(String uri, CacheItem.Status status)
	{
		item(uri).status = status;
		if(statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}
	public synchronized void setPersisted(String uri, boolean persisted)
	{
		item(uri).persisted = persisted;
	}
	public synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	/**
	 * A file left at the item's former path is deleted, and the result told to deleteListener.
	 */
	public synchronized void setPath(String uri, String path)
	{
		CacheItem item = item(uri);
		String oldPath = item.path;
		item.path = path;
		// Nothing is deleted when the path is set to the same value, when there was no old path,
		// or when no file is left there. In those cases deleteListener hears nothing.
		if(oldPath.length() > 0 && oldPath.equals(path) == false && new File(oldPath).exists())
		{
			boolean success = new File(oldPath).delete();
			if(deleteListener != null)
				deleteListener.onDelete(uri, oldPath, success);
		}
	}

	// The folder songs are downloaded into: the app's own folder in the shared music directory.
	public String getDirectory()
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return new File(music, "LastHits").getPath();
	}

	/**
	 * A path in getDirectory() named from the URI's last segment that no existing file has:
	 * "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
	 */
	public String generatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if(name == null || name.length() <= 0)
			name = "song";
		int dot = name.lastIndexOf('.');
		String base = (dot > 0 ? name.substring(0, dot) : name);
		String extension = (dot > 0 ? name.substring(dot) : "");
		File file = new File(getDirectory(), name);
		for(int i = 1; file.exists(); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getPath();
	}

	/**
	 * Takes in the other (live) map's items. For a key both hold, the other's item wins unless it
	 * has no path and this one's has.
	 */
	public synchronized void absorb(AudioCacheMap other)
	{
		// Holds both locks, this map's first, so neither map can change during the merge.
		synchronized(other)
		{
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				// For example, "replaced" with the other path "/music/new.mp3" takes the other
				// item. "kept", where the other item has path "" and this one has
				// "/music/kept.mp3", keeps this item. The other map's item objects are put in as
				// they are, so afterwards both maps hold the same objects.
				if(mine == null || entry.getValue().path.length() > 0 || mine.path.length() <= 0)
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void write(OutputStream out) throws IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// Progress is not stored, so an item that is read back starts at progress 0.
				json.put(entry.getKey(), new JSONObject().put("path", item.path)
					.put("persisted", item.persisted).put("status", item.status.name()));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
	}

	public static AudioCacheMap read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops at the end of the stream, where read returns -1.
		for(int count; (count = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, count);
		AudioCacheMap map = new AudioCacheMap(null);
		try
		{
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for(Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject value = json.getJSONObject(key);
				CacheItem item = map.item(key);
				item.path = value.getString("path");
				item.persisted = value.getBoolean("persisted");
				// An unknown status name makes valueOf throw IllegalArgumentException, and a
				// missing field makes the JSON call throw. Both reach the caller as IOException.
				item.status = CacheItem.Status.valueOf(value.getString("status"));
			}
		}
		catch(JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}
}
