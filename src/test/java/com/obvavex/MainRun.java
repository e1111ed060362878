package com.obvavex;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app on Robolectric, its host here: opens Main, types the system properties url (and
 * country, when given) into its fields, presses Start, waits until the button reads Start again
 * and prints the screen and the CSV file. The name keeps it out of surefire's default run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainRun {
    @Test
    public void run() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Without -Durl the field is empty and Start only shows a toast, so the wait below ends at
        // once.
        TestSite.start(main, System.getProperty("url", ""), System.getProperty("country"));
        // A 24-hour bound: the run ends when the crawl stops on its own or the process is killed.
        TestSite.idleUntil(() -> TestSite.isIdle(main), 24 * 3600);
        System.out.println("== " + ((TextView) main.findViewById(R.id.status)).getText());
        System.out.println("== Total: " + ((TextView) main.findViewById(R.id.total)).getText());
        System.out.println("== Log:\n" + ((TextView) main.findViewById(R.id.log)).getText());
        // The file is appended to across runs, so it may hold lines from earlier ones.
        File csv = new File(main.getExternalFilesDir(null), "phones.csv");
        System.out.println("== " + csv);
        if (csv.exists()) {
            Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8).forEach(System.out::println);
        }
    }
}
