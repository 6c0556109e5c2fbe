/*
 * On each start, runs in the foreground with a low-importance notification and schedules a
 * main-thread task built from the intent's extras. Each run reads the stored balance, writes it
 * back plus the increment, and posts itself again. onDestroy removes the pending run, which ends
 * the chain.
 */
package com.lorvarix.cloud_miner.rb.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lorvarix.cloud_miner.rb.R;

/** While mining is on, in the foreground: adds INCREMENT to mining/{UID}/satoshi every DELAY ms. */
public class MiningService extends Service {

    Handler handler = new Handler(Looper.getMainLooper());
    Runnable mining;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel whose id already exists changes nothing, so doing this on every start
        // is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("mining", "Mining", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "mining").setSmallIcon(R.drawable.on)
                .setContentTitle("Mining is running").build());

        // Without extras, a tick comes every 120000 ms (two minutes) and adds 1 satoshi.
        int delay = intent.getIntExtra("DELAY", 120000);
        int increment = intent.getIntExtra("INCREMENT", 1);
        DatabaseReference miningRef = FirebaseDatabase.getInstance().getReference("mining")
                .child(intent.getStringExtra("UID")).child("satoshi");
        mining = new Runnable() {
            @Override
            public void run() {
                // This is a read followed by a write, not an atomic increment. A missing node
                // counts as 0, so the first tick writes the increment itself.
                miningRef.get().addOnSuccessListener(dataSnapshot ->
                        miningRef.setValue((dataSnapshot.exists() ? (long) dataSnapshot.getValue() : 0) + increment));
                // Posting again from inside run keeps the ticks going every delay ms until the
                // callbacks are removed.
                handler.postDelayed(this, delay);
            }
        };
        // The first tick comes after one full delay, not at once.
        handler.postDelayed(mining, delay);
        // Under START_NOT_STICKY the service is not recreated with a null intent after its process
        // is killed, so the extras reads above always have an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the next scheduled tick. Because each tick schedules the following one, no
        // further ticks run.
        handler.removeCallbacks(mining);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
