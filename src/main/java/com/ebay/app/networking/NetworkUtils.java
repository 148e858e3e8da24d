/*
 * Static helpers for the networking layer: identifying the device, reading an InputStream into
 * bytes or a String, hashing or encrypting strings into Base64 or hex text, checking connectivity,
 * airplane mode and the local IP address, gzipping a request body, and calling a named API method
 * through reflection. The class keeps no state, so each method stands alone. The hash methods pass
 * their digests to convertToBase64 or convertToHex. Most methods swallow exceptions and return a
 * fallback: null from streamToBytes and getActiveNetworkAddress, and an empty string from the hash
 * and AES methods.
 */
package com.ebay.app.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.conn.util.InetAddressUtils;
import org.ebay.apache.http.entity.ByteArrayEntity;

public class NetworkUtils {
    public static final String AES = "AES";
    public static final String SHA1Base64 = "SHA1Base64";
    public static final String MD5Base64 = "MD5Base64";
    public static final String MD5Hex = "MD5Hex";

    public static final String LOG_TAG = "NetworkUtils";
    /**
     * Byte lengths of an MD5 digest (16) and a SHA-1 digest (20).
     */
    private static final int MD5_DIGEST_LENGTH    = 16;
    private static final int SHA1_DIGEST_LENGTH   = 20;

    // device id, falling back to the wifi MAC, the android id and finally a random UUID
    public static String getPhoneUDID(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String udid = tm.getDeviceId();

        if (udid == null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            udid = wifiInfo.getMacAddress();
            if (udid == null) {
                udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // This literal ANDROID_ID value is handled like a missing one.
                if (udid == null || udid.equals("9774d56d682e549c")){
                    // Nothing stores this UUID, so each call returns a new one; the id stays
                    // stable only when an earlier source succeeds.
                    udid = UUID.randomUUID().toString();
                }
            }
        }
        return udid;
    }
	
	/**
	 * Reads in 1024-byte chunks until read returns -1. Returns null for an empty stream and also
	 * on any IOException, even after some data was read, because returnBytes is only set after the
	 * loop ends. The caller still owns the stream and must close it.
	 */
	public static byte[] streamToBytes(InputStream is) {
		byte[] byteData = new byte[1024];
		byte[] returnBytes = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c, totalBytes=0;
        
        try { 
            while ((c = is.read(byteData, 0, byteData.length)) != -1) { 
                    bytes.write(byteData, 0, c); 
                    totalBytes += c;
            } 
            
            if (totalBytes > 0)
            	returnBytes = bytes.toByteArray();

            bytes.close(); 
        } catch (IOException e) { 
            
             
        } 
		return returnBytes;
	}
	
	public static String streamToString(InputStream is) {
		byte[] data = streamToBytes(is);
		// A null from streamToBytes becomes "". The bytes are decoded with the platform default
		// charset.
		return data == null ? "" : new String (data);
	}
	
	public static String hashSHA1Base64(String val) {
		String hashVal = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 gives one byte per char, so val.length() equals the byte count. Chars
			// outside that range are encoded as '?' before hashing.
			md.update(val.getBytes("iso-8859-1"), 0, val.length());
			hashVal = convertToBase64(md.digest());
		} catch (Exception e) { }
		
