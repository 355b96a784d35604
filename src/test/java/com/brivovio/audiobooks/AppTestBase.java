/*
 * Gives every Robolectric test a shared setup and small helpers for driving the app. Before each
 * test, a local HTTP server starts on a free port and the app's https requests are rewritten to
 * reach it. The server answers with whatever serve() stored for that path, or with 404. AsyncTasks
 * run at once on the calling thread, so a click followed by idle() finishes its network work
 * before the assertions run. The remaining helpers start activities, follow the intent the app
 * started last and run the main looper after clicks.
 */
package com.brivovio.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does the phone's part for the tests: Picasso's provider, AsyncTasks run in turn, a mounted SD card, and a server on
 * this machine standing in for the hosts the app reads from (each https address is routed to it,
 * by host and path).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * System property holding this test's server port. The https handler reads it on every
     * connection, because the handler outlives each server and each test gets a new port.
     */
    private static final String PORT = "audiobooks.test.port";
    /**
     * Maps a request path to its response body. The server thread reads it while the test thread
     * fills it, hence the concurrent map.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startPhone() throws IOException {
        // Port 0 lets the system pick a free port, which is read back just below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 means no body, so an unknown path gets an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // Java allows setURLStreamHandlerFactory only once per JVM and throws on a second call, so
        // a property records that an earlier test already did it.
        if (System.getProperty("audiobooks.test.routed") == null) {
            System.setProperty("audiobooks.test.routed", "yes");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.getHost() + u.getPath()).openConnection();
                }
            });
        }
        // AsyncTasks then run synchronously inside execute(); a test may swap in its own executor
        // afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Stores a book as BookActivity does after its text is fetched: three chapters, their links
     * under books.example/<slug>/, durations, sizes and the given hasAudio flags.
     */
    protected static void saveBook(String title, String author, String genre, String slug, String hasAudio) {
        // The table is created only if absent, so a book can be seeded before any screen has
        // opened the database.
        db().execSQL("CREATE TABLE IF NOT EXISTS MyBooks (title TEXT, author TEXT, genre TEXT, duration TEXT, listItems TEXT, audioLinks TEXT, durations TEXT, memorySpace TEXT, hasAudio TEXT, bookText TEXT);");
        String link = "https://books.example/" + slug + "/";
        // Field formats: chapter names are joined by ',,', links and durations by ',', sizes by
        // ';', and chapter texts are separated by 'stop123'. The total 01:16:30 is 10:00 + 05:30 +
        // 01:01:00.
        db().execSQL("INSERT INTO MyBooks VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{title, author, genre,
                "01:16:30", "Chapter One,,Chapter Two,,Chapter Three",
                link + "ch1_64kb.mp3," + link + "ch2_64kb.mp3," + link + "ch3_64kb.mp3",
                "10:00,05:30,01:01:00", "5.0 MB;2.5 MB;1.0 MB", hasAudio,
                "Chapter One<br><br>First text. stop123Chapter Two<br><br>Second text. stop123Chapter Three<br><br>Third text. "});
    }

    protected void serve(String url, String body) {
        served.put(url.replaceFirst("^https?://", "/").replaceFirst("\\?.*", ""), body.getBytes(StandardCharsets.UTF_8));
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SQLiteDatabase db() {
        return app().openOrCreateDatabase("books", Context.MODE_PRIVATE, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainActivity startMain() {
        // setup() runs create, start and resume; idle() then drains the main looper so work the
        // screen posted has run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The row view that the list's adapter shows at this position. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity that the app asked for last, as the phone would. */
    protected static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        // Fails the test if the last started activity is not of the expected class.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
