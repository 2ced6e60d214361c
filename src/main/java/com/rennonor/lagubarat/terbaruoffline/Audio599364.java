/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps each track's
 * cache entry in step through a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers, and onStop unbinds and unregisters them, so the service fields may be
 * null at any point and most methods check them first. The playlist is either built straight from
 * string-array resources in onCreate or, when expandable, loaded or expanded by
 * Audio599364_PlaylistManager, which replies with broadcasts that PlaylistManagerReceiver turns
 * into a new playlist field. Playback state comes back through AudioServiceReceiver and the
 * once-a-second progressUpdater into the seek bar, time texts, title and play/pause buttons. Row
 * context menus drive the track info dialogs, setting a track as ringtone, notification or alarm
 * sound behind permission checks, sharing, and download and cache actions.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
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

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;
import com.rennonor.lagubarat.terbaruoffline.Playlist.ExpansionMode;
import com.rennonor.lagubarat.terbaruoffline.Playlist.RepeatMode;
import com.rennonor.lagubarat.terbaruoffline.Playlist.ShuffleMode;
import com.rennonor.lagubarat.terbaruoffline.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, which is why refreshAdapter passes this three times to PlaylistAdapter.
 */
public class Audio599364 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean debugEnabled = true;

    /**
     * Keys for saved state. REPEAT_MODE and PLAYLIST_MODE are written to the getPrefs() file;
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go to the getPreferences() file in
     * saveScrollPosition; the rest are Bundle keys written in onSaveInstanceState and read in
     * onCreate. The stored strings differ from the constant names (PROGRESS holds refreshPending,
     * REFRESH holds needRefresh), and changing a preference key string loses the mode saved under
     * the old one.
     */
    private static final String
            LIST_INDEX = "listIndex",
            CURRENT_TRACK = "currentTrack",
            PLAYER_STATE = "playerState",
            REPEAT_MODE = "REPEAT_MODE",
            PLAYLIST_MODE = "PLAYLIST_MODE",
            SHOWING_INFO = "ShowingTrackInfo",
            LAST_BAD_URL = "LastBad7Html",
            GETTING_INFO = "GettingTrackInfo",
            SCROLL_POS = "TrackInfoScrollY",
            INFO_TITLE = "TrackInfoTitle",
            INFO_ALBUM = "TrackInfoAlbum",
            INFO_ARTIST = "TrackInfoArtist",
            INFO_YEAR = "TrackInfoYear",
            INFO_SHOUTCAST = "TrackInfoShoutcast",
            INFO_DESCRIPTION = "TrackInfoDescription",
            PROGRESS = "StartProgressWhenActionReady",
            REFRESH = "NeedRefreshAction",
            PLAYLIST_EXPANDABLE = "PlaylistIsExpandable",
            STATUS_TEXT = "StatusText";

    /**
     * The DIALOG_* ids go through showDialog, onCreateDialog and onPrepareDialog; the PERMISSION_*
     * codes are both the runtime permission request codes and the selector for which sound type
     * setAsSound receives; REQUEST_WRITE_SETTINGS is the startActivityForResult code checked in
     * onActivityResult. The value 2 is both a dialog id and a permission code, which does not
     * clash because each reaches a different callback.
     */
    private static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_GET_INFO = 3,
            PERMISSION_RINGTONE = 1,
            PERMISSION_NOTIFICATION_SOUND = 2,
            PERMISSION_ALARM_SOUND = 3,
            REQUEST_WRITE_SETTINGS = 50;

    /**
     * PLAYLIST_ID is stamped on every playlist this class builds; SAVED_PLAYLIST_FILENAME is sent
     * with every load, save and expand request, so all three work on the same file.
     */
    private static final String
            PLAYLIST_ID = "Audio599364/playlist_0",
            SAVED_PLAYLIST_FILENAME = "Audio599364_playlist.json";

    /**
     * Static, so one resolver serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * -1 means unset; onCreate replaces it with the app label resource, and the share actions use
     * that label when no track text is available.
     */
    int fallbackTitleRes = -1;

    /**
     * permissionRequestCode and pendingTrackIndex carry a set-as-sound request across the
     * rationale dialog, the system settings screen and the permission callback; -1 means no
     * request is waiting, and every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created in onCreate and used by onStart and onStop, so onCreate must run first; receivers
     * registered here only see broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept and reused by showToast so repeated taps on shuffle or repeat replace the text instead
     * of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * accentColor colours the main controls and texts; tintColor colours the shuffle and repeat
     * indicators when their mode is off. Both hold these defaults until applyColorTheme runs at
     * the end of onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Set by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Null until playbackConnection connects and again after onDestroy; almost every method checks
     * it before use.
     */
    private AudioService audioService;
    /**
     * bindRequested is set before bindService so a second onStart does not bind again while the
     * connection is still pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as serviceBound and bindRequested, for the cache service connection.
     */
    private boolean cacheBound, cacheBindRequested;
    /**
     * These flags decide which context menu entries are added and whether their selections act;
     * shareMenuEnabled separately decides whether the toolbar share item stays in the menu.
     */
    private boolean ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareMenuEnabled = true;

    /**
     * Runs on a background thread, walks every playlist item and brings its cache entry in line
     * with the files on disk and with what the audio service is playing, returning whether any
     * entry changed so onPostExecute refreshes the list once. It reads the activity's fields
     * directly, so the activity field must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio599364 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean modified = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File existence only counts when Wi-Fi is connected: when cachePossible is false,
                // every pinned entry has its flag cleared and every DOWNLOADED entry is reset to
                // NONE, whether or not the file is there.
                boolean cachePossible = NetworkUtils.isWifiConnected();
                // Gates only the requests to download QUEUED entries further down.
                boolean canDownload = NetworkUtils.isMobileAllowed();
                // With the audio service available, play states can be reconciled as well as
                // files; the else branch below checks files only.
                if (activity.audioService != null) {
                    // Is the currently playing track in this playlist?
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get the active track, if any.
                    AudioItem activeItem = (playlistIsCurrent)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.getSize();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // onStop cancels the task with cancel(true); checking on each item ends
                        // the walk early instead of finishing the whole list.
                        if (isCancelled()) break;
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            // Cache entries are keyed by the item's uri, so each cache call below
                            // passes the same string.
                            String cacheUrl = playlistItem.uri;
                            // When the service plays another playlist, activeItem is
                            // AudioItem.empty(), so this is expected to be false for every item
                            // and no status is forced below.
                            boolean isPlayingTrack = playlistItem.isSameAs(activeItem);
                            // Is this track in the cache?
                            if (activity.audioCacheService.hasItem(cacheUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUrl);
                                // A pinned entry whose file is missing, or that cannot be checked
                                // because Wi-Fi is off, gets its flag cleared.
                                if (cacheItem.pinned) {
                                    // If this is a pinned track, does its file exist?
                                    boolean fileExists = (cachePossible && activity.cacheFileExists(cacheUrl));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    // If the cache status is "downloaded," does its cache file
                                    // exist?
                                    if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                        boolean cacheFileExists = (cachePossible &&
                                                activity.cacheFileExists(cacheUrl));
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemFlag(cacheUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(cacheUrl, CacheStatus.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheStatus status = cacheItem.status;
                                // QUEUED remote files are requested only when mobile downloads are
                                // allowed; live streams and local items are never requested.
                                if (canDownload && status == CacheStatus.QUEUED) {
                                    // Download queued remote tracks, but never streams.
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.audioCacheService.requestDownload(playlistItem.uri);
                                        }
                                    }
                                } else {
                                    // An entry left as PLAYING or STREAMING for any track other
                                    // than the one the service is on becomes STOPPED, for example
                                    // after the service moves to the next track.
                                    if ((status == CacheStatus.PLAYING
                                            || status == CacheStatus.STREAMING)
                                            && (!playlistIsCurrent || !isPlayingTrack)) {
                                        // This track is no longer the one being played.
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // If this is the current track, update its state.
                            if (playlistIsCurrent && isPlayingTrack) {
                                CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    status = (activity.audioService.isStreaming())
                                            ? CacheStatus.STREAMING
                                            : CacheStatus.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(cacheUrl, status);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cache files can be checked.
                    int trackCount = activity.playlist.getSize();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) break;
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String cacheUrl = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(cacheUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUrl);
                                // A pinned entry whose file exists is left alone and the continue
                                // skips marking a change; otherwise its flag is cleared.
                                if (cacheItem.pinned) {
                                    // If this is a pinned item, does its file exist?
                                    boolean fileExists = (cachePossible &&
                                            activity.cacheFileExists(cacheUrl));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // If the cache status is "downloaded," does its cache file
                                    // exist?
                                    if (cacheItem.status != CacheStatus.DOWNLOADED) continue;
                                    boolean cacheFileExists = (cachePossible)
                                            && activity.cacheFileExists(cacheUrl);
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheStatus.NONE);
                                    }
                                }
                                // Reached only after a flag or status call above, so each such
                                // entry marks the data as changed.
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * Left empty so a cancelled task ends without touching the list.
         */
        @Override
        protected final void onCancelled () {}

        @Override
        protected final void onPostExecute(Boolean dataModified) {
            // The whole list is redrawn because any row's cache state may have changed; a
            // cancelled task or one that changed nothing leaves the adapter alone.
            if (!isCancelled() && dataModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, passed to loadPlaylist as the
     * MAX_AGE_MILLISECS extra.
     */
    private static final int ONE_DAY_MILLISECS = 86400000;
    /**
     * The text shown in the track info dialog. showTrackInfo or FileInfoListener fills it,
     * onSaveInstanceState saves it, and onPrepareDialog writes it back into a dialog recreated
     * after rotation.
     */
    private String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Holds one address only: a later failing address replaces the earlier one. volatile because
     * StreamInfoListener.onError writes it from the metadata task's callback while isNewUrl reads
     * it from dialog preparation.
     */
    private volatile String lastBadUrl;
    /**
     * The item whose details are being fetched: set from the context menu, used by onPrepareDialog
     * to start the lookup, cleared once info is shown or the lookup is cancelled, and parcelled
     * across rotation.
     */
    private AudioItem pendingItem;
    /**
     * The currently executing metadata task, or null when no task is active.
     */
    private MetadataTask currentTask;
    /**
     * The running sync task or null; the playlist receivers start a new sync only while this is
     * null.
     */
    private CacheSyncTask cacheTask;
    /**
     * Mirrors the last text passed to setTitleText, so the receivers and refreshPlaybackUi can
     * tell whether the title shows the no_track text.
     */
    private String statusText;
    /**
     * playlistExpandable means the list comes from the playlist manager rather than straight from
     * resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable, pendingAutoPlay, retainedInstance;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * The refresh menu item while the menu exists and needRefresh is set; showRefreshAction and
     * hideRefreshAction swap a progress bar into it.
     */
    private MenuItem refreshItem;
    /**
     * needRefresh decides whether the refresh item is kept in the menu; refreshPending records
     * that progress was asked for before the item existed, so onCreateOptionsMenu shows it late.
     */
    private boolean refreshPending, needRefresh;
    /**
     * Scroll offset of the info dialog's text, saved across rotation and restored in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog should be up; both dialog buttons and cancel clear it, and
     * onCreate reads the saved value to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; it is played once, by refreshAdapter
     * or onServiceConnected, whichever finds the service and playlist first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int rotationValue = -1;

    /**
     * SetRingtoneReceiver handles broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PlaylistManagerReceiver handles broadcasts from the PlaylistManager letting
     * this activity know what's happening.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compute this before the playlist field is replaced, because afterwards
                // isSameAs would compare the loaded list with itself. A service that holds no
                // playlist yet counts as active, so it is handed the loaded list.
                boolean playlistIsActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences first, so they are read before the swap and applied
                // to the loaded list, which keeps the user's current choice over whatever the
                // saved list carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result through a static getter, not the intent; a null
                // result leaves the current list and UI as they are.
                Playlist loadedPlaylist = Audio599364_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshAdapter so the adapter already sees the current track
                    // carried over from the service.
                    syncWithActivePlaylist(playlist);
                    refreshAdapter();
                    // If the cache service is not yet bound, cacheConnection starts the sync when
                    // it connects, since playlist is now set.
                    if (cacheBound && cacheTask == null) startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list just installed, with its current modes, back through the
                    // manager.
                    savePlaylist();
                    // If the updated playlist is active, make sure the service is keeping
                    // a reference to the same object.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected: the time display resumes blinking when the service
                    // sits paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so a fresh one is built from the track resources.
                expandPlaylist();
            } else if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistIsActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio599364_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithActivePlaylist(playlist);
                    refreshAdapter();
                    if (cacheBound && cacheTask == null) startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // If the updated playlist is active, make sure the service is keeping
                    // a reference to the same object.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Ends the refresh progress whether or not an expanded list arrived.
                hideRefreshAction();
            } else if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws on a name that is
                // not a constant. Only ERROR_EXPANDING acts, ending the refresh progress.
                String statusString = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            // Ignore other errors.
                    }
                }
            }
        }
    }

    /**
     * AudioServiceReceiver handles broadcasts from the AudioService letting
     * this activity know what's happening.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped so this screen's controls don't follow
            // playback it did not start.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.rennonor.lagubarat.terbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.STATE");
                // The STATE extra must carry a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows and the position display restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getCurrentTitle();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        showTimeHint();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // schedules progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeHint();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        if (blinkController != null) blinkController.start();
                        break;
                    case Stopped:
                        // Resets the seek bar and time and shows the play button.
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        showTimeHint();
                        // Clear the title unless it is the "no track" text.
                        if ((statusText != null)
                                && (!statusText
                                .equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                }
                // Assumes onCreate has set recyclerView; the rows are redrawn so they reflect the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.rennonor.lagubarat.terbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's maximum, set from the
                // service duration. After onStop nulls seekBar, these broadcasts are ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rennonor.lagubarat.terbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.rennonor.lagubarat.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string instead of a blank title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // If the audio service is currently stopped and there is already status text,
                    // then we'll just clear the status text.
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && (!statusText
                                    .equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.rennonor.lagubarat.terbaruoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rennonor.lagubarat.terbaruoffline.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message leaves
                // the title unchanged.
                String errorText = intent
                        .getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE");
                if (errorText != null) setTitleText(errorText);
            }
        }
    }

    /**
     * AudioCacheServiceReceiver handles broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Each run flips the time view between visible and invisible, so repeated runs make it blink;
     * the Paused handlers start it and showTimeHint stops it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeHintVisible)
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeHintVisible = !timeHintVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean timeHintVisible = false;
    /**
     * Created with the activity, so posts made from task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms while the service is playing. It stops when the service no
     * longer plays, when the service is gone, or when seekBar is null, which onStop causes. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Run this again in a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as this screen's parents, from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio599364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a change in the preferences is picked up on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !bindRequested)
        {
            // A call to bindService must be balanced with a call to unbindService,
            // so track when bindService(...) has been requested.
            bindRequested = true;
            Intent audioIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache connection's callback selects the cache file and starts the sync once it
        // connects.
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // If we've already created the broadcast receiver, don't do it again.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }
        if (ringtoneReceiver == null) {
            // In order to receive broadcasts from the SetRingtoneService, we must
            // register a broadcastReceiver.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }
        // In order to receive broadcasts from the PlaylistManager, we must
        // register a broadcastReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
        // The service connection is asynchronous, so audioService may still be null here and the
        // idle state is shown until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved only when the manager is neither saving nor expanding, so this save does not start
        // while the manager is still writing.
        if (playlistExpandable) {
            if (!Audio599364_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel(true) interrupts the sync, and onPostExecute is not called for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so that the next onStart binds again. A bind still waiting for its
        // connection is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // If we were receiving broadcasts, unregister to avoid a leak.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // If we were receiving broadcasts, unregister to avoid a leak.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar also ends progressUpdater on its next tick, and refreshPlaybackUi looks
        // both views up again on return.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and drops the item and service references before the
        // superclass tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate tell that a lookup was under way and load the
        // playlist with a max age of 0.
        if (pendingItem != null)
            outState.putParcelable(GETTING_INFO, pendingItem);
        outState.putString(LAST_BAD_URL, lastBadUrl);
        // Some of the info dialog's data needs to be restored after a rotation,
        // and in the case of the scroller pos, needs to be retrieved from the view.
        outState.putBoolean(SHOWING_INFO, this.showingTrackInfo);
        // The scroll offset is taken from the live view here, because trackInfoScrollY is not
        // updated while the user scrolls.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scroller != null) {
                    this.trackInfoScrollY = scroller.getScrollY();
                    outState.putInt(SCROLL_POS, this.trackInfoScrollY);
                }
            }
        }
        outState.putString(INFO_TITLE, this.trackInfoTitle);
        outState.putString(INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(INFO_ARTIST, this.trackInfoArtist);
        outState.putString(INFO_YEAR, this.trackInfoYear);
        outState.putString(INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(PROGRESS, this.refreshPending);
        outState.putBoolean(REFRESH, this.needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept over a configuration change; onPause clears the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is moved into the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that can be refreshed; the reference is
        // stored so progress can be attached later, and progress asked for before the menu existed
        // is shown now.
        if (needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Places the ad in the content layout once the delayed ad load fires.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        ShuffleMode mode;
        String message = null;
        Intent intent;
        switch (item.getItemId()) {
            case (R.id.refresh): {
                // The scroll position is saved first so refreshAdapter can return to it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                wasHandled = true;
                break;
            }


            case (R.id.goto_current_track): {
                // This item always shows the no_current_track toast.
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            }

            // The shuffle entries leave wasHandled false, so the item also reaches the superclass;
            // setShuffleMode gets a null status and shows no toast.
            case (R.id.shuffle_mode_on): {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case (R.id.shuffle_mode_off): {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            // Without a playlist the repeat entries are not handled here and pass to the
            // superclass.
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    wasHandled = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    wasHandled = true;
                }
                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    wasHandled = true;
                }
                break;
            }
            case (R.id.share): {
                // Allow the user to share the current media.
                String what = "";
                String where = "";
                // With a track in the service, the text is "listening to" plus its title, unless
                // the title is empty or the no_track text, with the item's uri appended when it is
                // a URL; otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    what = audioService.getCurrentTitle();
                    if ((what != null) && (what.length() > 0) && !what.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, what);
                    } else
                        what = "";
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        where = currentItem.uri;
                        if (what.length() > 0) what = what + " ";
                        what = what + where;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            what = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // Falls back to "listening to" the app label, so the share text is never empty.
                if (what.length() == 0)
                    what = getString(R.string.listening_to, AppInfo.getLabel(this, this.fallbackTitleRes));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);
                wasHandled = true;
                break;
            }
            case (R.id.stop): {
                if (audioService != null) {
                    // The stop request is sent as a service intent using the action string the
                    // service reports; as the last case, it needs no break.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
            }
        }
        if (!wasHandled) {
            wasHandled = super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the dialog is refilled from the fields each
        // time. Each of the artist, album, year, shoutcast and description sections shows its
        // heading, line and text only when its value is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Tell the track info dialog what it's supposed to be showing.
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text.
                if (titleTextView != null)
                    titleTextView
                            .setText((trackInfoTitle != null)
                                    && (trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout pass is done.
                        ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is only restored when the description section is
                        // visible.
                        if (view != null) {
                            view.post(new Runnable() {
                                @Override public void run() {
                                    view.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // This should be a URL to a stream that gives metadata from
                    // the server.
                    String urlString = pendingItem.uri;
                    // Don't query a URL that has already failed.
                    if (!isNewUrl(urlString)) {
                        // A stream address that already failed is not asked again; the dialog
                        // shows what the item itself knows.
                        showTrackInfo(pendingItem, TrackInfo.empty());
                    } else {
                        // currentTask is kept so cancelling the progress dialog can stop the
                        // lookup.
                        ShoutcastMetadataTask.Callback listener = new StreamInfoListener(pendingItem);
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
                        currentTask = metadataTask;
                        metadataTask.execute(urlString);
                    }
                } else {
                    MetadataListener resultsCallback = new FileInfoListener(pendingItem);
                    if (pendingItem.isAsset()) {
                        // The pending item is a local asset.
                        AssetMetadataTask metadataTask = new AssetMetadataTask(resultsCallback);
                        currentTask = metadataTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String filename = pendingItem.uri;
                            // With playlist folder "music" and uri "a.mp3", the asset opened is
                            // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                            String audioFolder = playlist.folder;
                            // If the playlist path has been set, prepend it to the filename
                            if (audioFolder != null && !("".equals(audioFolder))) {
                                filename = audioFolder + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            metadataTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and the info
                            // dialog is posted with only the item's own title and description.
                            e.printStackTrace();
                            currentTask = null;
                            final AudioItem finalItem = pendingItem;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what is known about the item.
                                        showTrackInfo(finalItem, TrackInfo.empty());
                                    }});
                            }
                        }
                    } else {
                        // The pending item is a file at a URL.
                        UrlMetadataTask metadataTask = new UrlMetadataTask(resultsCallback);
                        // URL files are read by UrlMetadataTask; the result arrives through
                        // FileInfoListener.
                        currentTask = metadataTask;
                        // Execute it.
                        metadataTask.execute(pendingItem.uri);
                    }
                }
            } else {
                // The pending item seems to have disappeared: there is nothing to show.
                if (handler != null) {
                    // The post lets the progress dialog finish showing before TrackInfoUnavailable
                    // removes it and shows the toast.
                    handler.post(new TrackInfoUnavailable());
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once until removeDialog drops it; trackInfoView is replaced each
        // time the info dialog is built.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops the dialog from
                                // reopening after a rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a lookup is running; removeDialog makes the next
                        // showDialog build a fresh progress dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch gave no toolbar colour; the text colour is still passed on, and
        // applyColorTheme treats -1 as resolving the accent from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyColorTheme(textColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches the current mode; for repeat, off is the
                // default and only ALL_TRACKS and ONE_TRACK change it.
                int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen: if permission is now held and a request is
        // still waiting, it continues to the storage check; otherwise the waiting request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults means the request was interrupted, which is treated like a denial:
        // no sound is set and no message is shown.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // The waiting request is cleared for every request code, including ones passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed on return: EXPANDED triggers a new expansion,
        // SAVED reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio599364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599364_activity_title);
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are cached because updatePlayPauseButtons switches them often; the other
        // buttons only need their listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If we don't have one, use the default.
        if (fallbackTitleRes == -1) fallbackTitleRes = AppInfo.getLabelResId(this);
        // Rebuilding an info dialog after rotation changes the load age: 0 is passed instead of a
        // day.
        boolean wasShowingInfo = false, wasGettingInfo = false;
        if (savedInstanceState != null) {
            wasShowingInfo = savedInstanceState.getBoolean(SHOWING_INFO);
            showingTrackInfo = wasShowingInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(GETTING_INFO);
            if (pendingItem != null)
                wasGettingInfo = true;
            trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is written back so the screen does not flash the default before
            // the service connects.
            if (statusText != null) setTitleText(statusText);
            refreshPending = savedInstanceState.getBoolean(PROGRESS);
            needRefresh = savedInstanceState.getBoolean(REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to start when the playlist and service are both ready; -1 when the extra is
            // absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the playlist manager is already working on the list, just wait for it.
        if (Audio599364_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start expandability is computed here; after a restore the Bundle values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                                .Audio599364_track_types,
                        R.array
                                .Audio599364_track_files);
                needRefresh = playlistExpandable;
            }
            // Progress is shown only while expanding; a plain load shows none.
            if (Audio599364_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array
                            .Audio599364_track_types,
                    R.array
                            .Audio599364_track_files);

            if (playlistExpandable) {
                this.needRefresh = true;
                if ((!showingTrackInfo) && (!wasShowingInfo) && (!wasGettingInfo)) {
                    // Reload the saved playlist if it is less than a day old.
                    loadPlaylist(ONE_DAY_MILLISECS);
                } else {
                    // The dialog's saved item and text are kept, and the load is asked with a max
                    // age of 0.
                    loadPlaylist(0L);
                }
            } else {
                // A fixed playlist built straight from the four track arrays; refreshAdapter then
                // creates the adapter for it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = PLAYLIST_ID;
                builder = builder.withTracks(this,
                        R.array
                                .Audio599364_track_files,
                        R.array
                                .Audio599364_track_titles,
                        R.array
                                .Audio599364_track_descriptions,
                        R.array
                                .Audio599364_track_types);
                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        // The volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }
        // -1 resolves the accent from the toolbar theme; onToolbarSwatchReady may replace it
        // later.
        applyColorTheme(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or 0 when there
            // is no playlist; without a bound service the tap does nothing.
            if (id == R.id.play) {
                // If we have an audio service, update it and perform the operation.
                if (audioService != null) {
                    // Set the data source before playing.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (this.playlist != null)
                            ? this.playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the selection in the shown list moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                String message = null;
                RepeatMode mode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                switch (mode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, message);
                        break;
                }
            }
        }
    }


//====================================private Method definitions===================================

    private void loadPlaylist (long expirationIntervalMilliseconds) {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.LOAD", null,
                this, Audio599364_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationIntervalMilliseconds);
        startService(intent);
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the main thread. A null
     * TrackInfo, or the one returned by TrackInfo.empty() (compared by reference), shows the item
     * title and no stream block. Otherwise the title gets the song title after a blank line, for
     * example "Radio" and "Tune" give "Radio", an empty line, then "Tune", and the stream block
     * lists online or offline status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are always blank for these lookups.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo trackInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                        Audio599364.this.trackInfoTitle = item.title;
                        Audio599364.this.trackInfoShoutcast = "";
                    } else {
                        String endLine = System.getProperty("line.separator");
                        Audio599364.this.trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                ? item.title + endLine + endLine + trackInfo.getSongTitle()
                                : item.title;
                        // Format the Shoutcast metadata for display.
                        int statusId = (trackInfo.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(getString(statusId)).append(endLine);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners)).append(endLine);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(endLine);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(endLine);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        Audio599364.this.trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    Audio599364.this.trackInfoArtist = "";
                    Audio599364.this.trackInfoAlbum = "";
                    Audio599364.this.trackInfoYear = "";
                    Audio599364.this.trackInfoDescription = item.description;
                    Audio599364.this.trackInfoScrollY = 0;
                    Audio599364.this.showingTrackInfo = true;
                    // Go ahead and show the track info that we do have.
                    showDialog(DIALOG_TRACK_INFO);
                }});
        }
    }

    /**
     * Hands a live stream's lookup result to showTrackInfo; an address that failed is not asked
     * again.
     */
    private class StreamInfoListener implements ShoutcastMetadataTask.Callback {
        private final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataReady(TrackInfo trackInfo) {
            showTrackInfo(item, trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            // Only these two error codes record the address as failed; any other code leaves it to
            // be asked again next time.
            if (code == -3 || code == -1)
                lastBadUrl = url;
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
         * Called for asset and URL files and works on the dialogs directly, unlike showTrackInfo,
         * which posts; a null result shows blank artist, album and year.
         */
        @Override
        public void onMetadataReady(TrackInfo trackInfo) {
            removeDialog(DIALOG_GET_INFO);
            currentTask = null;
            trackInfoTitle = item.title;
            if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            pendingItem = null;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog where a lookup has nothing to show, and says so.
     */
    private class TrackInfoUnavailable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_GET_INFO);
            Toast.makeText(Audio599364.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null address counts as not new, so no stream query is made for it; only the single last
     * failing address is compared.
     */
    private boolean isNewUrl (String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * The path comes from the cache service, so this is false without a bound service or for a
     * null or empty name.
     */
    private boolean cacheFileExists (String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Brings the playlist the service is playing in line with a freshly loaded one
     * and hands the loaded playlist to the service.
     */
    private void syncWithActivePlaylist (Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // If the loaded playlist isn't already the active one, carry over the
                // current track when both lists match.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played; otherwise the playing item is looked up in the loaded list, first as
                    // an item, then by uri. An index still not valid leaves the loaded list's own
                    // index unchanged.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = loadedPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state so its rows show the right
                // state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The shown list gets the mode and is reshuffled when SHUFFLE is chosen. The service's list
     * also gets the mode, but is shuffled only when its tracks differ from the shown list's. The
     * mode is then committed to preferences, and a non-empty status shows as a toast; the menu
     * passes null and shows none.
     */
    private void setShuffleMode (ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist currentPlayingPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (currentPlayingPlaylist != null) {
            currentPlayingPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Shuffle the playing playlist unless it matches the one shown.
                boolean isDifferentPlaylist = (playlist == null)
                        || !currentPlayingPlaylist.hasSameTracks(playlist);
                if (isDifferentPlaylist) {
                    currentPlayingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        refreshAdapter();
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) showToast(status);
    }

    /**
     * SHUFFLE only recolours the existing icon with the accent; other modes reset the icon and use
     * the muted tint.
     */
    private void updateShuffleIcon (ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    Resources res = getResources();
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The preference wins over the playlist's own field. Because loadShuffleMode defaults to
     * SEQUENTIAL, the fallbacks below are reached only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode () {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private ShuffleMode loadShuffleMode () {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a ShuffleMode name.
            String modeFlag = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeFlag);
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF; the
     * fallbacks run only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode () {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode (RepeatMode repeatMode, String status) {
        // The service is told directly, whereas shuffle only changes the service's playlist
        // object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) showToast(status);
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the accent colour and OFF the muted tint; ONE_TRACK swaps in
     * the repeat-one icon.
     */
    private void updateRepeatIcon (RepeatMode playlistMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (playlistMode) {
                case ALL_TRACKS:
                    Resources res = getResources();
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    res = getResources();
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, Mode.SRC_IN);
                    break;
                case OFF:
                    res = getResources();
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    private RepeatMode loadRepeatMode () {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name.
            String modeFlag = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeFlag);
        }
        return mode;
    }

    /**
     * Code and index are stored first because with a dialog or system prompt the answer comes back
     * later, in onRequestPermissionsResult. With permission already held the sound is set at once
     * and the waiting request cleared. Otherwise a rationale dialog comes first when the system
     * asks for one, and cancel or the negative button drops the request.
     */
    private void requestStoragePermission (int permissionCode, int trackIndex) {
        this.permissionRequestCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio599364.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio599364.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            switch (permissionCode) {
                case PERMISSION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult picks
     * the request up again with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission (int permissionCode, int trackIndex) {
        this.permissionRequestCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonor.lagubarat.terbaruoffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and pause only when playing is true and the
        // service plays this playlist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton
                    .setVisibility((showPause) ? View.VISIBLE : View.GONE);
        }
    }

    private void resetProgressDisplay() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText) {
        // The time and title views are looked up on first use and cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void applyColorTheme(int accent) {
        // -1 asks for a colour that contrasts with the toolbar theme colour; if the theme
        // attribute is missing, the accent keeps its previous value. The tint is a mix of the
        // theme colour and the accent, or the accent alone without the attribute.
        if (accent == -1) {
            int attrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                accentColor = ThemeUtils.contrastingColor(ThemeUtils.resolveThemeColor(this, attrId));
            }
        } else {
            accentColor = accent;
        }
        tintColor = accentColor;
        int attrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.mixColor(ThemeUtils.resolveThemeColor(this,
                    attrId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }




    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone only, the device has telephony; each failure
     * shows its own toast. The work is done by SetRingtoneService, which gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound (int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    } else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Before Android 6.0 no separate permission exists, so this is true there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts only when in the MEDIA_MOUNTED state; a read-only mount is not enough.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws for any type other than alarm, ringtone or notification; the callers only pass those
     * three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
        }
        return getString(stringId);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * The mode preferences live in this named file, separate from the getPreferences() file used
     * for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.rennonor.lagubarat.terbaruoffline.AudioActivity",
                MODE_PRIVATE);
    }

    private void setTitleText (String title) {
        // statusText is recorded even when the view cannot be found yet, so later checks see the
        // latest title.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void savePlaylist () {
        Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.SAVE",
                null, this, Audio599364_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The list travels through the manager's static field and the intent carries only the file
        // name, so it must be set before the service starts.
        Audio599364_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the service.
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and shows the refresh progress.
     */
    private void expandPlaylist () {
        // Start the playlist manager and expand the playlist.
        Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.Audio599364.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio599364_PlaylistManager.class);
        // A playlist built without tracks, with this screen's id and modes, is staged as the
        // manager's current list; the manager fills it from the four resource arrays named in the
        // extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist replacementPlaylist = builder
                .build();
        Audio599364_PlaylistManager.setCurrentPlaylist(replacementPlaylist);
        int trackFilenamesResId = R.array.Audio599364_track_files;
        int trackTitlesResId = R.array.Audio599364_track_titles;
        int trackDescriptionsResId = R.array.Audio599364_track_descriptions;
        int trackTypesResId = R.array.Audio599364_track_types;
        // Put the init data in the intent.
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILES_RES_ID",
                trackFilenamesResId);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
                trackTitlesResId);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptionsResId);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypesResId);
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshAdapter () {
        // Without the list view nothing is done, not even auto-play.
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on the first call and only given the new playlist afterwards.
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio599364);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                Playlist playlist = this.playlist;
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved in preferences.
        restoreScrollPosition();
        boolean isPlaylistActive = false;
        // Without a playlist and service nothing plays here; autoPlayTrack is kept for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not active): a
                // service paused on this same playlist is left paused.
                if ((audioService.isStopped())
                        || (audioService.isPaused()) && (!isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play track, the method returns here unless pendingAutoPlay is set.
                if (!pendingAutoPlay) {
                    return;
                }
                isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || (audioService.isPaused()) && (!isPlaylistActive)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void showRefreshAction () {
        // Attaches a progress bar in place of the refresh icon.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
        }
        // Without an item to attach the progress to, remember to show it later.
        this.refreshPending = (this.refreshItem == null);
    }

    /**
     * Index 0, the top, is used when no position was saved.
     */
    private void restoreScrollPosition () {
        SharedPreferences scrollPrefs = getPreferences(MODE_PRIVATE);
        if (scrollPrefs != null) {
            int listIndex = scrollPrefs.getInt(LIST_INDEX, 0);
            if (layoutManager!=null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Also records the playlist's player state and current index, in the same preferences file.
     */
    private void saveScrollPosition () {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, which is saved as 0, the top.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) firstVisibleIndex = 0;
            SharedPreferences scrollPrefs = getPreferences(MODE_PRIVATE);
            if (scrollPrefs != null) {
                SharedPreferences.Editor ed = scrollPrefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void hideRefreshAction () {
        // Restores the refresh icon and clears any request waiting for the menu.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop nulls it. With the service playing
     * this list, the bar takes the duration as its maximum and the current position, the title is
     * asked of the service only when no title is set yet, and progressUpdater is scheduled while
     * playing. Otherwise every control is reset to the idle state with the no_track title.
     */
    private void refreshPlaybackUi () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int newMax = -1;
            int newPosition = -1;
            int duration = -1;
            // If we have an audio service and it is playing this playlist...
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(newMax = audioService.getDuration());
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        // Ask the service for the current title text.
                        setTitleText(audioService.getCurrentTitle());
                    }
                    newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        String timeString = TimeFormatter.format(newPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    } else {
                        // An unknown duration of -1 shows 0:00.
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post an update in a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service on this list but with no track shows zero progress while the bar
                    // stays enabled.
                    seekBar.setProgress(0);
                }
                // Always set the change listener.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // fromUser filters out the setProgress calls made by
                                // progressUpdater and the broadcasts, which would otherwise seek
                                // the player back to where it already is.
                                if (fromUser) {
                                    if (audioService != null) {
                                        // Only seek when the service is playing this playlist.
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        // The time text follows the drag even when the service
                                        // plays another list and no seek happens.
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                // Get the playing state and set the button accordingly.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showTimeHint();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void showTimeHint () {
        // Only acts once the time view has been looked up; stops any blinking and leaves the time
        // visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack (int index) {
        // The index is set on the list even when nothing can be played.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so an index outside its list gives no playback.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set the data source before playing
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Clears the service's preserve state before this new track starts.
            audioService.setPreserveState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes refreshPlaybackUi ask the service for the new title, because
            // its title check passes when the view is null.
            titleView = null;
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                // Bind the service, which will also do a refresh.
                bindRequested = true;
                // Binding with the play intent triggers onServiceConnected, which refreshes the
                // UI; bindRequested lets onStop unbind it.
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Brings the shown list's cache entries in line; the cache service is bound. Runs once each
     * time the cache service connects: at connection when the list is there, else when it arrives.
     */
    private void startCacheSync () {
        // A new task each time because an AsyncTask can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio599364.this;
        cacheTask.execute();
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to AudioBinder, so this connection only works with a service in
            // this process.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat" as the cache in use and hands the service this activity's
            // named cache file through mergeAndDelete.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio599364_cache.dat");
            // If the playlist has not arrived yet, PLAYLIST_LOADED or PLAYLIST_EXPANDED starts the
            // sync instead.
            if (playlist != null) startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is unwrapped to the service object itself, the same way the cache
            // connection does.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            // The first refresh once the service exists, replacing the idle state shown in
            // onStart.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        // Blink the current time while paused.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service holding no list, or an empty one, is given this screen's list without
                // starting playback.
                if (currentPlaylist == null || currentPlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPreserveState(false);
                } else {
                    // The screen adopts the service's object for the same playlist, so current
                    // index and player state changes by either side are seen by both.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setPreserveState(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A requested auto-play track wins over pendingAutoPlay; both are cleared after
                // one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // The modes may come from the service when preferences are unavailable, so the icons
            // are redrawn after connecting.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean isPlayingThisPlaylist () {
        // Gates every action that goes to the service and the play-state parts of the UI.
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds "listening to" text from an item. For title "Song", album "LP", artist "Band" and
     * track "3" the inner part is "Song (LP, Band, 3)"; without album it becomes "Song (Band, 3)".
     * A URL item gets its uri appended after a space. An item with no title uses its uri alone,
     * and a null item gives the format with an empty string.
     */
    private String buildNowPlayingText (AudioItem item) {
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                boolean hasAlbum = (item.album != null)
                        && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null)
                        && (item.artist.length() > 0);
                boolean hasTrackNumber = (item.trackNumber != null)
                        && (item.trackNumber.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasTrackNumber)) {
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) title += ", " + item.artist;
                        if (hasTrackNumber) title += ", " + item.trackNumber;
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasTrackNumber) title += ", " + item.trackNumber;
                    } else if (hasTrackNumber) {
                        title += item.trackNumber;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) title = item.uri;
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects its action in onContextItemSelected and its item id
        // carries the row position; the ringtone entry needs telephony as well as its flag.
        if (playlist !=null) {
            // The group ID is the first argument, the item ID (the track position)
            // the second, the order the third and the title the fourth.
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets the sound and share entries, under a general header.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Now add the elements that are external, but only if they are enabled.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item ID is the track index; the group tells the action.
        int trackIndex = item.getItemId();
        // The item id is the track index, and the group id selects the action. The group ids match
        // those added in onCreateTrackContextMenu.
        if (trackIndex == -1) {
            // An item id of -1 carries no track, so the superclass handles it.
            result = super.onContextItemSelected(item);
        } else {
            AudioItem playlistItem;
            Intent intent;
            switch (item.getGroupId()) {
                default:
                    result = super.onContextItemSelected(item);
                    break;
                // Setting pendingItem before showDialog lets onPrepareDialog start the lookup for
                // this row.
                case 6: // Track info
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            pendingItem = playlistItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                // Where writing system settings is not yet allowed, that permission is asked
                // first; onActivityResult then continues to the storage check.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4: // Share action
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                String text = buildNowPlayingText(playlistItem);
                                if (0 == text.length()) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                // Builds a play intent for this track and playlist, adds a PendingIntent that
                // reloads the saved playlist, and wraps the play intent in a PendingIntent handed
                // to the cache download to fire once the file is ready. Each PendingIntent gets
                // its own request id from IdGenerator so the two are not treated as one. Without a
                // bound cache service the same request is sent as a DOWNLOAD intent with the
                // AUTOPLAY extras.
                case 11: // Download and play
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            // Only remote items that aren't streams can be downloaded.
                            if ((playlistItem.isRemote()) && (!playlistItem.type.isLiveStream())) {
                                // Create an intent that will be fired after the download has completed.
                                final int requestId = IdGenerator.nextId();
                                String title = playlistItem.title;
                                Intent playIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYER_TYPE", 0);
                                if (playlist != null) playIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio599364_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TITLE", title);
                                }
                                final Intent loadPlaylistIntent = Audio599364_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                                int reqId = IdGenerator.nextId();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, reqId, loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                                playIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playPendingIntent != null) {
                                    // Submit the download request via the API.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", playlistItem.uri);
                                        serviceIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(serviceIntent);
                                    }
                                } else {
                                    String message = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            // Only remote items that aren't streams can be downloaded.
                            if ((playlistItem.isRemote()) && (!playlistItem.type.isLiveStream())) {
                                // If an audio cache service is available, download via the API.
                                // Otherwise, start the service with a download intent.
                                if (audioCacheService != null) {
                                    // A plain download with no play afterwards; remote files only,
                                    // never live streams.
                                    audioCacheService.requestDownload(playlistItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", playlistItem.uri);
                                    serviceIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service the delete is sent to the service
                                // as a DELETE intent instead.
                                audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", playlistItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    if (audioService != null) {
                        boolean playlistIsLoaded = false;
                        if (playlist != null) {
                            playlistIsLoaded = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
                        }
                        if (playlistIsLoaded) {
                            audioService.resumePosition = 0;
                            audioService.setPreserveState(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        boolean playlistIsLoaded = false;
                        if (playlist != null) {
                            playlistIsLoaded = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
                        }
                        if (playlistIsLoaded) {
                            audioService.resumePosition = 0;
                            audioService.setPreserveState(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Both groups start the chosen track through playTrack.
                case 14 : // Play
                case 15:
                    playTrack(trackIndex);
                    break;
                // For the current track of the playing list, playback seeks to 0 and the cached
                // progress resets; for any other track only the cached progress resets, which
                // needs the cache service. The rows are redrawn when either happened.
                case 18 : // Restart from the beginning
                    if (audioService != null) {
                        boolean shouldRefresh = false;
                        if (playlist != null) {
                            boolean playlistIsLoaded = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
                            if (playlistIsLoaded) {
                                audioService.resumePosition = 0;
                                audioService.setPreserveState(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                                }
                                shouldRefresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                                    shouldRefresh = true;
                                }
                            }
                            if (shouldRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        }
        return result;
    }

}
