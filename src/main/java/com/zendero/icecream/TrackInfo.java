package com.zendero.icecream;

/**
 * The tags read off a track's audio file; a tag that the file lacks is empty.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String genre;

	public TrackInfo(String artist, String album, String genre) {
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.genre = genre == null ? "" : genre;
	}
}
