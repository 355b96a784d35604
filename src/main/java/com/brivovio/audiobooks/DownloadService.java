/*
 * Runs as a foreground service while chapter audio downloads are pending, and listens for the
 * download manager's completion and notification-click broadcasts. Pending downloads are shared
 * through the "ids" preferences string. Each completion removes its entry, marks the chapter as
 * having audio in the MyBooks table on success, and posts a notification that goes through
 * OnCompleteService. The service stops itself once the string is empty. A tap on the system
 * download notification looks up the book and reopens MainActivity with it. Both receivers are
 * registered in onCreate and unregistered in onDestroy, and both write the shared title and prefs
 * fields.
 */
package com.brivovio.audiobooks;

import android.app.DownloadManager;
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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class DownloadService extends Service {

    /**
     * Receivers registered in onCreate and unregistered and cleared in onDestroy; being static,
     * they are shared by every instance of the class.
     */
    private static BroadcastReceiver onComplete, onClick;
    /**
     * Id of the latest completion notification, assigned by updateNotifId just before each one is
     * posted.
     */
    private int notifId;
    /**
     * Book title of the broadcast being handled; each receiver resets it to null before matching,
     * so a title from an earlier broadcast is never reused.
     */
    private String title;

    /**
     * Preferences file "ids", loaded again by each receiver on every broadcast.
     */
    private SharedPreferences prefs;
    private static final String NOTIF_CHANNEL = "audiobooksChannel";

    public DownloadService() {
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The channel id must match the channel created below on API 26+. The minimum priority
        // keeps this ongoing notification unobtrusive.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification : R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Download running...")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setChannelId(NOTIF_CHANNEL)
                .build();
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and older versions ignore the channel id
        // set on the builder. Sound, lights and vibration are turned off, so the running and
        // completion notifications posted on this channel stay silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            CharSequence name = getApplicationContext().getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(NOTIF_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("AudioBooks Downloads");
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notifManager.createNotificationChannel(mChannel);
        }
        // Id 2 is kept for this notification. Completion notifications take ids from
        // updateNotifId, which start at 3, so they never replace it.
        startForeground(2, notification);

        // Handles every finished download, failed ones included; the broadcast carries a single
        // download id.
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prefs = getSharedPreferences("ids", MODE_PRIVATE);
                //ids for the books being downloaded are stored as downloadId,,,bookTitle,,,chapterIndex;;;downloadId2,,,bookTitle,,,chapterIndex...
                String currIds = prefs.getString("ids", ""); //get current ids
                // No pending entries means there is nothing left to track, so the service stops
                // itself.
                if (currIds.equals("")){
                    context.stopService(new Intent(getApplicationContext(), DownloadService.class));
                    return;
                }
                ArrayList<String> idsArray = new ArrayList<>();
                // Splitting on ";;;" gives one element per pending download; a string with no
                // separator gives a single entry.
                Collections.addAll(idsArray, currIds.split(";;;")); //add them array
                ArrayList<String[]> idsTitleArray = new ArrayList<>();
                // Example: "12,,,Book,,,3" splits to ["12", "Book", "3"], so index 0 is the
                // download id, 1 the title and 2 the chapter index.
                for (String i: idsArray){
                    idsTitleArray.add(i.split(",,,")); //separate each entry's id, title & chapter index
                }
                long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID); //complete id
                String[] idTitle = new String[3];
                title = null; // a download that no entry records, such as a cover, matches no title
                for (String[] i : idsTitleArray) {
                    if (i[0].equals(String.valueOf(downloadId))) { //if this id matches the one in iterator
                        title = i[1]; //get title
                        idTitle = i; //matching entry
                        break;
                    }
                }
                // Downloads with no pending entry return here, before the database is opened.
                if (title == null)
                    return;
                SQLiteDatabase myDatabase = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                // Creates the table on first use so the query below cannot fail on a missing
                // table; the column list matches the click receiver's.
                myDatabase.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");
                // sqlEscapeString quotes the title, so titles containing apostrophes still match.
                Cursor c = myDatabase.rawQuery("SELECT * FROM MyBooks WHERE title = " + DatabaseUtils.sqlEscapeString(title), null);
                ArrayList<String> hasAudioArray = new ArrayList<>(); //for storing which chapters has audio
                ArrayList<String> listItemsArray = new ArrayList<>(); //chapter names for use with notifications
                // hasAudio holds one comma-separated flag per chapter, and listItems separates
                // chapter names with ",,", so both lists are indexed by chapter index.
                if (c.moveToFirst()) {
                    String hasAudio = c.getString(c.getColumnIndex("hasAudio"));
                    Collections.addAll(hasAudioArray, hasAudio.split(","));
                    String listItems = c.getString(c.getColumnIndex("listItems"));
                    Collections.addAll(listItemsArray, listItems.split(",,"));
                }
                c.close();

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c2 = manager.query(query);
                // The entry is removed from the pending list only when the download manager still
                // has a record for this id.
                if (c2.moveToFirst()) {
                    int status = c2.getInt(c2.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Parsed from the entry's third field; it indexes both hasAudioArray and
                    // listItemsArray below.
                    int chapterIndex = Integer.parseInt(idTitle[2]);
                    // Removes by reference: idTitle is the same array object found in the loop, so
                    // exactly that entry is dropped.
                    idsTitleArray.remove(idTitle); //remove completed download from the array of ids
                    //put updated array of ids back into ids
                    idsArray.clear();
                    for (String[] i : idsTitleArray) {
                        idsArray.add(TextUtils.join(",,,", i));
                    }
                    // commit writes synchronously, so the emptiness check further down reads the
                    // updated string.
                    prefs.edit().putString("ids", TextUtils.join(";;;", idsArray)).commit();
                    // A failed download leaves the chapter's flag unchanged; only its pending
                    // entry is dropped.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        //update that download and commit the edit in the database
                        hasAudioArray.remove(chapterIndex); //replace the entry at the chapter's index with "1"
                        hasAudioArray.add(chapterIndex, "1");
                        myDatabase.execSQL("UPDATE MyBooks SET hasAudio = " + DatabaseUtils.sqlEscapeString(TextUtils.join(",", hasAudioArray)) + " WHERE title = " + DatabaseUtils.sqlEscapeString(title));

                        //push a notification about the completed download; tapping it starts OnCompleteService, which brings back MainActivity with this book
                        Intent onCompleteService = new Intent(getApplicationContext(), OnCompleteService.class);
                        // Reads the row again for author and genre, which are passed on as extras.
                        Cursor theseBooks = myDatabase.rawQuery("SELECT * FROM MyBooks WHERE title = " + DatabaseUtils.sqlEscapeString(title), null);
                        theseBooks.moveToFirst();
                        onCompleteService.putExtra("stackDownload", true);
                        onCompleteService.putExtra("title", title);
                        onCompleteService.putExtra("author", theseBooks.getString(theseBooks.getColumnIndex("author")));
                        onCompleteService.putExtra("genre", theseBooks.getString(theseBooks.getColumnIndex("genre")));
                        theseBooks.close();
                        // A fresh id for each completion keeps earlier completion notifications on
                        // screen rather than replacing them.
                        updateNotifId();
                        // notifId doubles as the request code, so each completion gets its own
                        // PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite
                        // an older notification's extras with this book's.
                        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), notifId, onCompleteService, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification : R.mipmap.ic_launcher)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                .setContentTitle(listItemsArray.get(chapterIndex))
                                .setContentText(title)
                                .setSubText("Download completed")
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setChannelId(NOTIF_CHANNEL);
                        Notification notification = builder.build();
                        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notifManager.notify(notifId, notification);
                        Toast.makeText(context, title + "\n" + listItemsArray.get(chapterIndex) + "\nDOWNLOAD COMPLETED", Toast.LENGTH_LONG).show();
                        //if user hasn't exited from book's activity, make an intent to update the BookActivity's listview
                        //checking if the book is running ensures the listview isn't updated whenever downloadcomplete receiver is triggered
                        if (prefs.getBoolean(title + ",,,running", false)) {
                            // Receivers registered with LocalBroadcastManager for the
                            // "updateListView" action get this; the broadcast stays inside the
                            // app's process.
                            Intent updateListView = new Intent("updateListView");
                            updateListView.setClass(getApplicationContext(), BookActivity.class);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(updateListView);
                        }
                    }
                    // Stop after the last pending download has finished, or failed.
                    if (prefs.getString("ids", "").equals(""))
                        context.stopService(new Intent(getApplicationContext(), DownloadService.class));
                }
                // Reached on every path after a title match, including when the download manager
                // has no row for the id.
                myDatabase.close();
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Handles taps on the system download notification; its extra holds an array of download
        // ids, and only the first one is matched.
        onClick = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prefs = getSharedPreferences("ids", MODE_PRIVATE);
                //ids for the books being downloaded are stored as downloadId,,,bookTitle,,,chapterIndex;;;downloadId2,,,bookTitle,,,chapterIndex...
                String currIds = prefs.getString("ids", ""); //get current ids
                if (currIds.equals("")){
                    context.stopService(new Intent(getApplicationContext(), DownloadService.class));
                    return;
                }
                ArrayList<String> idsArray = new ArrayList<>();
                Collections.addAll(idsArray, currIds.split(";;;")); //add them array
                ArrayList<String[]> idsTitleArray = new ArrayList<>();
                for (String i: idsArray){
                    idsTitleArray.add(i.split(",,,")); //separate each entry's id, title & chapter index
                }
                long[] downloadIds = intent.getExtras().getLongArray(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS); //clicked ids
                title = null;
                for (String[] i : idsTitleArray) {
                    // The null check covers an intent without the ids extra; then no title matches
                    // and the receiver returns.
                    if (downloadIds != null && i[0].equals(String.valueOf(downloadIds[0]))) { //if this id matches the one in iterator
                        title = i[1]; //get title
                        break;
                    }
                }
                if (title == null)
                    return;
                Intent returnToMain = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity instead of stacking another one;
                // NEW_TASK is required because the activity is started from a service context.
                returnToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                SQLiteDatabase myDatabase = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                myDatabase.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");
                Cursor c = myDatabase.rawQuery("SELECT * FROM MyBooks WHERE title = " + DatabaseUtils.sqlEscapeString(title), null);
                c.moveToFirst();
                // These are the same extras as the completion notification's intent, so
                // MainActivity opens the book the same way from either path.
                returnToMain.putExtra("stackDownload", true);
                returnToMain.putExtra("title", title);
                returnToMain.putExtra("author", c.getString(c.getColumnIndex("author")));
                returnToMain.putExtra("genre", c.getString(c.getColumnIndex("genre")));
                c.close();
                myDatabase.close();
                startActivity(returnToMain);
            }
        };
        registerReceiver(onClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Sets notifId to the next notification id, starting at 3, and stores it. Example: a stored 7
     * gives 8. At Integer.MAX_VALUE it wraps back to 3, so the +1 never overflows.
     */
    public void updateNotifId(){
        SharedPreferences notifIdPrefs = getSharedPreferences("notifId", MODE_PRIVATE);
        if (notifIdPrefs.contains("lastNotifId") && notifIdPrefs.getInt("lastNotifId", 3) != Integer.MAX_VALUE)
            notifId = notifIdPrefs.getInt("lastNotifId", 3) + 1;
        else
            notifId = 3;
        // commit stores the new id synchronously, before it is used for the notification.
        notifIdPrefs.edit().putInt("lastNotifId", notifId).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, and onCreate then
        // registers the receivers again; all the work happens in the receivers, not here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers registered on this context have to be unregistered before it is destroyed.
        unregisterReceiver(onComplete);
        unregisterReceiver(onClick);
        onClick = null; onComplete = null;
    }

}
