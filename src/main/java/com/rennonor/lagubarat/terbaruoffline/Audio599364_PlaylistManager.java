/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping one
 * current playlist in a static field. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences under "STATUS". Other components read that stored status
 * through readStatus and the is... helpers, and outcomes go out as local broadcasts. Loading reads
 * a file through PlaylistStore, and expanding builds a new playlist from the current one plus
 * string-array resources through PlaylistBuilder. Saving writes the current or newly expanded
 * playlist. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * service, loader and expander.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.lagubarat.terbaruoffline.Playlist.PlaylistBuilder;
import com.rennonor.lagubarat.terbaruoffline.Playlist.PlaylistStore;
import com.rennonor.lagubarat.terbaruoffline.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599364_PlaylistManager extends IntentService
{

	public Audio599364_PlaylistManager()
	{
		super("Audio599364_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.LOAD", null, context, Audio599364_PlaylistManager.class);
		intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 loads the file whatever its age. When the extra is absent, onHandleIntent
		// defaults to one day instead.
		intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The result is null when the file is missing, stale, unreadable, or its header read was
	 * cancelled or failed. In that last case no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// A new store is made for each load and kept in a field so onStartCommand and onDestroy
		// can mark it cancelled.
		loader = new PlaylistStore();
		try
		{
			// The time is taken before reading the header, so time spent reading isn't counted as
			// age.
			long now = System.currentTimeMillis();
			loader.readHeader(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long age = now - loader.timestamp;
				// For example, with maxAge 86400000 a two-hour-old file (age 7200000) loads. A
				// timestamp in the future gives a negative age and counts as stale.
				if (maxAge <= 0L || age >= 0L && age <= maxAge)
				{
					// Load the playlist
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string isn't a PlaylistStatus
			// name.
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Test if playlist or its name is null or empty
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStore(playlist);
			try {

				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				// Normal termination
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reaching this point means that the playlist could not be saved for some reason
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		// The field feeds broadcastError and onDestroy. The stored copy is what readStatus and the
		// static helpers see.
		status = playlistStatus;
		putStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so every caller sets the status before calling
		// this.
		intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read the stored status rather than the field, so they need no running
		// instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The local broadcast manager provides methods for registering, unregistering, and broadcasting Intents to listeners within the application.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a read or write belonging to another
		// operation is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If the loader exists and is still in progress
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				// Change the state to cancelled
				loader.state = LoadState.CANCELLED;
			}
		}
		// If the expander exists and is still in progress
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel the expander
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.LOAD".equals(action)) {
				// The status becomes LOADING before the filename is checked, so even an invalid
				// request passes through it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day
				long maxAge = intent.getLongExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Only report the result if neither the service, the loader nor the expander
					// has been cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful,
							// uncancelled load. A cancelled load keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or
							// LOADING when the header read stopped early.
							broadcastIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}


				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each id names a string array resource, and the four arrays go together to
					// addTracks.
					int filesResId = intent.getIntExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off. A missing (null) filename still
					// reads the flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {

						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before tracks are added, so a
							// CANCEL arriving meanwhile can reach it. It then copies options,
							// flags, settings, extras and owner from the source playlist.
							expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.options = sourcePlaylist.options;
							expander.flags = sourcePlaylist.flags;
							expander.settings = sourcePlaylist.settings;
							expander.extras = sourcePlaylist.extras;
							expander.ownerName = sourcePlaylist.ownerName;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}



					// Cancellation is checked after the build and wins even when a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The source playlist is released from AudioService before currentPlaylist
						// moves to the expanded one.
						AudioService.releasePlaylist(sourcePlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// Saving happens after the EXPANDED broadcast, so listeners hear about the
						// expansion before the save outcome.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}


				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist when the input is valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME"));
			} else {
				if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.CANCEL".equals(action)) {
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker, which
			// is why the flags it sets are volatile. The intent is still passed to super
			// afterwards.
			if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is static, so the current playlist is shared by every instance of the service
	 * within the process.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * It is set by CANCEL and checked before a load result is reported and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStore loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
