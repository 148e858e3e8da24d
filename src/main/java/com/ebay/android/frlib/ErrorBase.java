/*
 * Carries one service error result as a code, short and long messages, a success flag and a retry
 * count, and moves it between Android components as a Parcelable. Each constructor that takes a
 * code marks the result failed. The Parcel constructor restores the flag and three strings in the
 * order writeToParcel writes them. The retry count is not parceled, so a recreated object starts
 * at zero.
 */
package com.ebay.android.frlib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Base error parsing class for all service result error
 */
public class ErrorBase implements Parcelable {

	protected String errorCode;
	protected String errorMsgShort;
	protected String errorMsgLong;
	/**
	 * Defaults to true, but only setSuccess or a parcel can leave it true, since every code-taking
	 * constructor sets it false.
	 */
	protected boolean isSuccess = true;

	public static final String ErrorNetworkTimeout = "100";
	public static final String ErrorUnknown = "101";
	public static final String ErrorCode500 = "500";

	private int numRetries = 0;

	public ErrorBase(String code) {
	    isSuccess = false;
		errorCode = code;
        errorMsgShort = null;
        errorMsgLong = null;
    }

	public ErrorBase(Parcel in) {
		// The flag travels as text, and parseBoolean gives false for anything other than "true",
		// including null.
		isSuccess = Boolean.parseBoolean(in.readString());
		errorCode = in.readString();
		errorMsgShort = in.readString();
		errorMsgLong = in.readString();
	}

	public ErrorBase(String code, String message) {
		isSuccess = false;
		errorCode = code;
		errorMsgShort = message; 
		errorMsgLong = message;
	}

	public ErrorBase(String code, String message, Exception e) {
		isSuccess = false;
		errorCode = code;
		errorMsgShort = message;
		// e must be non-null; the long message is whatever e.getMessage() returns.
		errorMsgLong =  e.getMessage();
	}

	public ErrorBase(String code, String shortMessage, String longMessage) {
		isSuccess = false;
		errorCode = code;
		errorMsgShort = shortMessage;
		if (null != longMessage) {
			errorMsgLong = longMessage;
		}
	}

	public boolean isSuccess () {
		return isSuccess;
	}

	public String getLongMessage() {
		return errorMsgLong;
	}

	public String getShortMessage() {
		return errorMsgShort;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public int getErrorCodeInt() {
		// Gives -1 when the code is not a decimal integer: "500" gives 500, "abc" gives -1, and a
		// null code also gives -1.
		int code = -1;
		try {
			code = Integer.parseInt(errorCode);
		} catch(java.lang.NumberFormatException e)
		{
		}
		return code;
	}

	public void setSuccess (boolean isOk) {
		isSuccess = isOk;
	}

	public void setRetries(int numberOfRetries) {
		this.numRetries = numberOfRetries;
	}

	public int getRetries() {
		return this.numRetries;
	}

	/**
	 * Logs error codes and message
	 * @param tag - label
	 */
	public void logError(String tag) {
		Log.e(tag, "Error Code = " + getErrorCode());
		Log.e(tag, "Short Message = '" + getShortMessage() + "'");
		Log.e(tag, "Long Message  = '" + getLongMessage() + "'");
	}

	public static final Parcelable.Creator<ErrorBase> CREATOR = new Parcelable.Creator<ErrorBase>() {
		public ErrorBase createFromParcel(Parcel in) {
			return new ErrorBase(in);
		}

		public ErrorBase[] newArray(int size) {
			return new ErrorBase[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor.
		dest.writeString(Boolean.toString(isSuccess));
		dest.writeString(errorCode);
		dest.writeString(errorMsgShort);
		dest.writeString(errorMsgLong);
	}
}