		return hashVal;
	}
	
	/**
	 * Same digest as hashSHA1Base64 but returns the raw 20 bytes, or null on failure.
	 */
	public static byte[] hashSHA1Base64Byte(String val) {
		byte[] hashVal = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(val.getBytes("iso-8859-1"), 0, val.length());
			hashVal = md.digest();
		} catch (Exception e) { }
		
		return hashVal;
	}
	
	public static String hashMD5Base64(String val) {
		String hashVal = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(val.getBytes("iso-8859-1"), 0, val.length());
			hashVal = convertToBase64(md.digest());
		} catch (Exception e) { }
		
		return hashVal;
	}
	
	public static String hashMD5Hex(String val) {
		String hashVal = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Unlike the Base64 variants, this uses the platform default charset and hashes every
			// byte, so non-Latin text can give a different digest here.
			md.update(val.getBytes());
			hashVal = convertToHex(md.digest());
		} catch (Exception e) { }
		
		return hashVal;
	}
	
	// encrypts with AES using the given key and returns the result Base64 encoded
	public static String hashAES(String val, String keyString) {
		String hashVal = "";

		try {
			// The UTF-8 key must be 16, 24 or 32 bytes long. Any other length makes init throw,
			// and "" is returned.
			byte[] key = keyString.getBytes("UTF-8");
	        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

	        String output = Base64.encodeToString(cipher.doFinal(val.getBytes("UTF-8")), Base64.DEFAULT);
	        // Base64.DEFAULT output ends with a line break; trim removes it.
	        hashVal  = output.trim();
		} catch (Exception e) { } 
		return hashVal;
	}

	public static String convertToBase64(byte[] val) {
		// Not trimmed, so hashSHA1Base64 and hashMD5Base64 results keep the trailing line break.
		return Base64.encodeToString(val, Base64.DEFAULT);
	}
	
	public static String convertToHex(byte[] val) {
		StringBuilder sb = new StringBuilder();

		// Each byte becomes two lowercase hex digits. For example, byte 0xAB (-85) gives (0xA0 >>
		// 4) = 10, which is 'a', then 0x0B, which is 'b'.
		for (byte b : val) {
			sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
			sb.append(Character.forDigit((b & 0x0f), 16));
		}

		return sb.toString();
	}
	
	public static boolean networkAvailable(Context context) {
		int networkCount = 0;

		// are we connected to a network?
		ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] ifaces = mgr.getAllNetworkInfo();

		for (NetworkInfo iface : ifaces) {
			NetworkInfo.State state = iface.getState();
			// An interface that is still CONNECTING counts as available.
			if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
				networkCount++;
		}

		Log.i(LOG_TAG, "networkAvailable: " + networkCount + " networks active");
		return (networkCount > 0);
    }
	
	public static String getActiveNetworkAddress(boolean useIPv4) {
		try {
			// Interfaces and addresses are scanned in enumeration order, and the first
			// non-loopback address of the requested family is returned.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addresses) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						if (useIPv4) {
                            if (isIPv4) 
                            	return sAddr;
						} 
						else {
							if (!isIPv4) {
								// For example, "FE80::1%WLAN0" becomes "FE80::1".
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								return delim<0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception e) { } 
	
		return null;
	}
	
	public static boolean getAirplaneMode(Context context) {
		// The default of 0 means an unset value reads as airplane mode off.
		int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        
        if (mode != 0) {
        	Log.i(LOG_TAG, "getAirplaneMode: airplane mode is on");
        	return true;
        }
        else 
        	return false;
	}
	
	public static HttpEntity createGZIPContent(byte[] bytes) throws Exception{
	    ByteArrayOutputStream baos= new ByteArrayOutputStream();
	    GZIPOutputStream gzos = new GZIPOutputStream(baos);
	    gzos.write(bytes);
	    // close must come before toByteArray so that the gzip trailer is written into baos.
	    gzos.close();
	    HttpEntity requestEntity = new ByteArrayEntity(baos.toByteArray());
	    return requestEntity;
	}
	
	@SuppressWarnings("rawtypes")
	public static Object executeCallback(NetworkOperation op, Object webApi, String method, Object[] params, Class[] paramTypes, Object returnValue) throws Exception {
	    Class c = webApi.getClass();

		try {
			// getMethod finds only public methods whose parameter types match paramTypes exactly.
			Method getResponse = c.getMethod(method, paramTypes);

			try {
				returnValue = getResponse.invoke(webApi, params);
			}
			catch (InvocationTargetException e) {
				Log.e(LOG_TAG, op.api.apiName + ": api threw exception " + e.getTargetException().getClass().getSimpleName() + " executing method '" + method + "' for " + webApi.getClass().getSimpleName(), e);
				// Exceptions thrown by the invoked method itself are logged and rethrown, still
				// wrapped in InvocationTargetException.
				throw e;
			}
			catch (Exception e) {
				Log.e(LOG_TAG, op.api.apiName + ": threw exception " + e.getClass().getSimpleName() + " executing method '" + method + "' for " + webApi.getClass().getSimpleName(), e);
				// keep the default return value
			}
		}
		catch (NoSuchMethodException e) {
			Log.e(LOG_TAG, op.api.apiName + ": unable to find method '" + method + "' for " + webApi.getClass().getSimpleName(), e);
			// A missing method is logged and rethrown, unlike access failures, which fall back to
			// returnValue.
			throw e;
		}

		return returnValue;
	}
}
