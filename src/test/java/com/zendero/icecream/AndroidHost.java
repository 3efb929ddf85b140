package com.zendero.icecream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: runs each service that gets started (a
 * started service gets its intents on its one running instance), delivers a bound service, and
 * lets MediaPlayer take any file.
 */
final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/** The intents services are bound with: Robolectric lists them among the started ones. */
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	/** A new process: no broadcast receivers are left from an earlier one. */
	AndroidHost() {
		try {
			// The LocalBroadcastManager singleton is static and would keep receivers across tests.
			// Clearing its instance field gives each host a fresh one.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Every data source plays as 1000 ms long and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The running instance of a service, created if it isn't running. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName(), new Intent(app, type)).get();
	}

	private ServiceController<? extends Service> controller(String className, Intent intent) {
		// Each class gets one controller. The intent is used only when creating it, and later
		// intents reach it through onStartCommand.
		return running.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Hands the binder of a service to whoever binds it. */
	void deliverBound(Class<? extends Service> type) {
		Intent intent = new Intent(app, type);
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
				service(type).onBind(intent));
	}

	/** Delivers one intent to the service it names, as startService would. */
	void start(Intent intent) {
		ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName(), intent);
		// Start ids count up from 1 across all services.
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/** Runs every service that has been started, until none is left. */
	void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Intent started = intent;
			// filterEquals compares action, data, type, class and categories, not extras, so any
			// started intent that matches a bind intent is skipped.
			if (bindIntents.stream().noneMatch(started::filterEquals)) {
				start(intent);
			}
		}
	}

	/**
	 * Runs the started services and the main looper until the condition holds; services that
	 * work on their own threads get up to 10 seconds.
	 */
	boolean await(BooleanSupplier condition) {
		return await(condition, 10000);
	}

	/** As {@link #await(BooleanSupplier)}, giving the services up to the given time. */
	boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			runStartedServices();
			// Idling the main looper delivers local broadcasts and runnables posted to the UI
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The sleep gives worker threads time to run. The condition is checked before the
				// deadline, so a millis of 0 still gets one pass.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
