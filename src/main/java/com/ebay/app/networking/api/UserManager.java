/*
 * Keeps one process-wide instance that tracks two kinds of identity: which built-in API credential
 * pair is in use, and which end user is logged in. Only the credential index is persisted, in the
 * "LoginData" preferences; it is resolved to a username/password pair from
 * ClassifiedsApiConstants. Login state, user ID, token, timestamp and the JSON user profile live
 * in the same preferences, under keys suffixed with the logged-in username. Request classes read
 * the user ID or username and the token from here. A UserProfile is cached in memory on first use
 * and written back only by commitUserProfile.
 */
package com.ebay.app.networking.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.UserAuthentication;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PrefixPreferences;

import java.security.MessageDigest;

import junit.framework.Assert;

/**
 * API user profile manager and user settings cache.
 *
 * Primary object is the API credential index, which selects the API authentication
 * credentials to be used.
 *
 * Only one user can be logged in at a time, and that user's profile is tracked in the cache.
 */
public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Column positions within each apiCredentials row: the username comes first, then the
     * password.
     */
    private static final int USERNAME = 0;
    private static final int PASSWORD = 1;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static UserManager singleton = null;

    /**
     * In-memory copy of the selected credential row. getNewApiCredentials changes the pair, but
     * only saveApiCredentials updates this index and persists it.
     */
    private int apiCredentialIndex;
    private String apiUsername;
    private String apiPassword;
	
	public static UserManager getInstance() {
		if (singleton == null) {
			singleton = new UserManager();
		}
		return singleton;
	}
	
	private UserManager() {
        apiCredentialIndex = 0;
        apiUsername = "";
        apiPassword = "";
        profile = null;
	}

    /**
     * Get user local storage.
     * @param prefName Storage preference name.
     * @param mode Storage preference mode.
     * @return Shared user preferences.
     */
    private android.content.SharedPreferences getSharedPreference(String prefName, int mode) {

        // All preference access goes through the application context from AppHelper, so every
        // method here reads and writes the same "LoginData" store.
        return AppHelper.getInstance().getSharedPreferences(prefName, mode);
    }

    // API CREDENTIALS

    public int getApiCredentialIndex() {

        return this.apiCredentialIndex;
    }

    public String getApiUsername() {

        return this.apiUsername;
    }

    public String getApiPassword() {

        return this.apiPassword;
    }

    // select the API credentials at the given index.
    public void getNewApiCredentials(int index) throws IndexOutOfBoundsException {
        // Example: with three credential rows, index 3 throws here and the current pair is left
        // unchanged.
        if (index >= ClassifiedsApiConstants.getInstance().apiCredentials.length) {
            // invalid index
            throw new IndexOutOfBoundsException("credential storage failure");
        }
        // This updates only the in-memory pair; call saveApiCredentials afterwards to record the
        // index.
        apiUsername = ClassifiedsApiConstants.getInstance().apiCredentials[index][USERNAME];
        apiPassword = ClassifiedsApiConstants.getInstance().apiCredentials[index][PASSWORD];
    }

    // save the selected API credential index to local storage.
    public void saveApiCredentials(int index) {
        // After clearApiCredentials both fields are null, so saving is skipped until
        // getNewApiCredentials fills them again.
        if ((apiUsername != null) && (apiPassword != null)){

            Log.d(TAG, "saving API credential " + index);
            apiCredentialIndex = index;

            android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
            android.content.SharedPreferences.Editor editor = settings.edit();
            editor.putInt("apiCredentialIndex", apiCredentialIndex);
            // Removes any "Username" and "Password" entries so that storage keeps only the index.
            editor.remove("Username");
            editor.remove("Password");
            editor.commit();
        }
    }

    // load current API credentials from local storage.
    public void loadApiCredentials() {

        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        // Defaults to row 0 when nothing was saved, such as on first launch or after
        // clearApiCredentials.
        apiCredentialIndex = settings.getInt("apiCredentialIndex", 0);

        Log.d(TAG, "load API credential " + apiCredentialIndex);
        apiUsername = ClassifiedsApiConstants.getInstance().apiCredentials[apiCredentialIndex][USERNAME];
        apiPassword = ClassifiedsApiConstants.getInstance().apiCredentials[apiCredentialIndex][PASSWORD];
    }

    // clear current API credentials in local storage.
    public void clearApiCredentials() {
        Log.w(TAG, "reset API credentials");

        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        android.content.SharedPreferences.Editor editor = settings.edit();
        editor.remove("apiCredentialIndex");
        editor.commit();

        // Nulling the pair turns saveApiCredentials into a no-op until new credentials are
        // selected. The index falls back to 0, which matches loadApiCredentials' default.
        this.apiUsername = null;
        this.apiPassword = null;
        this.apiCredentialIndex = 0;
    }


    // USER AUTHENTICATION

    public void loginUser(String username, String password, UserAuthentication authObj) {

        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        android.content.SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("IsLoggedIn", true);
        editor.putString("LoggedInAsUser", username);
        editor.putLong("loginTimeStamp" + username, System.currentTimeMillis());

        // initialize a new user profile
        UserProfile prof = new UserProfile();
        // Each login resets the stored profile for this username to an empty one. The cached
        // profile field is not changed here.
        editor.putString("userProfile" + username, prof.toJsonObject().toString());

        // With the authentication API, the server-issued ID or email and the token are stored.
        // Otherwise the plain password is kept under LoggedInPassword, where getLoggedInPassword
        // reads it back.
        if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI) {

            // User Authentication API.  Store user ID value.
            switch (ClassifiedsApiConstants.getInstance().userAuthenticationMethod) {
                case UserId:
                    // The key is "userId" plus the username, which getLoggedInUserId reads back;
                    // for user "ann" the key is "userIdann".
                    editor.putString("userId" + username, authObj.userId);
                    break;
                case Email:
                    editor.putString("userId" + username, authObj.email);
                    break;
                default:
                    // Assert.fail throws AssertionFailedError, so login aborts before the commit
                    // below and nothing from this editor is saved.
                    Assert.fail("supportsUserAuthenticationAPI enabled without userAuthenticationMethod");
            }

            // Authenticated User Token
            setLoggedInUserToken(username, authObj.token);
        } else {

            // Digest Authentication.  Save the user password.
            editor.putString("LoggedInPassword", password);
        }
        editor.remove("UserDigest" + username);
        editor.commit();

    }

    /**
     * Hashes the password bytes with SHA-1, Base64-encodes the hash with default flags and
     * prefixes the username. Any exception, including a null password, is logged and yields the
     * empty string.
     */
    public static String getDigestString(String username, String password) {

        // Get the cryptographic digest of the user credentials

        String digest_string = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(password.getBytes());
            digest_string = Base64.encodeToString(md.digest(), 0);

            digest_string = "email=" + username +
                    "\", \"password=" + digest_string;

        } catch (Exception e) {
            Log.e(TAG, "getDigestString failure:", e);
        }
        return digest_string;
    }

    public void logoutUser() {

        final Context context = AppHelper.getInstance();

        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        SharedPreferences.Editor editor = settings.edit();

        // The username must be read before the per-user keys are removed, because every such key
        // is suffixed with it. LoggedInAsUser itself stays in storage.
        String username = this.getLoggedInUsername();

        editor.putBoolean("IsLoggedIn", false);
        // Under the authentication API no password was stored at login, so only the other mode
        // needs this removal.
        if (!ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI) {
            editor.remove("LoggedInPassword");
        }
        editor.remove("UserDigest" + username);

        editor.remove("userId" + username);
        editor.remove("userToken" + username);
        editor.remove("userProfile" + username);
        editor.remove("loginTimeStamp" + username);

        editor.commit();

        // Also clears the remembered email used by the posting and my-ads flows, which is kept in
        // separate prefixed preference stores.
        PrefixPreferences postSettings = PrefixPreferences.getSharedPreferences(context, "Post", 0);
        PrefixPreferences.Editor postEditor = postSettings.edit();
        postEditor.remove("StepFiveAttributeEmail");
        postEditor.commit();

        PrefixPreferences myAdsSettings = PrefixPreferences.getSharedPreferences(context, "MyAds", 0);
        PrefixPreferences.Editor myAdsEditor = myAdsSettings.edit();
        myAdsEditor.remove("StepFiveAttributeEmail");
        myAdsEditor.commit();

        // The next getUserProfile call reloads the profile. Because the profile key was just
        // removed, it parses an empty string and gets the default values.
        profile = null;
    }

    /**
     * Wipes every LoginData key, including the credential index and rememberMe. The cached profile
     * and the in-memory credentials are left unchanged.
     */
    public void clear()
    {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        android.content.SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public boolean isLoggedIn() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        // Only this flag is checked; the username and token keys are not consulted.
        return settings.getBoolean("IsLoggedIn", false);
    }

    public String getLoggedInUsername() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        // Returns "" when nobody has logged in. The per-user getters below check for this so they
        // do not read keys built from an empty name.
        return settings.getString("LoggedInAsUser", "");
    }

    public String getLoggedInPassword() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        return settings.getString("LoggedInPassword", "");
    }

    public String getLoggedInUserId() {
        String userId = "";
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        String username = getLoggedInUsername();
        // With an empty username the lookup is skipped and "" is returned.
        if (username.length() > 0) {
            userId = settings.getString("userId" + username, "");
        }
        return userId;
    }

    public void setLoggedInUserToken(String username, String token) {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userToken" + username, token);
        editor.commit();
    }

    public String getLoggedInUserToken() {
        String userToken = "";
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        String username = getLoggedInUsername();
        if (username.length() > 0) {
            userToken = settings.getString("userToken" + username, "");
        }
        return userToken;
    }

    public void resetUserToken() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        android.content.SharedPreferences.Editor editor = settings.edit();
        // Stores an empty token instead of removing the key, so getLoggedInUserToken returns "" in
        // both cases.
        editor.putString("userToken" + getLoggedInUsername(), "");
        editor.commit();
    }

    public boolean getRememberMe() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        // When rememberMe was never set, the AppConfig default applies.
        boolean remember = settings.getBoolean("rememberMe", AppConfig.getInstance().DEFAULT_REMEMBER_ME_STATE);

        // This getter has a side effect: whenever remember is true, it removes the current user's
        // UserDigest key before returning.
        if(remember){
            android.content.SharedPreferences.Editor editor = settings.edit();
            String username = getLoggedInUsername();
            editor.remove("UserDigest" + username);
            editor.commit();
        }
        return remember;
    }

    public void setRememberMe(boolean value) {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        android.content.SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("rememberMe", value);
        editor.commit();
    }

    public long getLastLoginTimestamp() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        String username = getLoggedInUsername();
        // A value of 0 means no login was recorded or resetLastLoginTimestamp was called.
        return settings.getLong("loginTimeStamp" + username, 0);
    }

    public void updateLastLoginTimestamp() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        String username = getLoggedInUsername();
        android.content.SharedPreferences.Editor editor = settings.edit();
        editor.putLong("loginTimeStamp"+username, System.currentTimeMillis());
        editor.commit();
    }

    public void resetLastLoginTimestamp() {
        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        String username = getLoggedInUsername();
        android.content.SharedPreferences.Editor editor = settings.edit();
        editor.putLong("loginTimeStamp"+username, 0);
        editor.commit();
    }

    // USER PROFILE
    private UserProfile profile;

    /**
     * Returns the same cached object on later calls, so edits are shared by all callers but are
     * persisted only by commitUserProfile. With no logged-in username, an empty profile is cached
     * and returned.
     */
    public UserProfile getUserProfile() {

        if (profile != null){
            return profile;
        } else{
            android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
            String username = getLoggedInUsername();
            if (username.length() > 0) {
                String json = settings.getString("userProfile" + username, "");
                profile = new UserProfile(json);
            } else {
                Log.w(TAG, "created new empty UserProfile");
                profile = new UserProfile();
            }
            return profile;
        }
    }

    public void commitUserProfile() {

        android.content.SharedPreferences settings = getSharedPreference("LoginData", 0);
        android.content.SharedPreferences.Editor editor = settings.edit();
        String username = getLoggedInUsername();
        if (username.length() > 0) {
            // Writes the cached profile. getUserProfile must have run first, because the field is
            // null after construction and after logout.
            editor.putString("userProfile" + username, profile.toJsonObject().toString());
            editor.commit();
        } else {
            Log.e(TAG, "cannot commit UserProfile without a username");
        }
    }
}
