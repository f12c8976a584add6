/*
 * Lists the device's .mp3 and .flac tracks from the media store and shows a small player bar for
 * the current song. The bar's buttons and the list clicks send MediaPlayerService an intent whose
 * "action" extra names the command. The service's "MEDIA" broadcasts carry the song and its
 * playing state back, and these update the bar's title, artist and album art. The fields song,
 * playing and albumList are shared by the handlers, the receiver and the lifecycle methods.
 * Storage read permission must be held before getSong and getAlbumList run, and getSong creates
 * the adapter that the item click reads from. The last chosen title and artist survive restarts in
 * the "LastPlay" preferences.
 */
package th1402.music.kyousuke.musicplayerapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class Playlist extends AppCompatActivity{
    /**
     * Stays null until getAlbumList succeeds, which needs storage permission; the receiver looks
     * up album art in it by album ID.
     */
    List<Album> albumList;
    List<Song> songList;
    ImageView imageView;
    SharedPreferences sharedPreferences;
    String tenbaiHat;
    String casi;
    Song song;
    Intent intent,intentService;
    ListView lstViewPlaylist;
    TextView txtViewSongNameSmallPlayer;
    TextView txtViewArtistNameSmallPlayer;
    ImageButton btnPlay, btnPause, btnBack, btnNext;
    /**
     * Set only by the broadcast receiver from the "isPlaying" extra; Next and Back read it to
     * decide whether to show Pause.
     */
    boolean playing;
    LinearLayout smallPlayer;
///////ArrayList List Song///
    ArrayList<CharSequence> lists = new ArrayList<>();
    Playlist_Adapter playlist_adapter;
    /**
     * Index of the last clicked row; -1 means no row has been picked in this activity instance.
     */
    int songPos = -1;
    /**
     * Queries the album table only while albumList is null, so the first successful load is kept
     * on later calls; a null cursor leaves the list null.
     */
    void getAlbumList(){
        if(albumList == null){
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,null,
                    null,null,null,null);
            if(cursor != null){
                albumList =  new ArrayList<>();
                while(cursor.moveToNext()){
                    long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                    albumList.add(new Album(albumID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART))));
                }
                cursor.close();
            }
        }
    }
    /**
     * Handles the service's "MEDIA" broadcasts; the extras "song" and "isPlaying" replace the
     * shared song and playing fields.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            song = (Song) intent.getSerializableExtra("song");
            playing = intent.getBooleanExtra("isPlaying", false);
            // The catch covers albumList still being null because permission is missing, and an
            // album whose art path is null, where equals would throw.
            try {
                for (Album a : albumList) {
                    if (a.getAlbumID() == song.getAlbumID()) {
                        // The media store art value is compared with the literal text "null" so
                        // that albums without a stored art path are skipped.
                        if (!a.getAlbumArt().equals("null")) {
                            Glide.with(Playlist.this).asBitmap().
                                    load(Uri.parse("file://" + a.getAlbumArt())).into(imageView);
                        }
                    }
                }
            }catch(NullPointerException e){
                e.printStackTrace();
            }
            txtViewSongNameSmallPlayer.setText(song.getSongName());
            txtViewArtistNameSmallPlayer.setText(song.getArtist());
        }
    };
    /**
     * Must run after setContentView, because findViewById searches the inflated layout; every
     * listener set in onCreate uses these views.
     */
    private void getControlView(){
        lstViewPlaylist = findViewById(R.id.lstViewPlaylist);
        txtViewSongNameSmallPlayer = findViewById(R.id.txtViewSongNameSmallPlayer);
        txtViewArtistNameSmallPlayer = findViewById(R.id.txtViewArtistNameSmallPlayer);
        imageView = findViewById(R.id.imageView);
        smallPlayer = findViewById(R.id.smallPlayer);
        btnBack = findViewById(R.id.btnBack);
        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
        btnNext = findViewById(R.id.btnNext);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_layout);
        getControlView();
        sharedPreferences = getSharedPreferences("LastPlay", Context.MODE_PRIVATE);
        tenbaiHat = sharedPreferences.getString("baihat","null");
        casi = sharedPreferences.getString("casi","null");
        // Both title and artist must be stored to rebuild the last song. The click handler saves
        // these two keys; the service saves them with link, album, albumID and duration.
        if(!tenbaiHat.equals("null") && !casi.equals("null")){
            txtViewSongNameSmallPlayer.setText(sharedPreferences.getString("baihat","null"));
            txtViewSongNameSmallPlayer.setSelected(true);
            txtViewArtistNameSmallPlayer.setText(sharedPreferences.getString("casi","null"));
            // Argument order is artist, title, link, album, albumID, duration, the same order
            // getSong uses; keys that were never saved fall back to "null" or 0.
            song = new Song(sharedPreferences.getString("casi","null"),
                    sharedPreferences.getString("baihat","null"),
                    sharedPreferences.getString("link","null"),
                    sharedPreferences.getString("album","null"),
                    sharedPreferences.getLong("albumID",0),
                    sharedPreferences.getLong("duration",0));
        }else{
            txtViewSongNameSmallPlayer.setText("Unknown");
            txtViewSongNameSmallPlayer.setSelected(true);
            txtViewArtistNameSmallPlayer.setText("Unknown");
        }
        // No broadcast can arrive before this point, so playing still holds its field default of
        // false here and the second branch shows Play.
        if(playing){
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }else{
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
        // Request code 123 is matched in onRequestPermissionsResult; until permission is granted
        // the list has no adapter and stays empty.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},123);
        }else{
            getSong();
            getAlbumList();
        }
        lstViewPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter exists here, because rows can only be clicked after getSong has set
                // it.
                song = (Song) playlist_adapter.getItem(position);
                songPos = position;
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                // The "default" action sends the chosen song and the whole track list, so the
                // service can move through the list afterwards.
                intentService.putExtra("action","default");
                intentService.putExtra("song",song);
                intentService.putCharSequenceArrayListExtra("list", lists);
                startService(intentService);
                // Registering here lets the bar follow the service's replies even if the lifecycle
                // registration has been undone.
                registerReceiver(broadcastReceiver,new IntentFilter("MEDIA"));
                txtViewSongNameSmallPlayer.setText(song.getSongName());
                txtViewSongNameSmallPlayer.setSelected(true);
                txtViewArtistNameSmallPlayer.setText(song.getArtist());
                btnPlay.setVisibility(View.INVISIBLE);
                btnPause.setVisibility(View.VISIBLE);
                // Only the title and artist are written here; commit writes to disk synchronously
                // before returning.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("baihat",song.getSongName());
                editor.putString("casi",song.getArtist());
                editor.commit();
            }
        });
        smallPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the full player with the current song; request code 23 is checked
                    // again in onActivityResult, and any exception while starting is ignored.
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("song",song);
                    startActivityForResult(intent,23);
                }catch (Exception ex){

                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current song with the "next" action; the song the service moves to
                // arrives later through the broadcast receiver and updates the bar.
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song",song);
                intentService.putExtra("action","next");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                // Pause is shown only if the last broadcast reported playback; otherwise the
                // buttons stay as they are.
                if(playing){
                    btnPlay.setVisibility(View.INVISIBLE);
                    btnPause.setVisibility(View.VISIBLE);
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as Next, with the "prev" action.
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song",song);
                intentService.putExtra("action","prev");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                if(playing){
                    btnPlay.setVisibility(View.INVISIBLE);
                    btnPause.setVisibility(View.VISIBLE);
                }
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons switch at once instead of waiting for a broadcast to confirm
                // playback.
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song",song);
                intentService.putExtra("action","play");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                btnPlay.setVisibility(View.INVISIBLE);
                btnPause.setVisibility(View.VISIBLE);
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause mirrors Play: it sends the "pause" action and shows Play straight away.
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song",song);
                intentService.putExtra("action","pause");
                startService(intentService);
                registerReceiver(broadcastReceiver,new IntentFilter("MEDIA"));
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onStart and onResume both register the same receiver for the "MEDIA" action.
        registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
    }
    @Override
    protected void onStart(){
        super.onStart();
        registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is stopped only if this activity sent it a command, since intentService
        // stays null until a button or row is used.
        unregisterReceiver(broadcastReceiver);
        if(intentService != null){
            stopService(intentService);
        }
    }
    //PHẦN CHẾ ĐỘ DỪNG//
    @Override
    public void onBackPressed() {
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so the length check comes
        // before indexing. The songs and albums are loaded as onCreate does with permission held.
        if(requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            getSong();
            getAlbumList();
        }
    }
    ///////NHẬN VỀ DỮ LIỆU
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bar changes only when both request and result code are 23 and the reply carries a
        // "songCurrent" extra; the receiver is then registered again to follow later changes.
        if(requestCode == 23 && resultCode == 23 && data.getSerializableExtra("songCurrent") != null){
            song = (Song) data.getSerializableExtra("songCurrent");
            txtViewArtistNameSmallPlayer.setText(song.getArtist());
            txtViewSongNameSmallPlayer.setText(song.getSongName());
            txtViewSongNameSmallPlayer.setSelected(true);
            registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
        }
    }
    //////SAVE CÁC GIÁN TRỊ TRƯỚC KHI BỊ HỦY LIFESTYLE
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Song must be Serializable for this call, just as the getSerializableExtra casts
        // elsewhere require.
        outState.putSerializable("song", song);
    }
    /////GET SONG LIST///////
    void getSong(){
        // The selection keeps rows whose file path ends in .flac or .mp3 using SQL LIKE, where %
        // matches any prefix: "/music/a.mp3" matches, "/music/a.ogg" does not.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,
                MediaStore.Audio.AudioColumns.DATA + " like '%.flac' or " + MediaStore.Audio.AudioColumns.DATA + " like '%.mp3'"
                ,null,null,null);
        if(cursor != null){
            // songList is rebuilt from scratch on each call, while lists is only appended to.
            songList = new ArrayList<>();
            while(cursor.moveToNext()){
                songList.add(new Song(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))));
                // A second Song is built from the same row only to take its string form, which
                // keeps lists aligned with songList.
                lists.add(new Song(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))).toString());
            }
            cursor.close();
            // The adapter is created only when the query returned a cursor, so on a null cursor
            // the ListView keeps no adapter.
            playlist_adapter = new Playlist_Adapter(songList,Playlist.this);
            lstViewPlaylist.setAdapter(playlist_adapter);
        }
    }
}
