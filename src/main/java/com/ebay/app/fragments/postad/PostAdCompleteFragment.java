/*
 * Shows the confirmation screen after an ad is posted or edited, picking header and message text
 * from a "type" argument and the Ad passed in the arguments. onCreate reads the arguments, and
 * onCreateView inflates the layout and calls setViewText, which sets the isNewAd and
 * isUserManagedAd flags. Those flags then decide whether the feedback survey and promote option
 * show and where the buttons lead. onResume rechecks login state to show or hide promotion and
 * relabel the post button. A click either clears the stack or pushes a promote-order fragment
 * carrying the ad.
 */
package com.ebay.app.fragments.postad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.AdListFragment;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.PromoteCreateOrderFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.widgets.FeedbackLoopView;

public class PostAdCompleteFragment extends PostAdSuperFragment implements View.OnClickListener {

    private FeedbackLoopView feedbackLoopView;
    private Button postNewAdButton;
    private Button promoteAdButton;
    private TextView headerView;
    private TextView messageView;
    private View rootView;

    /**
     * Kept only when the fragment has no arguments bundle; it matches no named branch in
     * setViewText, so it takes the final confirm-by-email branch.
     */
    private String type = "PostAdSuccessNeedActivate";
    private Ad ad = null;

    /**
     * Both flags keep these defaults until setViewText runs in onCreateView; onResume and the
     * click handlers read them afterwards.
     */
    private boolean isNewAd = false;
    private boolean isUserManagedAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            type = args.getString("type");
            ad = (Ad) args.getParcelable("ad");
        }

        AdListFragment.setIgnoreRefresh(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.postad_complete, container, false);

        postNewAdButton = (Button)rootView.findViewById(R.id.postAnotherAd);
        postNewAdButton.setOnClickListener(this);
        promoteAdButton = (Button)rootView.findViewById(R.id.promoteAd);
        promoteAdButton.setOnClickListener(this);
        headerView = (TextView)rootView.findViewById(R.id.splashHeader);
        messageView = (TextView)rootView.findViewById(R.id.splashMessage);

        // Must run before the survey and promote checks below, because it sets the two flags that
        // both checks read.
        setViewText();

        feedbackLoopView = (FeedbackLoopView)rootView.findViewById(R.id.feedback_loop_view);
        // The survey appears only for new ads, which is every type except EditAdSuccess, and only
        // when the helper allows it; the tracking data ties it to the ad's category, location and
        // id.
        if (isNewAd && FeedbackLoopView.Helper.shouldShow(mContext)) {
            feedbackLoopView.setVisibility(View.VISIBLE);
            feedbackLoopView.setGAData("PostAdSurvey", "PostAdSuccess", ad.getCategoryId(), ad.getLocationId(), ad.getId());
        } else {
            feedbackLoopView.setVisibility(View.GONE);
        }

        // Promote is only offered for user-managed ads that are active, unless the ad status is ignored.
        if (!AppConfig.getInstance().SUPPORTS_PROMOTE_AD || !isUserManagedAd || !(ad.isActive() || AppConfig.getInstance().SUPPORTS_PROMOTE_AD_IGNORE_AD_STATUS)) {
            // Hides the divider with the button, and the secondary message too; onResume
            // recomputes this visibility using login state.
            setPromoteButtonVisibility(View.GONE);
            rootView.findViewById(R.id.splashSecondaryMessage).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Login state is read before the superclass resume runs, and the same value drives both
        // decisions below.
        boolean isLoggedIn = UserManager.getInstance().isLoggedIn();

        super.onResume();

        if (isUserManagedAd && AppConfig.getInstance().SUPPORTS_PROMOTE_AD) {
            // Example: a managed ad with promotion supported and the user logged in, but the ad
            // inactive and the ignore-status flag off, gives GONE.
            int visibility = isLoggedIn && (ad.isActive() || AppConfig.getInstance().SUPPORTS_PROMOTE_AD_IGNORE_AD_STATUS)
                    ? View.VISIBLE : View.GONE;

            setPromoteButtonVisibility(visibility);
            rootView.findViewById(R.id.splashSecondaryMessage).setVisibility(visibility);
        } else {
            setPromoteButtonVisibility(View.GONE);
        }

        // Applies only to edited ads (managed but not new). A logged-out user is sent back by
        // clearing the stack; a logged-in user sees the button relabelled My Ads, which matches
        // the redirect in postNewAd.
        if (isUserManagedAd && !isNewAd) {
            if (!isLoggedIn) {
                clearStack();
            } else {
                postNewAdButton.setText(R.string.MyAds);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == postNewAdButton) {
            postNewAd();
        } else if (v == promoteAdButton) {
            promoteAd();
        }
    }

    /**
     * The divider and promote button are always shown or hidden together.
     */
    private void setPromoteButtonVisibility(int visibility) {
        rootView.findViewById(R.id.divider).setVisibility(visibility);
        promoteAdButton.setVisibility(visibility);
    }

    private void setViewText() {
        StringBuilder message = new StringBuilder();
        getPostData().get("title");
        String header;

        // PostAdSuccessActive marks the ad as new and managed, EditAdSuccess as managed only, and
        // every other type as new only. Those other types add confirmation text only when the ad
        // has an email, so otherwise the message stays empty.
        if (type.equals("PostAdSuccessActive")) {
            isNewAd = true;
            isUserManagedAd = true;
            header = getString(R.string.AdPosted);
            // The brand name is substituted into the localized format string.
            message.append(String.format(getString(R.string.PostSuccessNewManagedAd), getString(R.string.brand_name)));
        } else if (type.equals("EditAdSuccess")) {
            isUserManagedAd = true;
            header = getString(R.string.AdEdited);
            message.append(String.format(getString(R.string.PostSuccessEditedAd), getString(R.string.brand_name)));
        } else if (type.equals("PostAdSuccessNeedPaidActivation")) {
            isNewAd = true;
            header = getString(R.string.AdPostedNotActiveYet);
            if (ad.getUserEmail() != null) {
                String confirmationMsg = String.format(getString(R.string.PostSuccessConfirmAd), ad.getUserEmail());
                message.append(confirmationMsg);
            }
        } else {
            isNewAd = true;
            header = getString(R.string.AdPostedConfirmPlease);
            if (ad.getUserEmail() != null) {
                String confirmationMsg = String.format(getString(R.string.PostSuccessConfirmAd),ad.getUserEmail());
                message.append(confirmationMsg);
            }
        }
        headerView.setText(header);
        messageView.setText(message.toString());
    }

    private void postNewAd() {
        boolean isLoggedIn = UserManager.getInstance().isLoggedIn();
        // Always clear the stack to return the user back to landing page.
        clearStack();

        // If it's an edited managed ad and the user is logged in, go to the my ads page upon returning back to the home page.
        if (isUserManagedAd && !isNewAd && isLoggedIn) {
            // Runs after the stack is cleared, and only for a logged-in user's edited managed ad.
            gotoLoginTab(false);
        }
    }

    private void promoteAd() {
        // isEditAd comes from the superclass; the same string serves as both the tracking category
        // and the action.
        String s = isEditAd ? "EditAdSuccess" : "PostAdSuccess";
        googleAnalyticsTrackEvent(s, new GaAdCustomDimensions(ad), s, "FeatureAdBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
        startPromoteFlow();
    }

    private void startPromoteFlow() {
        BaseFragment fragment = new PromoteCreateOrderFragment();
        Bundle args = new Bundle();
        args.putParcelable("ad", ad);
        // Tells the promote screen it was opened from this flow and whether the ad is new.
        args.putBoolean("fromPostOrEdit", true);
        args.putBoolean("isNewAd", isNewAd);
        fragment.setArguments(args);
        pushToStack(fragment);
    }
}
