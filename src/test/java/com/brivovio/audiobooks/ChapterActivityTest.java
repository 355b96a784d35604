/*
 * Exercises the chapter screen and PlayerService under Robolectric. Chapters are opened as a user
 * would, through MainActivity and BookActivity, from a book seeded with saveBook. Audio comes from
 * ShadowMediaPlayer entries keyed by the stream URL or the downloaded file's path, with a 3 s
 * preparation delay for streams. pressPlay hands each start intent to one shared
 * ServiceController, so every press reaches the same PlayerService, and the main looper's clock is
 * advanced to let preparation, progress updates and completion happen. The remaining tests check
 * notification actions, speed, text scrolling, bookmarks, text size, search, the notepad and time
 * parsing.
 */
package com.brivovio.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class ChapterActivityTest extends AppTestBase {
    private static final String TITLE = "Treasure Island";
    private static final String LINK = "https://books.example/treasure_island/";
    /**
     * Built on the first press and reused afterwards, since a started service exists only once in
     * an app.
     */
    private ServiceController<PlayerService> player;

    /** Opens a saved book's chapter from its chapter list, as the user does. */
    private static ChapterActivity openChapter(int position) {
        MainActivity main = startMain();
        row(main.findViewById(R.id.listViewMyBooks), 0).performClick();
        BookActivity book = follow(BookActivity.class);
        row(book.findViewById(R.id.listView), position).performClick();
        return follow(ChapterActivity.class);
    }

    private static ChapterActivity openSavedChapter(String hasAudio, int position) {
        saveBook(TITLE, "Robert Louis Stevenson", "Adventure,Children", "treasure_island", hasAudio);
        // Marks the notepad hint as already seen, so its dialog does not cover the chapter.
        app().getSharedPreferences("info", 0).edit().putBoolean("notepadInfo", true).commit();
        return openChapter(position);
    }

    /** Presses play and runs the service that it starts, as the phone does. */
    private PlayerService pressPlay(ChapterActivity chapter) {
        chapter.findViewById(R.id.imageButton6).performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        // Later presses reuse the same service and only deliver the new start intent.
        if (player == null) player = Robolectric.buildService(PlayerService.class, start).create();
        player.withIntent(start).startCommand(0, 1);
        return player.get();
    }

    /** Drags the seek bar there and lets go. */
    private static void seek(ChapterActivity chapter, int millis) {
        SeekBar seekBar = chapter.findViewById(R.id.seekBar);
        seekBar.setProgress(millis);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Advances the looper's clock by 150 ms so delayed work from the seek can run before the
        // checks.
        later(150);
    }

    /** Presses play on the chapter at this position and lets its stream get ready. */
    private PlayerService startPlaying(ChapterActivity chapter, int position) {
        stream("ch" + (position + 1) + "_64kb.mp3", 600000);
        PlayerService service = pressPlay(chapter);
        // Matches the 3000 ms preparation delay that stream() sets, so the player is prepared and
        // playing.
        later(3000);
        return service;
    }

    private static MediaPlayer media(PlayerService service) {
        // Reads PlayerService's private player field by reflection.
        return ReflectionHelpers.getField(service, "mp");
    }

    private static int icon(ChapterActivity chapter) {
        // The resource id the play button's drawable came from, such as ic_play or ic_pause.
        return shadowOf(((ImageButton) chapter.findViewById(R.id.imageButton6)).getDrawable()).getCreatedFromResId();
    }

    private static Notification notification() {
        // The playback notification is posted under id 1 and reads as null once removed.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void stream(String file, int millis) {
        // MediaInfo takes the duration and then the preparation delay: the stream lasts the given
        // millis and is prepared 3 s after being asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK + file), new ShadowMediaPlayer.MediaInfo(millis, 3000));
    }

    private static Menu menu(ChapterActivity chapter) {
        return ((Toolbar) chapter.findViewById(R.id.toolbar3)).getMenu();
    }

    @Test
    public void chapterOpensWithItsTextDurationAndSavedTextSize() {
        app().getSharedPreferences("textSize", 0).edit().putInt("textSize", 21).commit();
        saveBook(TITLE, "Robert Louis Stevenson", "Adventure,Children", "treasure_island", "0,0,0");
        ChapterActivity chapter = openChapter(1);
        WebView text = chapter.findViewById(R.id.webView);

        // The heading before <br><br> is wrapped in <b>.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<b>Chapter Two</b><br><br>Second text. "));
        assertEquals("05:30", ((TextView) chapter.findViewById(R.id.textView17)).getText().toString());
        assertEquals("00:00", ((TextView) chapter.findViewById(R.id.textView16)).getText().toString());
        // 05:30 is 330 s, so the seek bar spans 330000 ms before any stream is prepared.
        assertEquals(330000, ((SeekBar) chapter.findViewById(R.id.seekBar)).getMax());
        assertEquals(21, text.getSettings().getDefaultFontSize());
        AlertDialog hint = latestDialog();
        // Without the notepadInfo flag, the first opening shows the hint.
        assertEquals("Notepad info", shadowOf(hint).getTitle().toString());

        openChapter(0);
        // A second opening shows no new hint, so the flag has been stored.
        assertEquals(hint, latestDialog());
    }

    @Test
    public void playStreamsPausesResumesAndStops() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        stream("ch1_64kb.mp3", 600000);

        PlayerService service = pressPlay(chapter);
        // The progress bar and the Connecting... text cover the 3 s preparation.
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.progressBar2).getVisibility());
        assertEquals("Connecting...", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        later(3000);
        MediaPlayer mp = media(service);
        assertTrue(mp.isPlaying());
        assertEquals(View.GONE, chapter.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(R.drawable.ic_pause, icon(chapter));
        assertEquals("pause", notification().actions[0].title.toString());
        // Once prepared, the seek bar takes the stream's 600000 ms length.
        assertEquals(600000, ((SeekBar) chapter.findViewById(R.id.seekBar)).getMax());
        later(2000);
        // After 2 s of play the bar has moved at least 1.5 s and the clock reads 00:02.
        assertTrue(((SeekBar) chapter.findViewById(R.id.seekBar)).getProgress() >= 1500);
        assertEquals("00:02", ((TextView) chapter.findViewById(R.id.textView16)).getText().toString());

        // A second press pauses and a third resumes.
        pressPlay(chapter);
        idle();
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.ic_play, icon(chapter));
        assertEquals("play", notification().actions[0].title.toString());
        pressPlay(chapter);
        idle();
        assertTrue(mp.isPlaying());

        chapter.findViewById(R.id.imageButton9).performClick();
        idle();
        // Forward from about 2 s must reach at least 7 s.
        assertTrue(mp.getCurrentPosition() >= 7000);
        chapter.findViewById(R.id.imageButton8).performClick();
        idle();
        // Back must land below 7 s again.
        assertTrue(mp.getCurrentPosition() < 7000);
        seek(chapter, 60000);
        // The drag lands at 60 s, within a one-second window.
        assertTrue(mp.getCurrentPosition() >= 60000 && mp.getCurrentPosition() < 61000);

        chapter.findViewById(R.id.imageButton7).performClick();
        idle();
        assertEquals("00:00", ((TextView) chapter.findViewById(R.id.textView16)).getText().toString());
        // Stop resets the clock, removes the notification and stops the service.
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playUsesTheDownloadedFileAndTheEndResetsTheChapter() {
        ChapterActivity chapter = openSavedChapter("0,1,0", 1);
        File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), TITLE + File.separator + "ch2_64kb.mp3");
        // A downloaded chapter: no preparation delay and a 4 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));

        PlayerService service = pressPlay(chapter);
        idle();
        // hasAudio marks chapter 2, so the player reads the file in the book's Downloads folder
        // rather than the stream.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(media(service)).getDataSource());
        assertTrue(media(service).isPlaying());
        // 5 s passes the 4 s end, after which the chapter is back at 0 and shows the play icon.
        later(5000);
        assertEquals(0, ((SeekBar) chapter.findViewById(R.id.seekBar)).getProgress());
        assertEquals(R.drawable.ic_play, icon(chapter));
    }

    @Test
    public void offlinePlaySaysSo() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PlayerService service = pressPlay(chapter);
        idle();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        // Without a network the service stops at once.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationActionsControlPlaybackAndItsTapReturnsToTheChapter() throws Exception {
        ChapterActivity chapter = openSavedChapter("0,0,0", 2);
        PlayerService service = startPlaying(chapter, 2);
        MediaPlayer mp = media(service);

        // Action 0 toggles between pause and play.
        notification().actions[0].actionIntent.send();
        idle();
        assertFalse(mp.isPlaying());
        notification().actions[0].actionIntent.send();
        // The looper is given the 3 s preparation time before the check.
        later(3000);
        assertTrue(mp.isPlaying());
        notification().actions[0].actionIntent.send();
        idle();
        // EMULATE makes the shadow player handle calls made in the wrong state as a real
        // MediaPlayer would, instead of ignoring them.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Action 1, sent while paused, must stop playback but keep the service running and offer
        // play.
        notification().actions[1].actionIntent.send();
        idle();
        assertFalse(mp.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("play", notification().actions[0].title.toString());
        notification().actions[0].actionIntent.send();
        idle();
        later(3000);
        assertTrue(mp.isPlaying());

        // Tapping the notification rebuilds the stack: MainActivity, then BookActivity, then this
        // chapter.
        notification().contentIntent.send();
        idle();
        follow(MainActivity.class);
        follow(BookActivity.class);
        ChapterActivity back = follow(ChapterActivity.class);
        assertEquals(2, back.getIntent().getIntExtra("position", -1));
        assertEquals("Chapter Three", back.getIntent().getStringExtra("chapterName"));
        assertEquals("ch3_64kb.mp3", back.getIntent().getStringExtra("fileName"));
        // The intent carries the chapter's position, name, file and stream length.
        assertEquals(600000, back.getIntent().getIntExtra("max", 0));

        // Action 2 removes the notification and stops the service.
        notification().actions[2].actionIntent.send();
        idle();
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anotherChapterSwitchesOnlyWhenPlayIsPressedThere() {
        PlayerService service = startPlaying(openSavedChapter("0,0,0", 0), 0);

        ChapterActivity second = openChapter(1);
        // Opening another chapter while one plays shows this toast and leaves playback running.
        assertEquals("This is not the text you're listening to", ShadowToast.getTextOfLatestToast());
        assertTrue(media(service).isPlaying());
        startPlaying(second, 1);
        // Pressing play there switches the player to chapter 2's stream.
        assertEquals(DataSource.toDataSource(LINK + "ch2_64kb.mp3"), shadowOf(media(service)).getDataSource());
        assertTrue(media(service).isPlaying());

        ChapterActivity again = openChapter(1);
        // Returning to the chapter that is playing shows the pause icon.
        assertEquals(R.drawable.ic_pause, icon(again));
    }

    @Test
    public void speedDialogSetsTheSpeedInSteps() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        startPlaying(chapter, 0);
        TextView label = chapter.findViewById(R.id.textView23);
        assertEquals("1.0x", label.getText().toString());

        label.performClick();
        SeekBar slider = shadowOf(latestDialog()).getView().findViewById(R.id.seekBar2);
        // The slider step maps to 0.2 + 0.1 × progress: 8 gives 1.0x, 13 gives 1.5x and 0 gives
        // 0.2x.
        assertEquals(8, slider.getProgress());
        slider.setProgress(13);
        idle();
        assertEquals("1.5x", label.getText().toString());
        assertEquals(1.5f, app().getSharedPreferences("data", 0).getFloat("speed", 0), 0.001);
        slider.setProgress(18);
        idle();
        assertEquals("2.0x", label.getText().toString());
        // At step 18 the label reads 2.0x while the stored speed is 1.9887.
        assertEquals(1.9887f, app().getSharedPreferences("data", 0).getFloat("speed", 0), 0.0001);
        slider.setProgress(0);
        assertEquals("0.2x", label.getText().toString());

        ChapterActivity other = openChapter(1);
        startPlaying(other, 1);
        // Starting another chapter puts the speed back to 1.0.
        assertEquals(1f, app().getSharedPreferences("data", 0).getFloat("speed", 0), 0.001);
        assertEquals("1.0x", ((TextView) other.findViewById(R.id.textView23)).getText().toString());
    }

    @Test
    public void textFollowsPlaybackLessTheUsersDrag() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        PlayerService service = startPlaying(chapter, 0);
        WebView text = chapter.findViewById(R.id.webView);
        SeekBar seekBar = chapter.findViewById(R.id.seekBar);

        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 420, 0));
        idle();
        // A drag from y 300 to y 420 is kept in the service as an offset of 120.
        assertEquals(120, ReflectionHelpers.<Integer>getField(service, "diff").intValue());
        seekBar.setProgress(300000);
        // The scroll follows progress as progress × contentHeight × 2 ÷ length − 500 − offset. At
        // 300000 of 600000 ms that gives contentHeight − 620.
        assertEquals(300000 * text.getContentHeight() * 2 / 600000 - 500 - 120, text.getScrollY());

        chapter.findViewById(R.id.imageButton10).performClick();
        assertEquals(R.drawable.ic_scroll_off, shadowOf(((ImageButton) chapter.findViewById(R.id.imageButton10)).getDrawable()).getCreatedFromResId());
        text.setScrollY(42);
        seekBar.setProgress(100000);
        // With following switched off, a manual scroll of 42 stays put when progress changes.
        assertEquals(42, text.getScrollY());
        chapter.findViewById(R.id.imageButton10).performClick();
        seekBar.setProgress(0);
        // Switched back on, progress 0 gives 0 − 500, with no drag offset subtracted.
        assertEquals(-500, text.getScrollY());
    }

    @Test
    public void bookmarksAreAddedThenUpdatedAndReachTheNotification() throws Exception {
        ChapterActivity chapter = openSavedChapter("0,0,0", 1);
        startPlaying(chapter, 1);
        seek(chapter, 65000);

        shadowOf(chapter).clickMenuItem(R.id.bookmark);
        AlertDialog dialog = latestDialog();
        // The bookmark dialog shows the 65 s position as 01:05.
        assertEquals("Time: 01:05", ((TextView) shadowOf(dialog).getView().findViewById(R.id.textView26)).getText().toString());
        // The chapter has no bookmark yet, so the update box is hidden.
        assertEquals(View.GONE, shadowOf(dialog).getView().findViewById(R.id.checkBox3).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bookmark added!", ShadowToast.getTextOfLatestToast());

        seek(chapter, 70000);
        shadowOf(chapter).clickMenuItem(R.id.bookmark);
        dialog = latestDialog();
        // Ticking the box replaces the existing bookmark's time with 01:10.
        shadowOf(dialog).getView().findViewById(R.id.checkBox3).performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bookmark updated!", ShadowToast.getTextOfLatestToast());
        shadowOf(chapter).clickMenuItem(R.id.bookmark);
        // Left unticked, the dialog adds a second bookmark.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("New bookmark added!", ShadowToast.getTextOfLatestToast());

        Cursor c = db().rawQuery("SELECT id, position, chapterName, time FROM Bookmarks ORDER BY id", null);
        assertTrue(c.moveToFirst());
        // Row 1 now holds 01:10 and row 2 is the new bookmark.
        assertEquals("1|01:10", c.getInt(0) + "|" + c.getString(3));
        assertEquals("Chapter Two", c.getString(2));
        assertTrue(c.moveToNext());
        assertEquals(2, c.getInt(0));
        c.close();

        notification().contentIntent.send();
        idle();
        follow(MainActivity.class);
        follow(BookActivity.class);
        // The notification's tap opens the chapter at the newest bookmark.
        assertEquals(2, follow(ChapterActivity.class).getIntent().getIntExtra("bookmarkId", -1));
    }

    @Test
    public void textSizeIsKeptForEveryChapter() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        WebView text = chapter.findViewById(R.id.webView);
        int size = text.getSettings().getDefaultFontSize();

        shadowOf(chapter).clickMenuItem(R.id.text_size);
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.textSizeLayout).getVisibility());
        chapter.findViewById(R.id.imageButton16).performClick();
        chapter.findViewById(R.id.imageButton16).performClick();
        chapter.findViewById(R.id.imageButton14).performClick();
        // Two taps on one button and one on the other give a net change of +1, so imageButton16
        // raises the size and imageButton14 lowers it.
        chapter.findViewById(R.id.textView38).performClick();
        assertEquals(View.GONE, chapter.findViewById(R.id.textSizeLayout).getVisibility());

        WebView next = openChapter(2).findViewById(R.id.webView);
        // The new size carries over to the next chapter opened.
        assertEquals(size + 1, next.getSettings().getDefaultFontSize());
    }

    @Test
    public void searchShowsNextAndPreviousUntilItCollapses() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        MenuItem search = menu(chapter).findItem(R.id.search);
        search.expandActionView();
        // While search is expanded, the bookmark item is hidden.
        assertFalse(menu(chapter).findItem(R.id.bookmark).isVisible());
        ((SearchView) search.getActionView()).setQuery("text", false);
        // A query shows the next and previous items.
        assertTrue(menu(chapter).findItem(R.id.next).isVisible());
        assertTrue(menu(chapter).findItem(R.id.previous).isVisible());

        search.collapseActionView();
        assertFalse(menu(chapter).findItem(R.id.next).isVisible());
        assertTrue(menu(chapter).findItem(R.id.bookmark).isVisible());
    }

    @Test
    public void notepadKeepsANoteForEachChapter() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 1);
        // Notes are stored under 'number:chapter name' keys in a preferences file per book.
        app().getSharedPreferences("notepad:" + TITLE, 0).edit().putString("10:Chapter Ten", "later").putString("1:Chapter One", "first").commit();
        ViewGroup layout = chapter.findViewById(R.id.chapterLayout);
        int children = layout.getChildCount();

        shadowOf(chapter).clickMenuItem(R.id.notepad);
        // The notepad adds two views to the chapter layout, and closing it removes them.
        assertEquals(children + 2, layout.getChildCount());
        Spinner chapters = chapter.findViewById(R.id.spinner3);
        // The spinner merges the saved notes with the current chapter, ordered by number: 1, 2, 10
        // rather than 1, 10, 2.
        assertEquals("1:Chapter One|2:Chapter Two|10:Chapter Ten", chapters.getAdapter().getItem(0) + "|"
                + chapters.getAdapter().getItem(1) + "|" + chapters.getAdapter().getItem(2));
        chapter.onBackPressed();
        // Back does not leave the screen while the notepad is open.
        assertFalse(chapter.isFinishing());
        // Picks the second entry, Chapter Two, by calling the listener directly.
        chapters.getOnItemSelectedListener().onItemSelected(chapters, null, 1, 1);
        ((EditText) chapter.findViewById(R.id.editText)).setText("my note");
        chapter.findViewById(R.id.btnSave).performClick();
        assertEquals("my note", app().getSharedPreferences("notepad:" + TITLE, 0).getString("2:Chapter Two", null));
        assertEquals(children, layout.getChildCount());

        shadowOf(chapter).clickMenuItem(R.id.notepad);
        chapters = chapter.findViewById(R.id.spinner3);
        chapters.getOnItemSelectedListener().onItemSelected(chapters, null, 0, 0);
        ((EditText) chapter.findViewById(R.id.editText)).setText("");
        chapter.findViewById(R.id.btnSave).performClick();
        // Saving an empty note removes its key.
        assertFalse(app().getSharedPreferences("notepad:" + TITLE, 0).contains("1:Chapter One"));

        shadowOf(chapter).clickMenuItem(R.id.notepad);
        ((EditText) chapter.findViewById(R.id.editText)).setText("dropped");
        chapter.findViewById(R.id.btnCancel).performClick();
        // Cancel keeps the stored note and closes the notepad.
        assertEquals("my note", app().getSharedPreferences("notepad:" + TITLE, 0).getString("2:Chapter Two", null));
        assertEquals(children, layout.getChildCount());
    }

    @Test
    public void aSelectedWordGoesToTheNotepad() throws Exception {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        final MenuBuilder selection = new MenuBuilder(chapter);
        selection.add(0, 7, 0, "Copy");
        ActionMode mode = new ActionMode() {
            public void setTitle(CharSequence title) {}
            public void setTitle(int resId) {}
            public void setSubtitle(CharSequence subtitle) {}
            public void setSubtitle(int resId) {}
            public void setCustomView(View view) {}
            public void invalidate() {}
            public void finish() {}
            public Menu getMenu() { return selection; }
            public CharSequence getTitle() { return null; }
            public CharSequence getSubtitle() { return null; }
            public View getCustomView() { return null; }
            public MenuInflater getMenuInflater() { return new MenuInflater(app()); }
        };

        chapter.onActionModeStarted(mode);
        // The app's own item goes first, pushing Copy to second place.
        assertEquals(R.id.add_to_notepad, selection.getItem(0).getItemId());
        assertEquals("Copy", selection.getItem(1).getTitle().toString());
        selection.performIdentifierAction(R.id.add_to_notepad, 0);
        WebView text = chapter.findViewById(R.id.webView);
        // The selection is read by JavaScript run in the WebView.
        assertEquals("window.getSelection().toString()", shadowOf(text).getLastEvaluatedJavascript());
        // The callback receives a JSON string, and an empty one leaves the note empty.
        shadowOf(text).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        idle();
        assertEquals("", ((EditText) chapter.findViewById(R.id.editText)).getText().toString());
        chapter.findViewById(R.id.btnCancel).performClick();
        shadowOf(text).getLastEvaluatedJavascriptCallback().onReceiveValue("\"island\"");
        idle();

        // The quotes are removed, and the word starts a new line ending in ': '.
        assertEquals("\nisland: ", ((EditText) chapter.findViewById(R.id.editText)).getText().toString());

        // Before KitKat the selection comes through the JavaScript bridge, on the bridge's thread.
        chapter.findViewById(R.id.btnCancel).performClick();
        Thread bridge = new Thread(() -> chapter.new JSInterface(chapter).addToNotepad("cove"));
        bridge.start();
        bridge.join();
        // Lets the main looper run anything the bridge posted before the note is read.
        idle();
        assertEquals("\ncove: ", ((EditText) chapter.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void timeRules() {
        ChapterActivity chapter = openSavedChapter("0,0,0", 0);
        assertEquals(90000, chapter.getMillis("01:30"));
        // 1 h + 2 min + 5 s = 3725 s.
        assertEquals(3725000, chapter.getMillis("1:02:05"));
        // A lone number is not a time and gives 0.
        assertEquals(0, chapter.getMillis("42"));
        // Formatting truncates: 90999 ms is 90 s, shown as 01:30. Hours appear only when present,
        // so 3725000 ms is shown as 01:02:05.
        assertEquals("01:30", chapter.formatTime(90999));
        assertEquals("01:02:05", chapter.formatTime(3725000));
        assertEquals("00:00", chapter.formatTime(0));

        Intent longHeading = new Intent(app(), ChapterActivity.class).putExtra("title", TITLE).putExtra("duration", "01:00")
                .putExtra("text", "A heading of more than fifty characters, which stays plain<br><br>Text.");
        ChapterActivity plain = Robolectric.buildActivity(ChapterActivity.class, longHeading).setup().get();
        assertFalse(shadowOf((WebView) plain.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<b>"));
    }
}
