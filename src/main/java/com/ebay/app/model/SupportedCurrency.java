/*
 * Pairs a display symbol with a currency code and carries both through a Parcel. Static helpers
 * read the app locale from AppConfig to pick a default symbol and a default code. They also turn a
 * code into the symbol to show, with the US dollar symbol itself depending on locale. A locale or
 * code not listed gives "" from these helpers, rather than null or an exception.
 */
package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;

public class SupportedCurrency implements Parcelable {

	public String localizedSymbol;
	public String currencyCode;

   /**
    * Display symbols. Several differ only in prefix, such as "R$" and "R", and MEXICO_PESO_SYMBOL
    * is the same text as the Mexican code.
    */
   public static final String US_DOLLAR_SYMBOL  = "$";
   public static final String US_DOLLAR_ALT_SYMBOL  = "U$S";
   public static final String EURO_SYMBOL       = "€";
   public static final String BRAZIL_REAL_SYMBOL = "R$";
   public static final String MEXICO_PESO_SYMBOL = "MXN";
    public static final String COSTA_RICA_COLON_SYMBOL = "₡";
    public static final String POLAND_ZLOTY_SYMBOL = "Zł";
    public static final String PERU_NUEVO_SOL_SYMBOL = "s/.";
    public static final String TAIWAN_DOLLAR_SYMBOL = "NT$";
    public static final String SOUTH_AFRICA_RAND_SYMBOL = "R";

  /**
   * ISO 4217 three-letter codes, compared case-sensitively in convertCurrencyCodeToSymbol.
   */
  public static final String US_DOLLAR_CODE        = "USD";
  public static final String EURO_CODE        = "EUR";
  public static final String BRAZIL_REAL_CODE = "BRL";
  public static final String MEXICO_PESO_CODE = "MXN";
  public static final String AUSTRALIA_DOLLAR_CODE = "AUD";
  public static final String CANADA_DOLLAR_CODE    = "CAD";
  public static final String CHILE_PESO_CODE       = "CLP";
  public static final String COLUMBIA_PESO_CODE    = "COP";
  public static final String URUGUAY_PESO_CODE     = "UYU";
  public static final String ARGENTINA_PESO_CODE   = "ARS";
    public static final String COSTA_RICA_COLON_CODE     = "CRC";
    public static final String POLAND_ZLOTY_CODE = "PLN";
    public static final String PERU_NUEVO_SOL_CODE = "PEN";
    public static final String TAIWAN_DOLLAR_CODE    = "TWD";
    public static final String SOUTH_AFRICA_CODE    = "ZAR";

	public SupportedCurrency(String localizedSymbol,  String currencyCode) {
        this.localizedSymbol = localizedSymbol;
        this.currencyCode = currencyCode;
	}

    /**
     * Returns "" for any locale not listed. Chile, Colombia, Costa Rica, Ecuador, Peru and Uruguay
     * get "U$S", while Argentina, Australia, Canada, Singapore and the US get plain "$".
     */
    public static String getDefaultCurrencySymbol() {
        switch (AppConfig.getInstance().getAppLocale()) {
            case LocaleAR:
                return US_DOLLAR_SYMBOL;
            case LocaleAU:
                return US_DOLLAR_SYMBOL;
            case LocaleBR:
                return BRAZIL_REAL_SYMBOL;
            case LocaleCA:
                return US_DOLLAR_SYMBOL;
            case LocaleCL:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleCO:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleCR:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleDE:
                return EURO_SYMBOL;
            case LocaleEC:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleES:
                return EURO_SYMBOL;
            case LocaleIT:
                return EURO_SYMBOL;
            case LocaleMX:
                return MEXICO_PESO_SYMBOL;
            case LocalePE:
                return US_DOLLAR_ALT_SYMBOL;
            case LocalePL:
                return POLAND_ZLOTY_SYMBOL;
            case LocaleSG:
                return US_DOLLAR_SYMBOL;
            case LocaleTW:
                return TAIWAN_DOLLAR_SYMBOL;
            case LocaleUS:
                return US_DOLLAR_SYMBOL;
            case LocaleUY:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleZA:
                return SOUTH_AFRICA_RAND_SYMBOL;
            default:
                return "";
        }
    }

    /**
     * Seven locales (Chile, Colombia, Costa Rica, Ecuador, Peru, Singapore and Uruguay) default to
     * USD rather than their local code; an unlisted locale gives "".
     */
    public static String getDefaultCurrencyCode() {
        switch (AppConfig.getInstance().getAppLocale()) {
            case LocaleAR:
                return ARGENTINA_PESO_CODE;
            case LocaleAU:
                return AUSTRALIA_DOLLAR_CODE;
            case LocaleBR:
                return BRAZIL_REAL_CODE;
            case LocaleCA:
                return CANADA_DOLLAR_CODE;
            case LocaleCL:
                return US_DOLLAR_CODE;
            case LocaleCO:
                return US_DOLLAR_CODE;
            case LocaleCR:
                return US_DOLLAR_CODE;
            case LocaleDE:
                return EURO_CODE;
            case LocaleEC:
                return US_DOLLAR_CODE;
            case LocaleES:
                return EURO_CODE;
            case LocaleIT:
                return EURO_CODE;
            case LocaleMX:
                return MEXICO_PESO_CODE;
            case LocalePE:
                return US_DOLLAR_CODE;
            case LocalePL:
                return POLAND_ZLOTY_CODE;
            case LocaleSG:
                return US_DOLLAR_CODE;
            case LocaleTW:
                return TAIWAN_DOLLAR_CODE;
            case LocaleUS:
                return US_DOLLAR_CODE;
            case LocaleUY:
                return US_DOLLAR_CODE;
            case LocaleZA:
                return SOUTH_AFRICA_CODE;
            default:
                return "";
        }
    }

