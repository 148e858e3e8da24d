/*
 * Parses the query string of a payment redirect url into order fields and answers simple questions
 * about the outcome. The url constructor stores the url and runs init. init splits the query on
 * "&" and "=" and uses tagMap to route each known name to a switch case that sets one field;
 * unknown names are ignored. The getters read those fields, isSuccessful and isSavedCard test
 * them, and getRedirectUrl returns the url without its query. Parceling carries ten of the fields,
 * but not correlationId.
 */
package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Order data parsed from a PayFlow redirect url.
 */
public class PayFlowOrder implements Parcelable {

    // these are static values used during parsing of the URL.
    private static final String INVOICE_UPPER_TAG = "INVOICE";
    /**
     * Each tag name maps to one of these distinct ints, which serve as the case labels in init's
     * switch, so they must stay unique compile-time constants.
     */
    private static final int INVOICE_UPPER = 1;
    private static final String INVOICE_LOWER_TAG = "invoice";
    private static final int INVOICE_LOWER = 2;
    private static final String CARDTYPE_TAG = "CARDTYPE";
    private static final int CARD_TYPE = 3;
    private static final String RESULT_TAG = "RESULT";
    private static final int RESULT = 4;
    private static final String PONUM_TAG = "PONUM";
    private static final int PONUM = 5;
    private static final String PPREF_TAG = "PPREF";
    private static final int PPREF = 6;
    private static final String PNREF_TAG = "PNREF";
    private static final int PNREF = 7;
    private static final String RESPMSG_TAG = "RESPMSG";
    private static final int RESPMSG = 8;
    private static final String ACCT_TAG = "ACCT";
    private static final int ACCT = 9;
    private static final String USER2_TAG = "USER2";
    private static final int USER2 = 10;
    private static final String CORRELATION_ID_TAG = "correlationId";
    private static final int CORRELATION_ID = 11;

    /**
     * This hash map holds the keys used for parsing the redirect url.  It maps a String label for the key
     * with an integer value representing the case that should be applied when processing a given key/pair
     */
    private static final HashMap<String, Integer> tagMap = new HashMap<>(8);
    static {
        // Keys are matched case-sensitively, which is why both "INVOICE" and "invoice" are
        // registered; both route to the same invoice field.
        tagMap.put(INVOICE_UPPER_TAG, INVOICE_UPPER);
        tagMap.put(INVOICE_LOWER_TAG, INVOICE_LOWER);
        tagMap.put(CARDTYPE_TAG, CARD_TYPE);
        tagMap.put(RESULT_TAG, RESULT);
        tagMap.put(PONUM_TAG, PONUM);
        tagMap.put(PPREF_TAG, PPREF);
        tagMap.put(PNREF_TAG, PNREF);
        tagMap.put(RESPMSG_TAG, RESPMSG);
        tagMap.put(ACCT_TAG, ACCT);
        tagMap.put(USER2_TAG, USER2);
        tagMap.put(CORRELATION_ID_TAG, CORRELATION_ID);
    }


    private String invoice;
    private String cardType;
    private String result;
    private String poNum;
    private String pnRef;
    private String ppRef;
    private String locationUrl;
    private String responseMsg;
    private String acctNum;
    private String user2;
    /**
     * Set only while parsing. It is not parceled, so after unparceling its value survives only as
     * poNum.
     */
    private String correlationId;

    public PayFlowOrder ()
    {
    }

    /**
     * The url is stored as given before parsing, so getLocationUrl and getRedirectUrl work from
     * the unparsed text.
     */
    public PayFlowOrder (String url)
    {
        locationUrl = url;
        init(url);
    }

    public String getInvoice()
    {
        return invoice;
    }

    public void setInvoice(String id)
    {
        invoice = id;
    }

    public String getCardType()
    {
        return cardType;
    }

    public String getResult()
    {
        return result;
    }

    public String getPoNum()
    {
        return poNum;
    }

    public String getPnRef()
    {
        return pnRef;
    }

    public String getPpRef()
    {
        return ppRef;
    }

    public String getLocationUrl()
    {
        return locationUrl;
    }

    public String getResponseMessage()
    {
        return responseMsg;
    }

    public String getAcctNumber()
    {
        return acctNum;
    }

