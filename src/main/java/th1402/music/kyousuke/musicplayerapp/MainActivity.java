/*
 * Shows the now-playing screen and drives MediaPlayerService only through intents: each button
 * starts the service with an "action" extra, and the service answers with a "MEDIA" broadcast.
 * broadcastReceiver turns that broadcast into the current song, its play state and its elapsed
 * seconds. The receiver also starts a background thread that advances count once a second and
 * posts it to handler, which redraws the seek bar and the elapsed-time label on the main thread.
 * Album art comes from albumList, which onCreate reads once from MediaStore, matched by album ID.
 * Leaving through back or the playlist menu returns the current song to the caller with result
 * code 23.
 */
package th1402.music.kyousuke.musicplayerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    Intent intentService;
    ImageButton btnNext, btnPrev, btnPlay, btnPause;
    /**
     * Length of the current song in milliseconds, taken from the last MEDIA broadcast; the ticker
     * compares it with count after dividing by 1000.
     */
    long duration;
    Intent intent;
    ImageView imageView;
    TextView txtViewSongNameMainPlayer, txtViewArtistNameMainPlayer, txtViewAlbumNameMainPlayer;
    TextView txtViewTotalTime, txtViewTimeOfSong;
    private SeekBar timeBar;
    private Song song;
    /**
     * Elapsed seconds of the current song. The receiver writes it on the main thread and the
     * ticker thread increments it, hence volatile.
     */
    volatile int count = 0;
    /**
     * playing keeps the ticker loop running; isPause holds the service's "player" extra and
     * decides whether handler redraws anything.
     */
    volatile boolean playing, isPause;
    /**
     * Stays null until getAlbumList gets a MediaStore cursor, and stays null if the query returns
     * none.
     */
    List<Album> albumList;

    // Counts elapsed seconds while playing and posts them to the UI handler once a second
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Stops before the first tick when the song is already at its end, e.g. count 180 with
            // a duration of 180000 ms.
            if (count == duration / 1000) playing = false;
            // Each pass sends the current count, sleeps a second and then advances it, so a song
            // starting at count 0 shows 0, 1, 2 and so on.
            while (playing) {
                Message msg = new Message();
                msg.arg1 = count;
                msg.arg2 = (int) duration;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag that the catch cleared; when not paused, count
                    // becomes -1 so the increment below brings it back to 0.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                    if (!isPause) {
                        count = -1;
                    }
                }
                count++;
            }
        }
    };
    /**
     * A finished Thread cannot be started again, so the receiver swaps in a fresh Thread around
     * this same runnable once this one is dead.
     */
    Thread thread = new Thread(runnable);

    // arg1 is the elapsed time in seconds, arg2 the song duration in milliseconds
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Skipped entirely unless the last broadcast set isPause, which comes from the
            // service's "player" extra.
            if (isPause) {
                // Percent of the song elapsed: arg1 30 with arg2 180000 gives 30 / 180 * 100,
                // which the int cast turns into 16.
                timeBar.setProgress((int) (((double) msg.arg1 / (msg.arg2 / 1000)) * 100));
                int min = msg.arg1 / 60;
                int sec = msg.arg1 % 60;
                // Pads the seconds to two digits: 75 seconds gives min 1 and sec 15, so "01:15",
                // while 65 seconds gives "01:05".
                if (sec < 10)
                    txtViewTimeOfSong.setText("0" + min + ":0" + sec);
                else
                    txtViewTimeOfSong.setText("0" + min + ":" + sec);
            }
            return true;
        }
    });
    @Override
    public void onBackPressed() {
        // Hands the current song back to the activity that started this one; the playlist menu
        // item sends the same result.
        intent.putExtra("songCurrent", song);
        setResult(23, intent);
        finish();
    }
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All state here is replaced from the broadcast: the song, its play flag, the "player"
            // flag and the position.
            playing = false;
            song = (Song) intent.getSerializableExtra("song");
            playing = intent.getBooleanExtra("isPlaying", false);
            isPause = intent.getBooleanExtra("player", false);
            duration = song.getDuration();
            // currentTime is in milliseconds, so 95500 becomes count 95; without a currentTime
            // extra it defaults to 0.
            count = intent.getIntExtra("currentTime", 0) / 1000;
            // Total time as m:ss with the seconds zero-padded: 185000 ms is 185 s, which is 3
            // minutes and 5 seconds, giving "3:05".
            if ((song.getDuration() / 1000) % 60 < 10)
                txtViewTotalTime.setText(song.getDuration() / 1000 / 60 + ":0" + (song.getDuration() / 1000) % 60);
            else
                txtViewTotalTime.setText(song.getDuration() / 1000 / 60 + ":" + (song.getDuration() / 1000) % 60);
            try {
                // start() on a thread that is still running throws IllegalThreadStateException.
                // That exception is swallowed, so the existing ticker keeps going with the new
                // count.
                if (!thread.isAlive()) thread = new Thread(runnable);
                thread.start();
            } catch (IllegalThreadStateException ignored) {
            }
            // Loads cover art for each album whose ID matches the song's and skips art paths that
            // are the string "null". A null albumList or a null art path throws
            // NullPointerException, which ends the loop and leaves the previous image in place.
            try {
                for (Album a : albumList) {
                    if (a.getAlbumID() == song.getAlbumID() && !a.getAlbumArt().equals("null")) {
                        Glide.with(MainActivity.this).asBitmap().load(Uri.parse("file://" + a.getAlbumArt())).into(imageView);
                    }
                }
            } catch (NullPointerException e) {e.printStackTrace();}
            // The labels are refreshed on every broadcast, so after next or prev they follow
            // whichever song the service reports.
            txtViewArtistNameMainPlayer.setText(song.getArtist());
            txtViewAlbumNameMainPlayer.setText(song.getAlbum());
            txtViewSongNameMainPlayer.setText(song.getSongName());
        }
    };


    private void getControlView(){
        txtViewSongNameMainPlayer = findViewById(R.id.txtViewSongNameMainPlayer);
        txtViewArtistNameMainPlayer = findViewById(R.id.txtViewArtistNameMainPlayer);
        txtViewAlbumNameMainPlayer = findViewById(R.id.txtViewAlbumNameMainPlayer);
        txtViewTotalTime = findViewById(R.id.totalTime);
        txtViewTimeOfSong = findViewById(R.id.timeOfSong);
        imageView = findViewById(R.id.imageView);
        timeBar = findViewById(R.id.timeBar);
        btnNext = findViewById(R.id.btnNext);
        btnPrev = findViewById(R.id.btnPrev);
        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getControlView();
        getAlbumList();

        // The starting intent is kept so that onBackPressed and the playlist menu can put the
        // result extra on it.
        intent = getIntent();
        Song playlistSong = (Song) intent.getSerializableExtra("song");

        // Without a "song" extra the labels show "unknown" until the first broadcast fills them
        // in.
        if (playlistSong == null) {
            txtViewArtistNameMainPlayer.setText("unknown");
            txtViewAlbumNameMainPlayer.setText("unknown");
            txtViewSongNameMainPlayer.setText("unknown");
        }
        else {
            txtViewSongNameMainPlayer.setText(playlistSong.getSongName());
            txtViewAlbumNameMainPlayer.setText(playlistSong.getAlbum());
            txtViewArtistNameMainPlayer.setText(playlistSong.getArtist());
        }

        // Starting the service with action "default" makes it reply with a MEDIA broadcast, which
        // fills in the song, the position and the play state here.
        intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
        intentService.putExtra("song", song);
        intentService.putExtra("action", "default");
        startService(intentService);
        // startService only queues the command, and onStartCommand runs later on the same main
        // thread, so this receiver is in place before the service broadcasts.
        registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));

        // playing is still false here because the receiver cannot run before onCreate returns, so
        // this branch shows the pause button.
        if (!playing) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }

        // Next, prev, play and pause share one pattern: send the current song and an action to the
        // service, then register the receiver again for its reply.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song", song);
                intentService.putExtra("action", "next");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                // Reads playing from the previous broadcast, because the service's reply to this
                // click has not arrived yet.
                if (playing) {
                    btnPlay.setVisibility(View.INVISIBLE);
                    btnPause.setVisibility(View.VISIBLE);
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song", song);
                intentService.putExtra("action", "prev");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                if (playing) {
                    btnPlay.setVisibility(View.INVISIBLE);
                    btnPause.setVisibility(View.VISIBLE);
                }
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song", song);
                intentService.putExtra("action", "play");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                // The buttons are swapped at once, without waiting for the service to confirm
                // playback.
                btnPlay.setVisibility(View.INVISIBLE);
                btnPause.setVisibility(View.VISIBLE);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentService = new Intent(getApplicationContext(), MediaPlayerService.class);
                intentService.putExtra("song", song);
                intentService.putExtra("action", "pause");
                startService(intentService);
                registerReceiver(broadcastReceiver, new IntentFilter("MEDIA"));
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.INVISIBLE);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops receiving MEDIA broadcasts; the service itself is not stopped here.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same exit as onBackPressed: the current song is returned with result code 23.
            case R.id.playlistMenu: {
                intent.putExtra("songCurrent", song);
                setResult(23, intent);
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    void getAlbumList(){
        // Queries MediaStore only on the first call. Each row becomes an Album made from its _ID
        // and its ALBUM_ART path, and that path may be null.
        if (albumList == null) {
            Cursor cursor = MainActivity.this.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null, null);
            if (cursor != null) {
                albumList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                    albumList.add(new Album(albumID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART))));
                }
                cursor.close();

            }
        }
    }


}
