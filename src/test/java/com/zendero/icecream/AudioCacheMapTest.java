package com.zendero.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> events = new ArrayList<>();

	/**
	 * Builds a map whose deletion and status callbacks both append to events, so a test can assert
	 * the exact order of everything the map reported.
	 */
	private AudioCacheMap map(int capacity) {
		AudioCacheMap map = new AudioCacheMap(capacity, (key, path, succeeded) -> events.add("deleted " + key + " " + succeeded));
		map.statusListener = (key, state) -> events.add(key + " " + state);
		return map;
	}

	/**
	 * The file must exist at the map's own path before setFilePath and setFlag, so that eviction
	 * has a real file to delete and the test can see that it is gone.
	 */
	private static void cache(AudioCacheMap map, String url) throws Exception {
		String path = map.createFilePath(url);
		new File(path).getParentFile().mkdirs();
		new File(path).createNewFile();
		map.setFilePath(url, path);
		map.setFlag(url, true);
	}

	@Test
	public void evictsTheLeastRecentlyUsedItemPastTheCapacityAndDeletesItsFile() throws Exception {
		AudioCacheMap map = map(2);
		cache(map, "http://host/a.mp3");
		cache(map, "http://host/b.mp3");
		String pathOfB = map.getFilePath("http://host/b.mp3");
		// Touching a makes b the least recently used, so adding c at a capacity of 2 evicts b, not
		// a.
		map.getItem("http://host/a.mp3");
		cache(map, "http://host/c.mp3");
		assertEquals(Arrays.asList("deleted http://host/b.mp3 true"), events);
		assertFalse(map.hasItem("http://host/b.mp3"));
		assertFalse(new File(pathOfB).exists());
		assertTrue(map.isCached("http://host/a.mp3") && map.isCached("http://host/c.mp3"));
	}

	@Test
	public void mergingTakesInTheOtherMapsItemsOverItsOwn() throws Exception {
		AudioCacheMap loaded = map(10);
		loaded.setState("http://host/old.mp3", CacheItem.CacheItemState.ERROR);
		loaded.setState("http://host/kept.mp3", CacheItem.CacheItemState.READY);
		AudioCacheMap current = map(10);
		cache(current, "http://host/old.mp3");
		// loaded has old as ERROR; after the merge, current's READY entry for old wins, while
		// kept, found only in loaded, stays.
		loaded.mergeFrom(current);
		assertTrue(loaded.isCached("http://host/old.mp3"));
		assertEquals(CacheItem.CacheItemState.READY, loaded.getState("http://host/old.mp3"));
		assertTrue(loaded.hasItem("http://host/kept.mp3"));
	}

	@Test
	public void reportsEachChangeOfStateOnce() {
		AudioCacheMap map = map(10);
		map.setState("http://host/a.mp3", CacheItem.CacheItemState.QUEUED);
		// The repeated QUEUED is a change to the same state and must not be reported a second
		// time.
		map.setState("http://host/a.mp3", CacheItem.CacheItemState.QUEUED);
		map.setProgressState("http://host/a.mp3", 100, CacheItem.CacheItemState.DOWNLOADING);
		assertEquals(Arrays.asList("http://host/a.mp3 QUEUED", "http://host/a.mp3 DOWNLOADING"), events);
		assertEquals(100, map.getItem("http://host/a.mp3").progress);
	}
}
