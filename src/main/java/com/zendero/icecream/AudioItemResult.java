package com.zendero.icecream;

/**
 * What fetching an {@link AudioItem} gives the player: the playable local file, or a failure.
 */
public class AudioItemResult {
	/** The local file to play, or <code>null</code> when the fetch failed. */
	public final String path;

	public AudioItemResult(String path) {
		this.path = path;
	}

	public boolean failed() {
		return path == null;
	}
}
