/*
 * Runs one start-up from the categories request and checks three things: the thumbnails cache
 * directory gets created, a passing Play Services check is logged in the shared Tracker hit list,
 * and no new dialog appears.
 */
package com.ebay.app.startup;

import android.app.Dialog;

import com.ebay.app.SplashScreenActivity;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * S5: the image disk cache set up at start and the Play Services check (the stand-in reports the
 * services available).
 */
public class DiskCacheAndPlayServicesTest extends StartupTestCase {

    @Test
    public void startUpSetsUpTheDiskCacheAndPassesThePlayServicesCheck() throws Exception {
        // The hit list is static, so hits left by earlier tests are cleared first.
        Tracker.HITS.clear();
        SplashScreenActivity splash = splash();
        File diskCache = new File(splash.getCacheDir(), "thumbnails");
        assertTrue(!diskCache.exists());
        // Copied, so the equality check below shows whether any dialog was added during the
        // start-up.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());

        sendCategoriesRequest();
        waitUntil("the disk cache", diskCache::isDirectory);
        waitUntilSettled();

        List<String> checks = new ArrayList<>();
        synchronized (Tracker.HITS) {
            for (Map<String, String> hit : Tracker.HITS) {
                // String.valueOf turns a missing action into the text "null", which is skipped
                // rather than throwing.
                if (String.valueOf(hit.get("action")).startsWith("PlayServices")) {
                    checks.add(hit.get("action"));
                }
            }
        }
        assertEquals("[PlayServicesCheck, PlayServicesOk]", checks.toString());
        assertEquals(before, ShadowDialog.getShownDialogs());
        assertNull(dialogView(splash, "playServicesBrokenDialog"));
        assertEquals(1, Dcs.requests().size());
    }
}
