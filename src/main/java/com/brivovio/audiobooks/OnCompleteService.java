/*
 * Started by the PendingIntent of a completion notification, it reopens MainActivity with the
 * book's title, author and genre extras, then stops itself right away.
 */
package com.brivovio.audiobooks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OnCompleteService extends Service {
    public OnCompleteService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent callerIntent, int flags, int startId) {
        Intent callingIntent = new Intent(getApplicationContext(), MainActivity.class);
        callingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        callingIntent.putExtra("stackDownload", true);
        callingIntent.putExtra("title", callerIntent.getStringExtra("title"));
        callingIntent.putExtra("author", callerIntent.getStringExtra("author"));
        callingIntent.putExtra("genre", callerIntent.getStringExtra("genre"));
        // Relies on MainActivity having set its static instance before this service is started.
        MainActivity.getInstance().setBackPressed(true);
        startActivity(callingIntent);
        // All of the work is done in this single call, so the service stops as soon as the
        // activity is launched.
        stopSelf();
        return START_STICKY;
    }
}
