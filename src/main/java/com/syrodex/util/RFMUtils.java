/*
 * Static helpers for reading device and screen data, decoding and validating URLs, sorting URLs
 * into special app links and video files, checking connectivity, issuing ids and choosing a video
 * bitrate cap. Shared state is a lazily created HTTP context and cookie store, each handed out as
 * a single instance under the class lock, plus a hardware acceleration flag and an atomic id
 * counter.
 */
package com.syrodex.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint("SimpleDateFormat")
public class RFMUtils {

	private static final AtomicInteger uniqueIdCounter = new AtomicInteger(1);

	private static HttpContext httpContext;
	private static CookieStore cookieStore;
	private static boolean hwAcceleration = false;

	public static final int MAX_BITRATE_HD_KB = 2000;
	public static final int MAX_BITRATE_CELLULAR_KB = 600;

	/**
	 * Device id 
	 */
	public static String fetchDeviceId(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		String deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		return deviceId;
	}


	public static DisplayMetrics fetchScreenSize(Context context) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	public static String decodeUrl(String url) {
		try{
			// If decoding throws out of decodeUrlRepeatedly, the input url is returned unchanged.
			url = decodeUrlRepeatedly(url);
		}catch(Exception e){
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMUtils","decodeurl", "Error while trying to decode Url "+url+" error: " + e.getMessage());
			}
		}
		return url;
	}

	private static String decodeUrlRepeatedly(String url) {
		String temp = url, decoded = url;
		// At most five passes, and a pass that changes nothing ends the loop. For "a%2520b", pass
		// one gives "a%20b", pass two gives "a b", and pass three leaves it unchanged and stops,
		// returning "a b".
		for (int i = 0; i < 5; i++) {
			try {
				decoded = URLDecoder.decode(temp, "UTF-8");
				if (decoded.equals(temp)) {
					break;
				} else {
					temp = decoded;
				}
			} catch (Exception e) {
				if (RFMLog.canLogErr()) {
					e.printStackTrace();
				}
				if (temp.contains("%")) {
					temp = temp.replaceAll("%", "");
				}
			}
		}
		return decoded;
	}

	public static boolean isRequestSpecialAppLink(final String absUrl) {
		// Matching is by prefix or substring with no parsing, so a URL that merely contains one of
		// these strings, for example in its query, also counts; a null url throws
		// NullPointerException.
		return absUrl.startsWith("mailto:") ||
				absUrl.startsWith("geo:0,0?q=") ||
				absUrl.startsWith("market://") ||
				absUrl.contains("maps.google.com/maps") ||
				absUrl.contains("play.google.com/store") ;
	}

	public static boolean isRequestVideoLink(final String absUrl) {
		// Case-sensitive suffix test on the whole string: "clip.MP4" or "clip.mp4?x=1" is not
		// treated as a video link.
		return absUrl.endsWith(".mp4") ||
				absUrl.endsWith(".webm") ||
				absUrl.endsWith(".mpeg") ||
				absUrl.endsWith(".3gp") ||
				absUrl.endsWith(".wmv") ||
				absUrl.endsWith(".avi") ||
				absUrl.endsWith(".mov");
	}

	public static synchronized HttpContext getHttpContextInstance() {
		if (httpContext == null) {
			httpContext = new BasicHttpContext();
		}
		return httpContext;
	}

	public static synchronized CookieStore getCookieStoreInstance() {
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	public static boolean isHwAccelerationAllowed() {
		return hwAcceleration;
	}

	public static void setHwAccelerationAllowed(boolean hwAccelerationAllowed) {
		hwAcceleration = hwAccelerationAllowed;
	}

	public static int getFillParentLP() {
		// MATCH_PARENT is the API 8 name of FILL_PARENT and both hold -1, so either branch returns
		// the same value.
		if (Build.VERSION.SDK_INT >= 8) {
			return FrameLayout.LayoutParams.MATCH_PARENT;
		} else {
			return FrameLayout.LayoutParams.FILL_PARENT;
		}

	}

	public static boolean checkNetworkStatus(Context context) {
		// Assumes the network is available when its state cannot be checked
		boolean isNetworkAvailable = true;
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMUtils","network","No permission to check satus");
			}
		} else {
			try {
				ConnectivityManager manager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					isNetworkAvailable = true;
					if (RFMLog.canLogVerbose()) {
						RFMLog.v("RFMUtils","network","Network available");
					}
				} else {
					isNetworkAvailable = false;
				}
			} catch (Exception e) {
			}
		}
		return isNetworkAvailable;
	}

	public static boolean isClassAvailable(String className) {
		boolean classAvailable = false;

		try {
			if (Class.forName(className) != null) {
				classAvailable = true;
			}
		} catch (Exception e) {
		}

		return classAvailable;
	}

	public static int generateUniqueId() {
		// Compare-and-set loop: if another thread moves the counter between get and set, it
		// retries. The value read before the increment is returned, so the first call gives 1.
		for (;;) {
			final int result = uniqueIdCounter.get();
			int newValue = result + 1;
			if (newValue > 9223372036854775806L) {
				newValue = 1;
			}
			if (uniqueIdCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static ShapeDrawable drawCircle(Context context, int width, int height,
			int color) {
		// Width and height become the drawable's intrinsic size in pixels and color is an ARGB
		// int; context is not used.
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.setIntrinsicHeight(height);
		oval.setIntrinsicWidth(width);
		oval.getPaint().setColor(color);
		return oval;
	}

	private static NetworkInfo getActiveNetworkInfo2(final Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Get active network info
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				return info;
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static int getMaxBitrateForVideo(final Context context) {
		// Without network info the defaults are mobile type and subtype -1, which the switch below
		// maps to the 600 kbps cellular value.
		int subType = -1, type = ConnectivityManager.TYPE_MOBILE;
		NetworkInfo activeNetInfo = getActiveNetworkInfo2(context);
		if (activeNetInfo != null) {
			try {
				type    = activeNetInfo.getType();
				subType = activeNetInfo.getSubtype();
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
				type    = ConnectivityManager.TYPE_MOBILE;
				// If reading type or subtype throws, the device is treated as mobile on LTE, which
				// yields 1200 kbps.
				subType = TelephonyManager.NETWORK_TYPE_LTE;
			}
		}

		int maxbitrate;
		if (type == ConnectivityManager.TYPE_WIFI) {
			maxbitrate = MAX_BITRATE_HD_KB;
		} else {
			maxbitrate = MAX_BITRATE_CELLULAR_KB;
		}

		int bitrate;
		try {
			CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			bitrate = camcorderProfile.videoBitRate;

			if (bitrate > 0) {
				// The profile reports bits per second, and values above 1000 are converted to
				// kbps; for example, 12,000,000 bps becomes 12000, which is then capped to 2000 on
				// Wi-Fi.
				if (bitrate > 1000) {
					// convert to kbps
					bitrate = bitrate / 1000;
				}
			}
			bitrate = Math.min(bitrate, maxbitrate);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			// If the profile cannot be read, the HD value 2000 is used even off Wi-Fi, though the
			// switch below still replaces it for mobile and Bluetooth.
			bitrate = MAX_BITRATE_HD_KB;
		}

		// For mobile and Bluetooth the camera-based value is replaced entirely by one chosen from
		// the subtype: LTE and HSPA give 1200, HSDPA and HSPA+ give 2000, and any other subtype
		// gives 600. Other non-Wi-Fi types keep the camera value capped at 600.
		if (type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_BLUETOOTH) {
			switch (subType) {
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					bitrate = 1200;
					break;

				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					bitrate = MAX_BITRATE_HD_KB;
					break;

				default:
					bitrate = MAX_BITRATE_CELLULAR_KB;
			}
		}
		return bitrate;
	}
	
	/** 
	 * Validate URL - checks whether URL is improperly encoded 
	 * or it is unencoded
	 */
	public static String validateURL(String urlString) throws Exception{
		// Returns a normalised URL string by one of three paths. The last two throw for URLs that
		// are not absolute or whose protocol Java does not know; the first skips URI checks
		// altogether.
		URL url;
		//If URL is improperly encoded, the percentages are removed
		if(isImproperlyEncoded(urlString)){
			if(!urlString.contains("%")){
				throw new UnsupportedEncodingException("Invalid URL, " +
						"improperly encoded url: "+ urlString);
			}
			// Every '%' is removed and the rest is returned without further checks, so "a%zz"
			// becomes "azz".
			urlString  = urlString.replaceAll("%", "");
		} 
		//if URL is unencoded, we convert it to URI
		else if(isUnencodedUrl(urlString)){
			final URI uri = toEncodedUri(urlString);
			url = uri.toURL();
			urlString = url.toString();
		} else {
			final URI uri = new URI(urlString);
			url = uri.toURL();
			urlString = url.toString();
		}

		return urlString;		
	}
	
	private static boolean isImproperlyEncoded(final String urlString) {
		try {
			// Only whether decoding succeeds matters; the result is discarded. Malformed escapes
			// such as "%zz" or a trailing "%" throw IllegalArgumentException, which the general
			// catch reports as improperly encoded.
			URLDecoder.decode(urlString, "UTF-8");
			return false;
		} catch (UnsupportedEncodingException e) {
			return true;
		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				e.printStackTrace();
			}
			return true;
		}
	}

	private static boolean isUnencodedUrl(String url){
		boolean unencoded = true;
		URI uri = null;

		try {
			// URI parsing fails on characters it does not allow unquoted, such as a space, and
			// that failure marks the URL as unencoded.
			uri = new URI(url);
			unencoded = false;
		} catch (URISyntaxException e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.d("RFMUtils","network","Url is not encoded, url:"+url);
				e.printStackTrace();
			}
			unencoded = true;
		}
		return unencoded;
	}

	private static URI toEncodedUri(final String url)throws Exception {
		try {
			final URL URL = new URL(url);
			// The multi-argument URI constructor quotes characters that are illegal in each
			// component; new URL before it throws MalformedURLException for a missing or unknown
			// protocol, which is logged and rethrown.
			final URI uri = new URI(URL.getProtocol(),
					URL.getUserInfo(), URL.getHost(), URL.getPort(),
					URL.getPath(), URL.getQuery(), URL.getRef());

			return uri;
		} catch (Exception e) {
			if(RFMLog.canLogVerbose()){
				RFMLog.v("RFMUtils","network","Failed to convert url to uri: " + url);
			}
			throw e;
		}
	}
}
