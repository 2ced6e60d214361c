/*
 * Drives the track context menu's sound items on both screens and checks where each copy ends up.
 * select hands onContextItemSelected a menu item whose group picks the sound type and whose id
 * picks the track, then lets Host deliver the resulting work; results collects every RINGTONE_SET
 * or ERROR broadcast sent through LocalBroadcastManager. assertCopyIsDefault then looks up the
 * system default for that type and checks the media store row and bytes behind it, using TYPES,
 * FOLDERS and FLAGS indexed by the same group number. The tests cover asset and remote tracks,
 * refusals shown as toasts, asking for write settings before storage, and a failed copy.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The context menu's ringtone, notification sound and alarm sound items. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's broadcast actions; RINGTONE_SET or ERROR is appended to it.
     */
    private static final String SERVICE = "com.rennonor.lagubarat.terbaruoffline.SetRingtoneService.";
    /**
     * Extra on an ERROR broadcast holding its message; it also serves as the failure text when a
     * result is not RINGTONE_SET.
     */
    private static final String ERROR_MESSAGE = "com.rennonor.lagubarat.terbaruoffline.extra.ERROR_MESSAGE";
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio599364.class, Audio599368.class);
    /** By context menu group: 1 ringtone, 2 notification sound, 3 alarm sound. */
    private static final int[] TYPES = { 0, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    /**
     * Indexed by group like TYPES, entry 0 unused: the folder the copy's relative path must start
     * with.
     */
    private static final String[] FOLDERS = { null, Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    /**
     * Indexed by group, entry 0 unused: the media store column that must read 1 on the copy.
     */
    private static final String[] FLAGS = { null, MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver takes, oldest first, so the newest result is always the last
     * element.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts with external storage reported as mounted and a fresh receiver
        // registered for both actions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachItemMakesTheAssetTracksCopyTheDefaultForItsType() throws Exception {
        // Storage permission is granted up front, so no permission request comes between the menu
        // action and its result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = Host.launch(type);
            AudioItem track = playlist(screen).getItem(0);
            // Groups 1 to 3 on track 0 in turn; each must make a copy of the asset's bytes, named
            // as the track's uri, the default for that type.
            for (int group = 1; group <= 3; group++) {
                select(screen, group, 0);
                assertCopyIsDefault(group, track.uri, asset(track.uri));
            }
        }
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefusedWithAToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = Host.launch(type);
            AudioItem track = playlist(screen).getItem(0);
            // A live stream is refused for the alarm item with a toast naming alarm_sound.
            track.type = AudioItem.TrackType.LIVE_STREAM;
            select(screen, 3, 0);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            track.type = AudioItem.TrackType.FILE;
            // With phone type NONE the ringtone item must be refused with the
            // unable_to_set_ringtone_on_wifi toast.
            TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            select(screen, 1, 0);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        }
        // Neither refusal may broadcast or set a default.
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Write settings are asked for first, then storage: denied sets nothing, granted sets the sound. */
    @Test
    public void storageDeniedSetsNothingAndGrantedSetsTheSound() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (Class<? extends Activity> type : SCREENS) {
            results.clear();
            // The notification default is cleared on each pass, so the null check below reflects
            // only this pass.
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, null);
            Activity screen = Host.launch(type);
            // With write settings access errored, choosing the notification item shows a dialog
            // whose positive button must start ACTION_MANAGE_WRITE_SETTINGS for a result.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ERRORED);
            select(screen, 2, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // Access is allowed before the result comes back, so the screen goes on to request
            // storage, which is then denied and must leave the default unset.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            answerStorageRequest(screen, PackageManager.PERMISSION_DENIED);
            assertTrue(results.isEmpty());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

            // On a fresh launch, with write settings still allowed, the menu item leads straight
            // to the storage request; granting it must set the copy as the default.
            screen = Host.launch(type);
            select(screen, 2, 0);
            answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
            String uri = playlist(screen).getItem(0).uri;
            assertCopyIsDefault(2, uri, asset(uri));
        }
    }

    @Test
    public void remoteTrackIsCopiedOverHttpAndAFailedCopyBroadcastsError() throws Exception {
        byte[] sound = "remote sound".getBytes("UTF-8");
        // Port 0 lets the system pick a free port; the handler sends the fixed bytes with their
        // exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/remote_song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = Host.launch(Audio599368.class);
        AudioItem track = playlist(screen).getItem(2);
        // Track 2 is pointed at the local server; the copy must be named after the last path
        // segment, remote_song.mp3.
        track.uri = "http://localhost:" + server.getAddress().getPort() + "/remote_song.mp3";
        try {
            select(screen, 3, 2);
        } finally {
            // The server stops even if select throws, and since it is already gone when the next
            // select runs, that request cannot be answered.
            server.stop(0);
        }
        assertCopyIsDefault(3, "remote_song.mp3", sound);

        // With no server, the notification item on the same track must fail: the last broadcast is
        // ERROR with a message, and the notification default stays unset.
        select(screen, 2, 2);
        Intent error = results.get(results.size() - 1);
        assertEquals(SERVICE + "ERROR", error.getAction());
        assertNotNull(error.getStringExtra(ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** The default for the type is the copy: a media store row of its kind in that kind's folder. */
    private void assertCopyIsDefault(int group, String fileName, byte[] content) throws Exception {
        // Only the newest broadcast is checked; if it is an error, its message becomes the
        // assertion's failure text.
        Intent result = results.get(results.size() - 1);
        assertEquals(result.getStringExtra(ERROR_MESSAGE), SERVICE + "RINGTONE_SET", result.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group]);
        // The single row behind the default URI must carry the expected display name, a relative
        // path under the type's folder and the type flag set to 1; the stored bytes must then
        // equal the expected content.
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(fileName, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(FOLDERS[group]));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(FLAGS[group])));
        }
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    private void answerStorageRequest(Activity screen, int answer) {
        // The last request must be for storage alone; the answer goes back under the request's own
        // code, and delivering pending work lets a granted copy finish before the checks.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { answer });
        Host.deliver();
    }

    private static void select(Activity screen, int group, int track) {
        // The item id is the track index and the group the sound type, 1 to 3 as in TYPES.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.deliver();
    }

    private static Playlist playlist(Activity screen) throws Exception {
        // Same reflective read of the playlist field as in ScreenTest, here letting the checked
        // exception reach the test.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    private byte[] asset(String uri) throws Exception {
        // For asset tracks the uri is a name under the assets' audio folder, so the expected
        // content is that asset's bytes.
        try (InputStream in = app.getAssets().open("audio/" + uri)) {
            return in.readAllBytes();
        }
    }
}
