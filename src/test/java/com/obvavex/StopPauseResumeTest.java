/*
 * Runs long scans against the endless /pN chains of a TestSite to check Stop, Pause, closing the
 * screen and a lost connection. It reads the resume state that the task keeps in preferences.
 * startChain waits for five requests, so a run is surely fetching before the test acts. stop()
 * presses the Start button, which acts as Stop while a run is live, then waits for its label to
 * read Start again. The preference file and key names must match those the task writes.
 */
package com.obvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class StopPauseResumeTest {
    private TestSite site;

    @Before
    public void setUp() throws IOException {
        // /wide links to 30 chains, enough for the supervisor to sample every 10 s.
        site = new TestSite("/lone", "<html><body><p>No links here.</p></body></html>", "/wide", IntStream.rangeClosed(1, 30)
                .mapToObj(n -> "<a href=\"/p" + n * 1000 + "\">p</a>").collect(Collectors.joining(" ", "<html><body>", "</body></html>")));
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private Main startChain(String path) throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestSite.start(main, site.url(path), "US");
        // Five requests, each served after about 100 ms, show the chain is being crawled; 60 s
        // bounds a slow start.
        assertTrue(TestSite.idleUntil(() -> site.requests.size() >= 5, 60));
        return main;
    }

    private static void stop(Main main) throws InterruptedException {
        main.findViewById(R.id.start).performClick();
        assertTrue("run did not end", TestSite.idleUntil(() -> TestSite.isIdle(main), 30));
    }

    @Test
    public void stopEndsTheRunAndClearsTheSavedState() throws Exception {
        Main main = startChain("/p1");
        stop(main);
        // A default of true would make the check fail if the key were never written, so it passes
        // only when a Stop wrote false.
        assertFalse(PreferenceHelper.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true));
        // The default unset tells a missing key apart from the empty queue a Stop must leave.
        assertEquals("", PreferenceHelper.getString(main, "URL_CACHE", "URL_CACHE", "unset"));
    }

    @Test
    public void pauseHoldsRequestsUntilContinue() throws Exception {
        Main main = startChain("/wide");
        Button pause = main.findViewById(R.id.pause);
        pause.performClick();
        assertEquals("Continue", pause.getText().toString());
        // The condition never holds, so this only pumps the looper for two seconds. Requests
        // already in flight land before the count is taken.
        TestSite.idleUntil(() -> false, 2);
        int held = site.requests.size();
        TestSite.idleUntil(() -> false, 4);
        // Four more seconds with no new request show the pause holds fetching.
        assertEquals(held, site.requests.size());
        // A pause of over a minute looks like a stall, and the supervisor restarts the workers:
        // the old one must end, not run beside the new one.
        TextView log = main.findViewById(R.id.log);
        assertTrue(TestSite.idleUntil(() -> log.getText().toString().contains("restarting"), 180));
        TestSite.idleUntil(() -> false, 4);
        // Counts live threads whose class is named ScanThread. Exactly one means the restart
        // replaced the worker rather than adding a second.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("ScanThread")).count());
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        // After Continue the requests must grow past the count held during the pause.
        assertTrue(TestSite.idleUntil(() -> site.requests.size() > held, 30));
        stop(main);
    }

    @Test
    public void closingMidScanKeepsTheQueueForTheNextStart() throws Exception {
        // The controller is kept so the activity can go through pause, stop and destroy, as when
        // the user closes it.
        ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
        Main closed = first.get();
        TestSite.start(closed, site.url("/p1"), "US");
        // Twenty-five requests give the run enough pages to save a queue and a total of at least
        // five.
        assertTrue(TestSite.idleUntil(() -> site.requests.size() >= 25, 60));
        first.pause().stop().destroy();
        // The closed activity's button still shows when its run has ended.
        assertTrue(TestSite.idleUntil(() -> TestSite.isIdle(closed), 30));
        int savedTotal = PreferenceHelper.getInt(closed, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        assertTrue(PreferenceHelper.getString(closed, "URL_CACHE", "URL_CACHE", "").contains("/p"));
        assertTrue(savedTotal >= 5);

        int before = site.requests.size();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Null leaves the country field at its saved value. /lone is a new start URL, yet the
        // saved queue must win over it.
        TestSite.start(main, site.url("/lone"), null);
        TextView total = main.findViewById(R.id.total);
        assertTrue(TestSite.idleUntil(() -> site.requests.size() > before && total.length() > 0, 60));
        stop(main);
        List<String> resumed = new ArrayList<>(site.requests.subList(before, site.requests.size()));
        assertFalse(resumed.contains("/lone"));
        // The first fetch after the restart comes from the saved /pN queue, not from the new URL.
        assertTrue(resumed.get(0).startsWith("/p"));
        // The total carries on from the saved value instead of starting from zero.
        assertTrue(Integer.parseInt(total.getText().toString()) > savedTotal);
    }

    @Test
    public void lostConnectionEndsTheRunAndKeepsTheResumeState() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With no active network, isOnline reports false. The run must end by itself and log the
        // loss, while keeping IS_RUNNUNG true and the queue, unlike a Stop.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSite.start(main, site.url("/p1"), "US");
        assertTrue(TestSite.idleUntil(() -> TestSite.isIdle(main), 120));
        assertTrue(((TextView) main.findViewById(R.id.log)).getText().toString().contains("*LOST internet connection*"));
        assertTrue(PreferenceHelper.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", false));
        assertTrue(PreferenceHelper.getString(main, "URL_CACHE", "URL_CACHE", "").contains("/p"));
    }
}
