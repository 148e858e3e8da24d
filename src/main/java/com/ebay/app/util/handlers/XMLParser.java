/*
 * Turns API reply streams into model objects: every public method builds the matching SAX handler,
 * runs one parse over the whole stream and returns what the handler collected. Each parse gets a
 * new namespace-aware reader from newReader, so calls share no parser state. The three-argument
 * parse sets the handler on the reader before parsing, and handlers built around a reader must be
 * given the same reader that parse then runs, which is why those methods create the reader first.
 * Parser setup errors, read errors and malformed XML reach the caller as the declared exceptions.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.Category;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.Location;
import com.ebay.app.model.RateLimitInfo;
import com.ebay.app.model.ReplyMetadata;
import com.ebay.app.model.SearchSuggestions;
import com.ebay.app.model.Counter;
import com.ebay.app.model.UserAuthentication;
import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertList;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.model.purchases.PurchasableFeatureTarget;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static entry points that parse API replies with the SAX handlers of this package. The reader is
 * namespace aware, so handlers match elements and attributes by local name whatever their prefix.
 * Handlers that hand parts of the document to sub-handlers get the reader itself.
 */
public class XMLParser {

    private static XMLReader newReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness SAX passes an empty localName, and the handlers' lookups by
        // local name would match nothing.
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }

    private static void parse(XMLReader reader, ContentHandler handler, InputStream is) throws IOException, SAXException {
        // The handler must be set before parse starts, since the reader sends every event to the
        // handler it holds at that moment.
        reader.setContentHandler(handler);
        reader.parse(new InputSource(is));
    }

    /**
     * Used by handlers that never need the reader: a fresh reader is made for this one parse and
     * then dropped.
     */
    private static void parse(ContentHandler handler, InputStream is) throws ParserConfigurationException, IOException, SAXException {
        parse(newReader(), handler, is);
    }

    /**
     * Returns the messages of an API error reply, one per line, or null when it has none.
     */
    public static String parsePostAdErrorResponse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        PostAdErrorHandler handler = new PostAdErrorHandler();
        parse(handler, is);
        return handler.getErrorMessage();
    }

    public static UserAuthentication parseUserAuthenticationSuccess(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        UserAuthenticationHandler handler = new UserAuthenticationHandler();
        parse(handler, is);
        return handler.getUserAuthentication();
    }

    /**
     * Parses one ad into the given ad, whose details are then loaded.
     */
    public static void parseAdDetailResponse(InputStream is, Ad ad) throws ParserConfigurationException, SAXException, IOException {
        XMLReader reader = newReader();
        AdHandler handler = new AdHandler(reader, null);
        // Set before parsing because this method returns nothing: the caller's ad is the only
        // place the parsed values can reach.
        handler.setAd(ad);
        parse(reader, handler, is);
        // Reached only when the parse threw nothing, so a failed parse leaves the ad's
        // details-loaded flag as it was.
        ad.setDetailsLoaded(true);
    }

    /**
     * Parses an ads reply. When adsRequired is set, a reply without an ads element is an error;
     * otherwise it counts as an empty list.
     */
    public static AdList parseAdListResponse(InputStream is, boolean adsRequired) throws ParserConfigurationException, SAXException, IOException {
        XMLReader reader = newReader();
        AdListHandler handler = new AdListHandler(reader);
        parse(reader, handler, is);

        AdList adList = handler.getAdList();
        // With adsRequired false the caller always gets a list back, never null.
        if (adList == null) {
            if (adsRequired) {
                throw new SAXException("reply has no ads element");
            }
            adList = new AdList();
        }
        return adList;
    }

    /**
     * Applies the stats of the reply to the ads of the given list and returns that list.
     */
    public static AdList parseAdStatsResponse(InputStream is, AdList adList) throws ParserConfigurationException, SAXException, IOException {
        AdStatsHandler handler = new AdStatsHandler();
        // Set before parsing because the handler works on this list while the reply is read.
        handler.setAdList(adList);
        parse(handler, is);
        return handler.getAdList();
    }

    public static List<Category> parseCategoryResponse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        CategoryHandler handler = new CategoryHandler();
        parse(handler, is);
        return handler.getCategoryList();
    }

    /**
     * Returns the locations as a flat list. When locationsRequired is set, a reply without any
     * location is an error; otherwise the empty list is returned.
     */
    public static ArrayList<Location> parseLocations(InputStream is, boolean locationsRequired) throws ParserConfigurationException, SAXException, IOException {
        LocationHandler handler = new LocationHandler();
        parse(handler, is);

        ArrayList<Location> locations = handler.getLocationData();
        // With locationsRequired false an empty list passes through unchanged.
        if (locationsRequired && locations.size() == 0) {
            throw new SAXException("reply has no locations");
        }
        return locations;
    }

    /**
     * Parses the post (post true) or search metadata of a category. Each attribute is marked with
     * the category it was read for.
     */
    public static CategoryMetadata parseAttributes(String categoryId, InputStream is, boolean post) throws ParserConfigurationException, SAXException, IOException {
        MetadataHandler handler = new MetadataHandler(post);
        parse(handler, is);

        CategoryMetadata metadata = handler.getMetadata();
        // Each attribute gets a new list of its own holding just this categoryId, so no two
        // attributes share one list.
        for (AttributeData attribute : metadata.attributesList) {
            ArrayList<String> categoryIdList = new ArrayList<String>();
            categoryIdList.add(categoryId);
            attribute.setCategoryIdList(categoryIdList);
        }
        return metadata;
    }

    public static Counter parseCounter(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        XMLReader reader = newReader();
        CounterHandler handler = new CounterHandler(reader);
        parse(reader, handler, is);
        return handler.getCounter();
    }

    public static RateLimitInfo parseRateLimitInfo(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        RateLimitHandler handler = new RateLimitHandler();
        parse(handler, is);
        return handler.getRateLimitInfo();
    }

    public static Hashtable<String, ReplyMetadata> parseReplyTemplate(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        ReplyMetadataHandler handler = new ReplyMetadataHandler();
        parse(handler, is);
        return handler.getTemplates();
    }

    public static SearchSuggestions parseSearchSuggestion(InputStream is, int limit) throws ParserConfigurationException, SAXException, IOException {
        SearchSuggestionHandler handler = new SearchSuggestionHandler(limit);
        parse(handler, is);
        return handler.getSearchSuggestions();
    }

    public static Alert parseAlert(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        XMLReader reader = newReader();
        AlertHandler handler = new AlertHandler(reader, null);
        parse(reader, handler, is);
        return handler.getAlert();
    }

    public static AlertList parseAlertList(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        XMLReader reader = newReader();
        AlertListHandler handler = new AlertListHandler(reader);
        parse(reader, handler, is);
        return handler.getAlertList();
    }

    public static ArrayList<PurchasableFeature> parsePurchasableFeatures(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        PurchasableFeaturesHandler handler = new PurchasableFeaturesHandler();
        parse(handler, is);
        return handler.getPurchasableFeatures();
    }

    public static ArrayList<PurchasableFeatureTarget> parsePurchasableFeatureGroups(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        // Same handler type as parsePurchasableFeatures, differing only in which collection is
        // returned, so getting both features and groups takes two parses of two streams.
        PurchasableFeaturesHandler handler = new PurchasableFeaturesHandler();
        parse(handler, is);
        return handler.getFeatureTargets();
    }

    public static ArrayList<PaymentMethodBase> parsePaymentMethods(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        PaymentTypesHandler handler = new PaymentTypesHandler();
        parse(handler, is);
        return handler.getMethods();
    }

    public static Order parsePurchaseOrder(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        OrderHandler handler = new OrderHandler();
        parse(handler, is);
        return handler.getOrder();
    }

    /**
     * Parses a payment error reply into an order carrying the error message and any order id
     * and secure tokens it names.
     */
    public static Order parsePayFlowErrorResponse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        PayFlowErrorHandler handler = new PayFlowErrorHandler();
        parse(handler, is);
        return handler.getOrder();
    }
}
