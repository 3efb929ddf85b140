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

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * status change is also written to SharedPreferences, so other components can query it through
 * readStatus.
 */
@SuppressWarnings( { "unchecked", "deprecation" } )
public class Audioplayer_1598638439_d799765b51_PlaylistManager extends IntentService
{
	public static final String PLAYLIST_ACTION_PREFIX = "com.zendero.icecream.Audioplayer_1598638439_d799765b51.PlaylistManager.";  //$NON-NLS-1$
	public static final String FILENAME_EXTRA = "com.zendero.icecream.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String FILES_RES_ID_EXTRA = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String TITLES_RES_ID_EXTRA = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String STATUS_EXTRA = "com.zendero.icecream.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	//Maximum playlist age used when a load intent does not specify one (one day)
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private static final String LOAD_ACTION = PLAYLIST_ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String EXPAND_ACTION = PLAYLIST_ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String SAVE_ACTION = PLAYLIST_ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String CANCEL_ACTION = PLAYLIST_ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	public static final String PLAYLIST_ID_EXTRA = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	public static final String PLAYLIST_LOADED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String PLAYLIST_SAVED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String ERROR_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	private static final String PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638439_d799765b51.PlaylistManager"; //$NON-NLS-1$
	public static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$

	private LocalBroadcastManager broadcaster;

	// Written on the main thread by onStartCommand and onDestroy, and read on the worker thread.
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//The current playlist - always keep the most recently loaded or expanded one
	private static Playlist currentPlaylist;


