/*
 * Robolectric test harness that acts as Android's service manager for AudioCacheService and
 * whatever services the app starts. The constructor wipes the static singletons and then registers
 * a receiver that appends every matching local broadcast to broadcasts, so it must be built before
 * anything else in a test. step pulls queued start intents from the shadow application, reuses or
 * creates one controller per class name, and drains the main looper. runUntil, settle and await
 * repeat step against a wall-clock limit, and the query methods read the recorded broadcasts.
 */
package com.fentetro.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests and the example: runs each service that the app starts
 * (one instance a class, as Android keeps it), runs the main looper, and records the
 * AudioCache.broadcast.* intents that AudioCacheService sends.
 */
class ServiceHost
{
	/**
	 * Action suffixes only; the constructor prefixes each with the broadcast namespace and
	 * lastBroadcast matches on the suffix.
	 */
	static final String[] BROADCASTS = {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED",
		"DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"};

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Shared by every service and pre-incremented, so the first delivered start gets id 1.
	 */
	private int startId = 0;
	/**
	 * Written by runUntil whenever step did work and reset by settle, whose stop condition reads
	 * it.
	 */
	private long lastActivity;

	ServiceHost()
	{
		// Each test is a fresh app process: no broadcast manager or cache map of an earlier test.
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "cacheMaps");
		IntentFilter filter = new IntentFilter();
		for(String name : BROADCASTS)
			filter.addAction("com.example.songs.lasthits.AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the reset above, so the receiver belongs to the new manager instance
		// that the service will also obtain.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Nulls a static field; a missing field or denied access becomes an IllegalStateException,
	 * failing the test at construction.
	 */
	static void clear(Class<?> type, String staticField)
	{
		try
		{
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// Creates AudioCacheService and binds it, as the app's screen does.
	AudioCacheService bind()
	{
		ServiceController<AudioCacheService> controller =
			Robolectric.buildService(AudioCacheService.class).create();
		// Keyed by class name so later start intents for this service reach this same instance
		// instead of creating a second one.
		running.put(AudioCacheService.class.getName(), controller);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder =
			(ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent());
		return binder.getService();
	}

	// Delivers each started service's intent, then runs the main looper. True when either did work.
	boolean step() throws Exception
	{
		boolean worked = false;
		// Drains the whole queue, so intents queued during one onStartCommand are delivered in the
		// same step.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if(controller == null)
			{
				controller = Robolectric.buildService(
					Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, controller);
			}
			controller.get().onStartCommand(intent, 0, ++startId);
		}
		if(shadowOf(Looper.getMainLooper()).isIdle() == false)
		{
			shadowOf(Looper.getMainLooper()).idle();
			worked = true;
		}
		return worked;
	}

	// Runs started services and the main looper until done holds, for 20 seconds at most.
	void runUntil(BooleanSupplier done) throws Exception
	{
		// On timeout the loop just ends without an error; callers must check the result
		// themselves.
		long end = System.currentTimeMillis() + 20000;
		while(done.getAsBoolean() == false && System.currentTimeMillis() < end)
		{
			if(step())
				lastActivity = System.currentTimeMillis();
			Thread.sleep(10);
		}
	}

	// Runs until nothing has happened for a second.
	void settle() throws Exception
	{
		lastActivity = System.currentTimeMillis();
		// If step keeps working every 10 ms this never holds, and only the 20-second limit ends
		// it.
		runUntil(() -> System.currentTimeMillis() - lastActivity > 1000);
	}

	Intent lastBroadcast(String name)
	{
		Intent found = null;
		// Keeps the last match, so the latest of repeated broadcasts wins; null if none arrived.
		for(Intent intent : broadcasts)
			if(intent.getAction().endsWith(".broadcast." + name))
				found = intent;
		return found;
	}

	// Runs until AudioCacheService sends the broadcast, and answers it.
	Intent await(String name) throws Exception
	{
		// Any earlier matching broadcast in the list satisfies this at once.
		runUntil(() -> lastBroadcast(name) != null);
		return lastBroadcast(name);
	}
}
