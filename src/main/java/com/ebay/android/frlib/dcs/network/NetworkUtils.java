package com.ebay.android.frlib.dcs.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utilities for all basic network classes
 *
 */
public class NetworkUtils {
	public static final String LOG_TAG = NetworkUtils.class.getName();
	public static final String SHA1Base64 = "SHA1Base64";
	public static final String MD5Base64 = "MD5Base64";
	public static final String MD5Hex = "MD5Hex";

	/** 
	 * Check for available network
	 * @param context
	 * @return
	 */
	public static boolean networkAvailable(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo n = mgr.getActiveNetworkInfo();
		// Counts as online only if there is an active network that is both available and
		// connected. No active network gives false.
		return n != null && n.isAvailable() && n.isConnected();
	}
	
	/***
	 * Convert an InputStream to a byte array
	 * @param is
	 * @return
	 */
	public static byte[] streamToBytes(InputStream is) {
		int c = 0;
		int totalBytes = 0;
		byte[] byteData = new byte[1024];
		byte[] returnBytes = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Reads in 1 KB chunks until end of stream. The stream is left open for the caller to
			// close.
			while ((c = is.read(byteData, 0, byteData.length)) != -1) {
				bytes.write(byteData, 0, c);
				totalBytes += c;
			}
			// An empty stream returns null rather than an empty array, the same as an IO error.
			if (totalBytes > 0) {
				returnBytes = bytes.toByteArray();
			}
			bytes.close();
		} catch (IOException e) {
			// return null on IO exception
		}
		return returnBytes;
	}
	
	/**
	 * Read an inputstream into a string using the default charset
	 * @param is
	 * @return
	 */
	public static String streamToString(InputStream is) {
		// An empty or failed stream makes streamToBytes return null, which gives empty text.
		byte[] b = streamToBytes(is);
		return b == null ? "" : new String(b); 
	}
	
	/**
	 * Return the SHA-1 digest of the string passed in
	 * @param val
	 * @return
	 */
	public static byte[] hashSHA1Base64(String val) {
		// Returns the raw digest bytes, not Base64 text. Pass them to convertToBase64 to encode.
		// Any exception yields null.
		byte[] bs = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(val.getBytes("iso-8859-1"), 0, val.length());
			bs = md.digest();
		} catch (Exception ex) {}
		
		return bs;
	}

	/**
	 * Return the MD5 digest of the string passed in
	 * @param val
	 * @return
	 */
	public static byte[] hashMD5Base64(String val) {
		// Returns raw digest bytes, or null if any exception is thrown.
		byte[] bs = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(val.getBytes("iso-8859-1"), 0, val.length());
			bs = md.digest();
		} catch (Exception ex) {}
		return bs;
	}

	/**
	 * Return the MD5 digest of the string passed in
	 * @param val
	 * @return
	 */
	public static byte[] hashMD5Hex(String val) {
		byte[] bs = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Unlike the other hashes, this uses the platform default charset (UTF-8 on Android),
			// so non-Latin text hashes differently.
			md.update(val.getBytes());
			bs = md.digest();
		} catch (Exception ex) {}
		return bs;
	}

	
	/**
	 * Convert a byte array to a Base64 string
	 */
	public static String convertToBase64(byte[] val) {
		// Base64.DEFAULT wraps lines and appends a newline, so a 20-byte digest becomes 28
		// characters plus a trailing newline.
		return Base64.encodeToString(val, Base64.DEFAULT);
	}
	
	/**
	 * Convert a byte array to a string hex value
	 * @param b
	 * @return
	 */
	public static String convertToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte element: b) {
			// Masking keeps sign extension out. Each byte becomes two lowercase digits, high
			// nibble first: 0x0A gives "0a" and (byte)0xF0 gives "f0".
			sb.append(Character.forDigit((element & 0xf0) >> 4, 16));
			sb.append(Character.forDigit((element & 0x0f), 16));
		}
		return sb.toString();
	}

	/**
	 * Convert a string to a byte array, one byte per hex pair
	 * @param s
	 * @return
	 */
	public static byte[] hexStringToByteArray(String s) {
	    // Expects an even number of hex digits, e.g. "0aff" gives {0x0A, (byte)0xFF}. An odd
	    // length throws when reading the last pair.
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	/**
	 * returns a SHA256 String
	 * @param password
	 * @return
	 */
	public static String toSHA256Hex(String password) {
		// Returns 64 lowercase hex characters, or null if SHA-256 or ISO-8859-1 is unavailable.
		MessageDigest md;
		String s = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.update(password.getBytes("iso-8859-1"), 0, password.length());
			byte[] byteData = md.digest();
			s =  convertToHex(byteData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	
	
}
