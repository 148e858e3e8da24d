package com.ebay.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.data.workers.AttributeDBWorker;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.data.workers.WatchListDBWorker;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Some useful static functions to use when deal with different activities.
 *
 */
public class Utils {

    private final static String TAG = Utils.class.getSimpleName();

    private static NumberFormat numberFormat;
    private static NumberFormat currencyFormat;
    /**
     * Decimal separator of currencyFormat. adjustFractionalCurrency and getDisplayableCurrency
     * search for it, so it must agree with the branch init chose.
     */
    private static String decimalPoint = ".";
    private static boolean isProgressBarActive = false;
    /**
     * getHistogramSize and getHistogram(key) treat a null table as empty.
     */
    private static Hashtable<String, String> adHistogram = new Hashtable<String, String>();

    public static void setHistogram(Hashtable<String, String> histogram) {
    	adHistogram = histogram;
    }
    
    public static Hashtable<String, String> getHistogram() {
    	return adHistogram;
    }
    
    public static int getHistogramSize() {
    	return adHistogram == null ? 0 : adHistogram.size();
    }
    
	public static String getHistogram(String key) {
		return adHistogram == null || key == null ? null : adHistogram.get(key);
	}
	
	public static void putHistogram(String key, String value) {
		adHistogram.put(key, value);
	}
	
	public static void clearHistogram() {
		adHistogram.clear();
	}	
    
