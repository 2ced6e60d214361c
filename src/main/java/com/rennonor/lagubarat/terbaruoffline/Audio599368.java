/*
 * Shows a playlist of tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a playback service and a cache service that are bound at onStart and unbound at onStop.
 * The playlist is either built straight from resource arrays or requested from a playlist manager
 * service, which answers by local broadcast; the receiver then hands the list to the adapter, to
 * the playback service and to a background task that reconciles each track's cache status. Player
 * broadcasts keep the seek bar, time labels, title and play/pause buttons in step, but only while
 * the service holds this activity's playlist. Context menu actions set a track as ringtone,
 * notification or alarm sound after a write-settings check and a storage permission check, share
 * text, fetch track metadata into a dialog, or control cache downloads. Shuffle and repeat modes
 * are stored in a named preference file and are read from it before the playlist's or the
 * service's own values.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the track click and context
 * menu listener that refreshPlaylistAdapter hands to the PlaylistAdapter.
 */
public class Audio599368 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * CacheSyncTask
	 * Task for updating the state of the playlist items between the audio
	 * service and the cache service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
	    /** The parent activity. */
	    Audio599368 activity;

	    /**
	     * Runs off the UI thread and reads both services through the activity field, which
	     * startCacheSync sets before execute. It returns true when any cache entry was changed, so
	     * that onPostExecute redraws the list. The loop checks isCancelled on every pass and so
	     * stops early once onStop cancels the task.
	     */
	    @Override
	    protected final Boolean doInBackground(final Void... params) {
	        Playlist currentPlaylist = activity.playlist;
	        boolean updatedList = false;
	        // Both a playlist and a connected cache service are needed; if either is missing the
	        // result is false and the adapter is not touched.
	        if (currentPlaylist != null && activity.audioCacheService != null) {
	            // Network conditions are read once for the whole run: Wi-Fi decides whether pinned
	            // or downloaded entries stay pinned, and the mobile setting decides whether queued
	            // downloads are requested.
	            boolean overWifi = NetworkUtils.isWifiConnected();
	            boolean overMobile = NetworkUtils.isMobileAllowed();
	            // With the player bound, entries also take on the player's state; the else branch
	            // handles an unbound player and only reconciles pin flags and downloaded status.
	            if (activity.audioService != null) {
	                // syncing is true only while the service holds a playlist isSameAs this one.
	                // Otherwise the player's item is taken as AudioItem.empty(), and since the
	                // reset below also requires syncing, every entry still marked PLAYING or
	                // STREAMING is set to STOPPED on such a run.
	                boolean syncing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                AudioItem serviceItem = syncing ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int countTracks = activity.playlist.getSize();
	                // The size is read once before the loop, and null items are skipped, so a slot
	                // without an item changes nothing.
	                for (int index = 0; index < countTracks && !isCancelled(); index++) {
	                    AudioItem item = activity.playlist.getItem(index);
	                    if (item == null) {
	                        continue;
	                    }
	                    String uri = item.uri;
	                    boolean sameItem = item.isSameAs(serviceItem);
	                    // Only uris that already have a cache entry are reconciled here; items the
	                    // cache service has never seen are untouched, apart from the player-state
	                    // step below.
	                    if (activity.audioCacheService.hasItem(uri)) {
	                        // Item has cache status so check for changes
	                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                        // A pinned entry stays pinned only while on Wi-Fi with its cached file
	                        // present, and otherwise loses the flag. An unpinned DOWNLOADED entry
	                        // is the reverse: it becomes pinned under the same test, and otherwise
	                        // its status drops to NONE. For example, a downloaded track whose file
	                        // was deleted is reset to NONE even on Wi-Fi.
	                        if (cacheItem.pinned) {
	                            // Unpin the item if its file can no longer be found
	                            if (!(overWifi && activity.isCachedFileAvailable(uri))) {
	                                activity.audioCacheService.setItemFlag(uri, false);
	                                updatedList = true;
	                            }
	                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
	                            // Both outcomes change the entry, so this branch always marks the
	                            // list for redraw, unlike the pinned branch, which does so only
	                            // when it unpins.
	                            if (overWifi && activity.isCachedFileAvailable(uri)) {
	                                activity.audioCacheService.setItemFlag(uri, true);
	                            } else {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
	                            }
	                            updatedList = true;
	                        }
	                        // The status compared below is read from the cacheItem object fetched
	                        // before the flag and status calls above.
	                        CacheItem.CacheStatus cacheStatus = cacheItem.status;
	                        // A QUEUED remote, non-live item gets a download request only when
	                        // mobile data is allowed; when it is not, the entry is left queued,
	                        // because the else branch matches only PLAYING and STREAMING. Entries
	                        // still marked as playing or streaming that are not the player's
	                        // current item in this playlist are set to STOPPED.
	                        if (overMobile && cacheStatus == CacheItem.CacheStatus.QUEUED) {
	                            if (item.isRemote() && !item.type.isLiveStream()) {
	                                activity.audioCacheService.requestDownload(item.uri);
	                            }
	                        } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
	                                || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!syncing || !sameItem)) {
	                            // Cache item is no longer playing in the audio service
	                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
	                            updatedList = true;
	                        }
	                    }
	                    // The player's current item in this playlist takes the live state:
	                    // STREAMING or PLAYING while the service plays, and PAUSED while paused.
	                    // In any other player state the entry keeps what the checks above left.
	                    if (syncing && sameItem) {
	                        // Current track in playlist matches current item in player
	                        if (activity.audioService.isPlaying()) {
	                            if (activity.audioService.isStreaming()) {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
	                            } else {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
	                            }
	                            updatedList = true;
	                        } else if (activity.audioService.isPaused()) {
	                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
	                            updatedList = true;
	                        }
	                    }
	                }
	            } else {
	                // Player not bound so can only consider cache status
	                int countTracks = activity.playlist.getSize();
	                // This loop mirrors the pin and downloaded logic above without any player
	                // state, for a run before the playback service has connected.
	                for (int index = 0; index < countTracks && !isCancelled(); index++) {
	                    AudioItem item = activity.playlist.getItem(index);
	                    if (item == null) {
	                        continue;
	                    }
	                    String uri = item.uri;
	                    if (activity.audioCacheService.hasItem(uri)) {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                        // A pinned entry with its file on Wi-Fi, or an unpinned entry that is
	                        // not DOWNLOADED, continues without marking a change. A pinned entry
	                        // otherwise loses its flag, and a DOWNLOADED one is pinned or reset to
	                        // NONE. Every path that reaches the end of this block sets
	                        // updatedList.
	                        if (cacheItem.pinned) {
	                            if (overWifi && activity.isCachedFileAvailable(uri)) {
	                                continue;
	                            }
	                            activity.audioCacheService.setItemFlag(uri, false);
	                        } else {
	                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
	                                continue;
	                            }
	                            if (overWifi && activity.isCachedFileAvailable(uri)) {
	                                activity.audioCacheService.setItemFlag(uri, true);
	                            } else {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
	                            }
	                        }
	                        updatedList = true;
	                    }
	                }
	            }
	        }
	        // Stays false when nothing was reconciled, including when the task was cancelled
	        // before the first item.
	        return updatedList;
	    }

	    /**
	     * onPostExecute
	     * Tasks to execute once the synchronization task
	     * is done.
	     * @param updatedAdapter true if adapter was modified.
	     */
	    @Override
	    protected final void onPostExecute(final Boolean updatedAdapter) {
	        // Runs on the UI thread. A cancelled task, an unchanged list or a missing list view
	        // skips the redraw. The whole adapter is refreshed because the loop does not record
	        // which rows changed.
	        if (!isCancelled() && updatedAdapter && activity.playlistView != null) {
	            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	    }

	    /**
	     * Nothing needs undoing on cancel; onStop clears the task reference itself after calling
	     * cancel.
	     */
	    @Override
	    protected final void onCancelled() {
	    }
	}

    private static boolean showControls = true;

    /** Toolbar and player controls background color. */
    private int toolbarColor;

    /** The text shown in the track title label. */
    private String statusText;

    /** Current playback service. */
    private AudioService audioService;

    /** The broadcast receiver for music playback and UI events. */
    private AudioServiceReceiver audioServiceReceiver;

    /** True if audio cache service has been bound; cacheBinding from its bind until onStop. */
    private boolean cacheBound, cacheBinding;

    /** The audio cache service. */
    private AudioCacheService audioCacheService;

    /** The broadcast receiver for setting audio as sound. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The broadcast receiver for playlist management. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist receivers start a sync only while this is null. It stays set after the task
     * finishes until onStop cancels and clears it, so those receivers start at most one sync per
     * start cycle; a cache service connection starts its own regardless.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The description scroll offset in the info dialog. It is saved across recreation and applied
	 * in onPrepareDialog after layout, and reset to 0 whenever a new track's info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields are what dialog 2 shows. fillTrackInfo and FileInfoListener set
	 * them, instance state carries them across recreation, and a null or empty field hides its
	 * row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose metadata is being fetched for the loading dialog. It is saved in instance
	 * state only while set, and is cleared once the result is shown or the wait is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup; the loading dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * The last live-stream address whose lookup reported error code -1 or -3; onPrepareDialog
	 * skips the lookup for that same address and shows the dialog without stream details. volatile
	 * makes a write from any thread visible to later reads.
	 */
	volatile String lastBadHtml;

    /** If true, activity can expand and load playlist, otherwise
     * use static playlist only. */
    private boolean playlistExpandable;

    /** When loading a list, plays first item. */
    private boolean playFirstOnLoad;

    /** True while the activity is retaining its state for a configuration change. */
    private boolean retainingConfig;

	/** If valid, autoplay this track number. */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Intent option, if true, means activity was launched
     * due to user tapping on a playback progress
     * notification event.
     */
    private static final String AUTO_PLAY_FROM_NOTIFICATION = "fromNotification";

	/** The pending permission request's requestCode. */
    private int permissionRequestCode = -1;
    /** The pending permission request's item index. */
    private int permissionItemIndex = -1;

    /** The playlist. */
    private Playlist playlist;

    /** The track view. */
    protected RecyclerView playlistView;

	/** Layout display for the recycler view. */
	protected LinearLayoutManager layoutManager;

    /** The refresh action button with spinner. */
    private MenuItem refreshMenuItem;

    /** Inhibits animating refresh icon until onCreateOptionsMenu reached. */
    private boolean startProgressWhenReady;

    /** Inhibits adding refresh icon. */
    private boolean needRefreshAction;

    /** True if currently viewing track info dialog. */
    boolean showingTrackInfo;

    /** The audio cache service's API. */
    private AudioCacheApi cacheApi;

    /** Time or total playback position. */
    private TextView totalTimeView;

    /** Elapsed time for current playback position. */
    private TextView currentTimeView;

    /** The title of item currently being played. */
    private TextView trackTitleView;

    /** The track position seek bar. */
    private SeekBar seekBar;

    /** Resource id for the fallback title used when sharing. */
    int fallbackTitleRes = -1;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** Limit options to streaming or local file playback. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast message. */
    private Toast toast = null;

    /** Tint color for list indicator and buttons. */
    private int accentColor = 0xdfffffff;

	/** Tint color for inactive mode buttons. */
    private int secondaryColor = 0xdfffffff;

	/** True if audio service has been bound. */
    private boolean serviceBound = false;

	/** True while binding to the audio service is pending. */
    private boolean serviceBinding = false;

	/** True to enable the option of using this file as
	 * an incoming call ringtone */
    private boolean ringtoneEnabled = true;

	/** Set to true to enable the option of using this file as
	 * a message notification sound */
    private boolean notificationEnabled = true;

	/** Set to true to enable the option of using this file as
	 * an alarm sound */
    private boolean alarmEnabled = true;

	/** Set to true to enable using this file as
	 * a shared item */
    private boolean shareEnabled = true;

	/** Set to true to enable using this file as
	 * a shared menu item. */
    private boolean shareMenuEnabled = true;

    /**
     * Flag for when the current time text
     * blinks to show paused playback.
     */
    private boolean blinkVisible = false;

	/**
	 * A Handler made with no arguments uses the looper of the constructing thread, the main thread
	 * for an activity, so runnables posted by showTrackInfo and onPrepareDialog run where dialogs
	 * may be shown.
	 */
	private final Handler uiHandler = new Handler();

	/** Display rotation when the activity was created. */
	private int displayRotation = -1;

	/** If valid, the track to play once the playlist is ready. */
	private int autoPlayTrack = -1;

    /**
     * Shared by every instance; isParentReachable asks it with this activity and the string given
     * there.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Connection to the playback service, bound in onStart and in playTrackAt and unbound in
     * onStop.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and then reconciles playlists.
        // If the service already holds a non-empty playlist isSameAs this one, the activity adopts
        // the service's instance so both share one object; if the service holds none or an empty
        // one, this one is handed over. A different non-empty list in the service is left playing.
        // Any pending autoplay then starts, and the mode indicators are redrawn.
        @Override
	    public final void onServiceConnected(final ComponentName className, final IBinder iService) {
	    	Audio599368.this.audioService = (AudioService) ((AudioBinder) iService).serviceRef.get();
	    	Audio599368.this.serviceBound = true;
	        refreshPlaybackUi();
	        if (Audio599368.this.audioService != null
	                && Audio599368.this.isPlayingCurrentPlaylist()
	                && Audio599368.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	            // A paused track of this playlist is shown by blinking the current time label.
	            startBlinking();
	        }
			if (Audio599368.this.playlist != null && Audio599368.this.audioService != null) {
     			Playlist audioServicePlaylist = Audio599368.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.getSize() != 0) {
                    // When the service's playlist is a different one, neither list is changed
                    // here, and the autoplay below then plays by index on this activity's list
                    // through playTrackAt.
                    if (Audio599368.this.playlist.isSameAs(audioServicePlaylist)) {
                        // Use the playlist already held by the service
                        Audio599368.this.playlist = audioServicePlaylist;
                        // The resume position is zeroed, and preservation is set from
                        // isStatePreserved, which returns false.
                        Audio599368.this.audioService.resumePosition = 0;
                        Audio599368.this.audioService.setPreserveState(isStatePreserved());
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio599368.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
    	            // The service gets this playlist only when it holds nothing to play, so a
    	            // track already playing from a list isSameAs this one is not restarted.
    	            Audio599368.this.audioService.setPlaylist(Audio599368.this.playlist);
    	            Audio599368.this.audioService.resumePosition = 0;
    	            Audio599368.this.audioService.setPreserveState(isStatePreserved());
                }
                // autoPlayTrack comes from the launching intent and takes precedence over
                // playFirstOnLoad. Both are cleared after one use so that a reconnection does not
                // start playback again. playTrackAt still needs an adapter row at that index.
                if (Audio599368.this.autoPlayTrack >= 0) {
                    playTrackAt(Audio599368.this.autoPlayTrack);
                    Audio599368.this.autoPlayTrack = -1;
                    Audio599368.this.playFirstOnLoad = false;
                } else if (Audio599368.this.playFirstOnLoad) {
                    playTrackAt(0);
                    Audio599368.this.playFirstOnLoad = false;
                }
			}
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
        	// Only the bound flag is cleared; audioService keeps its last reference until the next
        	// connection or onDestroy.
        	Audio599368.this.serviceBound = false;
	    }
	};

    /**
     * Brings the shown list's cache entries in line; the cache service is bound. Runs once each
     * time the cache service connects: at connection when the list is there, else when it arrives.
     */
    private void startCacheSync() {
    	// A new task is created on every call because an AsyncTask instance can run only once. The
    	// activity is set before execute so that doInBackground can read it.
    	this.cacheSyncTask = new CacheSyncTask();
    	this.cacheSyncTask.activity = this;
    	this.cacheSyncTask.execute();
    }

    /**
     * Connection to the cache service, bound in onStart and unbound in onStop.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
	    public final void onServiceConnected(final ComponentName className, final IBinder iService) {
	    	// The cache flag is set before the sync starts, so the playlist receivers see the
	    	// service as bound and do not start another sync for this connection.
	    	Audio599368.this.audioCacheService = (AudioCacheService) ((AudioBinder) iService).serviceRef.get();
	    	Audio599368.this.cacheBound = true;
			// The shared cache file is chosen first, and then this activity's own cache file name
			// is given to mergeAndDelete, both before any sync compares entries.
			Audio599368.this.audioCacheService.setCurrentCache("audio_cache.dat");
	    	Audio599368.this.audioCacheService.mergeAndDelete("Audio599368_cache.dat");
	    	// When the playlist has not arrived yet, the PLAYLIST_LOADED or PLAYLIST_EXPANDED
	    	// handler starts the sync instead.
	    	if (Audio599368.this.playlist != null) startCacheSync();
    	}

	    /** Handle service disconnection. */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
        	// Only the flag and cacheApi are cleared; audioCacheService keeps its last reference.
        	Audio599368.this.cacheBound = false;
	    	Audio599368.this.cacheApi = null;
	    }
	};

	/** Blinks the current time text while playback is paused. */
    private BlinkController blinkController = new BlinkController(
		new Runnable() {
			// Each call flips the time label's visibility; because blinkVisible starts false, the
			// first call hides it. Nothing happens until currentTimeView has been looked up. How
			// often it runs is up to BlinkController.
			@Override
			public final void run() {
				if (currentTimeView != null) {
		            if (blinkVisible) {
		         		currentTimeView.setVisibility(View.VISIBLE);
		            } else {
		         		currentTimeView.setVisibility(View.INVISIBLE);
		            }
		            blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/** Periodically updates the seek bar from the playback position. */
	private Runnable progressUpdater = new Runnable() {
		// Shows the service's position on the seek bar and time label, then reposts itself after
		// 1000 ms while the service reports playing, so the chain ends on its own after pause or
		// stop. refreshPlaybackUi starts it, and onStop clears the seek bar so no repost happens
		// after that.
		@Override
		public final void run() {
        	if (Audio599368.this.audioService != null) {
	            if (Audio599368.this.seekBar != null) {
		            int progress = Audio599368.this.audioService.getPosition();
					// A position of -1 marks a stream that cannot be read yet; the label shows
					// 0:00 instead of a formatted time.
					if (progress != -1) {
		                Audio599368.this.seekBar.setProgress(progress);
		                Audio599368.this.setCurrentTimeText(TimeFormatter.format(progress));
					} else {
					    // Stream is not ready to be read
						Audio599368.this.seekBar.setProgress(progress);
                        Audio599368.this.setCurrentTimeText("0:00");
					}
					if (Audio599368.this.audioService.isPlaying()) {
						Audio599368.this.seekBar.postDelayed(Audio599368.this.progressUpdater, 1000L);
				    }
					return;
		    	}
		    }
		}
	};

	/**
	 * buildNowPlayingText
	 * Builds the text shared for a track.
	 */
	private String buildNowPlayingText(final AudioItem track) {
	    // Builds the share text: the title, details in parentheses, and for URL items the uri
	    // after a space. Everything is wrapped in the listening_to string, so even a null track
	    // yields that format with an empty argument. An item without a title uses its uri alone.
	    String result = "";
        if (track != null) {
            String title = track.title;
		    if (title != null && title.length() > 0) {
		        String artist = track.artist;
		        String album = track.album;
		        String year = track.year;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        // Details are joined with comma and space in the order artist, album, year, and
		        // any that are empty are left out. For example, title Song with artist X and album
		        // Y gives Song (X, Y); with only album Y it gives Song (Y).
		        if (hasArtist || hasAlbum || hasYear) {
		            String details = title + " (";
		            if (hasArtist) {
		                details = details + artist;
		                if (hasAlbum) {
		                    details = details + ", " + album;
		                }
		                if (hasYear) {
		                    details = details + ", " + year;
		                }
		            } else if (!hasAlbum) {
		                if (hasYear) {
		                    details = details + year;
		                }
		            } else {
		                details = details + album;
		                if (hasYear) {
		                    details = details + ", " + year;
		                }
		            }
		            title = details + ")";
		        }
		        // In this branch the title is never empty, so a URL item always gets one space
		        // before its uri.
		        result = track.isUrl() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
		    } else {
		    	String uri = track.uri;
		    	if (uri != null && uri.length() > 0) {
		    		result = track.uri;
		    	}
		    }
        }

        // Even an empty result passes through the listening_to format.
        return getString(R.string.listening_to, result);
	}

	/** Sets an item as a sound of a certain type, once storage permission is granted. */
	private void setTrackAsSoundWithPermission(final int type, final int index) {
		// Remember the track for the pending permission request
		this.permissionRequestCode = type;
	    // type 1 is ringtone, 2 notification and 3 alarm, as the switch below maps them. It also
	    // serves as the permission request code so that onRequestPermissionsResult can map a grant
	    // back to the sound type. The index is kept in a field because the permission callback
	    // does not carry it.
	    this.permissionItemIndex = index;
        // Without WRITE_EXTERNAL_STORAGE the sound is not set here. Either the rationale dialog is
        // shown first, where OK requests the permission and Cancel or dismissing drops the pending
        // request, or the permission is requested at once. The grant then arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
	        // The system says to explain first when the user has denied the permission before.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    // Explain user action, then do request
	        	showConfirmDialog(getString(R.string.file_save_permission_request),
	        	new DialogInterface.OnClickListener() {
	        		@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
			                ActivityCompat.requestPermissions(Audio599368.this,
			                	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			                	Audio599368.this.permissionRequestCode);
			                return;
						default:
				    	    // Permission denied
							Audio599368.this.permissionRequestCode = -1;
				    	    Audio599368.this.permissionItemIndex = -1;
							return;
						}
					}
	        	},
	        	new DialogInterface.OnCancelListener() {
	        		@Override
					public final void onCancel(DialogInterface dialog) {
	            	    // Permission denied
	       	    	    Audio599368.this.permissionRequestCode = -1;
	        	    	Audio599368.this.permissionItemIndex = -1;
					}
	        	});
	        	return;
	        }
            // The pending type and index stay stored for onRequestPermissionsResult, which clears
            // them.
            ActivityCompat.requestPermissions(this,
            	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
	    }
	    // Permission granted so immediately set track at index
	    switch (type) {
		case 1:
			setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
	    }
	    // Reset the permission flags
 		this.permissionRequestCode = -1;
 		this.permissionItemIndex = -1;
	}

	/**
	 * loadPlaylist
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		// The answer comes later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver. The given age is passed in the MAX_AGE_MILLISECS extra; callers
		// pass 86400000 ms, which is 24 hours, or 0.
		Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.action.LOAD",
			null, this, Audio599368_PlaylistManager.class);
    	intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME",
    		"Audio599368_playlist.json");
    	intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
    		maxAgeMilliseconds);
		startService(intent);
	}

	/** Fills the track info dialog fields from the track and its metadata. */
	private void fillTrackInfo(final AudioItem track, final TrackInfo info) {
		String newText;
		// TrackInfo.empty() is compared by reference, so only that exact instance counts as no
		// metadata. With a song title, the title becomes the track title, two line separators,
		// then the song title.
		if (info != null && info != TrackInfo.empty()) {
		    String separator = System.getProperty("line.separator");
		    // For example, title Radio and song title Tune give Radio, an empty line, then Tune;
		    // an empty song title leaves just Radio.
		    this.trackInfoTitle = info.getSongTitle().length() > 0
		    	? track.title + separator + separator + info.getSongTitle()
		    	: track.title;
			// The stream details are five lines joined by the line separator: online or offline
			// status by the online flag, current and unique listeners, peak listeners, maximum
			// listeners and bitrate, each formatted by its string resource.
			newText = new StringBuilder()
				.append(getString(info.online != 0
        			? R.string.metadata_status_online
        			: R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                	info.currentListeners, info.uniqueListeners)).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                	info.peakListeners)).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                	info.maxListeners)).append(separator)
                .append(getString(R.string.metadata_bitrate,
                	info.bitrate)).toString();
		} else {
		    // Use item name from list
		    this.trackInfoTitle = track.title;
		    newText = "";
		}
		// Artist, album and year are blanked here, so their rows stay hidden in the dialog; only
		// FileInfoListener fills them.
		this.trackInfoShoutcast = newText;
    	this.trackInfoArtist = "";
    	this.trackInfoAlbum = "";
    	this.trackInfoYear = "";
	    this.trackInfoDescription = track.description;
	}

    /**
     * showTrackInfo
     * Handler to display retrieved metadata on the UI thread.
     * @param track the audio item from playlist.
     * @param info metadata.
     */
	void showTrackInfo(final AudioItem track, final TrackInfo info) {
		// The task and pending item are cleared at once, so a recreation after this point no
		// longer saves or resumes the lookup. The dialog swap then runs on the UI thread: the
		// loading dialog 3 is removed and the info dialog 2 is shown.
		this.metadataTask = null;
		this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the loading dialog
                    removeDialog(3);
                    fillTrackInfo(track, info);
                	// A new track's info always opens scrolled to the top; only a recreation
                	// restores a saved offset.
                	Audio599368.this.trackInfoScrollY = 0;
					Audio599368.this.showingTrackInfo = true;
	    	    	showDialog(2);
                }
            });
        }
	}

	/** Displays the current shuffle mode. */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and tints it with secondaryColor; SHUFFLE keeps the current
        // icon and tints it with accentColor. Any other enum value resets both, and no icon is set
        // without the view.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
   		if (shuffleButton != null) {
   		    final int tint;
       	    switch (mode) {
			case SEQUENTIAL:
	    		shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		tint = this.secondaryColor;
				break;
			case SHUFFLE:
				tint = this.accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	   			shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	   			return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
   		}
    }

    /** Sets the new shuffle mode, displays it and stores it in preferences. */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
       	// Set shuffle using local playlist first,
       	// so properties are maintained
    	if (this.playlist != null) {
	        // The local list is reordered right away when shuffling starts, so the adapter refresh
	        // below shows the new order.
	        this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
            	this.playlist.shuffle();
            }
    	}
    	// The service's list gets the mode too. It is shuffled separately only when hasSameTracks
    	// does not report it as matching this list, so a list shared with the service is not
    	// shuffled a second time.
    	Playlist servicePlaylist = null;
        if (this.audioService != null) {
	        servicePlaylist = this.audioService.getPlaylist();
		}
        if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
            	&& (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
            	servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        refreshPlaylistAdapter();

        // The mode name is committed to player preferences; getShuffleMode reads it back ahead of
        // the playlist's own value, so it outlasts the playlist and the activity.
        final SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
              	editor.putString("PLAYLIST_MODE", mode.name());
           	    editor.commit();
            }
        }
    	if (message != null && message.length() > 0) {
			showToast(message);
	    }
    }

    /** Displays the current repeat mode. */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // Each repeat mode picks its icon and tint; ONE_TRACK has its own icon.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
   		if (repeatButton != null) {
   		    final int tint;
       	    switch (mode) {
			case OFF:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		tint = this.secondaryColor;
				break;
			case ONE_TRACK:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		tint = this.accentColor;
				break;
			// The primary-color filter set here is replaced by the SRC_IN filter with accentColor
			// after the switch, since a view holds a single color filter.
			case ALL_TRACKS:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		repeatButton.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
	    		tint = this.accentColor;
	    	    break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	   			return;
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
   		}
    }

    /** Sets the new repeat mode, displays it and stores it in preferences. */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service gets the mode through setRepeatMode rather than by writing its playlist's
        // field, as setShuffleMode does.
        if (this.audioService != null) {
	        this.audioService.setRepeatMode(mode);
		}
    	if (this.playlist != null) {
	        this.playlist.repeatMode = mode;
    	}

        updateRepeatIndicator(mode);

        final SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
              	editor.putString("REPEAT_MODE", mode.name());
           	    editor.commit();
            }
        }
    	if (message != null && message.length() > 0) {
			showToast(message);
	    }
    }

    /** Displays a confirmation prompt with OK and Cancel buttons. */
	private void showConfirmDialog(
		final String text,
		final DialogInterface.OnClickListener callback,
		final DialogInterface.OnCancelListener cancelCallback) {
        // The same click listener serves both buttons, so handlers tell them apart by which; the
        // cancel listener covers dismissal by back or an outside tap.
        new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, callback)
        .setNegativeButton(android.R.string.cancel, callback)
        .setOnCancelListener(cancelCallback)
        .create()
        .show();
    }

	/**
	 * updatePlayPauseButtons
	 * Shows the pause button while the current playlist is playing, otherwise the play button.
	 */
	private void updatePlayPauseButtons(final boolean play) {
		// Exactly one of play and pause is visible: pause when the given flag is true and the
		// service holds this playlist, play otherwise. Both views are looked up lazily and kept.
		boolean enabled = play && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
            if (enabled) {
       	        this.playButton.setVisibility(View.GONE);
			} else {
			    this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
		    if (enabled) {
           	    this.pauseButton.setVisibility(View.VISIBLE);
           	    return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/** True if the cached file of the given track uri exists. */
	boolean isCachedFileAvailable(final String path) {
		// Asks the cache service for the uri's local path and checks that the file exists. The
		// result is false without a service or with an empty uri. CacheSyncTask calls it off the
		// UI thread.
		return this.audioCacheService != null && path != null && path.length() > 0
			&& new File(this.audioCacheService.getItemPath(path)).exists();
	}

	/** True if the given address is not the last one that returned bad HTML. */
	private boolean differsFromLastBadHtml(final String data) {
		// A null address counts as not differing, so no lookup is started for it.
		return data != null && !data.equals(this.lastBadHtml);
	}

    /**
     * Hands a live stream's lookup result to showTrackInfo; an address that failed is not asked
     * again.
     */
    private class StreamInfoListener implements ShoutcastMetadataTask.Callback {
        /**
         * The playlist item the lookup was started for, passed back with the result.
         */
        private final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataReady(TrackInfo info) {
            showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Only error codes -1 and -3 record the address; other codes leave lastBadHtml as it
            // was.
            if (code == -3 || code == -1)
                lastBadHtml = url;
        }
    }

    /**
     * Shows a file's lookup result: artist, album and year from its tags.
     */
    private class FileInfoListener implements MetadataListener {
        private final AudioItem item;

        FileInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Fills the dialog fields straight from the tags and swaps the loading dialog for the info
         * dialog. It calls removeDialog and showDialog directly, so it must run on the UI thread.
         */
        @Override
        public void onMetadataReady(TrackInfo info) {
            removeDialog(3);
            metadataTask = null;
            trackInfoTitle = item.title;
            // A null result still opens the dialog, with only title and description.
            if (info != null) {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            trackInfoItem = null;
            showDialog(2);
        }
    }

    /**
     * Closes the loading dialog where a lookup has nothing to show, and says so.
     */
    private class TrackInfoUnavailable implements Runnable {
        /**
         * Posted through uiHandler when the loading dialog opens with no track; removes that
         * dialog and shows a long toast.
         */
        @Override
        public void run() {
            removeDialog(3);
            Toast.makeText(Audio599368.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

	/** Asks the user to allow this app to modify system settings. */
	private void requestWriteSettingsPermission(final int type, final int index) {
		// The pending type and index are stored first. OK opens the system screen for this
		// package's write-settings permission with request code 50, and onActivityResult continues
		// from there. Any other button or a cancel drops the pending request.
		this.permissionRequestCode = type;
		this.permissionItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.rennonor.lagubarat.terbaruoffline"));
						Audio599368.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						// Permission denied
						Audio599368.this.permissionRequestCode = -1;
						Audio599368.this.permissionItemIndex = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio599368.this.permissionRequestCode = -1;
					Audio599368.this.permissionItemIndex = -1;
				}
			});
	}

	/** Hands a newly loaded playlist to the audio service, keeping its current track. */
	private void setPlaylistFromBroadcast(final Playlist newPlaylist) {
		// Hands a freshly loaded or expanded playlist to the service while keeping its place. When
		// the service's list matches this one, the new list goes in with only playerState copied.
		// Otherwise the service must hold a list isSameAs the new one, or nothing is changed.
		// Without a service playlist the new list is simply handed over.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The index comes from the service's list when that slot holds the service's
					// current item. Otherwise it is found in the new list by item, then by uri.
					// For example, with the service at index 2 whose slot holds a different item,
					// and the current item at 4 in the new list, the new list's index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// An index that is not valid in the new list leaves its own current index, but the
				// player state is still copied.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/** Displays toasts. */
	private void showToast(final String message) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// queueing another. Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	        if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
	        }
		}
	}

    /**
     * Sets the displayed theme.
     * @param secondaryAppThemeColor pass -1 to use attr themes for base color, otherwise sets custom color.
     */
	private void applyToolbarTheme(int secondaryAppThemeColor) {
        // With -1 the accent becomes a color contrasting the toolbar theme's color, or keeps its
        // previous value if the theme attribute is unset. Any other value becomes the accent
        // directly.
        if (secondaryAppThemeColor == -1) {
            // Theme is based on attributes and layouts only
            int attrRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attrRes != 0) {
                secondaryAppThemeColor = ThemeUtils.contrastingColor(ThemeUtils.resolveThemeColor(this, attrRes));
				this.accentColor = secondaryAppThemeColor;
  		    }
        } else {
  			this.accentColor = secondaryAppThemeColor;
        }
	    // secondaryColor starts as the accent and is mixed with the toolbar color when that
	    // attribute exists. It tints only the shuffle and repeat indicators, while the play
	    // controls, times and title get the accent.
	    this.secondaryColor = this.accentColor;

	    int attrRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      	if (attrRes != 0) {
            // Blend theme color and accent
  			this.secondaryColor = ThemeUtils.mixColor(ThemeUtils.resolveThemeColor(this, attrRes), this.accentColor);
		}

        // Apply theme to music controls laid out outside of toolbar
  		ImageView playIndicator = (ImageView) findViewById(R.id.play);
  		if (playIndicator != null) {
    		playIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
  		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
  		if (pauseIndicator != null) {
  			pauseIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  		}
  		TextView trackTitle = (TextView) findViewById(R.id.track_title);
  		if (trackTitle != null) {
  			trackTitle.setTextColor(this.accentColor);
  		}
  		TextView currentTime = (TextView) findViewById(R.id.time_current);
  		if (currentTime != null) {
  			currentTime.setTextColor(this.accentColor);
  		}
  		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
  		if (prevIndicator != null) {
  			prevIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  		}
  		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
  		if (nextIndicator != null) {
  			nextIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  		}
  		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
  		if (shuffleIndicator != null) {
  			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
  		}
  		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
  		if (repeatIndicator != null) {
  			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
  		TextView totalTime = (TextView) findViewById(R.id.time_total);
  		if (totalTime != null) {
  			totalTime.setTextColor(this.accentColor);
  		}
    }

	/** Sets the item at the index as a sound of the given ringtone type. */
	private void setTrackAsSound(final int index, final int type) {
		// The checks run in order: external storage mounted, a playlist, a valid index with an
		// item, not a live stream, and telephony for ringtones. Each failure shows its own long
		// toast.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem track;
				if (this.playlist.isValidIndex(index)) {
					track = this.playlist.getItem(index);
				} else {
					track = null;
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony can still get notification and alarm sounds; only
					// ringtones are refused.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type. Its outcome arrives as a RINGTONE_SET or ERROR
					// broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.AUDIO_FOLDER",
						this.playlist.folder);
					intent.putExtra("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	/** Updates the total duration text display. */
	private void setTotalTimeText(final String total) {
		if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(total);
		}
	}

	/** Plays a single track position in current playlist. */
    private void playTrackAt(final int index) {
        // The playlist's current index moves even when playback cannot start, so the list
        // highlights the chosen row. Playback needs an adapter item at the index and a service
        // reference; the service then gets this playlist, a zero resume position and no preserved
        // state, and a play intent with the index starts it.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
		// Make sure the item is valid before loading audio service
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setPreserveState(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	    	intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TRACK_INDEX", index);
			startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
			// A service reference can exist while unbound after a disconnection; in that case
			// playTrackAt binds again, and the connection callback refreshes the UI.
			if (!this.serviceBound) {
				this.serviceBinding = true;
			    bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			    return;
			}
            refreshPlaybackUi();
        }
    }

    /**
     * setCurrentTimeText
     * @param time the new formatted text.
     */
    private void setCurrentTimeText(final String time) {
		if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
    		this.currentTimeView.setText(time);
        }
	}

	/**
	 * Returns false, so every setPreserveState call made with it turns preservation off.
	 */
	private static boolean isStatePreserved() {
		return false;
	}

	/** Returns the display name of a ringtone type. */
    private String soundTypeName(final int type) {
    	// Callers pass only the three RingtoneManager types below, so the throw is reached only
    	// with some other value.
    	int labelRes;
	    switch (type) {
	    case RingtoneManager.TYPE_ALARM:
	    	labelRes = R.string.alarm_sound;
	    	break;
	    case RingtoneManager.TYPE_RINGTONE:
	    	labelRes = R.string.ringtone;
	    	break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	labelRes = R.string.notification_sound;
	    	break;
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return getString(labelRes);
    }

	/** Sets the track title text. */
	private void setTrackTitle(final String text) {
		// statusText keeps the title for instance state and for comparisons with the no_track
		// string in the receivers and refreshPlaybackUi.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * expandPlaylist
	 * Asks the playlist manager to expand the playlist from resources.
	 */
    private void expandPlaylist() {
    	// Rebuilds the playlist from resource arrays through the manager. A playlist with this id,
    	// automatic expansion and the current modes is handed over through setCurrentPlaylist
    	// before the intent carrying the resource array ids is sent.
    	final Intent intent = new Intent(
    		"com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.action.EXPAND",
		    null, getApplicationContext(), Audio599368_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	    playlistBuilder.playlistId = "Audio599368/playlist_1";
	    playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
	    playlistBuilder.shuffleMode = getShuffleMode();
	    playlistBuilder.repeatMode = getRepeatMode();
	    playlistBuilder.ownerName = getClass().getName();
        // The builder's playlist has to be set before startService so that the manager finds it
        // when it handles the EXPAND intent.
        Audio599368_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILES_RES_ID",
		    R.array.Audio599368_track_files);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
        	R.array.Audio599368_track_titles);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        	R.array.Audio599368_track_descriptions);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        	R.array.Audio599368_track_types);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME",
		    "Audio599368_playlist.json");
        // The manager is asked to save the expanded list; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops the spinner started below.
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
    	startRefreshSpinner();
    }

	/**
	 * refreshPlaylistAdapter
	 * Creates the adapter or hands it the current playlist.
	 */
	private void refreshPlaylistAdapter() {
    	// Does nothing before the list view exists.
    	if (this.playlistView == null) {
    		return;
    	}
    	// The adapter is created once, with this activity as its click, track click and context
    	// menu listener; later calls only swap the playlist.
    	if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(
            	this, this, this, this.playlist,
                R.layout.audio_list_row_audio599368));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
    		if (adapter != null) {
                adapter.setPlaylist(this.playlist);
    		}
    	}

    	// Load any saved scroll position given the current adapter
    	restoreListScroll();

    	// Any pending autoplay runs only with both a playlist and a service reference; without
    	// them the requests stay pending for onServiceConnected.
    	if (this.playlist != null && this.audioService != null) {
    		// Since && binds tighter than ||, autoplay starts when the service is stopped, or when
    		// it is paused on another playlist. A track of any list that is playing, or a paused
    		// track of this list, is not interrupted. Either way the request is consumed.
    		if (this.autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrentPlaylist) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a play-first request there is nothing to clear, so the method returns
				// early.
				if (!this.playFirstOnLoad) {
					return;
				}
				boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrentPlaylist) {
					playTrackAt(0);
				}
            }
    		this.playFirstOnLoad = false;
    	}
    }

	/** Gets the preferences holding the player modes. */
	private SharedPreferences getPlayerPreferences() {
		// A named file shared by name, unlike the per-activity file that holds the scroll
		// position.
		return getSharedPreferences("com.rennonor.lagubarat.terbaruoffline.AudioActivity", MODE_PRIVATE);
	}

	/** Gets the repeat mode from preferences, the playlist or the service. */
	private Playlist.RepeatMode getRepeatMode() {
    	// The preference comes first. The playlist, then the service, then OFF are used only when
    	// readRepeatModePref returns null.
    	Playlist.RepeatMode value = readRepeatModePref();
		if (value == null) {
	       	if (this.playlist != null) {
               	value = this.playlist.repeatMode;
	       	} else if (this.audioService != null) {
				value = this.audioService.getRepeatMode();
	        } else {
	        	value = Playlist.RepeatMode.OFF;
	        }
		}
		return value;
    }

	/** Gets the shuffle mode from preferences, the playlist or the service. */
	private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode value = readShuffleModePref();
		if (value == null) {
	       	if (this.playlist != null) {
               	value = this.playlist.shuffleMode;
	       	} else if (this.audioService != null) {
				value = this.audioService.getShuffleMode();
	        } else {
	        	value = Playlist.ShuffleMode.SEQUENTIAL;
	        }
		}
		return value;
    }

	/** Retrieves repeat mode from preference file. */
    private Playlist.RepeatMode readRepeatModePref() {
        final SharedPreferences pref = getPlayerPreferences();
        // A missing key gives OFF. valueOf throws IllegalArgumentException for a stored name that
        // is not a RepeatMode constant; setRepeatMode writes only constant names.
        return pref != null
        	? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        	: null;
    }

	/** Retrieves shuffle mode from preference file. */
    private Playlist.ShuffleMode readShuffleModePref() {
        final SharedPreferences pref = getPlayerPreferences();
        // A missing key gives SEQUENTIAL, and the same valueOf rule applies to the stored name.
        return pref != null
        	? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        	: null;
    }

	/** Scrolls the list to the saved position. */
	private void restoreListScroll() {
    	// Reads the per-activity preferences written by saveListScroll; with no saved value the
    	// list scrolls to the top.
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
   	    if (pref != null) {
            final int listIndex = pref.getInt("listIndex", 0);
			if (this.layoutManager != null) {
	    		this.layoutManager.scrollToPosition(listIndex);
   	    	}
        }
    }

	/** Saves list position and player state. */
	private void saveListScroll() {
    	// Read the index of the top of the visible list window.
    	if (this.layoutManager != null) {
    	    // The first fully visible row is saved; NO_POSITION, as when no row is fully visible,
    	    // is stored as 0. With a playlist, its player state name and current index are written
    	    // in the same commit.
    	    int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
   	    	}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
	        if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                		editor.putString("playerState", this.playlist.playerState.name());
               			editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                	}
                	editor.commit();
                }
		    }
	    }
	}

	/** Resets the seek bar back to the beginning. */
    private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** True if the audio service is playing this activity's playlist. */
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist isSameAs this one, whatever the playback
		// state.
		return this.audioService != null && this.playlist != null
			&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/** True if this app may modify system settings. */
	private boolean canWriteSettings() {
		// Before API level 23 (M) there is no runtime grant for system settings, so the answer is
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/** True if the device has telephony. */
	private boolean hasTelephony() {
	    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Starts blinking the current time. */
	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/** True if the external storage is mounted. */
	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; read-only and other states are false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/** Starts the refresh spinner, or defers it until the menu exists. */
	private void startRefreshSpinner() {
		boolean pending;
		// An indeterminate ProgressBar replaces the refresh item's action view. Before
		// onCreateOptionsMenu has found that item, the request is kept in startProgressWhenReady,
		// which onCreateOptionsMenu checks and instance state preserves.
		if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            pending = false;
		} else {
			// Pending menu creation
	     	pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	/** Stops the refresh spinner. */
	private void stopRefreshSpinner() {
		// Clearing the action view brings back the item's icon; a pending start request is also
		// dropped.
		if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	/** Updates playback UI states to match audio player. */
    private void refreshPlaybackUi() {
		// The seek bar is looked up afresh on every call because onStop clears it. While the
		// service holds this playlist the bar is enabled and, with a track loaded, gets its
		// maximum, position and total time, and progressUpdater starts while playing.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
	            if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so a text set by NOW_PLAYING_TEXT_CHANGED is kept.
                    if (this.trackTitleView == null
                    	|| this.statusText == null
                    	|| this.statusText.equals(getString(R.string.no_track))) {
	            	    setTrackTitle(this.audioService.getCurrentTitle());
                    }

	            	// Update current seek bar location
                    int currentPosition = this.audioService.getPosition();
                    String time;
					// -1 means the position cannot be read yet; the bar and label then show the
					// start.
					if (currentPosition != -1) {
	                    this.seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
	           	        this.seekBar.setProgress(0);
		                time = "0:00";
	               	}
                    setCurrentTimeText(time);

                    // Update total track time
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// A duration of -1 shows 0:00 as the total. The progress chain starts only
					// while playing, and progressUpdater ends it on pause.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
				    }
           	    } else {
           	        this.seekBar.setProgress(0);
				}
				// User drags seek only while the service holds this playlist, but the time label
				// follows the drag in either case. Changes made in code have fromUser false and do
				// not seek.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                	@Override
                	public final void onProgressChanged(final SeekBar bar, final int progress,
                		final boolean fromUser) {
                		if (fromUser && audioService != null) {
				    	    if (isPlayingCurrentPlaylist()) {
	           	    	        audioService.seekTo(progress);
			    	    	}
							setCurrentTimeText(TimeFormatter.format(progress));
             			}
           			}

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                	}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                	}
           		});
				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
            }
            // Controls are inactive if not playing this playlist
			this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
			// Stopping the blink keeps the label from staying hidden.
			stopBlinking();
			// Update the visible rows to show non-playing state
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
	            adapter.notifyDataSetChanged();
            }
		}
    }

	/** Asks the playlist manager to save the playlist. */
	private void savePlaylist() {
	    // The playlist itself goes to the manager through the static setCurrentPlaylist; the
	    // intent only names the file. Completion arrives as PLAYLIST_SAVED, which the receiver
	    // takes no action on.
	    Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.action.SAVE",
	    	null, this, Audio599368_PlaylistManager.class);
    	intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME",
    		"Audio599368_playlist.json");
    	// Set before startService so that the manager saves this playlist and not a previous one.
    	Audio599368_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/** Shows the current shuffle and repeat modes. */
	private void updateModeIndicators() {
		// The modes come from preferences first, so the indicators match what the menu checks.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Stops blinking and shows the current time. */
	private void stopBlinking() {
		// Skipped until currentTimeView has been looked up; otherwise the label is left visible
		// whichever phase the blink was in.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(final int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		// The group id names the action and the item id carries the track index, which
		// onContextItemSelected reads back. Group 6 is track info, shown only for a non-null item;
		// 1 ringtone, only with telephony; 2 notification; 3 alarm; 4 share, each behind its
		// enable flag.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem track = this.playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** Returns the activity title for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
   		return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The superclass decides which parents apply; the string selects the check passed to the
        // resolver.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Retries a pending sound request after returning from the system settings. */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// Once writing is allowed, a stored type and index go on to the storage permission step;
		// if it is still refused, the pending request is dropped.
		if (requestCode == 50) {
		    if (canWriteSettings()) {
	        	if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
	        	    setTrackAsSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
	            }
	    	} else {
				this.permissionRequestCode = -1;
	    	    this.permissionItemIndex = -1;
	    	}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/** Performs the specified click action. **/
	@Override
    public void onClick(final View button) {
        // play hands this playlist to the service and plays its current index, or 0 without a
        // playlist; pause and stop send their actions. All three need a service reference.
        if (button != null) {
            int id = button.getId();
            // PLAYER_TYPE 0 matches the value onStart binds with.
            if (id == R.id.play) {
                if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.resumePosition = 0;
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TRACK_INDEX",
	                	playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYER_TYPE", 0);
	                startService(intent);
	            }
            } else if (id == R.id.pause) {
                if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
            } else if (id == R.id.stop) {
	            if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go through it. Otherwise they
                // only move the local current index and redraw the list, so a later play starts
                // from there.
                if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Move the playlist to the previous track
                    playlist.moveToPrevious();
	                RecyclerView.Adapter adapter = playlistView.getAdapter();
	                if (adapter != null) {
		                adapter.notifyDataSetChanged();
	                }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // A manual advance is passed to the playlist, which decides what next means under
                // the current modes.
                if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Manually advance to next track
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
    	            RecyclerView.Adapter adapter = playlistView.getAdapter();
    	            if (adapter != null) {
                        adapter.notifyDataSetChanged();
    	            }
    		    } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	// Shuffle toggles between its two modes, with a toast naming the new one.
                	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
                	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
				Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                switch (mode) {
    			case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
    			case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
                }
            }
        }
    }

    /** Handles context menu item click events. **/
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set when the menu was built; -1 marks items not built
        // that way, which go to the superclass.
        int trackIndex = item.getItemId();
		if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
		int groupId = item.getGroupId();
        // Track info stores the item and opens the loading dialog; onPrepareDialog for dialog 3
        // then starts the lookup. The event counts as handled even when there is no item.
        if (groupId == 6) {
        	// Track info
        	if (playlist != null) {
        		AudioItem track = playlist.getItem(trackIndex);
       	        if (track != null) {
	       	        trackInfoItem = track;
    				showDialog(3);
			    }
            }
        	return true;
        }
		switch (groupId) {
		// Each sound action passes the write-settings check first, then the storage permission
		// check in setTrackAsSoundWithPermission.
		case 1:
			// Ringtone
        	if (ringtoneEnabled) {
                if (canWriteSettings()) {
					setTrackAsSoundWithPermission(1, trackIndex);
                } else {
                	requestWriteSettingsPermission(1, trackIndex);
                }
		    }
        	break;
		case 2:
			// Notification sound
        	if (notificationEnabled) {
        		if (canWriteSettings()) {
					setTrackAsSoundWithPermission(2, trackIndex);
                } else {
                	requestWriteSettingsPermission(2, trackIndex);
                }
            }
        	break;
		case 3:
			// Alarm sound
        	if (alarmEnabled) {
                if (canWriteSettings()) {
					setTrackAsSoundWithPermission(3, trackIndex);
                } else {
                	requestWriteSettingsPermission(3, trackIndex);
                }
            }
        	break;
		case 4:
			// Share
			if (shareEnabled) {
				// Sends the text with ACTION_SEND as plain text; no activity starts when the
				// playlist or item is missing, and only a toast is shown.
				Intent intent = null;
	            if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
	       	        if (track != null) {
	      	        	String text = buildNowPlayingText(track);
	      	        	String shareText = text.length() == 0
	      	        		? getString(R.string.listening_to, AppInfo.getLabel(this, fallbackTitleRes))
	      	        		: text;
	    				intent = new Intent(Intent.ACTION_SEND);
	    				intent.setType("text/plain");
	    				intent.putExtra(Intent.EXTRA_TEXT, shareText);
	       	        } else {
	        	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            }
	            } else {
        	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        	if (intent != null) {
	    			startActivity(intent);
	            }
			}
			break;
		// Downloads the track and has the cache service start playback when it is done. The play
		// request is a PendingIntent for AudioService carrying the index, playlist id, manager
		// prefix, optional title, and a PendingIntent that reloads the saved playlist file.
		case 11:
			// Download the track and play it when done
			if (playlist != null) {
			    AudioItem track = playlist.getItem(trackIndex);
	            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
	    		    // Each PendingIntent gets its own request code from IdGenerator, so pending
	    		    // play requests for different tracks are not merged into one. FLAG_IMMUTABLE
	    		    // keeps their extras as built.
	    		    int requestCode = IdGenerator.nextId();
	    		    String title = track.title;
    			    Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.audio.action.PLAY",
        				null, this, AudioService.class);
    				intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYLIST_ID",
                        	playlist.id);
                    }
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                    	Audio599368_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TITLE", title);
                    }
                    Intent playlistIntent = Audio599368_PlaylistManager.createLoadIntent(this,
                    	"Audio599368_playlist.json");
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                    	PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent intentAsPending = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
					if (intentAsPending != null) {
		            	// When bound, the cache service downloads directly with that play request.
		            	// Otherwise a DOWNLOAD start intent carries the uri, AUTOPLAY true and the
		            	// same request.
		            	if (audioCacheService != null) {
		        			audioCacheService.download(track.uri, false, true, intentAsPending);
		        		} else {
		        			// Cache service is not running
	        		    	Intent cacheIntent = new Intent(
	    						"com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DOWNLOAD", null,
	    						getApplicationContext(), AudioCacheService.class);
	    				    cacheIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", track.uri);
	    				    cacheIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", true);
	                        cacheIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY_INTENT",
	                        	intentAsPending);
	    				    startService(cacheIntent);
	        		    }
	                } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
	            }
			}
			break;
		// Downloads into the cache without playing, only for remote items that are not live
		// streams.
		case 12:
			// Download the track to the offline cache
			if (playlist != null) {
			    AudioItem track = playlist.getItem(trackIndex);
	            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
		            // Without the bound service a DOWNLOAD start intent with AUTOPLAY false is
		            // sent; with it bound, the same request goes through requestDownload.
		            if (audioCacheService == null) {
    		    		Intent intent = new Intent(
    						"com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DOWNLOAD", null,
    						getApplicationContext(), AudioCacheService.class);
    				    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", track.uri);
    				    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", false);
    				    startService(intent);
    				} else {
		                // Cache service is running so can use API directly
		                audioCacheService.requestDownload(track.uri);
				    }
   	        	}
	        }
			break;
		// Cancelling needs the bound cache service; without it the action does nothing.
		case 13:
			// Cancel the download
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(trackIndex);
		        if (track != null) {
		        	audioCacheService.cancelDownload(track.uri);
		        }
			}
			break;
		// Both groups play the chosen track the same way a row tap does.
		case 14:
		case 15:
	    	playTrackAt(trackIndex);
			break;
		// Pause and stop act only on the service's current track, and only while it plays this
		// playlist; other rows are ignored.
		case 16:
			// Pause the track if it is the current one
            if (audioService != null && playlist != null
            	&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.resumePosition = 0;
				audioService.setPreserveState(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
			break;
		case 17:
			// Stop the track if it is the current one
            if (audioService != null && playlist != null
            	&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.resumePosition = 0;
				audioService.setPreserveState(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			break;
		// For the current track of this playlist it seeks to 0 and zeroes the cached progress. For
		// any other track only the cached progress is zeroed, which needs the cache service. The
		// list redraws only when something was changed.
		case 18:
			// Go back to the start of the track
            if (audioService != null && playlist != null) {
            	boolean refresh = false;
            	if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.resumePosition = 0;
					audioService.setPreserveState(false);
					audioService.seekTo(0);
                    if (audioCacheService != null) {
                    	audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                    }
                    refresh = true;
            	} else if (audioCacheService != null) {
            		audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
            		refresh = true;
            	}
                if (refresh) {
	                RecyclerView.Adapter adapter = playlistView.getAdapter();
    				if (adapter != null) {
		    			adapter.notifyDataSetChanged();
    				}
                }
            }
			break;
		// Deletion goes through the bound service, or through a DELETE start intent when it is not
		// bound.
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
		        if (track != null) {
		            if (audioCacheService == null) {
		    		    Intent intent = new Intent(
							"com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", track.uri);
				        startService(intent);
					} else {
	                    audioCacheService.deleteItem(track.uri);
					}
		        }
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
        // Every matched group reports the event as handled, even when its conditions skipped the
        // action.
        return true;
    }

    /** Handle audio creation. */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass is expected to set the content view through setContentView(), since the
        // views below are looked up right after.
        super.onCreate(savedInstanceState);

        // All three receivers in onStart register with this local manager, and onStop unregisters
        // them from it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio599368_activity_title);
		// Load the optional play controls from a stub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is optional. With NO_ID the inflated root keeps the id from its own
        // layout, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls send their clicks to onClick; any control missing from the layout is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

    	// The layout must contain the recycler view, because it is used without a null check.
    	// Fixed size tells RecyclerView that item changes do not resize the list itself.
    	playlistView = (RecyclerView) findViewById(R.id.recycler);
    	playlistView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	playlistView.setLayoutManager(layoutManager);

        // The app's label resource is the share fallback used when the share text is empty.
        if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppInfo.getLabelResId(this);
        }

        boolean restoringTrackInfo;
        // Keys must match those written in onSaveInstanceState. A saved pending lookup also counts
        // as restoring the info dialog, which makes the playlist load below pass an age of 0.
        if (savedInstanceState != null) {
            // Restore the saved state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
            	restoringTrackInfo = true;
	        }
	    	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
            	setTrackTitle(this.statusText);
	        }
            // The refresh spinner state survives recreation so that onCreateOptionsMenu can show
            // the refresh item and restart the spinner.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Check intent for a track to play
		Intent intent = getIntent();
		if (intent != null) {
            // An AutoPlayTrack extra names the track to start once both service and playlist are
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
       	    intent.getBooleanExtra(AUTO_PLAY_FROM_NOTIFICATION, false);
		}

        this.playFirstOnLoad = false;

        // When the manager is idle, an expandable playlist is requested from its saved file and
        // arrives by broadcast, while a fixed one is built here from resource arrays and shown at
        // once. When the manager is busy, only the expandable flag is recomputed on a fresh start
        // and the spinner is restored while it expands.
        if (!Audio599368_PlaylistManager.isLoadingOrExpanding(this)) {
    		this.playlistExpandable = Playlist.isExpandable(this,
    			R.array.Audio599368_track_types,
    			R.array.Audio599368_track_files);
        	if (this.playlistExpandable) {
	        	this.needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed while the info dialog is shown or being
				// restored.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
        	} else {
				// The fixed playlist uses the same id and modes as expandPlaylist, so it is built
				// the same way whichever path supplies it.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
			    playlistBuilder.playlistId = "Audio599368/playlist_1";
            	Playlist.PlaylistBuilder builder = playlistBuilder.withTracks(this,
            		R.array.Audio599368_track_files,
    				R.array.Audio599368_track_titles,
    				R.array.Audio599368_track_descriptions,
    				R.array.Audio599368_track_types);
			    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
			    builder.shuffleMode = getShuffleMode();
			    builder.repeatMode = getRepeatMode();
			    builder.ownerName = getClass().getName();
                playlist = builder.build();
        		refreshPlaylistAdapter();
		    }
        } else {
        	if (savedInstanceState == null) {
                // On recreation these flags already came from instance state, so they are
                // recomputed only for a fresh start.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                	R.array.Audio599368_track_types,
                	R.array.Audio599368_track_files);
        	}
			if (Audio599368_PlaylistManager.isExpanding(this)) {
			    startRefreshSpinner();
			}
        }

		// Handle hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
	        this.displayRotation = display.getRotation();
		}

		// Theme attributes colour the controls until onToolbarSwatchReady supplies real colors.
		applyToolbarTheme(-1);
	}

	/** Process dialog creation. */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 is the loading dialog; other ids go to the
        // superclass.
        Dialog dialog;
        switch (id) {
 		case 2: {
            // The view is kept for onPrepareDialog and onSaveInstanceState. OK or cancel clears
            // showingTrackInfo so that the dialog is not restored after recreation.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(this.trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
		    		public final void onClick(final DialogInterface dialogInterface, final int which) {
		    			showingTrackInfo = false;
		    		}
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	            	public final void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
	 	    		}
	            })
	            .create();
			break;
		}
 		case 3: {
    		// Indeterminate because the lookup reports no progress; cancelling it stops the wait.
    		ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
        	progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
 			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
 				@Override
	         	public final void onCancel(final DialogInterface dialogInterface) {
					// Allow user to stop the wait
					if (metadataTask != null) {
	        			// Only a running lookup is cancelled here. removeDialog drops the dialog
	        			// so that the next showDialog(3) creates it afresh.
	        			metadataTask.cancel(true);
	        			metadataTask = null;
	        			trackInfoItem = null;
						removeDialog(3);
					}
	    		}
      	    });
 			break;
		}
        default:
		    dialog = super.onCreateDialog(id);
		    break;
        }
        return dialog;
    }

	/** Process the options menu creation request. */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    // Runs after onCreate, so the refresh and share items can follow the flags restored there.
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	    // Share is always shown as an action with its icon when enabled, and removed otherwise.
	    if (shareMenuEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
	        }
	    } else {
	        menu.removeItem(R.id.share);
	    }

	    // Refresh is kept only for an expandable playlist; a spinner requested before the menu
	    // existed starts now.
	    if (this.needRefreshAction) {
	    	this.refreshMenuItem = menu.findItem(R.id.refresh);
	        if (this.startProgressWhenReady) {
	        	startRefreshSpinner();
	        }
	    } else {
			this.refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }

		// The three-argument superclass overload finishes the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * onDestroy
	 * Cancels the metadata task and drops the references to the service.
	 */
	@Override
	public void onDestroy() {
		// The lookup is cancelled and the service reference dropped so that late callbacks find
		// nothing to act on.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/** Handle menu item selection. */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handledAction;
        // goto_current_track only shows a toast.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledAction = true;
   		    break;
        // The scroll is saved first so that refreshPlaylistAdapter can restore it after the list
        // is rebuilt.
        case R.id.refresh:
    		saveListScroll();
    		// Re-expand the list items for current view
    		expandPlaylist();
        	handledAction = true;
        	break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
      		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      		    handledAction = true;
      		    break;
            }
            handledAction = false;
            break;
        case R.id.repeat_mode_off:
           if (this.playlist != null) {
      		   setRepeatMode(Playlist.RepeatMode.OFF, null);
      		   handledAction = true;
      		   break;
           }
           handledAction = false;
           break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
      		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      		    handledAction = true;
      		    break;
            }
            handledAction = false;
            break;
        // With a track in the service, the text is the listening_to line for its title, unless
        // that title reads no_track, and for URL items the uri appended after a space. Otherwise
        // it is built from this playlist's current item, and an empty result falls back to the app
        // label.
        case R.id.share: {
            // Share the current now-playing item
 	    	String text = "";
  	    	if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	  	    		text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
            		if (text.length() > 0) {
            			text = text + " ";
            		}
            		text = text + currentItem.uri;
			    }
  	    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	  		    text = buildNowPlayingText(playlist.getCurrentItem());
  	        }
 	    	String shareText = text.length() == 0
 	    		? getString(R.string.listening_to, AppInfo.getLabel(this, fallbackTitleRes))
 	    		: text;
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handledAction = true;
        	break;
        }
        // The shuffle items return false, so the superclass handler also runs after the mode is
        // set.
        case R.id.shuffle_mode_off:
  		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handledAction = false;
            break;
        case R.id.shuffle_mode_on:
  		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handledAction = false;
            break;
        // Stop sends the service's stop action only when a service reference exists, but counts as
        // handled either way.
        case R.id.stop:
  	    	if (audioService != null) {
  				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
  	    	}
  	    	handledAction = true;
           	break;
        default:
        	handledAction = false;
        	break;
		}

        return handledAction || super.onOptionsItemSelected(item);
    }

    /** Saves the list position when this activity loses focus. */
    @Override
    public void onPause() {
        // The list position is saved on every pause so that it survives leaving the screen.
        super.onPause();
    	saveListScroll();
		retainingConfig = false;
    }

    /** Fills the track info dialog, or starts reading the track's metadata. */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    	// For dialog 2, each optional section (artist, album, year, stream details, description)
    	// shows its heading, divider and text only when its field is non-empty, and otherwise all
    	// three are gone. The title falls back to track_has_no_title.
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		if (this.showingTrackInfo && this.trackInfoView != null) {
    			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null) {
    				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
    					? trackInfoTitle
    					: getString(R.string.track_has_no_title));
    			}
    			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artistText != null) {
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artistText != null) {
    					artistText.setVisibility(View.GONE);
    				}
    			}
    			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (albumText != null) {
    					albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				if (albumText != null) {
    					albumText.setVisibility(View.GONE);
    				}
    			}
    			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (yearText != null) {
    					yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				if (yearText != null) {
    					yearText.setVisibility(View.GONE);
    				}
    			}
    			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastText != null) {
    					shoutcastText.setText(trackInfoShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				if (shoutcastText != null) {
    					shoutcastText.setVisibility(View.GONE);
    				}
    			}
    			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (descriptionText != null) {
    					descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					// Restore the scroll position
    					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
    					// The scroll is posted so that it runs after layout has measured the
    					// description text.
    					if (scrollView != null) {
    						scrollView.post(new Runnable() {
    							@Override
    							public final void run() {
    								scrollView.scrollTo(0, Audio599368.this.trackInfoScrollY);
    							}
    						});
    					}
    					return;
    				}
    			} else {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
    				}
    				if (descriptionText != null) {
    					descriptionText.setVisibility(View.GONE);
    				}
    			}
    			return;
    		}
    	} else if (id == 3) {
    		// For dialog 3 the lookup depends on the track. Live streams use the stream lookup
    		// unless the address failed last time, in which case the dialog opens at once without
    		// stream details. Asset tracks read tags from an asset file descriptor, and any other
    		// track reads them from its uri.
    		final AudioItem track = this.trackInfoItem;
    		if (track != null) {
    			if (track.type.isLiveStream()) {
    				if (differsFromLastBadHtml(track.uri)) {
    					ShoutcastMetadataTask task = new ShoutcastMetadataTask(new StreamInfoListener(track));
    					this.metadataTask = task;
    					task.execute(track.uri);
    					return;
    				}
    				showTrackInfo(track, TrackInfo.empty());
    				return;
    			}
    			MetadataListener listener = new FileInfoListener(track);
    			if (track.isAsset()) {
    				AssetMetadataTask task = new AssetMetadataTask(listener);
    				this.metadataTask = task;
    				try {
    					String uri = track.uri;
    					String folder = this.playlist.folder;
    					// The asset path is the folder, a slash and the uri. For example, folder
    					// music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
    					// a.mp3.
    					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    					task.execute(getAssets().openFd(path));
    					return;
    				} catch (IOException e) {
    					// When the asset cannot be opened, the dialog still shows title and
    					// description without metadata.
    					e.printStackTrace();
    					this.metadataTask = null;
    					this.trackInfoItem = null;
    					if (this.uiHandler != null) {
    						this.uiHandler.post(new Runnable() {
    							@Override
    							public final void run() {
    								// Show the track info without metadata
    								removeDialog(3);
    								fillTrackInfo(track, TrackInfo.empty());
    								Audio599368.this.trackInfoScrollY = 0;
    								Audio599368.this.showingTrackInfo = true;
    								showDialog(2);
    							}
    						});
    					}
    					return;
    				}
    			}
    			UrlMetadataTask task = new UrlMetadataTask(listener);
    			this.metadataTask = task;
    			task.execute(track.uri);
    			return;
    		}
    		// Without a track there is nothing to show: the loading dialog is removed.
    		if (this.uiHandler != null) {
    			// Without a track there is nothing to look up.
    			this.uiHandler.post(new TrackInfoUnavailable());
    		}
    	}
    }

    /** Checks the menu items for the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	// Checks the submenu entry for each current mode; shuffle picks off or on.
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu subMenu = shuffleItem.getSubMenu();
    		if (subMenu != null) {
    			MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
    				? R.id.shuffle_mode_off
    				: R.id.shuffle_mode_on);
    			if (checkedItem != null) {
    				checkedItem.setChecked(true);
    			}
    		}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu subMenu = repeatItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.RepeatMode mode = getRepeatMode();
    			// Repeat defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS
    			// checks off.
    			int itemId = R.id.repeat_mode_off;
    			switch (mode) {
    			case ONE_TRACK:
    				itemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				itemId = R.id.repeat_mode_all;
    				break;
    			default:
    				break;
    			}
    			MenuItem checkedItem = subMenu.findItem(itemId);
    			if (checkedItem != null) {
    				checkedItem.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the sound types used by setTrackAsSoundWithPermission, and the
		// stored index picks the track. A denial sets nothing, and the pending state is cleared in
		// every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
		    break;
	    case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
		    break;
	    case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
		    break;
		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
	    }

		// Reset the permission flags
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
    }

	/** Expands or reloads the playlist as needed. */
    @Override
    protected void onRestart() {
        super.onRestart();
		// Only an expandable playlist is refreshed on return. Status EXPANDED expands again from
		// resources, SAVED reloads with a 24-hour age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
        	PlaylistStatus playlistStatus = Audio599368_PlaylistManager.readStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        		return;
        	}
        	if (playlistStatus == PlaylistStatus.SAVED) {
        		loadPlaylist(86400000L);
        	}
    	}
    }

	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onResume() {
    	super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingConfig = true;
   		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is saved only while a lookup is pending; its presence tells onCreate that
        // the info dialog was being prepared.
        if (this.trackInfoItem != null) {
	   	    outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown, and
        // otherwise keeps its last value.
        if (this.showingTrackInfo && this.trackInfoView != null) {
    		// Save the scroll position of the track info
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    		    this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
    		}
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

	@Override
    public void onStart() {
    	// The player type is read from preferences on every start.
    	super.onStart();

		// Load the desired player type
    	this.playerType = PodcastPreferences.getPlayerType(this);

        // The flags keep a second bind from happening before onStop unbinds. PLAYER_TYPE 0 matches
        // the value onClick plays with.
        if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
            Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.audio.action.START",
				null, this, AudioService.class);
            intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBinding marks a bind in progress so that onStop unbinds even before the connection
        // arrives.
        if (!this.cacheBound) {
            this.cacheBinding = true;
            bindService(new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up receiver for music playback and UI updates
        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            final IntentFilter filter =
                new IntentFilter("com.rennonor.lagubarat.terbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		// Register for ringtone update results
        if (this.setRingtoneReceiver == null) {
            // SetRingtoneService reports success or error through these two actions.
            final IntentFilter updatedFilter =
            	new IntentFilter("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.RINGTONE_SET");
            updatedFilter.addAction("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(this.setRingtoneReceiver, updatedFilter);
        }

    	// Register receiver for playlist manager events
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter(
            	"com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
		// Refreshes at once; the controls show the inactive state until the playback connection
		// arrives and refreshes them again.
		refreshPlaybackUi();
	}

    @Override
    public void onStop() {
        super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio599368_PlaylistManager.isSavingOrExpanding(this)) {
    	    savePlaylist();
    	}

        // The sync reads both services, so it is cancelled before they are unbound.
        if (this.cacheSyncTask != null) {
    		this.cacheSyncTask.cancel(true);
        	this.cacheSyncTask = null;
       	}

        // Unbinding also covers a bind still in progress, since bindService was already called.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

		// Cached views are dropped so that onStart and later calls look them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// The action view is cleared; an expansion still running restarts the spinner on
		// recreation only if it was saved.
		stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryAppThemeColor, final int secondaryAppThemeColor) {
        // -1 means no primary color, which leaves the controls background as it was; otherwise the
        // controls layout gets the toolbar color.
        if (primaryAppThemeColor != -1) {
    		this.toolbarColor = primaryAppThemeColor;
    		LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
    		if (musicControlsLayout != null) {
    			musicControlsLayout.setBackgroundColor(this.toolbarColor);
    		}
        }
		// The secondary color themes the controls, and -1 falls back to theme attributes.
		applyToolbarTheme(secondaryAppThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
    	// The layout that onCreate's view lookups expect.
    	setContentView(R.layout.audio_main);
    }

	/** Broadcast receiver for ringtone update events. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	        // Both registered actions are recognized here.
	        String action = intent.getAction();
	        if ("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

	/** Broadcast receiver for playlist events. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	        // Handles playlist manager answers: loaded, not loaded, expanded and error.
	        final String action = intent.getAction();
	        // syncService is decided before the playlist is replaced. It stays true only when a
	        // service reference exists and the service holds no playlist or one isSameAs the
	        // current one.
	        boolean syncService = true;
	        if ("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_LOADED"
	        		.equals(action)) {
	            if (audioService == null
	            	|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
	            	syncService = false;
	            }
	        	// The modes are read before the playlist is replaced, so the preference, or else
	        	// the old playlist's value, carries over to the new list.
	        	final Playlist.RepeatMode repeatMode = Audio599368.this.getRepeatMode();
	        	final Playlist.ShuffleMode shuffleMode = Audio599368.this.getShuffleMode();
	            // The loaded list is taken from the manager's static slot, not from the intent.
	            Playlist loadedPlaylist = Audio599368_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                // Keep the current modes for the loaded playlist
	                playlist.repeatMode = repeatMode;
	          		playlist.shuffleMode = shuffleMode;
	       			setPlaylistFromBroadcast(playlist);
	                refreshPlaylistAdapter();
	                // Starts the cache sync only when the cache service is already connected and
	                // none has run since onStart; otherwise the connection callback starts it.
	                if (cacheBound && cacheSyncTask == null) {
	                	startCacheSync();
	                }
	                updateModeIndicators();
	                // The loaded list is saved straight back through the manager.
	                savePlaylist();
					// The service is told about the new list only when it was not already holding
					// a different playlist.
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
	                refreshPlaybackUi();
		            if (audioService != null
		                && isPlayingCurrentPlaylist()
		                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
	            }
	            return;
	        }
	        // With no saved playlist, the list is expanded from resources and saved.
	        if ("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        		.equals(action)) {
		        // No saved playlist, so expand and save it
		        expandPlaylist();
		        return;
	        }
	        // Expanded lists are handled like loaded ones but are not saved again, since the
	        // manager was asked to save after expanding. The spinner stops even when no playlist
	        // came back.
	        if ("com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	        		.equals(action)) {
	            if (audioService == null
	            	|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
	            	syncService = false;
	            }
	        	final Playlist.RepeatMode repeatMode = Audio599368.this.getRepeatMode();
	        	final Playlist.ShuffleMode shuffleMode = Audio599368.this.getShuffleMode();
	            Playlist expandedPlaylist = Audio599368_PlaylistManager.getCurrentPlaylist();
	            if (expandedPlaylist != null) {
	                playlist = expandedPlaylist;
                    // Keep the current modes for the expanded playlist
	                playlist.repeatMode = repeatMode;
	          		playlist.shuffleMode = shuffleMode;
	       			setPlaylistFromBroadcast(playlist);
	                refreshPlaylistAdapter();
	                if (cacheBound && cacheSyncTask == null) {
	                	startCacheSync();
	                }
	                updateModeIndicators();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
		        }
	            stopRefreshSpinner();
	            return;
	        }
	        // Only ERROR reaches the status check; ERROR_EXPANDING stops the spinner, and other
	        // statuses, like PLAYLIST_SAVED, change nothing.
	        if (!"com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.PLAYLIST_SAVED"
	        		.equals(action)
	        	&& "com.rennonor.lagubarat.terbaruoffline.Audio599368.PlaylistManager.broadcast.ERROR"
	        		.equals(action)) {
	            String status = intent.getStringExtra(
	            	"com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.STATUS");
	            if (status != null) {
	                // valueOf throws for a status name that is not a PlaylistStatus constant.
	                final PlaylistStatus error = PlaylistStatus.valueOf(status);
	                switch (error) {
	                case ERROR_EXPANDING:
		                stopRefreshSpinner();
		        		break;
		        	default:
			            break;
	                }
	            }
	        }
	    }
	}

	/** Broadcast receiver for audio cache events. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent) {
		}
	}

	/** Broadcast receiver for player events. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	        // Handles player broadcasts for state, position, now-playing text and errors.
	        String intentAction = intent.getAction();
	        // Broadcasts are ignored entirely while the service holds another playlist, so a
	        // different list playing does not touch these controls.
	        if (!isPlayingCurrentPlaylist()) {
	        	return;
	        }
			if ("com.rennonor.lagubarat.terbaruoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
	            String state = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.STATE");
	            // The STATE extra must be a PlaybackState name, because valueOf throws for a
	            // missing or unknown one.
	            switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
		            if (seekBar != null) {
		            	seekBar.setProgress(0);
		            }
		            setCurrentTimeText("0:00");
					break;
				// Stop resets the seek bar and clears the title, unless it already reads no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
		            refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Pause shows play and starts the blinking time label.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
	            default:
	            	break;
	            }
	            // Every state change redraws the rows so that the current track's indicator
	            // follows.
	            RecyclerView.Adapter adapter = playlistView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
	            return;
			}
			// Without a seek bar the position update is dropped.
			if ("com.rennonor.lagubarat.terbaruoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
		            int position = intent.getIntExtra("com.rennonor.lagubarat.terbaruoffline.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(position);
		            setCurrentTimeText(TimeFormatter.format(position));
		            return;
				}
				return;
	        }
			// An empty text shows no_track. A non-empty text that arrives after stop is blanked
			// while a title other than no_track is shown, so a stopped player does not show a
			// stale title.
			if ("com.rennonor.lagubarat.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
				    if (audioService != null
				    	&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
				    	&& statusText != null
				    	&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
				    }
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
	        }
			// TRACK_CHANGED is matched but changes nothing; ERROR shows its message in the title
			// when one is given.
			if (!"com.rennonor.lagubarat.terbaruoffline.broadcast.TRACK_CHANGED".equals(intentAction)
				&& "com.rennonor.lagubarat.terbaruoffline.broadcast.ERROR".equals(intentAction)) {
	            String message = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE");
            	if (message != null) {
	        		setTrackTitle(message);
            	}
	        }
		}
	}
}