    /**
     * A null code falls back to the locale's default code. An unmatched code, including "" or a
     * lower-case "usd", gives "".
     */
    public static String convertCurrencyCodeToSymbol(String code)
    {
        String symbol = "";

        if(code == null){
            code = getDefaultCurrencyCode();
        }
        // USD is the only code whose symbol depends on locale: "USD" gives "U$S" under LocaleAR
        // and "$" under LocaleUS.
        if(code.equals(SupportedCurrency.US_DOLLAR_CODE)) {
            symbol = getDollarSymbol();
        } else if (code.equals(SupportedCurrency.MEXICO_PESO_CODE)) {
            symbol = SupportedCurrency.MEXICO_PESO_SYMBOL;
        } else if (code.equals(SupportedCurrency.BRAZIL_REAL_CODE)) {
            symbol = SupportedCurrency.BRAZIL_REAL_SYMBOL;
        } else if(code.equals(SupportedCurrency.AUSTRALIA_DOLLAR_CODE)) {
            // AUD, CAD, CLP, COP, UYU and ARS all map to plain "$" whatever the locale.
            symbol = SupportedCurrency.US_DOLLAR_SYMBOL;
        } else if (code.equals(SupportedCurrency.CANADA_DOLLAR_CODE)) {
            symbol = SupportedCurrency.US_DOLLAR_SYMBOL;
        } else if(code.equals(SupportedCurrency.CHILE_PESO_CODE)) {
            symbol = SupportedCurrency.US_DOLLAR_SYMBOL;
        } else if (code.equals(SupportedCurrency.COLUMBIA_PESO_CODE)) {
            symbol = SupportedCurrency.US_DOLLAR_SYMBOL;
        } else if(code.equals(SupportedCurrency.URUGUAY_PESO_CODE)) {
            symbol = SupportedCurrency.US_DOLLAR_SYMBOL;
        } else if (code.equals(SupportedCurrency.EURO_CODE)){
            symbol = SupportedCurrency.EURO_SYMBOL;
        } else if (code.equals(SupportedCurrency.ARGENTINA_PESO_CODE)){
                    symbol = SupportedCurrency.US_DOLLAR_SYMBOL;
        } else if (code.equals(SupportedCurrency.COSTA_RICA_COLON_CODE)){
            symbol = SupportedCurrency.COSTA_RICA_COLON_SYMBOL;
        } else if (code.equals(SupportedCurrency.POLAND_ZLOTY_CODE)){
            symbol = SupportedCurrency.POLAND_ZLOTY_SYMBOL;
        } else if (code.equals(SupportedCurrency.PERU_NUEVO_SOL_CODE)){
            symbol = SupportedCurrency.PERU_NUEVO_SOL_SYMBOL;
        } else if (code.equals(SupportedCurrency.TAIWAN_DOLLAR_CODE)){
            symbol = SupportedCurrency.TAIWAN_DOLLAR_SYMBOL;
        } else if (code.equals(SupportedCurrency.SOUTH_AFRICA_CODE)){
            symbol = SupportedCurrency.SOUTH_AFRICA_RAND_SYMBOL;
        }

        return symbol;
    }

    /**
     * Listed locales give "U$S", except LocaleMX, which gives "$", the same as every other locale.
     */
    private static String getDollarSymbol() {
        switch (AppConfig.getInstance().getAppLocale()) {
            case LocaleAR:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleBR:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleCL:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleCO:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleCR:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleEC:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleES:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleMX:
                return US_DOLLAR_SYMBOL;
            case LocalePE:
                return US_DOLLAR_ALT_SYMBOL;
            case LocaleUY:
                return US_DOLLAR_ALT_SYMBOL;
            default:
                return US_DOLLAR_SYMBOL;
        }
    }

    /**
     * Rebuilds instances through the Parcel constructor below.
     */
    public static final Parcelable.Creator<SupportedCurrency> CREATOR = new Parcelable.Creator<SupportedCurrency>(){
        @Override
        public SupportedCurrency createFromParcel(Parcel in) {
            return new SupportedCurrency(in);
        }

        @Override
        public SupportedCurrency[] newArray(int size) {
            return new SupportedCurrency[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the symbol and then the code, the same order that writeToParcel writes them.
     */
    public SupportedCurrency(Parcel in){
        this.localizedSymbol = in.readString();
        this.currencyCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localizedSymbol);
        dest.writeString(currencyCode);
    }
}
