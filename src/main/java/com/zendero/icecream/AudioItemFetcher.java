package com.zendero.icecream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Fetches the audio file of an {@link AudioItem} through the {@link AudioCacheService}: a cached
 * file is handed on at once, any other is downloaded first.
 */
public class AudioItemFetcher {

	/**
	 * Receives what fetching an item gives. On a failure, {@link #onError(String, int)} comes
	 * first, then {@link #onResult(AudioItemResult)} with a failed result.
	 */
	public interface Callback {
		void onResult(AudioItemResult result);

		void onError(String message, int code);
	}

	/** The download failed; the message says why. */
	static final int ERROR_DOWNLOAD = -1;
	/** The download was cancelled. */
	static final int ERROR_CANCELLED = -2;
	/** The download could not be requested. */
	static final int ERROR_REQUEST = -3;

	private final Context context;
	private final AudioCacheService cacheService;

	AudioItemFetcher(Context context, AudioCacheService cacheService) {
		this.context = context;
		this.cacheService = cacheService;
	}

	void fetch(final AudioItem item, final Callback callback) {
		if (cacheService.isCached(item.url)) {
			String path = cacheService.getFilePath(item.url);
			if (new File(path).exists()) {
				callback.onResult(new AudioItemResult(path));
				return;
			}
		}
		final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				if (!item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
					return;
				}
				broadcaster.unregisterReceiver(this);
				String action = intent.getAction();
				if (FileDownloader.BROADCAST_ERROR.equals(action)) {
					callback.onError(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), ERROR_DOWNLOAD);
					callback.onResult(new AudioItemResult(null));
				} else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
					callback.onError(context.getString(R.string.download_cancelled, item.url), ERROR_CANCELLED);
					callback.onResult(new AudioItemResult(null));
				} else {
					callback.onResult(new AudioItemResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
				}
			}
		};
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(FileDownloader.BROADCAST_ERROR);
		filter.addAction(FileDownloader.BROADCAST_CANCELLED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(receiver, filter);
		if (!cacheService.requestDownload(item.url, false, false, null)) {
			broadcaster.unregisterReceiver(receiver);
			callback.onError(context.getString(R.string.unable_to_download, item.url), ERROR_REQUEST);
			callback.onResult(new AudioItemResult(null));
		}
	}
}
