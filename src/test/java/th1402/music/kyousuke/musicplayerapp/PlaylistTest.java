/*
 * Checks how Playlist fills its list from the provider and its small player from saved
 * preferences. setUp adds three songs, one of them a .wav, and each test builds Playlist after
 * deciding whether read permission is held. Only the .mp3 and .flac songs become rows, and nothing
 * loads until permission is granted.
 */
package th1402.music.kyousuke.musicplayerapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import media.MediaLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String[] READ = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        app = RuntimeEnvironment.getApplication();
        MediaLibrary.add(app.getContentResolver(), "/music/one.mp3|One|Ann|A|1|1000|null");
        MediaLibrary.add(app.getContentResolver(), "/music/memo.wav|Memo|Me|M|2|1000|null");
        MediaLibrary.add(app.getContentResolver(), "/music/two.flac|Two|Bob|B|3|1000|null");
    }

    private static String rows(Playlist playlist) {
        ListView list = playlist.findViewById(R.id.lstViewPlaylist);
        ListAdapter adapter = list.getAdapter();
        // Without permission no adapter is set, and this reports that as no rows.
        if (adapter == null) return "";
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes getView inflate a new row each time.
            android.view.View row = adapter.getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.txtViewSongNameRow)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.txtViewArtistNameRow)).getText()).append(';');
        }
        return rows.toString();
    }

    private static String smallPlayer(Playlist playlist) {
        return ((TextView) playlist.findViewById(R.id.txtViewSongNameSmallPlayer)).getText() + "/"
                + ((TextView) playlist.findViewById(R.id.txtViewArtistNameSmallPlayer)).getText();
    }

    @Test
    public void listsMp3AndFlacSongsWhenPermissionIsHeld() {
        shadowOf(app).grantPermissions(READ);
        Playlist playlist = Robolectric.buildActivity(Playlist.class).setup().get();
        // Memo, the .wav file, is left out; the other two keep the order they were inserted in.
        assertEquals("One/Ann;Two/Bob;", rows(playlist));
        // albumList is set whenever the list loads.
        assertNotNull(playlist.albumList);
    }

    @Test
    public void asksForPermissionAndLoadsOnlyWhenGranted() {
        Playlist playlist = Robolectric.buildActivity(Playlist.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(playlist).getLastRequestedPermission();
        // Playlist asks with request code 123, and the answers below must use the same code to be
        // handled.
        assertEquals(123, request.requestCode);
        assertArrayEquals(READ, request.requestedPermissions);
        assertEquals("", rows(playlist));

        // A denial leaves the list empty and albumList null.
        playlist.onRequestPermissionsResult(123, READ, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("", rows(playlist));
        assertNull(playlist.albumList);

        // The grant is recorded first, as on a device, where the permission is already held when
        // the result arrives.
        shadowOf(app).grantPermissions(READ);
        playlist.onRequestPermissionsResult(123, READ, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("One/Ann;Two/Bob;", rows(playlist));
        assertNotNull(playlist.albumList);
    }

    @Test
    public void smallPlayerShowsLastPlayedSongOrUnknown() {
        // With no LastPlay preferences, both fields read Unknown.
        assertEquals("Unknown/Unknown", smallPlayer(Robolectric.buildActivity(Playlist.class).setup().get()));
        app.getSharedPreferences("LastPlay", Context.MODE_PRIVATE).edit()
                .putString("baihat", "One").putString("casi", "Ann").commit();
        assertEquals("One/Ann", smallPlayer(Robolectric.buildActivity(Playlist.class).setup().get()));
    }
}
