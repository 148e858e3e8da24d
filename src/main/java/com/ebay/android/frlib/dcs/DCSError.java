/*
 * Holds the fields of one error element as setter-only state, with the element's named parameters
 * kept in the order they were added.
 */
package com.ebay.android.frlib.dcs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One error element of a failed DCS getConfiguration reply.
 *
 * @see DCSConfiguration#getErrors()
 */
public class DCSError
{
	private String mCategory;
	private String mDomain;
	/**
	 * Both ids stay 0 until set, and the setters store the value as given with no range check.
	 */
	private long mErrorId;
	private long mExceptionId;
	private String mMessage;
	private String mSeverity;
	private String mSubdomain;

	/**
	 * Parameters by name, in document order.
	 */
	private Map<String, String> mErrorParameters = new LinkedHashMap<String, String>();

	public DCSError()
	{
	}

	public void setCategory(String category)
	{
		mCategory = category;
	}

	public void setDomain(String domain)
	{
		mDomain = domain;
	}

	public void setErrorId(long errorId)
	{
		mErrorId = errorId;
	}

	public void setExceptionId(long exceptionId)
	{
		mExceptionId = exceptionId;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	public void setSeverity(String severity)
	{
		mSeverity = severity;
	}

	public void setSubdomain(String subdomain)
	{
		mSubdomain = subdomain;
	}

	public void addErrorParameter(String name, String value)
	{
		// Adding a name a second time replaces its value but keeps the name at its first position,
		// since LinkedHashMap keeps insertion order on a repeated put.
		mErrorParameters.put(name, value);
	}
}
