/*
 * Builds the about screen by inflating its layout and then making that layout's toolbar the action
 * bar. The order matters because the toolbar is looked up among the inflated views.
 */
package com.brivovio.audiobooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Shows the app's name in the toolbar and one line about the app, both from strings.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar4));
    }
}
