/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * through a loader. Each step goes through setStatus, which keeps the status in a field and also
 * persists it in private shared preferences, so the static status queries can read it from any
 * context. The current playlist lives in a static field and so survives the service stopping
 * between intents. Cancellation is taken in onStartCommand, because a queued cancel intent would
 * reach onHandleIntent only after the job it should stop.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598638440_30367191c8_PlaylistManager  extends IntentService
{
    /**
     * Extra keys shared by request intents and result broadcasts; only the filename and max-age
     * keys are visible outside this class.
     */
    static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";

    /**
     * Request actions: CANCEL is acted on in onStartCommand, the other three in onHandleIntent.
     */
    static final String ACTION_LOAD = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.action.CANCEL";
    /**
     * Result actions, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered inside this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.broadcast.ERROR";
    /**
     * KEY_PREFIX is PREFS_NAME followed by a dot; KEY_STATUS is the only key this class writes
     * into that preferences file.
     */
    private static final String KEY_PREFIX = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager.";
    private static final String PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638440_30367191c8.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by onHandleIntent on the worker thread, so a cancel becomes visible to the running job.
     */
    private volatile boolean mCancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it, while the static
     * queries read the persisted copy instead.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Static, so the playlist outlives each service instance; successful LOAD and EXPAND replace
     * it, and SAVE and EXPAND read it.
     */
    private static Playlist mCurrentPlaylist;

	/**
	 * Creates a playlist loader intent
	 * 
	 * @param context 		the context to create the loading intent from
	 * @param filename 		filename of the playlist to load
	 * @return a playlist loading intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns the staleness check in loadPlaylist off, unlike the one-day
		// fallback onHandleIntent uses when this extra is absent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598638440_30367191c8_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

    /**
     * Loads the most recently used playlist (from text file)
     *
     * @param filename  filename of the playlist to load
     * @param maxAgeMillis the maximum age of the save file (0 or less for no limit)
     * @return the loaded playlist (null if none was found)
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stays null for cancelled, failed, stale or missing files; when the loader is cancelled
		// or flags an error, the status is left at the LOADING value the caller set.
		Playlist result = null;

        // create the loader
        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null)
        {
            try
            {
	           	// Read the playlist file
                long now = System.currentTimeMillis();
                mLoader.load(this, filename);

                if ( !mLoader.isCancelled() && !mLoader.hasError())
                {
                	long timePassed = (now - mLoader.lastModified);

                	// With maxAgeMillis 86400000 and a file modified two days before, timePassed
                	// is 172800000, above the limit, so the status becomes STALE and null is
                	// returned. A negative age, a modification time later than now, counts as
                	// stale too.
                	if (maxAgeMillis > 0 && (timePassed < 0 || timePassed > maxAgeMillis))
                	{
                        setStatus(PlaylistStatus.STALE);
                	} else {
	                    // Only a fresh playlist is returned and passed to the audio service; the
	                    // caller then makes it current and broadcasts it.
	                    result = mLoader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);

	                    // Set the current playlist
	                    AudioService.onPlaylistLoaded(result);
                	}
                }
            } catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
                // caller sends that status in a PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return result;
    }

	/**
	 * Returns the current status for the playlist manager
	 *
	 * @param context the context to read the stored status from
	 * @return the current status
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// Reads the persisted status rather than mStatus, so it works from any context even with
		// no service instance; UNKNOWN is returned when nothing is stored. valueOf throws
		// IllegalArgumentException on a string that is not a PlaylistStatus name, which the writes
		// here avoid by always storing name().
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

    /**
     * Returns the shared preferences key prefix used by this class
     *
     * @return the common key prefix
     */
    public static String getKeyPrefix()
    {
        return KEY_PREFIX;
    }

    /**
     * Sets the current playlist to the one provided
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        mCurrentPlaylist = playlist;
    }

	/**
	 * Saves the given playlist to a text file
	 *  @param playlist the playlist to save
     * @param filename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist does the writing and replaces mLoader, which is
            // why onDestroy skips cancelling mLoader while the status is SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader == null)
                return;

			try
			{
				mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to ERROR_SAVING.
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

        // Reached for invalid arguments and after an IOException; filename may be null here, and
        // broadcastError then leaves that extra out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Utility method to set the status
     *
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status)
    {
        // mStatus must be updated before any broadcast, because broadcastError and the NOT_LOADED
        // broadcast copy its name into the intent.
        mStatus = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts a "playlist saved to" broadcast
     *
     * @param filename the filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the given status under the given key in the shared preferences
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit blocks until the value is written, which happens on the worker thread
                // since every setStatus call comes from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Utility method to broadcast a generic error
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist (null if none has been loaded/set yet)
     */
    static Playlist getCurrentPlaylist()
    {
        return mCurrentPlaylist;
    }

    /**
     * Checks if a playlist is currently being expanded
     *
     * @param context the context to read the stored status from
     * @return true if a playlist is being expanded, false other-wise
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently being loaded or expanded
     *
     * @param context the context to read the stored status from
     * @return true if a playlist is being loaded or expanded, false other-wise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // These queries read the persisted status, so an activity can ask without any reference to
        // the service instance.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently being saved or expanded
     *
     * @param context the context to read the stored status from
     * @return true if a playlist is being saved or expanded, false other-wise
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the playlist manager service.
     *
     */
    public Audioplayer_1598638440_30367191c8_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1598638440_30367191c8_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because it needs the service as a Context; every broadcast method depends on
        // it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless a save is in progress, since
        // savePlaylist reuses mLoader for writing.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null &&
            (mLoader.isRunning() || mLoader.isPending()))
        {
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending()))
        {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports a load while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist returns. A cancel sets mCancelled and the loader
                // state, and an expander cancelled during an earlier EXPAND also counts here.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    /* Notify anyone listening that the playlist was loaded */
                    if (playlist != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before receivers
                        // are told, so a receiver calling getCurrentPlaylist sees it.
                        mCurrentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mLocalBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else
                {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader flagged an error.
                    resultIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    mLocalBroadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean expanded = false;
                Playlist expandedPlaylist = null;
                // Local copy, so the whole expansion works on one playlist even if the static
                // field is replaced meanwhile.
                Playlist currentPlaylist = mCurrentPlaylist;

                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // An absent extra yields 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must send
                    // all four ids.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is true and a non-empty filename is given;
                    // otherwise the expanded playlist stays in memory.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the request here, before
                    // any expander is built.
                    if (mCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander takes the id and title, and below also the description,
                            // info, creator and image URL, of the current playlist, so only the
                            // tracks come from the resource arrays.
                            mExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (mExpander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResourceID);
                                String[] titles = resources.getStringArray(titlesResourceID);
                                String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                mExpander.description = currentPlaylist.description;
                                mExpander.info = currentPlaylist.info;
                                mExpander.creator = currentPlaylist.creator;
                                mExpander.imageUrl = currentPlaylist.imageUrl;
                                expandedPlaylist = mExpander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked after expand returns, since a cancel can arrive while it runs; the
                    // expanded result is then dropped.
                    if (mExpander != null && mExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        expanded = true;

                        if (expandedPlaylist != null)
                        {
                            // Notify the audio service
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        }

                        // Notify everyone that's listening
                        if (expandedPlaylist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mCurrentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mLocalBroadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING.
                        if (expanded && saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and turns a null current playlist or filename
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would get it only after the current job ends.
            if (ACTION_CANCEL.equals(action))
            {
                mCancelled = true;

                if (mLoader != null)
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (mExpander != null)
                    mExpander.cancel();

                // The cancel intent is still passed to super.onStartCommand below, and its branch
                // in onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
