/*
 * Robolectric tests of the post-ad wizard: step one (category and location), price and type,
 * attributes, description and pictures, poster info, and the preview. The private helpers build on
 * one another (openPost, then pastPriceAndType, then toPosterInfo, then toPreview); each fills in
 * a step and waits for the next fragment under the PostAdHostFragment that openPost stores in
 * host. Most checks watch whether Next is enabled and what the text fields accept or refuse. The
 * draft test finishes the activity partway through and reopens it, expecting the entered values to
 * remain until the Cancel menu item clears them.
 */
package com.ebay.app.postad;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.CategoryFilterDialog;
import com.ebay.app.fragments.dialogs.DateRangeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.DateTimeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;
import com.ebay.app.fragments.dialogs.MultiButtonDialogFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.postad.PostAdAttributesFragment;
import com.ebay.app.fragments.postad.PostAdDescriptionAndPicturesFragment;
import com.ebay.app.fragments.postad.PostAdPosterInfoFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdPriceAndTypeFragment;
import com.ebay.app.fragments.postad.PostAdStepOneFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.Calendar;

import static com.ebay.app.postad.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks of each post step, the preview's way back to a step, and the draft kept between
 * visits until Cancel.
 */
public class PostAdStepsTest extends AppTestCase {

    /**
     * Both fields are set by openPost. Every helper that waits for a step or looks up a dialog
     * reads host.
     */
    private DrawerActivity activity;
    private Fragment host;

    @After
    public void leaveApp() {
        finish();
    }

    private Fragment openPost() {
        activity = startDrawer().get();
        // gotoTab switches the drawer to the post tab, and idle lets that switch finish before the
        // host is looked up and step one is awaited.
        activity.gotoTab(PostAdHostFragment.class, false);
        idle();
        host = host(activity, PostAdHostFragment.class);
        return waitForTop(host, PostAdStepOneFragment.class);
    }

    private void chooseCategory(Fragment step, String... path) {
        // The category and location rows are found by their tag, which is a string resource id,
        // not by view id. performClick must return true, meaning a listener handled the click.
        assertTrue(step.getView().findViewWithTag(R.string.Category).performClick());
        idle();
        // pick walks the filter dialog by the given labels, top level first, for example For Sale
        // and then Bikes.
        pick(host, CategoryFilterDialog.class, path);
    }

    private void chooseLocation(Fragment step) {
        assertTrue(step.getView().findViewWithTag(R.string.Location).performClick());
        idle();
        pick(host, LocationFilterDialog.class, "California", "San Francisco");
    }

    /** Steps one and two filled in, a fixed price offer in the category, and Next pressed. */
    private void pastPriceAndType(String... category) {
        Fragment step = openPost();
        chooseCategory(step, category);
        chooseLocation(step);
        click(step, R.id.Next_Bottom_Button);
        step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        click(step, R.id.adTypeOffer);
        click(step, R.id.priceTypeFixed);
        // 75 is the price that later tests expect to see again: as $75 in the preview, and as 75
        // after the post tab is reopened.
        type(step, R.id.fixedPrice, "75");
        click(step, R.id.nextButton);
    }

    private Fragment toPosterInfo() {
        // Furniture is chosen so that the step after price and type is description and pictures.
        pastPriceAndType("For Sale", "Furniture");
        Fragment step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        type(step, R.id.titleEditbox, "Oak table");
        type(step, R.id.descriptionEditbox, "Solid oak table for six.");
        click(step, R.id.nextButton);
        return waitForTop(host, PostAdPosterInfoFragment.class);
    }

    private Fragment toPreview() {
        Fragment step = toPosterInfo();
        // A valid email and a five-digit zip code are enough to enable Next here; the phone is
        // left empty.
        type(step, R.id.emailEditbox, "carol@example.com");
        type(step, R.id.zipcodeEditbox, "94110");
        click(step, R.id.nextButton);
        return waitForTop(host, PostAdPreviewFragment.class);
    }

    /**
     * A step reports whether its input passes through the enabled state of its Next button, which
     * this reads.
     */
    private static boolean enabled(Fragment step, int id) {
        return view(step, id).isEnabled();
    }

