/*
 * Plays songs with one MediaPlayer and keeps a foreground notification with stop, pause, play,
 * next and previous buttons. Commands arrive in two ways: startService intents with an "action"
 * extra, handled in onStartCommand, and broadcasts fired by the notification's PendingIntents,
 * caught by receiver, which onCreate registers. Both paths step through songList by matching the
 * current song's link and share song, player and isPlaying. Each then sends a "MEDIA" broadcast
 * with the song, the play flag, the position and the list so MainActivity can update.
 * onStartCommand also saves the current song to the "LastPlay" preferences after every command.
 */
package th1402.music.kyousuke.musicplayerapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerService extends Service {

    ImageButton btnNext, btnPrev, btnPlay, btnPause;
    RemoteViews remoteViews;
    private static final int NOTIFICATION_ID = 777;
    /**
     * Created on the first default command; the stop action releases it and sets it back to null.
     */
    private MediaPlayer player;
    private boolean isPlaying = false;
    private Song song;
    /**
     * Playback order for next and previous, filled once from the "list" extra. Songs are matched
     * by link, so stepping moves only when the current song's link appears here.
     */
    List<Song> songList = new ArrayList<>();
    /**
     * Set to 0 whenever a default command brings a new song, and sent to the activity as the
     * "count" extra.
     */
    int count;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so clients drive the service through startService and the notification
        // broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // Handles the buttons of the notification
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cases match the action strings built in showNotification; the notification's
            // back button sends "previous", while onStartCommand expects "prev".
            switch (intent.getAction()) {
                case "play":
                    // Starts only a player that is not already playing, so repeated taps leave a
                    // running song alone.
                    if (player != null) {
                        if (!player.isPlaying()) {
                            player.start();
                            isPlaying = true;
                        }
                    }
                    break;

                case "next":
                    // Finds the current song by link and moves to the one after it; at the last
                    // index nothing changes. The break after the match matters: without it the
                    // next pass would match the newly chosen song and advance again.
                    for (int i = 0; i < songList.size(); i++) {
                        Song s = songList.get(i);
                        if (s.getLink().equals(song.getLink())) {
                            if(i+1 < songList.size()){
                                song = songList.get(i + 1);
                                try {
                                    // reset returns the MediaPlayer to its idle state, the only
                                    // state in which setDataSource is accepted.
                                    player.reset();
                                    player.setDataSource(song.getLink());
                                    player.prepare();
                                    player.start();
                                    isPlaying = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                    // Refreshes the notification even when the index did not change.
                    showNotification(song);
                    break;

                case "previous":
                    for (int i = 0; i < songList.size(); i++) {
                        Song s = songList.get(i);
                        if (s.getLink().equals(song.getLink())) {
                            // At index 0 nothing changes and the scan carries on through the rest
                            // of the list; after stepping back, the break ends the scan.
                            if (i > 0) {
                                song = songList.get(i - 1);
                                try {
                                    player.reset();
                                    player.setDataSource(song.getLink());
                                    player.prepare();
                                    player.start();
                                    isPlaying = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    showNotification(song);
                    break;

                case "pause":
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                            isPlaying = false;
                        }
                    }
                    break;

                // Releases the player, removes the foreground notification, and then ends the
                // process this service runs in through killProcess.
                case "stop":
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                        isPlaying = false;
                        stopForeground(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;

                default:
                    break;
            }

            // Reply to MainActivity after any button. A null player makes getCurrentPosition
            // throw, which is ignored, so currentTime is left out. Unlike onStartCommand's reply,
            // no "player" extra is added, so the activity reads false for it and its time display
            // stops updating.
            Intent backIntent = new Intent("MEDIA");
            try {
                backIntent.putExtra("currentTime", player.getCurrentPosition());
            } catch (NullPointerException e) {
            }
            backIntent.putExtra("song", song);
            backIntent.putExtra("isPlaying", isPlaying);
            // The cast works because songList is always the ArrayList created in its declaration,
            // and ArrayList is Serializable.
            backIntent.putExtra("songList", (Serializable) songList);
            sendBroadcast(backIntent);
        }
    };

    @Override
    public void onCreate() {
        // Subscribes receiver to the five action strings the notification buttons broadcast.
        // onCreate runs before any onStartCommand, so the receiver exists before the first
        // notification is posted.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stop");
        intentFilter.addAction("play");
        intentFilter.addAction("pause");
        intentFilter.addAction("next");
        intentFilter.addAction("previous");
        registerReceiver(receiver, intentFilter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops the notification buttons from reaching receiver, then frees the player if one
        // still exists.
        unregisterReceiver(receiver);
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, which START_STICKY restarts deliver, or a missing action makes this
            // switch throw NullPointerException. The outer catch then skips the command, the reply
            // and the preference save.
            switch (intent.getStringExtra("action")) {
                case "default":
                    if (intent != null) {
                        // Records that the player was just created, so the reset below runs only
                        // on a player that may still hold a previous song.
                        boolean newPlayer = false;
                        if (player == null) {
                            newPlayer = true;
                            player = new MediaPlayer();
                        }
                        // The list is read only once, and later default commands keep the first
                        // list. Entries that Song.getSong rejects with NumberFormatException are
                        // dropped.
                        if (songList.size() == 0) {
                            ArrayList<CharSequence> li = intent.getCharSequenceArrayListExtra("list");
                            if (li != null) {
                                for (CharSequence s : li) {
                                    try {
                                        songList.add(Song.getSong(s));
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                        if (intent.getSerializableExtra("song") != null) {
                            song = (Song) intent.getSerializableExtra("song");
                            // A new song restarts the count at 0 and appears in the notification
                            // before it is prepared.
                            count = 0;
                            if (song != null) {
                                showNotification(song);

                                try {
                                    // A used player must go back to idle before setDataSource;
                                    // prepare blocks until the file is ready, and start follows.
                                    if (!newPlayer) {
                                        player.reset();
                                    }
                                    player.setDataSource(song.getLink());
                                    player.prepare();
                                    player.start();
                                    isPlaying = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;

                // Steps through the list like receiver's "next", but refreshes the notification
                // only when the song actually changed.
                case "next":
                    for (int i = 0; i < songList.size(); i++) {
                        Song s = songList.get(i);
                        if (s.getLink().equals(song.getLink())) {
                            if(i+1 < songList.size()){
                                song = songList.get(i + 1);
                                try {
                                    player.reset();
                                    player.setDataSource(song.getLink());
                                    player.prepare();
                                    player.start();
                                    isPlaying = true;
                                    showNotification(song);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }


                    break;

                // Handles "prev", the string MainActivity sends; the notification's own back
                // button reaches receiver as "previous" instead.
                case "prev":
                    for (int i = 0; i < songList.size(); i++) {
                        Song s = songList.get(i);
                        if (s.getLink().equals(song.getLink())) {
                            if (i > 0) {
                                song = songList.get(i - 1);
                                try {
                                    player.reset();
                                    player.setDataSource(song.getLink());
                                    player.prepare();
                                    player.start();
                                    isPlaying = true;
                                    showNotification(song);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }

                    break;

                case "play":
                    if (player != null) {
                        if (!player.isPlaying()) {
                            player.start();
                            isPlaying = true;
                        }
                    }
                    break;

                case "pause":
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                            isPlaying = false;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Every command ends with this reply. The "player" extra tells MainActivity whether a
            // MediaPlayer exists, and the activity uses it to decide whether to redraw its seek
            // bar.
            Intent backIntent = new Intent("MEDIA");
            if (player != null) {
                backIntent.putExtra("player", true);
            }else{
                backIntent.putExtra("player", false);
            }
            // Position in milliseconds; MainActivity divides it by 1000 for its seconds counter.
            backIntent.putExtra("currentTime", player.getCurrentPosition());
            backIntent.putExtra("song", song);
            backIntent.putExtra("isPlaying", isPlaying);
            backIntent.putExtra("songList", (Serializable) songList);
            backIntent.putExtra("count", count);

            // Remember the last played song
            SharedPreferences sharedPreferences = getSharedPreferences("LastPlay", MODE_PRIVATE);
            // Saved after every command, so the preferences follow whichever song is current.
            // commit writes synchronously before the broadcast goes out, and a null song throws
            // here, which through the outer catch also cancels the broadcast.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("baihat", song.getSongName());
            editor.putString("casi", song.getArtist());
            editor.putString("link",song.getLink());
            editor.putString("album", song.getAlbum());
            editor.putLong("albumID", song.getAlbumID());
            editor.putLong("duration", song.getDuration());
            editor.commit();

            sendBroadcast(backIntent);
        } catch (NullPointerException e) {
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent that the catch above absorbs.
        return START_STICKY;
    }

    /**
     * Rebuilds the custom notification from scratch each time and posts it through
     * startForeground, which also keeps the service in the foreground; reusing NOTIFICATION_ID
     * replaces the earlier notification instead of adding another.
     */
    private void showNotification(Song song) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        Intent broadcastIntent = new Intent("stop");
        // Each button gets a PendingIntent that broadcasts its action string. Several share
        // request code 113, but PendingIntents also differ by Intent action, so play, next and
        // previous stay separate; FLAG_UPDATE_CURRENT only refreshes the extras of an existing
        // match.
        PendingIntent actionSTOP = PendingIntent.getBroadcast(getApplicationContext(),
                111,
                broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnStop, actionSTOP);

        Intent intentPause = new Intent("pause");
        PendingIntent actionPause = PendingIntent.getBroadcast(getApplicationContext(),
                112,
                intentPause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnPause, actionPause);

        Intent intentPlay = new Intent("play");
        PendingIntent actionPlaying = PendingIntent.getBroadcast(getApplicationContext(),
                113,
                intentPlay,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnPlay, actionPlaying);

        Intent intentNext = new Intent("next");
        PendingIntent actionNext = PendingIntent.getBroadcast(getApplicationContext(),
                113,
                intentNext,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnNext, actionNext);

        Intent intentPrevious = new Intent("previous");
        PendingIntent actionPrevious = PendingIntent.getBroadcast(getApplicationContext(),
                113,
                intentPrevious,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnBack, actionPrevious);

        // The text comes from the song passed in, so callers pass the song they just chose.
        remoteViews.setTextViewText(R.id.txtViewSongNameNoti, song.getSongName());
        remoteViews.setTextViewText(R.id.txtViewArtistNameNoti, song.getArtist());
        builder.setContent(remoteViews);

        startForeground(NOTIFICATION_ID, builder.build());

    }


}
