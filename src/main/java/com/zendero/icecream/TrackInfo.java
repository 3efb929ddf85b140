package com.zendero.icecream;

/**
 * The tags read off a track's audio file.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String genre;

	public TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
