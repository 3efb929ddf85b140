package com.zendero.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.Robolectric;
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
		// Listens to every action the service broadcasts, so a test can wait on any of them and
		// check their order.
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
				// Keeps what follows the last dot of the action, so tests match on names such as
				// DOWNLOADED.
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				// The key is the source URL when there is one. Status changes carry the file and
				// state instead, giving e.g. "STATUS_CHANGE <url> QUEUED". Save and load
				// broadcasts carry only the file name.
				String key = intent.hasExtra(AudioCacheService.EXTRA_FROM_URI) ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)
						: intent.hasExtra(AudioCacheService.EXTRA_STATUS) ? intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
								+ intent.getStringExtra(AudioCacheService.EXTRA_STATUS)
						: intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				broadcasts.add(action + " " + key);
				intents.add(intent);
			}
		}, filter);
		// The binding is delivered before the instance is kept, so tests can call the service both
		// directly and through its binder.
		host.start(new Intent(AudioCacheService.ACTION_START, null, host.app, AudioCacheService.class));
		host.deliverBound(AudioCacheService.class);
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// close counts down release, so a held /slow/ response does not keep a server thread
		// waiting after the test.
		server.close();
	}

	private boolean received(String broadcast) {
		return host.await(() -> broadcasts.contains(broadcast));
	}

	@Test
	public void downloadsByActionAndThroughTheBinderAndAnswersQueries() {
		// /slow/ holds the first download half way until release, so it is still running while the
		// second is requested.
		String first = server.url("/slow/first.mp3");
		String second = server.url("/audio/second.mp3");
		host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, first));
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertTrue(bound.requestDownload(second, false, false, null));
		// the progress of the first, held half way by the server, is in the notification
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification text is the cached file name: the hex of the URL's hashCode, an
		// underscore, then the last path segment.
		assertTrue(host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
				&& shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText().equals(Integer.toHexString(first.hashCode()) + "_first.mp3")));
		// Releasing the server lets the first download finish; the queued second one follows.
		server.release.countDown();
		assertTrue(received("DOWNLOADED " + first));
		assertTrue(received("DOWNLOADED " + second));
		for (String url : Arrays.asList(first, second)) {
			// Each URL must pass QUEUED, DOWNLOADING and DOWNLOADED, in that order.
			assertTrue(broadcasts.indexOf("STATUS_CHANGE " + url + " QUEUED") < broadcasts.indexOf("STATUS_CHANGE " + url + " DOWNLOADING"));
			assertTrue(broadcasts.indexOf("STATUS_CHANGE " + url + " DOWNLOADING") < broadcasts.indexOf("STATUS_CHANGE " + url + " DOWNLOADED"));
			File file = new File(service.getFilePath(url));
			assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
			assertEquals(AudioServer.AUDIO.length, file.length());
		}
		Intent downloaded = intents.get(broadcasts.indexOf("DOWNLOADED " + first));
		assertEquals(service.getFilePath(first), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// A URL already cached is accepted, but it is answered with ALREADY_IN_CACHE instead of a
		// new request.
		assertTrue(bound.download(first));
		assertTrue(received("ALREADY_IN_CACHE " + first));
		// a file already in the cache leaves no download notice behind
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// asked to overwrite, the downloader fetches the cached file again
		int requests = server.requests.get();
		host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, second).putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
		assertTrue(host.await(() -> broadcasts.stream().filter(("DOWNLOADED " + second)::equals).count() == 2));
		// Exactly one more request reached the server: with EXTRA_OVERWRITE the file was fetched
		// again.
		assertEquals(requests + 1, server.requests.get());

		assertTrue(bound.hasItem(second) && bound.isCached(second));
		String name = Integer.toHexString(second.hashCode()) + "_second.mp3";
		assertEquals(name, bound.getItemName(second));
		assertTrue(bound.getCacheItem(second).downloaded);
		assertEquals(new File(bound.getCacheDirectory(), name).getPath(), bound.getFilePath(second));
		// a URL that ends in the same name is fetched into a file of its own
		String sameName = server.url("/audio/other/second.mp3");
		assertTrue(bound.download(sameName));
		assertTrue(received("DOWNLOADED " + sameName));
		assertEquals(requests + 2, server.requests.get());
		assertFalse(bound.getFilePath(sameName).equals(bound.getFilePath(second)));
		// A URL that was never requested has no item, even one that differs from sameName only in
		// its last segment.
		assertFalse(bound.hasItem(server.url("/audio/other.mp3")));
	}

	@Test
	public void refusesAnHtmlPageServedInPlaceOfTheAudio() {
		// The server answers this page with status 200, so only its text/html content type can
		// reject it.
		String page = server.url("/page.html");
		assertTrue(service.download(page));
		assertTrue(received("STATUS_CHANGE " + page + " ERROR"));
		assertTrue(host.await(() -> intents.stream().anyMatch(intent -> AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())
				&& page.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
				&& intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("Unacceptable content type text/html"))));
		assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getCacheDirectory(), "page.html").exists());
	}

	@Test
	public void cancelsARunningDownload() {
		String slow = server.url("/slow/cancelled.mp3");
		assertTrue(service.download(slow));
		assertTrue(received("DOWNLOADING " + slow));
		// The cancel is delivered while the server still holds the second half. Only after that
		// does release let the response finish, so the download ends CANCELLED, not DOWNLOADED.
		service.cancelDownload(slow);
		host.runStartedServices();
		server.release.countDown();
		assertTrue(received("STATUS_CHANGE " + slow + " CANCELLED"));
		assertFalse(service.isCached(slow));
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void aCancelOlderThanTheDownloadLeavesItRunning() {
		String url = server.url("/audio/kept.mp3");
		// A cancel stamped a minute before the download was requested must leave that download
		// running.
		host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis() - 60000));
		assertTrue(service.download(url));
		assertTrue(received("DOWNLOADED " + url));
		assertTrue(service.isCached(url));
	}

	@Test
	public void aStalledServerFailsTheDownloadAndTheNextOneRuns() {
		String stalled = server.url("/stalled/stalled.mp3");
		String next = server.url("/audio/next.mp3");
		assertTrue(service.download(stalled));
		assertTrue(service.download(next));
		// The server holds a /stalled/ response for up to 60 seconds, so an ERROR within 40
		// seconds means the client gave up on its own. The next download must then still run.
		assertTrue(host.await(() -> broadcasts.contains("STATUS_CHANGE " + stalled + " ERROR"), 40000));
		assertTrue(received("DOWNLOADED " + next));
	}

	@Test
	public void deletesACachedFile() {
		String url = server.url("/audio/deleted.mp3");
		service.download(url);
		assertTrue(received("DOWNLOADED " + url));
		File file = new File(service.getFilePath(url));
		host.start(new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url));
		assertTrue(received("DELETED " + url));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savesTheCacheMapAndLoadsItInANewService() {
		String url = server.url("/audio/saved.mp3");
		service.download(url);
		assertTrue(received("DOWNLOADED " + url));
		host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "saved_map"));
		assertTrue(received("SAVED saved_map"));

		// a new process: no map is registered, and switching a new service to the file loads it
		AudioCacheService.registerCacheMap("saved_map", null);
		AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		loaded.switchToFile("saved_map");
		assertTrue(received("LOADED saved_map"));
		assertTrue(loaded.isCached(url));
		assertEquals(service.getFilePath(url), loaded.getFilePath(url));

		host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "missing_map"));
		// A map file that does not exist is reported as an ERROR broadcast.
		assertTrue(host.await(() -> intents.stream().anyMatch(intent -> AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())
				&& "".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))));
	}

	@Test
	public void aDownloadForAMapNoLongerCurrentUpdatesItsFileThenMergesBack() throws Exception {
		String url = server.url("/slow/switched.mp3");
		service.switchToFile("first_map");
		service.download(url);
		assertTrue(received("DOWNLOADING " + url));
		// Switching maps while the download runs: the new current map has no item for the URL.
		service.switchToFile("second_map");
		assertFalse(service.hasItem(url));
		server.release.countDown();
		assertTrue(received("DOWNLOADED " + url));
		File firstMap = host.app.getFileStreamPath("first_map");
		// The finished download is recorded in first_map's file, not in the map now current; an
		// unreadable file reads as empty, so the wait just retries.
		assertTrue(host.await(() -> firstMap.exists() && readMap(firstMap).isCached(url)));
		assertFalse(service.isCached(url));

		// Merging takes first_map's items into the current map and then deletes its file.
		service.mergeAndDeleteCache("first_map");
		assertTrue(received("LOADED first_map"));
		assertTrue(service.isCached(url));
		assertTrue(new File(service.getFilePath(url)).exists());
		assertTrue(host.await(() -> !firstMap.exists()));
	}

	/**
	 * Reads a saved map at capacity 10 with no listener; an IOException gives the empty map
	 * instead of failing the wait.
	 */
	private static AudioCacheMap readMap(File file) {
		try {
			return AudioCacheMap.readFrom(file, 10, null);
		} catch (java.io.IOException e) {
			return AudioCacheMap.EMPTY_MAP;
		}
	}
}
