/*
 * Tests the ad details screen against the test server: the shown fields, description and picture
 * gallery, the view counter, picture zoom and photo saving, the arrows that step through results
 * and fetch the next page, the poster's other ads, the map, a debug-only title translation, and
 * the error for an ad deleted after its list loaded. Most tests reach the details through
 * openBike, which browses For Sale and then Bikes. Every step waits with loaded until the details
 * view shows and its network tag has no active or held requests. Some checks read the server
 * directly over HTTP, installAppFor adds apps so implicit intents have a receiver, and the After
 * method resets the two flags that tests change.
 */
package com.ebay.app.find;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.BrowseFragment;
import com.ebay.app.fragments.ImageWebViewFragment;
import com.ebay.app.fragments.PostersAdDetailsFragment;
import com.ebay.app.fragments.PostersAdListFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.util.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad details screen and what it offers. */
public class DetailsTest extends FindTestCase {

    /** Browses to Bikes and opens the ad with this title. */
    private AdDetailsFragment openBike(String title) {
        startDrawer();
        final ListView top = (ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList);
        // Rows only carry counts once the count request is answered, so the test waits for "4"
        // before tapping.
        waitUntil("counts", () -> Views.texts(top).contains("4"));
        clickRow(top, "For Sale");
        clickRow((ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList), "Bikes");
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        // The results are awaited so that the tapped row exists.
        SearchTest.results(ads);
        clickRow((ListView) ads.getView().findViewById(R.id.adListView), title);
        return loaded(waitForTop(AdDetailsFragment.class));
    }

    private static <T extends com.ebay.app.fragments.BaseDetailsFragment> T loaded(final T details) {
        // Both conditions are needed: the ad id is shown once the ad loads, while the poster's ad
        // count comes from a request that may still be pending under the details' tag.
        waitUntil("details and poster's ad count", () -> details.getView().findViewById(R.id.adId).isShown()
                && !AppHelper.getInstance().getGeneralNetworkManager().hasActiveRequestsOrHeldResponses(details.getNetworkTag(), null, true));
        return details;
    }

