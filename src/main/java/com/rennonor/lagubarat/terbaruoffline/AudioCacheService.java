/*
 * Keeps one in-memory audio cache map for the currently named cache and serves it to clients
 * through the AudioCacheApi methods, which are reached both by binding and by start intents. To do
 * its work it starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, then listens for their local broadcasts and re-sends the outcomes as AudioCache
 * broadcasts. A static registry of maps keyed by cache file name is how a map is handed to the
 * saver and picked back up after a load or merge. The savingFileName and loadingFileName fields
 * stop the same file from being saved or loaded twice at once, and pendingDownloads with
 * activeDownloads decides when the foreground download notification can go. Item status changes
 * update lastChangeTime, and a save runs only while that timestamp is newer than lastSaveTime.
 * onCreate has to run first, because it builds the default map and registers the receivers that
 * every later step relies on.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods at the end of the class act on whichever map cacheMap holds at the
 * time of the call, so a setCurrentCache call changes the cache that later item calls read and
 * write.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * A process-wide registry from cache file name to map, shared by every instance of the
     * service. It stays null until the first registerCacheMap call with a non-empty name.
     * ConcurrentHashMap does not accept null keys or values, so registerCacheMap filters those out
     * before it touches the map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map that item calls go to. It is set to null in onDestroy, which is why each API method
     * below checks for null first.
     */
    private AudioCacheMap cacheMap;
    /**
     * The name the current map is saved and registered under. It stays empty until setCurrentCache
     * names a cache, and while it is empty saveIfChanged has nothing to save under.
     */
    private String currentCacheName = "";
    /**
     * When non-empty, this names a cache file to load as soon as the running save ends. The saver
     * receiver starts that load and clears the field, and startLoader clears it when it starts the
     * same file directly.
     */
    private String queuedLoadName = "";
    /**
     * The number of downloads currently holding the foreground notification. Each
     * startForegroundNotification call adds one, and each finished, cancelled or failed download
     * that this service counted takes one away. The value is clamped at zero, and reaching zero
     * triggers a save and removes the notification.
     */
    private int activeDownloads;
    /**
     * The time of the last item status change or load. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * The time of the last SAVED broadcast that matched savingFileName.
     */
    private long lastSaveTime;
    /**
     * Ids of downloads this service started or saw begin. The set is created on first add and
     * reset to null when it empties, so isPending has to handle null.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The cache file name that has a saver running, or "" when none does. startSaver checks it so
     * the same file is not saved twice at once.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The cache file name that has a loader running, or "" when none does. Only loader results for
     * this name are reported as cancelled or failed.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An optional extra listener. statusListener forwards every status change to it when it is
     * non-null.
     */
    private StatusListener listener;


    /**
     * Each bind returns a new AudioBinder that wraps this service, so bound clients call the
     * AudioCacheApi methods on this instance directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up the shared objects first, then the default map, and registers the four result
     * receivers last. Results from the helper services only reach this class once those receivers
     * are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before anything else because download and deleteItem check
        // NetworkUtils.isConnected.
        NetworkUtils.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification must belong to a channel. The id "audio_cache"
            // must match the one used in getNotificationBuilder. Low importance with no lights,
            // vibration, badge or lock-screen display keeps download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map with capacity 1024 is created only when no usable map exists yet, meaning
        // null or the EMPTY sentinel. Until setCurrentCache names it, this map has no cache name.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        // Attaching the listener here makes every status change on the map stamp lastChangeTime
        // and send a STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so the same receiver is never
        // registered twice. The DEFAULT category is added to every filter so that intents carrying
        // that category still match.
        if (downloaderReceiver == null) {
            final IntentFilter dIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.DOWNLOADED");
            dIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.DOWNLOADING");
            dIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.PROGRESS");
            dIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.CANCELLED");
            dIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.ERROR");
            dIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, dIntentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter sIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast.SAVED");
            sIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast.CANCELLED");
            sIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast.ERROR");
            sIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, sIntentFilter);
            // Cleared together with registration so that startSaver's check against savingFileName
            // starts from an empty state.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter lIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.LOADED");
            lIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.CANCELLED");
            lIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.ERROR");
            lIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, lIntentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter uIntentFilter = new IntentFilter("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast.SAVED");
            uIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast.CANCELLED");
            uIntentFilter.addAction("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast.ERROR");
            uIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, uIntentFilter);
        }
    }

    /**
     * Unregisters all receivers before the map is dropped, so no late broadcast can reach a null
     * cacheMap. saveIfChanged must run before cacheMap is cleared, because it hands cacheMap to
     * startSaver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map may still be held in the static registry after this service is gone, so its
        // listeners are detached to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles commands sent with startService, choosing the branch by action string; the START and
     * SET_ITEM actions do nothing here. START_NOT_STICKY means the system will not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.START")) {
        }
        else if (action.equals("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache name. If both are
            // empty, startSaver ignores the empty name and nothing is saved.
            if ((name == null || name.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                name = currentCacheName;
            }
            // With ONLY_IF_CHANGED false the save always starts. With it true, the save starts
            // only if a status change happened after the last save. For example, a change at time
            // 2000 and a save at time 1500 means the save runs.
            if (!intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(name);
            }
        }
        else if (action.equals("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                name = currentCacheName;
            }
            // The same fallback applies here. startLoader skips the request if that file is
            // already loading.
            startLoader(name);
        }
        else if (action.equals("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DOWNLOAD")) {
            // Passes the DOWNLOAD intent's extras straight to download, with false as the default
            // for OVERWRITE and AUTOPLAY.
            download(intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI"),
                intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.rennonor.lagubarat.terbaruoffline.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Every map this service creates gets this fixed capacity.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one decrement in a result receiver, or the notification
     * will stay up or go away too early. Passing the same notification id each time means later
     * calls replace the notification instead of adding new ones.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Turns each removal result the map reports into either a DELETED broadcast carrying the url
     * and file path, or an ERROR broadcast whose message names the file that could not be deleted.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(final String url, final String filePath, final boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and any other
     * map replaces the entry. The registry is created on first use.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * no map is stored under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Stores a boolean under the key "notfound_" plus the file name in the private
     * "AudioCacheService" preferences. apply() writes it asynchronously. This class only ever sets
     * the flag to true, and mergeAndDelete then skips that file name.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag set by markNotFound. The result is false for a null or empty name and for any
     * name that was never marked.
     */
    private static boolean isNotFound(final Context context, final String filename) {
        boolean isNotFound = false;

        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                isNotFound = settings.getBoolean("notfound_" + filename, false);
            }
        }

        return isNotFound;
    }

    /**
     * Registers the map under the name before starting the saver, so the AudioCacheSaver service
     * can fetch it with getCacheMap. A second request for the name that is already saving is
     * dropped. savingFileName is cleared again when the saver's SAVED, CANCELLED or ERROR
     * broadcast arrives.
     */
    private void startSaver(final String name, final AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(name, map);
            intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", name);
            savingFileName = name;
            // Starting it as a foreground service lets the save start on Android O and later even
            // when the app is not in the foreground.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the named cache current. If no map is registered under that name, a new empty map is
     * created, registered and filled from disk by the loader, and its LOADED broadcast later calls
     * back in here with queued set to true. If a map is registered, it takes over the listeners
     * and, when queued is true, first merges in the entries of the map that was current before.
     */
    private void switchCache(final String name, final boolean queued) {
        AudioCacheMap map = getCacheMap(name);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(name, cacheMap);
            startLoader(name);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // The merge runs only for a different, non-null map, so a map is never merged into
            // itself.
            if (queued && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        currentCacheName = name;
    }

    /**
     * Stamping lastChangeTime on every status change is what makes hasUnsavedChanges true, and so
     * what causes the next saveIfChanged to write the cache.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles AudioCacheSaver results, but only for the file in savingFileName; results for any
     * other name are ignored. Each of the three outcomes clears savingFileName and then starts any
     * queued load. This is the point where a load that had to wait for a save is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or error,
                    // hasUnsavedChanges stays true.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(name);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentCacheName only when changes are newer than the last save.
     * startSaver drops the request if the name is empty or that file is already saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long lastSaveTime = System.currentTimeMillis();
            startSaver(currentCacheName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Handles AudioCacheLoader results. These come in two kinds: ordinary loads of the current
     * cache, and merge-and-delete loads that mergeAndDelete started for some other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    // For a merge request, the map loaded for the other file takes in the current
                    // map's entries and becomes the current map under currentCacheName. The other
                    // file is then deleted, flagged as not found and dropped from the registry, so
                    // its entries live on only in the current cache.
                    if (intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // A merge result for the current cache name, or one with no registered
                        // map, changes nothing and sends no broadcast.
                        if (name.length() > 0 && !name.equals(currentCacheName)) {
                            AudioCacheMap map = getCacheMap(name);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }

                                cacheMap = map;

                                // Registering the merged map under the current name makes the next
                                // save write the combined entries to the current cache file.
                                registerCacheMap(currentCacheName, cacheMap);

                                // The file with this name in the app's private files directory is
                                // deleted in the background. Its success is not checked here.
                                File f = getFileStreamPath(name);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(final boolean fileDeleted) {
                                        }
                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, name);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }

                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Marking a change here makes hasUnsavedChanges true, so the merged
                            // entries are saved on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else if (name.equals(currentCacheName)) {
                        switchCache(name, true);

                        if (name.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);

                        loadingFileName = "";
                    }
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A merge source that is missing is flagged so mergeAndDelete will not ask for it
                // again. A missing file on an ordinary load is reported as an error, but only if
                // it is the file being loaded.
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                }
                else {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
                // Errors from merge requests are dropped without any broadcast. Only an error on
                // the file in loadingFileName is reported.
                if (!intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sends the AudioCache DELETED broadcast with the source id in FROM_URI and the deleted file
     * in TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Puts the item id in the FILE extra and a readable message in ERROR_MESSAGE, using the same
     * ERROR action as broadcastError.
     */
    final void broadcastErrorMessage(String id, String message) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILE", id);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message. Receivers therefore cannot
     * tell which item or file failed.
     */
    final void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Saves the current map under the given name, which can differ from currentCacheName when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Called by setCurrentCache just before switching away, so the old cache is registered and
     * written under its own name before cacheMap is replaced.
     */
    private void saveCurrent() {
        registerCacheMap(currentCacheName, cacheMap);
        saveCache(currentCacheName);
    }

    /**
     * Strictly greater means equal timestamps count as saved. Both fields start at 0, so a freshly
     * created service reports nothing to save until a status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts the loader for a non-empty file name unless that file is already loading. It also
     * clears queuedLoadName when it names the same file, so the saver receiver will not start this
     * load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /** Returns the part of the path after the last '/' (or '\' if there is no '/'). */
    static String getFilename(String path) {
        if (path == null) {
            return "";
        }
        // A backslash is looked for only when the path has no forward slash. For example,
        // "a/b\c.mp3" yields "b\c.mp3", "x\y.mp3" yields "y.mp3", and a path with neither
        // separator is returned unchanged.
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = path.lastIndexOf('\\');
        }
        if (lastIndex >= 0) {
            path = path.substring(lastIndex + 1);
        }
        return path;
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the name of the cache it was started
     * for. A broadcast is applied to the current map when that name is the current cache, or when
     * the current map already holds the id; anything else is skipped apart from the updater
     * hand-off below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUDIO_CACHE_FILENAME");
            // This stays false when the download was started under a different cache name, such as
            // before a setCurrentCache switch.
            final boolean onCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentCacheName);

            if ("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI");
                if (id != null && id.length() > 0 && (onCurrentCache || cacheMap.hasItem(id))) {
                        final String fromPath = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH");

                        cacheMap.setItemStatus(id, CacheStatus.DOWNLOADING);

                        // Marking the id as pending lets this service recognise and count its
                        // completion even after the current cache changes.
                        addPending(id);

                        broadcastDownloading(id, fromPath);
                    }
            }

            if ("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (onCurrentCache || cacheMap.hasItem(id)) {
                        final String fromPath = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH");

                        cacheMap.setItemFlag(id, true);
                        cacheMap.setItemStatus(id, CacheStatus.DOWNLOADED);

                        // Autoplay is triggered only after the item is marked DOWNLOADED. A
                        // CanceledException means the PendingIntent's target no longer accepts it,
                        // and playback is simply skipped.
                        if (intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // This has to be worked out before the id is removed from
                        // pendingDownloads, because isPending would return false afterwards.
                        boolean stopForeground = onCurrentCache || isPending(id);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(id, fromPath);

                        // When the count reaches zero, changes are saved first and then
                        // stopForeground(true) takes the progress notification down with the
                        // foreground state.
                        if (stopForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are written into that file by the updater.
                    if (!onCurrentCache) {
                        final String toPath = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH");

                        // With any of the cache name, id or target path missing, the updater has
                        // nothing it can write, so the hand-off is skipped.
                        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || id == null || id.isEmpty() || toPath == null || toPath.isEmpty()) {
                            return;
                        }

                        Intent updateIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, and then the cache name, KEY and PATH that the updater
                            // reads are added on top.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.KEY", id);
                        updateIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }

                return;
            }

            // Updates the shared foreground notification, using the same id so the existing
            // notification is replaced. Both byte counts default to 0 when missing. For example,
            // 5,000,000 of 10,000,000 bytes shows a half-full bar labelled with the target file's
            // name. The casts keep only the low 32 bits of each count.
            if ("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI");
                if (id != null && id.length() > 0 && (onCurrentCache || cacheMap.hasItem(id))) {
                        final long progress = intent.getLongExtra("com.rennonor.lagubarat.terbaruoffline.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.rennonor.lagubarat.terbaruoffline.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH");

                        String toFilename = "";
                        if (path != null) {
                            toFilename = getFilename(path);
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int)totalBytes, (int)progress, false)
                            .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                return;
            }

            // The item is marked CANCELLED either way. The foreground count is reduced only for
            // downloads this service counted, meaning those on the current cache or still pending.
            if ("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI");
                if (id != null && id.length() > 0 && (onCurrentCache || cacheMap.hasItem(id))) {
                    cacheMap.setItemStatus(id, CacheStatus.CANCELLED);

                    if (onCurrentCache || isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // A non-empty message from the downloader is passed on with the item id. Otherwise the
            // generic error with no id is sent.
            if ("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI");
                if (id != null && id.length() > 0 && (onCurrentCache || cacheMap.hasItem(id))) {
                    final String message = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE");

                    cacheMap.setItemStatus(id, CacheStatus.ERROR);

                    if (message != null && message.length() > 0) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE", message);
                        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILE", id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    else{
                        broadcastError();
                    }

                    // The same release logic as for cancellation: the id leaves the pending set,
                    // and the notification goes once the count falls to zero.
                    if (onCurrentCache || isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Being a set, it keeps a single entry when the same id is added both by download and by the
     * DOWNLOADING broadcast.
     */
    private void addPending(final String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns false for a null id and whenever there is no pending set.
     */
    final boolean isPending(final String id) {
        return pendingDownloads != null && id != null && pendingDownloads.contains(id);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were written into another cache file.
     * It never touches cacheMap and only releases ids that are still pending, so a download
     * counted once is released once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.KEY");
                if (id != null && id.length() > 0) {
                    final String fromPath = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.PATH");

                    if (intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (final PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // As with DOWNLOADED, this is checked before the id is removed from the
                    // pending set.
                    boolean stopForeground = isPending(id);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(id, fromPath);

                    if (stopForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.KEY");
                if (id != null && id.length() > 0 && isPending(id)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.KEY");
                if (id != null && id.length() > 0 && isPending(id)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only items in QUEUED or DOWNLOADING status are cancelled. The CANCEL request goes to
     * FileDownloader tagged with the current cache name, and the result comes back as a CANCELLED
     * broadcast handled by FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(final String id)
    {
        if (cacheMap != null && id != null && id.length() > 0) {
            CacheStatus status = cacheMap.getStatus(id);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("com.rennonor.lagubarat.terbaruoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", id);
                intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Sends the status as its enum constant name, for example "DOWNLOADING", along with the item
     * key in FILE.
     */
    void broadcastStatusChanged(final String key, final CacheStatus status) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.STATUS", status.name());
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Built once and reused, so setContentText on it carries over into later builds. That is why
     * download resets the text to "" before each new foreground start. The channel id matches the
     * one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true in three cases: the id is already pending, a cached copy exists on disk, or a
     * new download was started. It returns false when there is no map, the id is empty, or the
     * item is not usable from cache while the network is down.
     */
    @Override
    public final boolean download(final String id, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        boolean result = false;

        if (isPending(id)) {
            result = true;
        }
        else
        {
            if (cacheMap != null && id != null && id.length() > 0) {
                // overwrite only decides whether this cache check is skipped. The downloader
                // itself is always sent OVERWRITE set to false.
                if (!overwrite && cacheMap.isCached(id)) {
                    String dataPath = cacheMap.getItemPath(id);
                    // A cached entry counts only if its file still exists. In that case the item
                    // goes back to READY and autoplay fires at once, with no download.
                    if (new File(dataPath).exists()) {
                        cacheMap.setItemStatus(id, CacheStatus.READY);
                        broadcastAlreadyInCache(id, dataPath);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (final PendingIntent.CanceledException ignored) {
                            }
                        }
                        result = true;
                    }
                }

                if (!result && NetworkUtils.isConnected()) {
                    // The cache directory is created and a temp path is stored on the item before
                    // the downloader starts, so the item already has both when the first
                    // DOWNLOADING broadcast arrives.
                    cacheMap.setItemStatus(id, CacheStatus.QUEUED);

                    new File(cacheMap.getDirectory()).mkdirs();
                    String tempPath = cacheMap.createTempPath(id);
                    cacheMap.setTempPath(id, tempPath);

                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FROM_URI", id);
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TO_PATH", cacheMap.getItemPath(id));
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.OVERWRITE", false);

                    // Responses of type text/html are listed as unacceptable, and the Accept
                    // header asks for audio only.
                    final ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                    rejectedMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.rennonor.lagubarat.terbaruoffline.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);

                    // The foreground notification and its count come before startService and
                    // addPending. Every started download is therefore counted before any of its
                    // result broadcasts can take the count down again.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);

                    addPending(id);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean requestDownload(final String id)
    {
        return download(id, false, false, null);
    }

    /**
     * Deletion is attempted only while the network is connected and only for cached items. It
     * returns true for any cached item, before the background delete has finished; the actual
     * outcome arrives later as a DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteItem(final String id)
    {
        boolean result = false;

        if (cacheMap != null && id != null && id.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cacheMap.isCached(id)) {
                    final String path = cacheMap.getItemPath(id);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // On success the item stays in the map with its flag cleared and
                            // status READY. On failure it is left unchanged and the error names
                            // the file.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(final boolean fileDeleted) {
                                    if (fileDeleted) {
                                        cacheMap.setItemFlag(id, false);
                                        cacheMap.setItemStatus(id, CacheStatus.READY);
                                        broadcastDeleted(id, path);
                                    }
                                    else {
                                        broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // If the file is already gone, the item is reset directly without any
                            // broadcast.
                            cacheMap.setItemFlag(id, false);
                            cacheMap.setItemStatus(id, CacheStatus.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    //region AudioCacheApi
    @Override
    public final void setCurrentCache(final String name)
    {
        if (name.length() > 0) {
            if (cacheMap == null) {
                switchCache(name, false);
            }
            else if (!name.equals(currentCacheName)) {
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    switchCache(name, true);
                }
                else {
                    saveCurrent();
                    switchCache(name, false);
                }
            }
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        // Returns "" when there is no map, as happens after onDestroy.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public final void mergeAndDelete(final String filename)
    {
        // Skips files already flagged as not found and the current cache itself. The merge is
        // completed by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentCacheName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", filename);
            intent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(final String id)
    {
        // With no map, an empty CacheItem is returned instead of null.
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(id);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * This and the methods below pass straight through to the current map. When there is no map,
     * the queries return false or "" and the setters do nothing.
     */
    @Override
    public final boolean hasItem(final String id)
    {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasItem(id);
        }

        return result;
    }

    @Override
    public final boolean isCached(final String id)
    {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(id);
        }

        return result;
    }

    @Override
    public final void setItemFlag(final String id, final boolean flag)
    {
        if (cacheMap != null) {
            cacheMap.setItemFlag(id, flag);
        }
    }

    @Override
    public final String getItemPath(final String id)
    {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getItemPath(id);
        }

        return path;
    }

    @Override
    public final void setItemStatus(final String id, final CacheStatus status)
    {
        if (cacheMap != null) {
            cacheMap.setItemStatus(id, status);
        }
    }

    @Override
    public final void updateItem(final String id, final int flags, final CacheStatus status)
    {
        if (cacheMap != null) {
            cacheMap.updateItem(id, flags, status);
        }
    }

    /**
     * Passes the progress value on through the map's setProgress method.
     */
    @Override
    public final void setItemProgress(final String id, final int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(id, progress);
        }
    }

    @Override
    public final String getItemTempPath(final String id)
    {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getItemTempPath(id);
        }

        return path;
    }
    //endregion
}