    public boolean isSuccessful()
    {
        // Only a RESULT value of exactly "0" counts as success; a missing RESULT gives false.
        return result != null && result.equals("0");
    }

    public boolean isSavedCard()
    {
        // True only when USER2 was "savecc" and an ACCT value was present.
        return user2 != null && acctNum != null && user2.equals("savecc") && acctNum != null;
    }

    public String getRedirectUrl()
    {
        // Returns everything before the first "?", so "a/b?RESULT=0" gives "a/b". The stored url
        // must contain "?", or indexOf returns -1 and substring throws.
        return locationUrl == null ? null : locationUrl.substring(0, locationUrl.indexOf("?"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parcel constructor.
     *
     * @param inputBundle The bundle to be used to construct the object.
     */
    public PayFlowOrder(Parcel inputBundle) {
        // Reads the ten fields in the order writeToParcel writes them; correlationId stays null on
        // the new object.
        invoice = inputBundle.readString();
        cardType = inputBundle.readString();
        result = inputBundle.readString();
        poNum = inputBundle.readString();
        pnRef = inputBundle.readString();
        ppRef = inputBundle.readString();
        locationUrl = inputBundle.readString();
        responseMsg = inputBundle.readString();
        acctNum = inputBundle.readString();
        user2 = inputBundle.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(invoice);
        dest.writeString(cardType);
        dest.writeString(result);
        dest.writeString(poNum);
        dest.writeString(pnRef);
        dest.writeString(ppRef);
        dest.writeString(locationUrl);
        dest.writeString(responseMsg);
        dest.writeString(acctNum);
        dest.writeString(user2);
    }

    /**
     * Reads the known name=value parameters from the query part of the url into the fields.
     *
     * @param url the string containing the parms to break out
     */
    private void init(String url)
    {

        // A null or empty url leaves every field null. Otherwise the url must contain "?", because
        // the text after the first "?" is read as the query.
        if (url == null || url.length() == 0) return;
        String[] urlParms = url.split("\\?");
        String[] parmList = urlParms[1].split("&");
        for (String parm : parmList)
        {
            // Values are used as received, with no url decoding. A name that appears more than
            // once keeps its last value, and a value containing "=" is cut there, so "RESPMSG=a=b"
            // stores "a". Each known name must carry a non-empty value, because "RESULT=" splits
            // into one element and nameValue[1] then throws.
            String[] nameValue = parm.split("=");
            if (tagMap.containsKey(nameValue[0]))
            {
                switch (tagMap.get(nameValue[0]))
                {
                    case INVOICE_UPPER:
                        invoice = nameValue[1];
                        break;
                    case INVOICE_LOWER:
                        invoice = nameValue[1];
                        break;
                    case CARD_TYPE:
                        cardType = nameValue[1];
                        break;
                    case RESULT:
                        result = nameValue[1];
                        break;
                    case PONUM:
                        // correlationId takes priority over PONUM whatever their order. If
                        // correlationId came earlier, it is kept here; if it comes later, its case
                        // overwrites poNum. For both "PONUM=12&correlationId=ab" and
                        // "correlationId=ab&PONUM=12", poNum ends up as "ab".
                        poNum = (correlationId != null) ? correlationId : nameValue[1];
                        break;
                    case PPREF:
                        ppRef = nameValue[1];
                        break;
                    case PNREF:
                        pnRef = nameValue[1];
                        break;
                    case RESPMSG:
                        responseMsg = nameValue[1];
                        break;
                    case ACCT:
                        acctNum = nameValue[1];
                        break;
                    case USER2:
                        user2 = nameValue[1];
                        break;
                    case CORRELATION_ID:
                        correlationId = nameValue[1];
                        poNum = nameValue[1];
                        break;
                }
            }
        }

    }

    /**
     * Define how to create a PayFlowOrder object from a parcel.
     */
    public static final Parcelable.Creator<PayFlowOrder> CREATOR = new Parcelable.Creator<PayFlowOrder>() {
        public PayFlowOrder createFromParcel(Parcel in) {
            return new PayFlowOrder(in);
        }

        public PayFlowOrder[] newArray(int size) {
            return new PayFlowOrder[size];
        }
    };
}
