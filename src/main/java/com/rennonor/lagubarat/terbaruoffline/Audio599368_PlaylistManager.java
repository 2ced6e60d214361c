/*
 * A background service that loads, expands and saves one shared playlist, handling one queued
 * command intent at a time: LOAD, EXPAND, SAVE or CANCEL. Each step records its progress in a
 * status field that is also written to shared preferences, so other components can query it
 * through the static read helpers. Results go out as local broadcasts whose action names start
 * with ACTION_PREFIX. The loaded or expanded playlist is kept in a static field and handed to
 * AudioService. CANCEL is acted on as soon as it arrives, by flagging the store and builder that
 * may be in use.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599368_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager";
	private static final String ACTION_PREFIX = "com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.";

	private static final String LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREF = "STATUS";
	/**
	 * Staleness limit of 24 hours in milliseconds, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy read or set these fields from the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio599368_PlaylistManager.LOAD, null, context, Audio599368_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // no staleness check
		return intent;
	}

	/**
	 * Returns null when the header read is cancelled or fails, when the playlist is stale, or on
	 * an I/O error. In the cancelled or failed case the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A new store is assigned to the field before reading, so a CANCEL arriving meanwhile
		// flags this store.
		playlistStore = new Playlist.PlaylistStore();

		try {
			long now = System.currentTimeMillis();

			playlistStore.readHeader(this, filename);

			if(!playlistStore.isCancelled() &&
					!playlistStore.hasFailed()) {
				// Playlist is ready. Is it fresh and good to go?
				long ageMillisecs = now - playlistStore.timestamp;

				// For example, with a limit of 86400000 and a timestamp written 90000000 ms ago,
				// the age exceeds the limit and the result is STALE. A negative age, meaning a
				// timestamp in the future, is treated as stale too.
				if((maxAgeMilliSecs > 0) // Check age of playlist
						&& ((ageMillisecs < 0)
						|| (ageMillisecs > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist; // Return null, as it's too stale to load fully
				}

				// Playlist is fresh, so load it fully.
				playlist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public Audio599368_PlaylistManager() {
		super("Audio599368_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the store's state is left alone, so a write under way is not marked
		// cancelled here.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {
				if(playlistStore.isReading()
						|| playlistStore.isWriting()) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			// LOAD sets LOADING first, so readers of the stored status see the load before any
			// file access.
			if(Audio599368_PlaylistManager.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

				if((filename != null) && !"".equals(filename)) {
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Check if the playlist loading process was cancelled
					if(cancelled
							|| ((playlistStore != null) && playlistStore.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// If playlist was loaded successfully...
					if(playlist != null) {
						// Report that the playlist was successfully loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
						// header read failed without an exception.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(Audio599368_PlaylistManager.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				// If there's an active playlist...
				if(oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    
                    // Each id defaults to 0 when the extra is absent, so callers are expected to
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

					String filename = intent.getStringExtra(FILENAME_EXTRA); // optional
					// A null filename passes this test. If the save flag is set, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// If the expansion process has been cancelled...
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						// Expand the current playlist with the supplied data.
						Resources resources = getResources();

						if(resources != null) {
							// The builder reuses the old playlist's id and title, so the expanded
							// playlist keeps its identity. The old playlist's options, flags,
							// settings, extras and owner are carried over.
							playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

							// Load resources.
							String[] localFiles = resources.getStringArray(filesResId);
							String[] localTitles = resources.getStringArray(titlesResId);
							String[] localDescriptions = resources.getStringArray(descriptionsResId);
							String[] localTrackTypes = resources.getStringArray(trackTypesResId);

							// Accumulate new tracks and metadata with those from the old playlist.
							playlistExpander.options = oldPlaylist.options;
							playlistExpander.flags = oldPlaylist.flags;
							playlistExpander.settings = oldPlaylist.settings;
							playlistExpander.extras = oldPlaylist.extras;
							playlistExpander.ownerName = oldPlaylist.ownerName;
							newPlaylist = playlistExpander.addTracks(
									localFiles,
									localTitles,
									localDescriptions,
									localTrackTypes
							).build();
						}
					}

					// Check if the playlist expansion was cancelled.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service release the playlist that was replaced.
                        AudioService.releasePlaylist(oldPlaylist);
                        
						// Report that the playlist was successfully expanded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// If requested, save the expanded playlist.
						if(saveAfterExpanding) {
							// Runs after the expanded broadcast. savePlaylist then moves the
							// status on to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(Audio599368_PlaylistManager.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is in the static field. If none exists, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));

			} else if(Audio599368_PlaylistManager.CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {
		// IntentService calls onStartCommand on the main thread before queueing the intent. A
		// CANCEL is therefore seen right away instead of waiting behind the command being handled.
		if((intent != null) && Audio599368_PlaylistManager.CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if(playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}

			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent is still passed to super below and later reaches onHandleIntent,
			// where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. commit writes synchronously on
	 * the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS_PREF, status);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null)
				&& (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field points onDestroy and CANCEL at this write store.
			playlistStore = new Playlist.PlaylistStore(playlist);

			try {
				playlistStore.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void writeStatusPref(String key,
								 PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included. The filename and playlist id are added only when they
	 * are non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename,
								String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(STATUS_EXTRA, status.name());

		if(filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored value is only ever written as a
	 * PlaylistStatus name, so valueOf gets a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if((settings != null) && settings.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Receivers build the broadcast actions they listen for from this prefix, for example prefix
	 * plus "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio599368_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * component without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
