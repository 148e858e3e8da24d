package com.ebay.android.frlib.dcs;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DCSConfiguration
 * 
 * <pre>
 * DCSConfiguration represents a Device Configuration Service (dcs) response.
 * 
 * Public interface summary:
 * 
 * 		 Optional to call 	Method Type  					Semantics
 *
 *	   yes					boolean 		hasError()		
 *	   yes					List<DCSError>  getErrors()
 *	   yes					String 			getConfigurationVersion()
 *	   yes					String 			getTimestamp()
 *	   yes					String 			getVersion()
 *	   just in place		String 			getString(...)
 *	   just in place		boolean 		getBoolean(...)
 *	   just in place		int 			getInt(...)
 *	   no					void 			addProperty(...)
 * 
 * </pre>
 * 
 * @see DCSManager
 * 
 */
public class DCSConfiguration
{
	/**
	 * Log tag shared by all instances; only getInt logs.
	 */
	private static final String TAG = DCSConfiguration.class.getSimpleName();

	private String mVersion;

	private String mTimestamp;

	private String mConfigVersion;

	private List<DCSError> mErrors = new ArrayList<DCSError>();

	/**
	 * Keyed by property name, so adding the same name again replaces the earlier value and the
	 * later one wins.
	 */
	private Map<String, String> mConfiguration = new HashMap<String, String>();

	public DCSConfiguration()
	{
	}

	/**
	 * Device Configuration Service Configuration constructor
	 * 
	 * @param version
	 * @param time
	 * @param configVersion
	 */
	public DCSConfiguration(String version, String time, String configVersion)
	{
		mVersion = version;
		mTimestamp = time;
		mConfigVersion = configVersion;
	}

	/**
	 * Returns the version string, as received from server
	 * 
	 * @return the version string
	 */
	public String getVersion()
	{
		return mVersion;
	}

	/**
	 * Returns the timestamp string, as received from server
	 * 
	 * @return the timestamp string
	 */
	public String getTimestamp()
	{
		return mTimestamp;
	}

	/**
	 * Returns the server's version of this configuration.
	 * 
	 * @return the configuration version string
	 */
	public String getConfigurationVersion()
	{
		return mConfigVersion;
	}

	/**
	 * Returns the errors that are a part of this configuration. 
	 * This list will be empty if all went well. 
	 * @return list of DCSError objects 
	 */
	public List<DCSError> getErrors()
	{
		// Returns the internal list itself, so changes made by callers show up in hasError().
		return mErrors;
	}

	/**
	 * Usually used internally by the xml parsing code. Use this to statically
	 * define configuration values, or to add custom properties after
	 * configuration has been loaded.
	 * 
	 * @param name
	 *            name of this property
	 * @param value
	 *            String value of this property
	 */
	public void addProperty(String name, String value)
	{
		mConfiguration.put(name, value);
	}

	/**
	 * Usually used internally. Adds an error to the list of ones already
	 * recorded.
	 * 
	 * @param error
	 *            DCSError object to add
	 */
	public void addError(DCSError error)
	{
		mErrors.add(error);
	}

	/**
	 * Only a missing key, or one mapped to null, gives the default. Any other stored text is
	 * parsed, so anything but "true" in any letter case yields false, not the default.
	 */
	public boolean getBoolean(String name, boolean defau)
	{
		boolean ret = defau;
		String v = mConfiguration.get(name);
		if (v != null)
		{
			ret = Boolean.parseBoolean(v);
		}
		return ret;
	}

	/**
	 * A missing key gives the default, and so does a value Integer.parseInt rejects. The rejected
	 * value is logged. For example "30000" gives 30000, while "3.5" or "99999999999" (past int
	 * range) gives the default.
	 */
	public int getInt(String name, int defau)
	{
		int ret = defau;
		String v = mConfiguration.get(name);
			if (v != null)
			{
				try
				{
					ret = Integer.parseInt(v);
				}
				catch(Exception e)
				{
					Log.e(TAG, String.format("Exception caught parsing property <%s, %s>", name, v));
				}
			}
		return ret;
	}

	/**
	 * A stored value is returned even when it is empty. Only a missing key, or one mapped to null,
	 * yields the default.
	 */
	public String getString(String name, String defau)
	{
		String ret = defau;
		String v = mConfiguration.get(name);
		if (v != null)
		{
			ret = v;
		}
		return ret;
	}

	/**
	 * True as soon as any error was added, even if properties were also stored.
	 */
	public boolean hasError()
	{
		return mErrors.size() > 0;
	}

}
