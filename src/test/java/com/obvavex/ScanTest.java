/*
 * Runs full scans on Robolectric against a local TestSite and checks the CSV lines, the paths
 * requested and the screen. Each test builds a fresh Main. scan() presses Start, pumps the main
 * looper until the button reads Start again, expects the "Stopped!" toast and returns phones.csv.
 * tearDown stops the server that each test creates.
 */
package com.obvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private TestSite site;
    private Main main;

    @After
    public void tearDown() {
        if (site != null) {
            site.stop();
        }
    }

    private List<String> scan(String country) throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        TestSite.start(main, site.url("/"), country);
        // Four minutes bound the wait, and the message tells a hung scan apart from a wrong
        // result.
        assertTrue("scan did not end", TestSite.idleUntil(() -> TestSite.isIdle(main), 240));
        assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
        File csv = new File(main.getExternalFilesDir(null), "phones.csv");
        // A scan that finds nothing may leave no file, and that reads as an empty list rather than
        // an error.
        return csv.exists() ? Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    @Test
    public void scanCollectsNumbersOfLinkedPagesIntoCsv() throws Exception {
        // The root page links with a scheme-relative URL, and two.html links with a relative one,
        // the same one with a fragment and a mailto link. The crawl has to resolve both forms,
        // fetch three.html once and skip the mail scheme.
        site = new TestSite(
                "/", "<html><body><p>Call (212) 736-5000 now.</p><a href=\"//127.0.0.1:{port}/dir/two.html\">more</a></body></html>",
                "/dir/two.html", "<html><body><p>Office: 415.281.9000</p><a href=\"three.html\">fax</a>"
                        + " <a href=\"three.html#fax\">fax</a> <a href=\"mailto:desk@example.org\">mail</a></body></html>",
                "/dir/three.html", "<html><body><p>Fax +1 646 555 0142</p></body></html>");
        List<String> lines = scan("US");
        // Each line is the E.164 number, a comma and the quoted page URL, in crawl order. For
        // example, (212) 736-5000 on / becomes +12127365000.
        assertEquals(List.of("+12127365000,\"" + site.url("/") + "\"", "+14152819000,\"" + site.url("/dir/two.html") + "\"",
                "+16465550142,\"" + site.url("/dir/three.html") + "\""), lines);
        assertEquals(1, Collections.frequency(site.requests, "/dir/three.html"));
        assertFalse(site.requests.toString().contains("mailto"));
        assertEquals("3", ((TextView) main.findViewById(R.id.total)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.log)).getText().toString().contains(lines.get(2)));
        assertTrue(main.findViewById(R.id.url).isEnabled());
    }

    @Test
    public void usScanSkipsGluedPercentRepeatedAndForeignNumbersAndNonPageOrBlacklistedLinks() throws Exception {
        // Only the first 212-736-5000 is kept. Its spaced and dotted repeats, the digits glued to
        // letters, the number before %, the Paris number and the pdf and localhost links must all
        // be passed over.
        site = new TestSite(
                "/", "<html><body><p>Call 212-736-5000, again (212) 736 5000.</p>"
                        + "<p>Ref AB2127365001, 2127365002% of calls, Paris +33 142 68 53 00.</p>"
                        + "<a href=\"/doc.pdf\">doc</a> <a href=\"http://localhost:{port}/black.html\">black</a>"
                        + " <a href=\"/two.html\">two</a></body></html>",
                "/two.html", "<html><body><p>Once more 212.736.5000</p></body></html>");
        // Entries are stored one per line. The blank line is ignored, and localhost blocks the
        // black.html link while the server is still reached as 127.0.0.1.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "BLACK_MX_SERVER", "BLACK_MX_SERVER", "example.org\n\nlocalhost");
        assertEquals(List.of("+12127365000,\"" + site.url("/") + "\""), scan("US"));
        assertTrue(site.requests.contains("/two.html"));
        assertFalse(site.requests.contains("/doc.pdf"));
        assertFalse(site.requests.contains("/black.html"));
    }

    @Test
    public void scanTakesNumbersInTheFormatOfTheCountryField() throws Exception {
        site = new TestSite("/", "<html><body><p>T\u00e9l. 01 42 68 53 00 ou New York 212-736-5000</p></body></html>");
        // With country fr, the national 01 42 68 53 00 becomes +33142685300 and the US number is
        // dropped.
        assertEquals(List.of("+33142685300,\"" + site.url("/") + "\""), scan("fr"));
    }

    @Test
    public void emptyUrlStartsNothing() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // A blank URL trims to empty, so only the toast appears and the inputs stay enabled.
        TestSite.start(main, " ", "US");
        assertEquals("Enter a start URL", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSite.isIdle(main) && main.findViewById(R.id.url).isEnabled());
    }
}
