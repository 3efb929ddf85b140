package com.zendero.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private AndroidHost host;
	private AudioServer server;
	private AudioCacheService service;
	/** Every broadcast of the cache service, as "ACTION key". */
	private final List<String> broadcasts = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		server = new AudioServer();
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_CANCELLED,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_STATUS_CHANGE)) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String key = intent.hasExtra(AudioCacheService.EXTRA_FROM_URI) ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)
						: intent.hasExtra(AudioCacheService.EXTRA_STATUS) ? intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
								+ intent.getStringExtra(AudioCacheService.EXTRA_STATUS)
						: intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				broadcasts.add(action + " " + key);
				intents.add(intent);
			}
		}, filter);
		host.start(new Intent(AudioCacheService.ACTION_START, null, host.app, AudioCacheService.class));
		host.deliverBound(AudioCacheService.class);
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private boolean received(String broadcast) {
		return host.await(() -> broadcasts.contains(broadcast));
	}

	@Test
	public void downloadsByActionAndThroughTheBinder() {
		String first = server.url("/slow/first.mp3");
		String second = server.url("/audio/second.mp3");
		host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, first));
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertTrue(bound.requestDownload(second, false, false, null));
		// the progress of the first, held half way by the server, is in the notification
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
				&& shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText().equals("first.mp3")));
		server.release.countDown();
		assertTrue(received("DOWNLOADED " + first));
		assertTrue(received("DOWNLOADED " + second));
		for (String url : Arrays.asList(first, second)) {
			assertTrue(broadcasts.indexOf("STATUS_CHANGE " + url + " QUEUED") < broadcasts.indexOf("STATUS_CHANGE " + url + " DOWNLOADING"));
			assertTrue(broadcasts.indexOf("STATUS_CHANGE " + url + " DOWNLOADING") < broadcasts.indexOf("STATUS_CHANGE " + url + " DOWNLOADED"));
			File file = new File(service.getFilePath(url));
			assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
			assertEquals(AudioServer.AUDIO.length, file.length());
		}
		Intent downloaded = intents.get(broadcasts.indexOf("DOWNLOADED " + first));
		assertEquals(service.getFilePath(first), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		assertTrue(bound.download(first));
		assertTrue(received("ALREADY_IN_CACHE " + first));
	}
}
