/*
 * Holds one MediaStore album's ID and the file path of its album art, which MainActivity matches
 * against a song's album ID to load cover art.
 */
package th1402.music.kyousuke.musicplayerapp;

public class Album {
    private long AlbumID;
    private String AlbumArt;
    public Album(long ID, String art){
        this.AlbumID = ID;
        this.AlbumArt = art;
    }

    public long getAlbumID() {
        return AlbumID;
    }

    public void setAlbumID(long albumID) {
        AlbumID = albumID;
    }

    public String getAlbumArt() {
        return AlbumArt;
    }

    public void setAlbumArt(String albumArt) {
        AlbumArt = albumArt;
    }
}
