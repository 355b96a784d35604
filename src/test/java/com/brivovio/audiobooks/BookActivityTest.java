/*
 * Drives the book screen end to end through the shared harness. Catalogue books are opened from
 * the library list with their info XML and text served locally, while saved books are seeded
 * straight into MyBooks. The tests follow chapters, sizes and durations into the views and the
 * database. They queue chapter audio and cover downloads through DownloadManager and finish each
 * download by writing a file, setting the shadow request's status and sending the completion
 * broadcast. Two preferences are shared with the app: 'protected', once set, skips the
 * first-download prompt, and 'ids' lists pending downloads as id,,,title,,,position joined by
 * ';;;'.
 */
package com.brivovio.audiobooks;

import static com.brivovio.audiobooks.MainActivityTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookActivityTest extends AppTestBase {
    private static final String FIVE = "https://books.example/five_children_and_it/";
    private static final String TREASURE = "Treasure Island";

    /** An info file entry pair: the original mp3 and its 64kb copy. */
    private static String entry(String name, String track, String title, String length, long size) {
        // Example: entry("ti_01", "1", "One", "00:45", 104857) yields an original ti_01.mp3 with
        // track 1 and a derivative ti_01_64kb.mp3 titled One, 00:45 long and 104857 bytes in size.
        // A null track or title leaves that tag out.
        return "<file name=\"" + name + ".mp3\" source=\"original\">" + (track == null ? "" : "<track>" + track + "</track>")
                + "</file>\n<file name=\"" + name + "_64kb.mp3\" source=\"derivative\"><original>" + name + ".mp3</original>"
                + (title == null ? "" : "<title>" + title + "</title>") + "<length>" + length + "</length><size>" + size + "</size></file>\n";
    }

    private static TextView text(BookActivity book, int id) {
        return book.findViewById(id);
    }

    private static DownloadManager downloads() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static File downloaded(String title, String name) {
        // Where the app is expected to keep a book's downloads: one folder per title under the
        // app's external Downloads directory.
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title + File.separator + name);
    }

    /** Writes a small image there, as a downloaded cover or chapter file. */
    private static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Does the phone's part of a finished download: the file, its status and the broadcast. */
    private static void finishDownload(long id, File file) throws Exception {
        writeImage(file);
        // Request ids count up from 0 in the order requests were enqueued in a test. The inner
        // shadowOf finds the request and the outer one reaches its shadow so the status can be
        // set.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** Taps the library's row at this position and opens the book it starts. */
    private static BookActivity openFromLibrary(int position) {
        // Taps the row's two-line area, which is the part that opens a catalogue book.
        row(startMain().findViewById(R.id.listViewLibrary), position).findViewById(R.id.linearLayoutTwoLines).performClick();
        return follow(BookActivity.class);
    }

    private static String hasAudio() {
        // Reads the first row's flags; callers seed a single book.
        Cursor c = db().rawQuery("SELECT hasAudio FROM MyBooks", null);
        c.moveToFirst();
        String flags = c.getString(0);
        c.close();
        return flags;
    }

    private BookActivity openFiveChildren() {
        // The info file lists chapter 02 before 01 and gives 01 no title.
        serve(FIVE + "five_children_and_it_files.xml", "<?xml version=\"1.0\"?>\n<files>\n"
                + entry("fivechildren_02_nesbit", null, "Chapter 2: Golden Guineas", "30:15", 14680064)
                + entry("fivechildren_01_nesbit", null, null, "32:05", 5242880) + "</files>\n");
        // The tests expect position 1 of the library list to be Five Children and It.
        return openFromLibrary(1);
    }

    private static BookActivity openSaved(String hasAudio) {
        saveBook(TREASURE, "Robert Louis Stevenson", "Adventure,Children", "treasure_island", hasAudio);
        MainActivity main = startMain();
        // A single saved book sits at row 0 of the My Books list.
        row(main.findViewById(R.id.listViewMyBooks), 0).performClick();
        return follow(BookActivity.class);
    }

    @Test
    public void catalogueBookShowsItsChaptersFromTheInfoFileAndItsCover() throws Exception {
        // A second screen is built from the same intent so the test holds its controller and can
        // destroy it later.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, openFiveChildren().getIntent());
        BookActivity book = controller.setup().get();
        idle();

        assertEquals("Five Children and It", text(book, R.id.textView3).getText().toString());
        assertEquals("by E. Nesbit", text(book, R.id.textView8).getText().toString());
        assertEquals("Fantasy, Children", text(book, R.id.textView39).getText().toString());
        // 32:05 + 30:15 = 62:20, shown as 01:02:20.
        assertEquals("duration: 01:02:20", text(book, R.id.textView9).getText().toString());
        ListView chapters = book.findViewById(R.id.listView);
        // With no track numbers, 01 still comes first although the info file lists it second, and
        // the untitled chapter shows its file name.
        assertEquals("fivechildren_01_nesbit", chapters.getAdapter().getItem(0));
        assertEquals("Chapter 2: Golden Guineas", chapters.getAdapter().getItem(1));
        assertEquals("30:15", ((TextView) row(chapters, 1).findViewById(R.id.textView10)).getText().toString());
        assertEquals(View.VISIBLE, book.findViewById(R.id.button5).getVisibility());

        // The cover is the newest request, so its id is the request count less one.
        long cover = shadowOf(downloads()).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(downloads()).getRequest(cover);
        assertEquals(FIVE + "thumb.jpg", shadowOf(request).getUri().toString());
        File thumb = downloaded("Five Children and It", "thumb.jpg");
        assertEquals(thumb.getPath(), shadowOf(request).getDestination().getPath());
        finishDownload(cover, thumb);
        assertNotNull(((BitmapDrawable) ((ImageView) book.findViewById(R.id.imageView)).getDrawable()).getBitmap());

        // After destroy, the unsaved book's download folder, cover included, must be gone.
        controller.pause().stop().destroy();
        assertFalse(thumb.getParentFile().exists());
    }

    @Test
    public void chaptersFollowTheirTrackNumbersAndDurationsAddUp() {
        // The tracks arrive as 10, 2/12 and 1. The value 2/12 must read as track 2, and 10 must
        // sort after 2 as a number, not as text.
        serve("https://books.example/treasure_island/treasure_island_files.xml", "<files>\n"
                + entry("ti_10", "10", "Ten", "01:00", 1048576) + entry("ti_02", "2/12", "Two", "59:30", 1572864)
                + entry("ti_01", "1", "One", "00:45", 104857) + "</files>\n");
        BookActivity book = openFromLibrary(5);
        ListView chapters = book.findViewById(R.id.listView);

        assertEquals(Arrays.asList("One", "Two", "Ten"), Arrays.asList(chapters.getAdapter().getItem(0),
                chapters.getAdapter().getItem(1), chapters.getAdapter().getItem(2)));
        // 01:00 + 59:30 + 00:45 = 61:15, shown as 01:01:15.
        assertEquals("duration: 01:01:15", text(book, R.id.textView9).getText().toString());

        serve("https://books.example/treasure_island/treasure_island.txt", "One stop123Two stop123Ten");
        book.findViewById(R.id.button5).performClick();
        idle();
        Cursor c = db().rawQuery("SELECT audioLinks, memorySpace FROM MyBooks", null);
        c.moveToFirst();
        // Saved links follow the track order, so the first link is ti_01's derivative.
        assertEquals("https://books.example/treasure_island/ti_01_64kb.mp3", c.getString(0).split(",")[0]);
        // Sizes are shown in MB to one decimal: 104857 bytes is 0.0999 MB, shown as 0.1; 1572864
        // bytes is 1.5; 1048576 bytes is 1.0.
        assertEquals("0.1 MB;1.5 MB;1.0 MB", c.getString(1));
        c.close();
    }

    @Test
    public void anUnreadableTrackNumberKeepsTheInfoFilesOrder() {
        serve("https://books.example/treasure_island/treasure_island_files.xml", "<files>\n"
                + entry("ti_02", "two", "Two", "01:00", 1048576) + entry("ti_01", "1", "One", "00:45", 104857) + "</files>\n");
        // Track 'two' cannot be read as a number, so the order of the info file is kept and Two
        // stays first.
        ListView chapters = openFromLibrary(5).findViewById(R.id.listView);
        assertEquals(Arrays.asList("Two", "One"), Arrays.asList(chapters.getAdapter().getItem(0), chapters.getAdapter().getItem(1)));
    }

    @Test
    public void aCachedCoverShowsWhileTheInfoLoadsInTheBackground() throws Exception {
        // The cover is already on disk before the screen opens.
        writeImage(downloaded("Five Children and It", "thumb.jpg"));
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the screen first shows what it has without
        // the network.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        BookActivity book = openFiveChildren();
        // Runs the collected tasks on another thread, as a phone would. idle() then lets their
        // results reach the main looper.
        Thread background = new Thread(() -> tasks.forEach(Runnable::run));
        background.start();
        background.join();
        idle();

        assertNotNull(((BitmapDrawable) ((ImageView) book.findViewById(R.id.imageView)).getDrawable()).getBitmap());
        // The two chapters come from the info file served by openFiveChildren.
        assertEquals(2, ((ListView) book.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void offlineTheBookSaysSo() {
        // With no active network the app must report being offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openFromLibrary(1);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadingTheTextSavesTheBook() throws Exception {
        BookActivity book = openFiveChildren();
        // Nothing is served for the text yet, so the local server answers 404 and this first
        // attempt must fail without saving.
        book.findViewById(R.id.button5).performClick();
        idle();
        // A failed fetch shows the same message as being offline.
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().rawQuery("SELECT * FROM MyBooks", null).getCount());
        assertEquals(View.VISIBLE, book.findViewById(R.id.button5).getVisibility());
        // The window must accept touches again after the failure.
        assertEquals(0, book.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        serve(FIVE + "five_children_and_it.txt", "Chapter 1\n\nIt was a house\nin the country.\nstop123Chapter 2\n\nGold.\n");
        book.findViewById(R.id.button5).performClick();
        idle();

        Cursor c = db().rawQuery("SELECT listItems, durations, hasAudio, bookText FROM MyBooks WHERE title = ?", new String[]{"Five Children and It"});
        assertTrue(c.moveToFirst());
        // Chapter names are joined by ',,' and durations by ','; both chapters start with no audio
        // ('0,0').
        assertEquals("fivechildren_01_nesbit,,Chapter 2: Golden Guineas", c.getString(0));
        assertEquals("32:05,30:15", c.getString(1));
        assertEquals("0,0", c.getString(2));
        // The text conversion, by example: "house\nin" becomes "house in", "Chapter 1\n\n" becomes
        // "Chapter 1<br><br>", and the trailing \n of each chapter becomes a space.
        assertEquals("Chapter 1<br><br>It was a house in the country. stop123Chapter 2<br><br>Gold. ", c.getString(3));
        c.close();
        AlertDialog done = latestDialog();
        assertEquals("Download complete", shadowOf(done).getTitle().toString());
        assertEquals(View.VISIBLE, book.findViewById(R.id.imageButton3).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.button5).getVisibility());
        // MainActivity's static instance must now list the book in My Books.
        assertEquals(Arrays.asList("Five Children and It"), column(MainActivity.getInstance().findViewById(R.id.listViewMyBooks), 0));

        // Both chapters' audio is fetched while the reader is on a chapter; the last one fails.
        app().getSharedPreferences("protected", 0).edit().putBoolean("protected", true).commit();
        ListView chapters = book.findViewById(R.id.listView);
        book.findViewById(R.id.imageButton3).performClick();
        ((CheckBox) row(chapters, 0).findViewById(R.id.checkBox2)).setChecked(true);
        ((CheckBox) row(chapters, 1).findViewById(R.id.checkBox2)).setChecked(true);
        // Queues one request per checked chapter; these get ids 1 and 2, after the cover's id 0.
        book.findViewById(R.id.button6).performClick();
        Robolectric.buildService(DownloadService.class).create();
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // The downloads complete while the screen is paused and stopped.
        phone.callActivityOnPause(book);
        phone.callActivityOnStop(book);
        finishDownload(1, downloaded("Five Children and It", "fivechildren_01_nesbit_64kb.mp3"));
        shadowOf(shadowOf(downloads()).getRequest(2)).setStatus(DownloadManager.STATUS_FAILED);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        idle();
        // With one chapter done and one failed, nothing is pending and the download service must
        // stop.
        assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        phone.callActivityOnRestart(book);
        phone.callActivityOnStart(book);
        phone.callActivityOnResume(book);
        // On return the delete button shows, because one chapter now has audio.
        assertEquals(View.VISIBLE, book.findViewById(R.id.imageButton4).getVisibility());
        book.findViewById(R.id.imageButton4).performClick();
        // In delete mode the action button reads Delete.
        assertEquals("Delete", text(book, R.id.button6).getText().toString());

        ((CheckBox) shadowOf(done).getView().findViewById(R.id.checkBox4)).setChecked(true);
        shadowOf(done).getView().findViewById(R.id.textView37).performClick();
        // Removing the row makes the book unsaved again, so a new screen for the same intent
        // offers the text button.
        db().execSQL("DELETE FROM MyBooks");
        BookActivity again = Robolectric.buildActivity(BookActivity.class, book.getIntent()).setup().get();
        idle();
        again.findViewById(R.id.button5).performClick();
        idle();
        // Fetching the text again must show a progress dialog with this title.
        assertEquals("Downloading text", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void savedBookOpensItsChapters() {
        // Chapter index 1 is remembered as last seen for this title.
        app().getSharedPreferences("lastSeenChapters", 0).edit().putInt(TREASURE, 1).commit();
        BookActivity book = openSaved("0,0,0");
        ListView chapters = book.findViewById(R.id.listView);

        assertEquals("duration: 01:16:30", text(book, R.id.textView9).getText().toString());
        assertEquals("Chapter Two", chapters.getAdapter().getItem(1));
        // The last-seen row gets this background colour.
        assertEquals(0xfffff59d, ((ColorDrawable) row(chapters, 1).findViewById(R.id.listItemLinearLayout).getBackground()).getColor());

        row(chapters, 2).performClick();
        Intent chapter = nextStarted();
        assertEquals(ChapterActivity.class.getName(), chapter.getComponent().getClassName());
        // The text is the third stop123 piece of bookText, and fileName is the last path segment
        // of its link.
        assertEquals("Chapter Three<br><br>Third text. ", chapter.getStringExtra("text"));
        assertEquals("ch3_64kb.mp3", chapter.getStringExtra("fileName"));
        assertEquals("01:01:00", chapter.getStringExtra("duration"));
        assertEquals(2, chapter.getIntExtra("position", -1));
        // Opening a chapter records it as last seen.
        assertEquals(2, app().getSharedPreferences("lastSeenChapters", 0).getInt(TREASURE, -1));
    }

    @Test
    public void chapterAudioIsRequestedAndCancelled() {
        BookActivity book = openSaved("1,0,0");
        ListView chapters = book.findViewById(R.id.listView);

        book.findViewById(R.id.imageButton3).performClick();
        // With 'protected' unset, the audio button first shows a prompt, and accepting it stores
        // the flag.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app().getSharedPreferences("protected", 0).getBoolean("protected", false));
        assertEquals(View.VISIBLE, book.findViewById(R.id.audioConstraintLayout).getVisibility());
        // Chapter 1 already has audio ('1,0,0'), so it cannot be picked.
        assertEquals(View.GONE, row(chapters, 0).findViewById(R.id.checkBox2).getVisibility());
        ((CheckBox) row(chapters, 1).findViewById(R.id.checkBox2)).setChecked(true);
        ((CheckBox) row(chapters, 2).findViewById(R.id.checkBox2)).setChecked(true);
        // 2.5 MB + 1.0 MB for chapters 2 and 3.
        assertEquals("Space required: 3.5 MB", text(book, R.id.textView11).getText().toString());

        book.findViewById(R.id.button6).performClick();
        assertEquals("https://books.example/treasure_island/ch2_64kb.mp3", shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());
        assertEquals(downloaded(TREASURE, "ch3_64kb.mp3").getPath(), shadowOf(shadowOf(downloads()).getRequest(1)).getDestination().getPath());
        // Each pending download is stored as id,,,title,,,chapter position, with entries joined by
        // ';;;'.
        assertEquals("0,,,Treasure Island,,,1;;;1,,,Treasure Island,,,2", app().getSharedPreferences("ids", 0).getString("ids", ""));
        assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        View pending = row(chapters, 1);
        // A chapter with a pending download shows a progress bar in its row.
        assertEquals(View.VISIBLE, pending.findViewById(R.id.progressBar4).getVisibility());

        // Cancelling removes the request from DownloadManager and its entry from 'ids'.
        pending.findViewById(R.id.imageButton2).performClick();
        assertNull(shadowOf(downloads()).getRequest(0));
        assertEquals("1,,,Treasure Island,,,2", app().getSharedPreferences("ids", 0).getString("ids", ""));

        int shown = ShadowAlertDialog.getShownDialogs().size();
        book.findViewById(R.id.imageButton3).performClick();
        // The flag is now set, so no further prompt appears.
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
        // Back first closes the audio panel instead of leaving the screen.
        book.onBackPressed();
        assertEquals(View.GONE, book.findViewById(R.id.audioConstraintLayout).getVisibility());
        assertFalse(book.isFinishing());
    }

    @Test
    public void audioDownloadNeedsANetworkAndAnSdCard() {
        app().getSharedPreferences("protected", 0).edit().putBoolean("protected", true).commit();
        BookActivity book = openSaved("0,0,0");
        book.findViewById(R.id.imageButton3).performClick();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The network is up and the SD card is removed, so the SD card message shows.
        book.findViewById(R.id.button6).performClick();
        assertEquals("Can't download. Please check your SD card", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Both are now missing and the network message wins, so the network is checked before the
        // SD card.
        book.findViewById(R.id.button6).performClick();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadServiceMarksFinishedChaptersAndReturnsToTheBook() throws Exception {
        app().getSharedPreferences("protected", 0).edit().putBoolean("protected", true).commit();
        BookActivity book = openSaved("0,0,0");
        ListView chapters = book.findViewById(R.id.listView);
        book.findViewById(R.id.imageButton3).performClick();
        ((CheckBox) row(chapters, 1).findViewById(R.id.checkBox2)).setChecked(true);
        book.findViewById(R.id.button6).performClick();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();

        // Tapping the notification of a recorded download (id 0) reopens MainActivity with the
        // book's title.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{0}));
        idle();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(TREASURE, back.getStringExtra("title"));
        // Id 7 is in no record, so nothing is started.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{7}));
        idle();
        assertNull(nextStarted());

        finishDownload(0, downloaded(TREASURE, "ch2_64kb.mp3"));
        // Chapter 2 (index 1) is now marked in hasAudio.
        assertEquals("0,1,0", hasAudio());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Chapter Two\nDOWNLOAD COMPLETED"));
        assertEquals(View.VISIBLE, book.findViewById(R.id.imageButton4).getVisibility());
        assertEquals(View.VISIBLE, row(chapters, 1).findViewById(R.id.imageButton).getVisibility());
        // The only pending download finished, so the service stops.
        assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notice is posted under id 3.
        Notification done = shadowOf(notifications).getNotification(3);
        assertEquals("Download completed", done.extras.getString(Notification.EXTRA_SUB_TEXT));
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        // Its tap goes through OnCompleteService, which opens MainActivity and then the book.
        Robolectric.buildService(OnCompleteService.class, tap).create().startCommand(0, 1);
        follow(MainActivity.class);
        assertEquals(TREASURE, follow(BookActivity.class).getIntent().getStringExtra("title"));
        service.destroy();
    }

    @Test
    public void aDownloadOfOneBookLeavesAnotherBooksScreenAlone() throws Exception {
        app().getSharedPreferences("protected", 0).edit().putBoolean("protected", true).commit();
        // Seeded first, so Pride and Prejudice is row 0 and Treasure Island, seeded by openSaved,
        // is row 1.
        saveBook("Pride and Prejudice", "Jane Austen", "Romance,Classics", "pride_and_prejudice", "0,0,0");
        BookActivity pride = openSaved("0,0,0");
        String[] books = {"Pride and Prejudice", TREASURE};
        for (int position = 0; position < 2; position++) {
            // The second pass follows the screen started by tapping row 1.
            BookActivity book = position == 0 ? pride : follow(BookActivity.class);
            assertEquals(books[position], book.getIntent().getStringExtra("title"));
            book.findViewById(R.id.imageButton3).performClick();
            ((CheckBox) row(book.findViewById(R.id.listView), 0).findViewById(R.id.checkBox2)).setChecked(true);
            book.findViewById(R.id.button6).performClick();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(book);
            // After the first book's chapter is queued, its screen pauses and the second book
            // opens.
            if (position == 0) row(MainActivity.getInstance().findViewById(R.id.listViewMyBooks), 1).performClick();
        }
        row(MainActivity.getInstance().findViewById(R.id.listViewMyBooks), 0).performClick();
        BookActivity again = follow(BookActivity.class);
        Robolectric.buildService(DownloadService.class).create();

        // Request 0 is the first book's chapter 1.
        finishDownload(0, downloaded("Pride and Prejudice", "ch1_64kb.mp3"));

        // The reopened first-book screen marks only its own chapter 1; its private hasAudio list
        // is read by reflection.
        assertEquals(Arrays.asList("1", "0", "0"), ReflectionHelpers.getField(again, "hasAudio"));
    }

    @Test
    public void aCompletedDownloadThatIsNotRecordedLeavesThePendingOnes() throws Exception {
        // Records id 0 as Treasure Island's chapter 1 before the matching request is enqueued.
        app().getSharedPreferences("ids", 0).edit().putString("ids", "0,,,Treasure Island,,,0").commit();
        saveBook(TREASURE, "Robert Louis Stevenson", "Adventure,Children", "treasure_island", "0,0,0");
        downloads().enqueue(new DownloadManager.Request(Uri.parse("https://books.example/treasure_island/ch1_64kb.mp3")));
        Robolectric.buildService(DownloadService.class).create();
        // Finishing the only recorded download empties the records, so the service stops.
        finishDownload(0, downloaded(TREASURE, "ch1_64kb.mp3"));
        assertNotNull(shadowOf(app()).getNextStoppedService());
        // A new record for id 2, which no request in this test carries.
        app().getSharedPreferences("ids", 0).edit().putString("ids", "2,,,Treasure Island,,,2").commit();
        // The cover request gets id 1, which is in no record.
        long cover = downloads().enqueue(new DownloadManager.Request(Uri.parse("https://books.example/pride_and_prejudice/thumb.jpg")));

        finishDownload(cover, downloaded("Pride and Prejudice", "thumb.jpg"));

        // A completion with no record leaves both the records and the running service untouched.
        assertEquals("2,,,Treasure Island,,,2", app().getSharedPreferences("ids", 0).getString("ids", ""));
        assertNull(shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void chapterAudioIsDeleted() throws Exception {
        // Chapters 1 and 2 are marked, but only chapter 1's file is created on disk.
        BookActivity book = openSaved("1,1,0");
        assertTrue(downloaded(TREASURE, "ch1_64kb.mp3").getParentFile().mkdirs());
        assertTrue(downloaded(TREASURE, "ch1_64kb.mp3").createNewFile());
        assertEquals(View.VISIBLE, book.findViewById(R.id.imageButton4).getVisibility());

        book.findViewById(R.id.imageButton4).performClick();
        row(book.findViewById(R.id.listView), 0);
        // Nothing is selected yet.
        assertEquals("Space freed: 0.0 MB", text(book, R.id.textView11).getText().toString());
        // The select-all box picks both marked chapters: 5.0 MB + 2.5 MB = 7.5 MB.
        book.findViewById(R.id.checkBox).performClick();
        row(book.findViewById(R.id.listView), 0);
        assertEquals("Space freed: 7.5 MB", text(book, R.id.textView11).getText().toString());
        book.findViewById(R.id.button6).performClick();

        assertFalse(downloaded(TREASURE, "ch1_64kb.mp3").exists());
        // Chapter 2 has no file, so only one of the two deletions succeeds.
        assertEquals("1 of 2 files elminated", ShadowToast.getTextOfLatestToast());
        // Only the chapter whose file was removed loses its mark.
        assertEquals("0,1,0", hasAudio());
    }

    @Test
    public void helpOffersThePhonesSettingsOnHuaweiAndXiaomi() {
        BookActivity book = openSaved("0,0,0");
        String[][] phones = {{"Huawei", "com.huawei.systemmanager"}, {"Xiaomi", "com.miui.securitycenter"}};
        for (String[] phone : phones) {
            // Build.MANUFACTURER is a final field, so reflection replaces it for each
            // manufacturer.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", phone[0]);
            // Each pass starts with the flag unset so it can check that the flag gets set.
            app().getSharedPreferences("protected", 0).edit().clear().commit();
            shadowOf(book).clickMenuItem(R.id.help);
            AlertDialog help = latestDialog();
            assertEquals(book.getString(phone[0].equals("Huawei") ? R.string.huawei_message : R.string.xiaomi_message),
                    shadowOf(help).getMessage().toString());
            click(help, DialogInterface.BUTTON_POSITIVE);
            // Accepting opens that manufacturer's settings package.
            assertEquals(phone[1], nextStarted().getComponent().getPackageName());
            assertTrue(app().getSharedPreferences("protected", 0).getBoolean("protected", false));
        }
    }
}
