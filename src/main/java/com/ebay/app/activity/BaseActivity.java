/*
 * Base activity for the app's screens. On creation it shows a blocking notice once a fixed cutoff
 * time has passed. It tells comScore when the screen enters and leaves the foreground and keeps a
 * flag that says whether the screen is resumed. It gives subclasses progress-bar hooks that do
 * nothing by default. Its analytics overloads fill in defaults and all end in one seven-argument
 * method that calls the analytics wrapper.
 */
package com.ebay.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BaseActivity extends ActionBarActivity {

    /**
     * Starts false, is set true in onResume and false in onPause, so it reads false before the
     * first resume and between a pause and the next resume.
     */
    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate also runs when the activity is recreated, so the notice is shown again each
        // time the activity is built after the cutoff.
        if (isAppDead()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Html.fromHtml turns the anchor into a link span, but taps on it do nothing until a
            // movement method is set on the message view below.
            alertDialog.setMessage(Html.fromHtml("eBay Classifieds has shut down.  We recommend that you try out <a href='https://app.adjust.com/z62y73'>Close5</a>, our new easy-to-use local buying and selling app."));
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK finishes this activity instead of only closing the dialog.
                    finish();
                }
            });

            AlertDialog alert = alertDialog.show();

            // The message view is looked up on the dialog that show() returned, because that is
            // the dialog whose content view exists.
            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
            // Without LinkMovementMethod the link is drawn but cannot be tapped.
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onExitForeground in onPause, so comScore sees one enter and one exit per
        // visible period.
        comScore.onEnterForeground();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
        isResumed = false;
    }

    public boolean isActivityResumed() {
        return isResumed;
    }

    public void showProgressBar() {
        showProgressBar(false);
    }

    /**
     * Both showProgressBar overloads end here, and this base version does nothing, so subclasses
     * must override it to show anything.
     */
    public void showProgressBar(boolean adjustActionbar) {
        // Do nothing. To be overridden in child classes.
    }

    @SuppressWarnings("deprecation")
    public void hideProgressBar() {
        // Hiding goes through the window utility whether or not a subclass ever showed a bar.
        Utils.hideProgressBarScreen(getWindow());
    }

    /**
     * Show blocking progress bar with transparent background as global progress indicator
     */
    public void showBlockingProgressBar() {
    // do nothing. Should be overridden in child class
    }

    /**
     * Hide blocking progress bar
     */
    public void hideBlockingProgressBar() {
    // do nothing. Should be overridden in child class
    }

    /**
     * Generic Google Analytics Methods
     */

    // GOOGLE ANALYTICS PAGE VIEW TRACKER
    protected void googleAnalyticsPageView(String pageViewTracker) {
        GoogleAnalyticsWrapper.getInstance(this).pageViewTracker(pageViewTracker);
    }

    // GOOGLE ANALYTICS EVENT TRACKER (ERROR)
    protected void googleAnalyticsOnError(String action, String label) {
        // Uses 0 as the event value.
        googleAnalyticsOnError(action, label, 0);
    }

    protected void googleAnalyticsOnError(String action, String label, int value) {
        String category = "Error";

        GoogleAnalyticsWrapper.getInstance(this).eventTracker(category, action, label, value);
    }

    // GOOGLE ANALYTICS EVENT TRACKER
	protected void _googleAnalyticsTrackEvent(String pageViewTracker,
			GaAdCustomDimensions adCustomDimensions,
			GaSearchCustomDimensions searchCustomDimensions, String category,
			String action) {
		// Passes a null label to the six-argument overload, which then adds a value of 0.
		googleAnalyticsTrackEvent(pageViewTracker, adCustomDimensions,
				searchCustomDimensions, category, action, null);
	}

    protected void googleAnalyticsTrackEvent(String pageViewTracker, GaAdCustomDimensions adCustomDimensions, String category, String action, String label) {
        googleAnalyticsTrackEvent(pageViewTracker, adCustomDimensions, null, category, action, label, 0);
    }

    protected void googleAnalyticsTrackEvent(String pageViewTracker, String category, String action) {
        googleAnalyticsTrackEvent(pageViewTracker, null, null, category, action, null, 0);
    }

    protected void googleAnalyticsTrackEvent(String pageViewTracker, String category, String action, String label) {
        googleAnalyticsTrackEvent(pageViewTracker, null, null, category, action, label, 0);
    }

	protected void googleAnalyticsTrackEvent(String pageViewTracker,
			GaSearchCustomDimensions searchCustomDimensions, String category,
			String action, String label) {
		googleAnalyticsTrackEvent(pageViewTracker, null,
				searchCustomDimensions, category, action, label, 0);
	}

    protected void googleAnalyticsTrackEvent(String pageViewTracker, GaAdCustomDimensions adCustomDimensions, GaSearchCustomDimensions searchCustomDimensions, String category, String action, String label) {
        googleAnalyticsTrackEvent(pageViewTracker, adCustomDimensions, searchCustomDimensions, category, action, label, 0);
    }

    protected void googleAnalyticsTrackEvent(String pageViewTracker, GaAdCustomDimensions adCustomDimensions, GaSearchCustomDimensions searchCustomDimensions, String category, String action, String label, int value) {
        // Only null is replaced, so an empty action string is sent as it is.
        if (action == null) {
            action = "EVENT"; // default action when none is given
        }
        GoogleAnalyticsWrapper.getInstance(this).eventTracker(pageViewTracker, adCustomDimensions, searchCustomDimensions, category, action, label, value);
    }
    
    protected boolean isPostDead() {
        Date currentDate = new Date();
        // GregorianCalendar months are zero-based, so the second argument names the month after
        // its literal number. The cutoff is midnight at the start of that day in the device's time
        // zone, and after() is strict.
        Calendar c = new GregorianCalendar(2016, 7, 31);
        Date kill_date = c.getTime();
        return currentDate.after(kill_date);        
    }

    protected boolean isAppDead() {
        Date currentDate = new Date();
        // This cutoff lies later than the one in isPostDead. Both checks read the device clock, so
        // changing the device time changes the result.
        Calendar c = new GregorianCalendar(2016, 8, 30);
        Date kill_date = c.getTime();
        return currentDate.after(kill_date);
    }
}
