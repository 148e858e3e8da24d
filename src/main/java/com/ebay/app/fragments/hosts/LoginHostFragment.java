/*
 * Picks the login screen or the user's ad list as root, from the login state at the moment the
 * root is built. For editing it keeps one PostAdData draft marked as an edit, saved and restored
 * with the host state. A map of step validity decides whether posting is allowed. Two static
 * listener lists carry login changes and edit validity to whoever registered, apart from any host
 * instance.
 */
package com.ebay.app.fragments.hosts;

import android.os.Bundle;

import com.ebay.app.activity.PostAdHost;
import com.ebay.app.activity.ValidationListener;
import com.ebay.app.config.Constants;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.UserAdsLoginFragment;
import com.ebay.app.model.PostAdData;
import com.ebay.app.networking.api.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * My Ads drawer entry: the login screen, then the user's ads. It is also the post ad host of the
 * steps used to edit one of those ads, and it keeps the app-wide login and edit state listeners.
 */
public class LoginHostFragment extends HostFragment implements PostAdHost, ValidationListener {

    public interface LoginStateListener {
        void onLoginStateChange(boolean isLoggedIn);
    }

    /**
     * Copy-on-write lists let a listener add or remove itself while a notification is going
     * through the list.
     */
    private static final List<LoginStateListener> loginStateListeners = new CopyOnWriteArrayList<LoginStateListener>();
    private static final List<PostAdStateListener> postAdStateListeners = new CopyOnWriteArrayList<PostAdStateListener>();

    private PostAdData postData;
    /**
     * Validity of each edited step, keyed by the step's tag.
     */
    private Map<String, Boolean> stepValidity = new HashMap<String, Boolean>();

    public static void addLoginStateListener(LoginStateListener listener) {
        // The contains check keeps one registration per listener, so each listener gets one call
        // per change.
        if (!loginStateListeners.contains(listener)) {
            loginStateListeners.add(listener);
        }
    }

    public static void removeLoginStateListener(LoginStateListener listener) {
        loginStateListeners.remove(listener);
    }

    public static void notifyLoginStateListeners(boolean isLoggedIn) {
        for (LoginStateListener listener : loginStateListeners) {
            listener.onLoginStateChange(isLoggedIn);
        }
    }

    public static void addPostAdStateListener(PostAdStateListener listener) {
        if (!postAdStateListeners.contains(listener)) {
            postAdStateListeners.add(listener);
        }
    }

    public static void removePostAdStateListener(PostAdStateListener listener) {
        postAdStateListeners.remove(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which creates restored fragments that read the draft.
        if (savedInstanceState != null) {
            postData = savedInstanceState.getParcelable("postData");
        }
        // A fresh start, or a saved state without a draft, gets a new edit draft.
        if (postData == null) {
            postData = newEditData();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("postData", postData);
    }

    @Override
    public BaseFragment getInitialFragment() {
        if (UserManager.getInstance().isLoggedIn()) {
            return new MyAdListFragment();
        }
        return new UserAdsLoginFragment();
    }

    @Override
    public PostAdData getPostData() {
        return postData;
    }

    @Override
    public String getPrefsPrefix() {
        return Constants.MYADS_PREFIX;
    }

    @Override
    public void clearPostData() {
        // The validity map is cleared along with the draft, so marks left from an earlier edit
        // cannot block the next one.
        postData = newEditData();
        stepValidity.clear();
    }

    /**
     * The edited ad can be posted only while every step reports itself valid.
     */
    @Override
    public void onValidationChanged(String fieldIdentifier, boolean stillFocused) {
        // The second argument is stored as the step's validity. The map is not saved with the
        // instance state, so after a restore it starts empty until the steps report again.
        // Example: title true and price false send false to listeners; a later price true sends
        // true. An empty map counts as valid.
        stepValidity.put(fieldIdentifier, stillFocused);
        boolean isValid = !stepValidity.containsValue(Boolean.FALSE);
        for (PostAdStateListener listener : postAdStateListeners) {
            listener.onPostAdStateChange(isValid);
        }
    }

    private static PostAdData newEditData() {
        PostAdData data = new PostAdData();
        data.setIsEditAd(true);
        return data;
    }
}