    /**
     * Returns the text as a String, so an empty field compares equal to "".
     */
    private static String text(Fragment step, int id) {
        return ((TextView) view(step, id)).getText().toString();
    }

    @Test
    public void stepOneNeedsCategoryAndLocation() {
        Fragment step = openPost();
        // Next needs both: choosing the category alone still leaves it disabled.
        assertFalse(enabled(step, R.id.Next_Bottom_Button));
        chooseCategory(step, "For Sale", "Bikes");
        assertTrue(texts(step.getView()).contains("For Sale > Bikes | "));
        assertFalse(enabled(step, R.id.Next_Bottom_Button));
        chooseLocation(step);
        assertTrue(enabled(step, R.id.Next_Bottom_Button));
    }

    @Test
    public void blacklistedCategoryIsRefusedWithAWarning() {
        // The blacklist is set on the shared AppConfig instance before the post tab opens. The
        // test expects id 12 to be the Furniture category chosen below.
        AppConfig.getInstance().postCategoryBlacklist = new String[] {"12"};
        Fragment step = openPost();
        chooseLocation(step);
        chooseCategory(step, "For Sale", "Furniture");
        // A blacklisted choice shows the categoryBlacklisted dialog and leaves the category unset,
        // so Next stays disabled.
        assertNotNull(dialog(host, "categoryBlacklisted"));
        assertTrue(texts(dialog(host, "categoryBlacklisted").getView()).contains("Ads in this category can only be posted on 127.0.0.1."));
        assertTrue(texts(step.getView()).contains("Category | Required | "));
        assertFalse(enabled(step, R.id.Next_Bottom_Button));
    }

    @Test
    public void priceAndTypeComeFromTheCategoryMetadataAndThePriceIsChecked() {
        Fragment step = openPost();
        chooseCategory(step, "For Sale", "Bikes");
        chooseLocation(step);
        click(step, R.id.Next_Bottom_Button);
        step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        // Labels of the stand-in's post metadata for the category.
        assertEquals("Offering", text(step, R.id.adTypeOffer));
        assertEquals("Please contact", text(step, R.id.priceTypeContactSeller));
        assertFalse(enabled(step, R.id.nextButton));

        click(step, R.id.adTypeOffer);
        click(step, R.id.priceTypeFixed);
        assertFalse(enabled(step, R.id.nextButton));
        // Each refused input leaves the field empty: 0, eight integer digits, and three decimal
        // places all read back as "".
        type(step, R.id.fixedPrice, "0");
        assertEquals("", text(step, R.id.fixedPrice));
        // At most 7 digits and 2 decimals (the metadata's amount digits).
        type(step, R.id.fixedPrice, "12345678");
        assertEquals("", text(step, R.id.fixedPrice));
        type(step, R.id.fixedPrice, "99.999");
        assertEquals("", text(step, R.id.fixedPrice));
        assertFalse(enabled(step, R.id.nextButton));
        // 1234567.50 has the most digits allowed, 7 before the point and 2 after, so it is kept
        // and Next turns on.
        type(step, R.id.fixedPrice, "1234567.50");
        assertTrue(enabled(step, R.id.nextButton));

        // Free and fixed exclude each other: checking Free unchecks Fixed. Free needs no amount,
        // so Next stays enabled.
        click(step, R.id.priceTypeFree);
        assertFalse(((CheckBox) view(step, R.id.priceTypeFixed)).isChecked());
        assertTrue(enabled(step, R.id.nextButton));
    }

