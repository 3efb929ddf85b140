package com.zendero.icecream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: the app's launcher. It shows the tracks of the playlist, fetches a tapped track
 * through the audio cache and plays it with the {@link AudioService}, and shows a track's info
 * on a long press.
 */
public class Audioplayer_1598638442_78dac95909 extends Activity {

	/** The file the playlist is saved to and loaded from. */
	static final String PLAYLIST_FILE = "playlist";

	/** The file the audio cache map is saved to and loaded from. */
	static final String CACHE_MAP_FILE = "audio_cache";

	private static final String MANAGER_EXTRA = "com.zendero.icecream.PlaylistManager.extra.";

	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;

	/** The text of the track-info dialog, filled from the info* fields. */
	private String trackInfoText = "";
	/** The track-info dialog, once it has been built. */
	private AlertDialog trackInfoDialog;
	/** The item whose track info is being got; <code>null</code> once that is given up. */
	private AudioItem trackInfoItem;
	/** The thread that reads the tags of a cached track. */
	private Thread trackInfoReader;

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> trackTitles;
	private AudioCacheService cacheService;
	private AudioItemFetcher fetcher;
	private LocalBroadcastManager broadcaster;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is expected to bind with a LocalBinder. It is switched to the player's
			// cache map before the fetcher is built on it.
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			cacheService.switchToFile(CACHE_MAP_FILE);
			fetcher = new AudioItemFetcher(Audioplayer_1598638442_78dac95909.this, cacheService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
			fetcher = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED leads to expanding the playlist from resources. LOADED and EXPANDED both
			// show the current playlist.
			if (Audioplayer_1598638442_78dac95909_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks(Audioplayer_1598638442_78dac95909_PlaylistManager.getPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView trackList = findViewById(R.id.tracks);
		trackList.setAdapter(trackTitles);
		// Taps before the cache service is bound do nothing, since play needs the fetcher.
		trackList.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
		trackList.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(tracks.get(position));
			return true;
		});

		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		broadcaster = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(Audioplayer_1598638442_78dac95909_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1598638442_78dac95909_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1598638442_78dac95909_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started so the playlist broadcast can't be
		// missed.
		broadcaster.registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1598638442_78dac95909_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		broadcaster.unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		if (trackInfoReader != null) {
			trackInfoReader.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Sets a new playlist from the resources and has the playlist manager expand it from the
	 * string arrays, then save it.
	 */
	private void expandPlaylist() {
		Audioplayer_1598638442_78dac95909_PlaylistManager.setPlaylist(
				new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
		Intent expand = new Intent(Audioplayer_1598638442_78dac95909_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1598638442_78dac95909_PlaylistManager.class);
		expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.playlist_files);
		expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
		expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void showTracks(Playlist playlist) {
		// tracks and trackTitles are filled in the same order, so a list position indexes both.
		tracks.clear();
		trackTitles.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
			for (AudioItem item : playlist.tracks) {
				trackTitles.add(item.title);
			}
		}
	}

	private void play(AudioItem item) {
		if (fetcher != null) {
			// The message is reset on each play, so onItemFetched doesn't show a message left from
			// an earlier fetch.
			errorMessage = null;
			fetcher.fetch(item, new Audioplayer159863844278dac95909Closure16(this, item));
		}
	}

	/**
	 * Shows the info of a track: the tags of a cached track are read off the UI thread.
	 */
	private void showTrackInfo(final AudioItem item) {
		// This marks which request is current. An answer for any other item is dropped.
		trackInfoItem = item;
		showDialog(3);
		// Without the service, or for an uncached track, no file is read here.
		if (cacheService == null || !cacheService.isCached(item.url)) {
			new Audioplayer159863844278dac95909Closure18(this, item).run();
			return;
		}
		final String path = cacheService.getFilePath(item.url);
		trackInfoReader = new Thread(() -> {
			TrackInfo info = null;
			try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
				retriever.setDataSource(path);
				info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			} catch (Exception e) {
				Log.w("Audioplayer", "Unable to read the tags of " + path, e);
			}
			final TrackInfo trackInfo = info;
			runOnUiThread(() -> {
				// The result is dropped if another track was long-pressed meanwhile or the
				// progress dialog was cancelled, since both change trackInfoItem.
				if (trackInfoItem != item) {
					return;
				}
				if (trackInfo != null) {
					new Audioplayer159863844278dac95909Closure17(this, item).onTrackInfo(trackInfo);
				} else {
					new Audioplayer159863844278dac95909Closure19(this).run();
				}
			});
		});
		trackInfoReader.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The ids 3 and 2 must match the showDialog calls. onCreateDialog runs once per id, so
		// later changes to dialog 2 go through fillTrackInfoText.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(dialog -> trackInfoItem = null);
			return progress;
		}
		if (id == 2) {
			trackInfoDialog = new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			trackInfoDialog.setOnDismissListener(dialog -> showingTrackInfo = false);
			return trackInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Receives the result of fetching an item: plays its file, or shows why it could not be had.
	 */
	static void onItemFetched(Audioplayer_1598638442_78dac95909 player, AudioItem item, AudioItemResult result) {
		if (result.failed()) {
			// A message set during the fetch takes precedence over the generic one.
			String message = player.errorMessage != null ? player.errorMessage
					: player.getString(R.string.unable_to_play, item.title);
			Toast.makeText(player, message, Toast.LENGTH_LONG).show();
		} else {
			player.startService(AudioService.createPlayIntent(player, result.path));
		}
	}

	/**
	 * Fills the text of the track-info dialog from the info* fields.
	 */
	static void fillTrackInfoText(Audioplayer_1598638442_78dac95909 player) {
		player.trackInfoText = player.getString(R.string.track_info, player.infoArtist, player.infoAlbum,
				player.infoGenre, player.infoComment, player.infoDescription).trim();
		// Before dialog 2 is built, only the text is kept. onCreateDialog uses it when the dialog
		// is created.
		if (player.trackInfoDialog != null) {
			player.trackInfoDialog.setTitle(player.infoTitle);
			player.trackInfoDialog.setMessage(player.trackInfoText);
		}
	}

	/**
	 * Ends the reading of the tags: the reader is let go.
	 */
	static void releaseTrackInfoReader(Audioplayer_1598638442_78dac95909 player) {
		player.trackInfoReader = null;
	}

	/**
	 * Ends the request for track info: it has been answered.
	 */
	static void endTrackInfoRequest(Audioplayer_1598638442_78dac95909 player) {
		player.trackInfoItem = null;
	}
}
