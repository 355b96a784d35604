/*
 * Shows one audiobook's chapter list and manages the copy kept on the device. On create it looks
 * the title up in the private SQLite table MyBooks. If the row exists, the chapter, link,
 * duration, size and audio-flag lists are rebuilt from its delimited columns. If not, ReadInfo
 * downloads and parses the info file into those lists, and ReadBook then downloads the text and
 * inserts the row. Adapter draws rows from these shared, index-aligned lists plus checkedPos and
 * ids. getAudio and deleteAudio switch the list into a selection screen; downloads are queued
 * through DownloadManager, recorded in the "ids" preference, and reflected back through a local
 * broadcast receiver and the static instance.
 */
package com.brivovio.audiobooks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class BookActivity extends AppCompatActivity
{
    /**
     * Set in init and returned by getInstance, so it always refers to the most recently created
     * instance; the download receiver reaches the current screen through it.
     */
    private static BookActivity activity;
    /**
     * bookLink is set only at the end of ReadInfo.onPostExecute, together with showing the
     * download button, so ReadBook never runs before it has a value.
     */
    private String title, author, genre, duration, bookLink;
    /**
     * listItems, durations and memorySpace are parallel lists indexed by chapter position; the
     * same index is used in audioLinks, hasAudio, chaptersText, checkedPos and ids.
     */
    private final ArrayList<String> listItems = new ArrayList<>();
    private final ArrayList<String> durations = new ArrayList<>();
    private final ArrayList<String> memorySpace = new ArrayList<>();
    /**
     * One "1" or "0" per chapter, telling whether that chapter's audio file is stored; it stays
     * empty until the book row exists in the database.
     */
    private ArrayList<String> hasAudio = new ArrayList<>();
    /**
     * The book text split on the "stop123" marker, one element per chapter, read by list position
     * when a chapter is opened.
     */
    private String[] chaptersText;
    private TextView titleBox, authorBox, genreBox, durationBox, gettingInfo;
    private ProgressBar progressBar;
    private ListView listView;
    private Button downloadButton;
    /**
     * clickable gates row taps and is false while a selection screen is open; recreate is set by
     * onPause so that onStart rebuilds the adapter; deletion switches the selection screen from
     * download mode to delete mode.
     */
    private boolean clickable, recreate, deletion;
    private CheckBox selectAll;
    /**
     * lastSeenChapter is -1 when no chapter is stored for this title. constrCase records which
     * Adapter constructor ran last (1, 2 or 3) so onStart can rebuild the same kind of list; 0
     * means none has run yet.
     */
    private int lastSeenChapter, constrCase = 0;
    private ImageView thumbBox;
    private BroadcastReceiver updateListView;
    /**
     * Waits for the cover download, and is null once it has been unregistered.
     */
    private BroadcastReceiver thumbReceiver;
    private ImageButton getAudioButton, deleteAudioButton;
    /**
     * Download ID per chapter position, or null when that chapter has no queued download;
     * updateIds refills it to exactly listItems.size() slots.
     */
    private ArrayList<Long> ids = new ArrayList<>(listItems.size());
    private ArrayList<String> audioLinks = new ArrayList<>();
    private ConstraintLayout audioConstraintLayout;
    /**
     * Row selection flags for the selection screens; every Adapter constructor replaces it with a
     * new all-false array of the current chapter count.
     */
    private boolean[] checkedPos;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar2));

        // Starts the ads library and loads the banner before any book data is read, so the banner
        // does not depend on which branch below runs.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Must run before the database lookup: it reads title from the intent and finds every view
        // used in both branches below.
        init();

        // The table is created if absent so the SELECT below also works on the first run, before
        // any book has been saved.
        SQLiteDatabase db = getApplicationContext().
                            openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, " +
                   "duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace " +
                   "TEXT, hasAudio TEXT, bookText TEXT);");

        // The title is the row key; sqlEscapeString turns it into a quoted SQL literal, so a quote
        // inside a title does not break the statement.
        Cursor c = db.rawQuery("SELECT * FROM MyBooks WHERE title = " +
                            DatabaseUtils.sqlEscapeString(title), null);

        // if the book is already in the database
        if (c.moveToFirst())
        {
            // get the thumb cache and display it
            File thumb = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                  title + File.separator + "/thumb.jpg");
            thumbBox.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
            thumbBox.setVisibility(ImageView.VISIBLE);

            // read database book info
            genre = c.getString(c.getColumnIndex("genre"));
            duration = c.getString(c.getColumnIndex("duration"));
            // Each split mirrors the join done in ReadBook.onPostExecute: chapter names use ",,",
            // sizes use ";" and the other columns use ",". For example, a stored "Intro,,Part One"
            // becomes two list entries.
            Collections.addAll(listItems, c.getString(
                    c.getColumnIndex("listItems")).split(",,"));
            Collections.addAll(audioLinks, c.getString(
                    c.getColumnIndex("audioLinks")).split(","));
            Collections.addAll(durations, c.getString(
                    c.getColumnIndex("durations")).split(","));
            Collections.addAll(memorySpace, c.getString(
                    c.getColumnIndex("memorySpace")).split(";"));
            Collections.addAll(hasAudio, c.getString(
                    c.getColumnIndex("hasAudio")).split(","));

            // The delete button is offered only when at least one chapter's audio is marked as
            // stored.
            if (hasAudio.contains("1"))
                deleteAudioButton.setVisibility(ImageButton.VISIBLE);

            String text = c.getString(c.getColumnIndex("bookText"));

            durationBox.setText("duration: " + duration);
            durationBox.setVisibility(TextView.VISIBLE);
            clickable = true;

            // populate text and audio
            downloadButton.setVisibility(Button.GONE);
            // Same marker split as in ReadBook.onPostExecute; chaptersText[i] becomes the text
            // handed to the chapter screen for row i.
            chaptersText = text.split("stop123");
            // This constructor also calls updateIds, so rows with a queued download show their
            // progress bar right away.
            listView.setAdapter(new Adapter(listItems));

            getAudioButton.setVisibility(ImageButton.VISIBLE);
            getAudioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // May first show the background-running help dialog, until the "protected"
                    // flag has been stored.
                    checkProtected();
                    getAudio();
                }
            });

            // The cursor is closed separately in each branch, before the database is closed
            // further down.
            c.close();
        }

        else
        {
            c.close();
            // The list is hidden until ReadInfo fills it; only the spinner and the "getting info"
            // text are shown.
            listView.setVisibility(ListView.INVISIBLE);
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            gettingInfo = findViewById(R.id.textView7);
            gettingInfo.setVisibility(TextView.VISIBLE);

            // ReadInfo also fetches the cover from its background thread, which is why the cached
            // branch of downloadThumb posts to the UI thread.
            if (isOnline())
                new ReadInfo().execute();

            else
            {
                progressBar.setVisibility(ProgressBar.GONE);
                gettingInfo.setVisibility(TextView.GONE);
                showMessage("Please check your internet connection");
            }
        }
        db.close();

        deleteAudioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteAudio();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // block touches while the text is downloading
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                new ReadBook().execute();
            }
        });
    }

    // save the book thumbnail in the local memory
    public void downloadThumb()
    {
        // When storage is not mounted, nothing is downloaded and no cover is shown.
        if (Objects.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED))
        {
            // The cover goes in the app's Downloads folder under a subfolder named after the
            // title; audio files use the same folder, and onDestroy clears it.
            final File thumb = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                  title + File.separator + "thumb.jpg");

            // if thumb isn't already in memory, download it
            if (!thumb.exists())
            {
                Uri uri = Uri.parse(getIntent().getStringExtra("thumbLink"));
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(title);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setDestinationInExternalFilesDir(this,
                    Environment.DIRECTORY_DOWNLOADS, title + File.separator + "thumb.jpg");
                
                DownloadManager manager =
                (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                
                try
                {
                    // A failed enqueue is only logged; the receiver below is still registered.
                    manager.enqueue(request);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // display the cover once the download is completed
                registerReceiver(thumbReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // display the downloaded book cover
                        File thumb = new File(getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS),
                                title + File.separator + "/thumb.jpg");
                        thumbBox.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
                        thumbBox.setVisibility(ImageView.VISIBLE);

                        // unregister this broadcast receiver after it's done
                        unregisterReceiver(this);
                        // Nulling the field tells onDestroy that the receiver is already gone;
                        // unregistering the same receiver twice would throw
                        // IllegalArgumentException.
                        thumbReceiver = null;
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

            // if it's cached, display it, on the UI thread, since ReadInfo calls this method from
            // its background thread
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        thumbBox.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
                        thumbBox.setVisibility(ImageView.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    protected void onStart()
    {
        // indicate that this activity is running
        SharedPreferences activeBook = getSharedPreferences("ids", Context.MODE_PRIVATE);
        // The "<title>,,,running" key marks this screen as visible. The download receiver checks
        // it before rebuilding the list, and onPause removes it; commit writes it synchronously.
        activeBook.edit().putBoolean(title + ",,,running", true).commit();

        // recreate is false on the first start after onCreate, which has already built the
        // adapter, so the list is rebuilt only when returning from a pause.
        if (recreate)
        {
            recreate = false;

            // Rebuilds the same kind of adapter that was showing. Case 3 passes the select-all
            // state so those rows come back ticked, while single ticks are lost because every
            // constructor resets checkedPos.
            switch (constrCase)
            {
                case 1:
                    listView.setAdapter(new Adapter(listItems));
                    if (hasAudio.contains("1"))
                        deleteAudioButton.setVisibility(ImageButton.VISIBLE);
                    break;
                case 2:
                    listView.setAdapter(new Adapter(listItems, View.VISIBLE));
                    break;
                case 3:
                    listView.setAdapter(new Adapter(listItems, View.VISIBLE,
                            selectAll.isChecked()));
                    break;
                // Nothing to rebuild when no adapter has been made yet, for example while ReadInfo
                // is still running.
                default: case 0:
            }
        }

        // Scrolls to the chapter opened last; -1 means none is stored for this title.
        if (lastSeenChapter != -1)
            listView.setSelection(lastSeenChapter);

        super.onStart();
    }

    @Override
    protected void onPause()
    {
        // indicate that the activity is no longer active
        SharedPreferences activeBook = getSharedPreferences("ids", MODE_PRIVATE);
        // Removing the key stops the download receiver from rebuilding a list that is not on
        // screen; onStart rebuilds it instead because recreate is set next.
        activeBook.edit().remove(title + ",,,running").commit();

        recreate = true;
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // delete the downloaded files if the book wasn't downloaded
        if (downloadButton.getVisibility() == Button.VISIBLE)
        {
            File thumbDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title);
            if (Objects.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)
                    && thumbDir.exists())
            {
                // listFiles returns null on an I/O error or when the path is not a directory, and
                // requireNonNull then throws.
                for (File file : Objects.requireNonNull(thumbDir.listFiles()))
                    file.delete();

                // A directory can be deleted only once it is empty, which is why its files are
                // deleted first.
                thumbDir.delete();
            }
        }
        // A cover that was still downloading no longer has a screen to show it.
        if (thumbReceiver != null)
            unregisterReceiver(thumbReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Reuses the main screen's menu, hiding three of its items and forcing help to be visible.
        menu.findItem(R.id.recent_books).setVisible(false);
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.help).setVisible(true);
        menu.findItem(R.id.about).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.help:
                showHelp();
                break;

            case R.id.more_apps:
                // Opens the developer's store listing through a plain VIEW intent.
                Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
                moreAppsIntent.setData(Uri.parse(
                        "https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                startActivity(moreAppsIntent);
                break;

            case R.id.send_feedback:
                // Offers the subject and recipient to an email app; when none can handle the
                // intent, a toast is shown instead of crashing.
                Intent sendFeedbackIntent = new Intent(Intent.ACTION_SENDTO);
                sendFeedbackIntent.setType("message/rfc822");
                sendFeedbackIntent.setData(Uri.parse("mailto:"));
                sendFeedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "support@mail.example"
                });

                sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.app_name));

                try { startActivity(sendFeedbackIntent); }
                catch (ActivityNotFoundException ex)
                { showMessage("There are no email clients installed"); }
                break;

            case R.id.share:
                // Sends a plain-text recommendation through the system chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareMessage = "Hey check out AudioBooks"
                    + " at: " + "https://play.google.com/store/apps/details?id=" +
                        "com.brivovio.audiobooks";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                break;
        }

        // Every item, handled or not, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetTextI18n")
    private void init()
    {
        // Set first so that getInstance returns this screen as soon as any receiver can run.
        activity = this;

        // The intent must carry "title": it is used as the database key, file folder and
        // preference key, and title.length() below throws if it is missing.
        title = getIntent().getStringExtra("title");
        author = getIntent().getStringExtra("author");
        genre = getIntent().getStringExtra("genre");
        titleBox = findViewById(R.id.textView3);
        // Titles longer than 40 characters get a smaller size. On narrow screens adaptTextSize
        // sets 14 instead.
        if (title.length() > 40) titleBox.setTextSize(16);
        // On screens narrower than 500 px this overrides the size chosen on the line above.
        adaptTextSize(titleBox, 14);
        titleBox.setText(title);

        thumbBox = findViewById(R.id.imageView);
        authorBox = findViewById(R.id.textView8);
        adaptTextSize(authorBox, 12);
        authorBox.setText("by " + author);

        genreBox = findViewById(R.id.textView39);
        adaptTextSize(genreBox, 12);

        // Turns a list like "drama,poetry" into "drama, poetry" for display; the stored genre
        // keeps its original form.
        genreBox.setText(genre.contains(",") ? genre.replace(",", ", ") : genre);

        durationBox = findViewById(R.id.textView9);
        adaptTextSize(durationBox, 12);

        downloadButton = findViewById(R.id.button5);
        getAudioButton = findViewById(R.id.imageButton3);
        deleteAudioButton = findViewById(R.id.imageButton4);
        audioConstraintLayout = findViewById(R.id.audioConstraintLayout);
        selectAll = findViewById(R.id.checkBox);
        listView = findViewById(R.id.listView);

        // get the last chapter that user visited
        SharedPreferences lastSeenChaptersPref =
        getSharedPreferences("lastSeenChapters", Context.MODE_PRIVATE);
        // A value of -1 means no row is highlighted and onStart does not scroll.
        lastSeenChapter = lastSeenChaptersPref.getInt(title, -1);

        // if another chapter activity needs to be ran from here
        if (getIntent().getBooleanExtra("buildStack", false))
        {
            Intent chapterIntent = new Intent(getApplicationContext(), ChapterActivity.class);
            chapterIntent.putExtra("title", getIntent().getStringExtra("title"));
            chapterIntent.putExtra("chapterName", getIntent().getStringExtra("chapterName"));
            chapterIntent.putExtra("fileName", getIntent().getStringExtra("fileName"));
            chapterIntent.putExtra("audioLink", getIntent().getStringExtra("audioLink"));
            chapterIntent.putExtra("text", getIntent().getStringExtra("text"));
            chapterIntent.putExtra("duration", getIntent().getStringExtra("duration"));
            chapterIntent.putExtra("position", getIntent().getIntExtra("position", -1));
            chapterIntent.putExtra("diff", getIntent().getIntExtra("diff", 0));
            chapterIntent.putExtra("bookmarkId", getIntent().getIntExtra("bookmarkId", -1));
            chapterIntent.putExtra("max", getIntent().getIntExtra("max", 0));
            // The chapter screen opened this way is kept out of the recents list.
            chapterIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(chapterIntent);

            getIntent().removeExtra("buildStack");
            getIntent().removeExtra("chapterName");
            getIntent().removeExtra("fileName");
            getIntent().removeExtra("audioLink");
            getIntent().removeExtra("text");
            getIntent().removeExtra("duration");
            getIntent().removeExtra("position");
            getIntent().removeExtra("diff");
            getIntent().removeExtra("bookmarkId");
        }

        // A "time" extra opens the chapter screen at a saved point. Here position and diff arrive
        // as strings, so a missing or non-numeric value makes Integer.parseInt throw.
        if (getIntent().getStringExtra("time") != null)
        {
            Intent chapterIntent = new Intent(getApplicationContext(), ChapterActivity.class);
            chapterIntent.putExtra("title", getIntent().getStringExtra("title"));
            chapterIntent.putExtra("chapterName", getIntent().getStringExtra("chapterName"));
            chapterIntent.putExtra("fileName", getIntent().getStringExtra("fileName"));
            chapterIntent.putExtra("audioLink", getIntent().getStringExtra("audioLink"));
            chapterIntent.putExtra("text", getIntent().getStringExtra("text"));
            chapterIntent.putExtra("duration", getIntent().getStringExtra("duration"));
            chapterIntent.putExtra("position",
                    Integer.parseInt(getIntent().getStringExtra("position")));
            chapterIntent.putExtra("time", getIntent().getStringExtra("time"));
            chapterIntent.putExtra("diff",
                    Integer.parseInt(getIntent().getStringExtra("diff")));
            chapterIntent.putExtra("bookmarkId", getIntent().getIntExtra("bookmarkId", -1));
            startActivity(chapterIntent);

            getIntent().removeExtra("chapterName");
            getIntent().removeExtra("fileName");
            getIntent().removeExtra("audioLink");
            getIntent().removeExtra("text");
            getIntent().removeExtra("duration");
            getIntent().removeExtra("position");
            getIntent().removeExtra("time");
            getIntent().removeExtra("diff");
            getIntent().removeExtra("bookmarkId");
        }
    }

    // set the text size in according to screen size
    private void adaptTextSize(TextView textView, float textSize)
    {
        // Width is in pixels. For example, a 480 px wide display gets the given size, while at
        // 1080 px the size from the layout is kept.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        if (size.x < 500)
            textView.setTextSize(textSize);
    }

    // display audio download screen
    private void getAudio()
    {
        // The "ids" preference holds the queue of pending downloads as id,,,title,,,position
        // entries joined by ";;;".
        final SharedPreferences idsPrefs = getSharedPreferences("ids", Context.MODE_PRIVATE);

        getAudioButton.setVisibility(ImageButton.INVISIBLE);
        deleteAudioButton.setVisibility(ImageButton.GONE);
        audioConstraintLayout.setVisibility(ConstraintLayout.VISIBLE);
        // Row taps are disabled while chapters are being chosen.
        clickable = false;

        // The VISIBLE mode shows sizes and checkboxes, and the new adapter starts with nothing
        // selected.
        listView.setAdapter(new Adapter(listItems, View.VISIBLE));

        // Select-all rebuilds the adapter, which then ticks every row whose audio is not yet
        // stored.
        selectAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listView.setAdapter(new Adapter(listItems, View.VISIBLE,
                    selectAll.isChecked()));
            }
        });

        // The same button serves both the download and the delete screen; its text and listener
        // are replaced each time a screen opens.
        Button startDownload = findViewById(R.id.button6);
        startDownload.setText("Download");

        startDownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isOnline())
                {
                    // check if external storage is mounted
                    if (Objects.equals(Environment.getExternalStorageState(),
                                       Environment.MEDIA_MOUNTED))
                    {
                        // Only ticked rows are queued; x indexes audioLinks, listItems and the
                        // stored ids entry alike.
                        for (int x = 0; x < checkedPos.length; x++)
                            if (checkedPos[x])
                            {
                                String link = audioLinks.get(x);
                                Uri uri = Uri.parse(link);
                                // The file name is the last path segment of the link, such as
                                // "ch01_64kb.mp3" from ".../book/ch01_64kb.mp3"; deleteAudio
                                // derives the same name to find the file.
                                String audioName = link.substring(link.lastIndexOf("/") + 1);

                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setTitle(listItems.get(x));
                                request.setDescription(title);
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE);
                                // Audio is saved in the same per-title folder as the cover.
                                request.setDestinationInExternalFilesDir(BookActivity.this,
                                        Environment.DIRECTORY_DOWNLOADS,
                                        title + File.separator + audioName);
                                request.setVisibleInDownloadsUi(true);

                                DownloadManager manager =
                                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                                // download it, also get it's ID and store it
                                String[] info = {String.valueOf(manager.enqueue(request)),
                                        title, String.valueOf(x)};
                                String idsStr = idsPrefs.getString("ids", "");
                                // The first entry is stored alone; later entries are appended
                                // after a ";;;" separator.
                                idsStr = idsStr.equals("") ? TextUtils.join(",,,", info) :
                                        idsStr + ";;;" + TextUtils.join(",,,", info);
                                // commit writes synchronously, so every entry is stored before
                                // DownloadService is started below.
                                idsPrefs.edit().putString("ids", idsStr).commit();
                            }

                        // broadcast receiver which updates the ListView when download is complete
                        updateListView = new BroadcastReceiver()
                        {
                            @Override
                            public void onReceive(Context context, Intent intent)
                            {
                                // update download status from database
                                SQLiteDatabase db = getApplicationContext().
                                        openOrCreateDatabase("books",
                                                Context.MODE_PRIVATE, null);
                                db.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title " +
                                        "TEXT, author TEXT, genre TEXT, duration TEXT, " +
                                        "listItems TEXT, audioLinks TEXT, durations TEXT, " +
                                        "memorySpace TEXT, hasAudio TEXT, bookText TEXT);");

                                Cursor c = db.rawQuery("SELECT * FROM MyBooks" +
                                        " WHERE title = " +
                                        DatabaseUtils.sqlEscapeString(title), null);

                                if (c.moveToFirst())
                                {
                                    // This reload updates the list of the instance that registered
                                    // the receiver; its contents are then handed to the current
                                    // instance below.
                                    hasAudio.clear();
                                    Collections.addAll(hasAudio, c.getString(
                                            c.getColumnIndex("hasAudio")).split(","));
                                }
                                c.close();

                                // The current screen may show another book, whose state
                                // this book's data must not replace.
                                if (title.equals(getInstance().title))
                                {
                                    if (hasAudio.contains("1"))
                                    {
                                        getInstance().deleteAudioButton.setVisibility(
                                                ImageButton.VISIBLE);
                                        getInstance().deleteAudioButton.setOnClickListener(new
                                                View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                getInstance().deleteAudio();
                                            }
                                        });
                                    }

                                    // Both instances now share the same list object, so later
                                    // reloads through either of them are seen by both.
                                    getInstance().hasAudio = hasAudio;

                                    // to exit the audio download screen
                                    getInstance().audioConstraintLayout.setVisibility(
                                            ConstraintLayout.GONE);
                                    getInstance().getAudioButton.setVisibility(
                                            ImageButton.VISIBLE);
                                    getInstance().clickable = true;
                                    getInstance().deletion = false;

                                    // The list is rebuilt only while this title's screen is
                                    // between onStart and onPause; otherwise onStart rebuilds it
                                    // on return.
                                    if (idsPrefs.getBoolean(title + ",,,running", false))
                                        getInstance().listView.setAdapter(
                                            new Adapter(listItems));
                                }

                                // unregister this broadcast receiver
                                // if all downloads are complete
                                if (idsPrefs.getString("ids", "").equals(""))
                                {
                                    LocalBroadcastManager
                                            .getInstance(context)
                                            .unregisterReceiver(this);
                                    updateListView = null;
                                }
                            }
                        };

                        // register the broadcast receiver
                        LocalBroadcastManager manager = LocalBroadcastManager.
                                                        getInstance(getApplicationContext());
                        // LocalBroadcastManager delivers only within this process, so only local
                        // senders reach this receiver.
                        manager.registerReceiver(updateListView,
                                new IntentFilter("updateListView"));

                        // start download service to download audio files
                        Intent downloadIntent = new Intent(getApplicationContext(),
                            DownloadService.class);
                        getApplicationContext().startService(downloadIntent);

                        // The screen leaves selection mode at once, and the new adapter's
                        // updateIds marks the queued rows with a progress bar and cancel button.
                        clickable = true;
                        audioConstraintLayout.setVisibility(ConstraintLayout.GONE);
                        getAudioButton.setVisibility(ImageButton.VISIBLE);
                        listView.setAdapter(new Adapter(listItems));
                    }

                    else showMessage("Can't download. Please check your SD card");
                }

                else showMessage("Please check your internet connection");

                // Runs on every path, including the offline and no-storage messages, so the
                // select-all box never stays ticked.
                selectAll.setChecked(false);
                if (hasAudio.contains("1"))
                    deleteAudioButton.setVisibility(ImageButton.VISIBLE);
            }
        });
    }

    // display audio delete screen
    private void deleteAudio()
    {
        // Delete mode makes the adapter offer only chapters marked "1" and label the total as
        // space "freed".
        deletion = true;

        getAudioButton.setVisibility(ImageButton.INVISIBLE);
        deleteAudioButton.setVisibility(ImageButton.GONE);
        audioConstraintLayout.setVisibility(ConstraintLayout.VISIBLE);
        clickable = false;

        listView.setAdapter(new Adapter(listItems, View.VISIBLE));

        selectAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listView.setAdapter(new Adapter(listItems, View.VISIBLE,
                    selectAll.isChecked()));
            }
        });

        final Button startDelete = findViewById(R.id.button6);
        startDelete.setText("Delete");

        startDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // total counts ticked rows, and deleted counts only files that were actually
                // removed; both are reported in the toast.
                int total = 0, deleted = 0;

                for (int x = 0; x < checkedPos.length; x++)
                    if (checkedPos[x])
                    {
                        total++;

                        // get the file path and try to delete it
                        String link = audioLinks.get(x), audioName =
                                link.substring(link.lastIndexOf("/") + 1);
                        
                        try
                        {
                            // File.delete returns false when the file is missing, and the chapter
                            // then keeps its "1" flag.
                            if (new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                    title + File.separator + audioName).delete())
                            {
                                // file was deleted so update the database
                                deleted++;

                                // Replaces entry x with "0" without shifting the other indexes;
                                // for example, [1,1,0] with x = 0 becomes "0,1,0".
                                hasAudio.remove(x);
                                hasAudio.add(x, "0");
                                String hasAudioStr = TextUtils.join(",", hasAudio);

                                SQLiteDatabase db = getApplicationContext().
                                        openOrCreateDatabase("books",
                                                Context.MODE_PRIVATE, null);
                                // The whole flag string is rewritten for this title after each
                                // successful delete.
                                db.execSQL("UPDATE MyBooks SET hasAudio = " +
                                    DatabaseUtils.sqlEscapeString(hasAudioStr) +
                                    " WHERE title =  " +
                                    DatabaseUtils.sqlEscapeString(title));
                            }
                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                // back to normal
                deletion = false;
                audioConstraintLayout.setVisibility(ConstraintLayout.GONE);
                getAudioButton.setVisibility(ImageButton.VISIBLE);
                if (hasAudio.contains("1"))
                    deleteAudioButton.setVisibility(ImageButton.VISIBLE);
                clickable = true;
                listView.setAdapter(new Adapter(listItems));

                // For example, three rows ticked with two files removed gives "2 of 3".
                showMessage(deleted + " of " + total + " files elminated");
                selectAll.setChecked(false);
            }
        });
    }

    // check if external protection is needed on some manufactured devices
    public void checkProtected()
    {
        SharedPreferences protectedPref = getSharedPreferences("protected", Context.MODE_PRIVATE);
        // The help dialog appears before each audio download only until one of its buttons has
        // stored the "protected" flag.
        if (!protectedPref.getBoolean("protected", false))
            showHelp();
    }

    // show help menu
    public void showHelp()
    {
        final SharedPreferences protectedPref = getSharedPreferences("protected", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // help info to allow background running on Huawei devices
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei"))
            builder.setTitle(R.string.download_title)
                    .setMessage(R.string.huawei_message)
                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent huawei = new Intent();
                            huawei.setComponent(new ComponentName("com.huawei.systemmanager",
                                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                            startActivity(huawei);
                            protectedPref.edit().putBoolean("protected", true).commit();
                        }
                    })

                    .setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            protectedPref.edit().putBoolean("protected", true).commit();
                        }
                    });

        // help info to allow background running on Xiaomi devices
        else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
            builder.setTitle(R.string.download_title)
                    .setMessage(R.string.xiaomi_message)
                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent xiaomi = new Intent();
                            xiaomi.setComponent(new ComponentName("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            startActivity(xiaomi);
                            protectedPref.edit().putBoolean("protected", true).commit();
                        }
                    })

                    .setNegativeButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            protectedPref.edit().putBoolean("protected", true).commit();
                        }
                    });

        // else a generic help info
        else
            builder.setTitle(R.string.download_title)
                    .setMessage(R.string.download_info)
                    .setPositiveButton(R.string.dont_show, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            protectedPref.edit().putBoolean("protected", true).commit();
                        }
                    })

                    .setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {}
                           
                    });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // check if the internet is available
    public boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    // update the download ID and hasAudio list
    public void updateIds()
    {
        // The chapter count comes from listItems, so this must run after that list is filled;
        // otherwise ids stays empty.
        String id = getSharedPreferences("ids", Context.MODE_PRIVATE).getString("ids", "");
        ids.clear();

        // populate list of IDs
        for (int x = 0; x < listItems.size(); x++)
            ids.add(null);
        
        // For example, "42,,,Emma,,,3;;;57,,,Other,,,0" with title "Emma" sets only ids[3] to 42;
        // entries of other titles are skipped.
        if (!id.equals(""))
            for (String item : id.split(";;;"))
            {
                String[] idItems = item.split(",,,");
                if (idItems[1].equals(title))
                {
                    int pos = Integer.parseInt(idItems[2]);
                    // Removing and re-inserting at pos replaces the slot while keeping the list
                    // size.
                    ids.remove(pos);
                    ids.add(pos, Long.parseLong(idItems[0]));
                }
            }

        SQLiteDatabase db = getApplicationContext().
                openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, " +
                "genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations " +
                "TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");

        Cursor c = db.rawQuery("SELECT * FROM MyBooks WHERE title = " +
                DatabaseUtils.sqlEscapeString(title), null);

        // get updated hasAudio from database
        if (c.moveToFirst())
        {
            // Reloads the flags so that rows which finished downloading show their play button.
            hasAudio.clear();
            Collections.addAll(hasAudio, c.getString(
                    c.getColumnIndex("hasAudio")).split(","));
        }
        c.close();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes a selection screen and restores the normal list; only the normal
        // screen passes back to the system.
        if (audioConstraintLayout.getVisibility() == ConstraintLayout.VISIBLE)
        {
            audioConstraintLayout.setVisibility(ConstraintLayout.GONE);
            getAudioButton.setVisibility(ImageButton.VISIBLE);
            if (hasAudio.contains("1"))
                deleteAudioButton.setVisibility(ImageButton.VISIBLE);
            clickable = true;
            deletion = false;
            selectAll.setChecked(false);
            listView.setAdapter(new Adapter(listItems));
            listView.setSelection(lastSeenChapter);
        }

        else
            super.onBackPressed();
    }

    /**
     * Returns the instance set in init, and is null before any BookActivity has been created.
     */
    public static BookActivity getInstance()
    {
        return activity;
    }

    // method for showing toast messages
    public void showMessage(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    // AsyncTask which download book text in the background
    private class ReadBook extends AsyncTask<String, Void, String>
    {
        /**
         * These fields are built when the task is constructed on the UI thread; the dialog cannot
         * be cancelled because touches are blocked until the task ends.
         */
        View dialogView = getLayoutInflater().inflate(R.layout.loading_layout, null);
        TextView titleDialog = dialogView.findViewById(R.id.textView24);
        AlertDialog progressDialog = new AlertDialog.Builder(BookActivity.this)
                .setTitle("Downloading text")
                .setView(dialogView)
                .setCancelable(false).create();

        @Override
        protected void onPreExecute()
        {
            titleDialog.setText(title);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Any failure in opening or reading the link leaves the builder empty, so the result
            // is "" and onPostExecute stores nothing.
            URL url = null;
            try
            {
                url = new URL(bookLink);
            }

            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            if (url != null)
                try
                {
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }

            StringBuilder sb = new StringBuilder();

            String line;
            if (reader != null)
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line).append("\n");
                    }
                }

                catch (IOException e)
                {
                    sb.setLength(0);
                    e.printStackTrace();
                }

            if (reader != null)
                try
                {
                    reader.close();
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }

            // Blank lines become "<br><br>" and single line breaks become spaces. For example,
            // "a\nb\n\nc\n" becomes "a b<br><br>c ". The temporary "code123" marker keeps the
            // paragraph breaks from being flattened.
            return sb.toString().replace("\n\n","code123").replace("\n", " ")
                    .replace("code123","<br><br>");
        }

        @Override
        protected void onPostExecute(String text)
        {
            // A failed download stores no book, and the download button stays to try again.
            if (text.equals(""))
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                progressDialog.dismiss();
                showMessage("Please check your internet connection");
                return;
            }

            SQLiteDatabase db = getApplicationContext().
                    openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
            // The table is created here too, since this may be the first book ever saved.
            db.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author " +
                    "TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks " +
                    "TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");

            // Each join uses the delimiter that onCreate splits on when the book is reopened.
            String itemsList = TextUtils.join(",,", listItems);
            String audioLinksList = TextUtils.join(",", audioLinks);
            String durationsStr = TextUtils.join(",", durations);
            String memoryStr = TextUtils.join(";", memorySpace);

            // A new book starts with every chapter marked as having no audio, one "0" per chapter.
            for (int x = 0; x < listItems.size(); x++)
                hasAudio.add("0");
            String hasAudioStr = TextUtils.join(",", hasAudio);

            String command = "INSERT INTO MyBooks (title, author, genre, duration, " +
                    "listItems, audioLinks, durations, memorySpace, hasAudio, bookText)" +
                    "VALUES (" + DatabaseUtils.sqlEscapeString(title) + ", " +
                    DatabaseUtils.sqlEscapeString(author) + ", " +
                    DatabaseUtils.sqlEscapeString(genre) + ", " +
                    DatabaseUtils.sqlEscapeString(duration) + ", " +
                    DatabaseUtils.sqlEscapeString(itemsList) + ", " +
                    DatabaseUtils.sqlEscapeString(audioLinksList) + ", " +
                    DatabaseUtils.sqlEscapeString(durationsStr) + ", " +
                    DatabaseUtils.sqlEscapeString(memoryStr) + ", " +
                    DatabaseUtils.sqlEscapeString(hasAudioStr) + ", " +
                    DatabaseUtils.sqlEscapeString(text) + ");";
            db.execSQL(command);

            // The same split as in onCreate's stored-book branch, so chapters can be opened
            // without reloading the screen.
            chaptersText = text.split("stop123");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // show download complete info unless the user chose not to see it again
            SharedPreferences downloadCompleteState =
                getSharedPreferences("download_complete_dont_show", MODE_PRIVATE);

            // The download-complete dialog shows until its box is ticked when OK is pressed.
            if (!downloadCompleteState.getBoolean("state", false))
            {
                View dontShowView = getLayoutInflater().inflate(R.layout.download_complete, null);
                final AlertDialog dontShowDialog = new AlertDialog.Builder(BookActivity.this)
                        .setTitle("Download complete")
                        .setView(dontShowView).create();

                final CheckBox checkBox = dontShowView.findViewById(R.id.checkBox4);
                TextView okButton = dontShowView.findViewById(R.id.textView37);

                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (checkBox.isChecked())
                            getSharedPreferences("download_complete_dont_show", MODE_PRIVATE)
                                    .edit().putBoolean("state", true).commit();
                        dontShowDialog.dismiss();
                    }
                });
                dontShowDialog.show();
            }

            // Chapter taps are enabled only now, after chaptersText exists, so a row tap always
            // finds its text.
            clickable = true;

            downloadButton.setVisibility(Button.GONE);
            getAudioButton.setVisibility(ImageButton.VISIBLE);
            getAudioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkProtected();
                    getAudio();
                }
            });

            // The new adapter calls updateIds, which now finds the stored row and loads its "0"
            // flags.
            listView.setAdapter(new Adapter(listItems));

            progressDialog.dismiss();
            // Notifies MainActivity through its static instance that the saved books have changed.
            MainActivity.getInstance().updateMyBooks();
        }
    }

    // AsyncTask which download audio info in the background
    private class ReadInfo extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Runs on the background thread, which is why the cached branch of downloadThumb posts
            // its view update to the UI thread.
            downloadThumb();

            URL info = null;

            try
            {
                info = new URL(getIntent().getStringExtra("infoLink"));
            }

            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            BufferedReader reader = null;
            if (info != null)
                try
                {
                    reader = new BufferedReader(new InputStreamReader(info.openStream()));
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }

            StringBuilder sb = new StringBuilder();

            String line;
            if (reader != null)
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line).append("\n");
                    }
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }

            if (reader != null)
                try
                {
                    reader.close();
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }

            // When the link is malformed or cannot be read, this returns the text read so far,
            // possibly "", and onPostExecute then finds no chapter entries.
            return sb.toString();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String info)
        {
            progressBar.setVisibility(ProgressBar.GONE);
            gettingInfo.setVisibility(TextView.GONE);

            String itemLink = getIntent().getStringExtra("infoLink");

            ArrayList<String> file = new ArrayList<>();
            // Splitting on the file-name attribute gives one part per file entry, each starting
            // with the file name, its closing quote and the rest of that entry.
            Collections.addAll(file, info.split("file name=\""));

            ArrayList<String> chapterEntries = new ArrayList<>();
            ArrayList<String[]> tuples = new ArrayList<>();
            ArrayList<String> mp3s = new ArrayList<>();

            try
            {
                for (String part : file)
                {
                    // Parts with a source attribute beginning with "o" supply the ordering: their
                    // file name plus track number.
                    if (part.contains(".mp3\" source=\"o"))
                    {
                        String original = part.substring(0, part.indexOf("\" source"));
                        String track;

                        if (part.contains("<track>"))
                            track = part.substring(part.indexOf("<track>") + 7,
                                part.indexOf("</track>"));
                        else
                            track = new BooksExceptions(title, part).getInfo("track");

                        // Track values like "3/12" are cut to "3"; the order is then track minus
                        // one.
                        if (track.contains("/"))
                            track = track.substring(0, track.indexOf("/"));
                        int order = Integer.parseInt(track) - 1;

                        // Zero padding makes string order match numeric order: "002" sorts before
                        // "010", though "2" would sort after "10".
                        tuples.add(new String[]{original,
                            String.format(Locale.US, "%03d", order)});
                    }

                    // Entries for the "64kb.mp3" files are the rows shown in the list.
                    if (part.contains("64kb.mp3\""))
                        chapterEntries.add(part);
                }

                Collections.sort(tuples, new Comparator<String[]>()
                {
                    @Override
                    public int compare(String[] o1, String[] o2)
                    {
                        return (o1[1]).compareTo(o2[1]);
                    }
                });

                for (String[] tuple : tuples)
                    mp3s.add(tuple[0]);
            }

            catch (Exception e)
            {
                // fall back to every chapter entry of the info file, in the file's order
                chapterEntries.clear();
                for (String part : file)
                    if (part.contains("64kb.mp3\""))
                    {
                        chapterEntries.add(part);
                        mp3s.add(part.substring(part.indexOf("<original>") + 10,
                                part.indexOf("</original>")));
                    }
                e.printStackTrace();
            }

            // Pre-filling with nulls lets each chapter be placed by set(pos) at its sorted index
            // rather than in file order.
            for (int x = 0; x < chapterEntries.size(); x++)
            {
                listItems.add(null);
                durations.add(null);
                audioLinks.add(null);
                memorySpace.add(null);
            }

            for (String part : chapterEntries)
            {
                String item = part.substring(part.indexOf("<original>") + 10,
                        part.indexOf("</original>"));
                // pos is where this entry's original file name sits in the sorted mp3s list.
                int pos = mp3s.indexOf(item);

                // Uses the <title> text as the chapter name when present, else the original file
                // name without ".mp3".
                if (part.contains("<title>"))
                    listItems
                            .set(pos,
                                    part.substring(part.indexOf("<title>") + 7,
                                            part.indexOf("</title>")));
                else
                    listItems
                            .set(pos, item.substring(0, item.lastIndexOf(".mp3")));
                durations
                        .set(
                                pos,
                                part.substring(part.indexOf("<length>") + 8,
                                        part.indexOf("</length>")));
                // The link is the info file's folder plus this entry's file name; for example,
                // ".../x/info.xml" with "ch1_64kb.mp3" gives ".../x/ch1_64kb.mp3".
                audioLinks
                        .set(
                                pos,
                                itemLink.substring(0, itemLink.lastIndexOf("/") + 1).concat(
                                        part.substring(0, part.indexOf("\""))));

                String size = part.substring(part.indexOf("<size>") + 6,
                        part.indexOf("</size>"));

                // Bytes to megabytes: 3145728 gives 3.0, stored as "3.0 MB"; the adapter later
                // strips " MB" to add sizes up.
                float sizeNum = Integer.parseInt(size) / 1024.0F / 1024.0F;

                String memory = String.format(Locale.US, "%.1f", sizeNum);
                memorySpace.set(pos, memory + " MB");
            }

            // Durations of the form m:ss or h:mm:ss are summed field by field; values with any
            // other number of fields are skipped.
            int h = 0, m = 0, ss = 0;

            for (String item : durations)
            {
                String[] time = item.split(":");

                if (time.length == 2)
                {
                    m += Integer.parseInt(time[0]);
                    ss += Integer.parseInt(time[1]);
                }

                else if (time.length == 3)
                {
                    h += Integer.parseInt(time[0]);
                    m += Integer.parseInt(time[1]);
                    ss += Integer.parseInt(time[2]);
                }
            }

            // Carries are applied after summing. For example, 59:30 plus 1:02:45 gives h=1, m=61,
            // ss=75, then m=62 and ss=15, then h=2 and m=2, shown as "02:02:15".
            if (ss >= 60)
            {
                m += (ss / 60);
                ss = ss % 60;
            }

            if (m >= 60)
            {
                h += (m / 60);
                m = m % 60;
            }

            // The hours field appears only when the total reaches one hour.
            if (h != 0)
                duration = String.format("%02d", h) + ":" +
                        String.format("%02d", m) + ":" +
                        String.format("%02d", ss);
            else
                duration = String.format("%02d", m) + ":" +
                        String.format("%02d", ss);

            durationBox.setText("duration: " + duration);
            durationBox.setVisibility(TextView.VISIBLE);
            bookLink = getIntent().getStringExtra("bookLink");

            listView.setVisibility(ListView.VISIBLE);
            listView.setAdapter(new Adapter(listItems));
            // The download button appears only after bookLink is set, which ReadBook needs.
            downloadButton.setVisibility(Button.VISIBLE);
        }
    }

    // ListView adapter
    private class Adapter extends BaseAdapter
    {
        /**
         * Each constructor resets checkedPos and records constrCase for onStart. The first two
         * also call updateIds; the select-all constructor keeps ids and hasAudio as they were.
         */
        ArrayList<String> data;
        int buttonVisibility = View.GONE;
        boolean allChecked;

        private Adapter(ArrayList<String> list)
        {
            data = list;
            checkedPos = new boolean[data.size()];
            constrCase = 1;
            updateIds();
        }

        private Adapter(ArrayList<String> list, int visibility)
        {
            data = list;
            buttonVisibility = visibility;
            checkedPos = new boolean[data.size()];
            constrCase = 2;
            updateIds();
        }

        private Adapter(ArrayList<String> list, int visibility, boolean isAllChecked)
        {
            data = list;
            buttonVisibility = visibility;
            checkedPos = new boolean[data.size()];
            allChecked = isAllChecked;
            constrCase = 3;
        }

        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public String getItem(int position)
        {
            return data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);

            TextView chapterName = convertView.findViewById(R.id.textView5);
            chapterName.setText(getItem(position));

            TextView duration = convertView.findViewById(R.id.textView10);

            // ids has one slot per chapter after updateIds, so it is empty only when there are no
            // chapters.
            if (ids.size() != 0)
            {
                final ProgressBar horProgressBar = convertView.findViewById(R.id.progressBar4);
                final ImageButton cancelButton = convertView.findViewById(R.id.imageButton2);

                // A non-null ID means a queued download, shown with a progress bar and a cancel
                // button.
                if (ids.get(position) != null)
                {
                    horProgressBar.setVisibility(ProgressBar.VISIBLE);
                    cancelButton.setVisibility(ImageButton.VISIBLE);
                }

                else
                {
                    horProgressBar.setVisibility(ProgressBar.GONE);
                    cancelButton.setVisibility(ImageButton.GONE);
                }

                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // cancel the download
                        DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        // Removing the ID from DownloadManager cancels that download.
                        manager.remove(ids.get(position));

                        horProgressBar.setVisibility(ProgressBar.GONE);
                        cancelButton.setVisibility(ImageButton.GONE);

                        // remove the ID from shared preference
                        SharedPreferences idsPrefs = getSharedPreferences("ids", Context.MODE_PRIVATE);
                        String idsStr = idsPrefs.getString("ids", "");

                        ArrayList<String> idsList = new ArrayList<>();
                        if (!idsStr.equals(""))
                        {
                            Collections.addAll(idsList, idsStr.split(";;;"));

                            for (String item : idsList)
                            {
                                String[] details = item.split(",,,");
                                // An entry must match both this title and this row's position;
                                // only the first match is removed.
                                if (details[1].equals(title) &&
                                        details[2].equals(String.valueOf(position)))
                                {
                                    int pos = Integer.parseInt(details[2]);
                                    ids.remove(pos);
                                    ids.add(pos, null);
                                    idsList.remove(item);
                                    break;
                                }
                            }
                        }

                        // The remaining entries are joined back; when none remain the value is "",
                        // which the download receiver treats as all done.
                        idsPrefs.edit().putString("ids", TextUtils.join(";;;", idsList)).commit();
                    }
                });
            }

            duration.setText(durations.get(position));

            ImageButton play = convertView.findViewById(R.id.imageButton);
            // The play button appears only for chapters whose audio is stored; before the book is
            // saved, hasAudio is empty and no button shows.
            if (hasAudio.size() != 0 && hasAudio.get(position).equals("1"))
                play.setVisibility(ImageButton.VISIBLE);
            else
                play.setVisibility(ImageButton.GONE);

            final LinearLayout listItemLinearLayout = convertView.findViewById(R.id.listItemLinearLayout);
            // The last opened chapter is highlighted only in the normal list, never on a selection
            // screen.
            if (position == lastSeenChapter && buttonVisibility != View.VISIBLE)
                listItemLinearLayout.setBackgroundColor(0xfffff59d);
            else
                listItemLinearLayout.setBackgroundColor(Color.TRANSPARENT);
            
            listItemLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps are ignored while a selection screen is open or before the book text is
                    // stored.
                    if (clickable)
                    {
                        Intent chapterIntent = new Intent(Intent.ACTION_VIEW);
                        chapterIntent.setClass(getApplicationContext(), ChapterActivity.class);
                        chapterIntent.putExtra("title", title);
                        chapterIntent.putExtra("audioLink", audioLinks.get(position));
                        chapterIntent.putExtra("text", chaptersText[position]);
                        chapterIntent.putExtra("position", position);
                        chapterIntent.putExtra("fileName",
                                audioLinks.get(position).substring(
                                        audioLinks.get(position).lastIndexOf("/") + 1));
                        chapterIntent.putExtra("duration", durations.get(position));
                        chapterIntent.putExtra("chapterName", listItems.get(position));
                        startActivity(chapterIntent);

                        // The chapter is saved as last seen before redrawing, so the new highlight
                        // survives the next screen rebuild.
                        getSharedPreferences("lastSeenChapters", Context.MODE_PRIVATE)
                                .edit().putInt(title, position).commit();
                        lastSeenChapter = position;
                        listItemLinearLayout.setBackgroundColor(0xffffff00);
                        // Redrawing the rows clears the highlight from the previously opened
                        // chapter.
                        listView.invalidateViews();
                    }
                }
            });

            // Selection screen only: each row shows its size, and the shared total label is
            // recomputed.
            if (buttonVisibility == View.VISIBLE)
            {
                TextView space = convertView.findViewById(R.id.textView13);
                space.setText(memorySpace.get(position));
                space.setVisibility(buttonVisibility);

                // The total label belongs to the activity layout, so every drawn row rewrites it
                // from the whole checkedPos array.
                final TextView sizeNeed = findViewById(R.id.textView11);
                final String need = (deletion ? "freed" : "required");
                adaptTextSize(sizeNeed, 12);
                sizeNeed.setText("Space " + need + ": 0.0 MB");

                float size = 0;
                // Sums the sizes of the ticked rows; for example, "3.0 MB" plus "1.5 MB" shows
                // 4.5.
                for (int x = 0; x < checkedPos.length; x++)
                    if (checkedPos[x])
                        size += Float.parseFloat(memorySpace.get(x).replace(" MB", ""));

                sizeNeed.setText("Space " + need + ": " + String
                        .format(Locale.US, "%.1f", size) + " MB");

                CheckBox checkBox = convertView.findViewById(R.id.checkBox2);

                // Select-all ticks every eligible row: rows marked "0" in download mode, rows
                // marked "1" in delete mode.
                if (allChecked)
                    for (int i = 0; i < checkedPos.length; i++)
                        if (hasAudio.get(i).equals(deletion ? "1" : "0"))
                            checkedPos[i] = true;

                if (hasAudio.get(position).equals(deletion ? "1" : "0"))
                {
                    ProgressBar horProgressBar = convertView.findViewById(R.id.progressBar4);
                    // A row whose download is still running cannot be selected, so its checkbox is
                    // hidden.
                    if (horProgressBar.getVisibility() == ProgressBar.VISIBLE)
                        checkBox.setVisibility(CheckBox.GONE);
                    else
                        checkBox.setVisibility(CheckBox.VISIBLE);

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Unticking any row clears the select-all box; setChecked does not
                            // fire its click listener, so the adapter is not rebuilt.
                            if (allChecked && !isChecked)
                            {
                                selectAll.setChecked(false);
                                allChecked = false;
                            }
                            checkedPos[position] = isChecked;

                            float size = 0;
                            for (int x = 0; x < checkedPos.length; x++)
                                if (checkedPos[x])
                                    size += Float.parseFloat(memorySpace.get(x).replace(" MB", ""));
                            sizeNeed.setText("Space " + need + ": " + String
                                    .format(Locale.US, "%.1f", size) + " MB");
                        }
                    });

                    // The listener is set before the state, so a recycled view's old listener
                    // cannot write this row's state into another row's slot.
                    if (checkedPos[position])
                        checkBox.setChecked(true);
                    else
                        checkBox.setChecked(false);
                }

                else
                    checkBox.setVisibility(CheckBox.GONE);
            }

            return convertView;
        }
    }
}
