/*
 * Tests the playlist manager service by sending it load, expand, save and cancel intents through
 * the host and watching the local broadcasts it sends back. setUp clears the static playlists of
 * the manager and of AudioService and registers one receiver for the manager's five broadcast
 * actions; send clears that record, starts a request and waits for one named broadcast. Tests then
 * check the current playlist, whether AudioService plays from that same object, the stored status
 * and the busy flags. The last test drives fourteen other managers by reflection, finding members
 * by signature, and gathers all failures before one assertion.
 */
package com.zendero.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's extra keys; request builds the FILENAME key from it, and the expand
	 * test builds the resource-id keys the same way.
	 */
	private static final String EXTRA = "com.zendero.icecream.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds (3,600,000), used for file ages and max-age extras.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Each entry becomes a class name, Audioplayer_ plus the entry plus _PlaylistManager, in the
	 * last test.
	 */
	private static final List<String> VARIANTS = Arrays.asList("1598638439_5f153b04f4", "1598638439_d799765b51",
			"1598638440_30367191c8", "1598638440_3050f07acb", "1598638440_4443965889", "1598638441_3c9ecff606",
			"1598638441_4f4f11f6fd", "1598638441_ee0dcadb1d", "1598638442_251e7b40ec", "1598638442_48fd1124cc",
			"1598638442_49ffc93c6c", "1598638443_a3d8fba730", "1598638443_c02f8aaf30", "1598638443_c63bb498ea");

	private AndroidHost host;
	/** The broadcasts of the 78dac95909 manager since the last request. */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		host = new AndroidHost();
		// Both static playlists are cleared so null checks and identity checks start from nothing.
		Audioplayer_1598638442_78dac95909_PlaylistManager.setPlaylist(null);
		AudioService.playlist = null;
		IntentFilter filter = new IntentFilter();
		// The five short names become full actions under the manager's prefix plus "broadcast.";
		// the default category is added so the filter also matches broadcasts that carry it.
		for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(Audioplayer_1598638442_78dac95909_PlaylistManager.getActionPrefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	// -- helpers

	/** Delivers a request to its manager as Android would, and waits for the broadcast named. */
	private Intent send(Intent request, String broadcast) {
		// Clearing first means names() and the returned intent come only from this request.
		received.clear();
		host.start(request);
		// If the broadcast never comes, the message lists the broadcasts that did arrive.
		assertTrue("no " + broadcast + " in " + names(), host.await(() -> names().contains(broadcast)));
		// names() and received share order, so the index of the short name picks the matching
		// intent.
		return received.get(names().indexOf(broadcast));
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps the text after the last dot, e.g. an action ending in
			// "broadcast.PLAYLIST_LOADED" gives "PLAYLIST_LOADED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private Intent request(String action, String filename) {
		// Explicit intent to the manager class; a null filename leaves out the FILENAME extra,
		// which the save test uses to provoke an error.
		Intent intent = new Intent(action, null, host.app, Audioplayer_1598638442_78dac95909_PlaylistManager.class);
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	private PlaylistStatus status() {
		return Audioplayer_1598638442_78dac95909_PlaylistManager.getStatus(host.app);
	}

	private static Playlist playlist(String id, int tracks) {
		// Every field gets text derived from the id, and tracks are numbered from 0, so describe
		// can tell playlists apart; e.g. id "saved" with 2 tracks gives URLs ending "/audio/0.mp3"
		// and "/audio/1.mp3".
		Playlist playlist = new Playlist(id, "Title of " + id);
		playlist.description = "about " + id;
		playlist.imageUrl = "http://127.0.0.1/" + id + ".png";
		playlist.creator = "creator of " + id;
		playlist.info = "info on " + id;
		for (int i = 0; i < tracks; i++) {
			playlist.tracks.add(new AudioItem("http://127.0.0.1/audio/" + i + ".mp3", "track " + i, "description " + i, "audio/mpeg"));
		}
		return playlist;
	}

	private void save(Playlist playlist, String filename) throws Exception {
		new Playlist.PlaylistLoader(playlist).save(host.app, filename);
	}

	private Playlist loadFile(String filename) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, filename);
		return loader.getPlaylist(host.app);
	}

	/** All a playlist holds, to compare two of them. */
	private static String describe(Playlist playlist) {
		if (playlist == null) {
			return "null";
		}
		// Playlist fields joined by "|" on one line, then one line per track; comparing these
		// strings compares content rather than identity, and null gives "null" so a mismatch still
		// prints.
		StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title, playlist.description,
				playlist.imageUrl, playlist.creator, playlist.info));
		for (AudioItem item : playlist.tracks) {
			text.append("\n").append(String.join("|", item.url, item.title, item.description, item.type));
		}
		return text.toString();
	}

	// -- the player's manager, 78dac95909

	@Test
	public void loadsASavedPlaylist() throws Exception {
		// The broadcast must carry the id, the playlist must match field for field, AudioService
		// must play from that very object, and loading must be over by the time the broadcast
		// arrives.
		Playlist saved = playlist("saved", 2);
		save(saved, "saved");
		Intent loaded = send(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(host.app, "saved"), "PLAYLIST_LOADED");
		assertEquals("saved", loaded.getStringExtra(Audioplayer_1598638442_78dac95909_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(describe(saved), describe(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist()));
		assertSame(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, status());
		assertFalse(Audioplayer_1598638442_78dac95909_PlaylistManager.isLoading(host.app));
	}

	@Test
	public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception {
		save(playlist("old", 1), "old");
		// Back-dates the file by two hours, so a one-hour max age rejects it as stale and no
		// playlist is set anywhere.
		assertTrue(host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * HOUR));
		send(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(host.app, "old")
				.putExtra(Audioplayer_1598638442_78dac95909_PlaylistManager.EXTRA_MAX_AGE, HOUR), "PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist());
		assertNull(AudioService.playlist);
		// younger than a longer max age, the same file loads
		send(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(host.app, "old")
				.putExtra(Audioplayer_1598638442_78dac95909_PlaylistManager.EXTRA_MAX_AGE, 3 * HOUR), "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status());

		// A file never saved gives NOT_FOUND with the same not-loaded broadcast.
		send(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(host.app, "missing"), "PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// An empty filename is an error rather than a missing file: ERROR is the only broadcast,
		// and there is no PLAYLIST_NOT_LOADED.
		send(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(host.app, ""), "ERROR");
		assertEquals(Collections.singletonList("ERROR"), names());
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandsTheCurrentPlaylistFromResourcesAndSavesIt() throws Exception {
		// Expansion works on the current playlist, so one is set first; with SAVE_AFTER_EXPANDING
		// the manager broadcasts EXPANDED and then SAVED.
		Playlist current = playlist("expanded", 0);
		Audioplayer_1598638442_78dac95909_PlaylistManager.setPlaylist(current);
		Intent expand = request(Audioplayer_1598638442_78dac95909_PlaylistManager.ACTION_EXPAND, "expanded")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Waiting for the later SAVED broadcast means both have arrived before their order is
		// checked.
		send(expand, "PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
		assertEquals("expanded", received.get(0).getStringExtra(Audioplayer_1598638442_78dac95909_PlaylistManager.EXTRA_PLAYLIST_ID));
		Resources res = host.app.getResources();
		String[] files = res.getStringArray(R.array.playlist_files);
		String[] titles = res.getStringArray(R.array.playlist_titles);
		String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
		String[] types = res.getStringArray(R.array.playlist_types);
		// The expected playlist gets the four resource arrays appended index by index; the length
		// of the files array sets the count.
		for (int i = 0; i < files.length; i++) {
			current.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
		}
		assertEquals(describe(current), describe(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist()));
		assertSame(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist(), AudioService.playlist);
		// The saved file is read back through a fresh loader and must hold the same content.
		assertEquals(describe(current), describe(loadFile("expanded")));
		assertEquals(PlaylistStatus.SAVED, status());
		assertFalse(Audioplayer_1598638442_78dac95909_PlaylistManager.isExpanding(host.app));
		assertFalse(Audioplayer_1598638442_78dac95909_PlaylistManager.isBusy(host.app));

		// Without a current playlist, the same expand request fails with ERROR_EXPANDING.
		Audioplayer_1598638442_78dac95909_PlaylistManager.setPlaylist(null);
		send(expand, "ERROR");
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void savesTheCurrentPlaylistOnlyWhenThereIsOneAndAFilename() throws Exception {
		Intent save = request(Audioplayer_1598638442_78dac95909_PlaylistManager.ACTION_SAVE, "saved");
		// The first save has no current playlist, and the second has a playlist but no filename;
		// both end in ERROR_SAVING.
		send(save, "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		Playlist current = playlist("saved", 2);
		Audioplayer_1598638442_78dac95909_PlaylistManager.setPlaylist(current);
		send(request(Audioplayer_1598638442_78dac95909_PlaylistManager.ACTION_SAVE, null), "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		// Neither failed request wrote the file.
		assertFalse(host.app.getFileStreamPath("saved").exists());

		// The SAVED broadcast echoes the filename under the same extra key the request used.
		assertEquals("saved", send(save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(describe(current), describe(loadFile("saved")));
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		// 50,000 tracks keep the load running long enough to be caught in progress; the test waits
		// for isLoading, with the other two flags false, before cancelling.
		save(playlist("long", 50000), "long");
		host.start(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(host.app, "long"));
		assertTrue(host.await(() -> Audioplayer_1598638442_78dac95909_PlaylistManager.isLoading(host.app)));
		assertFalse(Audioplayer_1598638442_78dac95909_PlaylistManager.isBusy(host.app));
		assertFalse(Audioplayer_1598638442_78dac95909_PlaylistManager.isExpanding(host.app));

		// Cancel must send only ERROR, set CANCELLED_LOADING, leave no playlist and end the
		// loading.
		send(request(Audioplayer_1598638442_78dac95909_PlaylistManager.ACTION_CANCEL, null), "ERROR");
		assertEquals(Collections.singletonList("ERROR"), names());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertNull(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist());
		assertFalse(Audioplayer_1598638442_78dac95909_PlaylistManager.isLoading(host.app));
	}

	// -- the other 14 managers

	@Test
	public void everyOtherManagerLoadsASavedPlaylistAndExpandsIt() throws Exception {
		// Every variant loads the same saved file, so each must yield the same content as saved.
		Playlist saved = playlist("variant", 2);
		save(saved, "variant");
		// The number of resource files is the track count each expanded playlist must have.
		int files = host.app.getResources().getStringArray(R.array.playlist_files).length;
		List<String> failures = new ArrayList<>();
		for (String variant : VARIANTS) {
			Class<?> manager = Class.forName("com.zendero.icecream.Audioplayer_" + variant + "_PlaylistManager");
			// Clears the manager's first static Playlist field and AudioService's playlist, so one
			// variant's result cannot pass for the next.
			staticField(manager, Playlist.class).set(null, null);
			AudioService.playlist = null;
			// The load-intent factory is found only by its signature, static Intent(Context,
			// String).
			Intent load = (Intent) staticMethod(manager, Intent.class, Context.class, String.class).invoke(null, host.app, "variant");
			// Broadcast and expand actions are derived from the load action by replacing
			// "action.LOAD"; e.g. a prefix plus "action.LOAD" becomes that prefix plus
			// "broadcast.PLAYLIST_LOADED".
			String loadedAction = load.getAction().replace("action.LOAD", "broadcast.PLAYLIST_LOADED");
			IntentFilter filter = new IntentFilter(loadedAction);
			filter.addAction(load.getAction().replace("action.LOAD", "broadcast.PLAYLIST_EXPANDED"));
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each variant gets its own list, so its broadcast counts start at zero.
			List<Intent> loaded = new ArrayList<>();
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loaded.add(intent);
				}
			}, filter);
			host.start(load);
			// A missing broadcast is recorded rather than asserted, so every variant is still
			// tried.
			boolean broadcast = host.await(() -> !loaded.isEmpty());
			Object status = staticMethod(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, host.app);
			Playlist current = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
			if (!broadcast || status != PlaylistStatus.FRESH || !describe(saved).equals(describe(current))
					|| current != AudioService.playlist) {
				failures.add(variant + ": broadcast " + broadcast + ", status " + status + ", playlist " + summary(current)
						+ ", playing from " + summary(AudioService.playlist));
			}
			// the preferences a manager names are those that hold its status
			for (Method method : manager.getDeclaredMethods()) {
				// Any static getPrefsName or getPreferencesName is invoked, and the preferences it
				// names must hold, under STATUS, the text of the status just read.
				if (method.getName().matches("getPref(s|erences)Name") && !status.toString().equals(host.app
						.getSharedPreferences((String) method.invoke(null), Context.MODE_PRIVATE).getString("STATUS", null))) {
					failures.add(variant + ": " + method.getName() + " names other preferences");
				}
			}
			// the expanded playlist is the one played from
			String extra = load.getExtras().keySet().stream().filter(key -> key.endsWith("FILENAME")).findFirst().get()
					.replace("FILENAME", "");
			// The key prefix comes from the load intent's key ending in FILENAME, e.g.
			// "p.extra.FILENAME" gives "p.extra.", so the expand extras use that manager's own key
			// names.
			host.start(new Intent(load.getAction().replace("action.LOAD", "action.EXPAND"), null, host.app, manager)
					.putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
					.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
					.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
					.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_types));
			// Two recorded broadcasts means PLAYLIST_LOADED and then PLAYLIST_EXPANDED arrived; no
			// save is asked for.
			boolean expanded = host.await(() -> loaded.size() == 2);
			Playlist expandedPlaylist = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
			// The expanded playlist must hold exactly as many tracks as the resource files array,
			// and be the object AudioService plays from.
			if (!expanded || expandedPlaylist.tracks.size() != files || expandedPlaylist != AudioService.playlist) {
				failures.add(variant + ": expanded " + expanded + ", playlist " + summary(expandedPlaylist)
						+ ", playing from " + summary(AudioService.playlist));
			}
		}
		// Comparing with an empty list prints every variant's failures at once.
		assertEquals(Collections.emptyList(), failures);
	}

	private static String summary(Playlist playlist) {
		// Short form for failure messages, e.g. "variant of 2 tracks", or "none" for null.
		return playlist == null ? "none" : playlist.id + " of " + playlist.tracks.size() + " tracks";
	}

	/**
	 * Matches static methods by exact return type and parameter list, ignoring names; a second
	 * match or none fails the test. The method found is made accessible, so private ones can be
	 * invoked too.
	 */
	private static Method staticMethod(Class<?> type, Class<?> returns, Class<?>... parameters) {
		Method found = null;
		for (Method method : type.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters)) {
				assertNull(type.getSimpleName() + " has two " + returns.getSimpleName() + " methods", found);
				found = method;
			}
		}
		assertTrue(type.getSimpleName() + " has no static " + returns.getSimpleName() + " method", found != null);
		found.setAccessible(true);
		return found;
	}

	/**
	 * Returns the first declared static field of exactly this type, made accessible; unlike
	 * staticMethod, it does not check for a second match.
	 */
	private static Field staticField(Class<?> type, Class<?> fieldType) {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == fieldType) {
				field.setAccessible(true);
				return field;
			}
		}
		throw new AssertionError(type.getSimpleName() + " has no static " + fieldType.getSimpleName());
	}
}
