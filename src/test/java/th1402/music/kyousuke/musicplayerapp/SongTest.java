/*
 * Checks that Song's text form round-trips, keeping commas and spaces inside fields, and that text
 * without six separated parts throws NumberFormatException.
 */
package th1402.music.kyousuke.musicplayerapp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SongTest {
    @Test
    public void textFormRebuildsTheSameSong() {
        Song song = Song.getSong(new Song("Anna Lee", "Morning, Light", "/sdcard/Music/a b.mp3", "First", 7, 183000).toString());
        assertEquals("Anna Lee", song.getArtist());
        assertEquals("Morning, Light", song.getSongName());
        assertEquals("/sdcard/Music/a b.mp3", song.getLink());
        assertEquals("First", song.getAlbum());
        assertEquals(7, song.getAlbumID());
        assertEquals(183000, song.getDuration());
    }

    @Test(expected = NumberFormatException.class)
    public void otherTextThrowsNumberFormatException() {
        Song.getSong("just a title");
    }
}
