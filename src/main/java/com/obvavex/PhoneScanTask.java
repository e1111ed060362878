/*
 * Crawls web pages outward from a start URL on threadCount worker threads and collects the phone
 * numbers found on them. doInBackground seeds or restores a shared URL queue, starts ScanThread
 * workers and then supervises them. Each worker takes the next URL, downloads the page, pulls
 * numbers out with extractPhones and new links with collectLinks, and posts its results to the UI
 * thread through handler. All workers share the queue, the visited list, the found-number set and
 * the counters. onPreExecute must run first to create them, and onPostExecute nulls them. The
 * queue and the running total are saved in preferences so that a later run can resume.
 */
package com.obvavex;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

public class PhoneScanTask extends AsyncTask <String, Void, Void> {
    /**
     * Both maps are only ever read and written under the single key "common". The list behind each
     * key is a synchronized list, so single add, remove and contains calls are atomic across
     * workers.
     */
    ConcurrentHashMap<String, List<String>> urlQueues = null;
    ConcurrentHashMap<String, List<String>> visitedUrls = null;
    /**
     * Holds every normalized number already written out, so each number is reported once per run.
     */
    Set<String> foundPhones = Collections.synchronizedSet(new HashSet<String>());
    private TextView logView;
    private TextView queueView;
    private TextView totalView;
    private Button startButton;
    private int pauseSeconds = 0;
    /**
     * Queue length above which link discovery stops (see cacheFull). It also sizes the initial
     * list capacity in onPreExecute, so it must be set before the task executes.
     */
    private int maxQueueSize = 20000;
    private Context context;
    private int maxDepth = 0;
    private boolean running = false;
    /**
     * True once the queue has exceeded maxQueueSize. From then on workers stop collecting links
     * and record no visited URLs; they only drain the queue.
     */
    private boolean cacheFull = false; 
    private boolean stopped = false; 
    /**
     * Set by setStoppedResuming. It keeps the saved URL cache and running flags when
     * doInBackground finishes, so the next start takes the resume branch.
     */
    private boolean resuming = false; 
    private boolean paused = false;

    private Main mainActivity;
    Handler handler;
    private EditText urlInput, countryInput;
    private int threadCount = 1;
    /**
     * An empty queue is re-checked once a second. A worker gives up after this many checks while
     * draining, or after 20 more while links are still being collected.
     */
    private static int MAX_RETRIES = 2;
    /**
     * Byte cap on a page body, applied both to the declared Content-Length and to the bytes
     * actually read.
     */
    private static int MAX_CONTENT_LENGTH = 2000000;
    private String outputPath;
    private boolean verboseLog = true;
    int phoneCount = 0;

    /**
     * Static because normalizePhone is static. It is the default region for parsing numbers
     * written without a leading plus.
     */
    public static String countryCode = "US";
    /**
     * Bumped once per worker loop pass. The supervisor loop in doInBackground samples it to tell
     * whether the workers are still making progress.
     */
    AtomicInteger stepCounter = new AtomicInteger(0);
    /**
     * Samples of (stepCounter, wall-clock millis), one per supervisor round. Only the
     * doInBackground thread touches this list.
     */
    List<Pair<Integer, Long>> stepHistory = new ArrayList<Pair<Integer, Long>>();
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    /**
     * Guards the found-number check-and-add and phoneCount in extractPhones, and the queue
     * snapshots written to preferences.
     */
    Object queueLock = new Object();
    /**
     * Serializes Main.saveResults calls, so that output from different posted runnables is written
     * one at a time.
     */
    Object outputLock = new Object();

    public String[] blacklistedHosts;

    /**
     * A loose match for runs of digits mixed with an optional plus, parentheses, dots, spaces and
     * hyphens. It also matches plain numbers and dates, so extractPhones filters the results by
     * context and by parsing.
     */
    Pattern phonePattern = Pattern.compile( "(\\+*\\d*\\(*\\.*\\d+\\s*\\)*\\.*\\s*\\-*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*)+");

