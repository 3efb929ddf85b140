/*
 * Drives the player activity under Robolectric against a local audio server. Each test saves a
 * playlist file or none, launches the activity with the cache service bound, and waits for the
 * track list. Playback checks click a row, then poll the audio service's MediaPlayer until its
 * shadow is started on the cache's file path for that track's URL; the server's request counter
 * shows whether a download happened. Long presses open a track-info dialog whose message is built
 * from metadata registered on the shadow retriever for the cached file.
 */
package com.zendero.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Holds the app context and the services the tests reach; await waits for a condition and
	 * returns whether it held, so each call is wrapped in assertTrue.
	 */
	private AndroidHost host;
	/**
	 * Local HTTP server: url(path) gives each track's address, and its requests counter counts
	 * downloads; it is closed after each test.
	 */
	private AudioServer server;
	/**
	 * Set by launch, so every helper that reads rows or clicks assumes launch ran first.
	 */
	private ListView trackList;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		server = new AudioServer();
		server.release.countDown();
		// Clears the manager's static playlist, so each launch starts from the saved file or the
		// resources rather than a playlist left from before.
		Audioplayer_1598638442_78dac95909_PlaylistManager.setPlaylist(null);
		AudioCacheService.registerCacheMap(Audioplayer_1598638442_78dac95909.CACHE_MAP_FILE, null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Writes the playlist file the activity reads on launch. Each path becomes a track at the
	 * local server, titled with the last path segment and described as "About " plus the path;
	 * e.g. "/audio/one.mp3" gives title "one.mp3" and description "About /audio/one.mp3", which
	 * the track-info test expects.
	 */
	private void savePlaylist(String... paths) throws Exception {
		Playlist playlist = new Playlist("test", "Test");
		for (String path : paths) {
			playlist.tracks.add(new AudioItem(server.url(path), path.substring(path.lastIndexOf('/') + 1), "About " + path, "audio/mpeg"));
		}
		new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1598638442_78dac95909.PLAYLIST_FILE);
	}

	/**
	 * The cache service is delivered bound before the activity is built. The wait then demands
	 * exactly the given row count, so a wrong count fails the test.
	 */
	private void launch(int tracks) {
		host.deliverBound(AudioCacheService.class);
		Audioplayer_1598638442_78dac95909 player = Robolectric.buildActivity(Audioplayer_1598638442_78dac95909.class).setup().get();
		trackList = player.findViewById(R.id.tracks);
		assertTrue(host.await(() -> trackList.getAdapter().getCount() == tracks));
	}

	/**
	 * The adapter's items are compared with expected title strings, so a list of them is returned
	 * in row order.
	 */
	private List<Object> titles() {
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < trackList.getAdapter().getCount(); i++) {
			titles.add(trackList.getAdapter().getItem(i));
		}
		return titles;
	}

	/**
	 * The audio service's current MediaPlayer; the tapping test shows it is replaced by a new
	 * object on each play.
	 */
	private MediaPlayer playing() {
		return host.service(AudioService.class).mediaPlayer;
	}

	/**
	 * Clicks a row and waits until the player is started on the cache service's local file for
	 * that URL, not on the URL itself. It returns that path so tests can register metadata on it.
	 */
	private String play(int position) {
		trackList.performItemClick(null, position, position);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The URL comes from the manager's playlist at the same position, so rows and playlist
		// tracks are taken to share order.
		String url = Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist().tracks.get(position).url;
		assertTrue(host.await(() -> playing() != null && shadowOf(playing()).getState() == ShadowMediaPlayer.State.STARTED
				&& shadowOf(playing()).getDataSource().equals(DataSource.toDataSource(cache.getFilePath(url)))));
		return cache.getFilePath(url);
	}

	@Test
	public void aLaunchShowsTheSavedPlaylist() throws Exception {
		savePlaylist("/audio/one.mp3", "/audio/two.mp3");
		launch(2);
		assertEquals(Arrays.asList("one.mp3", "two.mp3"), titles());
	}

	@Test
	public void aFirstLaunchShowsTheResourceTracksAndSavesThem() throws Exception {
		// No playlist is saved here, so the activity falls back to the resource tracks; reloading
		// the written file proves the second title survived the save.
		launch(2);
		assertEquals(Arrays.asList("Vanilla", "Chocolate"), titles());
		// The file is waited for rather than checked once, as it may appear after the list fills.
		assertTrue(host.await(() -> host.app.getFileStreamPath(Audioplayer_1598638442_78dac95909.PLAYLIST_FILE).exists()));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(host.app, Audioplayer_1598638442_78dac95909.PLAYLIST_FILE);
		assertEquals("Chocolate", saved.getPlaylist(host.app).tracks.get(1).title);
	}

	@Test
	public void tappingATrackDownloadsItOnceAndPlaysIt() throws Exception {
		savePlaylist("/audio/one.mp3", "/missing.mp3");
		launch(2);
		play(0);
		MediaPlayer first = playing();
		// One request after the first play: the track was downloaded.
		assertEquals(1, server.requests.get());

		// Playing the same row again gives a new MediaPlayer but no second request, as the cached
		// file is played.
		play(0);
		assertTrue(playing() != first);
		assertEquals(1, server.requests.get());

		MediaPlayer second = playing();
		// Clicked directly rather than through play, which would wait for a start that never
		// comes; the server answers 404, the toast shows it, and the previous player stays
		// current.
		trackList.performItemClick(null, 1, 1);
		assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
		assertTrue(playing() == second);
	}

	@Test
	public void aLongPressShowsTheTrackInfo() throws Exception {
		savePlaylist("/audio/one.mp3", "/audio/two.mp3", "/audio/three.mp3");
		launch(3);
		String path = play(0);
		DataSource file = DataSource.toDataSource(path);
		// Metadata is keyed by the cached file's data source, so it can only be added once play
		// has produced that path.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		longPress(0);
		assertTrue(host.await(() -> trackInfoDialog() != null && trackInfoDialog().isShowing()));
		assertEquals("one.mp3", shadowOf(trackInfoDialog()).getTitle());
		// The message lists artist, album and genre lines, then a blank line, then the track
		// description.
		assertEquals("Artist: The Band\nAlbum: The Album\nGenre: Pop\n\nAbout /audio/one.mp3", message());

		// cached without tags: the tags are empty
		trackInfoDialog().dismiss();
		play(1);
		longPress(1);
		assertTrue(host.await(() -> trackInfoDialog().isShowing()));
		assertEquals("two.mp3", shadowOf(trackInfoDialog()).getTitle());
		assertEquals("Artist: \nAlbum: \nGenre: \n\nAbout /audio/two.mp3", message());

		// not cached: the title and description only
		trackInfoDialog().dismiss();
		longPress(2);
		assertTrue(host.await(() -> trackInfoDialog().isShowing()));
		assertEquals("three.mp3", shadowOf(trackInfoDialog()).getTitle());
		assertEquals("Artist: \nAlbum: \nGenre: \n\nAbout /audio/three.mp3", message());
	}

	@Test
	public void aTrackWhoseTagsCantBeReadGivesAToast() throws Exception {
		savePlaylist("/audio/one.mp3");
		launch(1);
		// The retriever throws for this file, so reading its tags fails; the activity must show
		// the unable-to-get-track-info toast and no dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(play(0)), new IllegalArgumentException("not audio"));
		longPress(0);
		assertTrue(host.await(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(trackInfoDialog());
	}

	private void longPress(int position) {
		// Calls the long-click listener directly with a null view, so the listener must work from
		// the position alone.
		trackList.getOnItemLongClickListener().onItemLongClick(trackList, null, position, position);
	}

	/** Dialog 2: the last shown dialog that is not the progress dialog. */
	private static AlertDialog trackInfoDialog() {
		AlertDialog found = null;
		// ProgressDialog is an AlertDialog subclass, hence the second check; later matches
		// overwrite earlier ones, so the newest info dialog wins and null means none was shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				found = (AlertDialog) dialog;
			}
		}
		return found;
	}

	private static String message() {
		return shadowOf(trackInfoDialog()).getMessage().toString();
	}
}