	public Audioplayer_1598638439_d799765b51_PlaylistManager()
	{
		// The name given to the worker thread.
		super( "Audioplayer_1598638439_d799765b51_PlaylistManager" ); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		//If a load is still in progress (and we are not saving), cancel it; likewise cancel a running expansion
		if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( loader.isRunning() || loader.isPending() ) )
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ( ( expander != null ) && ( expander .isRunning() || expander .isPending() ) )
			expander .cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		//If we've been asked to cancel the current playlist load or expand operation
		if ( ( intent != null ) && CANCEL_ACTION.equals( intent.getAction() ) )
		{
			// Nothing resets this flag, so later loads and expansions in this instance are also
			// reported as cancelled.
			cancelled = true;
			//If we're currently loading or expanding the intent, cancel it
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if ( expander != null )
				expander .cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it. Handling it here
		// avoids waiting behind the queued work.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( LOAD_ACTION.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( FILENAME_EXTRA );
				// One day if the extra is absent. createLoadIntent passes 0, which disables the
				// age check.
				final long maxAgeMillisecs = intent.getLongExtra( MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS );
				//If a filename was supplied
				if ( ( filename != null ) && ( ! "".equals( filename ) ) )
				{
					final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					//Broadcast a success or failure message based on whether the playlist was loaded
					if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						//Broadcast a PLAYLIST_LOADED message containing the playlist
						if ( playlist != null )
						{
							final Intent loaded = new Intent();
							loaded.setAction( PLAYLIST_LOADED_ACTION );
							loaded.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							loaded.putExtra( FILENAME_EXTRA, filename );
							loaded.putExtra( PLAYLIST_ID_EXTRA, playlist.id );
							broadcaster.sendBroadcast( loaded );
						}
					}
					else
					{
						//Broadcast a PLAYLIST_NOT_LOADED message (and include the filename that was supplied)
						final Intent notLoaded = new Intent();
						notLoaded.setAction( PLAYLIST_NOT_LOADED_ACTION );
						notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
						// This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						// It stays LOADING if the loader was cancelled or reported an error
						// without throwing.
						notLoaded.putExtra( STATUS_EXTRA, status.name() );
						notLoaded.putExtra( FILENAME_EXTRA, filename );
						broadcaster.sendBroadcast( notLoaded );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					//Broadcast an ERROR_LOADING message (and include the filename that was supplied)
					broadcastError( filename, null );
				}
			}
			else if ( EXPAND_ACTION.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist expandedPlaylist = null;
				//Get a reference to the current playlist
				final Playlist referenceToCurrentPlaylist = currentPlaylist;
				if ( referenceToCurrentPlaylist != null )
				{
					final String playlistId = referenceToCurrentPlaylist.id;
					//Get playlist expansion parameters from the intent
					final int filesResId = intent.getIntExtra( FILES_RES_ID_EXTRA, 0 );
					final int titlesResId = intent.getIntExtra( TITLES_RES_ID_EXTRA, 0 );
					final int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0 );
					final int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA, 0 );
					final String filename = intent.getStringExtra( FILENAME_EXTRA );
					// Saving needs both a non-empty filename and the extra set to true.
					final boolean saveAfterExpanding = ( filename != null ) && ( ! "".equals( filename ) ) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false ); //$NON-NLS-1$
					//If the operation has been cancelled, report an error
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, referenceToCurrentPlaylist.id );
						// An early cancel leaves currentPlaylist unchanged.
						return;
					}
					else
					{
						if ( referenceToCurrentPlaylist != null )
						{
							final Resources resources = getResources();
							if ( resources != null )
							{
								expander = new Playlist.PlaylistExpander( referenceToCurrentPlaylist.id, referenceToCurrentPlaylist.title );
								if ( expander != null )
								{
									//Load the filenames, titles, descriptions and track types from the supplied resources
									final String[] files = resources.getStringArray( filesResId );
									final String[] titles = resources.getStringArray( titlesResId );
									final String[] descriptions = resources.getStringArray( descriptionsResId );
									final String[] trackTypeKeys = resources.getStringArray( trackTypesResId );
									expander.description = referenceToCurrentPlaylist.description;
									expander.creator = referenceToCurrentPlaylist.creator;
									expander.info = referenceToCurrentPlaylist.info;
									expander.imageUrl = referenceToCurrentPlaylist.imageUrl;
									expandedPlaylist = expander.expand( files, titles, descriptions, trackTypeKeys ).getPlaylist();
								}
							}
						}
					}
					// Cancellation takes precedence over any expanded result.
					if ( ( expander != null ) && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null )
					{
						//Record the expanded status in the SharedPreferences file
						setStatus( PlaylistStatus.EXPANDED );
						//Notify the audio service of the playlist that was expanded
						AudioService.onPlaylistExpanded( expandedPlaylist );
						//Broadcast the expanded playlist
						if ( expandedPlaylist != null )
						{
							//Broadcast a PLAYLIST_EXPANDED message containing the expanded playlist
							final Intent expanded = new Intent();
							expanded.setAction( PLAYLIST_EXPANDED_ACTION );
							expanded.addCategory( Intent.CATEGORY_DEFAULT );
							//Save the expanded playlist as the current playlist
							currentPlaylist = expandedPlaylist;
							//Put the playlist's ID in the message
							expanded.putExtra( PLAYLIST_ID_EXTRA, expandedPlaylist.id );
							broadcaster.sendBroadcast( expanded );
						}
						//Save the expanded playlist if required to by SAVE_AFTER_EXPANDING_EXTRA
						if ( saveAfterExpanding )
							savePlaylist( expandedPlaylist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						//Broadcast an ERROR_EXPANDING message
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					//There is no current playlist to expand
					broadcastError( null, null );
				}
			}
			else if ( SAVE_ACTION.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				//Get the filename to save to (it must have been put into the intent by the calling activity)
				final String filename = intent.getStringExtra( FILENAME_EXTRA );
				//Save the current Playlist to the file if its contents are relevant (i.e. not null and not empty)
				savePlaylist( currentPlaylist, filename );
			}
			else if ( CANCEL_ACTION.equals( action ) )
			{
				//Do nothing - we already dealt with this above, in onStartCommand()
			}
		}
	}

	/**
	 * Load a playlist from the specified filename. 
	 *
	 * @param filename
	 *                                 a String giving the filename of the playlist file to be loaded
	 * @param maxAgeMillisecs
	 *                                 the maximum age (in milliseconds) of the playlist file to be acceptable as a playlist for playing. If the
	 *                                 playlist file is older than this value, the file will not be loaded and null will be
	 *                                 returned. Specify 0 to indicate no maximum age.
	 *                                 See {@link java.lang.System#currentTimeMillis() System.currentTimeMillis()}
	 * 
	 * @return	a Playlist object containing the AudioItems loaded from the file, or null if the file does not exist or cannot be
	 *	loaded
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
	{
		// Age is measured from the load start. Example: maxAge 86400000, file modified 2 hours
		// earlier, age 7200000, so the playlist is FRESH. A modification time in the future gives
		// a negative age, which is STALE unless maxAge <= 0.
		Playlist playlist = null;
		try
		{
			// Stored in the field before loading, so onStartCommand or onDestroy can cancel it
			// midway.
			loader = new Playlist.PlaylistLoader();
			if ( loader != null )
			{
				// Taken before load, so time spent loading does not count towards the file's age.
				final long loadStart = System.currentTimeMillis();
				loader .load( this, filename );
				// On cancel or loader error, null is returned and the status stays LOADING.
				if ( !( loader.isCancelled() || loader.hasError() ) )
				{
					final long age = loadStart - loader.lastModified;
					if ( ( maxAgeMillisecs <= 0 ) || ( ( age >= 0 ) && ( age <= maxAgeMillisecs ) ) )
					{
						playlist = loader .getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						//Notify the audio service of the loaded playlist
						AudioService.onPlaylistLoaded( playlist );
					}
					else
						setStatus( PlaylistStatus.STALE );
				}
			}
		}
		catch ( final FileNotFoundException e )
		{
			// Must precede the IOException catch, because FileNotFoundException is a subclass.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( final IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	/**
	 * Save the contents of the specified playlist to a file with the specified filename.
	 * 
	 * @param playlist
	 *                                 a reference to a Playlist containing the playlist to save
	 * @param filename
	 *                                 a String giving the filename of the playlist file to save to
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( ( playlist != null ) && ( filename != null ) && ! "".equals( filename ) ) //$NON-NLS-1$
		{
			setStatus( PlaylistStatus.SAVING );
			// Reuses the loader field, which is why onDestroy checks for SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
				try
			{
				loader .save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
				return;
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, an empty or null filename, or a failed write.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	public static String getActionPrefix()
	{
		return PLAYLIST_ACTION_PREFIX;
	}

	static Intent createLoadIntent( final Context context, final String filename )
	{
		//Create an intent to load a playlist in a background thread
		final Intent intent = new Intent( LOAD_ACTION, null, context, Audioplayer_1598638439_d799765b51_PlaylistManager.class );
		intent.putExtra( FILENAME_EXTRA, filename );
		// 0 means no maximum age.
		intent.putExtra( MAX_AGE_MILLISECS_EXTRA, 0L );
		return intent;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		// Reads the persisted status, so this works from any component, whether or not the service
		// is running.
		final PlaylistStatus status = readStatus( context );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isExpanding( final ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		// commit writes synchronously, so a later readStatus sees this value.
		saveStatus( STATUS_KEY, this.status );
	}

	private void saveStatus( final String key, final PlaylistStatus status )
	{
		//Write the status to the SharedPreferences file
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null )
		{
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if ( prefsEdit != null )
			{
				prefsEdit.putString( key, status.name() );
				prefsEdit.commit();
			}
		}
	}

	static PlaylistStatus readStatus( final ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( ( prefs != null ) && prefs.contains( STATUS_KEY ) )
			status = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

	private void broadcastPlaylistSaved( final String filename )
	{
		final Intent saved = new Intent();
		saved.setAction( PLAYLIST_SAVED_ACTION );
		saved.addCategory( Intent.CATEGORY_DEFAULT );
		saved.putExtra( FILENAME_EXTRA, filename );
		broadcaster.sendBroadcast( saved );
	}

	private void broadcastError( final String filename, final String playlistId )
	{
		//Broadcast an error and include the playlist ID, filename (or both) if required
		final Intent error = new Intent();
		error.setAction( ERROR_ACTION );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		// This is the status at broadcast time, which tells receivers which operation failed and
		// why.
		error.putExtra( STATUS_EXTRA, status.name() );
		if ( filename != null )
			error.putExtra( FILENAME_EXTRA, filename );
		if ( playlistId != null )
			error.putExtra( PLAYLIST_ID_EXTRA, playlistId );
		broadcaster.sendBroadcast( error );
	}
}