    @Test
    public void requiredDateRangeKeepsNextDisabledUntilAValidRange() {
        pastPriceAndType("Services", "Lessons");
        Fragment step = waitForTop(host, PostAdAttributesFragment.class);
        LinearLayout attributes = (LinearLayout) view(step, R.id.block2);
        // Lessons has a required date range attribute, which shows Required until it is filled.
        assertTrue(texts(attributes).contains("Lesson dates | Required | "));
        assertFalse(enabled(step, R.id.nextButton));

        // The first child of block2 is the date range row, and clicking it opens the range dialog.
        assertTrue(attributes.getChildAt(0).performClick());
        idle();
        Fragment range = dialog(host, DateRangeAttributeDialogFragment.class);
        // Start is 10 days ahead and end is 5, so the end comes 5 days before the start. Adding 7
        // later puts the end 12 days ahead, 2 days after the start.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 10);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 5);
        pickDate(range, R.id.start_date_button, start);
        pickDate(range, R.id.end_date_button, end);
        // An end before the start can't be taken.
        assertFalse(enabled(range, R.id.done));
        end.add(Calendar.DAY_OF_MONTH, 7);
        pickDate(range, R.id.end_date_button, end);
        click(range, R.id.done);

        // Once a valid range is accepted, the Required mark goes away and Next turns on.
        assertFalse(texts(attributes).contains("Required"));
        assertTrue(enabled(step, R.id.nextButton));
    }

    /** Opens the date picker from the range dialog's button and sets the date, as its OK does. */
    private void pickDate(Fragment range, int button, Calendar date) {
        click(range, button);
        DatePickerDialog picker = (DatePickerDialog) dialog(host, DateTimeAttributeDialogFragment.class).getDialog();
        // Calendar.MONTH counts from zero, as updateDate also does, so the value is passed through
        // unchanged. Clicking the positive button and then running idle lets the chosen date reach
        // the range dialog.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        assertTrue(picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
    }

    @Test
    public void titleAndDescriptionNeedTheirLengths() {
        // Furniture has no attributes: their step is passed by.
        pastPriceAndType("For Sale", "Furniture");
        Fragment step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        // The header shows the minimum title length of 3: "ab" fails and "abc" passes while the
        // description is long enough. The 9-character "Oak table" then fails as a description.
        assertEquals("Title (at least 3 characters)", text(step, R.id.titleHeader));
        type(step, R.id.titleEditbox, "ab");
        type(step, R.id.descriptionEditbox, "Solid oak table for six.");
        assertFalse(enabled(step, R.id.nextButton));
        type(step, R.id.titleEditbox, "abc");
        assertTrue(enabled(step, R.id.nextButton));
        type(step, R.id.descriptionEditbox, "Oak table");
        assertFalse(enabled(step, R.id.nextButton));
        // No more than the metadata's 100 characters are taken.
        type(step, R.id.titleEditbox, new String(new char[120]).replace('\0', 'x'));
        assertEquals(100, text(step, R.id.titleEditbox).length());
    }

    @Test
    public void cameraPictureIsAddedAndCanBeRemoved() throws Exception {
        // A phone with a rear camera and a camera app; its storage is mounted.
        Application app = RuntimeEnvironment.getApplication();
        // Registers the camera feature, a back-facing camera at index 0, and an activity that
        // resolves ACTION_IMAGE_CAPTURE, so that the app offers the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // External storage is marked mounted because the photo is written below as a file, at the
        // path the app gives in EXTRA_OUTPUT.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        pastPriceAndType("For Sale", "Furniture");
        Fragment step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        click(step, R.id.photo1);
        // photo1 opens a MultiButtonDialogFragment, and start_camera sends the capture intent,
        // which is read back as the activity's next started intent.
        click(dialog(host, MultiButtonDialogFragment.class), R.id.start_camera);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its photo where the app asked.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Any small image will do: a 32 by 24 bitmap is written as PNG to the requested path.
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered while the activity is stopped, as when coming back from another
        // app: pause and stop, receiveResult, then restart and resume, followed by idle.
        ActivityController<DrawerActivity> controller = Screens.started();
        controller.pause().stop();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        controller.restart().resume();
        idle();
        // With one photo, slot 1 offers removal and slot 2 becomes the next "Add a photo", out of
        // 8 slots.
        assertTrue(texts(step.getView()).contains("Photo 1 of 8 | Remove photo | Photo 2 of 8 | Add a photo | "));

        click(step, R.id.photo1);
        // Removal goes through the showRemovePhotoDialog confirmation. Afterwards slot 1 is empty
        // again and no "Remove photo" text remains.
        click(dialog(host, "showRemovePhotoDialog"), R.id.dialog_button_positive);
        assertTrue(texts(step.getView()).contains("Photo 1 of 8 | Add a photo | "));
        assertFalse(texts(step.getView()).contains("Remove photo"));
    }

