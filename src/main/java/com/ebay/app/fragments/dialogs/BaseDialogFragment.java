package com.ebay.app.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ebay.app.activity.BaseActivity;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import junit.framework.Assert;

/**
 * Implements some of the common functionality that's often needed when
 * extending from {@link DialogFragment}.
 *
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Dialog-specific implementation of {@link #show(FragmentTransaction, String)}. This
     * is an override of DialogFragment's show() method, so this should have the same
     * semantics, but must be called using the extended signature that accepts the
     * parent {@link Activity}, as otherwise we have no way of knowing if that is
     * still active or not.
     *
     * @param transaction The transaction.
     * @param tag The tag.
     * @return The result.
     */
    @Override
    public int show(final FragmentTransaction transaction, final String tag) {
        // junit's Assert.assertTrue with false always throws AssertionFailedError, so any call to
        // this overload fails at runtime. Callers must use the overload that takes the parent
        // activity.
        Assert.assertTrue("Don't use this method; use the one that includes the parent activity as an argument", false);
        return super.show(transaction, tag);
    }

    /**
     * Dialog-specific implementation of show.
     * <p>If the parent activity is <i>NOT</i> resumed then the operation will not be
     * done. This should prevent any errors being thrown by Android when attempting
     * to perform the transaction at an invalid time.</p>
     *
     * @param activity The parent activity to check the state of.
     * @param transaction The transaction.
     * @param tag The tag.
     * @return The result.
     */
    public int show(final Activity activity, final FragmentTransaction transaction, final String tag) {
        // Stays -1 when nothing is shown. Otherwise it holds the id that super.show() returns from
        // committing the transaction.
        int result = -1;

        final BaseActivity baseActivity;
        // A non-BaseActivity fails the cast and returns -1 without showing anything. A null
        // activity casts fine and is handled by the null check below.
        try {
            baseActivity = (BaseActivity) activity;
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), "show: possible non-BaseActivity class used", t);
            return result;
        }

        // Only a resumed BaseActivity lets the transaction run. Committing a fragment transaction
        // after the activity has saved its state makes the support library throw
        // IllegalStateException.
        if (baseActivity != null && baseActivity.isActivityResumed()) {
            result = super.show(transaction, tag);
        } else {
            // The dialog is not shown and -1 is returned. The stack dump is the only trace of the
            // skipped call.
            Log.e(getClass().getSimpleName(), "show: preventing fragment transaction");
            // getClass().getSimpleName() is being used because the stack trace
            // will mostly be Android methods otherwise.
            Utils.dumpStackTrace(getClass().getSimpleName());
        }

        return result;
    }

    /**
     * Dialog-specific implementation of show.
     * <p>This is an override of DialogFragment's implementation, but does not apply directly
     * as show checks need to be made against the parent Activity. As such, this method
     * will fail an assert test to ensure that the wrong version is not used.</p>
     *
     * @param manager The manager.
     * @param tag The tag.
     */
    @Override
    public void show(final FragmentManager manager, final String tag) {
        // This always throws like the transaction overload, and nothing is shown. Use
        // show(Activity, FragmentManager, String) instead.
        Assert.assertTrue("Don't use this method; use the one that includes the parent activity as an argument", false);
    }

    /**
     * Dialog-specific implementation of show.
     * <p>The implementation of this is the same as the other show method.</p>
     *
     * @param activity The parent activity.
     * @param manager The manager.
     * @param tag The tag.
     */
    public void show(final Activity activity, final FragmentManager manager, final String tag) {
        // Same rules as the transaction variant: a non-BaseActivity, null or non-resumed activity
        // means the dialog is silently not shown.
        final BaseActivity baseActivity;
        try {
            baseActivity = (BaseActivity) activity;
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), "show: possible non-BaseActivity class used", t);
            return;
        }

        if (baseActivity != null && baseActivity.isActivityResumed()) {
            super.show(manager, tag);
        } else {
            Log.e(getClass().getSimpleName(), "show: preventing fragment transaction");
            Utils.dumpStackTrace(getClass().getSimpleName());
        }
    }

    /**
     * This is a simple override of dismiss for showing a log trace of
     * the call stack if the parent activity is not in the resumed state.
     * This will prevent errors from being thrown by the OS within
     * FragmentManager should the call be made at an indeterminate time.
     */
    @Override
    public void dismiss() {
        // When the owning activity is not resumed, this only logs and the dialog stays on screen.
        // Use forceDismiss() when it must go regardless of state.
        if (!isActivityResumed()) {
            Log.e(getClass().getSimpleName(), "dismiss: preventing fragment transaction");
            // getClass().getSimpleName() is being used because the stack trace
            // will mostly be Android methods otherwise.
            Utils.dumpStackTrace(getClass().getSimpleName());
        } else {
            super.dismiss();
        }
    }

    /**
     * Dismisses the dialog without checking the state of the parent activity.
     */
    public void forceDismiss() {
        // Skips the isActivityResumed() check in dismiss() and goes straight to
        // DialogFragment.dismiss().
        super.dismiss();
    }

    /**
     * For network operations this method should define a suitable tag name that can
     * identify its network requests. By default the class name will be used.
     *
     * @return Returns a proper name for the fragment, the class name by default.
     */
    protected String getNetworkTag() {
        // The fully qualified name keeps the tag distinct per subclass. Subclasses override it to
        // share or split request tags.
        return this.getClass().getName();
    }

    /**
     * This flag can be used as a check that the Activity owning this
     * DialogFragment is still in the correct state for modification.
     *
     * @return True if the Activity is in the resumed state, false if in any other.
     */
    public boolean isActivityResumed() {
        // Returns false when detached (getActivity() is null), when the parent is not a
        // BaseActivity, or when the check itself throws. Callers therefore treat "unknown" as "not
        // resumed".
        boolean result = false;

        try {
            final BaseActivity baseActivity = (BaseActivity) getActivity();

            if (baseActivity != null) {
                result = baseActivity.isActivityResumed();
            }
        } catch (final ClassCastException cce) {
            // Non-BaseActivity parent; not logged.
        } catch (final Throwable t) {
            Log.e(getClass().getSimpleName(), "isActivityResumed failure", t);
        }

        return result;
    }

    /**
     * This method passes the page to Google Analytics for pageview tracking.
     * @param pageCategory The category of the page here (Search, MyAccount etc.).
     */
    protected void googleAnalyticsPageView(String pageCategory) {
        GoogleAnalyticsWrapper.getInstance(getActivity()).pageViewTracker(pageCategory);
    }

    /**
     * This method passes the page to Google Analytics for pageview tracking.
     * @param pageCategory The category of the page here (Search, MyAccount etc.).
     * @param dimensions The custom dimensions for the search.
     */
    protected void googleAnalyticsPageView(String pageCategory, GaSearchCustomDimensions dimensions) {
        GoogleAnalyticsWrapper.getInstance(getActivity()).pageViewTracker(pageCategory, dimensions);
    }


    /**
     * Tracks an event without a label.
     * @param pageCategory - The page category
     * @param adDimensions - The ad dimensions for tracking
     * @param searchDimensions - The search custom dimensions for tracking
     * @param eventCategory - The event category
     * @param eventAction - Specifying the action
     */
    protected void _googleAnalyticsTrackEvent(String pageCategory,
            GaAdCustomDimensions adDimensions, GaSearchCustomDimensions searchDimensions,
            String eventCategory, String eventAction) {
        // Passes a null label and lets the six-argument overload add an event value of 0.
        googleAnalyticsTrackEvent(pageCategory, adDimensions, searchDimensions, eventCategory, eventAction, null);
    }

    /**
     * This method passes individual Events for tracking in Google Analytics
     * @param eventCategory Specify the action category
     * @param eventAction Specifying the action
     */
    protected void googleAnalyticsTrackEvent(String eventCategory, String eventAction) {
        // Every short overload funnels into the seven-argument version, with null for absent
        // fields and 0 as the event value.
        googleAnalyticsTrackEvent(null, null, null, eventCategory, eventAction, null, 0);
    }

    /**
     * This method passes individual Events for tracking in Google Analytics
     * @param eventCategory Specify the action category
     * @param eventAction Specifying the action
     */
    protected void googleAnalyticsTrackEvent(String pageCategory, String eventCategory, String eventAction) {
        googleAnalyticsTrackEvent(pageCategory, null, null, eventCategory, eventAction, null, 0);
    }

    /**
     * This method passes events for google analytics tracking
     * @param eventCategory Category of Action
     * @param eventAction Type of action.
     * @param eventLabel The label of the action
     */
    protected void googleAnalyticsTrackEvent(String pageCategory, String eventCategory, String eventAction,
            String eventLabel) {
        googleAnalyticsTrackEvent(pageCategory, null, null, eventCategory, eventAction, eventLabel, 0);
    }

    /**
     * This method passes events for Ga tracking.
     * @param adDimensions The ad data for custom tracking
     * @param eventCategory The category of the action
     * @param eventAction The type of action
     * @param eventLabel The label of the action
     */
    protected void googleAnalyticsTrackEvent(String pageCategory, GaAdCustomDimensions adDimensions,
            String eventCategory, String eventAction, String eventLabel) {
        googleAnalyticsTrackEvent(pageCategory, adDimensions, null, eventCategory, eventAction, eventLabel, 0);
    }

    /**
     * This method passes events for google analytics tracking.
     * @param searchDimensions Custom search data
     * @param eventCategory The category of the action
     * @param eventAction The type of action
     * @param eventLabel The label of the action
     */
    protected void googleAnalyticsTrackEvent(String pageCategory, GaSearchCustomDimensions searchDimensions,
            String eventCategory, String eventAction, String eventLabel) {
        googleAnalyticsTrackEvent(pageCategory, null, searchDimensions, eventCategory, eventAction, eventLabel, 0);
    }

    /**
     * This method passes events for google analytics tracking.
     * @param adDimensions Custom Ad data
     * @param searchDimensions Custom search data
     * @param eventCategory The category of the action
     * @param eventAction The type of action
     * @param eventLabel The label of the action
     */
    protected void googleAnalyticsTrackEvent(String pageCategory, GaAdCustomDimensions adDimensions,
            GaSearchCustomDimensions searchDimensions, String eventCategory, String eventAction, String eventLabel) {
        googleAnalyticsTrackEvent(pageCategory, adDimensions, searchDimensions, eventCategory, eventAction,
                eventLabel, 0);
    }

    /**
     * This method passes events for google analytics tracking.
     * @param adDimensions Custom Ad data
     * @param searchDimensions Custom search data
     * @param eventCategory Specify the category of the action
     * @param eventAction Specify the type of action
     * @param eventLabel Specify the label of the action
     * @param eventValue The value for the event
     */
    protected void googleAnalyticsTrackEvent(String pageCategory, GaAdCustomDimensions adDimensions,
            GaSearchCustomDimensions searchDimensions, String eventCategory, String eventAction, String eventLabel,
            int eventValue) {
        // A null action is sent as "EVENT". All other arguments, including nulls, go through
        // unchanged.
        GoogleAnalyticsWrapper.getInstance(getActivity()).eventTracker(pageCategory, adDimensions, searchDimensions,
                eventCategory, eventAction == null ? "EVENT" : eventAction, eventLabel, eventValue);
    }

    /**
     * This method passes social events for google analytics tracking.
     * @param socialNetwork The name of the social network
     * @param socialAction Specify the type of action
     * @param socialTarget Specify the target of the action
     */
    protected void googleAnalyticsTrackSocial(String socialNetwork, String socialAction, String socialTarget) {
        // A null network is sent as "unknown" and a null action as "EVENT". The target is passed
        // as given, even when null.
        GoogleAnalyticsWrapper.getInstance(getActivity()).socialTracker(socialNetwork == null ? "unknown" :
                socialNetwork, socialAction == null ? "EVENT" : socialAction, socialTarget);
    }

    /**
     * Simple interface for clients wanting to be notified when the dialog's view
     * is inflated and can therefore populate the dialog with meaningful values.
     *
     */
    public interface OnInflateViewListener {
        /**
         * Called immediately after the view associated with the dialog has been inflated.
         *
         * @param dialogName The name of the dialog.
         * @param view The view that was inflated.
         * @param callbackObject The callback object supplied by the client.
         */
        void onInflateView(final String dialogName, final View view, final Bundle callbackObject);
    }

    /**
     * Event raised to indicate that the user cancelled the dialog.
     *
     */
    public interface OnCancelListener {
        /**
         * Called when the dialog has been cancelled.
         *
         * @param dialogName The name of the dialog.
         * @param callbackObject The callback object supplied by the client.
         */
        void onCancel(final String dialogName, final Bundle callbackObject);
    }

    /**
     * Simple interface for boiler plate callback mechanism.
     * <p>Use the dialogName to ensure that events are handled properly.</p>
     * <p>This callback will pass information about which button was
     * clicked back to the client.</p>
     *
     */
    public interface OnClickListener {
        /** Convenience constant indicating that the positive button was clicked. */
        public static final int BUTTON_POSITIVE = -1;
        /** Convenience constant indicating that the neutral button was clicked. */
        public static final int BUTTON_NEUTRAL = -3;
        /** Convenience constant indicating that the negative button was clicked. */
        public static final int BUTTON_NEGATIVE = -2;

        /**
         * Called when a dialog button is clicked.
         *
         * @param dialogName The name of the dialog.
         * @param which The dialog button that was clicked, see the BUTTON_* constants.
         * @param callbackObject The callback object supplied by the client.
         */
        void onClick(final String dialogName, final int which, final Bundle callbackObject);
    }

    /**
     * Simple interface should be implemented by any client wanting to be notified
     * of key events on a dialog, e.g. menu, back etc.
     *
     */
    public interface OnKeyListener {
        /**
         * Called when a key dispatch is being done to the dialog.
         *
         * @param dialogName The name of the dialog.
         * @param keyCode The code of the key that was pressed
         * @param event The key event.
         * @param callbackObject The callback object supplied by the client.
         * @return True if the key was handled.
         */
        boolean onKey(final String dialogName, final int keyCode, final KeyEvent event, final Bundle callbackObject);
    }
}
