/*
 * Shows one audiobook chapter as justified HTML in a WebView, next to playback controls that run a
 * PlayerService through a start intent and named broadcasts ("stop", "replay", "forward",
 * "seekTo", "speed", "diff", "bookmarkId"). The time seek bar is the shared clock: its progress in
 * milliseconds drives the elapsed label and, while auto-scroll is on, a proportional scroll of the
 * text shifted by the user's accumulated drag offset. Other components reach the live screen
 * through the static getInstance and push progress, max, play icon, speed label and the loading
 * indicator through its setters. Bookmarks go to the "Bookmarks" table of the "books" SQLite
 * database, while text size, speed and a per-book notepad keyed by chapter live in
 * SharedPreferences. Selecting text opens an extra action-mode item that pulls the selection out
 * of the page by JavaScript and prefills the notepad overlay with it.
 */
package com.brivovio.audiobooks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class ChapterActivity extends AppCompatActivity {


    /**
     * Label beside the playback controls showing the current speed, such as "1.0x"; other
     * components update it through setSpeedTextView.
     */
    private TextView speedTextView;
    /**
     * True while the notepad overlay is attached; it blocks a second overlay, the custom selection
     * menu and the back button.
     */
    private boolean isNotepadOn;
    /**
     * Set while the user is dragging the time seek bar and cleared after the "seekTo" broadcast,
     * so getTouched lets callers avoid overwriting the thumb mid-drag.
     */
    private boolean touched;
    /**
     * True between ACTION_DOWN and ACTION_UP on the WebView; auto-scroll is suspended meanwhile so
     * it does not fight the finger.
     */
    private boolean webViewTouched;
    /**
     * Seek bar maximum in milliseconds, taken from the "max" extra and replaced by
     * setTimeSeekBarMax only with non-zero values.
     */
    private int max;
    private WebView webView;
    /**
     * Zero-based chapter index from the "position" extra; the notepad key uses position + 1.
     */
    private int position;
    private String title;
    private SeekBar timeSeekBar;
    private ImageButton playButton;
    private ProgressBar progressBar;
    private TextView connecting;
    private String chapterName;
    /**
     * Most recent instance to run onCreate, exposed through getInstance.
     */
    private static ChapterActivity activity;
    /**
     * Row id of this chapter's bookmark, or -1 when none exists; insertBookmark replaces it with
     * the new row id.
     */
    private int bookmarkId;
    /**
     * Speed seek bar step; speed = 0.2 + 0.1 * step, so the default 8 is 1.0x and 18 is 2.0x.
     */
    private int speedProgress = 8;
    /**
     * Auto-scroll switch toggled by scrollButton; while false, seek bar moves leave the text where
     * it is.
     */
    private boolean scroll = true;
    /**
     * Twice the WebView's reported content height, recomputed before each scroll so text-size
     * changes take effect.
     */
    private int contentHeight = 0;
    private ImageButton scrollButton;
    /**
     * Accumulated vertical drag in pixels, subtracted from every computed scroll; it is a
     * one-element array so the anonymous listeners can change it. Bookmarks save it, and it resets
     * to 0 when progress returns to 0.
     */
    private int []diff = {0};
    /**
     * Selection action mode being customised, kept so toNotepad can finish it; null when none is
     * active.
     */
    private ActionMode mActionMode = null;
    /**
     * Notepad preference key "<chapter number>:<chapter name>" currently being edited; the spinner
     * changes it, and Save writes to it.
     */
    private String chapterKey;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar3));
        // Initializes the ads SDK with the app's ad ID and loads a default banner request into
        // adView3 before the chapter content is set up.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = (AdView) findViewById(R.id.adView3);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        title = getIntent().getStringExtra("title");
        position = getIntent().getIntExtra("position",0);
        chapterName = getIntent().getStringExtra("chapterName");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        final String fileName = getIntent().getStringExtra("fileName");
        activity = this;
        // -1 means this chapter has no saved bookmark yet, which bookmark() uses to choose between
        // insert and update.
        bookmarkId = getIntent().getIntExtra("bookmarkId",-1);
        max = getIntent().getIntExtra("max",0);
        progressBar = (ProgressBar)findViewById(R.id.progressBar2);
        connecting = (TextView)findViewById(R.id.textView31);
        webView = (WebView) findViewById(R.id.webView);
        scrollButton = (ImageButton)findViewById(R.id.imageButton10);
        // Flips the auto-scroll flag and its icon; the flag is read on every seek bar progress
        // change.
        scrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(scroll){
                    scrollButton.setImageResource(R.drawable.ic_scroll_off);
                    scroll = false;
                } else{
                    scrollButton.setImageResource(R.drawable.ic_scroll_on);
                    scroll = true;
                }
            }
        });
        timeSeekBar = (SeekBar)findViewById(R.id.seekBar);
        webView.setBackgroundColor(Color.rgb(255,251,217));
        SharedPreferences sharedPreferences = getSharedPreferences("textSize",MODE_PRIVATE);
        // Falls back to the WebView's own default size when no size has been saved by setTextSize.
        webView.getSettings().setDefaultFontSize(sharedPreferences.getInt("textSize",webView.getSettings().getDefaultFontSize()));

        // The "text" extra must contain "<br>"; without it indexOf returns -1 and substring
        // throws. The part before the first "<br>" is treated as the chapter heading.
        String htmlText = getIntent().getStringExtra("text");
        String chapterTitle = htmlText.substring(0,htmlText.indexOf("<br>"));
        // Headings under 50 characters are bolded, so "Chapter 1<br>It was..." becomes "<b>Chapter
        // 1</b><br>It was...".
        if(htmlText.substring(0,htmlText.indexOf("<br>")).length()<50){
            chapterTitle = "<b>"+chapterTitle+"</b>";
        }
        htmlText = chapterTitle.concat(htmlText.substring(htmlText.indexOf("<br>")));
        // A null base URL and inline body style give justified text without loading any external
        // stylesheet.
        webView.loadDataWithBaseURL(null,"<body style='text-align : justify'>" + htmlText + "</body>","text/html","UTF-8",null);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Once the page is fully loaded, jumps to the current seek position with the same
                // formula as the seek bar listener. Example: progress 30000 of max 60000,
                // contentHeight 4000 and diff 0 gives scrollY 2000 - 500 = 1500.
                if(progress == 100) {
                    contentHeight = view.getContentHeight() * 2;
                    // A zero content height would produce a meaningless negative scroll, so the
                    // jump waits for a measured page.
                    if(contentHeight>0) {
                        view.setScrollY((int)((double)timeSeekBar.getProgress() * (double)contentHeight / (double)timeSeekBar.getMax()) - 500 - diff[0]);
                    }
                }
                else {
                    try {
                        if(getMillis(getIntent().getStringExtra("duration")) < 1000000) {
                            Thread.sleep(150);
                        }
                        else {
                            Thread.sleep(250);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Announces this chapter's title and file name through the "checkMatch" broadcast before
        // the controls are wired.
        Intent i = new Intent("checkMatch");
        i.putExtra("titleCheck",title);
        i.putExtra("fileNameCheck",fileName);
        sendBroadcast(i);
        final TextView duration = (TextView) findViewById(R.id.textView17);
        duration.setText(getIntent().getStringExtra("duration"));
        final TextView time = (TextView)findViewById(R.id.textView16);
        time.setText("00:00");
        playButton = (ImageButton)findViewById(R.id.imageButton6);
        // The "duration" string such as "05:30" becomes 330000 ms and sets the seek bar range, so
        // progress values are milliseconds.
        final int millis = getMillis(getIntent().getStringExtra("duration"));
        timeSeekBar.setMax(millis);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play does not control playback here; it hands PlayerService every chapter extra,
                // including the raw text and bookmark id, through startService.
                Intent playerIntent = new Intent(getApplicationContext(), PlayerService.class);
                playerIntent.putExtra("title",title);
                playerIntent.putExtra("position",getIntent().getIntExtra("position",-1));
                playerIntent.putExtra("fileName",fileName);
                playerIntent.putExtra("audioLink",getIntent().getStringExtra("audioLink"));
                playerIntent.putExtra("text",getIntent().getStringExtra("text"));
                playerIntent.putExtra("duration",getIntent().getStringExtra("duration"));
                playerIntent.putExtra("chapterName",getIntent().getStringExtra("chapterName"));
                playerIntent.putExtra("bookmarkId",getIntent().getIntExtra("bookmarkId",-1));
                getApplicationContext().startService(playerIntent);
            }
        });
        ImageButton stopButton = (ImageButton) findViewById(R.id.imageButton7);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the local bar and label right away; "fromActivity" on the broadcast marks
                // that the stop came from this screen.
                timeSeekBar.setProgress(0);
                time.setText("00:00");
                Intent stopIntent = new Intent("stop");
                stopIntent.putExtra("fromActivity",true);
                sendBroadcast(stopIntent);
            }
        });
        ImageButton replayButton = (ImageButton)findViewById(R.id.imageButton8);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent replay = new Intent("replay");
                sendBroadcast(replay);
            }
        });
        ImageButton forwardButton = (ImageButton)findViewById(R.id.imageButton9);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forward = new Intent("forward");
                sendBroadcast(forward);
            }
        });
        speedTextView = (TextView) findViewById(R.id.textView23);
        // Playback speed control is offered only on API 23 and above; older devices hide the
        // label.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            SharedPreferences sp = getSharedPreferences("data",MODE_PRIVATE);
            speedProgress = sp.getInt("speedProgress",8);
            // Restores the saved step, so a stored 8 shows "1.0x" and 12 shows "1.4x".
            speedTextView.setText(String.valueOf((float)(0.2+0.1*speedProgress))+"x");
            speedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(View view) {
                    View speedLayout = getLayoutInflater().inflate(R.layout.speed_layout, null);
                    final TextView currentSpeed = (TextView)speedLayout.findViewById(R.id.textView18);
                    // A label reading exactly "1.0x" forces the dialog to start at step 8 rather
                    // than whatever speedProgress holds.
                    if(!speedTextView.getText().equals("1.0x")) {
                        currentSpeed.setText("Speed: " + String.valueOf((float) (0.2 + 0.1 * speedProgress)) + "x");
                    }
                    else {
                        currentSpeed.setText("Speed: 1.0x");
                    }
                    SeekBar speedSeekBar = (SeekBar)speedLayout.findViewById(R.id.seekBar2);
                    if(!speedTextView.getText().equals("1.0x")) {
                        speedSeekBar.setProgress(speedProgress);
                    } else {
                        speedSeekBar.setProgress(8);
                    }
                    speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Each step change recomputes the speed, updates both labels and
                            // persists before notifying.
                            speedProgress = progress;
                            float speed = (float) (0.2+0.1*progress);
                            currentSpeed.setText("Speed: " + String.valueOf(speed) + "x");
                            speedTextView.setText(String.valueOf(speed)+"x");
                            // A speed of 2 is stored as 1.9887f; setSpeedTextView maps that value
                            // back to 2 for display.
                            if(speed==2) {
                                speed = 1.9887f;
                            }
                            SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                            // The "speed" broadcast carries no extras; the new value is in the
                            // "data" preferences written just before it.
                            sp.edit().putFloat("speed", speed).commit();
                            sp.edit().putInt("speedProgress",speedProgress).commit();
                            Intent speedIntent = new Intent("speed");
                            sendBroadcast(speedIntent);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    AlertDialog.Builder speedDialog = new AlertDialog.Builder(ChapterActivity.this)
                            .setView(speedLayout)
                            .setTitle("Set playback speed")
                            .setPositiveButton("",null);
                    speedDialog.create();
                    speedDialog.show();

                }
            });
        } else {
            speedTextView.setVisibility(View.GONE);
        }
        final Handler handler = new Handler();
        // Restores the scroll offset saved with a bookmark, or 0 when opened without one.
        diff[0] = getIntent().getIntExtra("diff",0);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Only user drags set touched; programmatic setProgress calls from outside leave
                // it unchanged.
                if(fromUser) {
                    touched = true;
                }
                // The label update is posted through the Handler rather than set directly inside
                // the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        time.setText(formatTime(progress));
                    }
                });
                // Scrolls only when auto-scroll is on and the finger is not on the text, so a
                // manual scroll is not overridden mid-gesture.
                if(scroll && !webViewTouched) {
                    contentHeight = webView.getContentHeight() * 2;
                    // Progress 0 means a restart or stop, so the manual drag offset is dropped and
                    // the text returns to its start.
                    if(progress == 0) {
                        diff[0] = 0;
                    }
                    webView.setScrollY((int)((double)progress * (double)contentHeight / (double)seekBar.getMax()) - 500 - diff[0]);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking is sent once, on release, with the millisecond position; touched is
                // cleared only after it is sent.
                Intent seekToIntent = new Intent("seekTo");
                seekToIntent.putExtra("position",seekBar.getProgress());
                sendBroadcast(seekToIntent);
                touched = false;
            }
        });
        // A "time" extra such as "12:05" moves the bar to 725000 ms at start; removing it means
        // later reads of the intent don't apply it again.
        if(getIntent().getStringExtra("time")!=null) {
            timeSeekBar.setProgress(getMillis(getIntent().getStringExtra("time")));
            getIntent().removeExtra("time");
        }
        final float[] y = {0};
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Records where the finger went down and pauses auto-scroll until it lifts.
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
                    webViewTouched = true;
                    y[0] = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
                }
                // Adds the vertical drag to diff and broadcasts "diff". Example: down at y=800, up
                // at y=500 adds -300, shifting later scroll targets down by 300 pixels.
                if (motionEvent.getAction()==MotionEvent.ACTION_UP){
                    diff[0] += (int)(motionEvent.getAxisValue(MotionEvent.AXIS_Y) - y[0]);
                    webViewTouched = false;
                    sendBroadcast(new Intent("diff"));
                }
                // Returning false lets the WebView still handle the touch, so scrolling and text
                // selection keep working.
                return false;
            }
        });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sp = getSharedPreferences("info",MODE_PRIVATE);
        // Shows the notepad hint once; storing "notepadInfo" keeps it from appearing on later
        // opens.
        if(!sp.contains("notepadInfo")) {
            AlertDialog.Builder notepadInfoDialog = new AlertDialog.Builder(this)
                    .setTitle("Notepad info")
                    .setMessage("You can long press on a word and then add it to the notepad.\n\nYou can also open the notepad from the settings menu.")
                    .setPositiveButton("Ok",null);
            notepadInfoDialog.create();
            notepadInfoDialog.show();
            sp.edit().putBoolean("notepadInfo",true).commit();
        }
    }

    /**
     * Inflates the chapter menu and wires the search action to in-page find, with next and
     * previous shown only while a query is active.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu_chapter,menu);
        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView)
                menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // IME_ACTION_DONE with the submit handler only hides the keyboard; matching happens as the
        // user types in onQueryTextChange.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // findAllAsync is used from API 16; older devices fall back to the blocking
                // findAll. Both reveal the next and previous items.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    webView.findAllAsync(newText);
                    menu.findItem(R.id.next).setVisible(true);
                    menu.findItem(R.id.previous).setVisible(true);
                }
                else {
                    webView.findAll(newText);
                    menu.findItem(R.id.next).setVisible(true);
                    menu.findItem(R.id.previous).setVisible(true);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is expanded, bookmark, more apps and text size are hidden to make
                // room, and the keyboard is raised for the field.
                menu.findItem(R.id.bookmark).setVisible(false);
                menu.findItem(R.id.more_apps).setVisible(false);
                menu.findItem(R.id.text_size).setVisible(false);
                item.getActionView().requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query on collapse also clears the highlighted matches before the
                // hidden items return.
                searchView.setQuery("",false);
                menu.findItem(R.id.next).setVisible(false);
                menu.findItem(R.id.previous).setVisible(false);
                menu.findItem(R.id.bookmark).setVisible(true);
                menu.findItem(R.id.more_apps).setVisible(true);
                menu.findItem(R.id.text_size).setVisible(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0); // close keyboard
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bookmark:
                bookmark();
                break;
            case R.id.text_size:
                setTextSize();
                break;
            case R.id.notepad:
                // Ignores the menu item while the overlay is already open so a second one is never
                // stacked; an empty string opens it without a quoted selection.
                if(!isNotepadOn) {
                    toNotepad("");
                }
                break;
            case R.id.next:
                // findNext(true) moves to the next match of the current search and false to the
                // previous one.
                webView.findNext(true);
                break;
            case R.id.previous:
                webView.findNext(false);
                break;
            case R.id.more_apps:
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the fixed developer page URL with ACTION_VIEW.
                mIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                startActivity(mIntent);
                break;
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out AudioBooks at: https://play.google.com/store/apps/details?id=com.example.audiobooks");
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                break;
            case R.id.send_feedback:
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setType("message/rfc822");
                email.setData(Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // Shows a toast instead of crashing when no app can handle the mailto intent.
                try {
                    startActivity(email);
                } catch (ActivityNotFoundException e) {
                    showMessage("There are no email clients installed");
                }
                break;
            default:
                break;
        }
        // Every handled item still falls through to the superclass call, so its return value
        // decides consumption.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the bookmark dialog from the chapter extras and the elapsed label text, so the saved
     * time has the same "mm:ss" or "hh:mm:ss" form that getMillis reads.
     */
    @SuppressLint("InflateParams")
    public void bookmark() {
        final TextView elapsed = (TextView) findViewById(R.id.textView16);
        // Reads the extras again rather than the fields, so the dialog uses the -1 default when
        // "position" is absent.
        final int position = getIntent().getIntExtra("position",-1);
        final String chapterName = getIntent().getStringExtra("chapterName");
        final String time = (String) elapsed.getText();
        final View view = getLayoutInflater().inflate(R.layout.create_bookmark,null);
        ((TextView)view.findViewById(R.id.textView27)).setText(title);
        ((TextView)view.findViewById(R.id.textView30)).setText(chapterName);
        ((TextView)view.findViewById(R.id.textView26)).setText("Time: "+time);
        Button chapterNameButton = (Button)view.findViewById(R.id.button2);
        // Toggles textView28 in the dialog between visible and gone.
        chapterNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView)view.findViewById(R.id.textView28);
                if(textView.getVisibility()==View.GONE) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        });
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton("Cancel",null);
        // With no bookmark yet, Ok always inserts; afterwards bookmarkId holds the new row id, so
        // the next call offers an update.
        if(bookmarkId==-1) {
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    insertBookmark(position,chapterName,time);

                    showMessage("Bookmark added!");
                }
            }).setNeutralButton("",null);
        } else {
            // For an existing bookmark a checkbox chooses between updating that row and adding a
            // second one.
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox3);
            checkBox.setVisibility(View.VISIBLE);
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    if(checkBox.isChecked()) {
                        SQLiteDatabase sql = getApplicationContext().openOrCreateDatabase("books",MODE_PRIVATE,null);
                        // Creates the table if missing because this path can run before any insert
                        // has done so.
                        sql.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INT, chapterName TEXT, time TEXT, diff TEXT);");
                        // Updates only the time and diff of the row matching bookmarkId; both
                        // values pass through sqlEscapeString as quoted literals.
                        sql.execSQL("UPDATE Bookmarks SET time =  "+ DatabaseUtils.sqlEscapeString(time)+", diff = "+DatabaseUtils.sqlEscapeString(String.valueOf(diff[0])) + " WHERE id = " + bookmarkId);
                        sql.close();
                        showMessage("Bookmark updated!");
                    }
                    else {
                        insertBookmark(position,chapterName,time);
                        showMessage("New bookmark added!");
                    }
                }
            });
        }
        alert.create();
        alert.show();
    }

    /**
     * Opens the inline text size panel and re-binds its buttons on each call, replacing earlier
     * listeners.
     */
    @SuppressLint({"ClickableViewAccessibility", "CommitPrefEdits"})
    public void setTextSize() {
        ImageButton minus = (ImageButton)findViewById(R.id.imageButton14);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap changes the WebView default font size by one point immediately; nothing
                // is saved until Ok.
                webView.getSettings().setDefaultFontSize(webView.getSettings().getDefaultFontSize() - 1);

            }
        });
        ImageButton plus = (ImageButton)findViewById(R.id.imageButton16);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.getSettings().setDefaultFontSize(webView.getSettings().getDefaultFontSize() + 1);
            }
        });
        final TextView okButton = (TextView)findViewById(R.id.textView38);
        final LinearLayout textSizeLayout = (LinearLayout)findViewById(R.id.textSizeLayout);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textSizeLayout.setVisibility(View.GONE);
                // Detaches the Ok listener and stores the current size under "textSize", which
                // onCreate reads on the next open.
                okButton.setOnClickListener(null);
                SharedPreferences sharedPreferences = getSharedPreferences("textSize",MODE_PRIVATE);
                int textSize = webView.getSettings().getDefaultFontSize();
                sharedPreferences.edit().putInt("textSize",textSize).commit();
            }
        });
        textSizeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inserts a bookmark row with the current diff, creating the table first if needed.
     */
    public void insertBookmark(int position, String chapterName, String time) {
        SQLiteDatabase sql = getApplicationContext().openOrCreateDatabase("books",MODE_PRIVATE,null);
        sql.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INT, chapterName TEXT, time TEXT, diff TEXT);");
        ContentValues values = new ContentValues();
        values.put("title",title);
        values.put("position",position);
        values.put("chapterName",chapterName);
        values.put("time",time);
        values.put("diff",String.valueOf(diff[0]));
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which puts the activity
        // back into the no-bookmark state.
        bookmarkId = (int)sql.insert("Bookmarks",null,values);
        sql.close();
        // The "bookmarkId" broadcast carries no extras; listeners can read the new id through
        // getBookmarkId.
        sendBroadcast(new Intent("bookmarkId"));
    }

    /**
     * Converts a colon-separated time to milliseconds: "05:30" gives 330000 and "1:02:03" gives
     * 3723000. Any other number of parts gives 0, and non-numeric parts throw
     * NumberFormatException.
     */
    public int getMillis(String duration) { //takes "mm:ss" or "hh:mm:ss" as a string value
        String[] time = duration.split(":");
        int totalTime = 0;
        if (time.length == 2) {
            totalTime = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        } else if (time.length == 3) {
            totalTime = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
        }
        return totalTime * 1000;
    }



    /**
     * Turns milliseconds into a zero-padded label, showing hours only when non-zero. Example:
     * 3723000 gives 3723 s, 62 min 3 s, then 1 h 2 min, "01:02:03"; 59000 gives "00:59".
     */
    public String formatTime(int progress) {
        int totalTime = progress/1000;
        int minutes = 0, seconds = 0, hours = 0;

        if(totalTime>=60) {
            minutes = totalTime/60;
            totalTime = totalTime - minutes*60;
        }
        if (minutes>=60) {
            hours = minutes/60;
            minutes = minutes - hours*60;
        }
        seconds = totalTime;

        if(hours!=0){
            return String.format("%02d",hours) + ":" + String.format("%02d",minutes) + ":" +String.format("%02d",seconds);
        }
        else {
            return String.format("%02d",minutes) + ":" +String.format("%02d",seconds);
        }
    }

    /**
     * Returns the activity most recently created, letting other components drive this screen's
     * controls.
     */
    public static ChapterActivity getInstance(){
        return activity;
    }

    /**
     * Shows or hides the spinner and "connecting" label together; while visible the label pulses
     * its alpha between 0.3 and 1 every 400 ms, reversing endlessly.
     */
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
        connecting.setVisibility(visibility);
        if(visibility==ProgressBar.VISIBLE) {
            Animation alpha = new AlphaAnimation(0.3f, 1);
            alpha.setDuration(400);
            alpha.setRepeatMode(Animation.REVERSE);
            alpha.setRepeatCount(Animation.INFINITE);
            connecting.startAnimation(alpha);
        } else {
            connecting.clearAnimation();
        }
    }

    public int getTimeSeekBarProgress() {
        return timeSeekBar.getProgress();
    }

    /**
     * A zero maximum still resets the bar but keeps the previously stored max.
     */
    public void setTimeSeekBarMax(int max) {
        timeSeekBar.setMax(max);
        if(max!=0) {
            this.max = max;
        }
    }

    public void setTimeSeekBarProgress(int progress) {
        timeSeekBar.setProgress(progress);
    }

    public void setPlayButtonIcon(int resourceId) {
        playButton.setImageResource(resourceId);
    }

    /**
     * Lets callers know whether the user is dragging the time bar, so they can skip pushing
     * progress while touched is true.
     */
    public boolean getTouched() {
        return touched;
    }

    public void setSpeedTextView(float speed){
        // Reverses the 1.9887f substitution made when saving a speed of 2, so the label reads
        // "2.0x".
        if(speed==1.9887f) {
            speed = 2;
        }
        speedTextView.setText(String.valueOf(speed)+"x");
    }

    public int getDiff() {
        return diff[0];
    }

    public int getBookmarkId() {
        return bookmarkId;
    }

    public void showMessage(String message) {
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
    }

    /**
     * While the notepad is closed and no mode is tracked, rebuilds the selection menu so the
     * custom items come first and the system items follow. The originals are copied out before
     * clear because clearing drops them.
     */
    @Override
    public void onActionModeStarted(ActionMode mode){
        if(mActionMode == null && !isNotepadOn) {
            mActionMode = mode;
            Menu menu = mode.getMenu();
            int size = menu.size();
            MenuItem[] items = new MenuItem[size];
            for (int i = 0; i < size; i++) {
                items[i] = menu.getItem(i);
            }
            menu.clear();

            mode.getMenuInflater().inflate(R.menu.my_custom_menu,menu);

            // Only the first custom item gets a click listener; returning false leaves the click
            // unconsumed.
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onContextualMenuItemClicked(menuItem);
                    return false;
                }
            });

            for (int i = 0; i < size; i++) {
                // Re-adds each original item by id, order and title only, with group 0.
                menu.add(0,items[i].getItemId(),i,items[i].getTitle());
            }
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Clearing the reference lets the next selection be customised again.
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * Handles "add to notepad" by reading the current selection out of the page, which needs
     * JavaScript enabled first.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        if(item.getItemId() == R.id.add_to_notepad) {
            webView.getSettings().setJavaScriptEnabled(true);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript delivers its result JSON-encoded, so the selected text
                // arrives as a quoted JSON string and is decoded first.
                webView.evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            // Example: a selection of He said "hi" arrives as "He said \"hi\"" and
                            // decodes back to He said "hi" before reaching toNotepad.
                            toNotepad(new JSONTokener(s).nextValue().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Below API 19 the selection is returned through the "jsi" bridge, whose
                // addToNotepad runs the same toNotepad path.
                webView.addJavascriptInterface(new JSInterface(this),"jsi");
                webView.loadUrl("javascript:jsi.addToNotepad(window.getSelection().toString())");
            }
        }
    }

    /**
     * Bridge object exposed to page JavaScript as "jsi"; only methods annotated with
     * JavascriptInterface can be called from the page.
     */
    public class JSInterface {
        Context mContext;

        JSInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void addToNotepad(final String value) {
            // The bridge calls this on its own thread, and toNotepad adds views, so it runs on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toNotepad(value);
                }
            });
        }

    }

    /**
     * Opens the notepad overlay for this book, with one saved note per chapter, and optionally
     * appends a selected word as a new "word: " line.
     */
    @SuppressLint("CommitPrefEdits")
    public void toNotepad(final String value) {
        // Ends the text selection first so the selection menu does not stay over the overlay.
        if(mActionMode!=null) {
            mActionMode.finish();
        }
        final SharedPreferences sp = getSharedPreferences("notepad:"+title,MODE_PRIVATE);
        // Position 0 with chapter "Intro" gives "1:Intro"; storing an empty entry makes sure the
        // current chapter appears in the spinner even before anything is saved.
        chapterKey = String.valueOf(position+1)+":"+chapterName;
        if(!sp.contains(chapterKey)) {
            sp.edit().putString(chapterKey,"").commit();
        }
        Map<String,?> allEntries = sp.getAll();
        final ArrayList<String> spinnerArray = new ArrayList<>(allEntries.keySet());
        // keys are "<chapter number>:<chapter name>", sorted by chapter number
        Collections.sort(spinnerArray, new Comparator<String>() {
            @Override
            public int compare(String t0, String t1) {
                int t0Int = Integer.parseInt(t0.substring(0,t0.indexOf(":")));
                int t1Int = Integer.parseInt(t1.substring(0,t1.indexOf(":")));
                if (t0Int<t1Int){
                    return -1;
                } else if (t0Int==t1Int){
                    return 0;
                }  else {
                    return 1;
                }
            }
        });
        final ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.chapterLayout);
        final View notepadLayout = getLayoutInflater().inflate(R.layout.notepad_layout,null);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            notepadLayout.setElevation(4);
        }
        // The window resizes for the keyboard only while the overlay is open; both close paths
        // restore ADJUST_NOTHING.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final Spinner spinner = notepadLayout.findViewById(R.id.spinner3);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,spinnerArray);
        spinner.setAdapter(arrayAdapter);
        final EditText notepad = notepadLayout.findViewById(R.id.editText);
        // The note field is capped at 63% of the chapter layout's current height.
        notepad.setMaxHeight((int)(findViewById(R.id.chapterLayout).getHeight() * 0.63));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                chapterKey = spinnerArray.get(i);
                String text = sp.getString(chapterKey,"");
                notepad.setText(text);
                if(!value.equals("")) {
                    notepad.append("\n".concat(value).concat(": "));
                }
                notepad.setSelection(notepad.getText().length());
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Selecting the current chapter triggers onItemSelected, which fills the field.
        spinner.setSelection(spinnerArray.indexOf(chapterKey));
        // A clickable translucent black layer over the whole screen swallows touches so the
        // chapter and controls underneath cannot be used while the notepad is open.
        final LinearLayout darkBkgd = new LinearLayout(this);
        darkBkgd.setClickable(true);
        darkBkgd.setBackgroundColor(Color.argb(150,0,0,0));
        // generateViewId needs API 17; older devices use the fixed id 100, which ConstraintSet
        // needs to address the view.
        darkBkgd.setId(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId():100);
        layout.addView(darkBkgd);
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.connect(darkBkgd.getId(),ConstraintSet.TOP,layout.getId(),ConstraintSet.TOP);
        set.connect(darkBkgd.getId(),ConstraintSet.START,layout.getId(),ConstraintSet.START);
        set.connect(darkBkgd.getId(),ConstraintSet.END,layout.getId(),ConstraintSet.END);
        set.connect(darkBkgd.getId(),ConstraintSet.BOTTOM,layout.getId(),ConstraintSet.BOTTOM);
        // Zero width and height with all four edges connected make the layer fill the parent.
        set.constrainWidth(darkBkgd.getId(),0);
        set.constrainHeight(darkBkgd.getId(),0);
        set.applyTo(layout);
        // Added after the dark layer so it draws on top, inset 100 from top and bottom and 20 from
        // the sides, with wrapped height.
        layout.addView(notepadLayout);
        set.connect(notepadLayout.getId(),ConstraintSet.TOP,layout.getId(),ConstraintSet.TOP,100);
        set.connect(notepadLayout.getId(),ConstraintSet.START,layout.getId(),ConstraintSet.START,20);
        set.connect(notepadLayout.getId(),ConstraintSet.END,layout.getId(),ConstraintSet.END,20);
        set.connect(notepadLayout.getId(),ConstraintSet.BOTTOM,layout.getId(),ConstraintSet.BOTTOM,100);
        set.constrainWidth(notepadLayout.getId(),0);
        set.constrainHeight(notepadLayout.getId(),ConstraintLayout.LayoutParams.WRAP_CONTENT);
        set.applyTo(layout);
        isNotepadOn = true;
        Button saveNotepad = notepadLayout.findViewById(R.id.btnSave);
        saveNotepad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String saveText = notepad.getText().toString();
                // An empty note, or one that is only a newline, removes the key instead of saving
                // it, so unused chapters drop out of the spinner list.
                if(!saveText.equals("") && !saveText.equals("\n")) {
                    sp.edit().putString(chapterKey,saveText).commit();
                } else {
                    sp.edit().remove(chapterKey).commit();
                }
                Toast.makeText(ChapterActivity.this,"Notepad saved!",Toast.LENGTH_SHORT).show();
                layout.removeView(darkBkgd);
                layout.removeView(notepadLayout);
                isNotepadOn = false;
                ChapterActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        });
        Button cancelNotepad = notepadLayout.findViewById(R.id.btnCancel);
        cancelNotepad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards edits, removes both overlay views and restores the soft input
                // mode without touching preferences.
                layout.removeView(darkBkgd);
                layout.removeView(notepadLayout);
                isNotepadOn = false;
                ChapterActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        });

    }
    @Override
    public void onBackPressed() {
        // Back is ignored while the notepad is open, so the overlay closes only through Save or
        // Cancel.
        if(!isNotepadOn) {
            super.onBackPressed();
        }
    }
}
