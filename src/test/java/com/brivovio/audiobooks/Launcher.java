/*
 * Launches MainActivity through its whole lifecycle under Robolectric and prints what the main
 * screen holds: tab captions, both spinners' entries, and the title and author of every Library
 * and My Books row. Everything is read through adapters after the main looper has been drained.
 */
package com.brivovio.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone would, with Robolectric as the phone, and prints the main screen.
 * Run by the README's start command; the default test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // Registered before the activity is built, so it already exists when setup creates the
        // screen and its rows.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main thread during setup; without it the lists can still be
        // unfilled when they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        printSpinner("Genres", main.findViewById(R.id.spinner));
        printSpinner("Sort", main.findViewById(R.id.spinner2));
        printRows("Library", main.findViewById(R.id.listViewLibrary), R.id.textView, R.id.textView2);
        printRows("My Books", main.findViewById(R.id.listViewMyBooks), R.id.textView4, R.id.textView6);
    }

    private static void printSpinner(String name, Spinner spinner) {
        Adapter adapter = spinner.getAdapter();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            entries.append(i == 0 ? "" : " | ").append(adapter.getItem(i));
        System.out.println(name + ": " + entries);
    }

    private static void printRows(String name, ListView list, int titleId, int authorId) {
        System.out.println(name + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView asks the adapter for a new row at every position,
            // visible or not; a row lacking either id throws NullPointerException.
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(titleId)).getText()
                    + " - " + ((TextView) row.findViewById(authorId)).getText());
        }
    }
}
