/*
 * Exercises the splash's categories and locations downloads against the stub server in three
 * cases: a first start using the bundled databases, a full download followed by ETag reuse, and a
 * failure followed by Retry. recordDownloads and recordProgress add extra observers on the
 * splash's request tag and progress tag. They capture each reply's HTTP status and the progress
 * text, in order. Both must be added after splash(), which drops nothing, and before
 * sendCategoriesRequest.
 */
package com.ebay.app.startup;

import android.view.View;
import android.widget.ProgressBar;

import com.ebay.app.R;
import com.ebay.app.SplashScreenActivity;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.networking.api.GetLocationsRequest;
import com.ebay.app.util.AppHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * S2: the categories and locations downloads of the start-up (ETag, 304, bundled databases,
 * progress, error dialog).
 */
public class StartupDownloadTest extends StartupTestCase {

    /** Records the HTTP status of each download the splash gets back, e.g. "categories 304". */
    private static List<String> recordDownloads() {
        // Filled from the callbacks, so entries appear in the order the replies reach the splash
        // tag.
        final List<String> replies = new ArrayList<>();
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(SPLASH_TAG, new NetworkCallback() {
            @Override
            public void onSuccess(CommonApiBase<?> message) {
                record(message);
            }

            @Override
            public void onError(CommonApiBase<?> message) {
                record(message);
            }

            private void record(CommonApiBase<?> message) {
                // Any other request type on the tag is named by its simple class name.
                String name = message instanceof GetCategoriesRequest ? "categories"
                        : message instanceof GetLocationsRequest ? "locations" : message.getClass().getSimpleName();
                // Success and error replies are both read for their status: a 304 is the server's
                // not-modified answer to the ETag sent, and a 200 carries the full data.
                replies.add(name + " " + ((ClassifiedsApi<?>) message).httpStatus);
            }
        });
        return replies;
    }

    /** Records the progress text the splash shows for each progress message it gets. */
    private static List<String> recordProgress(final SplashScreenActivity splash) {
        final List<String> texts = new ArrayList<>();
        // onError is left empty, so only progress messages that arrive as successes record text.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver("progress_" + SPLASH_TAG, new NetworkCallback() {
            @Override
            public void onSuccess(CommonApiBase<?> message) {
                texts.add(progressText(splash));
            }

            @Override
            public void onError(CommonApiBase<?> message) {
            }
        });
        return texts;
    }

    private static String cached(String key) {
        CacheDBWorker cache = new CacheDBWorker();
        try {
            // Reads the value kept under a key in the cache database, such as the stored ETag of
            // each data set; the worker is closed even when the read throws.
            return cache.getValue(key);
        } finally {
            cache.close();
        }
    }

    private static void assertDataPresent() {
        CategoryDBWorker categories = new CategoryDBWorker();
        LocationDBWorker locations = new LocationDBWorker();
        try {
            assertEquals("Bikes", categories.getCategoryName("11"));
            assertEquals("San Francisco", locations.getLocationName("101"));
            // One category, one location and that location's parent are enough to show that both
            // tables hold rows.
            assertEquals("100", locations.getParentId("101"));
        } finally {
            categories.close();
            locations.close();
        }
    }

    private static int unpackedSize(int rawId) throws Exception {
        int size = 0;
        // The raw resource is gzip-compressed; its unpacked byte count is the number the copying
        // message shows.
        try (InputStream in = new GZIPInputStream(RuntimeEnvironment.getApplication().getResources().openRawResource(rawId))) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and each pass adds only the bytes it actually got.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                size += n;
            }
        }
        return size;
    }

    @Test
    public void firstStartCopiesTheBundledDatabases() throws Exception {
        SplashScreenActivity splash = splash();
        List<String> replies = recordDownloads();
        List<String> progress = recordProgress(splash);
        sendCategoriesRequest();
        waitUntilSettled();

        // Both downloads come back 304, yet the rows and v1 ETags are present afterwards, so they
        // came from the bundled databases copied on this start.
        assertEquals("[categories 304, locations 304]", replies.toString());
        assertDataPresent();
        assertEquals("categories-v1", cached("category"));
        assertEquals("locations-v1", cached("location"));
        assertNotNull(cached("EtagCachedDate"));
        assertTrue(AppHelper.getInstance().getMachineId().startsWith("mid-"));
        assertTrue(progress.contains(splash.getString(R.string.SplashCopyingCategories, unpackedSize(R.raw.categories))));
        assertTrue(progress.contains(splash.getString(R.string.SplashCopyingLocations, unpackedSize(R.raw.locations))));
    }

    @Test
    public void aFullDownloadKeepsTheServersEtagForTheNextStart() throws Exception {
        // As the splash forces a full load when a 304 finds no rows.
        CacheDBWorker cache = new CacheDBWorker();
        cache.updateValue("category", "0");
        // With both stored ETags set to 0, the asserts below expect 200 replies and the server's
        // v1 ETags stored in their place.
        cache.updateValue("location", "0");
        cache.close();
        SplashScreenActivity first = splash();
        List<String> replies = recordDownloads();
        sendCategoriesRequest();
        waitUntilSettled();

        assertEquals("[categories 200, locations 200]", replies.toString());
        assertDataPresent();
        assertEquals("categories-v1", cached("category"));
        assertEquals("locations-v1", cached("location"));
        ProgressBar bar = (ProgressBar) first.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // After a full download the bar is visible and full at 100.
        assertEquals(100, bar.getProgress());

        first.finish();
        // The first splash is finished and all observers are dropped, so the second run's list
        // sees only its own replies.
        AppHelper.getInstance().getGeneralNetworkManager().removeAllObservers();
        splash();
        replies = recordDownloads();
        sendCategoriesRequest();
        waitUntilSettled();

        // The second start sends the ETags kept from the first, so the server answers not-modified
        // and the earlier rows remain.
        assertEquals("[categories 304, locations 304]", replies.toString());
        assertDataPresent();
    }

    @Test
    public void aDownloadErrorShowsTheErrorDialogAndRetryGoesOn() throws Exception {
        // With the server stopped the request cannot connect, so the splash ends in its I/O error
        // dialog.
        StubServer.stop();
        SplashScreenActivity splash = splash();
        sendCategoriesRequest();
        waitUntilSettled();

        View dialog = dialogView(splash, "errorDialog");
        assertNotNull(dialog);
        assertEquals(splash.getString(R.string.Error), text(dialog, R.id.title));
        assertEquals(splash.getString(R.string.io_error), text(dialog, R.id.message));
        assertEquals(splash.getString(R.string.OK), text(dialog, R.id.dialog_button_positive));
        assertEquals(splash.getString(R.string.Retry), text(dialog, R.id.dialog_button_negative));
        // The failed run wrote no categories database.
        assertFalse(CategoryDBWorker.databaseExists());

        startServer();
        // The server is started again before Retry, which is the negative button, so the retried
        // start-up completes normally.
        dialog.findViewById(R.id.dialog_button_negative).performClick();
        waitUntilSettled();
        assertNull(dialogView(splash, "errorDialog"));
        assertDataPresent();
    }
}
