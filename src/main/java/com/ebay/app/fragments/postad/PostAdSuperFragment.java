/*
 * Shared base for the post-ad step fragments, such as the category and location step. In onCreate
 * it finds a host, either the activity or the parent fragment implementing PostAdHost, which owns
 * the post data and the preferences prefix, and finds a ValidationListener the same way. The
 * getPostFlow accessors read the current flow values from prefix-scoped preferences, falling back
 * to StateUtils saved ids for category and location. gaPostCustomDimensions gathers these values
 * for analytics, and sendPostFlowPageView uses them to report a page only when its name differs
 * from the last one sent. Anything that goes through the host needs onCreate to have run and found
 * one.
 */
package com.ebay.app.fragments.postad;

import android.os.Bundle;

import com.ebay.app.activity.PostAdHost;
import com.ebay.app.activity.ValidationListener;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.PostAdData;
import com.ebay.app.util.PostAdHelpers;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.analytics.GaAdCustomDimensions;

public class PostAdSuperFragment extends BaseFragment
{
    private PostAdHost host; 
   
    protected ValidationListener vl;
    protected boolean isEditAd = false;
    
    /**
     * Static, so the flag is shared by every post-flow fragment; the category and location step
     * sets it once it has sent its begin event.
     */
    protected static boolean beginEventSent = false;
    public static boolean temporarilySupressPostFlowGaActivity = false;

    /**
     * Static, so duplicate suppression spans fragment instances until
     * clearRecentPostFlowPageViewName resets it.
     */
    private static String recentPostFlowPageView = "";

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // The host is either the surrounding activity (when it implements PostAdHost) or the parent fragment.
        if ( getActivity() instanceof PostAdHost )
        {
            host = (PostAdHost)getActivity();
        }
        else if ( getParentFragment() instanceof PostAdHost )
        {
            host = (PostAdHost)getParentFragment();
        }

        // Check if we are in edit ad mode
        this.isEditAd = getPostData().isEditAd();

        // Listener is either the surrounding activity or the parent fragment
        if( getActivity() instanceof ValidationListener )
            vl = (ValidationListener)getActivity();
        else if( getParentFragment() instanceof ValidationListener )
            vl = (ValidationListener)getParentFragment();
    }

    protected void clearPostData()
    {
        // The host's in-memory data is cleared first, then the prefix-scoped preferences that the
        // getPostFlow accessors read.
        host.clearPostData();

        // Clear the default prefs.
        PostAdHelpers.clearPostAdPrefs(this.getActivity(), getPrefsPrefix());
    }

    protected PostAdData getPostData()
    {
        return host.getPostData();
    }

    protected String getPrefsPrefix()
    {
        return host.getPrefsPrefix();
    }

    protected String getPostFlowAdType()
    {
        return getPostFlowAdType(getSettings());
    }

    protected String getPostFlowAdType(PrefixPreferences settings)
    {
        String adToken = settings.getString("PostAdType", "");
        // A stored null and an empty value both come back as "", so callers never get null here.
        if( adToken == null || adToken.length() == 0 )
            adToken = "";
        return adToken;
    }

    protected String getPostFlowPriceType()
    {
        return getPostFlowPriceType(getSettings());
    }

    protected String getPostFlowPriceType(PrefixPreferences settings)
    {
        String priceToken = settings.getString("Price", "");
        if( priceToken == null || priceToken.length() == 0 )
            priceToken = "";
        return priceToken;
    }

    protected String getPostFlowPriceAmount()
    {
        return getPostFlowPriceAmount(getSettings());
    }


    protected String getPostFlowPriceAmount(PrefixPreferences settings)
    {
        String amount = settings.getString("PriceAmount", "");
        if( amount == null || amount.length() == 0 )
            amount = "";
        else
        {
            // Truncates rather than rounds: "12.99" becomes "12" and "12" is unchanged when
            // fractional prices are hidden.
            if(!AppConfig.getInstance().SHOW_FRACTIONAL_PRICE)
            {
                if( amount.contains(".") )
                    amount = amount.substring(0, amount.indexOf("."));//truncate the fractional piece.
            }
        }

        return amount;
    }

    protected String getPostFlowCategoryId()
    {
        return getPostFlowCategoryId(getSettings());
    }

    protected String getPostFlowCategoryId(PrefixPreferences settings)
    {
        // The prefix-scoped preference wins; the StateUtils default is used only when it is
        // missing or empty, and the result is null if both are absent.
        String selectedCategoryId = settings.getString("PostAdCategory", null);
        if( selectedCategoryId == null || selectedCategoryId.equals("") )
        {
            selectedCategoryId = StateUtils.getSavedPostAdCategoryId();
        }

        return selectedCategoryId;
    }

    protected String getPostFlowLocationId()
    {
        return getPostFlowLocationId(getSettings());
    }

    protected String getPostFlowLocationId(PrefixPreferences settings)
    {
        String selectedLocationId = settings.getString("PostAdLocation", null);
        if( selectedLocationId == null || selectedLocationId.equals("") )
        {
            selectedLocationId = StateUtils.getSavedPostAdLocationId();
        }

        return selectedLocationId;
    }

    private PrefixPreferences getSettings()
    {
        String prefix = getPrefsPrefix();
        // Mode 0 opens the preferences under the same prefix used by clearPostData and the step
        // fragments.
        return PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
    }

    protected String getPostFlowAdId()
    {
        return host.getPostData().getID();
    }

    protected String getPostFlowPictureCount()
    {
        // The picture count is reported as a decimal string, for example 3 becomes "3".
        return Integer.toString(host.getPostData().getImageCount());
    }

    protected GaAdCustomDimensions gaPostCustomDimensions(String adId)
    {
        // Builds the normal post-flow dimensions, then replaces the ad id taken from the post data
        // with the given one.
        GaAdCustomDimensions dims = gaPostCustomDimensions();
        dims.setAdId(adId);
        return dims;
    }

    // Builds the custom dimensions from the post flow state; the ad age is always "0".
    protected GaAdCustomDimensions gaPostCustomDimensions()
    {
        GaAdCustomDimensions dims = new GaAdCustomDimensions();
        PrefixPreferences settings = getSettings();

        dims.setCategoryId(getPostFlowCategoryId(settings));
        dims.setLocationId(getPostFlowLocationId(settings));
        dims.setAdId(getPostFlowAdId());
        dims.setPriceValue(getPostFlowPriceAmount(settings));
        dims.setPriceType(Ad.getApiPriceTypeName(getPostFlowPriceType(settings)));
        dims.setPictureCount(getPostFlowPictureCount());
        dims.setAdType(getPostFlowAdType(settings));
        dims.setAdAge("0");

        return dims;
    }

    protected void sendPostFlowPageView(String pageName)
    {
        // For example, a second "PostAdCatLoc" in a row sends nothing, while switching to
        // "PostAdCategory" and back sends both.
        if ( ! pageName.equals(recentPostFlowPageView) )
        {
            recentPostFlowPageView = pageName;
            googleAnalyticsPageView(pageName, gaPostCustomDimensions());
        }
    }

    /**
     * The first post step calls this in onCreate, so that its page view is reported again even
     * when it was the last page sent.
     */
    public void clearRecentPostFlowPageViewName() { recentPostFlowPageView = ""; }
}
