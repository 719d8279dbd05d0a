/*
 * Keeps one active audio cache map, starts downloads, deletions and cache-file saves and loads on
 * request, and reports every outcome as a local broadcast. Requests arrive through onStartCommand
 * or a bound caller and go out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Four receivers, registered in onCreate and removed in onDestroy, pick up
 * those helpers' broadcasts and update the map, the pending-download set and the active-download
 * count. The service stays in the foreground while that count is above zero. A static name-to-map
 * registry lets the saver and loader reach maps by file name. savingFile and loadingFile keep a
 * file from being saved or loaded twice at once.
 */
package com.fentetro.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current audio cache map, hands downloads to FileDownloader and relays
 * their progress and results as local broadcasts.  Cache map files are saved and loaded through
 * AudioCacheSaver and AudioCacheLoader.
 */

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Obtained in onCreate; used there to create the channel and later to post download progress.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and then reused, so each progress update only changes
	 * the text and the progress bar.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by download() that have not yet ended. Receivers lower it and
	 * clamp it at zero; reaching zero triggers saveIfChanged and leaves the foreground.
	 */
	private int activeCount = 0;
	/**
	 * Wall-clock millis of the last map change, set by the status listener and after a load or
	 * merge.
	 */
	private long lastChangeTime;
	/**
	 * Wall-clock millis of the last confirmed save. It is set only when a SAVED broadcast matches
	 * savingFile.
	 */
	private long lastSaveTime;

	// Names of the current file and the saving or loading file used by the map.  These keep track
	// of the respective files as asynchronous files are saved or loaded, in order to avoid
	// trying to re-save or re-load the same file.
	String currentFilename = "";
	/**
	 * Empty when no save is in flight. startSave refuses a second save of the same name, and the
	 * saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * Empty when no load is in flight. loadFile refuses to reload this name, and the loader
	 * receiver uses it to accept plain loads and their failures.
	 */
	private String loadingFile;
	/**
	 * Loaded by the saver receiver once the pending save ends in any way, then reset to empty.
	 * loadFile and a matching LOADED result also clear it.
	 */
	private String queuedFilename = "";

	// The active cache map.
	AudioCacheMap currentMap;

	// Set of keys currently downloading
	private Set<String> pendingDownloads;

	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and set to null
	 * in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set in onCreate. Every broadcast method and receiver registration goes through it, so none
	 * of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	// Cache maps registered by file name, so that the saver and loader can pick them up.
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Attached to whichever map becomes current. Stamping lastChangeTime makes hasChanges true,
	 * and that drives the saves in saveIfChanged and in the SAVE_CACHE request.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status status)
		{
			// Record the change and broadcast it.
			lastChangeTime = System.currentTimeMillis();
			// The local broadcast goes out before the bound client's listener is called.
			broadcastStatusChange(uri, status);
			// Null until a bound client calls setStatusListener.
			if(externalListener != null)
				externalListener.onStatusChanged(uri, status);
		}
	};

	/**
	 * Only one external listener is held; setStatusListener replaces the previous one.
	 */
	private StatusListener externalListener;
	/**
	 * The registry is static, so it outlives any one service instance and can be read by name from
	 * elsewhere. Empty or null names are ignored, and a null map removes the entry:
	 * registerMap("a.map", null) drops "a.map".
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		// Register the map under the file name, or drop it if the map is null.
		if(filename == null || filename.length() <= 0)
			return;
		// The registry is created on the first registration; until then getMap returns null.
		if(cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if(map != null)
			cacheMaps.put(filename, map);
		else
			cacheMaps.remove(filename);
	}
	/**
	 * Returns null for an empty name, for a name never registered, or before any registration.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		if(filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(filename);
	}
	// Reports the result of deleting a cached file.
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		// On success, sends DELETED with the key and path. On failure, builds a localized message
		// that includes the path and sends it as ERROR for the key.
		@Override
		public final void onDelete(String uri, String filePath, boolean success)
		{
			if(success == true)
				broadcastDeleted(uri, filePath);
			else
			{
				String msg = getString(R.string.unable_to_delete_file, filePath);
				broadcastError(uri, msg);
			}
		}
	};

	/**
	 * This map gets its status listener only in onCreate. Until then, status changes on it stamp
	 * no change time and send no broadcast.
	 */
	public AudioCacheService()
	{
		super();
		currentMap = new AudioCacheMap(mapListener);
	}

	/**
	 * Example: a change at 5000 ms with the last confirmed save at 4000 ms gives true. A SAVED
	 * result at 6000 ms then gives false until the next change.
	 */
	private boolean hasChanges()
	{
		// Indicate whether this service has changes that need to be saved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Created lazily on the channel that onCreate registers on API 26 and above. The notification
	 * is ongoing, alerts only once and hides its timestamp, so progress updates replace it
	 * quietly.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			// This channel id must match the one created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Reads the flag "notfound_" + key from the private preferences named "AudioCacheService",
	 * defaulting to false. The flag is written by markNotFound after a merge, or when a
	 * merge-and-delete load finds no file. An empty key gives false.
	 */
	static boolean wasNotFound(Context context, String key)
	{
		if(key.length()<=0)
			return false;
		SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if(prefs == null)
			return false;
		return prefs.getBoolean("notfound_" + key, false);
	}
	/**
	 * apply() writes asynchronously. Null or empty keys are ignored, and once set the flag is
	 * never cleared in this class.
	 */
	private static void markNotFound(Context context, String key)
	{
		if(key==null || key.length()<=0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if(prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null)
		{
			editor.putBoolean("notfound_" + key, true);
			editor.apply();
		}
	}

	/**
	 * The set is created on the first add; adding a key that is already pending changes nothing.
	 */
	private void addPending(String fileUri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fileUri);
	}

	/**
	 * download() returns early for pending keys. Receivers use this check to decide whether an end
	 * event lowers activeCount.
	 */
	final boolean isPending(String fileUri)
	{
		return (pendingDownloads != null && fileUri != null
			&& pendingDownloads.contains(fileUri));
	}

	/**
	 * Each bind returns a new binder wrapping this same service instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Return a binder through which the caller can reach this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Order matters: the broadcast manager must exist before any receiver is registered, and the
	 * map must get its status listener before downloads can change it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Establish local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create the notification channel for the download notification (API 26+).
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Earlier versions use the builder's
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance shows the notification without sound.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			// The download notification is hidden on the lock screen and shows no badge, light or
			// vibration.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// If a current map doesn't yet exist, create it.
		if(currentMap == null || currentMap == AudioCacheMap.emptyMap)
			currentMap = new AudioCacheMap(mapListener);
		// The map made in the constructor has no status listener, so it is attached here.
		currentMap.statusListener = statusListener;

		if(downloaderReceiver == null)
		{
			// One receiver handles all five FileDownloader actions and branches on the action.
			IntentFilter filter = new IntentFilter(
					"com.example.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.songs.lasthits.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.songs.lasthits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.songs.lasthits.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the name means no stale value can block the first startSave.
				savingFile = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Reset for the same reason, so the first loadFile is not skipped.
				loadingFile = "";
			}
		}

		// Handles results of the updater, which receives downloads finished for cache files other
		// than the current one.
		if(updaterReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.example.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	/**
	 * Acts only on results for the file named in savingFile. Every outcome clears savingFile and
	 * then starts any queued load. Only SAVED records lastSaveTime, and ERROR reports no message.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.example.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				// Results for any other name, such as an earlier save that was superseded, are
				// ignored.
				if(filename != null && filename.equals(savingFile))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					// If another file was queued while waiting, begin loading it.
					if(queuedFilename != null && queuedFilename.length()>0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.example.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					// If another file was queued while waiting, begin loading it.
					if(queuedFilename != null && queuedFilename.length()>0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.example.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					broadcastEmptyError();
					savingFile = "";
					// If another file was queued while waiting, begin loading it.
					if(queuedFilename != null && queuedFilename.length()>0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	/**
	 * LOADED with the merge flag is merged into the current map through mergeMap. A plain LOADED
	 * is accepted only for the current file or the one in loadingFile. The merge flag also
	 * silences FILE_NOT_FOUND and ERROR, apart from the not-found mark.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.example.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				if(filename != null && filename.length()>0)
				{
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.example.songs.lasthits.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						// Merge with the current map.
						if(mergeMap(filename)==true)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename) || filename.equals(loadingFile))
					{
						// Attach loaded data to the current map, or make the requested file current.
						setCurrentFile(filename, true);
						if(filename.equals(queuedFilename))
							queuedFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only after setCurrentFile, so a load of the same name is still
						// refused while the map is switched.
						loadingFile = "";
					}
				}
			}
			else if("com.example.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				boolean deleteAfterLoad =
						intent.getBooleanExtra("com.example.songs.lasthits.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only flagged in preferences: no error broadcast is
				// sent and loadingFile is left as is.
				if(deleteAfterLoad)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFile))
				{
					broadcastEmptyError();
					loadingFile = "";
				}
			}
			else if("com.example.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if("com.example.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
				boolean deleteAfterLoad =
					intent.getBooleanExtra("com.example.songs.lasthits.extra.MERGE_AND_DELETE", false);
				// Failures while loading for a merge are dropped without a broadcast.
				if(deleteAfterLoad == false && filename != null && filename.equals(loadingFile))
				{
					broadcastEmptyError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * The updater answers with KEY and PATH after it records a download in a non-current cache
	 * file. The key is handled like a finished download, including the optional autoplay.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.example.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.songs.lasthits.extra.KEY");
				if(key != null && key.length()>0)
				{
					String path = intent.getStringExtra("com.example.songs.lasthits.extra.PATH");
					boolean autoplay =
						intent.getBooleanExtra("com.example.songs.lasthits.extra.AUTOPLAY", false);
					// If playing is appropriate, then play.
					if(autoplay)
					{
						// The caller supplied a PendingIntent to start playback. A cancelled one
						// is ignored, so the bookkeeping below still runs.
						PendingIntent playIntent = intent.getParcelableExtra(
							"com.example.songs.lasthits.extra.AUTOPLAY_INTENT");
						// Execute the passed intent to play.
						if(playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// Nothing to do but ack the problem.
							}
						}
					}
					// Only keys this service is tracking lower activeCount; other keys still get a
					// DOWNLOADED broadcast.
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							// The set is dropped when it becomes empty, so isPending
							// short-circuits and addPending creates a fresh set.
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeCount--;
						// Clamping keeps stray end events from driving the count below zero.
						// Example: count 1, two events, count stays 0.
						if(activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							// Passing true also removes the ongoing download notification.
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
				return;
			} else if("com.example.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.songs.lasthits.extra.KEY");
				if(key != null && key.length()>0 && isPending(key))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeCount--;
					if (activeCount <= 0) {
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			} else if("com.example.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.songs.lasthits.extra.KEY");
				if(key != null && key.length()>0 && isPending(key))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeCount--;
					if (activeCount <= 0) {
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Applies FileDownloader events to the current map when the event belongs to it. It also hands
	 * finished downloads from other cache files to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		/***
		 * Syncs FileDownloader broadcasts into the current AudioCacheMap.
		 *
		 * @param context The application context.
		 * @param intent The receiver intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.example.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
			// download() stamps currentFilename into each request. Example: a download started
			// under "a.map" after the current file changed to "b.map" is not this cache's event,
			// so it only updates the map if the map holds the key.
			boolean thisCacheEvent =
				(cacheFile != null && cacheFile.equals(currentFilename));
			if("com.example.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// If this is a FileDownload request specifically for this service, then sync the
				// status to this active map so that the view can refresh button labels.
				String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
				if(fileUri == null || fileUri.length()<=0)
					return;
				if(thisCacheEvent || currentMap.contains(fileUri))
				{
					String path = intent.getStringExtra("com.example.songs.lasthits.extra.TO_PATH");
					currentMap.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
					// Downloads started elsewhere whose key is in this map also become pending
					// here, so their end events lower activeCount.
					addPending(fileUri);
					broadcastDownloading(fileUri, path);
				}
			}
			// The actions are distinct, so this separate if and the else-if chain below never both
			// match.
			if("com.example.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// If this is a FileDownload request specifically for this service, then sync the
				// status to this active map so that the view can refresh button labels.
				String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
				if(fileUri == null || fileUri.length()<=0)
					return;
				if(thisCacheEvent || currentMap.contains(fileUri))
				{
					String path = intent.getStringExtra("com.example.songs.lasthits.extra.TO_PATH");
					currentMap.setPersisted(fileUri, true);
					currentMap.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
					boolean autoplay =
						intent.getBooleanExtra("com.example.songs.lasthits.extra.AUTOPLAY", false);
					// If playing is appropriate, then play.
					if(autoplay)
					{
						PendingIntent playIntent = intent.getParcelableExtra(
							"com.example.songs.lasthits.extra.AUTOPLAY_INTENT");
						// Execute the passed intent to play.
						if(playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// Nothing to do but ack the problem.
							}
						}
					}
					// Computed before the key is removed below, because isPending would be false
					// after removal.
					boolean decrement = thisCacheEvent || isPending(fileUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fileUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fileUri, path);
					if (decrement) {
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// If this intent came from a cache other than this active one, then request an
				// update of the non-current cache set.
				if(thisCacheEvent == false)
				{
					String key = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
					String path = intent.getStringExtra("com.example.songs.lasthits.extra.TO_PATH");

					if(cacheFile != null && cacheFile.isEmpty() == false
						&& key != null && key.isEmpty() == false
						&& path != null && path.isEmpty() == false)
					{
						Intent updateIntent = new Intent(
							"com.example.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);
						// Pass on all extras of the downloader's broadcast.
						if(intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra(
							"com.example.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cacheFile);
						updateIntent.putExtra("com.example.songs.lasthits.extra.KEY", key);
						updateIntent.putExtra("com.example.songs.lasthits.extra.PATH", path);
						// Started as a foreground service, so it can run while the app is in the
						// background.
						ContextCompat.startForegroundService(
							AudioCacheService.this, updateIntent);
					}
				}
			}
			else if("com.example.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
				if(fileUri == null || fileUri.length()<=0)
					return;
				if(thisCacheEvent || currentMap.contains(fileUri))
				{
					long progress = intent.getLongExtra("com.example.songs.lasthits.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.songs.lasthits.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.songs.lasthits.extra.TO_PATH");
					String displayName = "";
					if (path != null)
						displayName = path;
					// Show only the file name of the target path.
					int separator = displayName.lastIndexOf('/');
					if (separator < 0)
						separator = displayName.lastIndexOf('\\');
					if (separator >= 0)
						displayName = displayName.substring(separator + 1);

					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.example.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
				if(fileUri == null || fileUri.length()<=0)
					return;
				if(thisCacheEvent || currentMap.contains(fileUri))
				{
					// A cancellation sends no broadcast of its own apart from what the status
					// change produces.
					currentMap.setStatus(fileUri, CacheItem.Status.CANCELLED);
					boolean decrement = thisCacheEvent || isPending(fileUri);
					if(decrement)
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.example.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
				if(fileUri == null || fileUri.length()<=0)
					return;
				if(thisCacheEvent || currentMap.contains(fileUri))
				{
					currentMap.setStatus(fileUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.example.songs.lasthits.extra.ERROR_MESSAGE");
					// Without a message, the ERROR broadcast has an empty FILE extra. With one, it
					// carries the message and no FILE extra.
					if(message == null || message.length()<=0)
						broadcastEmptyError();
					else
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.songs.lasthits.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.songs.lasthits.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(errorIntent);
					}
					boolean decrement = thisCacheEvent || isPending(fileUri);
					if(decrement)
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * START and SET_ITEM only make sure the service is running. START_NOT_STICKY tells the system
	 * not to recreate the service after it is killed, unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Perform the task requested by the intent's action.
		String action = intent.getAction();
		if (action.equals("com.example.songs.lasthits.AudioCache.action.START")) {

		} else if (action.equals("com.example.songs.lasthits.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
			// A missing or empty name falls back to the current file.
			if(filename == null || filename.length()<=0)
				filename = currentFilename;
			boolean ifChanged =
				intent.getBooleanExtra("com.example.songs.lasthits.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
			// confirmed save.
			if(ifChanged == false || hasChanges())
				saveFile(filename);
		} else if (action.equals("com.example.songs.lasthits.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.songs.lasthits.extra.FILENAME");
			if(filename == null || filename.length()<=0)
				filename = currentFilename;
			loadFile(filename);

		} else if (action.equals("com.example.songs.lasthits.AudioCache.action.SET_ITEM"))
		{

		} else if (action.equals("com.example.songs.lasthits.AudioCache.action.DOWNLOAD"))
		{
			String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.songs.lasthits.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.songs.lasthits.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songs.lasthits.extra.AUTOPLAY_INTENT");
			// The boolean result of download is not reported to the caller of this start request.
			download(fileUri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.example.songs.lasthits.AudioCache.action.DELETE"))
		{
			String fileUri = intent.getStringExtra("com.example.songs.lasthits.extra.FROM_URI");
			deleteCachedFile(fileUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	/**
	 * Receivers are removed first, then unsaved changes are sent to the saver while currentMap is
	 * still set. Only after that are the listeners detached and the map dropped.
	 */
	@Override
	public void onDestroy()
	{
		// Detach broadcast receivers on destroy so that they won't be leaked.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before the saveIfChanged call below means an earlier save of the
			// same name cannot block the final save.
			savingFile = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(currentMap != null)
		{
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		// After this, the accessors below fall back to empty results and download() returns false.
		currentMap = null;
		super.onDestroy();
	}




	/**
	 * Returns CacheItem.empty() once the map is gone.
	 */
	public final CacheItem getItem(String fileUri)
	{
		if(currentMap != null)
			return currentMap.getItem(fileUri);
		else
			return CacheItem.empty();
	}
	/**
	 * True when the current map has an entry for the key, whether or not the file has been
	 * downloaded.
	 */
	public final boolean isReady(String fileUri) {
		if(currentMap != null)
			return currentMap.contains(fileUri);
		return false;
	}
	public final boolean isCached(String fileUri)
	{
		if(currentMap != null)
			return currentMap.isCached(fileUri);
		else
			return false;
	}
	/**
	 * Returns an empty string when there is no map.
	 */
	public final String getFilePath(String fileUri)
	{
		if(currentMap != null)
			return currentMap.getFilePath(fileUri);
		else
			return "";
	}

	public final boolean queueDownload(String fileUri)
	{
		// Download without overwriting and without autoplay.
		return download(fileUri, false, false, null);
	}

	/**
	 * Returns true for a key already pending (without counting it again) or for one already on
	 * disk, and false when there is no map, the key is empty or the device is offline. Otherwise
	 * it raises activeCount, enters the foreground and sends the request. Example: two different
	 * keys give count 2; the first DOWNLOADED gives 1 and stays in the foreground; the second
	 * gives 0, saves and leaves.
	 */
	public final boolean download(String fileUri,
		boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPending(fileUri))
			return true;
		if(currentMap == null || fileUri == null || fileUri.length()<=0)
			return false;
		if(overwrite == false && currentMap.isCached(fileUri))
		{
			// If the audio file already exists, just use the existing map data and broadcast
			// a stats change so that button text can update.
			String oldPath = currentMap.getFilePath(fileUri);
			File destFile = new File(oldPath);
			// If the map says cached but the file is gone, the method goes on to download it
			// again.
			if(destFile.exists())
			{
				currentMap.setStatus(fileUri, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.songs.lasthits.extra.FROM_URI", fileUri);
				intent.putExtra("com.example.songs.lasthits.extra.TO_PATH", oldPath);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		// Confirm that the Internet is online before proceeding.
		if(NetworkUtils.isOnline() == false) {
			return false;
		}
		// The shared builder may still hold the last file name, so the text is cleared.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The count is raised and the service put in the foreground only after the checks above,
		// which return without a download. The receivers lower it on DOWNLOADED, CANCELLED or
		// ERROR and leave the foreground once it reaches zero.
		activeCount++;
		startForeground(R.id.audio_download_notification, notification);
		currentMap.setStatus(fileUri, CacheItem.Status.QUEUED);
		File dirs = new File(currentMap.getDirectory());
		// The result is ignored; mkdirs also returns false when the directory already exists.
		dirs.mkdirs();
		String localUri = currentMap.generatePath(fileUri);
		// The generated path is stored first, so the TO_PATH read back below is that new path.
		currentMap.setPath(fileUri, localUri);

		// Hand the download to FileDownloader, asking for audio/* in the Accept header.
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.example.songs.lasthits.extra.FROM_URI", fileUri);
		downloadIntent.putExtra("com.example.songs.lasthits.extra.TO_PATH", currentMap.getFilePath(fileUri));
		downloadIntent.putExtra("com.example.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.example.songs.lasthits.extra.AUTOPLAY", autoplay);
		// Lets the receiver recognize this download's events as belonging to the current cache
		// file.
		downloadIntent.putExtra("com.example.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloadIntent.putExtra("com.example.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloadIntent.putExtra("com.example.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
		downloadIntent.putExtra("com.example.songs.lasthits.extra.OVERWRITE", false);
		// Reject HTML responses.
		ArrayList<String> mimeFilter = new ArrayList<>();
		mimeFilter.add("text/html");
		downloadIntent.putStringArrayListExtra("com.example.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", mimeFilter);

		startService(downloadIntent);
		// Marked pending only after the request is sent; the DOWNLOADING event adds the same key
		// again, which changes nothing.
		addPending(fileUri);
		return true;
	}

	/**
	 * With a registered map, attaches the listeners to it, optionally lets it absorb the current
	 * map, and makes it current. Otherwise a new empty map is registered under the name and a load
	 * is requested. currentFilename changes in both cases.
	 */
	final void setCurrentFile(String filename, boolean absorb)
	{
		AudioCacheMap newMap = getMap(filename);
		if(newMap == null)
		{
			currentMap = new AudioCacheMap(mapListener);
			currentMap.statusListener = statusListener;
			registerMap(filename, currentMap);
			loadFile(filename);
		}
		else
		{
			newMap.deleteListener = mapListener;
			newMap.statusListener = statusListener;
			if(absorb==true && currentMap != null && newMap != currentMap)
				newMap.absorb(currentMap);
			currentMap = newMap;
		}
		currentFilename = filename;
	}

	/**
	 * loadingFile is set before the loader starts, so a repeat request for the same name made
	 * before its result arrives is ignored.
	 */
	final void loadFile(String filename)
	{
		// Request that the cache map file be loaded.
		if(filename == null || filename.length()<=0 || filename.equals(loadingFile))
			return;
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		loadingFile = filename;
		startService(loaderIntent);
		if(filename.equals(queuedFilename))
			queuedFilename = "";
	}

	/**
	 * Returns false when the name is the current file or nothing is registered under it. On
	 * success the loaded map absorbs the current map, becomes current under currentFilename, and
	 * its source file is deleted in the background. The name is then flagged not found and removed
	 * from the registry.
	 */
	final boolean mergeMap(String filename)
	{
		// Merge a loaded cache map file into the current map, then delete that file.
		if(filename == null || filename.length() <= 0 || filename.equals(currentFilename))
			return false;
		AudioCacheMap newMap = getMap(filename);
		if(newMap != null)
		{
			// Let the loaded map absorb the current one and make it current.
			newMap.deleteListener = mapListener;
			newMap.statusListener = statusListener;
			if (newMap != currentMap && currentMap != null)
			{
				newMap.absorb(currentMap);
			}
			currentMap = newMap;
			registerMap(currentFilename, currentMap);
			// The file is looked up in the app's private files directory.
			File oldFile = getFileStreamPath(filename);
			String oldFilePath = oldFile.getAbsolutePath();
			if(oldFile.exists())
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success)
					{
					}
				}).execute(new String[]{oldFilePath});
			// Mark the merged file as not found.
			markNotFound(this, filename);
			// Drop the merged map's registration.
			if(filename != null && filename.length()>0 && cacheMaps != null)
				cacheMaps.remove(filename);
			return true;
		}
		return false;
	}

	/**
	 * Saves the current map under currentFilename. Nothing happens when there are no new changes,
	 * the name is empty, or a save of that name is already in flight.
	 */
	private void saveIfChanged()
	{
		if(hasChanges())
		{
			startSave(currentFilename, currentMap);
		}
	}
	final void saveFile(String filename)
	{
		// Request that the current map be saved to the given file.
		startSave(filename, currentMap);
	}
	/**
	 * The map is registered under the name before the saver starts, so the saver can find it with
	 * getMap. Starting as a foreground service lets the save run while the app is in the
	 * background.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if(map == null || filename == null || filename.length()<=0
			|| filename.equals(savingFile))
			return;
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, map);
		saveIntent.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		savingFile = filename;
		ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
	}

	/**
	 * This broadcast method and the ones below send local broadcasts in the default category.
	 * Receivers pick them out by action and read FILENAME, FROM_URI, TO_PATH, FILE, STATUS or
	 * ERROR_MESSAGE.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.lasthits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends ERROR with an empty FILE extra and no message, so receivers can tell it apart from
	 * broadcastError.
	 */
	final void broadcastEmptyError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.lasthits.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastError(String filename, String error)
	{
		// Broadcast an error message for the given file.
		Intent intent = new Intent();
		intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.lasthits.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.example.songs.lasthits.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloading(String fileUri, String currentPath)
	{
		Intent statsIntent = new Intent();
		statsIntent.setAction("com.example.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
		statsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statsIntent.putExtra("com.example.songs.lasthits.extra.FROM_URI", fileUri);
		statsIntent.putExtra("com.example.songs.lasthits.extra.TO_PATH", currentPath);
		broadcastManager.sendBroadcast(statsIntent);
	}
	final void broadcastDownloaded(String fileUri, String currentPath)
	{
		Intent statsIntent = new Intent();
		statsIntent.setAction("com.example.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
		statsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statsIntent.putExtra("com.example.songs.lasthits.extra.FROM_URI", fileUri);
		statsIntent.putExtra("com.example.songs.lasthits.extra.TO_PATH", currentPath);
		broadcastManager.sendBroadcast(statsIntent);
	}
	/**
	 * The status is sent by its enum name; the key goes in FILE rather than FROM_URI.
	 */
	final void broadcastStatusChange(String fileUri, CacheItem.Status status)
	{
		Intent statsIntent = new Intent();
		statsIntent.setAction("com.example.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
		statsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statsIntent.putExtra("com.example.songs.lasthits.extra.STATUS", status.name());
		statsIntent.putExtra("com.example.songs.lasthits.extra.FILE", fileUri);
		broadcastManager.sendBroadcast(statsIntent);
	}
	final void broadcastDeleted(String fileUri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.songs.lasthits.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.lasthits.extra.FROM_URI", fileUri);
		intent.putExtra("com.example.songs.lasthits.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false when there is no map, the key is empty, the device is offline or the file is
	 * not cached. An empty stored path returns true with no change. A file already missing is
	 * marked not persisted and READY without a broadcast. Otherwise deletion runs in the
	 * background and true is returned before it finishes.
	 */
	public final boolean deleteCachedFile(String fileUri)
	{
		// If this file is downloaded, delete it.
		// Confirm that the Internet is online before proceeding.
		if(currentMap == null || fileUri == null
			|| fileUri.length()<=0 || NetworkUtils.isOnline() == false
			|| currentMap.isCached(fileUri) == false)
			return false;
		String oldFilePath = currentMap.getFilePath(fileUri);
		if(oldFilePath == null || oldFilePath.length()<=0)
			return true;
		File oldFile = new File(oldFilePath);
		if(oldFile.exists() == false)
		{
			currentMap.setPersisted(fileUri, false);
			currentMap.setStatus(fileUri, CacheItem.Status.READY);
			return true;
		}
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean success)
			{
				// The callback reads currentMap when it runs, so it updates whichever map is
				// current at that time.
				if(success)
				{
					currentMap.setPersisted(fileUri, false);
					currentMap.setStatus(fileUri, CacheItem.Status.READY);
					broadcastDeleted(fileUri, oldFilePath);
				}
				else
				{
					String msg = getString(R.string.unable_to_delete_file, oldFilePath);
					broadcastError(fileUri, msg);
				}
			}
		}).execute(new String[]{oldFilePath});
		return true;
	}

	/**
	 * These three setters do nothing once the map has been dropped in onDestroy.
	 */
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if(currentMap != null)
			currentMap.setStatus(key, status);
	}
	public final void setProgress2(String key, int progress)
	{
		if(currentMap != null)
			currentMap.setProgress(key, progress);
	}
	public final void setItemPersisted(String key, boolean persisted)
	{
		if(currentMap != null)
			currentMap.setPersisted(key, persisted);
	}
	// A bound client hears each status change through this listener.
	public final void setStatusListener(StatusListener listener)
	{
		externalListener = listener;
	}
}