    /** Waits until each page shows its 64 pixel wide picture, not the 96 pixel placeholder. */
    private static void picturesShown(final ViewPager pager) {
        waitUntil("pictures", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                Object picture = ((ImageView) pager.getChildAt(i)).getDrawable();
                // Any other drawable, or a bitmap of another width, means the page still shows the
                // placeholder or no picture at all.
                if (!(picture instanceof BitmapDrawable) || ((BitmapDrawable) picture).getBitmap().getWidth() != 64) {
                    return false;
                }
            }
            // The child count must also match the adapter's count, so pages that are not yet
            // created cannot let the check pass early.
            return pager.getChildCount() == pager.getAdapter().getCount();
        });
    }

    /** The ad's view count as the server keeps it. */
    private static String serverViews(String adId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppHelper.getServerAddress() + "/api/counters/ads/vip/" + adId).openConnection();
        try (InputStream in = c.getInputStream()) {
            String xml = new String(in.readAllBytes(), "UTF-8");
            // The whole answer is reduced to the digits inside counter:value; an answer without
            // that element would be returned unchanged.
            return xml.replaceAll(".*<counter:value>(\\d+)</counter:value>.*", "$1");
        }
    }

    private static byte[] picture(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Registers an app that takes this intent, as an installed app on a phone would. */
    static void installAppFor(String name, IntentFilter filter) {
        // The package and class names are built from the given name, which also serves as the
        // activity's label.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = name;
        // The DEFAULT category is added because implicit intents only match activities that
        // declare it; this changes the filter the caller passed in.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @After
    public void siteDefaults() {
        // Reset after each test so the changes made by the map and debug tests do not carry into
        // the next test.
        AppConfig.getInstance().REQUIRE_PHYSICAL_LOCATION_IN_POST = false;
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void detailsShowTheAdWithItsPicturesAndCountTheView() throws Exception {
        // The server's count before the details open, against which the final check expects 13.
        assertEquals("12", serverViews("1"));
        AdDetailsFragment details = openBike("Red road bike");
        View screen = details.getView();
        assertEquals("[Red road bike, $250 USD, Date posted: 05/02/2016 9:30 AM, Address: San Francisco, California 94110,"
                + " Condition: Used, Frame size (cm): 56, Ad ID: 1, Other ads by this poster]",
                Views.texts(screen.findViewById(R.id.display_layout)).toString());
        // The description WebView receives its HTML base64 encoded, so the loaded data is decoded
        // before it is searched.
        String description = new String(android.util.Base64.decode(
                shadowOf((WebView) screen.findViewById(R.id.description)).getLastLoadData().data, 0), "UTF-8");
        assertTrue(description, description.contains("Light aluminium road bike, 21 gears, new tyres."));

        ViewPager pager = (ViewPager) screen.findViewById(R.id.galleryPager);
        // The adapter holds two pictures, and picturesShown then waits for both pages to show
        // them.
        assertEquals(2, pager.getAdapter().getCount());
        picturesShown(pager);
        // Each gallery page is tagged with its picture's URL on the test server.
        assertTrue(((String) pager.getChildAt(0).getTag()).matches("http://127.0.0.1:18080/pictures/\\d+.jpg"));

        // Polled because the view is counted by a request that can be answered after the screen
        // loads; any read error fails the test.
        waitUntil("view counted", () -> {
            try {
                return serverViews("1").equals("13");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aPictureZoomsAndItsPhotoIsSaved() throws Exception {
        AdDetailsFragment details = openBike("Red road bike");
        ViewPager pager = (ViewPager) details.getView().findViewById(R.id.galleryPager);
        pager.getChildAt(0).performClick();
        ImageWebViewFragment zoom = waitForTop(ImageWebViewFragment.class);
        // The zoomed picture is shown as a WebView page, and its img src is extracted so the saved
        // file can be compared with the bytes served.
        String page = new String(android.util.Base64.decode(shadowOf((WebView) zoom.getView()).getLastLoadData().data, 0), "UTF-8");
        String url = page.replaceAll(".*<img src=\"([^\"]+)\".*", "$1");
        assertTrue(page, url.startsWith("http://127.0.0.1:18080/pictures/"));

        shadowOf(activity).clickMenuItem(R.id.SavePhoto);
        waitUntil("saved", () -> "Photo saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The last broadcast is the media scan for the saved file, and its data path locates that
        // file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The saved file must match the picture as served, byte for byte.
        assertArrayEquals(picture(url), Files.readAllBytes(new File(scan.getData().getPath()).toPath()));

        shadowOf(activity).clickMenuItem(R.id.SaveAllPhotos);
        waitUntil("all saved", () -> "All photos saved.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theArrowsStepThroughTheResults() {
        // The kids bike is the first of two results, so the right arrow leads to the second ad and
        // the left arrow back.
        AdDetailsFragment details = openBike("Kids bike free to a good home");
        assertTrue(Views.texts(details.getView()).contains("1 of 2"));
        details.getView().findViewById(R.id.browseRightButton).performClick();
        // loaded is given the same fragment because the arrows reload the ad in place.
        loaded(details);
        assertTrue(Views.texts(details.getView()).toString(), Views.texts(details.getView()).contains("Red road bike"));
        assertTrue(Views.texts(details.getView()).contains("2 of 2"));
        picturesShown((ViewPager) details.getView().findViewById(R.id.galleryPager));
        details.getView().findViewById(R.id.browseLeftButton).performClick();
        loaded(details);
        assertTrue(Views.texts(details.getView()).contains("Kids bike free to a good home"));
        picturesShown((ViewPager) details.getView().findViewById(R.id.galleryPager));
    }

    @Test
    public void thePostersOtherAdsAreListed() {
        AdDetailsFragment details = openBike("Red road bike");
        details.getView().findViewById(R.id.posters_ads).performClick();
        PostersAdListFragment others = waitForTop(PostersAdListFragment.class);
        assertEquals("[Leather sofa, Please contact, San Francisco, 05/03/2016, Red road bike, $250, San Francisco, 05/02/2016]",
                SearchTest.results(others).toString());
        clickRow((ListView) others.getView().findViewById(R.id.adListView), "Leather sofa");
        PostersAdDetailsFragment sofa = loaded(waitForTop(PostersAdDetailsFragment.class));
        assertTrue(Views.texts(sofa.getView()).contains("Ad ID: 2"));
    }

    @Test
    public void theMapShowsTheAdsPlaceWhereTheSiteOffersIt() {
        AdDetailsFragment details = openBike("Red road bike");
        // Hidden under the default config, in which posts need no physical location.
        assertFalse(details.getView().findViewById(R.id.map).isShown());

        // Sites that post ads with a physical location offer the map when an app shows geo places.
        AppConfig.getInstance().REQUIRE_PHYSICAL_LOCATION_IN_POST = true;
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        installAppFor("maps", geo);
        // Stepping left and back right reloads the ad, so the changed config and the installed
        // maps app are taken into account.
        details.getView().findViewById(R.id.browseLeftButton).performClick();
        loaded(details);
        details.getView().findViewById(R.id.browseRightButton).performClick();
        loaded(details);
        View map = details.getView().findViewById(R.id.map);
        assertTrue(map.isShown());
        map.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:0,0?z=16&q=San+Francisco+California+94110@37.77+-122.42", started.getData().toString());
    }

    @Test
    public void inDebugModeTappingTheTitleTranslatesItThroughTheLocalServer() {
        // A debuggable build
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        AdDetailsFragment details = openBike("Red road bike");
        final TextView title = (TextView) details.getView().findViewById(R.id.title);
        title.performClick();
        // The title is replaced once the local server's translation arrives.
        waitUntil("translation", () -> title.getText().toString().equals("[es] Red road bike"));
    }

    /** The poster takes the ad down through the API, as another phone would. */
    private static void deleteAd(String email, String password, String userId, String adId) throws Exception {
        String base = "http://" + AppHelper.getServerAddress() + "/api/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "users/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write(("username=" + email + "&password=" + password).getBytes("UTF-8"));
        String reply = new String(login.getInputStream().readAllBytes(), "UTF-8");
        // Unlike Steps.deleteAdAs, the token is taken with a whole-string replace rather than a
        // find.
        String token = reply.replaceAll(".*<user:token>([^<]+)</user:token>.*", "$1");
        HttpURLConnection delete = (HttpURLConnection) new URL(base + "users/" + userId + "/ads/" + adId).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("X-ECG-Authorization-User", "id=\"" + userId + "\", token=\"" + token + "\"");
        // A 204 answer confirms the delete before the test continues.
        assertEquals(204, delete.getResponseCode());
    }

    @Test
    public void anAdTakenDownSinceTheListLoadedShowsTheServersMessage() throws Exception {
        startDrawer();
        final ListView top = (ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList);
        waitUntil("counts", () -> Views.texts(top).contains("4"));
        clickRow(top, "For Sale");
        clickRow((ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList), "Bikes");
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        SearchTest.results(ads);
        // The ad is deleted after the list loaded, so its row is still shown while the details
        // request fails.
        deleteAd("alice@example.com", "alice123", "1001", "1");

        clickRow((ListView) ads.getView().findViewById(R.id.adListView), "Red road bike");
        final AdDetailsFragment details = waitForTop(AdDetailsFragment.class);
        waitUntil("error", () -> details.getView().findViewById(R.id.adErrorLayout).isShown());
        assertEquals("This ad is no longer available",
                ((TextView) details.getView().findViewById(R.id.error_message)).getText().toString());
        // Sharing is disabled for an ad that failed to load.
        assertFalse(details.getView().findViewById(R.id.shareButton).isEnabled());
    }

    @Test
    public void theRightArrowOnTheLastLoadedAdLoadsTheNextPage() {
        // Adds 25 ads titled Plank 1 to Plank 25, all of which the keyword search below matches.
        for (int i = 1; i <= 25; i++) {
            stubserver.Api.addAd("1002", "12", "201", "Plank " + i, Integer.toString(i));
        }
        final com.ebay.app.fragments.SearchFragment search = openSearch();
        ((android.widget.EditText) search.getView().findViewById(R.id.keywordString)).setText("plank");
        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        SearchTest.results(ads);
        // Opened from a row on screen and walked to the last loaded ad with the arrow: going down
        // the list to row 20 binds row 15, which starts the list's own load of page 2; answered
        // after the list pauses, that load is held and blocks the arrow's.
        clickRow((ListView) ads.getView().findViewById(R.id.adListView), "Plank 1");
        AdDetailsFragment details = loaded(waitForTop(AdDetailsFragment.class));
        // Steps from row 1 to row 20, waiting for each ad to load; the counter then reads 20 of
        // 25.
        for (int i = 2; i <= 20; i++) {
            details.getView().findViewById(R.id.browseRightButton).performClick();
            loaded(details);
        }
        assertTrue(Views.texts(details.getView()).toString(), Views.texts(details.getView()).contains("20 of 25"));

        // This tap moves past the last loaded ad, so the next page must load before Plank 21
        // shows.
        details.getView().findViewById(R.id.browseRightButton).performClick();
        waitUntil("next page", () -> Views.texts(details.getView()).contains("Plank 21"));
        loaded(details);
        // "21 of 25" confirms the arrow moved into the new page instead of stopping at the last
        // loaded ad.
        assertTrue(Views.texts(details.getView()).toString(), Views.texts(details.getView()).contains("21 of 25"));
    }
}
