/*
 * Each request is one intent, handled on the IntentService worker thread. Its extras name the
 * item, the asset folder and the ringtone type. The sound is streamed from its source straight
 * into a new media-store entry, and a local broadcast reports the outcome either way.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: adds a copy of its sound (an
 * asset of the playlist's folder, or the remote file) to the media store as that kind, in the
 * shared folder for that kind, and makes it the default for the type. Broadcasts RINGTONE_SET, or
 * ERROR with what failed.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action is this prefix plus a short name, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone; any type other than ALARM or
        // NOTIFICATION also lands in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // An asset is found in the playlist's folder, for example "music" and "a.mp3" give
        // "music/a.mp3"; any other track is fetched from its URL.
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        Intent result;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream()) {
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of these three kind flags is true, the one matching type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The copy goes into the shared folder for its kind: named by a relative path since
            // Android 10, by its file path before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the store refuses the entry; throwing here lets the catch
            // below report it like any other failure.
            if (sound == null) throw new IOException("The media store did not add " + name);
            // The copy runs 8192 bytes at a time until read returns -1; both streams close at the
            // end of their try blocks, out before in.
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Reached only once every byte is written, so any earlier failure leaves the current
            // default for this type unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE", e.toString());
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app process
        // hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
