/*
 * Checks PlaylistDataLoader against temp files and unreachable addresses. Each test builds an
 * AudioItem, starts a loader and runs the main looper until the listener reports either the entry
 * list or an error code with its message. The load helper turns both outcomes into one string, so
 * the assertions compare plain text. Files come from the TemporaryFolder rule, which gives each
 * test a fresh folder.
 */
package com.dalravik.djlovestoryviraltiktok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The loader's rules: M3U and PLS entries, the item's own location, and the error codes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDataLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Loads the item and gives what the listener heard on the main thread. */
    private String load(String location, String type, boolean cancel) throws Exception {
        // A one-slot array lets the anonymous listener write the result that the polling loop
        // reads; it stays null until a callback fires.
        final String[] heard = new String[1];
        PlaylistDataLoader loader = new PlaylistDataLoader(new AudioItem("Track 1", "", location, type),
                new PlaylistDataLoader.LoadListener() {
                    @Override
                    public void onLoaded(PlaylistData data) {
                        // List.toString gives "[a, b]", the form the assertions expect.
                        heard[0] = data.locations.toString();
                    }

                    @Override
                    public void onError(String message, int code) {
                        // Errors read "code message", e.g. "-1 Unable to read /tmp/x.m3u"; the
                        // cancel test splits on the first space to get the code back.
                        heard[0] = code + " " + message;
                    }
                });
        loader.start();
        // Cancel comes right after start, before the looper has run, so the callback heard is the
        // cancel error rather than a loaded item.
        if (cancel)
            loader.cancel();
        // Waits at most 5 s; if nothing was heard by then, null is returned and the assertion
        // fails on it.
        long end = System.currentTimeMillis() + 5000;
        while (heard[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Listener calls are posted to the main looper, which Robolectric runs only when it is
            // idled here; without this the loop would never see a result.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard[0];
    }

    /**
     * Writes the text as UTF-8 to a new temp file and gives its plain path, which then serves as
     * the item's location.
     */
    private String file(String text) throws Exception {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    @Test
    public void playlistFilesGiveTheirEntriesOtherItemsTheirOwnLocation() throws Exception {
        // The input has a byte order mark, CRLF line ends, a blank line and spaces around an
        // entry; the expected two entries show that the header, the EXTINF line and the blank are
        // dropped and the entry is trimmed.
        String m3u = file("\uFEFF#EXTM3U\r\n#EXTINF:10,Track 1\r\nhttps://example.com/1.mp3\r\n\r\n  https://example.com/2.mp3  \n");
        assertEquals("[https://example.com/1.mp3, https://example.com/2.mp3]", load(m3u, "audio/x-mpegurl", false));
        // The same file given as a file: URI, under the other M3U type, gives the same entries.
        assertEquals("[https://example.com/1.mp3, https://example.com/2.mp3]",
                load(new File(m3u).toURI().toString(), "application/vnd.apple.mpegurl", false));

        // Key case and spaces around "=" are ignored, since "file2 = ..." counts; the Title,
        // Length, NumberOfEntries and Version lines give no entry.
        String pls = file("[playlist]\nNumberOfEntries=2\nFile1=https://example.com/1.mp3\nTitle1=Track 1\n"
                + "Length1=-1\nfile2 = https://example.com/2.mp3\nVersion=2\n");
        assertEquals("[https://example.com/1.mp3, https://example.com/2.mp3]", load(pls, "audio/x-scpls", false));

        // audio/mpeg is not a playlist type, so the list holds only the item's own location, even
        // though the file is an M3U.
        assertEquals("[" + m3u + "]", load(m3u, "audio/mpeg", false));
    }

    @Test
    public void errorsAreMinusOneUnreadableMinusThreeEmptyMinusTwoCancelled() throws Exception {
        String missing = new File(folder.getRoot(), "missing.m3u").getPath();
        // A file that does not exist gives -1, with its path in the message.
        assertEquals("-1 Unable to read " + missing, load(missing, "audio/x-mpegurl", false));
        // Nothing listens on port 1 of the loopback address, so the connection fails and gives the
        // same -1 as a missing file.
        assertEquals("-1 Unable to read http://127.0.0.1:1/list.pls", load("http://127.0.0.1:1/list.pls", "audio/x-scpls", false));

        // A comment-only M3U and a PLS with no File lines are both read without error but hold no
        // entry.
        List<String> empties = Arrays.asList(file("#EXTM3U\n# nothing\n\n"), file("[playlist]\nNumberOfEntries=0\n"));
        assertEquals("-3 No entry in " + empties.get(0), load(empties.get(0), "audio/x-mpegurl", false));
        assertEquals("-3 No entry in " + empties.get(1), load(empties.get(1), "audio/x-scpls", false));

        // Only the code is compared, since the cancel message is not fixed by this test.
        assertEquals(-2, Integer.parseInt(load("https://example.com/1.mp3", "audio/mpeg", true).split(" ")[0]));
    }
}
