/*
 * Launches the two screens, Audio599364 and Audio599368, through Host and checks what each shows
 * and does: toolbar title, track rows, idle player text, the options menu's refresh,
 * go-to-current, share and mode submenus, and the long-press context menu with its share. Most
 * checks read back an ACTION_SEND intent through sent, and shareText drives the context menu's
 * share item directly with a made-up menu item. The screen's list is read by reflection on its
 * playlist field, so tests can change tracks in place before sharing, and menu runs queued
 * main-looper work first so the toolbar menu exists when read.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The screens' frame: toolbar, list, idle controls, options menu and the track context menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleTracksAndIdleControls() {
        // Both screens must pass the same checks, each against its own title string and title
        // array.
        check(Host.launch(Audio599364.class), R.string.Audio599364_activity_title, R.array.Audio599364_track_titles);
        check(Host.launch(Audio599368.class), R.string.Audio599368_activity_title, R.array.Audio599368_track_titles);
    }

    /**
     * Expects the toolbar title to be the screen's title string, the adapter count to equal the
     * title array length with the first row showing the first title, and, with nothing playing,
     * the track label to read no_track and both times 0:00.
     */
    private static void check(AndromoActivity screen, int title, int tracks) {
        assertEquals(screen.getString(title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = screen.getResources().getStringArray(tracks);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], text(list.getChildAt(0), R.id.row_title));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() {
        Audio599368 screen = Host.launch(Audio599368.class);
        Menu menu = menu(screen);
        // Refresh swaps its item's action view for a ProgressBar; once Host.deliver lets the
        // pending work finish, the action view must be cleared back to null.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        Host.deliver();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // A list built at once has nothing to refresh.
        assertNull(menu(Host.launch(Audio599364.class)).findItem(R.id.refresh));
    }

    @Test
    public void goToCurrentTrackToasts() {
        for (AndromoActivity screen : new AndromoActivity[] {
                Host.launch(Audio599364.class), Host.launch(Audio599368.class)}) {
            // Nothing has played yet, so going to the current track can only show the
            // no_current_track toast.
            menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsWhatPlaysElseTheAppsText() {
        // Every data source is given a duration of 10000 ms and no preparation delay, so a clicked
        // track can be prepared within the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AndromoActivity[] screens = {Host.launch(Audio599364.class), Host.launch(Audio599368.class)};
        for (AndromoActivity screen : screens) {
            // Before any track plays, share sends listening_to filled with the app name.
            menu(screen).performIdentifierAction(R.id.share, 0);
            assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sent(screen));
        }
        for (AndromoActivity screen : screens) {
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Clicking row 1 and delivering pending work makes track 1 the playing one, so share
            // now names its title.
            list.getChildAt(1).performClick();
            Host.deliver();
            menu(screen).performIdentifierAction(R.id.share, 0);
            assertEquals(screen.getString(R.string.listening_to, playlist(screen).getItem(1).title), sent(screen));
            // The playing row is the marked one.
            assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_indicator).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_indicator).getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatSubmenusCheckTheStoredModes() {
        AndromoActivity first = Host.launch(Audio599364.class);
        // The modes are stored under the preferences file and keys the screens read;
        // invalidateOptionsMenu makes each screen, including the first one already running,
        // rebuild its menu from those values.
        first.getSharedPreferences("com.rennonor.lagubarat.terbaruoffline.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        for (AndromoActivity screen : new AndromoActivity[] {first, Host.launch(Audio599368.class)}) {
            screen.invalidateOptionsMenu();
            Menu menu = menu(screen);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        }
    }

    @Test
    public void longPressOpensTheTracksMenuWhoseShareSendsTheTrack() {
        for (AndromoActivity screen : new AndromoActivity[] {
                Host.launch(Audio599364.class), Host.launch(Audio599368.class)}) {
            RecyclerView list = screen.findViewById(R.id.recycler);
            // A long press on row 1 opens an AlertDialog titled with track 1's title; clicking its
            // share entry must send listening_to with that title.
            list.getChildAt(1).performLongClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(playlist(screen).getItem(1).title, shadowOf(dialog).getTitle());
            ListAdapter items = dialog.getListView().getAdapter();
            // Share is taken as the last entry, so the check holds however many items come before
            // it.
            int share = items.getCount() - 1;
            assertEquals(screen.getString(R.string.audio_context_menu_share), items.getItem(share).toString());
            shadowOf(dialog).clickOnItem(share);
            assertEquals(screen.getString(R.string.listening_to, playlist(screen).getItem(1).title), sent(screen));
        }
    }

    @Test
    public void sharedTrackTextNamesItsDetailsAndAddress() {
        // Audio599364 lists album, artist, track number; Audio599368 artist, album, year.
        AndromoActivity first = Host.launch(Audio599364.class);
        AndromoActivity second = Host.launch(Audio599368.class);
        for (AndromoActivity screen : new AndromoActivity[] {first, second}) {
            // Every field the shared text may use is set on track 0 of both screens, with a local
            // file name as the address.
            AudioItem item = playlist(screen).getItem(0);
            item.title = "T";
            item.artist = "A";
            item.album = "B";
            item.trackNumber = "3";
            item.year = "1999";
            item.uri = "song.mp3";
        }
        // Traced for the first screen: title T, then album B, artist A and track 3 in parentheses;
        // a local file name is never appended.
        assertEquals("T (B, A, 3)", shareText(first));
        assertEquals("T (A, B, 1999)", shareText(second));
        for (AndromoActivity screen : new AndromoActivity[] {first, second}) {
            // With the artist gone, the remaining details close up with no empty slot: T (B, 3)
            // and T (B, 1999).
            playlist(screen).getItem(0).artist = null;
        }
        assertEquals("T (B, 3)", shareText(first));
        assertEquals("T (B, 1999)", shareText(second));
        for (AndromoActivity screen : new AndromoActivity[] {first, second}) {
            // With no details left the parentheses vanish and an http address is appended after a
            // space; with an empty title only the address is sent.
            AudioItem item = playlist(screen).getItem(0);
            item.album = null;
            item.trackNumber = null;
            item.year = null;
            item.uri = "http://localhost/song.mp3";
            assertEquals("T http://localhost/song.mp3", shareText(screen));
            item.title = "";
            assertEquals("http://localhost/song.mp3", shareText(screen));
        }
    }

    /** The text that the track context menu's share sends for the first track. */
    private static String shareText(AndromoActivity screen) {
        // Id 0 picks track 0 and group 4 picks the share action, the same id and group scheme
        // SetRingtoneTest uses with groups 1 to 3.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        String text = sent(screen);
        // Formatting listening_to with an empty argument yields its fixed prefix, which is
        // stripped so callers compare only the part the screen filled in.
        String prefix = screen.getString(R.string.listening_to, "");
        assertTrue(text, text.startsWith(prefix));
        return text.substring(prefix.length());
    }

    /** The text of the ACTION_SEND that the screen started last. */
    private static String sent(AndromoActivity screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next started activity and none is read twice.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The options menu as the toolbar holds it, once the screen has drawn its frames. */
    private static Menu menu(AndromoActivity screen) {
        // Running 100 ms of queued main-looper work lets posted work such as menu inflation finish
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup, but within one list row rather than the whole screen.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Playlist playlist(AndromoActivity screen) {
        try {
            // A missing field surfaces as an AssertionError, so callers need not declare a checked
            // exception.
            Field field = screen.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
