package com.ixdaren.taylorswiftsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system for the tests, which Robolectric leaves to them: it creates the
 * bound services and hands their binders to bindService, runs the intents that the app starts
 * (an IntentService gets a fresh instance per intent, as its worker would), and idles the main
 * looper so that local broadcasts and posted work arrive.
 */
final class AppHost
{
	/** Duration that the host's media framework reports for every data source. */
	static final int TRACK_MILLIS = 5000;

	final Application app = RuntimeEnvironment.getApplication();

	private final Map<Class<?>, Service> services = new HashMap<>();

	private int startId;

	AppHost()
	{
		// Robolectric keeps static fields from test to test; a new process would start without them.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio598643_PlaylistManager.setLoadedPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		bindable("com.ixdaren.taylorswiftsongs.audio.action.START", AudioService.class);
		bindable("com.ixdaren.taylorswiftsongs.audio.action.PLAY", AudioService.class);
		bindable("com.example.taylorswiftsongs.AudioCache.action.START", AudioCacheService.class);
	}

	/** Starts the activity as the launcher does and runs what it starts. */
	Audio598643 launch()
	{
		Audio598643 activity = Robolectric.buildActivity(Audio598643.class).setup().get();
		run();
		return activity;
	}

	/** The running instance of a (non-IntentService) service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	private void bindable(String action, Class<? extends Service> type)
	{
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
	}

	/** Runs every started service intent, and those they start, until none is left. */
	void run()
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			dispatch(intent);
			idle();
		}
	}

	void dispatch(Intent intent)
	{
		try
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type))
			{
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handler.setAccessible(true);
				handler.invoke(controller.get(), intent);
				controller.destroy();
			}
			else
			{
				service(type).onStartCommand(intent, 0, ++startId);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs what is due on the main looper. */
	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper, as playback needs. */
	void idleFor(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the condition holds, for background tasks; fails after 10 s. */
	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			idle();
		}
	}
}
