package com.zendero.icecream;

/**
 * One track of a {@link Playlist}: where its audio is fetched from, and what it is.
 */
public class AudioItem {
	/** The URL the audio file is downloaded from. */
	public final String url;
	public final String title;
	public final String description;
	/** The type of the track, as given by the playlist's types. */
	public final String type;

	public AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