    @Test
    public void posterInfoChecksEmailPhoneAndZipCode() {
        Fragment step = toPosterInfo();
        // An email without a domain ending keeps Next disabled; the same address ending in .com
        // passes.
        type(step, R.id.emailEditbox, "carol@example");
        type(step, R.id.zipcodeEditbox, "94110");
        assertFalse(enabled(step, R.id.nextButton));
        type(step, R.id.emailEditbox, "carol@example.com");
        assertTrue(enabled(step, R.id.nextButton));
        // The phone is optional, but once typed it must be valid: 555-0101 fails and (415)
        // 555-0101 passes.
        type(step, R.id.phoneEditbox, "555-0101");
        assertFalse(enabled(step, R.id.nextButton));
        type(step, R.id.phoneEditbox, "(415) 555-0101");
        assertTrue(enabled(step, R.id.nextButton));
        // The zip code is required: four digits or an empty field fail, while five digits or the
        // ZIP+4 form pass.
        type(step, R.id.zipcodeEditbox, "9411");
        assertFalse(enabled(step, R.id.nextButton));
        type(step, R.id.zipcodeEditbox, "");
        assertFalse(enabled(step, R.id.nextButton));
        type(step, R.id.zipcodeEditbox, "94110-1234");
        assertTrue(enabled(step, R.id.nextButton));
    }

    @Test
    public void tappingAPreviewRowGoesBackToItsStep() {
        // Each preview row leads back to its own step: price_type_message to price and type,
        // contact_info to poster info, title_message to description.
        Fragment preview = toPreview();
        assertTrue(texts(preview.getView()).contains("Price | $75 | "));
        assertTrue(view(preview, R.id.price_type_message).performClick());
        Fragment step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        // The later steps keep their values, so pressing Next on each of them returns to the
        // preview, which now shows $60.
        type(step, R.id.fixedPrice, "60");
        click(step, R.id.nextButton);
        step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        click(step, R.id.nextButton);
        step = waitForTop(host, PostAdPosterInfoFragment.class);
        click(step, R.id.nextButton);
        preview = waitForTop(host, PostAdPreviewFragment.class);
        assertTrue(texts(preview.getView()).contains("Price | $60 | "));

        assertTrue(view(preview, R.id.contact_info).performClick());
        step = waitForTop(host, PostAdPosterInfoFragment.class);
        click(step, R.id.nextButton);
        preview = waitForTop(host, PostAdPreviewFragment.class);
        assertTrue(view(preview, R.id.title_message).performClick());
        waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
    }

    @Test
    public void draftIsKeptWhenLeavingAndCancelClearsIt() {
        Fragment step = toPosterInfo();
        // Leave the app and come back to Post.
        finish();
        // openPost starts a new activity, yet location, category, offer type, price 75 and title
        // are all still filled in, so the draft outlives the finished activity.
        step = openPost();
        assertTrue(texts(step.getView()).contains("Location | San Francisco | Category | For Sale > Furniture | "));
        click(step, R.id.Next_Bottom_Button);
        step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        assertTrue(((CheckBox) view(step, R.id.adTypeOffer)).isChecked());
        assertEquals("75", text(step, R.id.fixedPrice));
        click(step, R.id.nextButton);
        step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        assertEquals("Oak table", text(step, R.id.titleEditbox));

        // clickMenuItem returns true when the cancel item is handled. Cancel returns to step one
        // with the category unset.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.cancel));
        step = waitForTop(host, PostAdStepOneFragment.class);
        assertTrue(texts(step.getView()).contains("Category | Required | "));
        chooseCategory(step, "For Sale", "Furniture");
        click(step, R.id.Next_Bottom_Button);
        step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        // Choosing the same category again now gives an unchecked offer box and an empty price, so
        // the old draft is gone.
        assertFalse(((CheckBox) view(step, R.id.adTypeOffer)).isChecked());
        assertEquals("", text(step, R.id.fixedPrice));
    }
}
