/*
 * Playback service that holds one Playlist and at most one MediaPlayer. Commands arrive as action
 * intents in onStartCommand and as direct calls through the binder. Every state change goes
 * through setState, which mirrors the state into the playlist, broadcasts it and adds or drops the
 * foreground notification. play releases the old player, picks an asset, a cached file or the
 * network as the source, and prepares asynchronously. onPrepared starts the track and onCompletion
 * moves through the list. A static instance lets playlist workers on other threads hand lists in
 * through posts to the main looper.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset in the playlist's folder, the
 * cached file of a downloaded track, or a remote file or live stream. The screens bind it, start
 * it with the action intents, and follow it through its local broadcasts. While it plays, a
 * notification opens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens parse the STATE extra of STATE_CHANGED with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action strings are this prefix plus PLAY, PAUSE, STOP, NEXT or PREV, as built by the
     * get*Action methods.
     */
    private static final String ACTION = "com.rennonor.lagubarat.terbaruoffline.audio.action.";
    private static final String EXTRA = "com.rennonor.lagubarat.terbaruoffline.extra.";
    /**
     * Broadcast actions are this prefix plus TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * STATE_CHANGED, POSITION_CHANGED or ERROR.
     */
    private static final String BROADCAST = "com.rennonor.lagubarat.terbaruoffline.broadcast.";
    /**
     * The channel is created in onCreate on Android O and later, where a notification must name a
     * channel.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id every time, so each startForeground replaces the one playback notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. Used on the main thread. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; read once, then back to 0. */
    public int resumePosition;

    private Playlist playlist;
    /**
     * Null when stopped. A new player is made for each track in play and released in
     * releasePlayer.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String currentTitle = "";
    /**
     * Set only in play, and only when the track is neither an asset nor a cached file.
     */
    private boolean streaming;
    /** If set, a stop keeps the position in resumePosition, so the next play resumes there. */
    private boolean preserveState;
    /** The list that a play intent is waiting for, and the track it then plays. */
    private String pendingPlaylistId;
    /**
     * Index to play once the awaited list arrives in onPlaylistLoaded.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points here, so a later instance keeps its own
        // reference.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients get this service object itself; binding alone starts no playback.
        return new AudioBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Releasing before leaving the foreground means no sound goes on after the service ends.
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX plays the first track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load path needs both the id and the load intent, and a held list with a
            // different id. Otherwise the held list is used as it is.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here (a finished download's play intent): load it first, and
                // play once its manager hands it to onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // Sending starts the load elsewhere; onPlaylistLoaded later matches the list
                    // by its id.
                    loadIntent.send();
                }
                catch (final PendingIntent.CanceledException e) {
                    // A cancelled intent clears the wait, so a later list with that id is not
                    // played.
                    pendingPlaylistId = null;
                }
            }
            else if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                // Resumes the paused player only when the requested index holds the same track. A
                // different index starts that track anew.
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                // play returns at once when no list is held or the index is out of range.
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; in any other state the command does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            // stop also calls stopSelf, ending the started service.
            stop();
        }
        else if (getNextAction().equals(action)) {
            // Only when advance returns true is the track at the playlist's current index played;
            // otherwise nothing changes.
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    /** Called by a playlist manager's worker with each list it loads. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so the service's fields are touched only on the main thread.
        // instance is read inside the post, when the service may already be gone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the list a play intent is waiting for is taken; any other load is ignored.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared first, so the same list loaded again does not start playback twice.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Called by a playlist manager's worker when it replaces a list: a stopped service drops it. */
    static void releasePlaylist(final Playlist released) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Compared by reference, so only the exact object being replaced is dropped. A
                // playing, paused or preparing service keeps it.
                if (service != null && service.playlist == released && service.isStopped()) {
                    service.playlist = null;
                }
            }
        });
    }

    private void play(final int index) {
        // With no list or an out-of-range index, the current playback is left untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is made, so two tracks never sound
        // together.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // A null or empty title falls back to the uri, for example "a.mp3".
        currentTitle = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only non-asset tracks are looked up in the cache.
            String cachedPath = currentItem.isAsset() ? null : getCachedPath(currentItem.uri);
            streaming = false;
            if (currentItem.isAsset()) {
                // For example folder "audio" and uri "a.mp3" give the asset "audio/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            }
            else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Both broadcasts go out before preparing, so screens show the new title while it
            // loads.
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", currentTitle));
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (final IOException e) {
            // A failed openFd or setDataSource goes to fail, which stops the service and reports
            // the error.
            fail();
        }
    }

    /** The downloaded file of a track in the screens' cache ("audio_cache.dat"), or null. */
    private static String getCachedPath(final String uri) {
        // Only the map registered under this name is consulted; with none registered, a remote
        // track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getItemPath(uri) : null;
        // A pinned entry whose file is missing also gives null, so playback falls back to the uri.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // A saved position is applied once, for example 30000 seeks to 0:30. It is then cleared,
        // so the next track starts at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the list moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then sends ERROR; its message is what the screens show as the title. */
    private void fail() {
        // The message uses the failing track's title. ERROR is sent after stop has broadcast
        // Stopped.
        String message = getString(R.string.unable_to_play_track, currentTitle);
        stop();
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        // Only a prepared player has a position. For example, stopping at 42000 ms with
        // preserveState set makes the next prepared track start at 0:42.
        if (preserveState && isPrepared()) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state only; bound clients keep the service alive until they
        // unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so code holding only the list can read the player's
            // state.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
        // Foreground only while Playing. stopForeground(true) also removes the notification when
        // preparing, pausing or stopping.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        // Opens the owning screen by class name. NEW_TASK is needed to start an activity from a
        // service context.
        Intent open = new Intent().setClassName(this, playlist.ownerName)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0, and FLAG_IMMUTABLE keeps other apps from changing it.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentTitle)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private static Intent broadcast(final String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private boolean isPrepared() {
        // Preparing does not count as prepared, so position and duration stay -1 while a track
        // loads.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from the network (not an asset or a cached file). */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The position in ms, or -1 before the track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when not known (before preparing, or a live stream). */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Sent only when the seek was applied, carrying the requested position.
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no list the mode is not kept, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Affects only later stops: while set, stop records the position in resumePosition.
     */
    public void setPreserveState(final boolean preserve) {
        preserveState = preserve;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }
}
