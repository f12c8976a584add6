/*
 * Drives playback end to end under Robolectric. setUp fills the MediaLibrary provider with three
 * songs, keeps the newest ShadowMediaPlayer in player, grants read permission and builds Playlist.
 * Taps and button presses only queue a service start; serve() delivers that intent to one
 * MediaPlayerService and drains the main looper, so every app action meant for the service must be
 * followed by serve() before checking. The helpers read back screen text and which library path
 * the player was given last.
 */
package th1402.music.kyousuke.musicplayerapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import media.MediaLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    // A one-pixel PNG, the album art of the first song
    private static final String COVER = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private Application app;
    private Playlist playlist;
    private ServiceController<MediaPlayerService> service;
    /**
     * Rises on each delivery, so every startCommand gets a new start id, as each startService does
     * on a device.
     */
    private int startId;
    /**
     * Replaced whenever a MediaPlayer is created, so the checks always look at the player made for
     * the latest song.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        app = RuntimeEnvironment.getApplication();
        // The art goes into a real temporary file because song A's album row stores a file path;
        // the first test waits for the cover image to load from it.
        File cover = File.createTempFile("cover", ".png");
        cover.deleteOnExit();
        Files.write(cover.toPath(), Base64.getDecoder().decode(COVER));
        MediaLibrary.add(app.getContentResolver(), "/music/a.mp3|A|Ann|Alpha|1|65000|" + cover.getPath());
        // Albums 2 and 3 store the text null as their art path, so only song A has a cover.
        MediaLibrary.add(app.getContentResolver(), "/music/b.mp3|B|Bob|Beta|2|60000|null");
        MediaLibrary.add(app.getContentResolver(), "/music/c.flac|C|Cid|Gamma|3|90000|null");
        // Every source reports 65000 ms and no preparation delay, so B and C also last 1:05 to the
        // player, whatever the library says.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // throws as a device does
        });
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Permission is granted before Playlist is built, because Playlist loads its list at setup
        // only when the permission is held.
        playlist = Robolectric.buildActivity(Playlist.class).setup().get();
    }

    /** Runs the service with the intent that the app started last, as the device does. */
    private MediaPlayerService serve() {
        // getNextStartedService removes the intent from the queue, so each serve() delivers the
        // next pending start.
        Intent intent = shadowOf(app).getNextStartedService();
        // The controller is created once and reused, so later starts reach the same running
        // service instance.
        if (service == null) service = Robolectric.buildService(MediaPlayerService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        idle();
        return service.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int position) {
        ListView list = playlist.findViewById(R.id.lstViewPlaylist);
        // Builds a fresh row and passes position as the id, which matches
        // Playlist_Adapter.getItemId, to fire the list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private MediaPlayerService tap(int position) {
        click(position);
        return serve();
    }

    /** Clicks a button and runs the service; answers the small player's song and the file playing. */
    private String press(Activity activity, int button) {
        activity.findViewById(button).performClick();
        serve();
        // For example, pressing Next while A plays gives "B /music/b.mp3".
        return text(playlist, R.id.txtViewSongNameSmallPlayer) + " " + file();
    }

    /** The library's file that the service's player was given last. */
    private String file() {
        // Compares DataSource values because the shadow keeps the source in that form, not as a
        // path string. A source not in this list gives null.
        for (String path : new String[]{"/music/a.mp3", "/music/b.mp3", "/music/c.flac"}) {
            if (DataSource.toDataSource(path).equals(player.getDataSource())) return path;
        }
        return null;
    }

    private static String text(Object screen, int id) {
        // Accepts an activity or an inflated view, such as the notification's content view.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Pauses, then resumes with an activity's buttons: the player follows and Play and Pause swap. */
    private void pauseAndResume(Activity activity) {
        View play = activity.findViewById(R.id.btnPlay);
        press(activity, R.id.btnPause);
        // State and visibility go into one string, so a failure shows both.
        assertEquals(State.PAUSED + " " + View.VISIBLE, player.getState() + " " + play.getVisibility());
        press(activity, R.id.btnPlay);
        assertEquals(State.STARTED + " " + View.INVISIBLE, player.getState() + " " + play.getVisibility());
    }

    private MainActivity openFullPlayer() {
        playlist.findViewById(R.id.smallPlayer).performClick();
        // The captured intent is used to build MainActivity, so the full player gets exactly the
        // extras the small player sent.
        Intent open = shadowOf(playlist).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, open).setup().get();
    }

    @Test
    public void tappedSongPlaysShowsNotificationAndIsRemembered() throws Exception {
        View play = playlist.findViewById(R.id.btnPlay);
        assertEquals(View.VISIBLE, play.getVisibility()); // nothing plays yet
        click(0);
        assertEquals(View.INVISIBLE, play.getVisibility());
        // peek leaves the intent queued for the serve() below.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals("default", started.getStringExtra("action"));
        assertEquals("A", ((Song) started.getSerializableExtra("song")).getSongName());
        assertEquals(3, started.getCharSequenceArrayListExtra("list").size());

        MediaPlayerService running = serve();
        assertEquals("/music/a.mp3", file());
        assertEquals(State.STARTED, player.getState());
        // The notification's RemoteViews are inflated so the test can read the text it shows.
        View notification = shadowOf(running).getLastForegroundNotification().contentView.apply(app, null);
        assertEquals("A Ann", text(notification, R.id.txtViewSongNameNoti) + " " + text(notification, R.id.txtViewArtistNameNoti));
        SharedPreferences last = app.getSharedPreferences("LastPlay", Context.MODE_PRIVATE);
        // Keys baihat and casi hold the song name and artist; PlaylistTest reads them back into
        // the small player.
        assertEquals("A Ann /music/a.mp3 Alpha 1 65000", last.getString("baihat", null) + " " + last.getString("casi", null) + " "
                + last.getString("link", null) + " " + last.getString("album", null) + " "
                + last.getLong("albumID", 0) + " " + last.getLong("duration", 0));
        assertEquals("A", text(playlist, R.id.txtViewSongNameSmallPlayer));

        ImageView cover = playlist.findViewById(R.id.imageView);
        // The cover appears later, not at once, so this polls up to 100 times at 100 ms (about 10
        // s), idling the looper each time.
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(cover.getDrawable());
    }

    @Test
    public void smallPlayerMovesAlongTheListAndPausesAndResumes() {
        tap(0);
        // Back on the first song stays on A, and below Next on the last song stays on C: the list
        // does not wrap.
        assertEquals("A /music/a.mp3", press(playlist, R.id.btnBack));
        assertEquals("B /music/b.mp3", press(playlist, R.id.btnNext));
        assertEquals("C /music/c.flac", press(playlist, R.id.btnNext));
        assertEquals("C /music/c.flac", press(playlist, R.id.btnNext));
        assertEquals("B /music/b.mp3", press(playlist, R.id.btnBack));
        pauseAndResume(playlist);
        press(playlist, R.id.btnPause);
        // A tapped song must start playing even while the player is paused.
        tap(2); // a new song while paused
        assertEquals("/music/c.flac " + State.STARTED, file() + " " + player.getState());
    }

    @Test
    public void fullPlayerShowsTheSongItsTimeAndControlsPlayback() throws Exception {
        tap(0);
        MainActivity main = openFullPlayer();
        assertEquals("A Alpha Ann", text(main, R.id.txtViewSongNameMainPlayer) + " "
                + text(main, R.id.txtViewAlbumNameMainPlayer) + " " + text(main, R.id.txtViewArtistNameMainPlayer));
        serve();
        // 65000 ms from the media info provider shows as 1:05.
        assertEquals("1:05", text(main, R.id.totalTime));
        SeekBar timeBar = main.findViewById(R.id.timeBar);
        // Waits up to 5 s for the timer's first tick, which must read 00:01 with progress 1.
        for (int i = 0; i < 50 && timeBar.getProgress() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("00:01 1", text(main, R.id.timeOfSong) + " " + timeBar.getProgress());

        assertEquals("B /music/b.mp3", press(main, R.id.btnNext));
        assertEquals("B", text(main, R.id.txtViewSongNameMainPlayer));
        assertEquals("A /music/a.mp3", press(main, R.id.btnPrev));
        assertEquals("A", text(main, R.id.txtViewSongNameMainPlayer));
        pauseAndResume(main);
        press(main, R.id.btnPause);
        // join returns once the timer thread ends, or after 3 s.
        main.thread.join(3000); // the timer stops while paused
        press(main, R.id.btnPlay);
        assertTrue(main.thread.isAlive()); // and counts again
        press(main, R.id.btnPause); // ends the full player's timer thread
    }

    @Test
    public void backKeyAndMenuReturnTheCurrentSongToTheList() {
        tap(0);
        MainActivity main = openFullPlayer();
        serve();
        press(main, R.id.btnNext);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // 23 is the result code the full player returns together with the current song.
        assertEquals(23, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        assertEquals("B", ((Song) result.getSerializableExtra("songCurrent")).getSongName());
        // The test passes the result to Playlist itself, using the launch intent, and the small
        // player then shows the returned song.
        shadowOf(playlist).receiveResult(main.getIntent(), 23, result);
        assertEquals("B", text(playlist, R.id.txtViewSongNameSmallPlayer));
        press(playlist, R.id.btnPause);

        MainActivity again = openFullPlayer();
        serve();
        shadowOf(again).clickMenuItem(R.id.playlistMenu);
        assertTrue(again.isFinishing());
        assertEquals(23, shadowOf(again).getResultCode());
        assertEquals("B", ((Song) shadowOf(again).getResultIntent().getSerializableExtra("songCurrent")).getSongName());
    }

    @Test
    public void notificationButtonsReachTheService() {
        MediaPlayerService running = tap(0);
        View notification = shadowOf(running).getLastForegroundNotification().contentView.apply(app, null);
        // These clicks need no serve(): they reach the running service, and idle() lets the player
        // and Playlist's playing flag catch up.
        notification.findViewById(R.id.btnPause).performClick();
        idle();
        assertEquals(State.PAUSED + " false", player.getState() + " " + playlist.playing);
        notification.findViewById(R.id.btnPlay).performClick();
        idle();
        assertEquals(State.STARTED + " true", player.getState() + " " + playlist.playing);
        notification.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("/music/b.mp3", file());
        notification.findViewById(R.id.btnBack).performClick();
        idle();
        assertEquals("/music/a.mp3", file());
        notification.findViewById(R.id.btnPause).performClick();
        // Stop after a pause must still release the player (END) and take the service out of the
        // foreground.
        notification.findViewById(R.id.btnStop).performClick(); // stops while paused
        idle();
        assertEquals(State.END, player.getState());
        assertTrue(shadowOf(running).isForegroundStopped());
    }
}