    /**
     * Chooses the number and currency formats from COUNTRY_NAME, which must be non-null and match
     * exactly, then from a default locale starting with "fr_", then English. Each format is built
     * only while it is still null, so calling this again keeps the formats already built.
     */
    public static void init() {
    	String appName = AppConfig.getInstance().COUNTRY_NAME;
    	
    	if (numberFormat == null) {

            if (appName.equals("Italy")) {
                // Format number example for Italy = 120.000,21
                numberFormat = NumberFormat.getInstance(Locale.ITALIAN);
    		} else if (appName.equals("Germany")) {
                // Format number example for Germany = 120.000,21
                numberFormat = NumberFormat.getInstance(Locale.GERMAN);
            } else if (appName.equals("Poland")) {

                NumberFormat nf = DecimalFormat.getInstance(new Locale("en_US"));
                // getDecimalFormatSymbols hands back a copy, so the edited symbols only take
                // effect once set back on the format below.
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                // Format number example for US = 120,000.21
                // Format number example for Poland = 120 000,21
                symbols.setGroupingSeparator((char) 160);
                symbols.setDecimalSeparator(',');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);
                numberFormat = nf;

            } else if (appName.equals("Argentina") || appName.equals("Brazil") || appName.equals("Chile") || appName.equals("Columbia") || appName.equals("Costa Rica") || appName.equals("Ecuador") || appName.equals("Spain") || appName.equals("Peru") || appName.equals("Uruguay")) {
                // Format number example for Argentina = 120.000,21
                NumberFormat nf = DecimalFormat.getInstance(new Locale("en_US"));
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                symbols.setGroupingSeparator('.');
                symbols.setDecimalSeparator(',');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);
                numberFormat = nf;
            } else if(Locale.getDefault().toString().startsWith("fr_")  ){
                // French speakers in any region
                numberFormat = NumberFormat.getInstance(Locale.CANADA_FRENCH);
    		} else {
                // Format number example for US = 120,000.21
    			numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    		}
    	}
    	
    	// The currency groups differ from the number groups above. Costa Rica is grouped with
    	// Poland here, and Chile, Columbia, Ecuador, Spain and Uruguay drop grouping. decimalPoint
    	// is changed only in the branches that set it; the English default leaves it as
    	// ".".
    	if (currencyFormat == null) {
    		
    		if (appName.equals("Italy")) {
	    		// Format number example for Italy = 120.000,21
	        	currencyFormat = NumberFormat.getInstance(Locale.ITALIAN);
                decimalPoint = ",";
    		} else if (appName.equals("Germany")) {
    			// Format number example for Germany = 120.000,21
                currencyFormat = NumberFormat.getInstance(Locale.GERMAN);
                decimalPoint = ",";
            } else if (appName.equals("Poland") || appName.equals("Costa Rica")) {

                NumberFormat nf = DecimalFormat.getInstance(new Locale("en_US"));
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                // Format number example for US = 120,000.21
                // Format number example for Poland = 120 000,21
                symbols.setGroupingSeparator((char) 160);
                symbols.setDecimalSeparator(',');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);

                currencyFormat = nf;
                decimalPoint = ",";
                
            } else if (appName.equals("Argentina") || appName.equals("Brazil")) {
                // Format number example for Argentina = 120.000,21
                NumberFormat nf = DecimalFormat.getInstance(new Locale("en_US"));
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                symbols.setGroupingSeparator('.');
                symbols.setDecimalSeparator(',');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);

                currencyFormat = nf;
                decimalPoint = ",";
                
            } else if (appName.equals("Chile") || appName.equals("Columbia") || appName.equals("Ecuador") || appName.equals("Spain") || appName.equals("Uruguay")) {
            	// Default-locale format with grouping off and a ',' decimal, e.g. 120000.21 gives
            	// "120000,21".
            	NumberFormat nf = DecimalFormat.getInstance();
            	nf.setGroupingUsed(false); 
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);

                currencyFormat = nf;
                decimalPoint = ",";
                
            } else if (appName.equals("Peru")) {
            	// Remove thousands separator
            	NumberFormat nf = DecimalFormat.getInstance();
            	// Grouping off and a '.' decimal, e.g. 120000.21 gives "120000.21".
            	nf.setGroupingUsed(false); 
            	
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);
                currencyFormat = nf;
                decimalPoint = ".";
                
            } else if (Locale.getDefault().toString().startsWith("fr_")) {

                // Format number example for French = 120 000,21
                NumberFormat nf = DecimalFormat.getInstance();
                DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
                symbols.setGroupingSeparator(' ');
                symbols.setDecimalSeparator(',');
                ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);

                currencyFormat = nf;
                decimalPoint = ",";                
            } else {
    			// Format number example for English Canada = 120,000.21
    			currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);
    		}
        	// Every currency format shows exactly two fraction digits, e.g. 5 gives "5.00" and
        	// 1234.5 gives "1,234.50" in English.
        	currencyFormat.setMaximumFractionDigits(2);
        	currencyFormat.setMinimumFractionDigits(2);
    	}
    }
    
    /**
     * Returns a localized currency value with thousand separators.
     * @param currency
     * @return
     */
    public static final String getDisplayableCurrency(String currency) {

    	// currency must be non-null. A trailing ".00" or ".0" is trimmed first, e.g. "1500.00"
    	// becomes "1500" and formats as "1,500.00" in English before the cents rule is applied.
    	if (currencyFormat == null) {
    		init();
    	}
    	if (currency.endsWith(".00")) {
    		currency = currency.replace(".00", "");
    	} else if (currency.endsWith(".0")) {
    		currency = currency.replace(".0", "");
    	}
        try {
            boolean includeCents = AppConfig.getInstance().SHOW_FRACTIONAL_PRICE;

            // if no decimal value, then parse as integer else as float
            if (!currency.contains(decimalPoint) && !currency.contains(".")) {
                // Values outside int range throw NumberFormatException and fall through to the
                // catch.
                currency = adjustFractionalCurrency(currencyFormat.format(Integer.parseInt(currency)), includeCents);
            } else {
                // Parsed as float, so only about seven significant digits survive formatting.
                currency = adjustFractionalCurrency(currencyFormat.format(Float.parseFloat(currency)), includeCents);
            }
        } catch (Exception e) {}
    	// On a parse error the trimmed input is returned unformatted.
    	return currency;
    }
    
    /**
     * Returns a number  localized currency with thousand separator, no currency sign.
     * @param num
     * @return
     */
	public static final String getCurrencyConverted(Integer num) {
		
		// Uses numberFormat, so no fraction digits are forced. A null num makes format throw, and
		// the result is then the text "null".
		if (numberFormat == null) {			
			init();
		}
		String value;
		try {
			value = numberFormat.format(num);
		} catch (Exception e) {
			value = String.valueOf(num);
		}
		return value;
	}
	
    /**
     * Returns a number  localized currency with thousand separator, no currency sign.
     * @param num
     * @return
     */
	public static final String getCurrencyConverted(String num) {

        // Cents are shown only when SHOW_FRACTIONAL_PRICE is set.
        return getCurrencyConverted(num, AppConfig.getInstance().SHOW_FRACTIONAL_PRICE);
	}

    /**
     * Returns a number  localized currency with thousand separator, no currency sign.
     * @param num
     * @return
     */
    public static final String getCurrency(String num) {

        // Always keeps two fraction digits.
        return getCurrencyConverted(num, true);
    }

    /**
     * Returns a number  localized currency with thousand separator, no currency sign.
     * @param num
     * @param includeCurrency  Set to true to include the fractional value
     * @return
     */
    private static String getCurrencyConverted(String num, boolean includeCurrency) {
    	// A null input gives "". On any failure the value reached so far is returned, which may be
    	// the input with ".00" or ".0" trimmed.
    	if (num == null) {
    		num="";
    	} else {
	    	try {
		    	if (numberFormat == null) {
		    		init();
		    	}
		    	if (num.endsWith(".00")) {
		    		num = num.replace(".00", "");
		    	} else if (num.endsWith(".0")) {
		    		num = num.replace(".0", "");
		    	}

		    	// check for a decimal point
		    	String checkForDecimalString = num;
		    	// Only the integer part before the first '.' decides the magnitude tests, so input
		    	// is expected with '.' as its decimal mark.
		    	int k = checkForDecimalString.indexOf(".");
	    		if (k != -1) {
	    			checkForDecimalString = checkForDecimalString.substring(0, k);
	    		}
		    	
		    	// The shortened paths keep one rounded decimal in numberFormat and ignore
		    	// includeCurrency. For example, "12345678" outside Taiwan gives "12.3 " plus
		    	// MILLION, and "123456" in Taiwan gives "12.3 " plus TEN_THOUSAND.
		    	if (AppConfig.getInstance().getAppLocale() == Constants.AppLocale.LocaleTW) {	
		    		// format currency for Taiwan
		    		if (checkForDecimalString.length() > 4 && AppConfig.getInstance().TEN_THOUSAND != null) {
		    			num = shortenNumber(checkForDecimalString, 4, AppConfig.getInstance().TEN_THOUSAND);
		    		} else {
		    			num = adjustFractionalCurrency(currencyFormat.format(Float.parseFloat(num)), includeCurrency);
		    		}
		    	} else {
		    		// format currency for the rest
			    	if (checkForDecimalString.length() > 9) {
			    		num = shortenNumber(checkForDecimalString, 9, AppConfig.getInstance().BILLION);
			    	} else if (checkForDecimalString.length() > 6) {
			    		num = shortenNumber(checkForDecimalString, 6, AppConfig.getInstance().MILLION);
			    	} else {
			    		num = adjustFractionalCurrency(currencyFormat.format(Float.parseFloat(num)), includeCurrency);
			    	}
		    	}
	    	} catch (Exception e) {
				if (num == null) {
					num = "";
				}
			}
    	}
		return num;
	}
	
	/**
	 * Converts a regular number to an abbreviation
	 */
	private static String shortenNumber(String numToShorten, int decimals, String symbol) {
    	// Callers guarantee the string is longer than decimals. The last decimals digits become
    	// the fraction, e.g. "12345678" with 6 gives 12.345678. HALF_EVEN then rounds to one
    	// place, giving 12.3; an exact 12.25 would give 12.2.
    	String baseStr = numToShorten.substring(0, numToShorten.length() - (decimals));
		String platformStr = numToShorten.substring(numToShorten.length() - (decimals));
		String finalStr = baseStr + "." + platformStr;
		double dNum = Double.parseDouble(finalStr);
		BigDecimal bd = new BigDecimal(dNum);                
		bd = bd.setScale(1, RoundingMode.HALF_EVEN);
		dNum = bd.doubleValue();
		// numberFormat localises the separator, so Italy shows "12,3". A whole value such as 12.0
		// prints as "12".
		return numberFormat.format(dNum) + " " + symbol;
		
	}
	
    /**
     * Returns a currency either with fractional value or without, depending on shouldIncludeFractionalCurrency
     * @param value
     * @param shouldIncludeFractionalCurrency  (Set to true to include fractional value)
     * @return
     */
	public static final String adjustFractionalCurrency(String value, boolean shouldIncludeFractionalCurrency) {
        // Input containing either '.' or decimalPoint counts as already having cents. Removal cuts
        // at the first decimalPoint, e.g. "1.500,00" with "," gives "1.500".
        if (shouldIncludeFractionalCurrency) {
            // no cents attached, append .00
            if (!value.contains(decimalPoint) && !value.contains(".")) {
                    value += decimalPoint + "0" + "0";
            }
        } else {
            // remove cents if there is a decimal point
            if (value.contains(decimalPoint) || value.contains(".")) {
                value = value.substring(0, value.indexOf(decimalPoint));
            }
        }
		
		return value;
	}
	
    /**
     * Returns a number converted
     * @param value
     * @return
     */
	public static final String getNumberConverted(String value) {

		if (numberFormat == null) {
			init();
		}
		try {
			// An unparsable value is returned unchanged, and null becomes "".
			value = numberFormat.format(Float.parseFloat(value));
		} catch (Exception e) {
			if (value == null) {
				value = "";
			}
		}
		return value;
	}
	

    /**
     * Get current date and format it as day/month/year, with the month zero-based.
     * @return
     */
    public static String getCurrentDate() {
        // Day and year have no zero padding, and the third month prints as "2".
        Calendar cal = Calendar.getInstance();
        String day = Integer.toString(cal.get(Calendar.DATE));
        String month = Integer.toString(cal.get(Calendar.MONTH));
        String year = Integer.toString(cal.get(Calendar.YEAR));

        return day + "/" + month + "/" + year;
    }

    /**
     * Returns the milliseconds elapsed since the start of today.
     */
    public static long millisInToday() {
        // The same Calendar is read before and after clearing the time fields, e.g. at 01:00 this
        // returns 3,600,000.
        Calendar cal = Calendar.getInstance();

        // get current time in milliseconds
        long now = cal.getTimeInMillis();

        // set time values to 0
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // subtract previous value from current value
        return now - cal.getTimeInMillis();
    }
    

	/**
	 * 	Converts a date string from a snapshot to a locale format. 
	 * 	Example return value: 01-jan-2010 14:44:52
	 * 	
	 * @param dateStr
	 * @return
	 */
	public static String convertAPIDateToLocaleDate(String dateStr) {
		// Null, empty or unparsable input is returned as it is. Parsing uses Locale.US, so month
		// names in the API format parse on any device.
		if (dateStr != null && dateStr.length() != 0) {
		    SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().API_DATETIME_FORMAT, Locale.US);
		    
		    Date itemDate;
			try {
				itemDate = sdf.parse(dateStr);
			} catch (Exception e) {
				return dateStr;
			}
            SimpleDateFormat targetFormat = new SimpleDateFormat(AppConfig.getInstance().DATE_FORMAT);
	        dateStr = targetFormat.format(itemDate);
		}

		return dateStr;
	}
	
	/**
	 * Converts a date string from a snapshot to a format approved 
	 * for posting to the API service.
	 * 
	 * @param dateStr
	 * @return
	 */
	public static String convertAPIDateToAPIPostDate(String dateStr) {
		
		if (dateStr != null && dateStr.length() != 0) {
		    SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().API_DATETIME_FORMAT, Locale.US);
		    Date itemDate;
			try {
				itemDate = sdf.parse(dateStr);
			} catch (Exception e)	 {
				return dateStr;
			}

            if ((AppConfig.getInstance().getAppLocale() == Constants.AppLocale.LocaleCA && AppHelper.getInstance().getServerKey().contains("Old")) || AppConfig.getInstance().getAppLocale() == Constants.AppLocale.LocaleTW) {
                // shift the month back by one for these servers
                Calendar c = Calendar.getInstance();
                c.setTime(itemDate);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DATE);

                // The deprecated Date constructor counts years from 1900 and normalises the month,
                // so January (month 0) becomes December of the previous year. The time of day is
                // dropped to midnight.
                itemDate = new Date(year - 1900, month - 1, day);
            }

			SimpleDateFormat targetFormat = new SimpleDateFormat(AppConfig.getInstance().POST_API_DATETIME_FORMAT, Locale.US);
			dateStr = targetFormat.format(itemDate);
		}

		return dateStr;
	}
	
	/**
     * Creates a date string from the passed-in date components.
     * @param year  The year
     * @param month  The month
     * @param day  The day in month
     * @return  The date string in the format AppConfig.getInstance().API_DATETIME_FORMAT
     */
	public static String createAPIDateString(int year, int month, int day) {
    	// month is 1-based here. Fields are resolved leniently when read, so month 2 with day 30
    	// rolls into March. Time is cleared, giving midnight in the default time zone.
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.YEAR, year);
    	cal.set(Calendar.MONTH, month-1);
    	cal.set(Calendar.DAY_OF_MONTH, day);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

    	Date d = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().API_DATETIME_FORMAT, Locale.US);
		return sdf.format(d);
    }
	
	/**
     * Creates a locale date string from the passed-in date components.
     * @param year  The year
     * @param month  The month
     * @param day  The day in month
     * @return  The date string in the format AppConfig.getInstance().DATE_FORMAT
     */
	public static String createLocaleDateString(int year, int month, int day) {
    	// Unlike createAPIDateString, the time of day is left at the current time.
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.YEAR, year);
    	cal.set(Calendar.MONTH, month-1);
    	cal.set(Calendar.DAY_OF_MONTH, day);
    	Date d = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().DATE_FORMAT);
		return sdf.format(d);
    }
	
	
	/**
     * Creates a Calendar object from the Date string passed in.
     * @return  The Calendar parsed from the date string
     */
	public static Calendar convertAPIDateStringToCalendar(String dateString) {
		// Null, empty, and the localised Optional or Required placeholder all give the current
		// time. An unparsable string also leaves the Calendar at the current time.
		Calendar cal = Calendar.getInstance();
    	Date d = null;
    	
    	if (dateString == null || dateString.length() <= 0 || dateString.equals(AppHelper.getInstance().getString(R.string.Optional)) || dateString.equals(AppHelper.getInstance().getString(R.string.Required)))
    	{
    		d = new Date();
        	cal.setTime(d);
    	}
    	else
    	{

	    	SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().API_DATETIME_FORMAT, Locale.US);
	    	try {
	    		d = sdf.parse(dateString);
	    	} catch (Exception e){
	    	}
	    	
	    	if (d != null) {
	    		cal.setTime(d);
	    	}
    	}
    	return cal;
	}
	
	/**
     * Replaces Z at the end of date/time string with GMT to avoid android SimpleDateFormat error
     * @param dateTimeStr  The date/time string with Z at the end
     * @return  The date/time string with GMT at the end
     */
	public static String normalizedDateTime(String dateTimeStr){
		// Only a Z at the very end is replaced, e.g. "10:00:00Z" gives "10:00:00GMT". The input
		// must be non-null.
		return dateTimeStr.replaceAll("Z$", "GMT");
	}
	
	 public static boolean isValidEmailAddress(String emailAddress) {
    	boolean valid = false;
    	if (emailAddress != null) {
    		emailAddress = emailAddress.trim();
    		if (emailAddress.length() > 0
    				&& emailAddress.contains(".")
    				&& emailAddress.contains("@")
    				&& (emailAddress.lastIndexOf(".") > emailAddress.indexOf("@") + 1)
    				&& (emailAddress.length() > emailAddress.lastIndexOf(".") + 2)
    				&& (emailAddress.indexOf("@")>0)
    				&& !emailAddress.contains(" ")) {
    			valid = true;
    		}
    	}
    	return valid;
    }	 
	 
	 /**
	 * Converts dp to pixels.
	 * 
	 * @param context  The context of the device
	 * @param valueDips  The dp value to convert
	 * @return  The resulting pixel unit
	 */
	public static final int getScreenIndependantPixels(Context context, int valueDips) {
		// Adding 0.5 rounds for non-negative input, e.g. 3 dp at density 1.5 gives 5 px.
		final float SCALE = context.getResources().getDisplayMetrics().density; 
		return (int) (valueDips * SCALE + 0.5f); 
	}

	/**
	 * Converts sp to pixels.
	 * 
	 * @param context  The context of the device
	 * @param valueDips  The sp value to convert
	 * @return  The resulting pixel unit
	 */
	public static final int getScreenIndependantFonts(Context context, int valueDips) {
		// scaledDensity includes the user's font scale setting.
		final float SCALE = context.getResources().getDisplayMetrics().scaledDensity; 
		return (int) (valueDips * SCALE + 0.5f); 
	}
	
	public static final void setMinimumUtilButtonWidth(Activity activity, Button button, int items) {
		// items must be non-zero, and the button's parent must be a RelativeLayout or the cast
		// throws. In landscape heightPixels is the shorter side, e.g. 480 px over 3 items gives
		// 160 px minus the parent's right padding.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int minimumWidth;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			minimumWidth = dm.heightPixels/items;
		} else {
			minimumWidth = dm.widthPixels/items;
		}

		RelativeLayout parent = (RelativeLayout)button.getParent();
		if (parent != null) {
			minimumWidth -= parent.getPaddingRight();
		}
		button.setMinimumWidth(minimumWidth);
	}

	
	
	public static final void hideProgressBarScreen(Window window) {
		if (window.getDecorView().findViewById(R.id.progressBar) != null) {
	    	window.getDecorView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    	}
		// The flag is cleared even when no progress view was found.
		isProgressBarActive = false;
	}
	
	/**
	 * This method loads the Progress Bar View
	 */
	public static final void showProgressBarScreen(Window window, LayoutInflater inflater) {
		 final View layout = inflater.inflate(R.layout.progress, null);
		 // swallow clicks while the progress bar is shown
		 layout.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		 });
		 // Only the first call for a window adds the overlay. Later calls re-show the view found
		 // by id, and the newly inflated layout is discarded.
		 if (window.getDecorView().findViewById(R.id.progressBar) == null) {
			 window.addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    	} else {
	    		window.getDecorView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	    	}
		isProgressBarActive = true;
	}
	
	public static final boolean isProgressBarActive() {
		return isProgressBarActive;
	}
	
	/**
	 * These only change the flag and never touch views.
	 */
	public static final void setProgressBarToActive() {
		isProgressBarActive = true;
	}
	
	public static final void resetProgressBar() {
		isProgressBarActive = false;
	}
	
	/**
	 * Strips a string of non UTF8 compliant characters.
	 * @param str  The string to strip
	 * @return  The string with non UTF-8 characters replaced by spaces
	 */
	public static String removeNonUTF8CompliantCharacters(String str) {
	        
	    String fixedSummary = null;
	        
	    if (str == null) {
	        return null;
	    }
	        	
	   	// Bytes come from the default charset, UTF-8 on Android. Control bytes other than tab and
	   	// newline become spaces, e.g. "a\r\nb" gives "a \nb". The string is decoded back with the
	   	// same charset.
	   	byte[] a = str.getBytes();

	   	for (int i=0; i<a.length; i++) {
	   		int val = a[i] & 0xFF;
	   		if (!(val > 31 && val < 253 || val==9 || val==10)) {
	   			a[i] = 32;
	   		}
	   	}

	   	fixedSummary = new String(a);
	    return fixedSummary;
	}
	
	/**
	 * Generates a thumbnail bitmap scaled down from the given file.
	 * @param activity  The activity
	 * @param filePath  The file to load in
	 * @param path  Unused
	 */
	public static BitmapDrawable getThumbnailBitmap(Activity activity, String filePath, String path) {
		// Any Throwable, including running out of memory, yields null, and an empty path also
		// yields null.
		try {
			BitmapDrawable mImageScaled = null;
			final int SIZE = 100;

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inPurgeable = true;
			// The sample size is computed before the empty-path check, so it also runs for "".
			options.inSampleSize = getImageSampleSize(SIZE, filePath);

			if (!filePath.equals("")) {
				mImageScaled = new BitmapDrawable(rotateImageIfNeeded(filePath, options));
			}
	
			return mImageScaled;
		} catch (Throwable t) {}
		
		return null;
	}

	public static Bitmap rotateImageIfNeeded(String filename, BitmapFactory.Options options) throws IOException {

		// The decoded bitmap is held only through a SoftReference. A failed decode leaves it null,
		// and null is returned unrotated.
		SoftReference<Bitmap> bit = new SoftReference<Bitmap>(BitmapFactory.decodeFile(filename, options));

		return rotateImageIfNeeded(filename, bit);		
	}

	public static Bitmap rotateImageIfNeeded(String filename, SoftReference<Bitmap> bit) throws IOException {

		ExifInterface exif = new ExifInterface(filename);
		// A missing orientation tag reads as 1, the normal orientation. Mirrored orientations get
		// no rotation.
		int orientationProperty = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		Bitmap img = bit.get();
		
	    int rotate = 0;
	    switch (orientationProperty) {
	    case ExifInterface.ORIENTATION_ROTATE_90:
	        rotate = 90;
	        break;
	    case ExifInterface.ORIENTATION_ROTATE_180:
	        rotate = 180;
	        break;
	    case ExifInterface.ORIENTATION_ROTATE_270:
	        rotate = 270;
	        break;
	    }
	    if(rotate != 0 && img != null){
	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotate);
	        // createBitmap returns a new bitmap; the unrotated one is left as it is.
	        img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
	    }
	    
	    return img;
	}

	public static int getImageSampleSize(int desiredSize, String isPath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(isPath, options);
		
		float h1 = options.outHeight;
		final float w1 = options.outWidth;
		// The ratio of the longer side to desiredSize is rounded, then odd values above 1 are
		// raised to even. For example 4500 px with 100 gives 45, then 46, and 3000 px gives 30.
		// Images smaller than about half of desiredSize give 0, which the decoder treats as 1.
		int sSize = Math.round(Math.max(h1/desiredSize, w1/desiredSize));
		
		if (sSize > 1) {
			sSize = sSize + sSize%2;
		}
		return sSize;
	}
	
	
	public static boolean isHighDensity(Context ctx) {
		// Exact match only, so densities above high return false.
		return ctx.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH;
	}
	
	/**
	 * Layout is a count followed by key and value pairs. loadStringHashtable reads in the same
	 * order, so both must change together. A null table is written as count 0 and loads back as an
	 * empty table.
	 */
	public static void saveStringHashtable(Parcel out, Hashtable<String, String> data) {
	    if (data == null) {
	        out.writeInt(0);
	    } else {
	        out.writeInt(data.size());
	        Iterator<String> it = data.keySet().iterator();
	        while(it.hasNext()) {
	            String key = it.next();
	            out.writeString(key);
	            out.writeString(data.get(key));
	        }
	    }
	}
	
	public static Hashtable<String, String> loadStringHashtable(Parcel in) {
	    int size = in.readInt();
	    Hashtable<String, String> out = new Hashtable<String, String>(size);
	    for (int i = 0; i < size; i++) {
	        String key = in.readString();
	        String value = in.readString();
	        out.put(key, value);
	    }
	    return out;
	}
	
	public static void saveStringLinkedHashMap(Parcel out, LinkedHashMap<String, String> data) {
	    if (data == null) {
	        out.writeInt(0);
	    } else {
	        out.writeInt(data.size());
	        Iterator<String> it = data.keySet().iterator();
	        while(it.hasNext()) {
	            String key = it.next();
	            out.writeString(key);
	            out.writeString(data.get(key));
	        }
	    }
	}
	
	/**
	 * Entries are put in the order they were written, so LinkedHashMap iteration order survives
	 * the round trip.
	 */
	public static LinkedHashMap<String, String> loadStringLinkedHashMap(Parcel in) {
	    int size = in.readInt();
	    LinkedHashMap<String, String> out = new LinkedHashMap<String, String>(size);
	    for (int i = 0; i < size; i++) {
	        String key = in.readString();
	        String value = in.readString();
	        out.put(key, value);
	    }
	    return out;
	}

	/**
	 * Layout per entry is the key, the list size, then the list items. This must mirror
	 * loadStringListHashtable.
	 */
	public static void saveStringListHashtable(Parcel out, Hashtable<String, ArrayList<String>> data) {
		if (data == null) {
			out.writeInt(0);
		} else {
			out.writeInt(data.size());
			Iterator<String> it = data.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				out.writeString(key);
				List<String> subData = data.get(key);
				out.writeInt(subData.size());
				for (String val : subData) {
					out.writeString(val);
				}
			}
		}		
	}

	public static Hashtable<String, ArrayList<String>> loadStringListHashtable(Parcel in) {
		int size = in.readInt();
	    Hashtable<String, ArrayList<String>> out = new Hashtable<String, ArrayList<String>>(size);
	    for (int i = 0; i < size; i++) {
	    	String key = in.readString();
	    	int subSize = in.readInt();
	    	ArrayList<String> subSet =  new ArrayList<String>(subSize);
	    	for (int j = 0; j < subSize; j++) {
	    		subSet.add(in.readString());
	    	}
	        out.put(key, subSet);
	    }
	    return out;
	}
	
	/**
	 * Saves a string HashSet to a parcelable Object.
	 * 
	 * @param out  The parcelable object to write to
	 * @param data  The HashSet to write
	 */
	public static void saveStringHashSet(Parcel out, HashSet<String> data) {
	    if (data == null) {
	        out.writeInt(0);
	    } else {
	        out.writeInt(data.size());
	        Iterator<String> it = data.iterator();
	        while(it.hasNext()) {
	            String value = it.next();
	            out.writeString(value);
	        }
	    }
	}
	
	/**
	 * Loads a string HashSet from a parcelable Object.
	 * 
	 * @param in  The parcelable to read from
	 * @return  The loaded HashSet, or null if it was empty
	 */
	public static HashSet<String> loadStringHashSet(Parcel in) {
		// Size 0 loads as null, so an empty set and a null set both come back as null, unlike the
		// other loaders.
		int size = in.readInt();
		HashSet<String> out = null;
		if (size == 0) {
			out = null;
		} else {
	    
	    	out = new HashSet<String>();
		    for (int i = 0; i < size; i++) {
	        String value = in.readString();
	        	out.add(value);
	    	}
		}
	    return out;
	}

    /**
     * Checks whether a Uri is an http(s) Uri or points to a known gallery provider.
     *
     * @param uri
     * @return
     */
    public static boolean isHttpUri(Uri uri) {
        // The uri must be non-null. The scheme check is case-sensitive, and the gallery prefixes
        // are matched against the whole string.
        String scheme = uri.getScheme();
        boolean isHttpUri = ((scheme != null) && (scheme.equals("http") || scheme.equals("https")));
        isHttpUri = isHttpUri || uri.toString().startsWith("content://com.android.gallery3d");
        isHttpUri = isHttpUri || uri.toString().startsWith("content://com.google.android.gallery3d.provider");
        isHttpUri = isHttpUri || uri.toString().startsWith("content://com.android.sec.gallery3d.provider");
        return isHttpUri;
    }


    /**
     * Gets the file path from a given URI.
     * For non-file URIs the path is looked up through the content resolver.
     *
     * @param contentUri the Uri of the item from the picker
     * @return the local filesystem path or null
     */
    public static String getRealPathFromURI(Context context, Uri contentUri, String path) {
        // path is unused. A null scheme is treated as a file path. A query with no row gives null,
        // and a cursor without the DATA column throws.
        String ret = null;
        String scheme = contentUri.getScheme();

        if (scheme == null || scheme.equals("file")) {
            ret = contentUri.getPath();
        } else {
            String attachmentFilePath = null;
            Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor!=null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                attachmentFilePath = Uri.parse(cursor.getString(column_index)).getPath();
                cursor.close();
            }

            ret = attachmentFilePath;
        }

        return ret;
    }

    public static File createExternalDirectoryFile(String path, String prefix) {
        // Only the name is created, not the file, e.g. prefix "IMG_" gives "IMG_<millis>.jpg". Two
        // calls in the same millisecond get the same name. Null is returned when the directory
        // cannot be made.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), path);
        File file = null;
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
            	Log.d(TAG, "failed to create external storage directory '" + path + "'");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = Long.toString(new java.util.Date().getTime());
        file = new File(mediaStorageDir.getPath() + File.separator +
                        prefix + timeStamp + ".jpg");

        return file;
    }

    /**
     *
     * @param urlString the web url
     * @param path the external storage sub directory
     * @param prefix the file prefix
     * @return the fully qualified path to the local file copy
     */
    private static String loadHttpUrlContent(String urlString, String path, String prefix) {

    	Log.d(TAG, "loading URL '" + urlString + "'");

        File outputFile = createExternalDirectoryFile(path, prefix);
        try {
            URL url = new URL(urlString);
            InputStream inStream = url.openConnection().getInputStream();
            // A failed copy returns an empty string in place of the path.
            if(!copyStream(inStream, urlString, outputFile)) {
                return "";
            }
        } catch (Exception e) {
        	Log.e(TAG, "unable to load URL '" + urlString + "'", e);
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Writes the content of a given InputStream to a given output file.
     *
     * @param inStream input stream to copy content from
     * @param url web url, this is only used for logging
     * @param outputFile output file used for storing the cotent
     */
    private static boolean copyStream(InputStream inStream, String url, File outputFile) {
    	boolean ret = false;
    	Log.d(TAG, "copying '" + url + "' to '" + outputFile + "'");
        try {
            OutputStream outStream = new FileOutputStream(outputFile);
            int totalBytes = 0;
            int readBytes;
            // 64 KB buffer; the input stream is closed once the copy completes.
            byte[] bytes = new byte[64 * 1024];
            while ((readBytes = inStream.read(bytes)) != -1) {
                outStream.write(bytes, 0, readBytes);
                totalBytes += readBytes;
            }
            inStream.close();
            outStream.flush();
            outStream.close();
            Log.d(TAG, "read " + totalBytes + " bytes");
            ret = true;
        } catch (Exception e) {
        	Log.e(TAG, "unable to copy " + url + " to '" + outputFile +"'", e);
        }
        return ret;
    }
    
    public static String resolveEtag(String key, String locale) {
    	String etag = null;
    	if (AppConfig.getInstance().ETAG_DETAILS != null) {
            HashMap<String, String> tempMap = AppConfig.getInstance().ETAG_DETAILS.get(locale);
            if (tempMap != null) {
                etag = tempMap.get(key);
            }
    	}
    	
    	if (etag == null) {
    		// Never null; a missing config, locale or key gives "0".
    		etag = "0";
    	}
    	
    	return etag;
    }

    /**
     * Converts from (lat1, lon1) to (lat2, lon2) and returns the difference in miles.
     *
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     * @return difference in miles
     */
    public static final double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
        double lat1InRadians = degreesToRadians(lat1);
        double lon1InRadians = degreesToRadians(lon1);
        double lat2InRadians = degreesToRadians(lat2);
        double lon2InRadians = degreesToRadians(lon2);
        
        // Spherical law of cosines with a mean Earth radius in miles, so one degree along a
        // meridian comes to about 69.1 miles.
        return 3959 * Math.acos(
                        (Math.cos(lat1InRadians) * Math.cos(lon1InRadians) * Math.cos(lat2InRadians) * Math.cos(lon2InRadians)) + 
                        (Math.cos(lat1InRadians) * Math.sin(lon1InRadians) * Math.cos(lat2InRadians) * Math.sin(lon2InRadians)) + 
                        (Math.sin(lat1InRadians) * Math.sin(lat2InRadians)));
    }

    /**
     * Converts from (lat1, lon1) to (lat2, lon2) and returns the difference in kilometers.
     *
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     * @return difference in kilometers
     */
    public static final double distanceInKilometers(double lat1, double lon1, double lat2, double lon2) {
        double lat1InRadians = degreesToRadians(lat1);
        double lon1InRadians = degreesToRadians(lon1);
        double lat2InRadians = degreesToRadians(lat2);
        double lon2InRadians = degreesToRadians(lon2);

        // Same formula with the radius in kilometres, so one degree comes to about 111.2 km.
        return 6371 * Math.acos(
                (Math.cos(lat1InRadians) * Math.cos(lon1InRadians) * Math.cos(lat2InRadians) * Math.cos(lon2InRadians)) +
                (Math.cos(lat1InRadians) * Math.sin(lon1InRadians) * Math.cos(lat2InRadians) * Math.sin(lon2InRadians)) +
                (Math.sin(lat1InRadians) * Math.sin(lat2InRadians)));
    }
    
    private static double degreesToRadians(double iDegrees) {
        return iDegrees * (Math.PI / 180);
    }
    
    public static void resetDatabases() {
    	// clear the cache
        CacheDBWorker dbWorker = new CacheDBWorker();
        dbWorker.clearTable();
        
        AttributeDBWorker attributeDBWorker = new AttributeDBWorker();
        attributeDBWorker.clearTable();
        
        WatchListDBWorker watchListDBWorker = new WatchListDBWorker();
        watchListDBWorker.clearTable();
        
        SearchDBWorker searchAgentDBWorker = new SearchDBWorker();
        searchAgentDBWorker.clearTable();
        
        try {
        		// Category clearing uses the default locale, and its failures are swallowed so
        		// location tables are still cleared. Failures in the other workers propagate.
        		CategoryDBWorker categoryDBWorker = new CategoryDBWorker();
        		String locale = Locale.getDefault().toString();    	
        		categoryDBWorker.clearTable(locale);
        } catch (Exception e) {}
        
        LocationDBWorker locationDBWorker = new LocationDBWorker();
        locationDBWorker.clearTables();
        
    }
    
    public static void changeCountry(Context ctx, String country) {

		// The country is committed before the config reload below so that AppConfig picks it up.
		// DEFAULT_LOCATION_ID is read only after that reload.
		SharedPreferences settings = ctx.getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        settings.edit().putString("SelectedAppCountry", country).commit();

		AppHelper.getInstance().setAppConfigFromPrefs();
		AppHelper.getInstance().setClassifiedsApiInstance(false);
    	
		// clear existing user settings
		UserManager.getInstance().clearApiCredentials();
		
		GoogleAnalyticsWrapper.resetInstance();

		resetDatabases();
		         
	 	LocationDBWorker.saveCurrentLocationId(AppConfig.getInstance().DEFAULT_LOCATION_ID);
    	StateUtils.saveSearchCategoryId(null);
    	StateUtils.savePostAdLocationId(null);
    	StateUtils.savePostAdCategoryId(null);
         
        // clear my ad settings
        PrefixPreferences myAdsPrefs = PrefixPreferences.getSharedPreferences(ctx, "MyAds", Context.MODE_PRIVATE);
        PrefixPreferences.Editor localEditor = myAdsPrefs.edit();
        localEditor.clear();
        localEditor.commit();
        
        PrefixPreferences postPrefs = PrefixPreferences.getSharedPreferences(ctx, "PostAdPrefix", Context.MODE_PRIVATE);
        localEditor = postPrefs.edit();
        localEditor.clear();
        localEditor.commit();
		numberFormat = null;
		currencyFormat = null;
		decimalPoint = ".";
		init();
    }
    
    /**
     * Dumps the stack trace of the current thread.
     *
     * @param tag Unused; the class tag is used when logging.
     */
    public static void dumpStackTrace(String tag) {
        final Thread currentThread = Thread.currentThread();
        final StackTraceElement[] stackTraceElements = currentThread.getStackTrace();
        Log.e(TAG, "dumpStackTrace: thread " + currentThread.getId());
        // The first frames logged belong to Thread.getStackTrace and this method itself.
        for (final StackTraceElement element : stackTraceElements) {
            Log.e(TAG, "dumpStackTrace: " + element.getClassName()
                    + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
        }
    }
    
    
    /**
     * Fixes a saved search url: drops the _in, ad-status and paging parameters (page and size),
     * drops empty parameters and URL-decodes parameter values other than q.
     */
    public static String fixSavedSearchURL(String queryURL, HashMap<String, String> finalHttpParams)
    {
        try
        {
            URL url = new URL(queryURL);
            // A URL without a query makes getQuery null. The catch then returns the input
            // unchanged.
            String[] cats = url.getQuery().split("&");
            HashMap<String, String> mapCats = new HashMap<String, String>();
            for (String cat : cats) {
                // Only the text between the first and second '=' is kept, and a repeated key keeps
                // its last value.
                String[] catpair = cat.split("=");
                mapCats.put(catpair[0], (catpair.length < 2) ? "" : catpair[1]);
            }

            mapCats.remove("_in");
            mapCats.remove("ad-status");
            mapCats.remove("page");
            mapCats.remove("size");
            ArrayList<String> finalParams = new ArrayList<String>();
            for (Map.Entry<String, String> cat : mapCats.entrySet()) {
                String key = cat.getKey();
                String value = cat.getValue();
                if (value == null || value.length() == 0) {
                	continue;
                }
                // q stays encoded and other values are decoded, e.g. "c=x%2Cy" becomes "c=x,y".
                // finalHttpParams receives the same values.
                if (!key.equals("q")) {
                	value = URLDecoder.decode(value);
                }
                
                finalParams.add(String.format("%s=%s", key, value));

                if (finalHttpParams != null) {
                    finalHttpParams.put(key, value);
                }
            }

            StringBuilder newURLBuilder = new StringBuilder().append(url.getProtocol()).append("://").append(url.getAuthority()).append(url.getPath());
            // Output order follows the HashMap, not the input. mapCats still counts parameters
            // with empty values, so if every remaining value was empty the URL ends with a bare
            // "?".
            if (mapCats.size() > 0) {
                newURLBuilder.append("?").append(TextUtils.join("&", finalParams));
            }

            return newURLBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "fixSavedSearchURL() failed.", e);
        }

        return queryURL;
    }
    
    /**
     * Returns the string value of the given Id in the language and country passed in.
     * @param id
     * @param locale
     * @return
     */
    public static String getStringByLocale(Activity activity, int id, String locale)
    {
        // Edits the activity's own Configuration object in place and puts the old locale back
        // before returning. new Locale(locale) takes the whole argument as a language, so pass a
        // language code such as "fr".
        Configuration conf = activity.getResources().getConfiguration();
        DisplayMetrics metrics = new DisplayMetrics();

        AssetManager am = activity.getAssets(); 
        Locale old = conf.locale;

        conf.locale = new Locale(locale);

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources resources = new Resources(activity.getAssets(), metrics, conf);
        String str = resources.getString(id);

        conf.locale = old;

        // restore resources with the original locale
        resources = new Resources(am, metrics, conf);
        return str;
    }
    
    public static String valueOrDefaultIfNull(String str, String defaultStr)
    {
        return (str != null) ? str : defaultStr;
    }
    
    /**
     * Sets the text on an object taking into account currently set prefences.
     * @param tv The object that keeps the text
     * @param name The name to set
     * @param internalName The internal name to set
     */
    public static void setInternalNameTextView(TextView tv, String name, String internalName)
    {
    	// The internal name is shown only when the preference is on and internalName is non-null.
    	if (AppHelper.getInstance().getShowInternalNames()) {
    		if (internalName != null) {
    			tv.setText(AppHelper.getInstance().getString(R.string.XMLNameIdFormat, name, internalName));
    		} else {
    			tv.setText(name);
    		}
    	} else {
    		tv.setText(name);
    	}
    }
    
    public static boolean neitherNullNorEmpty(String str){
        return str!=null && !str.equals("");
    }

    /**
     * Returns passed string if it is not null, or empty string if it is null.
     * @param str
     * @return
     */
    public static String emptyIfNull(String str){

        if (str==null) {
            return "";
        }
        else {
            return str;
        }
    }

    public static ImageView overlayColor(ImageView imgView, int color) {
        Drawable img = imgView.getDrawable();
        overlayColor(img, color);
        if(img != null) {
            imgView.setImageDrawable(img);
        }
        return imgView;
    }

    public static Drawable overlayColor(Drawable imageView, int color){
        if(imageView != null){
            // MULTIPLY scales each pixel by the colour, so white areas take the colour and black
            // stays black.
            imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        return imageView;
    }

    public static int pxToDp(int px, Resources r) {
        // Truncates, e.g. 100 px at density 1.5 gives 66 dp.
        int dp = (int) (px / r.getDisplayMetrics().density);
        return dp;
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // Only activities matching the default category are counted.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        return (list.size() > 0);
    }

    // Determines whether an Intent can be fired by the application.
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);		
    }

}
