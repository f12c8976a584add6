/*
 * Stand-in for the device's media library (MediaStore), which Robolectric lacks: a ContentProvider
 * for the authority "media" backed by an in-memory SQLite database. The URI's last path segment
 * picks the table: "media" for the audio files, "albums" for the album art. Only insert and query
 * work; query hands the caller's projection, selection and order to SQLite as given.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI's last segment is taken as the table, so a URI ending in a row id fails here;
        // MediaStore reads such a URI as one item.
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; MediaStore answers with a MIME type for its audio URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** Adds one song line: path|title|artist|album|album id|duration in ms|album art path or null */
    public static void add(ContentResolver resolver, String line) {
        String[] f = line.split("\\|");
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.AudioColumns.DATA, f[0]);
        song.put(MediaStore.Audio.AudioColumns.TITLE, f[1]);
        song.put(MediaStore.Audio.AudioColumns.ARTIST, f[2]);
        song.put(MediaStore.Audio.AudioColumns.ALBUM, f[3]);
        song.put(MediaStore.Audio.AudioColumns.ALBUM_ID, Long.parseLong(f[4]));
        song.put(MediaStore.Audio.AudioColumns.DURATION, Long.parseLong(f[5]));
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Albums._ID, Long.parseLong(f[4]));
        album.put(MediaStore.Audio.Albums.ALBUM_ART, f[6]);
        resolver.insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
    }
}
