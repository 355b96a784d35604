/*
 * Runs the app's main screen. On first run it seeds a SQLite database named "books" from a bundled
 * asset, then shows a two-page pager: a catalogue list (TableBooks) with genre and sort spinners,
 * and a list of downloaded books (MyBooks) with their bookmarks. An AsyncTask reads a remote list
 * and inserts entries newer than a stored marker, then refreshes the catalogue and genre spinner
 * and copies the additions into NewBooks for the recent-books menu. The pager's fragments get
 * their page views, already inflated and wired here, through the static instance. Adapters bind
 * String-array rows and start BookActivity with extras, and onResume reloads downloaded books and
 * bookmarks.
 */
package com.brivovio.audiobooks;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity{

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Distinct genre names collected from the catalogue, kept sorted behind two prompt entries
     * pinned at indices 0 and 1. The genre spinner's positions index straight into this list, so
     * the prompts must stay in front or the filter handler would pick the wrong genre.
     */
    private ArrayList<String> genres = new ArrayList<>();
    /**
     * Starts as the "info" preferences, which hold "booksUpdate", "run_once" and "updateDate". The
     * delete handler in AdapterMyBooks reassigns it to the "ids", "lastSeenChapters" and notepad
     * preferences, so after a deletion it no longer refers to "info".
     */
    private SharedPreferences file;
    /**
     * Set in onCreate and read by PlaceholderFragment through getInstance to reach the page views.
     * It holds the most recently created instance and is null until the first onCreate runs.
     */
    private static MainActivity activity;
    /**
     * backPressed decides in onDestroy whether playback is torn down. empty is true while MyBooks
     * has no rows and myBooksList holds only emptyBook; the my-books adapter then hides the delete
     * button and thumbnail and ignores row clicks.
     */
    private boolean backPressed, empty;
    /**
     * Drawable Picasso shows while a catalogue thumbnail loads; it stays null if the asset cannot
     * be opened.
     */
    private Drawable placeholder;
    /**
     * Handle opened in onCreate and used by updateBookmarks and bookmark clicks; onPostExecute
     * reassigns it to a freshly opened handle on the same file.
     */
    private SQLiteDatabase db;
    /**
     * Title and author shown as the single row of the my-books list when no book is downloaded;
     * its clicks are ignored because empty is set alongside it.
     */
    private String[] emptyBook = {"Empty list. Please visit the library.", ""};
    /**
     * Inflated here rather than in the fragments so the spinners, lists and bookmarks section can
     * be wired before the pager exists; every fragment instance returns these same view objects.
     */
    private View libraryFragmentView, myBooksFragmentView;
    private ListView listViewLibrary, listViewMyBooks, listViewBookmarks;
    /**
     * Rows are String arrays. Catalogue rows are [title, author, genre, thumbLink, infoLink,
     * bookLink], my-books rows are [title, author, genre] and bookmark rows are [id, title,
     * position, chapterName, time, diff].
     */
    private ArrayList<String[]> booksList = new ArrayList<>(), myBooksList = new ArrayList<>(), bookmarksList;
    /**
     * order is an ORDER BY column and genreFilter is either empty or a WHERE clause. Both are
     * concatenated into the catalogue query, and each spinner keeps the value the other last set.
     */
    private String order = "title", genreFilter = ""; //filter strings

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Rating prompt: "n" counts launches and the dialog appears only when it equals exactly 15
        // and "done" is unset. Cancelling or button7 resets n to 8, so the next launch makes it 9
        // and the prompt returns on the seventh launch after the reset. button3 and button4 set
        // "done", so it never shows again.
        final SharedPreferences ratingPref = getSharedPreferences("rating", MODE_PRIVATE);
        ratingPref.edit().putInt("n", ratingPref.getInt("n" , 0)+1).commit();

        if(!ratingPref.getBoolean("done", false) && ratingPref.getInt("n", 0) == 15){
            // The dialog is created before its view is wired so the button handlers can capture
            // and dismiss it; the custom view is attached with setView just before show.
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Rate the app")
                    .setMessage("If you like our app, please give us a rating! :-)").setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ratingPref.edit().putInt("n",8).commit();
                        }
                    }).create();
            // Each handler commits its preference change before dismissing, so the outcome
            // persists even if the activity is closed right away.
            View v = getLayoutInflater().inflate(R.layout.rate_layout, null);
            v.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brivovio.audiobooks"));
                    startActivity(intent);
                    ratingPref.edit().putBoolean("done", true).commit();
                    dialog.dismiss();
                }
            });
            v.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPref.edit().putBoolean("done", true).commit();
                    dialog.dismiss();
                }
            });
            v.findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPref.edit().putInt("n", 8).commit();
                    dialog.dismiss();
                }
            });
            dialog.setView(v);
            dialog.show();
        }

        activity = this;

        // When the task is reopened from recents, the intent that first started it is delivered
        // again with its extras, so the stack-building launches below are skipped in that case.
        boolean launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;

        // With "buildStack" set, the chapter and playback extras are copied onto a BookActivity
        // launch, which leaves this activity beneath it. The absent-value defaults are -1 for
        // position and bookmarkId and 0 for diff and max. The extras are then removed so a later
        // pass through onCreate with this intent does not launch again.
        if (getIntent().getBooleanExtra("buildStack", false) && !launchedFromHistory) {
            Intent intent = new Intent(getApplicationContext(), BookActivity.class);
            intent.putExtra("buildStack", true);
            intent.putExtra("title", getIntent().getStringExtra("title"));
            intent.putExtra("author", getIntent().getStringExtra("author"));
            intent.putExtra("genre", getIntent().getStringExtra("genre"));
            intent.putExtra("chapterName", getIntent().getStringExtra("chapterName"));
            intent.putExtra("fileName", getIntent().getStringExtra("fileName"));
            intent.putExtra("audioLink", getIntent().getStringExtra("audioLink"));
            intent.putExtra("text", getIntent().getStringExtra("text"));
            intent.putExtra("duration", getIntent().getStringExtra("duration"));
            intent.putExtra("position", getIntent().getIntExtra("position", -1));
            intent.putExtra("diff", getIntent().getIntExtra("diff", 0));
            intent.putExtra("bookmarkId", getIntent().getIntExtra("bookmarkId", -1));
            intent.putExtra("max", getIntent().getIntExtra("max", 0));
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            getIntent().removeExtra("buildStack");
            getIntent().removeExtra("title");
            getIntent().removeExtra("author");
            getIntent().removeExtra("genre");
            getIntent().removeExtra("chapterName");
            getIntent().removeExtra("fileName");
            getIntent().removeExtra("audioLink");
            getIntent().removeExtra("text");
            getIntent().removeExtra("duration");
            getIntent().removeExtra("position");
            getIntent().removeExtra("diff");
            getIntent().removeExtra("bookmarkId");
        }

        // Same stacking step for "stackDownload", which forwards only title, author and genre to
        // BookActivity.
        if (getIntent().getBooleanExtra("stackDownload", false) && !launchedFromHistory) {
            Intent intent = new Intent(getApplicationContext(), BookActivity.class);
            intent.putExtra("stackDownload", true);
            intent.putExtra("title", getIntent().getStringExtra("title"));
            intent.putExtra("author", getIntent().getStringExtra("author"));
            intent.putExtra("genre", getIntent().getStringExtra("genre"));
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            getIntent().removeExtra("stackDownload");
            getIntent().removeExtra("title");
            getIntent().removeExtra("author");
            getIntent().removeExtra("genre");
        }

        file = getSharedPreferences("info", MODE_PRIVATE);

        // Shared database file "books", holding TableBooks (catalogue), MyBooks (downloads),
        // Bookmarks and NewBooks (last remote additions).
        db = getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);

        // A missing "booksUpdate" value (read as -1) forces run_once back to false so the
        // catalogue is rebuilt from the asset below. Storing 0 makes this happen only once per
        // installation of the preference file.
        if(file.getInt("booksUpdate", -1) < 0){
            file.edit().putBoolean("run_once", false).commit();
            file.edit().putInt("booksUpdate", 0).commit();
        }

        // First-run seed: TableBooks is dropped and recreated, so any remote additions stored
        // earlier are discarded along with the old rows. It is then refilled from
        // assets/books.txt, read line by line as UTF-8.
        if(!file.getBoolean("run_once", false)){
            db.execSQL("DROP TABLE  IF EXISTS " + "TableBooks");
            db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");

            StringBuilder content = new StringBuilder();
            BufferedReader buffreader = null;

            try {
                buffreader = new BufferedReader(new InputStreamReader(getAssets().open("books.txt"), "UTF-8"));

                String text;

                while ((text = buffreader.readLine()) != null) {
                    content.append(text);
                    content.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (buffreader != null) {
                    // whatever was read is stored, even after a read error
                    try {
                        // Each line is one book whose fields are separated by "*". sqlEscapeString
                        // quotes each field and doubles embedded quotes before it is concatenated
                        // into the INSERT.
                        String[] booksList = content.toString().split("\n");

                        db = getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                        db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");

                        for (String aBooksList : booksList) {
                            // The "*" is escaped because split takes a regex. split drops trailing
                            // empty strings, so "a*b*c*d*e*" yields five fields rather than six
                            // and is skipped, as is a blank line (one field).
                            String[] splitDash = aBooksList.split("\\*");
                            if(splitDash.length == 6) {
                                db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES ("
                                        + DatabaseUtils.sqlEscapeString(splitDash[0]) + ", "
                                        + DatabaseUtils.sqlEscapeString(splitDash[1]) + ",  "
                                        + DatabaseUtils.sqlEscapeString(splitDash[2]) + ",  "
                                        + DatabaseUtils.sqlEscapeString(splitDash[3]) + ",  "
                                        + DatabaseUtils.sqlEscapeString(splitDash[4]) + ",  "
                                        + DatabaseUtils.sqlEscapeString(splitDash[5]) + ");");
                            }
                            else{
                                // A line with seven or more fields is inserted only when
                                // getAvailability accepts its seventh field; a shorter one, such
                                // as a blank line, is skipped. The seventh field is never
                                // stored, and only the first six columns are written.
                                if(splitDash.length > 6 && new BooksExceptions(splitDash[0], null).getAvailability(splitDash[6]))
                                    db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES ("
                                            + DatabaseUtils.sqlEscapeString(splitDash[0]) + ", "
                                            + DatabaseUtils.sqlEscapeString(splitDash[1]) + ",  "
                                            + DatabaseUtils.sqlEscapeString(splitDash[2]) + ",  "
                                            + DatabaseUtils.sqlEscapeString(splitDash[3]) + ",  "
                                            + DatabaseUtils.sqlEscapeString(splitDash[4]) + ",  "
                                            + DatabaseUtils.sqlEscapeString(splitDash[5]) + ");");
                            }
                        }
                        buffreader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // run_once is set even when the asset could not be opened, so the seed is not retried
            // on later launches.
            file.edit().putBoolean("run_once", true).commit();
        }

        // The library list is looked up now because the initial load and both spinner handlers
        // bind adapters to it.
        libraryFragmentView = getLayoutInflater().inflate(R.layout.library_fragment, null);
        listViewLibrary = (ListView) libraryFragmentView.findViewById(R.id.listViewLibrary);

        // onPostExecute runs on the main thread only after onCreate returns, so the load below
        // always happens first. Any remote additions then replace booksList and extend genres
        // afterwards.
        new UpdateBooksList().execute();

        // Initial catalogue load ordered by title, which also collects distinct genres. A genre
        // value may list several names separated by commas, so "Fiction,Horror" contributes both
        // "Fiction" and "Horror", and each name is added only once.
        Cursor cursor = db.rawQuery("SELECT * FROM " + "TableBooks" + " ORDER BY title ASC", null);
        if (cursor.moveToFirst()) {
            booksList.clear();
            do{
                String[] book = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")),cursor.getString(cursor.getColumnIndex("genre")),
                        cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                booksList.add(book);
                ArrayList<String> g = new ArrayList<>();
                if(cursor.getString(cursor.getColumnIndex("genre")).contains(",")) {
                    String[] tmp = cursor.getString(cursor.getColumnIndex("genre")).split(",");
                    Collections.addAll(g, tmp);
                }
                else{
                    g.add(cursor.getString(cursor.getColumnIndex("genre")));
                }
                for(String genre : g){
                    if(!genres.contains(genre)){
                        genres.add(genre);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // booksList is shared. The spinner handlers and the update task clear and refill this same
        // list, then bind a new AdapterBooks instead of notifying the old one.
        listViewLibrary.setAdapter(new AdapterBooks(booksList));

        // Only title, author and genre are read from MyBooks here. The CREATE makes the query
        // valid before any book has been downloaded.
        SQLiteDatabase localDB = getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
        localDB.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");
        cursor = localDB.rawQuery("SELECT * FROM " + "MyBooks" + " ORDER BY title ASC", null);
        myBooksList.clear();

        if (cursor.moveToFirst()) {
            do{
                String[] myBook = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre"))};
                myBooksList.add(myBook);
            } while (cursor.moveToNext());
        }
        else{
            myBooksList.add(emptyBook);
            empty = true;
        }
        cursor.close();

        try {
            placeholder = Drawable.createFromStream(getAssets().open("placeholder.png"), null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        myBooksFragmentView = getLayoutInflater().inflate(R.layout.mybooks_fragment, null);
        listViewMyBooks = (ListView) myBooksFragmentView.findViewById(R.id.listViewMyBooks);
        listViewMyBooks.setAdapter(new AdapterMyBooks(myBooksList));

        // The genres are sorted first, then the two prompt entries are inserted at 0 and 1. The
        // handler treats both positions as "no filter" and maps every later position to a real
        // genre.
        Collections.sort(genres);

        //add filters
        genres.add(0, "Filter by genre..");
        genres.add(1, "All genres");
        String[] sortBy = {"Sort by..", "Author", "Title"};

        Spinner spinner1 = (Spinner) libraryFragmentView.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, genres);
        spinner1.setAdapter(adapter1);
        // Position 0 is the "Filter by genre.." prompt, which the handler maps to no filter.
        spinner1.setSelection(0);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SQLiteDatabase db = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                Cursor cursor;
                // Positions 0 and 1 clear the filter. Any other position builds a LIKE match on
                // the escaped genre name wrapped in %, so picking "Horror" gives " WHERE genre
                // LIKE '%Horror%'", which also matches multi-genre rows such as "Fiction,Horror".
                genreFilter = (position == 0 || position == 1)? "" :  " WHERE genre LIKE " + DatabaseUtils.sqlEscapeString("%" + genres.get(position) + "%");
                // order is only ever assigned "title" or "author" by the sort spinner, so it is
                // concatenated as a column name.
                cursor = db.rawQuery("SELECT * FROM TableBooks" + genreFilter + " ORDER BY " + order + " ASC", null);
                MainActivity.this.booksList.clear();
                if (cursor.moveToFirst()) {
                    do{
                        String[] b = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre")),
                                cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                        booksList.add(b);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
                // SQL orders by the full author string. The Java sort then keys on the text after
                // the last space, so "Jane Austen" sorts under "Austen" and a one-word name sorts
                // under itself. Collections.sort is stable, so authors sharing a surname keep
                // their SQL order.
                if(order.equals("author")) {
                    Collections.sort(booksList, new Comparator<String[]>() {
                        @Override
                        public int compare(String[] lhs, String[] rhs) {
                            String string1 = lhs[1];
                            String string2 = rhs[1];
                            string1 = string1.substring(string1.lastIndexOf(" ") + 1);
                            string2 = string2.substring(string2.lastIndexOf(" ") + 1);
                            return string1.compareTo(string2);
                        }
                    });
                }
                // A fresh adapter is bound because the list contents were replaced in place.
                MainActivity.this.listViewLibrary.setAdapter(new AdapterBooks(booksList));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner spinner2 = (Spinner) libraryFragmentView.findViewById(R.id.spinner2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, sortBy);
        spinner2.setAdapter(adapter2);

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SQLiteDatabase db = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                Cursor cursor;
                // Sort spinner entries are "Sort by..", "Author" and "Title". The prompt at 0 and
                // "Title" at 2 both select title order; only position 1 selects author order.
                order = (position == 0 || position == 2)? "title" :  "author";
                // genreFilter is kept from the genre spinner, so changing the sort keeps the
                // current genre filter.
                cursor = db.rawQuery("SELECT * FROM TableBooks" + genreFilter + " ORDER BY " + order + "  ASC", null);
                MainActivity.this.booksList.clear();
                if (cursor.moveToFirst()) {
                    do{
                        String[] b = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre")),
                                cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                        booksList.add(b);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
                if(order.equals("author")) {
                    Collections.sort(booksList, new Comparator<String[]>() {
                        @Override
                        public int compare(String[] lhs, String[] rhs) {
                            String string1 = lhs[1];
                            String string2 = rhs[1];
                            string1 = string1.substring(string1.lastIndexOf(" ") + 1);
                            string2 = string2.substring(string2.lastIndexOf(" ") + 1);
                            return string1.compareTo(string2);
                        }
                    });
                }
                MainActivity.this.listViewLibrary.setAdapter(new AdapterBooks(booksList));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The pager has two pages, each backed by a PlaceholderFragment that returns one of the
        // views inflated above.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Two listeners link the tabs and the pager in both directions: swiping moves the tab
        // indicator and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // Opens on the my-books page when at least one book is downloaded, and otherwise stays on
        // the library page.
        if(!empty) mViewPager.setCurrentItem(1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu){
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field is shown expanded and its keyboard action is DONE. Filtering happens
        // while the user types, not on submit.
        final SearchView searchView = (SearchView) menu.findItem(R.id.search)
                .getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        final ListView searchListView = (ListView) findViewById(R.id.searchListView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting only hides the keyboard, because onQueryTextChange has already filtered
            // the results.
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            public boolean onQueryTextChange(String query) {
                // An empty query clears the results but keeps the results list in front. Tabs and
                // pager come back only when the search item collapses.
                if(query.equals("")){
                    searchListView.setAdapter(null);
                }
                else {
                    // Each keystroke reloads the whole catalogue ordered by title, ignoring the
                    // spinner filter and sort, and keeps rows whose title or author contains the
                    // query, case-insensitively. For example, "aus" matches the author "Jane
                    // Austen".
                    SQLiteDatabase db = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                    Cursor cursor;
                    cursor = db.rawQuery("SELECT * FROM TableBooks ORDER BY title ASC", null);
                    ArrayList<String[]> finalList = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do{
                            String[] book = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")),cursor.getString(cursor.getColumnIndex("genre")),
                                    cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                            finalList.add(book);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    db.close();
                    ArrayList<String []> searchList = new ArrayList<>();
                    for(String[] item : finalList) {
                        if (item[0].toLowerCase().contains(query.toLowerCase()) || item[1].toLowerCase().contains(query.toLowerCase())) {
                            searchList.add(item);
                        }
                    }
                    searchListView.setAdapter(new AdapterBooks(searchList));
                    // The tabs and pager are hidden so the results list can take their place while
                    // a search is active.
                    tabLayout.setVisibility(View.GONE);
                    mViewPager.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        MenuItem searchItem = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(searchItem,new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding hides the more_apps item, focuses the search field and asks for the
                // soft keyboard.
                menu.findItem(R.id.more_apps).setVisible(false);
                item.getActionView().requestFocus();
                InputMethodManager imgr = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query without submitting calls onQueryTextChange with "", which
                // detaches the results adapter. The tabs and pager are then shown again and the
                // results list hidden.
                searchView.setQuery("", false);
                menu.findItem(R.id.more_apps).setVisible(true);
                InputMethodManager imm = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                tabLayout.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.GONE);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch ends in a break or falls out of the switch, so the call always reaches
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.about:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.more_apps:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                startActivity(intent);
                break;
            case R.id.share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Hey check out AudioBooks at: https://play.google.com/store/apps/details?id=com.brivovio.audiobooks");
                startActivity(Intent.createChooser(intent, "Choose an app"));
                break;
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
            // subject is the app name. If no app can handle it, startActivity throws
            // ActivityNotFoundException and a toast is shown instead.
            case R.id.send_feedback:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setType("message/rfc822");
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    showMessage("There are no email clients installed");
                }
                break;
            // Shows the catalogue entries recorded in NewBooks by the last update task. An empty
            // table gives an "Empty list" toast and closes the cursor and handle before breaking
            // out.
            case R.id.recent_books:
                SQLiteDatabase db = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS NewBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                Cursor cursor = db.rawQuery("SELECT * FROM NewBooks ORDER BY title ASC", null);
                if(cursor.getCount() == 0){
                    Toast.makeText(this, "Empty list", Toast.LENGTH_SHORT).show();
                    cursor.close();
                    db.close();
                    break;
                }
                if (cursor.moveToFirst()) {
                    ArrayList<String []> nonEmptyList = new ArrayList<>();
                    do{
                        String[] book = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")),cursor.getString(cursor.getColumnIndex("genre")),
                                cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                        nonEmptyList.add(book);
                    } while (cursor.moveToNext());
                    View v = getLayoutInflater().inflate(R.layout.new_books_list, null);
                    ListView list = (ListView) v.findViewById(R.id.listViewNewBooks);
                    list.setAdapter(new AdapterBooks(nonEmptyList));
                    // The dialog reuses the new-books layout, and textView14 is hidden here but
                    // left visible in the dialog the update task shows.
                    v.findViewById(R.id.textView14).setVisibility(View.GONE);
                    new AlertDialog.Builder(this)
                            .setTitle("Recent books")
                            .setPositiveButton("Ok", null).setView(v).create().show();
                }
                cursor.close();
                db.close();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so on a fresh start MyBooks is queried twice.
        // The reload picks up books downloaded or bookmarks added in BookActivity.
        updateMyBooks();
        updateBookmarks();
        super.onResume();
    }

    /**
     * The list is rebuilt only when MyBooks has rows and either the row count differs from the
     * list size or the list still shows the emptyBook row. For example, 3 rows and a 3-entry list
     * leave the list untouched. An empty table leaves the list as it is, and the delete handler is
     * what restores the emptyBook row.
     */
    public void updateMyBooks(){
        SQLiteDatabase localDB = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
        localDB.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");
        Cursor cursor = localDB.rawQuery("SELECT * FROM " + "MyBooks" + " ORDER BY title ASC", null);
        if(cursor.getCount() > 0) {
            if(cursor.getCount() != myBooksList.size() || empty) {
                myBooksList.clear();
                if (cursor.moveToFirst()) {
                    empty = false;
                    do {
                        String[] myBook = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre"))};
                        myBooksList.add(myBook);
                    } while (cursor.moveToNext());
                } else {
                    myBooksList.add(emptyBook);
                    empty = true;
                }
            }
        }
        cursor.close();
        // The adapter is rebound on every call, whether or not the list was rebuilt.
        listViewMyBooks.setAdapter(new AdapterMyBooks(myBooksList));
    }

    /**
     * Builds a new bookmarksList on each call from the db field. The id comes from an INTEGER
     * AUTOINCREMENT key and is stored as a string in slot 0; the delete handler concatenates it
     * back into SQL and the click handler parses it for the intent.
     */
    public void updateBookmarks(){
        bookmarksList = new ArrayList<>();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "Bookmarks" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position TEXT, chapterName TEXT, time TEXT, diff TEXT);");
        Cursor cursor = db.rawQuery("SELECT * FROM " + "Bookmarks", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String[] bookmark = {String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("position")),
                        cursor.getString(cursor.getColumnIndex("chapterName")), cursor.getString(cursor.getColumnIndex("time")), cursor.getString(cursor.getColumnIndex("diff"))};
                bookmarksList.add(bookmark);
            } while (cursor.moveToNext());
            // The bookmarks list and section are wired only when rows exist. With no rows the
            // bookmarks layout, divider line and heading are hidden together.
            listViewBookmarks = (ListView) myBooksFragmentView.findViewById(R.id.listViewBookmarks);
            listViewBookmarks.setAdapter(new AdapterBookmarks(bookmarksList));
            setBookmarksVisibility(View.VISIBLE);
        }
        else{
            setBookmarksVisibility(View.GONE);
        }
        cursor.close();
    }

    /**
     * Shows or hides the bookmarks container, the divider line and the heading as one unit. The
     * value passed is View.VISIBLE or View.GONE.
     */
    public void setBookmarksVisibility(int v){
        LinearLayout bookmarksLayout = (LinearLayout) myBooksFragmentView.findViewById(R.id.bookmarksLinearLayout), lineLayout = (LinearLayout) myBooksFragmentView.findViewById(R.id.lineLinearLayout);
        TextView textView = (TextView) myBooksFragmentView.findViewById(R.id.textView25);
        bookmarksLayout.setVisibility(v);
        lineLayout.setVisibility(v);
        textView.setVisibility(v);
    }

    /**
     * Gives static code, such as PlaceholderFragment, access to the last activity instance that
     * ran onCreate.
     */
    public static MainActivity getInstance() {
        return activity;
    }

    /**
     * Lets other components set the flag that onDestroy reads.
     */
    public void setBackPressed(boolean backPressed){
        this.backPressed = backPressed;
    }

    @Override
    protected void onDestroy() {
        // Unless the activity is finishing through a back press, notification 1 is cancelled and
        // PlayerService stopped. Leaving with back therefore keeps both running.
        if(!backPressed) {
            NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(getApplicationContext());
            mNotifyMgr.cancel(1);
            // Ensure that the service is closed as well
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            stopService(intent);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super.onBackPressed, which finishes the activity, so onDestroy
        // sees it.
        backPressed = true;
        super.onBackPressed();
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    public void showMessage(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private ArrayList<String[]> booksList; //define local array list
        private ListView listViewLibrary; //define local list view for library
        private SQLiteDatabase db; //define local DB

        /**
         * The section number is kept in the fragment arguments, which the framework restores when
         * it recreates the fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Section 1 gets the library view and any other section gets the my-books view. Both
            // come from the static activity instance, so onCreate must have run before the pager
            // asks for pages.
            return (getArguments().getInt(ARG_SECTION_NUMBER) == 1)? MainActivity.getInstance().libraryFragmentView : MainActivity.getInstance().myBooksFragmentView;
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pager positions 0 and 1 become section numbers 1 and 2.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The pager has exactly two pages: library and my books.
            return 2;
        }
    }

    /**
     * Used for the library list, search results, the update dialog and the recent-books dialog.
     * Rows must hold all six catalogue fields, since the click handler reads slots 0 to 5.
     */
    private class AdapterBooks extends BaseAdapter
    {
        ArrayList<String[]> data;
        private AdapterBooks(ArrayList<String[]> b)
        {
            data = b;
        }
        @Override
        public int getCount()
        {
            return data.size();
        }
        @Override
        public String[] getItem(int position)
        {
            return data.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public View getView(final int position, View v, ViewGroup parent)
        {
            if (v == null) {
                // A recycled row view is reused, and its thumbnail, texts and click listener are
                // all reset below, so nothing from the previous row remains.
                v = getLayoutInflater().inflate(R.layout.two_lines_list_item, parent, false);
            }
            ImageView thumb = (ImageView) v.findViewById(R.id.imageView2);

            // Picasso loads the thumbnail URL from slot 3 asynchronously and shows the placeholder
            // drawable until it arrives.
            Picasso.get().load(getItem(position)[3]).placeholder(placeholder).into(thumb);
            ((TextView) v.findViewById(R.id.textView)).setText(getItem(position)[0]);
            ((TextView) v.findViewById(R.id.textView2)).setText(getItem(position)[1]);
            // Opens BookActivity with all six catalogue fields as extras; position is final so the
            // listener reads the row this view was bound to.
            v.findViewById(R.id.linearLayoutTwoLines).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), BookActivity.class);
                    intent.putExtra("title", getItem(position)[0]);
                    intent.putExtra("author", getItem(position)[1]);
                    intent.putExtra("genre", getItem(position)[2]);
                    intent.putExtra("thumbLink", getItem(position)[3]);
                    intent.putExtra("infoLink", getItem(position)[4]);
                    intent.putExtra("bookLink", getItem(position)[5]);
                    startActivity(intent);
                }
            });
            return v;
        }
    }

    /**
     * Binds downloaded books, or the single emptyBook row while empty is true.
     */
    private class AdapterMyBooks extends BaseAdapter
    {
        ArrayList<String[]> data;
        private AdapterMyBooks(ArrayList<String[]> b)
        {
            data = b;
        }
        @Override
        public int getCount()
        {
            return data.size();
        }
        @Override
        public String[] getItem(int position)
        {
            return data.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent)
        {
            if (v == null){
                v = getLayoutInflater().inflate(R.layout.two_lines_list_items_mybooks, parent, false);
            }

            ImageView imgView = (ImageView) v.findViewById(R.id.imageView3);
            // The thumbnail is read from the app's external Downloads directory, in a folder named
            // after the book title. When the file is absent decodeFile returns null and the image
            // is cleared.
            File img = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getItem(position)[0] + File.separator + "/thumb.jpg");
            Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
            imgView.setImageBitmap(myBitmap);

            ((TextView) v.findViewById(R.id.textView4)).setText(getItem(position)[0]);
            ((TextView) v.findViewById(R.id.textView6)).setText(getItem(position)[1]);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the emptyBook row are ignored. For real books only title, author
                    // and genre are passed, and BookActivity works from that.
                    if(!empty) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(getApplicationContext(), BookActivity.class);
                        intent.putExtra("title", getItem(position)[0]);
                        intent.putExtra("author", getItem(position)[1]);
                        intent.putExtra("genre", getItem(position)[2]);
                        startActivity(intent);
                    }
                }
            });
            ImageButton ib = (ImageButton) v.findViewById(R.id.imageButton5);

            // For the emptyBook row the delete button and thumbnail are hidden instead of wired.
            if(!empty){
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Delete book")
                                .setMessage("Are you sure you want to delete this book and all the files associated with it?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inter, int which) {
                                        // On confirmation the book's files are removed one level
                                        // deep and then its folder. The MyBooks row, pending
                                        // download ids, running flag, last-seen chapter, notepad
                                        // preferences and bookmarks for that title are also
                                        // removed, in that order.
                                        File directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getItem(position)[0]);
                                        if(directory.exists()){
                                            String[] list = directory.list();
                                            for(String file : list){
                                                try {
                                                    new File(directory, file).delete();
                                                } catch (Exception e){
                                                    MainActivity.this.showMessage("Some files could not be deleted. Please check your SD card");
                                                }

                                            }
                                            try {
                                                directory.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        SQLiteDatabase db = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                                        db.execSQL("DELETE FROM " + "MyBooks" + " WHERE title = " + DatabaseUtils.sqlEscapeString(getItem(position)[0]));
                                        file = MainActivity.this.getSharedPreferences("ids", MODE_PRIVATE);
                                        // Pending downloads are "id,,,title,,,position" entries
                                        // joined by ";;;": this book's are dropped.
                                        ArrayList<String> idsList = new ArrayList<>();
                                        // For example, deleting "Emma" from
                                        // "5,,,Emma,,,2;;;7,,,Dracula,,,0" leaves
                                        // "7,,,Dracula,,,0". The commas around the title keep a
                                        // title that merely contains "Emma" from matching.
                                        for (String item : file.getString("ids", "").split(";;;"))
                                            if (!item.contains(",,," + getItem(position)[0] + ",,,"))
                                                idsList.add(item);
                                        file.edit().putString("ids", TextUtils.join(";;;", idsList)).commit();
                                        file.edit().remove(getItem(position)[0] + ",,,running").commit();
                                        file = MainActivity.this.getSharedPreferences("lastSeenChapters", MODE_PRIVATE);
                                        file.edit().remove(getItem(position)[0]).commit();
                                        file = MainActivity.this.getSharedPreferences("notepad:" + getItem(position)[0], MODE_PRIVATE);
                                        file.edit().clear().commit();
                                        db.execSQL("DELETE FROM " + "Bookmarks" + " WHERE title = " + DatabaseUtils.sqlEscapeString(getItem(position)[0]));
                                        db.close();
                                        // The row array is removed from the shared list. An
                                        // emptied list gets the emptyBook row back and empty is
                                        // set, so the rebuilt rows hide their delete buttons.
                                        myBooksList.remove(getItem(position));
                                        if(myBooksList.size() == 0){
                                            myBooksList.add(emptyBook);
                                            empty = true;
                                        }
                                        // The bookmarks are reloaded so that the rows just deleted
                                        // for this title vanish from the list and the section
                                        // hides if none remain.
                                        MainActivity.this.updateBookmarks();
                                        MainActivity.this.showMessage("Book eliminated");
                                        listViewMyBooks.setAdapter(new AdapterMyBooks(myBooksList));
                                    }
                                }).setNegativeButton("No", null);
                        dialog.create();
                        dialog.show();
                    }
                });
            }
            else{
                ib.setVisibility(View.GONE);
                imgView.setVisibility(View.GONE);
            }

            return v;
        }
    }


    /**
     * Rows are [id, title, position, chapterName, time, diff]; the title, chapter name and time
     * are shown.
     */
    private class AdapterBookmarks extends BaseAdapter
    {
        ArrayList<String[]> data;
        private AdapterBookmarks(ArrayList<String[]> b)
        {
            data = b;
        }
        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public String[] getItem(int position)
        {
            return data.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent)
        {
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.bookmark_list_item, parent, false);
            }
            ((TextView) v.findViewById(R.id.textView19)).setText(getItem(position)[1]);
            ((TextView) v.findViewById(R.id.textView20)).setText(getItem(position)[3]);
            ((TextView) v.findViewById(R.id.textView21)).setText(getItem(position)[4]);

            v.findViewById(R.id.linearLayoutBookmarks).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), BookActivity.class);
                    intent.putExtra("title", getItem(position)[1]);
                    intent.putExtra("position", getItem(position)[2]);
                    intent.putExtra("chapterName", getItem(position)[3]);
                    intent.putExtra("time", getItem(position)[4]);
                    intent.putExtra("diff", getItem(position)[5]);
                    intent.putExtra("bookmarkId", Integer.parseInt(getItem(position)[0]));

                    // The bookmark is linked to its book through the MyBooks row with the same
                    // title. Its position slot is a chapter index into three parallel lists:
                    // audioLinks and durations split on ",", and bookText split on the separator
                    // "stop123".
                    Cursor cursor = db.rawQuery("SELECT * FROM " + "MyBooks" + " WHERE title = " + DatabaseUtils.sqlEscapeString(getItem(position)[1]), null);
                    cursor.moveToFirst();
                    intent.putExtra("author", cursor.getString(cursor.getColumnIndex("author")));
                    intent.putExtra("genre", cursor.getString(cursor.getColumnIndex("genre")));
                    // For example, position "2" with audioLinks "x/ch1.mp3,x/ch2.mp3,x/ch3.mp3"
                    // gives "x/ch3.mp3", and fileName becomes "ch3.mp3", the text after the last
                    // "/".
                    String link = cursor.getString(cursor.getColumnIndex("audioLinks")).split(",")[Integer.parseInt(getItem(position)[2])];
                    intent.putExtra("audioLink", link);
                    intent.putExtra("fileName", link.substring(link.lastIndexOf("/") + 1));
                    intent.putExtra("text", cursor.getString(cursor.getColumnIndex("bookText")).split("stop123")[Integer.parseInt(getItem(position)[2])]);
                    intent.putExtra("duration", cursor.getString(cursor.getColumnIndex("durations")).split(",")[Integer.parseInt(getItem(position)[2])]);
                    cursor.close();
                    startActivity(intent);
                }
            });

            v.findViewById(R.id.imageButton11).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Delete bookmark")
                            .setMessage("Are you sure you want to delete this bookmark?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The bookmark is deleted by its numeric id. It is then
                                    // removed from the in-memory list and the list rebound, and
                                    // the section is hidden once no bookmarks remain.
                                    MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null).execSQL("DELETE FROM " + "Bookmarks" + " WHERE id = " + getItem(position)[0]);
                                    bookmarksList.remove(getItem(position));
                                    MainActivity.this.showMessage("Bookmark eliminated");
                                    listViewBookmarks.setAdapter(new AdapterBookmarks(bookmarksList));
                                    if(bookmarksList.size() == 0) setBookmarksVisibility(View.GONE);
                                }
                            }).setNegativeButton("No", null);
                    dialog.create();
                    dialog.show();
                }
            });

            // While the last row is being bound, the bookmarks container is resized. With more
            // than two bookmarks it is fixed at a quarter of the screen height (1920 px tall gives
            // 480 px) and scrolls; otherwise it wraps its content.
            if(position == getCount()-1) {
                LinearLayout bookmarksLL = (LinearLayout) myBooksFragmentView.findViewById(R.id.bookmarksLinearLayout);

                if(bookmarksList.size() > 2){
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int height = size.y;
                    bookmarksLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height / 4));
                }
                else{
                    bookmarksLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            return v;
        }
    }

    /**
     * Fetches catalogue additions off the main thread and applies them on it. date receives the
     * remote file's first line and newBooks collects the accepted entries; the dialog is built
     * when the task is constructed, on the main thread in onCreate.
     */
    private class UpdateBooksList extends AsyncTask<String, Void, String>{
        String date;
        ArrayList<String[]> newBooks = new ArrayList<>();
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("New Books Added!").setPositiveButton("Ok", null).create();

        @Override
        protected String doInBackground(String... links) {
            BufferedReader reader = null;
            StringBuilder content = new StringBuilder();
            URL url = null;
            try {
                url = new URL("https://drive.google.com/uc?authuser=0&id=YOUR_FILE_ID&export=download");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if(url != null){
                try {
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The stored "updateDate" marker is the first line of the last remote file that was
            // applied.
            String book, lastUpdate = MainActivity.this.getSharedPreferences("info", MODE_PRIVATE).getString("updateDate", "00/00/0000");
            if(reader != null){
                try {
                    date = reader.readLine();
                    // The first line of the file is its marker. If it equals the stored one,
                    // nothing is read. Otherwise the lines after it are read until one equals the
                    // stored marker, keeping only lines with a "*". For example, with stored
                    // marker M, "N / A / B / M / C" collects A and B.
                    if(!date.equals(lastUpdate)) while ((book = reader.readLine()) != null) {
                        if(book.equals(lastUpdate)) break;
                        if(book.contains("*")){
                            content.append(book).append("\n");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The trailing newline is cut off. An empty result, whether from no new lines or any
            // failure, makes onPostExecute do nothing.
            if(!content.toString().equals("")) {
                return content.substring(0, content.lastIndexOf("\n"));
            }
            else return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if(!result.equals("")) {
                String[] newBooksList = result.split("\n");

                db = MainActivity.this.getApplicationContext().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");

                for (String aBooksList : newBooksList) {
                    String[] splitDash = aBooksList.split("\\*");
                    // Each line is split on "*" exactly as in the first-run seed, and trailing
                    // empty fields are dropped the same way.
                    if(splitDash.length == 6) {
                        db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES ("
                                + DatabaseUtils.sqlEscapeString(splitDash[0]) + ", "
                                + DatabaseUtils.sqlEscapeString(splitDash[1]) + ",  "
                                + DatabaseUtils.sqlEscapeString(splitDash[2]) + ",  "
                                + DatabaseUtils.sqlEscapeString(splitDash[3]) + ",  "
                                + DatabaseUtils.sqlEscapeString(splitDash[4]) + ",  "
                                + DatabaseUtils.sqlEscapeString(splitDash[5]) + ");");
                    }
                    else{
                        // Same rule as the seed: seven or more fields are inserted only when
                        // getAvailability accepts the seventh, and only the first six are written.
                        if(splitDash.length > 6 && new BooksExceptions(splitDash[0], null).getAvailability(splitDash[6]))
                            db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES ("
                                    + DatabaseUtils.sqlEscapeString(splitDash[0]) + ", "
                                    + DatabaseUtils.sqlEscapeString(splitDash[1]) + ",  "
                                    + DatabaseUtils.sqlEscapeString(splitDash[2]) + ",  "
                                    + DatabaseUtils.sqlEscapeString(splitDash[3]) + ",  "
                                    + DatabaseUtils.sqlEscapeString(splitDash[4]) + ",  "
                                    + DatabaseUtils.sqlEscapeString(splitDash[5]) + ");");
                        else continue; // a line that is not inserted is not a new book
                    }
                    // AdapterBooks reads all book fields, so keep the whole entry
                    newBooks.add(splitDash);
                }

                // The library is reloaded ordered by title with no genre filter, whatever the
                // spinners currently show. New genre names are appended to the end of genres and
                // sorted below.
                Cursor cursor = db.rawQuery("SELECT * FROM " + "TableBooks" + " ORDER BY title ASC", null);
                if (cursor.moveToFirst()) {
                    booksList.clear();
                    do{
                        String[] book = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")),cursor.getString(cursor.getColumnIndex("genre")),
                                cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                        booksList.add(book);
                        ArrayList<String> g = new ArrayList<>();
                        if(cursor.getString(cursor.getColumnIndex("genre")).contains(",")) {
                            String[] tmp = cursor.getString(cursor.getColumnIndex("genre")).split(",");
                            Collections.addAll(g, tmp);
                        }
                        else{
                            g.add(cursor.getString(cursor.getColumnIndex("genre")));
                        }
                        for(String genre : g){
                            if(!genres.contains(genre)){
                                genres.add(genre);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                listViewLibrary.setAdapter(new AdapterBooks(booksList));
                // The marker is stored only after the inserts, so a later run does not read the
                // same lines again.
                MainActivity.this.getSharedPreferences("info", MODE_PRIVATE).edit().putString("updateDate", date).commit();

                // The dialog lists the new books sorted by title using plain string order.
                Collections.sort(newBooks, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] lhs, String[] rhs) {
                        return lhs[0].compareTo(rhs[0]);
                    }
                });

                View v = getLayoutInflater().inflate(R.layout.new_books_list, null);
                ListView list = (ListView) v.findViewById(R.id.listViewNewBooks);
                list.setAdapter(new AdapterBooks(newBooks));
                // The prompt entries are taken out before sorting and put back at 0 and 1, keeping
                // the spinner's position-to-genre mapping. A new adapter then shows the enlarged
                // list.
                genres.remove("Filter by genre..");
                genres.remove("All genres");
                Collections.sort(genres);
                genres.add(0, "Filter by genre..");
                genres.add(1, "All genres");
                Spinner spinner1 = (Spinner) libraryFragmentView.findViewById(R.id.spinner);
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, genres);
                spinner1.setAdapter(adapter1);
                dialog.setView(v);
                dialog.show();

                // NewBooks is emptied and refilled from the last N rows of an unordered TableBooks
                // scan, N being the number of accepted entries.
                cursor = db.rawQuery("SELECT * FROM " + "TableBooks", null);
                db.execSQL("CREATE TABLE IF NOT EXISTS NewBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                db.delete("NewBooks", null, null);

                // move is relative to the start position -1. With 100 rows and 3 new entries,
                // move(98) lands on index 97, so rows 97 to 99 are copied. With no accepted
                // entries the move runs past the end, returns false and NewBooks stays empty.
                if(cursor.move(cursor.getCount() - newBooks.size() + 1)) {
                    do{
                        String[] book = {cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")),cursor.getString(cursor.getColumnIndex("genre")),
                                cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                        db.execSQL("INSERT INTO NewBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES ("
                                + DatabaseUtils.sqlEscapeString(book[0]) + ", "
                                + DatabaseUtils.sqlEscapeString(book[1]) + ",  "
                                + DatabaseUtils.sqlEscapeString(book[2]) + ",  "
                                + DatabaseUtils.sqlEscapeString(book[3]) + ",  "
                                + DatabaseUtils.sqlEscapeString(book[4]) + ",  "
                                + DatabaseUtils.sqlEscapeString(book[5]) + ");");
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }
}
