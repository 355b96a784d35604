/*
 * Drives MainActivity under Robolectric through first and later launches, covering the seeded
 * catalogue, country-based availability, genre filter and sort, search, remote catalogue updates,
 * deletion from My Books and bookmarks, menu actions, the rating prompt, and whether playback
 * survives the activity. Setup and inspection go through helpers inherited from AppTestBase.
 * Database rows and shared preferences persist across startMain calls within one test, which is
 * how a test models a later launch. The static helpers read adapter items as string arrays whose
 * field 0 is the title and field 1 the author. Spinners are driven by calling their listeners
 * directly.
 */
package com.brivovio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MainActivityTest extends AppTestBase {
    /**
     * The update tests serve catalogue text under this address, so it must equal the one the
     * activity fetches or no update is seen.
     */
    private static final String UPDATE = "https://drive.google.com/uc?authuser=0&id=YOUR_FILE_ID&export=download";
    /**
     * One catalogue line of six fields split by '*', of which the tests read the title first, the
     * author second and the genre third; its genre, Poetry, is absent from the seeded catalogue.
     */
    private static final String RAVEN = "The Raven*Edgar Allan Poe*Poetry*https://books.example/raven/thumb.jpg*https://books.example/raven/raven_files.xml*https://books.example/raven/raven.txt";

    /**
     * Returns an empty list when the adapter is null, as it is after an empty search query; each
     * item must be a String[] or the cast throws.
     */
    static List<String> column(ListView list, int field) {
        List<String> values = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            values.add(((String[]) list.getAdapter().getItem(i))[field]);
        return values;
    }

    private static List<String> entries(Spinner spinner) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            values.add((String) spinner.getAdapter().getItem(i));
        return values;
    }

    /**
     * Calls the listener directly with the entry's position as both position and id and a null
     * view; an entry missing from the spinner passes -1.
     */
    private static void choose(Spinner spinner, String entry) {
        int position = entries(spinner).indexOf(entry);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static ListView library(MainActivity main) {
        return main.findViewById(R.id.listViewLibrary);
    }

    /**
     * Counts every row of the table and closes the cursor before returning.
     */
    private static int count(String table) {
        Cursor c = db().rawQuery("SELECT * FROM " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void firstLaunchListsTheSeededCatalogue() {
        MainActivity main = startMain();

        // Six seeded books, listed in title order before any sort is chosen.
        assertEquals(Arrays.asList("Alice's Adventures in Wonderland", "Five Children and It", "Pride and Prejudice",
                "The Adventures of Sherlock Holmes", "The Time Machine", "Treasure Island"), column(library(main), 0));
        View first = row(library(main), 0);
        assertEquals("Lewis Carroll", ((TextView) first.findViewById(R.id.textView2)).getText().toString());
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.imageView2)).getDrawable());
        // Position 0 is a hint entry and position 1 clears the filter; the genres follow in
        // alphabetical order.
        assertEquals(Arrays.asList("Filter by genre..", "All genres", "Adventure", "Children", "Classics", "Fantasy",
                "Mystery", "Romance", "Science Fiction"), entries(main.findViewById(R.id.spinner)));
        assertEquals(Arrays.asList("Sort by..", "Author", "Title"), entries(main.findViewById(R.id.spinner2)));

        ListView myBooks = main.findViewById(R.id.listViewMyBooks);
        // With no saved books the list holds a single placeholder row whose delete button is
        // hidden; clicking it opens nothing and leaves the pager on its first tab.
        View placeholder = row(myBooks, 0);
        assertEquals("Empty list. Please visit the library.", ((TextView) placeholder.findViewById(R.id.textView4)).getText().toString());
        assertEquals(View.GONE, placeholder.findViewById(R.id.imageButton5).getVisibility());
        placeholder.performClick();
        assertNull(nextStarted());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    /** The main screen with a bundled catalogue of its own, read from the given assets. */
    public static class OtherCatalogue extends MainActivity {
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    public void aBlankOrShortCatalogueLineIsSkippedAtTheFirstLaunch() throws Exception {
        File apk = File.createTempFile("catalogue", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/books.txt"));
            // The asset holds a blank line, a two-field line and one full line; only the full line
            // may become a book.
            out.write(("\nShort*line\n" + RAVEN + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager's constructor and addAssetPath are hidden API, so both are reached by
        // reflection to point the manager at the temporary package.
        OtherCatalogue.assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(OtherCatalogue.assets, apk.getAbsolutePath());

        MainActivity main = Robolectric.buildActivity(OtherCatalogue.class).setup().get();
        idle();
        assertEquals(Arrays.asList("The Raven"), column(library(main), 0));
    }

    @Test
    public void laterLaunchKeepsTheCatalogueAndOpensOnMyBooks() {
        startMain();
        // Removing one seeded row shows that the next launch does not reseed: the library then
        // holds 5, not 6.
        db().execSQL("DELETE FROM TableBooks WHERE title = ?", new Object[]{"Treasure Island"});
        saveBook("Treasure Island", "Robert Louis Stevenson", "Adventure,Children", "treasure_island", "0,0,0");

        MainActivity main = startMain();

        assertEquals(5, library(main).getAdapter().getCount());
        // A launch with a saved book opens the pager on its second tab, My Books.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals(Arrays.asList("Treasure Island"), column(main.findViewById(R.id.listViewMyBooks), 0));
    }

    @Test
    public void aSeventhFieldKeepsTheBookOnlyWhereTheCountryAllowsIt() {
        // The default locale is process-wide, so it is restored in finally to leave other tests
        // unaffected.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // A seventh field makes availability depend on the default locale's country: France
            // hides The Time Machine, Canada allows flag 1 but not 0, the US allows 0, and a
            // locale with no country rejects 1.
            assertFalse(column(library(startMain()), 0).contains("The Time Machine"));
            assertFalse(new BooksExceptions("x", null).getAvailability("1"));
            Locale.setDefault(Locale.CANADA);
            assertTrue(new BooksExceptions("x", null).getAvailability("1"));
            assertFalse(new BooksExceptions("x", null).getAvailability("0"));
            Locale.setDefault(Locale.US);
            assertTrue(new BooksExceptions("x", null).getAvailability("0"));
            Locale.setDefault(Locale.ENGLISH);
            assertFalse(new BooksExceptions("x", null).getAvailability("1"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void genreFilterAndAuthorSortKeepEachOthersChoice() {
        MainActivity main = startMain();
        Spinner genre = main.findViewById(R.id.spinner), sort = main.findViewById(R.id.spinner2);

        choose(genre, "Children");
        assertEquals(Arrays.asList("Alice's Adventures in Wonderland", "Five Children and It", "Treasure Island"), column(library(main), 0));
        // The author sort orders by surname, as Carroll, Nesbit, Stevenson shows, and applies
        // within the current genre filter.
        choose(sort, "Author");
        assertEquals(Arrays.asList("Lewis Carroll", "E. Nesbit", "Robert Louis Stevenson"), column(library(main), 1));
        // Widening to all genres keeps the author order, and a later title sort keeps the Science
        // Fiction filter.
        choose(genre, "All genres");
        assertEquals(Arrays.asList("Jane Austen", "Lewis Carroll", "Arthur Conan Doyle", "E. Nesbit",
                "Robert Louis Stevenson", "H. G. Wells"), column(library(main), 1));
        choose(genre, "Science Fiction");
        choose(sort, "Title");
        assertEquals(Arrays.asList("The Time Machine"), column(library(main), 0));
    }

    @Test
    public void searchListsMatchesInPlaceOfTheTabs() {
        MainActivity main = startMain();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        ListView results = main.findViewById(R.id.searchListView);

        // Search matches titles and authors regardless of case, so HOLMES and carroll both hit,
        // and the results list replaces the tabs.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("HOLMES", false);
        assertEquals(Arrays.asList("The Adventures of Sherlock Holmes"), column(results, 0));
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tabLayout).getVisibility());
        ((SearchView) search.getActionView()).setQuery("carroll", false);
        assertEquals(Arrays.asList("Alice's Adventures in Wonderland"), column(results, 0));
        ((SearchView) search.getActionView()).setQuery("", false);
        // An empty query removes the adapter rather than listing every book.
        assertNull(results.getAdapter());

        search.collapseActionView();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void catalogueUpdateAddsEachNewBatchOnce() {
        // The served text begins with a date line and then lists books in catalogue format.
        serve(UPDATE, "01/12/2026\n" + RAVEN + "\n");
        MainActivity main = startMain();

        assertTrue(column(library(main), 0).contains("The Raven"));
        // The new genre is inserted in its alphabetical place, just after Mystery, rather than
        // appended.
        assertTrue(entries(main.findViewById(R.id.spinner)).indexOf("Poetry") == entries(main.findViewById(R.id.spinner)).indexOf("Mystery") + 1);
        AlertDialog dialog = latestDialog();
        assertEquals("New Books Added!", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("The Raven"), column(shadowOf(dialog).getView().findViewById(R.id.listViewNewBooks), 0));
        // The batch date is kept in the info preferences, and a batch carrying that date is not
        // added again below.
        assertEquals("01/12/2026", app().getSharedPreferences("info", 0).getString("updateDate", null));

        // Newest batch first: Emma is complete, North*South has two fields and is skipped,
        // Cranford carries a seventh field of 0, and the older 01/12/2026 batch repeats The Raven.
        serve(UPDATE, "02/12/2026\nEmma*Jane Austen*Romance*t*i*b\nNorth*South\nCranford*Elizabeth Gaskell*Classics*t*i*b*0\n01/12/2026\n" + RAVEN + "\n");
        Locale saved = Locale.getDefault();
        try {
            // Under Germany, Cranford's flag 0 keeps it out, as flag 0 was refused for Canada
            // above; the locale is restored even if the launch throws.
            Locale.setDefault(Locale.GERMANY);
            startMain();
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(Arrays.asList("Emma"), column(shadowOf(latestDialog()).getView().findViewById(R.id.listViewNewBooks), 0));
        // Six seeded books plus The Raven and Emma make 8: neither Cranford nor a second Raven was
        // added, and NewBooks holds only the latest batch.
        assertEquals(8, count("TableBooks"));
        Cursor c = db().rawQuery("SELECT title FROM NewBooks", null);
        assertTrue(c.moveToFirst());
        assertEquals("Emma", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();

        // Serving the same text again adds no book and shows no further dialog.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        startMain();
        assertEquals(8, count("TableBooks"));
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void recentBooksListsTheLastBatch() {
        MainActivity main = startMain();
        // Before any update has been fetched there is no batch to show, so only a toast appears.
        shadowOf(main).clickMenuItem(R.id.recent_books);
        assertEquals("Empty list", ShadowToast.getTextOfLatestToast());

        serve(UPDATE, "01/12/2026\n" + RAVEN + "\n");
        main = startMain();
        shadowOf(main).clickMenuItem(R.id.recent_books);
        AlertDialog dialog = latestDialog();
        assertEquals("Recent books", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("The Raven"), column(shadowOf(dialog).getView().findViewById(R.id.listViewNewBooks), 0));
    }

    @Test
    public void myBooksOpensAndDeletesEveryTraceOfABook() throws Exception {
        String title = "Treasure Island";
        // The book is given every kind of stored trace below: a downloaded file, a bookmark, an
        // entry in the ids list beside another book's, a running flag, a last-seen chapter and
        // notepad entries.
        saveBook(title, "Robert Louis Stevenson", "Adventure,Children", "treasure_island", "1,0,0");
        File folder = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title);
        assertTrue(folder.mkdirs() && new File(folder, "ch1_64kb.mp3").createNewFile());
        db().execSQL("CREATE TABLE IF NOT EXISTS Bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INT, chapterName TEXT, time TEXT, diff TEXT);");
        db().execSQL("INSERT INTO Bookmarks (title, position, chapterName, time, diff) VALUES (?, 0, 'Chapter One', '01:00', '0')", new Object[]{title});
        app().getSharedPreferences("ids", 0).edit().putBoolean(title + ",,,running", true)
                .putString("ids", "3,,," + title + ",,,1;;;4,,,Emma,,,0").commit();
        app().getSharedPreferences("lastSeenChapters", 0).edit().putInt(title, 1).commit();
        app().getSharedPreferences("notepad:" + title, 0).edit().putString("1:Chapter One", "note").commit();
        MainActivity main = startMain();
        ListView myBooks = main.findViewById(R.id.listViewMyBooks);

        // Tapping a saved book opens BookActivity and passes its genres string along.
        row(myBooks, 0).performClick();
        Intent open = nextStarted();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Adventure,Children", open.getStringExtra("genre"));

        row(myBooks, 0).findViewById(R.id.imageButton5).performClick();
        AlertDialog ask = latestDialog();
        assertEquals("Delete book", shadowOf(ask).getTitle().toString());
        // Confirming the dialog performs the deletion; each check below covers one trace, and the
        // emptied list falls back to the placeholder.
        click(ask, DialogInterface.BUTTON_POSITIVE);

        assertFalse(folder.exists());
        assertEquals(0, count("MyBooks"));
        assertEquals(0, count("Bookmarks"));
        assertFalse(app().getSharedPreferences("ids", 0).contains(title + ",,,running"));
        assertEquals("4,,,Emma,,,0", app().getSharedPreferences("ids", 0).getString("ids", null));
        assertFalse(app().getSharedPreferences("lastSeenChapters", 0).contains(title));
        assertTrue(app().getSharedPreferences("notepad:" + title, 0).getAll().isEmpty());
        assertEquals("Book eliminated", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Empty list. Please visit the library."), column(myBooks, 0));
        assertEquals(View.GONE, main.findViewById(R.id.bookmarksLinearLayout).getVisibility());
    }

    @Test
    public void bookmarksOpenTheirChapterAndAreDeleted() {
        String title = "Treasure Island";
        saveBook(title, "Robert Louis Stevenson", "Adventure,Children", "treasure_island", "0,0,0");
        db().execSQL("CREATE TABLE IF NOT EXISTS Bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INT, chapterName TEXT, time TEXT, diff TEXT);");
        // Three bookmarks on the chapter at position 1, differing only in time: 00:30, 01:30 and
        // 02:30.
        for (int i = 0; i < 3; i++)
            db().execSQL("INSERT INTO Bookmarks (title, position, chapterName, time, diff) VALUES (?, 1, 'Chapter Two', ?, '120')", new Object[]{title, "0" + i + ":30"});
        MainActivity main = startMain();
        ListView bookmarks = main.findViewById(R.id.listViewBookmarks);
        View section = main.findViewById(R.id.bookmarksLinearLayout);

        assertEquals(View.VISIBLE, section.getVisibility());
        View last = row(bookmarks, 2);
        assertEquals("02:30", ((TextView) last.findViewById(R.id.textView21)).getText().toString());
        android.graphics.Point size = new android.graphics.Point();
        main.getWindowManager().getDefaultDisplay().getSize(size);
        // The visible bookmark section is sized to a quarter of the display height.
        assertEquals(size.y / 4, section.getLayoutParams().height);

        // The bookmark goes through BookActivity, which then starts ChapterActivity; diff arrives
        // as the int 120 from the stored text, bookmarkId 3 is the autoincrement id of the third
        // insert, and position 1 maps to the ch2 file.
        last.findViewById(R.id.linearLayoutBookmarks).performClick();
        BookActivity book = follow(BookActivity.class);
        Intent chapter = nextStarted();
        assertEquals(ChapterActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(1, chapter.getIntExtra("position", -1));
        assertEquals("02:30", chapter.getStringExtra("time"));
        assertEquals(120, chapter.getIntExtra("diff", 0));
        assertEquals(3, chapter.getIntExtra("bookmarkId", -1));
        assertEquals("ch2_64kb.mp3", chapter.getStringExtra("fileName"));
        assertTrue(chapter.getStringExtra("text").startsWith("Chapter Two<br>"));
        book.finish();

        // Each pass deletes the top bookmark after confirming; when none remain, the section and
        // textView25 are hidden.
        for (int left = 3; left > 0; left--) {
            row(bookmarks, 0).findViewById(R.id.imageButton11).performClick();
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("Bookmark eliminated", ShadowToast.getTextOfLatestToast());
            assertEquals(left - 1, bookmarks.getAdapter().getCount());
        }
        assertEquals(View.GONE, section.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textView25).getVisibility());
    }

    @Test
    public void menuOpensAboutStoreShareAndFeedback() {
        MainActivity main = startMain();

        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = follow(AboutActivity.class);
        assertEquals("AudioBooks", about.getSupportActionBar().getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.more_apps);
        assertTrue(nextStarted().getDataString().startsWith("https://play.google.com/store/apps/developer"));

        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("com.brivovio.audiobooks"));

        // With activity checks on, the email intent resolves to nothing, so starting it fails and
        // the app shows a toast instead.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.send_feedback);
        assertEquals("There are no email clients installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingPromptComesOnTheFifteenthLaunchOnly() {
        SharedPreferences rating = app().getSharedPreferences("rating", 0);
        int[] buttons = {R.id.button3, R.id.button4, R.id.button7};
        for (int button : buttons) {
            // n at 14 becomes 15 on launch and brings the prompt; button3 also opens the store
            // listing, button3 and button4 set done and leave n at 15, while button7 leaves done
            // false and resets n to 8.
            rating.edit().putInt("n", 14).putBoolean("done", false).commit();
            startMain();
            AlertDialog prompt = latestDialog();
            assertEquals("Rate the app", shadowOf(prompt).getTitle().toString());
            assertEquals("If you like our app, please give us a rating! :-)", shadowOf(prompt).getMessage().toString());
            shadowOf(prompt).getView().findViewById(button).performClick();
            assertFalse(prompt.isShowing());
            if (button == R.id.button3)
                assertEquals("https://play.google.com/store/apps/details?id=com.brivovio.audiobooks", nextStarted().getDataString());
            assertEquals(button != R.id.button7, rating.getBoolean("done", false));
            assertEquals(button != R.id.button7 ? 15 : 8, rating.getInt("n", 0));
        }

        rating.edit().putInt("n", 14).putBoolean("done", false).commit();
        startMain();
        // Cancelling resets n to 8, just as button7 does.
        latestDialog().cancel();
        idle();
        assertEquals(8, rating.getInt("n", 0));

        // Starting from 15, the launch shows no prompt, since it comes only when the count reaches
        // 15.
        rating.edit().putInt("n", 15).commit();
        int shown = ShadowAlertDialog.getShownDialogs().size();
        startMain();
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void onlyLeavingByBackKeepsPlayback() {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = new Notification();

        // A notification is posted under id 1 in each case so that its removal can be checked.
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup();
        notifications.notify(1, playing);
        // Leaving by back and then destroying the activity neither stops PlayerService nor cancels
        // notification 1.
        back.get().onBackPressed();
        back.pause().stop().destroy();
        assertNull(shadowOf(app()).getNextStoppedService());
        assertNotNull(shadowOf(notifications).getNotification(1));

        // Destroying without a back press stops PlayerService and cancels notification 1.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(PlayerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
