/*
 * Feeds a ListView one row per Song: getView inflates playlist_row when no recycled row is given
 * and fills in the song name and artist. It keeps the caller's list itself, not a copy, so count
 * and rows follow that list.
 */
package th1402.music.kyousuke.musicplayerapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class Playlist_Adapter extends BaseAdapter {
    private List<Song> songList;
    private Context context;

    public Playlist_Adapter(List<Song> songList, Context context) {
        this.songList = songList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return songList.size();
    }

    @Override
    public Object getItem(int position) {
        return songList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both text fields are overwritten below, so no text
        // from its earlier song stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        }
        Song song = songList.get(position);
        ((TextView) convertView.findViewById(R.id.txtViewSongNameRow)).setText(song.getSongName());
        ((TextView) convertView.findViewById(R.id.txtViewArtistNameRow)).setText(song.getArtist());
        return convertView;
    }
}
