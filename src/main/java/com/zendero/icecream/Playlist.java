package com.zendero.icecream;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A {@link PlaylistLoader} reads and writes it as a
 * file in the app's files dir; a {@link PlaylistExpander} builds it from string arrays.
 */
public class Playlist {
	public final String id;
	public final String title;
	public String description;
	public String imageUrl;
	public String creator;
	public String info;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a {@link Playlist} from a file, or writes one to it.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;

		/** When the file was saved, in milliseconds since the epoch. */
		public long lastModified;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file of the given name from the app's files dir.
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or parsed
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			File file = context.getFileStreamPath(filename);
			if (!file.isFile()) {
				state = LoadState.ERROR;
				throw new FileNotFoundException(file.getPath());
			}
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
					text.append(line).append('\n');
				}
			} catch (IOException e) {
				state = LoadState.ERROR;
				throw e;
			}
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist result = new Playlist(json.getString("id"), json.optString("title"));
				result.description = json.optString("description");
				result.imageUrl = json.optString("imageUrl");
				result.creator = json.optString("creator");
				result.info = json.optString("info");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				lastModified = file.lastModified();
				playlist = result;
				if (state == LoadState.RUNNING) {
					state = LoadState.DONE;
				}
			} catch (JSONException e) {
				state = LoadState.ERROR;
				throw new IOException("Not a playlist file: " + filename, e);
			}
		}

		/**
		 * Writes the playlist to the file of the given name in the app's files dir.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("creator", playlist.creator);
				json.put("info", playlist.info);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.type));
				}
				json.put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString(1).getBytes(StandardCharsets.UTF_8));
				}
				lastModified = context.getFileStreamPath(filename).lastModified();
				state = LoadState.DONE;
			} catch (JSONException | IOException e) {
				state = LoadState.ERROR;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean hasError() {
			return state == LoadState.ERROR;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}

	/**
	 * Builds a {@link Playlist} from the string arrays of its tracks' files, titles,
	 * descriptions and types.
	 */
	public static class PlaylistExpander {
		private enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		private final String id;
		private final String title;
		public String description;
		public String imageUrl;
		public String creator;
		public String info;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile ExpandState state = ExpandState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds a track for each entry of <code>files</code>, with the entries at the same index
		 * of the other arrays.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			if (state == ExpandState.PENDING) {
				state = ExpandState.RUNNING;
			}
			for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
				tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						entry(types, i)));
			}
			if (state == ExpandState.RUNNING) {
				state = ExpandState.DONE;
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : "";
		}

		/**
		 * @return The expanded playlist, or <code>null</code> when the expander was cancelled.
		 */
		public Playlist getPlaylist() {
			if (state == ExpandState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.creator = creator;
			playlist.info = info;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpandState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpandState.RUNNING;
		}
	}
}
