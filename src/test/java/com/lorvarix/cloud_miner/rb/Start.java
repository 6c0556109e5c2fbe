/*
 * Launches MainActivity once, with seed data from a file and a ticker serving a fixed price. It
 * waits for the price, then prints each main-screen field's resource name and text.
 */
package com.lorvarix.cloud_miner.rb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ticker.TickerServer;

/** The start (see README): MainActivity under Robolectric, the host, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Keeps a uid already given as a system property and falls back to demo.
        System.setProperty("firebase.uid", System.getProperty("firebase.uid", "demo"));
        // Must be set before the first FirebaseDatabase.getInstance, since that call is the only
        // time the data file is read.
        System.setProperty("firebase.data", System.getProperty("firebase.data", "stubs/data.json"));
        System.setProperty("ticker.url", TickerServer.start("{\"USD\": {\"last\": 97012.35}}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTicker(activity);
        for (int id : new int[] {R.id.tvUsername, R.id.user_id, R.id.tvHashpowerPlan, R.id.tvSpeed, R.id.tvBTCBalance,
                R.id.tvBTCRate, R.id.txt_title, R.id.txt_details})
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
    }

    /** Waits up to five seconds for the ticker's answer. */
    static void waitForTicker(MainActivity activity) throws InterruptedException {
        // Makes 100 tries of 50 ms each. Idling the main looper between sleeps delivers a result
        // posted back by the ticker request.
        for (int i = 0; i < 100 && activity.tvBTCRate.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
