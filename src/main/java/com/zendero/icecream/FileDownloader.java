/*
 * Each download request runs on the service's worker thread. The service answers at once when the
 * target already exists, checks for a cancel, fetches over HTTP with timeouts, and writes into a
 * side file that is moved onto the target path only at the end. Cancels skip the queue:
 * onStartCommand records them in a map that the worker checks between chunks, so a cancel reaches
 * a download that is already running. Every outcome goes out as a local broadcast built from the
 * request's extras.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service that downloads a file over HTTP into the audio cache, one request at a time,
 * reporting through local broadcasts. Its CANCEL action stops the download of a URI that was
 * requested before the cancel.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL =
        "com.zendero.icecream.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING =
        "com.zendero.icecream.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
        "com.zendero.icecream.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
        "com.zendero.icecream.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
        "com.zendero.icecream.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
        "com.zendero.icecream.FileDownloader.broadcast.ERROR";

    // least time between two progress broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // longest wait for the server to connect, or to send more of its answer
    private static final int TIMEOUT_MILLIS = 20000;

    // URI -> when its download was last cancelled
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel recorded here reaches
     * a download the worker is already running; the cancel intent itself is still queued by the
     * superclass and then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without a timestamp counts from now, so it stops every request stamped
                // at or before this moment.
                cancelledAt.put(fromUri, intent.getLongExtra(
                    AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp counts as made at 0, so any recorded cancel of its URI
        // stops it.
        long requestedAt = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (fromUri == null || toPath == null) {
            send(broadcast(BROADCAST_ERROR, intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_download, fromUri)));
            return;
        }
        File file = new File(toPath);
        // An existing target is reported as downloaded without a fetch or a cancel check, unless
        // the request asks for an overwrite.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(broadcast(BROADCAST_DOWNLOADED, intent));
            return;
        }
        if (isCancelled(fromUri, requestedAt)) {
            send(broadcast(BROADCAST_CANCELLED, intent));
            return;
        }
        send(broadcast(BROADCAST_DOWNLOADING, intent));
        // The bytes go to a side file first, so the target path only ever receives a complete
        // download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                    + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; a missing type becomes the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // This is -1 when the server sends no length, and then bytes never equals total.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first chunk always broadcast, since now minus 0 passes the
            // interval.
            long progressAt = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a chunk read after the cancel is
                    // dropped; breaking out closes both streams before the check that follows the
                    // loop.
                    if (isCancelled(fromUri, requestedAt)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // At most one broadcast goes out per interval, but the last chunk of a known
                    // length is always reported: with total 10000, reaching bytes == 10000
                    // broadcasts even within 500 ms of the previous one.
                    if (now - progressAt >= PROGRESS_INTERVAL_MILLIS || bytes == total) {
                        progressAt = now;
                        send(broadcast(BROADCAST_PROGRESS, intent)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (isCancelled(fromUri, requestedAt)) {
                part.delete();
                send(broadcast(BROADCAST_CANCELLED, intent));
            } else if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            } else {
                send(broadcast(BROADCAST_DOWNLOADED, intent));
            }
        } catch (IOException | RuntimeException ex) {
            // The side file is removed on any failure, including the bad HTTP codes and
            // unacceptable types thrown above.
            part.delete();
            send(broadcast(BROADCAST_ERROR, intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                ex.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // whether the download of the URI requested at the given time has been cancelled since
    private boolean isCancelled(String fromUri, long requestedAt)
    {
        Long cancelTime = cancelledAt.get(fromUri);
        // A cancel counts only if it is stamped at or after the request: a request at 1000 and a
        // cancel at 1500 stop the download, while a later request at 2000 runs again.
        return cancelTime != null && cancelTime >= requestedAt;
    }

    // the broadcast of an action, carrying back the extras of the request
    private Intent broadcast(String action, Intent request)
    {
        // The request's URI and path go back on every broadcast, which is how a receiver such as
        // the fetcher tells its own download from others.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FROM_URI,
            request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        result.putExtra(AudioCacheService.EXTRA_TO_PATH,
            request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
            request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
            request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(
            AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        // The pending intent is carried only when the request had one.
        if (autoPlayIntent != null) {
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return result;
    }

    private void send(Intent broadcast)
    {
        // Local broadcasts reach only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