    private String extractPhones(String text, StringBuffer buf, String sourceURL) {
        Matcher m = phonePattern.matcher(text);
        String out = "";
        while (m.find()) {
            String phone = m.group().trim();
            // The candidate must also appear verbatim in the raw HTML, which drops matches that
            // only exist after the parser joins text nodes.
            if (buf.indexOf(phone) < 0) {
                continue;
            }
            // The neighbour checks below use the first occurrence of the candidate in the text,
            // not necessarily the position where the matcher found it.
            int start = text.indexOf(phone);
            if (start < 0) {
                continue;
            }

            // A letter just before the number rejects it. For example, "ab123456" is skipped
            // because 'b' precedes "123456".
            if (start > 0 && (('a' <= text.charAt(start - 1) && text.charAt(start - 1) <= 'z') || ('A' <= text.charAt(start - 1) && text.charAt(start - 1) <= 'Z'))) {
                continue;
            }
            try {
                // When the match ends the text, end equals text.length() and charAt throws. The
                // catch then lets the number through.
                int end = start + phone.length();
                if (('a' <= text.charAt(end) && text.charAt(end) <= 'z') || ('A' <= text.charAt(end) && text.charAt(end) <= 'Z')) {
                    continue;
                }

                // A trailing percent sign marks a figure such as "20%" rather than a phone number.
                if ('%' == text.charAt(end)) {
                    continue;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            phone.trim().replace(".", "").replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
            String normalized = normalizePhone(phone);
            // An E.164 result of 12 characters is a plus sign followed by 11 digits. For example,
            // "(212) 555-0123" parsed with region US gives "+12125550123". Under US,
            // PreferenceHelper.isValidUsPhone must also accept the number.
            if (normalized != null && normalized.length() == 12 && (!"US".equalsIgnoreCase(countryCode) || PreferenceHelper.isValidUsPhone(normalized))) {
                Log.e("extractorphone", "before: " + phone + ", good phone found:  " + normalized + " : " + sourceURL);
                if (normalized != null) {
                    // contains and add run as one step under the lock, so two workers that find
                    // the same number count it only once.
                    synchronized(queueLock) {
                        if (!foundPhones.contains(normalized)) {
                            phoneCount++;
                            // The source URL is quoted as a CSV field with inner quotes doubled.
                            // For example, ex.com/a"b is written as "ex.com/a""b".
                            out += normalized + ",\"" + sourceURL.replaceAll("\"", "\"\"") + "\"\n";
                            foundPhones.add(normalized);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Takes the value after each href/HREF, from the opening quote to the next space or quote, and
     * deletes the consumed prefix. This destroys buf, so it must run after extractPhones. It is
     * only called while cacheFull is false, because the visited list is emptied once the queue
     * fills.
     */
    private void collectLinks(String sourceURL, StringBuffer buf) {
        // Records whether any URL was queued, so the queue snapshot below is only written when the
        // queue grew.
        boolean added = false;
        int i = 0;
        while (true) {
            // Caps each page at 999 link extractions.
            if (++i == 1000) {
                break;
            }
            if (i % 100 == 0) {
                System.gc();
            }
            final int len = buf.length();
            // Looks for the earlier of the lowercase and uppercase attribute names. A missing one
            // becomes Integer.MAX_VALUE, so Math.min picks the one that exists; MAX_VALUE after
            // the min means neither was found.
            int first = buf.indexOf("href");
            int second = buf.indexOf("HREF");
            if (first < 0) {
                first = Integer.MAX_VALUE;
            }
            if (second < 0) {
                second = Integer.MAX_VALUE;
            }

            first = Math.min(first, second);
            if (first < 0 || first == Integer.MAX_VALUE) {
                break;
            }

            int l = first;
            int r = -1;
            int st = first;
            // Moves to the first quote after the attribute name and starts the value just after
            // it. Without a quote, st stays at the attribute name itself. For example, in <a
            // href="/contact"> the quote is at index 8, so st is 9.
            while (l < len) {
                if (buf.charAt(l) == '\'' || buf.charAt(l) == '"') {
                    st = l + 1;
                    break;
                } else {
                    ++l;
                }
            }

            // find the end of the link; -1 when it runs to the end of the buffer
            r = st;
            while (true) {
                if (r >= len) {
                    r = -1;
                    break;
                }
                if (buf.charAt(r) == ' ' || buf.charAt(r) == '"' || buf.charAt(r) == '\'') {
                    break;
                } else {
                    ++r;
                }
            }

            // A value that runs to the end of the buffer ends extraction for this page, and the
            // method returns without the snapshot step below.
            if (r == -1) {
                return;
            }

            // Continuing the example, r stops at the closing quote at index 17, so "/contact" is
            // resolved against the page URL.
            String url = resolveUrl(sourceURL, buf.substring(st, r));

            if (url != null && !sourceURL.equalsIgnoreCase(url)) {
                // Both checks scan their lists linearly, so the cost per link grows with the queue
                // and visited sizes.
                if(!visitedUrls.get("common").contains(url) && urlQueues.get("common").indexOf(url) < 0) {
                    if (!PreferenceHelper.isBlacklisted(blacklistedHosts, url)) {
                        synchronized (queueLock) {
                            added = true;
                            urlQueues.get("common").add(url);
                        }
                    }
                }
            }
            // Deletes everything up to the end of this value, so the next search finds the
            // following attribute.
            buf.delete(0, r);
        }

        // The full queue is written, one URL per line, on about one page in four. doInBackground
        // reads this back when it resumes.
        if (added && Math.random() < 0.25) {
            synchronized(queueLock) {
                StringBuffer sb = new StringBuffer("");
                for(String s: urlQueues.get("common").toArray(new String[0])) {
                    sb.append(s);
                    sb.append("\n");
                }
                PreferenceHelper.putString(context, "URL_CACHE", "URL_CACHE", sb.toString());
            }
        }
    }

    /**
     * Reads the stream in 8 KB chunks. It returns null as soon as the total would pass limit and
     * never keeps more than limit bytes. With a limit of 2,000,000, a 2,000,001-byte body gives
     * null. The bytes are decoded with the platform default charset.
     */
    private static String readLimited(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            if (out.size() + n > limit) {
                return null;
            }
            out.write(chunk, 0, n);
        }
        return new String(out.toByteArray(), Charset.defaultCharset());
    }

    /**
     * Returns the number in E.164 form, or null when it is shorter than 4 characters or
     * libphonenumber cannot parse it with countryCode as the default region.
     */
    private static String normalizePhone(String phone) {
        if (phone.length() < 4) {
            return null;
        }
        try {
            Phonenumber.PhoneNumber ph = PhoneNumberUtil.getInstance().parse(phone, countryCode);
            return PhoneNumberUtil.getInstance().format(ph, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception exc1) {
            exc1.printStackTrace();
            return null;
        }
    }

    /**
     * Turns an href value into an absolute http or https URL, or returns null for empty values,
     * file downloads and assets judged by extension, other schemes and malformed input.
     */
    private String resolveUrl(String parentURL, String url) {
        if (url.length() == 0) return null;
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".png") || lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".gif") || lowerUrl.endsWith(".dtd") || lowerUrl.endsWith(".xsd") || lowerUrl.endsWith(".css") || lowerUrl.endsWith(".css") || lowerUrl.endsWith(".js") || lowerUrl.endsWith(".msi") || lowerUrl.endsWith(".pdf") || lowerUrl.endsWith(".exe") || lowerUrl.endsWith(".zip") || lowerUrl.endsWith(".rar") || lowerUrl.endsWith(".tar") || lowerUrl.endsWith(".tar.gz") || lowerUrl.endsWith(".jar") || lowerUrl.endsWith(".war") || lowerUrl.endsWith(".ear") || lowerUrl.endsWith(".doc") || lowerUrl.endsWith(".docx") || lowerUrl.endsWith(".xls") || lowerUrl.endsWith(".xlsx") || lowerUrl.endsWith(".iso") || lowerUrl.endsWith(".mpg") || lowerUrl.endsWith(".mkv") || lowerUrl.endsWith(".swf") || lowerUrl.endsWith(".ppt") || lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".avi") || lowerUrl.endsWith(".bmp") || lowerUrl.endsWith(".flv")) return null; //skip non-page resources
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://") || lowerUrl.startsWith("www.")) {
            return lowerUrl.startsWith("www.") ? "http://" + url : url;
        }
        // Other links resolve against the page's own URL, without their fragment. Links of other
        // schemes, such as mailto, are skipped.
        try {
            URL resolved = new URL(new URL(parentURL), url);
            return resolved.getProtocol().startsWith("http") ? resolved.toString().split("#")[0] : null;
        } catch (MalformedURLException exc) {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. The partial wake lock and the Wi-Fi lock
        // acquired here stay held until onPostExecute releases them.
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wakeLock.acquire();
        pauseSeconds = PreferenceHelper.getInt(this.context, "PAUSE_URLS", "PAUSE_URLS", 0);
        countryCode = PreferenceHelper.getString(this.context, "COUNTRY_SCAN", "COUNTRY_SCAN", PreferenceHelper.getDefaultCountry(this.context));
        // The host blacklist is stored as one string with one entry per line; blank lines between
        // entries are collapsed by the regex.
        blacklistedHosts = PreferenceHelper.getString(
                this.context,
                "BLACK_MX_SERVER", "BLACK_MX_SERVER", PreferenceHelper.defaultBlacklistedHosts).split("[\\r\\n]+");

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TAG");
        wifiLock.acquire();

        // The maps are only created when absent, so queues handed over before execution are kept.
        if (urlQueues == null) {
            urlQueues = new ConcurrentHashMap<>();
            urlQueues.put("common", Collections.synchronizedList(new ArrayList<String>(maxQueueSize + 100)));
        }
        if (visitedUrls == null) {
            visitedUrls = new ConcurrentHashMap<>();
            visitedUrls.put("common", Collections.synchronizedList(new ArrayList<String>(maxQueueSize + 100)));
        }
        if (foundPhones == null) {
            foundPhones = new HashSet<String>();
        }

        running = true;
        // A no-argument Handler binds to the looper of the calling thread. Because it is created
        // here on the UI thread, runnables posted by workers run on the main thread and may touch
        // views.
        handler = new Handler();
    }

    @Override
    protected Void doInBackground(String ... args) {
        // A DNS cache TTL of zero makes each host lookup go to the resolver again.
        Security.setProperty("networkaddress.cache.ttl" , "0");

        // Resume path: when the last run left IS_RUNNUNG set and a non-empty URL_CACHE, that queue
        // is reloaded instead of seeding from args[0]. IS_PUSHING false means the last run was
        // already draining, so cacheFull is restored as true.
        if (PreferenceHelper.getBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false) &&
                PreferenceHelper.getString(context, "URL_CACHE", "URL_CACHE", "").length() > 0) {
            for(String s: PreferenceHelper.getString(context, "URL_CACHE", "URL_CACHE", "").split("\n")) {
                if (s != null && s.length() > 0) {
                    urlQueues.get("common").add(s);
                }
            }
            if (PreferenceHelper.getBoolean(context, "IS_PUSHING", "IS_PUSHING", true)) {
                cacheFull = false;
            } else {
                cacheFull = true;
            }
            // The running total is restored from TOTAL_EMAILS, the key the UI runnable writes it
            // to.
            phoneCount = PreferenceHelper.getInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        } else {
            urlQueues.get("common").add(args[0]);
            String s = args[0];
            if (s.toLowerCase().startsWith("https://")) {
                s = s.substring(8);
            }
            if (s.toLowerCase().startsWith("http://")) {
                s = s.substring(7);
            }
            if (s.toLowerCase().startsWith("www.")) {
                s = s.substring(4);
            }
            urlQueues.get("common").add("https://www." + s);
            urlQueues.get("common").add("http://" + s);
            urlQueues.get("common").add("https://" + s);
            urlQueues.get("common").add("http://www." + s);
            PreferenceHelper.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        }

        running =true;
        PreferenceHelper.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);
        PreferenceHelper.putBoolean(context, "IS_PUSHING", "IS_PUSHING", true);

        ScanThread[] threads = new ScanThread[threadCount];
        for (int i = 0; i < threadCount; ++i) {
            threads[i] = new ScanThread();
            threads[i].start();
        }

        // Gives the workers up to 50 seconds to start before supervision begins. The wait is cut
        // short once stopped is set.
        for (int i = 0; i < 10; ++i) {
            try {
                if (!stopped) {
                    Thread.sleep(5000);
                }
            } catch (Throwable exc) {
                exc.printStackTrace();
                break;
            }
        }

        int sleepTime = 10000;
        boolean crashed = false;

        // Supervisor loop: records a progress sample, sleeps, checks the workers and connectivity,
        // and exits once every worker has ended or stopped is set.
        while (true) {
            boolean dead = true;

            // Trims the history to 60 entries before adding one, so at most 61 samples, roughly
            // ten minutes at 10-second rounds, are kept.
            if (stepHistory.size() > 60) {
                for (int k = 0; k < stepHistory.size() - 60; ++k) {
                    stepHistory.remove(0);
                }
            }
            stepHistory.add(Pair.create(stepCounter.get(), System.currentTimeMillis()));
            Log.e("count steps", "" + stepCounter.get());
            try {
                // Once stopped is set or the queue falls below 20 URLs, rounds shorten to 1
                // second. sleepTime is never raised again afterwards.
                if (stopped || (urlQueues.get("common") != null && urlQueues.get("common").size() < 20)) {
                    sleepTime = 1000;
                }
                Log.e("+====sleep", "" + sleepTime);
                Thread.sleep(sleepTime);
            } catch (Throwable exc1) {
                exc1.printStackTrace();
            }
            for (int i = 0; i < threadCount; ++i) {
                if (threads[i].isAlive()) {
                    dead = false;
                }
            }

            // restart all workers when the step counter has not moved for over a minute
            if (!dead && stepHistory.size() > 5) {
                // Finds the newest sample older than 64 seconds. If the counter still equals that
                // sample, no worker has taken a step since. For example, 500 at t=0 and still 500
                // at t=70 s triggers a restart.
                int i = stepHistory.size() - 1;
                Pair<Integer, Long> detectedDeadlock = null;
                for (; i >= 0; --i) {
                    if (System.currentTimeMillis() - stepHistory.get(i).second > 64000) {
                        detectedDeadlock = stepHistory.get(i);
                        break;
                    }
                }
                if (detectedDeadlock != null && detectedDeadlock.first == stepCounter.get()) {

                    // The interrupt wakes workers blocked in sleep. Whether it ends a blocking
                    // read depends on the connection.
                    for (i = 0; i < threadCount; ++i) {
                        try {
                            threads[i].interrupt();
                        } catch (Throwable nexc) {
                            nexc.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }

                    for (i = 0; i < threadCount; ++i) {
                        try {
                            // Thread.stop is unsupported on Android, so the old worker is told to
                            // end at the top of its loop. The slot is nulled either way.
                            threads[i].halted = true;
                            threads[i] = null;
                        } catch (Throwable nexc) {
                            threads[i] = null;
                            nexc.printStackTrace();
                        }
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            logView.setText("Unexpected issue, restarting all scanning processes...\n" + logView.getText().toString());
                        }
                    });

                    // Fresh workers share the same queue, visited list and found set, so the crawl
                    // continues where it was. The history is cleared so the new workers get a full
                    // window before they can be judged stalled.
                    threads = new ScanThread[threadCount];
                    for (i = 0; i < threadCount; ++i) {
                        threads[i] = new ScanThread();
                        threads[i].start();
                    }
                    stepHistory.clear();
                    try {
                        Thread.sleep(5000);
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                }
            }

            // Connectivity is checked up to three times, with 1.5 and 2.5 second waits after the
            // heartbeat broadcasts. Only a third failure stops the crawl.
            if (!PreferenceHelper.isOnline(context)) {
                try {
                    Security.setProperty("networkaddress.cache.ttl" , "0");
                    context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                    context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                    Thread.sleep(1500);
                } catch (Throwable nexc) {
                    nexc.printStackTrace();
                }

                if (!PreferenceHelper.isOnline(context)) {

                    try {
                        Security.setProperty("networkaddress.cache.ttl" , "0");
                        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                        Thread.sleep(2500);
                    } catch (Throwable nexc2) {
                        nexc2.printStackTrace();
                    }

                    if (!PreferenceHelper.isOnline(context)) {
                        handler.post(new Runnable() {
                            public void run() {
                                logView.setText("*LOST internet connection*\nClick 'Start' to resume, but please check internet connection first and add app to battery whitelist to make it run smoothly!\n" + logView.getText().toString());
                            }
                        });
                        Log.e("nowifi", "stop!");

                        stopped = true;

                        // crashed keeps IS_RUNNUNG and the saved URL cache, so pressing Start
                        // again resumes this crawl.
                        crashed = true;
                    }
                }
            }

            if (dead || stopped) {
                break;
            }
        }

        // A normal end clears the resume state, so the next start seeds from the typed URL.
        if (!crashed && !resuming) {
            PreferenceHelper.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false);
            PreferenceHelper.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
            PreferenceHelper.putString(context, "URL_CACHE", "URL_CACHE", "");
        }

        running = false;
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The shared structures are nulled here, which is why the posted UI runnable recreates
        // urlQueues when it finds it null.
        urlQueues = null;
        visitedUrls = null;
        running = false;
        foundPhones = null;
        try {
            if (countryInput != null) {
                countryInput.setEnabled(true);
            }
            if (urlInput != null) {
                urlInput.setEnabled(true);
            }
            if (startButton != null) {
                startButton.setText("Start");
            }
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        Toast.makeText(context, "Stopped!", Toast.LENGTH_LONG).show();
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return running;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUrlInput(EditText urlInput) {
        this.urlInput = urlInput;
    }

    public void setCountryInput(EditText countryInput) {
        this.countryInput = countryInput;
    }

    /**
     * Workers check stopped at the top of each loop pass, and the supervisor leaves its loop after
     * its current round.
     */
    public void setStopped(boolean s) {
        this.running = false;
        this.stopped = s;
    }
    public void setStoppedResuming(boolean s) {
        this.running = false;
        this.stopped = s;
        this.resuming = true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public void setMainActivity(Main mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setStartButton(Button startButton) {
        this.startButton = startButton;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setVerboseLog(boolean verboseLog) {
        this.verboseLog = verboseLog;
    }

    public void setTotalView(TextView totalView) {
        this.totalView = totalView;
    }

    public void setLogView(TextView logView) {
        this.logView = logView;
    }

    public void setQueueView(TextView queueView) {
        this.queueView = queueView;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * A crawl worker. It repeatedly takes the head of the shared queue, fetches it and processes
     * it until stopped, halted, or the queue stays empty for too long.
     */
    private class ScanThread extends Thread {
        String currentUrl;
        /**
         * Set by the supervisor on a stalled worker. It is volatile so the worker sees it at the
         * top of its next pass.
         */
        volatile boolean halted = false;

        public ScanThread () {

        }

        public void run() {
            super.run();
            int counter = 0;
            int i = 0;

            while(true) {
                if (stopped || halted) {
                    break;
                }
                // While paused, the worker sleeps in 1-second steps. An interrupted sleep falls
                // through into a normal pass.
                if (paused) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                }

                // The saved cache is cleared while the queue is empty. The retry count does not
                // reset when URLs reappear. After the wait, remove(0) on a still-empty queue
                // throws, and the catch below turns that into a 2-second pause.
                if (urlQueues.get("common").isEmpty()) {
                    PreferenceHelper.putString(context, "URL_CACHE", "URL_CACHE", "");
                    // With MAX_RETRIES at 2, a worker quits after 22 empty checks while links are
                    // still being collected, and after 2 checks once draining.
                    if (counter >= (MAX_RETRIES + (cacheFull ? 0 : 20))) break;

                    try {
                        Thread.sleep(1000);
                        ++counter;
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                }

                if (Math.random() < 0.4) {
                    handler.post(() -> {
                        try {
                            mainActivity.updateStatus();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    });
                }

                // Counted before the fetch, so every pass, failed ones included, shows the
                // supervisor that the worker is alive.
                stepCounter.incrementAndGet();
                ++i;
                if (i % 200 == 0) {
                    System.gc();
                }
                HttpURLConnection conn = null;
                try {
                    // remove(0) on the synchronized list is atomic, so no two workers take the
                    // same URL.
                    currentUrl = urlQueues.get("common").remove(0);

                    if (!cacheFull) {
                        visitedUrls.get("common").add(currentUrl);
                    } else {
                        // While draining, IS_PUSHING false is stored, so a resumed run also starts
                        // with cacheFull true.
                        PreferenceHelper.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
                    }

                    conn = (HttpURLConnection) new URL(currentUrl).openConnection();
                    conn.setDoInput(true);
                    // Connect and read each wait up to 60 seconds, within the 64-second window the
                    // supervisor uses to detect a stall.
                    conn.setReadTimeout(60000);
                    conn.setConnectTimeout(60000);

                    conn.connect();

                    PreferenceHelper.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);
                    // Only responses with code 200 are read. getContentLength is -1 when the
                    // length is unknown, which passes this check and leaves the cap to
                    // readLimited.
                    if (200 == conn.getResponseCode()) {
                        String body = conn.getContentLength() <= MAX_CONTENT_LENGTH
                                ? readLimited(conn.getInputStream(), MAX_CONTENT_LENGTH) : null;
                        if (body != null) {
                            StringBuffer buf = new StringBuffer(body);
                            // Numbers are matched in the visible body text, while buf keeps the
                            // raw HTML for the cross-check in extractPhones and for link
                            // extraction.
                            String pageText = Jsoup.parse(buf.toString()).body().text();
                            String processed = "";
                            try {
                                processed = extractPhones(pageText, buf, currentUrl);
                            } catch (Throwable nexc) {
                                nexc.printStackTrace();
                            }

                            try {
                                if (!cacheFull) {
                                    // Must come after extractPhones, because collectLinks deletes
                                    // from buf as it works.
                                    collectLinks(currentUrl, buf);
                                    // Once the queue exceeds maxQueueSize, link discovery stops
                                    // and the visited list is emptied. From then on the crawl only
                                    // drains the queue.
                                    if (urlQueues.get("common").size() > maxQueueSize) {
                                        cacheFull = true;
                                        visitedUrls.get("common").clear();
                                        System.gc();
                                    }
                                }
                                // While draining, collectLinks no longer saves the queue, so this
                                // snapshot keeps the resumable cache current on about one page in
                                // four.
                                if (cacheFull && Math.random() < 0.25) {
                                    synchronized (queueLock) {
                                        StringBuffer sb = new StringBuffer("");
                                        for (String s : urlQueues.get("common").toArray(new String[0])) {
                                            sb.append(s);
                                            sb.append("\n");
                                        }
                                        PreferenceHelper.putString(context, "URL_CACHE", "URL_CACHE", sb.toString());
                                    }
                                }
                            } catch (Throwable nexc) {
                                nexc.printStackTrace();
                            }

                            final String outFinal = processed;
                            // UI updates are posted for every page in verbose mode, always when
                            // numbers were found, and otherwise about half the time.
                            if (verboseLog || outFinal.length() > 1 || Math.random() < 0.5) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        if (urlQueues == null) {
                                            urlQueues = new ConcurrentHashMap<>();
                                            urlQueues.put("common", Collections.synchronizedList(new ArrayList<String>(maxQueueSize + 100)));
                                        }

                                        queueView.setText("Queue: " + urlQueues.get("common").size());

                                        // On about one post in four, a log longer than 5000
                                        // characters is cut to its first 3000. New text is
                                        // prepended, so the newest lines are kept.
                                        if (new Random().nextInt(4) == 1) {
                                            if (logView.getText().toString().length() > 5000) {
                                                logView.setText(logView.getText().toString().substring(0, 3000));
                                            }
                                        }
                                        if (verboseLog) {
                                            logView.setText(outFinal + "*" + currentUrl + "*\n" + logView.getText().toString());
                                        } else {
                                            logView.setText(outFinal + logView.getText().toString());
                                        }

                                        totalView.setText("" + phoneCount);
                                        PreferenceHelper.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", phoneCount);

                                        // A batch longer than 4 characters holds at least one CSV
                                        // line, and it is appended to the output through
                                        // Main.saveResults.
                                        if (outFinal.length() > 4) {
                                            synchronized (outputLock) {
                                                try {
                                                    Main.saveResults(context, outputPath, outFinal);
                                                } catch (Throwable exc) {
                                                    exc.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            try {
                                // Optional throttle between pages, read from PAUSE_URLS in
                                // onPreExecute. It only applies after a page was read.
                                if (pauseSeconds > 0) {
                                    Thread.sleep(pauseSeconds * 1000);
                                }
                            } catch (Throwable exc) {
                                exc.printStackTrace();
                            }
                        }
                    }

                } catch (Throwable exc) {
                    // Any failure, such as a malformed URL, a timeout or an empty queue, costs a
                    // 2-second pause before the next pass. The URL is not re-queued.
                    try {
                        Thread.sleep(2000);
                    } catch (Throwable nexc) {
                        nexc.printStackTrace();
                    }
                    exc.printStackTrace();
                } finally {
                    // Runs for every pass, so each connection is released even when reading or
                    // parsing fails.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
