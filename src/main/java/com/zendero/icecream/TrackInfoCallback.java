package com.zendero.icecream;

/**
 * Receives the {@link TrackInfo} read off a track.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
