/*
 * Drives the main screen of an audiobook app, built from three parts: a Library tab listing the
 * TableBooks catalogue, a My Books tab listing MyBooks rows, and a bookmarks section, all read
 * from the SQLite database named books. On first run onCreate fills TableBooks from the asset
 * books.txt. An UpdateBooksList task then fetches a remote list, inserts its new lines and records
 * them in NewBooks. The genre and sort spinners share genreFilter and order to rebuild booksList
 * by query. Each adapter opens BookActivity with extras taken from its row arrays, and two of them
 * also delete rows, files and preferences.
 */
package com.brivovio.audiobooks;

import android.annotation.SuppressLint;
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
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivityOld extends AppCompatActivity {

    /**
     * listViewLibrary and listViewMyBooks are looked up in onCreate, but listViewBookmarks is only
     * looked up in updateBookmarks once at least one bookmark exists.
     */
    private ListView listViewLibrary, listViewMyBooks, listViewBookmarks;

    /**
     * Points at the info preferences in onCreate, which hold run_once and booksUpdate; the delete
     * dialog in AdapterMyBooks later reassigns this same field to other preference files.
     */
    private SharedPreferences file;
    /**Database name books*/
    private SQLiteDatabase db;

    /**
     * Holds the most recent instance, set in onCreate and returned by getInstance; nothing in this
     * class resets it to null.
     */
    private static MainActivityOld activity;

    /**
     * Distinct genre names gathered from TableBooks; once sorted, positions 0 and 1 hold the two
     * spinner labels, so a spinner index maps directly into this list.
     */
    private ArrayList<String> genres = new ArrayList<>();

    /**
     * Placeholder row put into myBooksList when MyBooks has no rows; the empty flag records that
     * it is the row being shown.
     */
    private String[] emptyBook = new String[]{"Empty list. Please visit the library.", ""};
    /**
     * Rows are String arrays: booksList uses the six TableBooks columns in table order,
     * myBooksList holds title, author and genre, and bookmarksList holds id, title, position,
     * chapterName, time and diff and is replaced on each updateBookmarks.
     */
    private ArrayList<String[]> booksList = new ArrayList<>(), myBooksList = new ArrayList<>(), bookmarksList;

    /**
     * empty is true while myBooksList holds only emptyBook; backPressed decides in onDestroy
     * whether the player service and its notification are stopped.
     */
    private boolean empty, backPressed;

    /**
     * Current ORDER BY column and WHERE clause for the Library list; each spinner listener sets
     * one and reuses the other, so both choices apply together. order is only ever assigned title
     * or author.
     */
    private String order = "title", genreFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_old);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        final SharedPreferences ratingPref = getSharedPreferences("rating",MODE_PRIVATE);
        // Launch counter: every onCreate increments n before the check, so the rating dialog
        // appears on the fifteenth launch unless done has been set.
        ratingPref.edit().putInt("n",ratingPref.getInt("n",0)+1).commit();
        if(!ratingPref.getBoolean("done",false) && ratingPref.getInt("n",0)==15){
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Rate the app")
                    .setMessage("If you like our app, please give us a rating! :-)")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling resets n to 8, as does button7 below, so the dialog
                            // returns seven launches later, when the counter climbs 9, 10 and so
                            // on back to 15.
                            ratingPref.edit().putInt("n",8).commit();
                        }
                    }).create();
            // The custom view carries three buttons: button3 opens a web link for the app and sets
            // done, button4 sets done without opening anything, and button7 postpones the prompt
            // like a cancel.
            View view = getLayoutInflater().inflate(R.layout.rate_layout,null);
            Button button = (Button)view.findViewById(R.id.button3);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brivovio.audiobooks"));
                    startActivity(intent);
                    ratingPref.edit().putBoolean("done",true).commit();
                    dialog.dismiss();
                }
            });
            button = (Button)view.findViewById(R.id.button4);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ratingPref.edit().putBoolean("done",true).commit();
                    dialog.dismiss();
                }
            });
            button = (Button)view.findViewById(R.id.button7);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ratingPref.edit().putInt("n",8).commit();
                    dialog.dismiss();
                }
            });
            dialog.setView(view);
            dialog.show();
        }

        activity = this;

        // An intent replayed from the recent-apps list still carries its original extras, so both
        // forwarding branches below are skipped in that case rather than opening the book again.
        boolean launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        // Forwards the book and playback extras to BookActivity, with -1 as the default for
        // position and bookmarkId. The extras are then removed from this intent so that a later
        // read of the same intent does not forward again.
        if(getIntent().getBooleanExtra("buildStack",false) && !launchedFromHistory){
            Intent i = new Intent(getApplicationContext(),BookActivity.class);
            i.putExtra("buildStack",true);
            i.putExtra("title",getIntent().getStringExtra("title"));
            i.putExtra("author",getIntent().getStringExtra("author"));
            i.putExtra("genre",getIntent().getStringExtra("genre"));
            i.putExtra("chapterName",getIntent().getStringExtra("chapterName"));
            i.putExtra("fileName",getIntent().getStringExtra("fileName"));
            i.putExtra("audioLink",getIntent().getStringExtra("audioLink"));
            i.putExtra("text",getIntent().getStringExtra("text"));
            i.putExtra("duration",getIntent().getStringExtra("duration"));
            i.putExtra("position",getIntent().getIntExtra("position",-1));
            i.putExtra("diff",getIntent().getIntExtra("diff", 0));
            i.putExtra("bookmarkId",getIntent().getIntExtra("bookmarkId", -1));
            i.putExtra("max",getIntent().getIntExtra("max", 0));
            i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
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
        // Same forwarding for the stackDownload flag, passing only title, author and genre.
        if(getIntent().getBooleanExtra("stackDownload",false) && !launchedFromHistory){
            Intent i = new Intent(getApplicationContext(),BookActivity.class);
            i.putExtra("stackDownload",true);
            i.putExtra("title",getIntent().getStringExtra("title"));
            i.putExtra("author",getIntent().getStringExtra("author"));
            i.putExtra("genre",getIntent().getStringExtra("genre"));
            i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
            getIntent().removeExtra("stackDownload");
            getIntent().removeExtra("title");
            getIntent().removeExtra("author");
            getIntent().removeExtra("genre");

        }

        listViewMyBooks = (ListView)findViewById(R.id.listViewMyBooks);

        file = getSharedPreferences("info",MODE_PRIVATE);
        // This handle stays open in the field db and is reused by updateBookmarks and by the
        // bookmark click handler.
        db = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);

        /**Fill database if on first run*/
        if(file.getInt("booksUpdate",-1)<0){
            // A booksUpdate value that reads as -1 marks a fresh install: run_once is cleared and
            // booksUpdate set to 0, which forces the asset import below.
            file.edit().putBoolean("run_once",false).commit();
            file.edit().putInt("booksUpdate",0).commit();
        }
        if(!file.getBoolean("run_once",false)){
            // The catalogue table is dropped before the import so that a repeated import cannot
            // duplicate rows; MyBooks and Bookmarks are separate tables and stay as they are.
            db.execSQL("DROP TABLE  IF EXISTS TableBooks");
            db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");

            StringBuilder text = new StringBuilder();
            BufferedReader br = null;

            try {
                // Each asset line is kept with its newline so the text can be split back into
                // lines afterwards.
                br = new BufferedReader(new InputStreamReader(getAssets().open("books.txt"), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (br != null) {
                    try {
                        // Parsing runs in finally and only when the reader was opened; if opening
                        // the asset threw, no rows are inserted.
                        String[] books = text.toString().split("\n");
                        db = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                        db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                        for(String book : books) {
                            // Each line holds fields separated by "*": title, author, genre,
                            // thumbLink, infoLink, bookLink. A line with seven or more fields is
                            // inserted only if BooksExceptions.getAvailability accepts its seventh
                            // field; a shorter one, such as a blank line, is skipped.
                            String[] b = book.split("\\*");
                            if(b.length == 6){
                                db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES (" + DatabaseUtils.sqlEscapeString(b[0]) + ", " + DatabaseUtils.sqlEscapeString(b[1]) + ",  " + DatabaseUtils.sqlEscapeString(b[2]) + ",  " + DatabaseUtils.sqlEscapeString(b[3]) + ",  " + DatabaseUtils.sqlEscapeString(b[4]) + ",  " + DatabaseUtils.sqlEscapeString(b[5]) + ");");
                            }
                            else{
                                if(b.length > 6 && new BooksExceptions(b[0],null).getAvailability(b[6])){
                                    db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES (" + DatabaseUtils.sqlEscapeString(b[0]) + ", " + DatabaseUtils.sqlEscapeString(b[1]) + ",  " + DatabaseUtils.sqlEscapeString(b[2]) + ",  " + DatabaseUtils.sqlEscapeString(b[3]) + ",  " + DatabaseUtils.sqlEscapeString(b[4]) + ",  " + DatabaseUtils.sqlEscapeString(b[5]) + ");");
                                }
                            }
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Set after the attempt, whatever its outcome, so later launches skip the asset
                // import.
                file.edit().putBoolean("run_once",true).commit();
            }
        }

        // The remote update runs on a background thread while onCreate continues; its
        // onPostExecute later rebuilds booksList and genres on the main thread.
        new UpdateBooksList().execute();

        // Initial Library load in title order; each row also feeds the genre list.
        Cursor cursor = db.rawQuery("SELECT * FROM TableBooks ORDER BY title ASC",null);
        if(cursor.moveToFirst()){
            booksList.clear();

            do{
                String[] s = new String[]{cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre")), cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                booksList.add(s);
                ArrayList<String> list = new ArrayList<>();
                // A genre cell may list several genres separated by commas. The parts are not
                // trimmed, so a cell such as Drama, Poetry adds Drama and a second name that
                // begins with a space.
                if(cursor.getString(cursor.getColumnIndex("genre")).contains(",")){
                    String[] items = cursor.getString(cursor.getColumnIndex("genre")).split(",");
                    Collections.addAll(list, items);
                }
                else{
                    list.add(cursor.getString(cursor.getColumnIndex("genre")));
                }
                for(String genre : list){
                    // Duplicates are detected by exact string match only.
                    if(!genres.contains(genre)){
                        genres.add(genre);
                    }
                }
            }while(cursor.moveToNext());
        }
        cursor.close();

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec1;

        spec1=tabHost.newTabSpec("Library");

        TabHost.TabSpec spec2;

        spec2=tabHost.newTabSpec("My Books");

        spec1.setIndicator("Library");
        spec1.setContent(R.id.library);

        spec2.setIndicator("My Books");
        spec2.setContent(R.id.myBooks);


        tabHost.addTab(spec1); // Adding first tab
        tabHost.addTab(spec2); // Adding second tab

        // Switching to My Books reloads it, so rows added to MyBooks since the last refresh
        // appear.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(tabId.equals("My Books")){
                    updateMyBooks();
                }
            }
        });


        listViewLibrary = (ListView)findViewById(R.id.listViewLibrary);
        listViewLibrary.setAdapter(new AdapterBooks(booksList));

        /*****Create myBooksList Table in DB*******/

        SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");

        Cursor myBooksCursor = database.rawQuery("SELECT * FROM MyBooks ORDER BY title ASC",null);

        myBooksList.clear();
        if(myBooksCursor.moveToFirst()){
            do {
                String[] s = new String[]{myBooksCursor.getString(myBooksCursor.getColumnIndex("title")), myBooksCursor.getString(myBooksCursor.getColumnIndex("author")), myBooksCursor.getString(myBooksCursor.getColumnIndex("genre"))};
                myBooksList.add(s);
            } while (myBooksCursor.moveToNext());
        }
        else{
            // With no MyBooks rows the placeholder row is shown and empty is set, which disables
            // taps and hides delete buttons in AdapterMyBooks.
            myBooksList.add(emptyBook);
            empty = true;
        }
        myBooksCursor.close();

        listViewMyBooks.setAdapter(new AdapterMyBooks(myBooksList));

        // Opens on the My Books tab when the user has at least one book; otherwise the Library tab
        // stays current.
        if(!empty)tabHost.setCurrentTab(1);

        // Genres are sorted before the labels are inserted so that the two labels stay at the top.
        Collections.sort(genres);
        genres.add(0,"Filter by genre..");
        genres.add(1,"All genres");
        Spinner  mySpinner = (Spinner)findViewById(R.id.spinner);
        mySpinner.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, genres));
        mySpinner.setSelection(0);

        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection opens its own database handle and closes it at the end, leaving
                // the field db open.
                SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                // Positions 0 and 1 are the placeholder labels, so they clear the filter. Other
                // genres are matched as substrings with LIKE, since a row's genre may list several
                // genres. The filter is kept in genreFilter so that a later sort change reuses
                // it.
                genreFilter = i!=0 && i!=1 ? " WHERE genre LIKE " + DatabaseUtils.sqlEscapeString("%" + genres.get(i) + "%") : "";
                Cursor getBooks = db.rawQuery("SELECT * FROM TableBooks" + genreFilter + " ORDER BY " + order + " ASC",null);
                // The list is cleared first, so a filter with no matches leaves the Library empty.
                booksList.clear();
                if(getBooks.moveToFirst()){
                    do{
                        String[] s = new String[]{getBooks.getString(getBooks.getColumnIndex("title")), getBooks.getString(getBooks.getColumnIndex("author")), getBooks.getString(getBooks.getColumnIndex("genre")), getBooks.getString(getBooks.getColumnIndex("thumbLink")), getBooks.getString(getBooks.getColumnIndex("infoLink")), getBooks.getString(getBooks.getColumnIndex("bookLink"))};
                        booksList.add(s);
                    }while(getBooks.moveToNext());
                }
                getBooks.close();
                db.close();
                // Author order is refined in memory by the last space-separated word of the name,
                // so Ann Lee sorts under Lee. A name with no space is compared whole, because
                // lastIndexOf gives -1 and the substring starts at 0. Collections.sort is stable,
                // so equal surnames keep the SQL order by full name.
                if(order.equals("author")){
                    Collections.sort(booksList, new Comparator<String[]>() {
                        @Override
                        public int compare(String[] strings, String[] t1) {
                            return strings[1].substring(strings[1].lastIndexOf(" ")+1).compareTo(t1[1].substring(t1[1].lastIndexOf(" ")+1));
                        }
                    });
                }
                // A new adapter is set on each change so the list view redraws with the refilled
                // booksList.
                listViewLibrary.setAdapter(new AdapterBooks(booksList));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Position 0 is a label and behaves like Title.
        String[] sort = new String[]{"Sort by..", "Author", "Title"};
        Spinner  mySpinner2 = (Spinner)findViewById(R.id.spinner2);
        mySpinner2.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item,  sort));
        mySpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                // Index 1 selects author, and indexes 0 and 2 select title.
                order = i == 0 || i == 2 ?"title":"author";

                // Reuses the genre clause chosen in the other spinner, so sorting keeps the
                // current filter.
                Cursor getBooks = db.rawQuery("SELECT * FROM TableBooks" + genreFilter + " ORDER BY " + order + "  ASC",null);
                booksList.clear();
                if(getBooks.moveToFirst()){
                    do{
                        String[] s = new String[]{getBooks.getString(getBooks.getColumnIndex("title")), getBooks.getString(getBooks.getColumnIndex("author")), getBooks.getString(getBooks.getColumnIndex("genre")), getBooks.getString(getBooks.getColumnIndex("thumbLink")), getBooks.getString(getBooks.getColumnIndex("infoLink")), getBooks.getString(getBooks.getColumnIndex("bookLink"))};
                        booksList.add(s);
                    }while(getBooks.moveToNext());
                }
                getBooks.close();
                db.close();
                // Same surname refinement as in the genre listener.
                if(order.equals("author")){
                    Collections.sort(booksList, new Comparator<String[]>() {
                        @Override
                        public int compare(String[] strings, String[] t1) {
                            return strings[1].substring(strings[1].lastIndexOf(" ")+1).compareTo(t1[1].substring(t1[1].lastIndexOf(" ")+1));
                        }
                    });
                }
                listViewLibrary.setAdapter(new AdapterBooks(booksList));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Creates and sets up the search view
     * @param menu holds the search view
     * @return a boolean as defined under onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // The search view uses this activity's searchable info, stays expanded inside its action
        // item and shows a Done key.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        /**Handles onQueryTextChanged so as to retrieve search results **/
        final TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // searchListView and the tab host swap visibility, so results replace the tabs while a
        // query is typed.
        final ListView searchListView = (ListView)findViewById(R.id.searchListView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Results are already shown as the text changes, so submitting only hides the
                // keyboard.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query only clears the results; the tabs reappear when the search item
                // collapses.
                if(s.equals("")){
                    searchListView.setAdapter(null);
                }
                else{
                    SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE,null);
                    database.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                    // Every keystroke reloads the whole catalogue in title order and filters it in
                    // memory, so the genre and sort spinners do not affect search results.
                    Cursor cursor = database.rawQuery("SELECT * FROM TableBooks ORDER BY title ASC",null);
                    ArrayList<String[]> list = new ArrayList<>();
                    if(cursor.moveToFirst()){
                        do {
                            String[] strings = new String[]{cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre")), cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                            list.add(strings);
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                    database.close();
                    ArrayList<String[]> filter = new ArrayList<>();
                    for(String[] arr : list){
                        // Matching is a case-insensitive substring test on title or author: the
                        // query lee matches the author Ann Lee.
                        if(arr[0].toLowerCase().contains(s.toLowerCase()) || arr[1].toLowerCase().contains(s.toLowerCase()))filter.add(arr);
                    }
                    searchListView.setAdapter(new AdapterBooks(filter));
                    tabHost.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The more_apps item is hidden while searching and shown again on collapse.
                menu.findItem(R.id.more_apps).setVisible(false);
                item.getActionView().requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing clears the query, hides the keyboard and puts the tabs back in place
                // of the result list.
                searchView.setQuery("", false);

                menu.findItem(R.id.more_apps).setVisible(true);

                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                tabHost.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.GONE);

                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**Handles onItemSelected as defined under OnCreateOptionsMenu
     * @param item the menu item selected
     * @return  a boolean as defined under onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case breaks and then reaches the call to super, so the return value always
        // comes from the superclass.
        switch (item.getItemId()){

            case R.id.more_apps :

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));

                startActivity(intent);
                break;

            case R.id.send_feedback :

                // ACTION_SENDTO with a mailto URI targets mail apps; the ActivityNotFoundException
                // thrown when none can handle it is shown as a toast.
                Intent mail = new Intent(Intent.ACTION_SENDTO);
                mail.setType("message/rfc822");
                mail.setData(Uri.parse("mailto:"));
                mail.putExtra(Intent.EXTRA_EMAIL, new String[] {"help@feedback.example"});
                mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                try {
                    startActivity(mail);

                }
                catch (ActivityNotFoundException e){
                    showMessage("There are no email clients installed");
                }

                break;

            case R.id.share :

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out AudioBooks at: https://play.google.com/store/apps/details?id=com.brivovio.audiobooks");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Choose an app"));

                break;
            case R.id.recent_books:
                // Recent books come from NewBooks, which UpdateBooksList refills after each remote
                // update; the table is created first so the query works on a fresh install.
                SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE,null);
                database.execSQL("CREATE TABLE IF NOT EXISTS NewBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                Cursor cursor = database.rawQuery("SELECT * FROM NewBooks ORDER BY title ASC",null);
                if(cursor.getCount()!=0){
                    if(cursor.moveToFirst()){
                        ArrayList<String[]> list = new ArrayList<>();
                        do {
                            String[] strings = new String[]{cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre")), cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                            list.add(strings);
                        }
                        while (cursor.moveToNext());

                        View view = getLayoutInflater().inflate(R.layout.new_books_list,null);
                        ListView listView = (ListView)view.findViewById(R.id.listViewNewBooks);
                        listView.setAdapter(new AdapterBooks(list));
                        // textView14 is hidden in this dialog; UpdateBooksList inflates the same
                        // layout and leaves it visible.
                        TextView textView = (TextView)view.findViewById(R.id.textView14);
                        textView.setVisibility(View.GONE);
                        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Recent books").setPositiveButton("Ok",null).setView(view).create();
                        alertDialog.show();
                    }
                }
                else{
                    // A NewBooks table with no rows gives a short toast instead of a dialog.
                    Toast.makeText(this,"Empty list", Toast.LENGTH_SHORT).show();
                }
                cursor.close();
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    /**Redraws the book and bookmark lists whenever this screen is resumed*/
    @Override
    protected void onResume() {
        // Both lists are refreshed before super.onResume, picking up changes made while this
        // screen was in the background.
        updateMyBooks();
        updateBookmarks();
        super.onResume();
    }

    /**
     * Reloads MyBooks only when the row count differs from myBooksList's size or the placeholder
     * is showing; for example, 3 rows against 2 listed triggers a rebuild. When the table has no
     * rows the list is left as it is. The adapter is reset in every case so the view redraws.
     */
    public void updateMyBooks(){
        SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");
        Cursor cursor = database.rawQuery("SELECT * FROM MyBooks ORDER BY title ASC",null);
        if(cursor.getCount() > 0){
            if(cursor.getCount()!=myBooksList.size() || empty) {
                myBooksList.clear();
                if(cursor.moveToFirst()){
                    empty = false;

                    do{
                        String[] s = new String[]{cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre"))};
                        myBooksList.add(s);
                    }while(cursor.moveToNext());
                }
                else{
                    myBooksList.add(emptyBook);
                    empty = true;
                }
            }
        }
        cursor.close();
        listViewMyBooks.setAdapter(new AdapterMyBooks(myBooksList));
    }

    /**
     * Rebuilds bookmarksList from every Bookmarks row in table order, using the shared field db.
     * With rows, the list view is bound and the section, its divider and its heading become
     * visible; with none, setBookmarksVisibility hides all three.
     */
    public void updateBookmarks(){
        bookmarksList = new ArrayList<>();
        /*****Create Bookmarks Table in DB*******/

        db.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position TEXT, chapterName TEXT, time TEXT, diff TEXT);");

        Cursor cursor = db.rawQuery("SELECT * FROM Bookmarks",null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();

            do{
                // The integer id is stored as a string in slot 0; the click handler parses it back
                // and the delete handler places it directly in SQL.
                String[] s = new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("position")), cursor.getString(cursor.getColumnIndex("chapterName")),cursor.getString(cursor.getColumnIndex("time")),cursor.getString(cursor.getColumnIndex("diff"))};
                bookmarksList.add(s);
            }while(cursor.moveToNext());

            listViewBookmarks = (ListView)findViewById(R.id.listViewBookmarks);
            listViewBookmarks.setAdapter(new AdapterBookmarks(bookmarksList));
            LinearLayout bookmarksLayout = (LinearLayout)findViewById(R.id.bookmarksLinearLayout);
            bookmarksLayout.setVisibility(View.VISIBLE);
            LinearLayout lineLayout = (LinearLayout) findViewById(R.id.lineLinearLayout);
            lineLayout.setVisibility(View.VISIBLE);
            TextView textView = (TextView)findViewById(R.id.textView25);
            textView.setVisibility(View.VISIBLE);
        }
        else{
            setBookmarksVisibility(View.GONE);
        }
        cursor.close();
    }

    /**
     * Applies one visibility value to the bookmarks container, its divider and its heading
     * together.
     */
    public void setBookmarksVisibility(int i){
        LinearLayout bookmarksLayout = (LinearLayout)findViewById(R.id.bookmarksLinearLayout);
        bookmarksLayout.setVisibility(i);
        LinearLayout lineLayout =  (LinearLayout)findViewById(R.id.lineLinearLayout);
        lineLayout.setVisibility(i);
        TextView textView = (TextView)findViewById(R.id.textView25);
        textView.setVisibility(i);
    }

    /**
     * Binds six-field catalogue rows, showing title and author; a tap passes all six fields to
     * BookActivity. Used for the Library, the search results and both new-books dialogs.
     */
    private class AdapterBooks extends BaseAdapter{
        ArrayList<String[]> list;
        private AdapterBooks(ArrayList<String[]> list){
            this.list = list;

        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String[] getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            // Row views are recycled, so a fresh click listener is set on every bind to capture
            // the current position rather than the position the view was first built for.
            if(view == null){
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.two_lines_list_item, viewGroup, false);
            }
            ((TextView)view.findViewById(R.id.textView)).setText(getItem(i)[0]);
            ((TextView)view.findViewById(R.id.textView2)).setText(getItem(i)[1]);

            final int position = i;

            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayoutTwoLines);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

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
            return view;
        }
    }

    /**
     * Binds title and author of MyBooks rows. While the placeholder is showing, taps do nothing
     * and the delete button is hidden.
     */
    private class AdapterMyBooks extends BaseAdapter{
        ArrayList<String[]> list;
        private AdapterMyBooks(ArrayList<String[]> list){
            this.list = list;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String[] getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
             if (view == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.two_lines_list_items_mybooks, viewGroup, false);
            }
            ((TextView)view.findViewById(R.id.textView4)).setText(getItem(i)[0]);
            ((TextView)view.findViewById(R.id.textView6)).setText(getItem(i)[1]);
            final int position = i;

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutTwoLinesMB);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!empty){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(getApplicationContext(), BookActivity.class);
                        intent.putExtra("title", getItem(position)[0]);
                        intent.putExtra("author", getItem(position)[1]);
                        intent.putExtra("genre", getItem(position)[2]);

                        startActivity(intent);
                    }

                }
            });

            ImageButton deleteButton = (ImageButton)view.findViewById(R.id.imageButton5);
            if(!empty){
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivityOld.this).setTitle("Delete book").setMessage("Are you sure you want to delete this book and all the files associated with it?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i2) {
                                // Book files live in a folder named after the title under the
                                // app's external Downloads directory. Each file is deleted before
                                // the folder, since File.delete does not remove a non-empty
                                // directory.
                                File folder = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getItem(position)[0]);
                                if(folder.exists()){
                                    String[] chapters = folder.list();
                                    for(String chapter : chapters){
                                        File file = new File(folder,chapter);
                                        try {
                                            file.delete();
                                        }catch (Exception e){
                                            showMessage("Some files could not be deleted. Please check your SD card");
                                        }
                                    }
                                    try {
                                        folder.delete();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE,null);
                                database.execSQL("DELETE FROM MyBooks WHERE title = " + DatabaseUtils.sqlEscapeString(getItem(position)[0]));

                                // Per-book preference entries are keyed by title: the title plus
                                // ,,,ids and ,,,running in ids, the title itself in
                                // lastSeenChapters, and a whole file named notepad: plus the
                                // title. The field file is reused as a scratch reference for each.
                                file = getSharedPreferences("ids",MODE_PRIVATE);
                                file.edit().remove(getItem(position)[0] + ",,,ids").commit();
                                file.edit().remove(getItem(position)[0] + ",,,running").commit();
                                file = getSharedPreferences("lastSeenChapters",MODE_PRIVATE);
                                file.edit().remove(getItem(position)[0]).commit();
                                file = getSharedPreferences("notepad:" + getItem(position)[0], MODE_PRIVATE);
                                file.edit().clear().commit();
                                // Bookmarks are matched by title, so deleting a book removes all
                                // of its bookmarks; updateBookmarks then reloads or hides that
                                // section.
                                database.execSQL("DELETE FROM Bookmarks WHERE title = " + DatabaseUtils.sqlEscapeString(getItem(position)[0]));
                                // remove(Object) finds the same array instance, because this
                                // adapter wraps myBooksList itself; once the list is empty, the
                                // placeholder goes back in and empty is set.
                                myBooksList.remove(getItem(position));
                                if(myBooksList.size() == 0) {
                                    myBooksList.add(emptyBook);
                                    empty = true;
                                }
                                updateBookmarks();
                                showMessage("Book eliminated");
                                listViewMyBooks.setAdapter(new AdapterMyBooks(myBooksList));
                            }
                        }).setNegativeButton("No",null);
                        dialog.create();
                        dialog.show();
                    }
                });
            }
            else {
                deleteButton.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Shows title, chapter name and time for each bookmark, and handles opening and deleting
     * bookmarks.
     */
    private class AdapterBookmarks extends BaseAdapter{
        ArrayList<String[]> list;
        private AdapterBookmarks(ArrayList<String[]> list){
            this.list = list;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String[] getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.bookmark_list_item, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.textView19)).setText(getItem(i)[1]);
            ((TextView) view.findViewById(R.id.textView20)).setText(getItem(i)[3]);
            ((TextView) view.findViewById(R.id.textView21)).setText(getItem(i)[4]);

            final int position = i;

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBookmarks);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(getApplicationContext(), BookActivity.class);
                        intent.putExtra("title", getItem(position)[1]);
                        intent.putExtra("position", getItem(position)[2]);
                        intent.putExtra("chapterName", getItem(position)[3]);
                        intent.putExtra("time", getItem(position)[4]);
                        intent.putExtra("diff", getItem(position)[5]);
                        intent.putExtra("bookmarkId",Integer.parseInt(getItem(position)[0]));

                        // A bookmark stores only the title and chapter index, so the MyBooks row
                        // with that title supplies the rest. Author and genre are read directly.
                        // The chapter values come by index from audioLinks and durations, split on
                        // commas, and from bookText, split on the marker stop123. For position 2
                        // the third entry of each is used. fileName is the link after its last
                        // slash, so .../ch3.mp3 gives ch3.mp3.
                        Cursor cursor = db.rawQuery("SELECT * FROM MyBooks WHERE title = " + DatabaseUtils.sqlEscapeString(getItem(position)[1]), null);
                        cursor.moveToFirst();
                        intent.putExtra("author",cursor.getString(cursor.getColumnIndex("author")));
                        intent.putExtra("genre",cursor.getString(cursor.getColumnIndex("genre")));
                        String[] audioLinks = cursor.getString(cursor.getColumnIndex("audioLinks")).split(",");
                        String link = audioLinks[Integer.parseInt(getItem(position)[2])];
                        intent.putExtra("audioLink",link);
                        intent.putExtra("fileName",link.substring(link.lastIndexOf("/") + 1));

                        String[] bookText = cursor.getString(cursor.getColumnIndex("bookText")).split("stop123");
                        intent.putExtra("text",bookText[Integer.parseInt(getItem(position)[2])]);
                        String[] durations = cursor.getString(cursor.getColumnIndex("durations")).split(",");
                        intent.putExtra("duration",durations[Integer.parseInt(getItem(position)[2])]);
                        cursor.close();
                        startActivity(intent);
                }
            });
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.imageButton11);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivityOld.this).setTitle("Delete bookmark").setMessage("Are you sure you want to delete this bookmark?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i2) {
                            SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                            // The id came from getInt, so it holds digits only and is concatenated
                            // without escaping.
                            database.execSQL("DELETE FROM Bookmarks WHERE id = " + getItem(position)[0]);
                            // Removes the same array instance from bookmarksList, rebinds the list
                            // and hides the whole section once no bookmarks remain.
                            bookmarksList.remove(getItem(position));
                            showMessage("Bookmark eliminated");
                            listViewBookmarks.setAdapter(new AdapterBookmarks(bookmarksList));
                            if (bookmarksList.size() == 0) setBookmarksVisibility(View.GONE);
                        }

                    }).setNegativeButton("No", null);
                    dialog.create();
                    dialog.show();

                }
            });

            // Limit the bookmarks area to a quarter of the screen height when there are more than two bookmarks
            if (position == getCount() - 1){
                LinearLayout bookmarksLayout = (LinearLayout)findViewById(R.id.bookmarksLinearLayout);
                if (bookmarksList.size() > 2) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Example: a display 1920 pixels tall gives a 480-pixel bookmarks area, while
                    // two or fewer bookmarks let the area wrap its content. The size is recomputed
                    // each time the last row is bound.
                    bookmarksLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size.y / 4));
                }
                else bookmarksLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            return view;
        }
    }

    /**
     * Returns the instance stored by the latest onCreate, or null if none has run yet.
     */
    public static MainActivityOld getInstance(){
        return activity;
    }

    /**
     * Lets other code mark the screen as closing by back navigation, which makes onDestroy leave
     * notification 1 and PlayerService running.
     */
    public void setBackPressed(boolean backPressed){
        this.backPressed = backPressed;
    }

    @Override
    protected void onDestroy() {
        // Unless Back was pressed or setBackPressed(true) was called, destroying this screen
        // cancels notification id 1 and stops PlayerService.
        if(!backPressed){
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(1);
            stopService(new Intent(getApplicationContext(), PlayerService.class));
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    /**
     * Uses the application context, so the toast can be shown from dialog and click callbacks.
     */
    public void showMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches a remote text list on a background thread and merges its new catalogue lines on the
     * main thread. doInBackground returns those lines joined by newlines, or an empty string when
     * nothing new was read or a step failed. onPostExecute inserts them, refreshes the Library,
     * genres and NewBooks, and shows the new rows in a dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateBooksList extends AsyncTask <String, Void, String>{
        /**
         * First line of the remote file, kept here so that onPostExecute can save it as
         * updateDate.
         */
        String date;
        /**
         * Rows actually inserted, in six-field form; shown in the dialog and used to count how
         * many rows to copy into NewBooks.
         */
        ArrayList<String[]> list = new ArrayList<>();
        /**
         * Built when the task object is created in onCreate on the main thread, using the activity
         * as the dialog's context.
         */
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivityOld.this).setTitle("New Books Added!").setPositiveButton("Ok", null).create();
        @Override
        protected String doInBackground(String... strings) {
            BufferedReader in = null;
            URL url = null;
            try {
                url = new URL("https://drive.google.com/uc?authuser=0&id=DRIVE_FILE_ID&export=download");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if(url!=null){
                try {
                    in = new BufferedReader(new InputStreamReader(url.openStream()));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String fromWeb;
            StringBuilder builder = new StringBuilder();

            SharedPreferences pref = getSharedPreferences("info",MODE_PRIVATE);

            // Stamp of the last applied update; when none has been saved, the default value is
            // compared instead.
            String lastUpdate = pref.getString("updateDate","00/00/0000");
            if (in != null) {
                try {
                    date = in.readLine();
                    // A first line equal to the stored stamp means nothing is new. Otherwise lines
                    // are read until one equals the stored stamp, and of those above it only lines
                    // containing * are kept. Example: with A stored and a file of B, x*…, y*…, A,
                    // z*…, only the x and y lines are returned.
                    if(date != null && !date.equals(lastUpdate)){
                        while ((fromWeb = in.readLine()) != null) {
                            if(!fromWeb.equals(lastUpdate)){
                                if(fromWeb.contains("*")){
                                    builder.append(fromWeb);
                                    builder.append("\n");
                                }
                            }
                            else {
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!builder.toString().equals("")) {
                // Drops the trailing newline added after the last kept line.
                return builder.substring(0, builder.lastIndexOf("\n"));
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means no new lines, and in that case updateDate is not changed.
            if(!result.equals("")){
                String[] books = result.split("\n");

                db = getApplicationContext().openOrCreateDatabase("books", MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS TableBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");

                // Same field rules as the asset import; lines that are not inserted reach
                // continue, so they never enter the dialog list.
                for(String book : books){
                    String[] b = book.split("\\*");
                    if(b.length == 6){
                        db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES (" + DatabaseUtils.sqlEscapeString(b[0]) + ", " + DatabaseUtils.sqlEscapeString(b[1]) + ",  " + DatabaseUtils.sqlEscapeString(b[2]) + ",  " + DatabaseUtils.sqlEscapeString(b[3]) + ",  " + DatabaseUtils.sqlEscapeString(b[4]) + ",  " + DatabaseUtils.sqlEscapeString(b[5]) + ");");
                    }
                    else{
                        if(b.length > 6 && new BooksExceptions(b[0],null).getAvailability(b[6])){
                            db.execSQL("INSERT INTO TableBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES (" + DatabaseUtils.sqlEscapeString(b[0]) + ", " + DatabaseUtils.sqlEscapeString(b[1]) + ",  " + DatabaseUtils.sqlEscapeString(b[2]) + ",  " + DatabaseUtils.sqlEscapeString(b[3]) + ",  " + DatabaseUtils.sqlEscapeString(b[4]) + ",  " + DatabaseUtils.sqlEscapeString(b[5]) + ");");
                        }
                        else continue;
                    }

                    // Every inserted line is added to the dialog list, and list.size() is later
                    // used as the number of new rows.
                    list.add(new String[]{b[0],b[1],b[2],b[3],b[4],b[5]});
                }

                // Reloads the whole catalogue in title order, which replaces any genre filter or
                // author order applied to the Library list at that moment.
                Cursor cursor = db.rawQuery("SELECT * FROM TableBooks ORDER BY title ASC",null);
                if(cursor.moveToFirst()){
                    booksList.clear();
                    do{
                        String[] s = new String[]{cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("author")), cursor.getString(cursor.getColumnIndex("genre")), cursor.getString(cursor.getColumnIndex("thumbLink")), cursor.getString(cursor.getColumnIndex("infoLink")), cursor.getString(cursor.getColumnIndex("bookLink"))};
                        booksList.add(s);
                        // This local list shadows the task's field list of inserted rows and only
                        // collects the genres of one row.
                        ArrayList<String> list = new ArrayList<>();
                        if(cursor.getString(cursor.getColumnIndex("genre")).contains(",")){
                            String[] items = cursor.getString(cursor.getColumnIndex("genre")).split(",");
                            Collections.addAll(list, items);
                        }
                        else{
                            list.add(cursor.getString(cursor.getColumnIndex("genre")));
                        }
                        for(String genre : list){
                            if(!genres.contains(genre)){
                                genres.add(genre);
                            }
                        }
                    }while(cursor.moveToNext());
                }
                cursor.close();
                listViewLibrary.setAdapter(new AdapterBooks(booksList));

                // The stamp is saved only after the new lines are inserted.
                SharedPreferences pref = getSharedPreferences("info",MODE_PRIVATE);
                pref.edit().putString("updateDate",date).commit();

                // New rows are sorted by title for the dialog only; the NewBooks copy below does
                // not use this order.
                Collections.sort(list, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] strings, String[] t1) {
                        return strings[0].compareTo(t1[0]);
                    }
                });
                View view = getLayoutInflater().inflate(R.layout.new_books_list,null);
                ListView lv = (ListView)view.findViewById(R.id.listViewNewBooks);
                lv.setAdapter(new AdapterBooks(list));

                // The labels are removed before sorting and put back at 0 and 1, so newly found
                // genres sort among the old ones rather than above the labels.
                genres.remove("Filter by genre..");
                genres.remove("All genres");
                Collections.sort(genres);
                genres.add(0,"Filter by genre..");
                genres.add(1,"All genres");
                Spinner  mySpinner = (Spinner)findViewById(R.id.spinner);
                mySpinner.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, genres));

                alertDialog.setView(view);
                alertDialog.show();

                Cursor cursor2 = db.rawQuery("SELECT * FROM TableBooks",null);
                db.execSQL("CREATE TABLE IF NOT EXISTS NewBooks (title TEXT, author TEXT, genre TEXT, thumbLink TEXT, infoLink TEXT, bookLink TEXT);");
                db.delete("NewBooks",null,null);
                // The query has no ORDER BY. The cursor starts before the first row, so move(count
                // - size + 1) lands on index count - size, and the loop copies the last
                // list.size() rows the query returns. Example: 100 rows and 3 new gives move(98),
                // landing on index 97, then rows 97 to 99. With no inserted rows the move fails
                // and nothing is copied. NewBooks was emptied first, so it holds only this update.
                if(cursor2.move(cursor2.getCount() - list.size() + 1)){
                    do{
                        String[] s = new String[]{cursor2.getString(cursor2.getColumnIndex("title")), cursor2.getString(cursor2.getColumnIndex("author")), cursor2.getString(cursor2.getColumnIndex("genre")), cursor2.getString(cursor2.getColumnIndex("thumbLink")), cursor2.getString(cursor2.getColumnIndex("infoLink")), cursor2.getString(cursor2.getColumnIndex("bookLink"))};
                        db.execSQL("INSERT INTO NewBooks (title, author, genre, thumbLink, infoLink, bookLink) VALUES (" + DatabaseUtils.sqlEscapeString(s[0]) + ", " + DatabaseUtils.sqlEscapeString(s[1]) + ",  " + DatabaseUtils.sqlEscapeString(s[2]) + ",  " + DatabaseUtils.sqlEscapeString(s[3]) + ",  " + DatabaseUtils.sqlEscapeString(s[4]) + ",  " + DatabaseUtils.sqlEscapeString(s[5]) + ");");
                    }while(cursor2.moveToNext());
                }
                cursor2.close();
            }
        }
    }
}
