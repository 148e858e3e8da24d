/*
 * Posts an ad end to end through the UI of the drawer activity run under Robolectric, then checks
 * the result on the server. After login it opens the post tab and walks the post host's steps in a
 * fixed order, waiting each time for the expected step fragment to be on top: category and
 * location, price and type, attributes, description with one gallery picture, poster info, preview
 * and completion. The stored ad is then found by a search request, read back in full and compared
 * field by field. Last, the test waits for the new title to show on the My Ads screen of the login
 * tab.
 */
package com.ebay.app.postad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.dialogs.CategoryFilterDialog;
import com.ebay.app.fragments.dialogs.EnumAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;
import com.ebay.app.fragments.dialogs.MultiButtonDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.postad.PostAdAttributesFragment;
import com.ebay.app.fragments.postad.PostAdCompleteFragment;
import com.ebay.app.fragments.postad.PostAdDescriptionAndPicturesFragment;
import com.ebay.app.fragments.postad.PostAdPosterInfoFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdPriceAndTypeFragment;
import com.ebay.app.fragments.postad.PostAdStepOneFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.networking.api.ReadAdRequest;
import com.ebay.app.networking.api.SearchRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import static com.ebay.app.postad.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostAdTest extends AppTestCase {

    /**
     * JUnit runs this after every test, including one that failed part way.
     */
    @After
    public void leaveApp() {
        finish();
    }

    @Test
    public void adPostedThroughTheStepsIsStoredAndFoundBySearch() throws Exception {
        ActivityController<DrawerActivity> controller = startDrawer();
        DrawerActivity activity = controller.get();
        login(activity, "alice@example.com", "alice123");
        activity.gotoTab(PostAdHostFragment.class, false);
        idle();
        // Every step below is waited for as this host's top fragment, and every dialog is looked
        // up among its child fragments.
        Fragment host = host(activity, PostAdHostFragment.class);

        Fragment step = waitForTop(host, PostAdStepOneFragment.class);
        // The category and location rows are found by their string resource tag; performClick
        // returns true only when a click listener ran, so the assert also proves the row reacts.
        assertTrue(step.getView().findViewWithTag(R.string.Category).performClick());
        idle();
        // The category id asserted after the read-back comes from this pick, and the location id
        // from the next one.
        pick(host, CategoryFilterDialog.class, "For Sale", "Bikes");
        assertTrue(step.getView().findViewWithTag(R.string.Location).performClick());
        idle();
        pick(host, LocationFilterDialog.class, "California", "San Francisco");
        click(step, R.id.Next_Bottom_Button);

        step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        click(step, R.id.adTypeOffer);
        click(step, R.id.priceTypeFixed);
        // The amount typed here is the price value the read-back must return.
        type(step, R.id.fixedPrice, "180");
        click(step, R.id.nextButton);

        step = waitForTop(host, PostAdAttributesFragment.class);
        // The attribute inputs are block2's children in order: the first opens an enum list
        // dialog, the second holds a text field, and the read-back maps them to Condition and
        // Frame size (cm).
        LinearLayout attributes = (LinearLayout) view(step, R.id.block2);
        assertTrue(attributes.getChildAt(0).performClick());
        idle();
        // The row shows the label "Used", while the read-back expects USED under Condition.
        clickRow((ListView) view(dialog(host, EnumAttributeDialogFragment.class), R.id.attrList), "Used");
        ((TextView) attributes.getChildAt(1).findViewById(R.id.editText)).setText("54");
        click(step, R.id.nextButton);

        step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        type(step, R.id.titleEditbox, "Carbon racing bike");
        type(step, R.id.descriptionEditbox, "Light carbon racing bike, one owner.");
        // photo1 opens a choice dialog whose gallery button must start a GET_CONTENT intent;
        // Robolectric only records that intent, so the test answers it itself.
        click(step, R.id.photo1);
        assertTrue(dialog(host, MultiButtonDialogFragment.class).getDialog().findViewById(R.id.use_gallery).performClick());
        idle();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery answers with a small picture file, while the app waits in the background.
        controller.pause().stop();
        // receiveResult hands the result to the activity for that recorded intent, with a file Uri
        // to the picture written by picture().
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The "Remove photo" text checked next is the sign that the picture was attached.
        controller.restart().resume();
        idle();
        assertTrue(texts(step.getView()).contains("Remove photo"));
        click(step, R.id.nextButton);

        step = waitForTop(host, PostAdPosterInfoFragment.class);
        type(step, R.id.zipcodeEditbox, "94110");
        click(step, R.id.nextButton);

        step = waitForTop(host, PostAdPreviewFragment.class);
        click(step, R.id.postButton);

        step = waitForTop(host, PostAdCompleteFragment.class);
        assertTrue(texts(step.getView()).contains("Your ad has been posted"));
        // The upload went on under the progress dialog, closed once the ad was posted.
        Dialog progress = null;
        // Keeps the last shown dialog that holds overall_progress; if none was shown, progress
        // stays null and the assert below fails with a NullPointerException.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.overall_progress) != null) {
                progress = d;
            }
        }
        assertTrue(texts(progress.getWindow().getDecorView()).startsWith("Post ad | "));
        assertFalse(progress.isShowing());

        // The server has it, active, with what was entered and the uploaded picture.
        Bundle query = new Bundle();
        query.putString("q", "carbon");
        // The search runs directly against the same server the app posted to; exactly one hit for
        // "carbon" makes the first hit the new ad.
        SearchRequest search = new SearchRequest("0", "0", "0", "20", null, query);
        assertTrue(search.execute(RuntimeEnvironment.getApplication()));
        AdList found = search.getResult();
        assertEquals(1, found.getTotalAds());
        // All fields compared below come from this full read of the hit's id, not from the search
        // result.
        ReadAdRequest read = new ReadAdRequest(found.getAdList().get(0).getId());
        assertTrue(read.execute(RuntimeEnvironment.getApplication()));
        Ad ad = read.getResult();
        assertEquals("Carbon racing bike", ad.getTitle());
        assertEquals("11", ad.getCategoryId());
        assertEquals("101", ad.getLocationId());
        assertEquals("180", ad.getPriceValue());
        assertEquals("USED", ad.getAttributesContent().get("Condition"));
        assertEquals("54", ad.getAttributesContent().get("Frame size (cm)"));
        assertEquals("94110", ad.getAddressZipCode());
        assertEquals(1, ad.getPictureCount());
        // The served picture is fetched and decoded; width 40 and the pixel at (20, 15), the
        // middle of the 40 by 30 image, must equal what picture() drew.
        BufferedImage served = ImageIO.read(new URL(ad.getAdListPictureUrl()));
        assertEquals(40, served.getWidth());
        assertEquals(0xff3366cc, served.getRGB(20, 15));

        // and so has My Ads.
        activity.gotoLoginTab(false);
        idle();
        MyAdListFragment myAds = waitForTop(host(activity, LoginHostFragment.class), MyAdListFragment.class);
        // The list fills in after the tab opens, so the test polls until the title appears.
        waitUntil("my ads", () -> texts(myAds.getView()).contains("Carbon racing bike"));
    }

    /**
     * Writes a 40 by 30 PNG filled with a single colour into the app's files directory,
     * overwriting any earlier bike.png. PNG is lossless, so the pixel read back from the server
     * can be compared exactly; the quality argument has no effect for PNG. try-with-resources
     * closes the stream before the file is returned.
     */
    static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bike.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
