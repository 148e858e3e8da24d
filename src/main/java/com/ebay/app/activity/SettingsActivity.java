/*
 * Hosts a settings fragment whose two checkbox preferences are built in code rather than inflated
 * from XML, each persisted under a key from Constants. The activity adds the fragment once,
 * records an analytics page view each time it resumes, and finishes on the action bar's up arrow.
 */
package com.ebay.app.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

/**
 * Settings from the menu: the default shared preferences the app reads.
 */
public class SettingsActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.SettingsScreenTitle);
        // Only on a fresh start: after a configuration change the framework restores the existing
        // fragment, and replacing it here would throw that restored one away for a new one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In onResume rather than onCreate, so coming back to this screen from another one counts
        // as a new page view.
        GoogleAnalyticsWrapper.getInstance(this).pageViewTracker("Settings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity instead of starting a parent, so the screen underneath
            // returns with its state.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            // Read by HostActivity.onBackPressed: when set, leaving needs a second back press.
            CheckBoxPreference confirmExit = new CheckBoxPreference(getActivity());
            confirmExit.setKey(Constants.CONFIRM_BACK_BUTTON_EXIT);
            confirmExit.setTitle(R.string.ConfirmExitOnBackTitle);
            confirmExit.setSummary(R.string.ConfirmExitOnBackSummary);
            // A preference default is used only while nothing is stored under the key, so changing
            // the site default does not override a choice the user already made.
            confirmExit.setDefaultValue(AppConfig.getInstance().CONFIRM_BACK_BUTTON_EXIT_BY_DEFAULT);
            screen.addPreference(confirmExit);

            // Read by FeedbackLoopView.Helper.shouldShow.
            CheckBoxPreference feedbackOptOut = new CheckBoxPreference(getActivity());
            feedbackOptOut.setKey(Constants.FEEDBACK_LOOP_OPT_OUT);
            feedbackOptOut.setTitle(R.string.FeedbackOptOutTitle);
            feedbackOptOut.setSummary(R.string.FeedbackOptOutSummary);
            feedbackOptOut.setDefaultValue(false);
            screen.addPreference(feedbackOptOut);

            setPreferenceScreen(screen);
        }
    }
}
