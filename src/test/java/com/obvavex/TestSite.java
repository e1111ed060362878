package com.obvavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Pages served on 127.0.0.1 for the tests, with the paths that were requested, and the user's
 * part on Main's screen. "{port}" in a page stands for the server's port. Any other path /pN is
 * an endless chain: a page with one number that links to /pN+1, served after 100 ms.
 */
class TestSite {
    /**
     * Filled on the server's handler thread and read by the tests, hence synchronized.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> pages = new HashMap<>();
    private final HttpServer server;

    TestSite(String... pathsAndPages) throws IOException {
        // Port 0 takes a free port; pages are filled after create, once port() can replace
        // "{port}".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come as path, page pairs; an odd count fails on the last i + 1.
        for (int i = 0; i < pathsAndPages.length; i += 2) {
            pages.put(pathsAndPages[i], pathsAndPages[i + 1].replace("{port}", "" + port()));
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String page = pages.get(path);
            if (page == null && path.matches("/p\\d+")) {
                int n = Integer.parseInt(path.substring(2));
                // n % 10000 keeps four digits: /p1 shows 212-736-0001 and /p1000 shows
                // 212-736-1000 and links to /p1001.
                page = String.format("<html><body><p>Desk 212-736-%04d</p><a href=\"/p%d\">next</a></body></html>", n % 10000, n + 1);
                try {
                    // The delay holds a chain to about ten pages a second, so tests can act in
                    // mid-scan.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the page is still served.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            // The length counts bytes, not chars, so a page with é is framed right.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    void stop() {
        server.stop(0);
    }

    /** Types the URL and the country into Main's fields and presses Start. */
    static void start(Main main, String url, String country) {
        ((EditText) main.findViewById(R.id.url)).setText(url);
        if (country != null) {
            ((EditText) main.findViewById(R.id.country)).setText(country);
        }
        main.findViewById(R.id.start).performClick();
    }

    static boolean isIdle(Main main) {
        // The button reads Start only while no scan runs; Main sets it to Stop on a start.
        return "Start".contentEquals(((Button) main.findViewById(R.id.start)).getText());
    }

    /** Runs the main looper until the condition holds or the seconds have passed. */
    static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Under Robolectric, work posted to the main looper, such as the task's results, runs
            // only when the looper is idled; without this the button never reads Start again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
