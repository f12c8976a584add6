/*
 * The app's start on its host, Robolectric: does the device's part (its media library, filled from
 * the song list file named by -Dsongs, and the user granting read permission), starts the launcher
 * activity Playlist and prints what its screen shows. Run: see README.md.
 */
package media;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import th1402.music.kyousuke.musicplayerapp.Playlist;
import th1402.music.kyousuke.musicplayerapp.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs", "stubs/songs.txt")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) MediaLibrary.add(app.getContentResolver(), line);
        }
        // Permission is granted directly, so Playlist loads at once and never asks, unlike a first
        // run on a device.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Playlist playlist = Robolectric.buildActivity(Playlist.class).setup().get();
        ListView list = playlist.findViewById(R.id.lstViewPlaylist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Song: " + text(row, R.id.txtViewSongNameRow) + " - " + text(row, R.id.txtViewArtistNameRow));
        }
        View screen = playlist.getWindow().getDecorView();
        System.out.println("Now playing: " + text(screen, R.id.txtViewSongNameSmallPlayer) + " - "
                + text(screen, R.id.txtViewArtistNameSmallPlayer));
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
