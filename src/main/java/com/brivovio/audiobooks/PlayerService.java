/*
 * Plays one chapter of a book as audio in a background service, from a downloaded file when the
 * book's row marks the chapter as downloaded, otherwise streamed from a link. It keeps an ongoing
 * media-style notification and ChapterActivity's buttons, progress bar and seek bar in step with
 * playback. onStartCommand either toggles pause and resume of the current playback or loads a new
 * source. A receiver registered in onCreate handles the notification buttons and other broadcasts
 * by action name. Both paths share one MediaPlayer and the flags paused, playNewText, connecting,
 * updatePosition and checkMatch; once prepared, a 100 ms handler loop feeds the position back to
 * the seek bar.
 */
package com.brivovio.audiobooks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PlayerService extends Service {

    /**
     * Registered in onCreate; unregistered by an activity-initiated "stop", by "close", or in
     * onDestroy.
     */
    private BroadcastReceiver playerReceiver;
    /**
     * Chapter identity is copied from the latest start intent. audioSource stays null unless the
     * book row marks this chapter as downloaded, and null means stream from audioLink.
     */
    private String title, audioLink, duration, chapterName, fileName, audioSource;
    /**
     * Index of the chapter within the book, used for both the comma-separated hasAudio flags and
     * the bookText segments; it is -1 when the extra is absent.
     */
    private int position;
    /**
     * paused separates a paused player from an idle or completed one, since isPlaying is false for
     * both. playNewText forces the next start to replace playback rather than toggle it.
     * connecting makes the next notification read "Connecting...". updatePosition gates the
     * progress loop, and checkMatch false makes "stop" reset the saved speed.
     */
    private boolean playNewText, paused, connecting, updatePosition = true, checkMatch = true;
    private static final String NOTIF_CHANNEL = "audiobooksChannel";
    private Runnable runnable;
    /**
     * A single player for the whole service lifetime: it is reset between sources and released
     * only in onDestroy.
     */
    private MediaPlayer mp = new MediaPlayer();
    private float speed = 1;
    private NotificationManager notificationManager;
    /**
     * Both values are only pulled from ChapterActivity on broadcast and handed back in the
     * "update" intent.
     */
    private int diff, bookmarkId;
    /**
     * Runs the progress runnable on the thread that constructed the service.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service and send broadcasts to
        // it.
        return null;
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        title = intent.getStringExtra("title");
        position = intent.getIntExtra("position", -1);
        fileName = intent.getStringExtra("fileName");
        audioLink = intent.getStringExtra("audioLink");
        audioSource = null;
        duration = intent.getStringExtra("duration");
        chapterName = intent.getStringExtra("chapterName");
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        // Speed is re-read on every start, so a change saved by the activity applies to the next
        // preparation.
        speed = preferences.getFloat("speed", 1f);
        bookmarkId = intent.getIntExtra("bookmarkId", -1);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, notifications need a channel; this one is silent, with no sound,
        // lights or vibration, so repeated play and pause updates make no noise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL,name,NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("AudioBooks Player");
            channel.setSound(null,null);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }

        // Toggle branch: it is taken only when a source is already active, either playing or
        // deliberately paused.
        if (!playNewText && (mp.isPlaying() || paused)){
            if (!paused) {
                mp.pause();
                ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_play);
                // Every notify uses id 1, so each update replaces the single player notification.
                notificationManager.notify(1, makeNotification("pause").build());
                paused = true;
            }else{
                mp.start();
                ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_pause);
                notificationManager.notify(1, makeNotification("play").build());
                paused=false;
            }
        }else{
            // The player still holds the previous data source, and setDataSource needs the idle
            // state that reset returns it to.
            if (playNewText){
                mp.stop();
                mp.reset();
            }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try  {
                // Looks up the book's row by title; sqlEscapeString quotes the value inside the
                // literal SQL.
                SQLiteDatabase myDatabase = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                String sql = "SELECT * FROM MyBooks WHERE title = "+DatabaseUtils.sqlEscapeString(title);
                Cursor c = myDatabase.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    ArrayList<String> hasAudio = new ArrayList<>();
                    // The hasAudio column holds one flag per chapter, for example "1,0,1"; with
                    // position 2 the flag is "1", so the file is read from
                    // Downloads/title/fileName.
                    hasAudio.addAll(Arrays.asList(c.getString(c.getColumnIndex("hasAudio")).split(",")));
                    if (hasAudio.get(position).equals("1")){
                        File path = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title + File.separator + fileName);
                        audioSource = path.getAbsolutePath();
                    }
                }
                c.close();
                myDatabase.close();
                // A local file is prepared synchronously, while a stream is prepared with
                // prepareAsync, which returns at once.
                if (audioSource != null) {
                    mp.setDataSource(audioSource);
                    mp.prepare();
                }else{
                    // With no local file, streaming starts only when a network is connected. The
                    // progress bar and "Connecting..." stay visible until onPrepared; when
                    // offline, the service stops itself after a toast.
                    if (this.isOnline()) {
                        ChapterActivity.getInstance().setProgressBarVisibility(View.VISIBLE);
                        mp.setDataSource(audioLink);
                        mp.prepareAsync();
                        connecting = true;
                        notificationManager.notify(1, makeNotification("play").build());
                    }else{
                        ChapterActivity.getInstance().setProgressBarVisibility(View.GONE);
                        showMessage("Please check your internet connection");
                        stopSelf();
                    }

                }
                // The listener starts playback once the source is ready. It applies the speed,
                // seeks to where the activity's seek bar stands, updates the notification and seek
                // bar maximum, starts the progress loop and installs the completion and error
                // handlers.
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A speed of exactly 2 is applied as slightly less
                            if (speed == 2f){
                                speed = 1.9887f;
                            }
                            // Starting a different chapter after a failed match resets the speed
                            // to 1, both in memory and in preferences. Clearing playNewText
                            // afterwards lets later start commands toggle again.
                            if (playNewText) {
                                speed = 1f;
                                SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
                                preferences.edit().putFloat("speed", 1f).commit();
                                preferences.edit().putInt("speedProgress", 8).commit();
                            }
                            playNewText = false;
                            try {
                                // If setting the speed fails, the exception is only printed and
                                // playback continues at the player's current speed.
                                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        ChapterActivity.getInstance().setProgressBarVisibility(View.GONE);
                        // The seek bar works in milliseconds, because its maximum is set from
                        // getDuration just below.
                        mediaPlayer.seekTo(ChapterActivity.getInstance().getTimeSeekBarProgress());
                        mediaPlayer.start();
                        try {
                            notificationManager.notify(1, makeNotification("play").build());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        ChapterActivity.getInstance().setTimeSeekBarMax(mediaPlayer.getDuration());
                        ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_pause);
                        newUpdatePosition();
                        // On completion, reset returns the player to idle, and paused false makes
                        // the next start command or "play" broadcast load the source again instead
                        // of calling start.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.reset();
                                notificationManager.notify(1, makeNotification("pause").build());
                                ChapterActivity.getInstance().setTimeSeekBarProgress(0);
                                ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_play);
                                paused = false;
                            }
                        });
                        // Returning true marks the error as handled, so the player does not go on
                        // to call OnCompletionListener after an error.
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                return true;
                            }
                        });
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the system kills the service, it restarts it and redelivers the last intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        playerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                switch (intent.getAction()) {
                    // When paused, playback resumes. Otherwise the player was stopped or
                    // completed, so the current chapter's source is loaded again the same way
                    // onStartCommand does, but streaming without a connectivity check.
                    case "play":
                        if (paused) {
                            mp.start();
                            paused = false;
                            ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_pause);
                            notificationManager.notify(1, makeNotification("play").build());
                        } else {
                            try  {
                                SQLiteDatabase myDatabase = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                                String sql = "SELECT * FROM MyBooks WHERE title = "+DatabaseUtils.sqlEscapeString(title);
                                Cursor c = myDatabase.rawQuery(sql, null);
                                if (c.moveToFirst()) {
                                    ArrayList<String> hasAudio = new ArrayList<>();
                                    hasAudio.addAll(Arrays.asList(c.getString(c.getColumnIndex("hasAudio")).split(",")));
                                    if (hasAudio.get(position).equals("1")){
                                        File path = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title + File.separator + fileName);
                                        audioSource = path.getAbsolutePath();
                                    }
                                }
                                c.close();
                                myDatabase.close();
                                if (audioSource != null) {
                                    mp.setDataSource(audioSource);
                                    mp.prepare();
                                }else{
                                    ChapterActivity.getInstance().setProgressBarVisibility(View.VISIBLE);
                                    mp.setDataSource(audioLink);
                                    mp.prepareAsync();
                                    connecting = true;
                                    notificationManager.notify(1, makeNotification("play").build());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "pause":
                        // Pause acts only while audio is actually playing; a press in any other
                        // state is ignored.
                        if (mp.isPlaying()) {
                            mp.pause();
                            paused = true;
                            ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_play);
                            notificationManager.notify(1, makeNotification("pause").build());
                        }
                        break;

                    // Stop resets the player, zeroes the seek bar and ends the progress loop. If
                    // the last match check failed, the saved speed returns to 1.
                    case "stop":
                        mp.stop();
                        mp.reset();
                        ChapterActivity.getInstance().setProgressBarVisibility(View.GONE);
                        ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_play);
                        updatePosition = false;
                        ChapterActivity.getInstance().setTimeSeekBarProgress(0);
                        if (!checkMatch) {
                            SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
                            preferences.edit().putFloat("speed", 1f).commit();
                            preferences.edit().putInt("speedProgress", 8).commit();
                            ChapterActivity.getInstance().setSpeedTextView(1f);
                        }
                        paused = false;
                        // When the activity sends the stop, the whole service is torn down. A stop
                        // from the notification leaves the notification showing a play button,
                        // which reloads the source.
                        if(intent.getBooleanExtra("fromActivity",false)){
                            notificationManager.cancel(1);
                            intent.removeExtra("fromActivity");
                            unregisterReceiver(this);
                            stopSelf();
                        }else{
                            notificationManager.notify(1, makeNotification("pause").build());
                        }
                        break;

                    case "replay":
                        // Seeks 5000 ms back, and forward below, relative to the current position.
                        mp.seekTo(mp.getCurrentPosition() - 5000);
                        break;

                    case "forward":
                        mp.seekTo(mp.getCurrentPosition() + 5000);
                        break;

                    // Re-reads the stored speed into fresh PlaybackParams. When paused, the
                    // immediate start and pause applies the new parameters while leaving the
                    // player paused.
                    case "speed":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
                                speed = preferences.getFloat("speed", 1f);
                                PlaybackParams playbackParams = new PlaybackParams();
                                playbackParams.setSpeed(speed);
                                mp.setPlaybackParams(playbackParams);
                                if (paused) {
                                    mp.start();
                                    mp.pause();
                                }
                                ChapterActivity.getInstance().setSpeedTextView(speed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Compares the chapter the activity shows with the one loaded here. On a
                    // match, the old runnable is removed before newUpdatePosition so only one loop
                    // runs, and a "speed" broadcast reapplies and displays the stored speed.
                    case "checkMatch":
                        if (intent.getStringExtra("titleCheck").equals(title) &&
                                intent.getStringExtra("fileNameCheck").equals(fileName)){
                            if (mp.isPlaying() && !paused)
                               ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_pause);
                            handler.removeCallbacks(runnable);
                            newUpdatePosition();
                            sendBroadcast(new Intent("speed"));
                            playNewText = false;
                            checkMatch = true;

                        }else{
                            // On a mismatch, the loop stops feeding the activity's seek bar, and
                            // playNewText makes the next start command replace the current
                            // playback.
                            updatePosition = false;
                            playNewText = true;
                            ChapterActivity.getInstance().setSpeedTextView(1f);
                            showMessage("This is not the text you're listening to");
                            checkMatch = false;
                        }
                        break;

                    case "diff":
                        // Pulls the current value from the activity so the "update" intent can
                        // pass it back.
                        diff = ChapterActivity.getInstance().getDiff();
                        break;

                    case "bookmarkId":
                        bookmarkId = ChapterActivity.getInstance().getBookmarkId();
                        break;

                    // Close is a full teardown that also removes the notification. onDestroy
                    // unregisters the receiver again and swallows the resulting exception.
                    case "close":
                        mp.stop();
                        mp.reset();
                        notificationManager.cancel(1);
                        unregisterReceiver(this);
                        ChapterActivity.getInstance().setPlayButtonIcon(R.drawable.ic_play);
                        updatePosition = false;
                        ChapterActivity.getInstance().setTimeSeekBarProgress(0);
                        stopSelf();
                        break;

                    case "seekTo":
                        // The position extra is in milliseconds; when it is absent, the seek goes
                        // to the current position and changes nothing.
                        mp.seekTo(intent.getIntExtra("position",mp.getCurrentPosition()));
                        break;

                    case "update":
                        // Fired by tapping the notification body. MainActivity is restarted with
                        // every extra it needs to rebuild the chapter screen for what is playing.
                        try {
                            MainActivity.getInstance().setBackPressed(true);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        final Intent newIntent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        SQLiteDatabase myDatabase = getApplicationContext().openOrCreateDatabase("books",MODE_PRIVATE,null);
                        String sql = "SELECT * FROM MyBooks WHERE title = "+DatabaseUtils.sqlEscapeString(title);
                        Cursor c = myDatabase.rawQuery(sql,null);
                        c.moveToFirst();
                        String author = c.getString(c.getColumnIndex("author"));
                        String genre = c.getString(c.getColumnIndex("genre"));
                        // bookText holds all chapters joined by the delimiter "stop123"; for
                        // "Astop123B", position 1 yields "B".
                        String text = c.getString(c.getColumnIndex("bookText")).split("stop123")[position];

                        c.close();
                        myDatabase.close();

                        final Intent backActivity = new Intent(getApplicationContext(), MainActivity.class);
                        backActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        backActivity.putExtra("buildStack",true);
                        backActivity.putExtra("title",title);
                        backActivity.putExtra("author", author);
                        backActivity.putExtra("genre", genre);
                        backActivity.putExtra("chapterName",chapterName);
                        backActivity.putExtra("fileName",fileName);
                        backActivity.putExtra("audioLink",audioLink);
                        backActivity.putExtra("text", text);
                        backActivity.putExtra("duration",duration);
                        backActivity.putExtra("position",position);
                        backActivity.putExtra("diff", diff);
                        backActivity.putExtra("bookmarkId", bookmarkId);
                        // Passes the loaded duration in milliseconds, so the rebuilt screen can
                        // size its seek bar.
                        backActivity.putExtra("max", mp.getDuration());
                        startActivity(backActivity);
                        break;
                }
            }
        };
        // Every action listed here must also have a case in the switch, and the reverse.
        IntentFilter filter = new IntentFilter();
        filter.addAction("checkMatch");
        filter.addAction("pause");
        filter.addAction("play");
        filter.addAction("stop");
        filter.addAction("seekTo");
        filter.addAction("replay");
        filter.addAction("forward");
        filter.addAction("speed");
        filter.addAction("diff");
        filter.addAction("bookmarkId");
        filter.addAction("close");
        filter.addAction("update");
        registerReceiver(playerReceiver, filter);
    }

    /**
     * A playback value of "play" means audio is playing, so the notification offers a pause
     * button; any other value offers play. The notification sets nothing but content and actions:
     * its button order (play or pause, stop, close) is what the compact view's indices 0, 1, 2
     * refer to.
     */
    private NotificationCompat.Builder makeNotification(String playback) {

        Intent nfPause = new Intent("pause");
            // All broadcast PendingIntents share request code 0 but have different actions, so
            // each one stays distinct.
            final PendingIntent pausePending = PendingIntent.getBroadcast(getApplicationContext(), 0, nfPause, 0);

        Intent nfPlay = new Intent("play");
        final PendingIntent playPending = PendingIntent.getBroadcast(getApplicationContext(), 0, nfPlay, 0);

        Intent nfStop = new Intent("stop");
        final PendingIntent stopPending = PendingIntent.getBroadcast(getApplicationContext(), 0, nfStop, 0);

        Intent nfClose = new Intent("close");
        final PendingIntent closePending = PendingIntent.getBroadcast(getApplicationContext(), 0, nfClose, 0);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(new Intent(getApplicationContext(), MainActivity.class));
        stackBuilder.addParentStack(MainActivity.class);

        Intent intent = new Intent("update");
        // Tapping the notification body sends "update", which the receiver turns into a
        // MainActivity launch.
        PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
        notification
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.drawable.ic_notification : R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setOngoing(true)
                .setWhen(0)
                .setShowWhen(false)
                .setChannelId(NOTIF_CHANNEL)
                .setContentIntent(contentIntent);

        // Clearing the flag here means only the first notification built after a stream starts
        // connecting shows "Connecting..."; later ones show the chapter name.
        if (connecting) {
            notification.setContentText("Connecting...");
            connecting = false;
        }
        else
            notification.setContentText(chapterName);

        if (playback.equals("play"))
            notification.addAction(R.drawable.ic_pause_w, "pause", pausePending);
        else
            notification.addAction(R.drawable.ic_play_w, "play", playPending);
        notification.addAction(R.drawable.ic_stop_w, "stop", stopPending)
                .addAction(R.drawable.ic_close_w,"close", closePending)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0,1,2));

        return notification;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Every 100 ms, the loop copies the player position into the activity's seek bar unless the
     * user is touching it. It reschedules itself until updatePosition is cleared or the position
     * reaches the duration. It overwrites the runnable field, so any earlier loop must be removed
     * first.
     */
    private void newUpdatePosition(){
        updatePosition = true;
        runnable = new Runnable() {
            @Override
            public void run() {
                if (updatePosition && mp.getCurrentPosition() < mp.getDuration()) {
                    if (!ChapterActivity.getInstance().getTouched())
                        ChapterActivity.getInstance().setTimeSeekBarProgress(mp.getCurrentPosition());
                    handler.postDelayed(this,100);
                }
            }
        };
        handler.postDelayed(runnable,100);
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before release, so the loop never queries a released player.
        handler.removeCallbacks(runnable);
        mp.stop();
        mp.reset();
        mp.release();
        try {
        // The receiver may already be unregistered by "stop" or "close", so the exception that
        // follows is ignored.
        unregisterReceiver(playerReceiver);
        }catch (Exception e){

        }

        super.onDestroy();
    }

    /**
     * Shows the text as a long toast on the application context, so it also works without an
     * activity.
     */
    public void showMessage(String info) {
        Toast.makeText(getApplicationContext(),info,Toast.LENGTH_LONG).show();
    }
}
