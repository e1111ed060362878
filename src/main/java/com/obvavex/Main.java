/*
 * Runs the scan screen: Start either stops a live PhoneScanTask or, given a non-blank URL, saves
 * the country, hands the task the views and the CSV path, locks the inputs and executes the task
 * with the URL. The one task field backs Start, Pause, onDestroy and updateStatus. A task counts
 * as live until AsyncTask reports FINISHED, so while it runs the Start button acts as Stop. The
 * country field opens with the saved preference, or with the device locale's country when none is
 * saved.
 */
package com.obvavex;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The app's screen: a start URL and a country code in, a PhoneScanTask run, its numbers in the
 * log and in phones.csv of the external files folder.
 */
public class Main extends Activity {
    private EditText urlInput;
    private EditText countryInput;
    private Button startButton;
    private Button pauseButton;
    private TextView queueView;
    private TextView totalView;
    private TextView statusView;
    private TextView logView;
    private PhoneScanTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        urlInput = findViewById(R.id.url);
        countryInput = findViewById(R.id.country);
        startButton = findViewById(R.id.start);
        pauseButton = findViewById(R.id.pause);
        queueView = findViewById(R.id.queue);
        totalView = findViewById(R.id.total);
        statusView = findViewById(R.id.status);
        logView = findViewById(R.id.log);
        // The locale fallback applies only when no earlier Start saved a country; on an en_US
        // device the field then shows US.
        countryInput.setText(PreferenceHelper.getString(this, "COUNTRY_SCAN", "COUNTRY_SCAN", PreferenceHelper.getDefaultCountry(this)));
        startButton.setOnClickListener(v -> start());
        pauseButton.setOnClickListener(v -> pause());
    }

    /** Closing the screen mid-scan keeps the saved queue, so the next Start resumes it. */
    @Override
    protected void onDestroy() {
        if (isScanning()) {
            task.setStoppedResuming(true);
        }
        super.onDestroy();
    }

    private boolean isScanning() {
        // A pending or running task counts as live. Once it has finished, Start builds a new task,
        // since an AsyncTask can be executed only once.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void pause() {
        if (isScanning()) {
            // Flips the task's pause flag and labels the button with the action that undoes it.
            task.setPaused(!task.isPaused());
            pauseButton.setText(task.isPaused() ? "Continue" : "Pause");
        }
    }

    private void start() {
        if (isScanning()) {
            // While a run is live, this press only sets the flag and returns, leaving the task to
            // end itself.
            task.setStopped(true);
            return;
        }
        String url = urlInput.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "Enter a start URL", Toast.LENGTH_LONG).show();
            return;
        }
        // The saved value is upper-cased, so typing fr stores FR, and the next launch shows FR;
        // the field itself is not changed.
        PreferenceHelper.putString(this, "COUNTRY_SCAN", "COUNTRY_SCAN", countryInput.getText().toString().trim().toUpperCase(Locale.ROOT));
        task = new PhoneScanTask();
        task.setContext(this);
        task.setMainActivity(this);
        task.setUrlInput(urlInput);
        task.setCountryInput(countryInput);
        task.setStartButton(startButton);
        task.setQueueView(queueView);
        task.setTotalView(totalView);
        task.setLogView(logView);
        // MainRun and the tests read the CSV back from this app-specific external files folder.
        task.setOutputPath(new File(getExternalFilesDir(null), "phones.csv").getPath());
        urlInput.setEnabled(false);
        countryInput.setEnabled(false);
        startButton.setText("Stop");
        pauseButton.setText("Pause");
        // The URL is the single execute argument; the country reaches the task only through the
        // preference and the field it was given.
        task.execute(url);
    }

    /** Shows how many pages the running task has taken so far. */
    public void updateStatus() {
        if (task != null) {
            // Before the first Start the task is null and the status is left as it is.
            statusView.setText("Pages: " + task.stepCounter.get());
        }
    }

    /** Appends text to the file at path. */
    public static void saveResults(Context context, String path, String text) throws IOException {
        // Passing true opens the file in append mode and creates it when missing;
        // try-with-resources closes the writer even when write throws.
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(text);
        }
    }
}
