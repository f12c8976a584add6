/*
 * Holds one track's metadata and turns it into one line of text and back. toString joins the six
 * fields with SEPARATOR, and getSong splits such a line and parses the two numbers. Serializable
 * lets a Song go into an Intent extra as a whole.
 */
package th1402.music.kyousuke.musicplayerapp;

import java.io.Serializable;

public class Song implements Serializable {
    // Titles and paths hold no unit separator, so it splits the text form safely
    private static final String SEPARATOR = "\u001F";
    private String artist;
    private String songName;
    private String link;
    private String album;
    private long albumID;
    private long duration;

    public Song(String artist, String songName, String link, String album, long albumID, long duration) {
        this.artist = artist;
        this.songName = songName;
        this.link = link;
        this.album = album;
        this.albumID = albumID;
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getSongName() {
        return songName;
    }

    public String getLink() {
        return link;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumID() {
        return albumID;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, so getSong gives back the string "null", not null.
        return artist + SEPARATOR + songName + SEPARATOR + link + SEPARATOR + album
                + SEPARATOR + albumID + SEPARATOR + duration;
    }

    // Rebuilds a Song from its toString form; other text throws NumberFormatException
    public static Song getSong(CharSequence text) {
        String[] s = text.toString().split(SEPARATOR, -1);
        // Any count but six is refused, for example a plain title, which splits into one part. It
        // throws the same exception that Long.parseLong throws for a bad number, so callers catch
        // one type for every bad line.
        if (s.length != 6) {
            throw new NumberFormatException("Not a song: " + text);
        }
        // Fields come back in toString's order, so both methods must change together.
        return new Song(s[0], s[1], s[2], s[3], Long.parseLong(s[4]), Long.parseLong(s[5]));
    }
}
