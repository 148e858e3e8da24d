/*
 * Turns a SAX stream of location elements into a flat list of Location objects, and adds synthetic
 * region locations built from the names found in regions blocks. startDocument resets the state
 * and can seed a root location. startElement and endElement then use a stack of open location
 * elements, and characters fills a text buffer that those callbacks read. Each location is linked
 * to the enclosing one and added to the list when its element closes. Regions are collected in a
 * map keyed by name and appended in endDocument, so getLocationData is complete only after parsing
 * ends.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.model.Location;
import com.ebay.app.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocationHandler extends DefaultHandler
{
    private static final String LOCATION_TAG = "location";
    private static final String LOCALIZED_NAME_TAG = "localized-name";
    private static final String LONGITUDE_TAG = "longitude";
    private static final String LATITUDE_TAG = "latitude";
    private static final String REGIONS_TAG = "regions";
    private static final String REGION_TAG = "region";
    private static final String PARENT_ID_TAG = "parent-id";
    private static final String CHILD_COUNT_TAG = "children-count";
    private static final String ID_NAME_TAG = "id-name";
    private static final String ID_TAG = "id";

    private static final int LOCATION = 0;
    private static final int LOCALIZED_NAME = 1;
    private static final int LONGITUDE = 2;
    private static final int LATITUDE = 3;
    private static final int REGIONS = 4;
    private static final int REGION = 5;
    private static final int PARENT_ID = 6;
    private static final int CHILD_COUNT = 7;
    private static final int ID_NAME = 8;

    /**
     * True between the start and end of a regions element, so a localized-name inside it is read
     * as a region name instead of the current location's name.
     */
    private boolean region;
    /**
     * Set in startDocument; while it is true, each region name is first compared against the name
     * of the bottom stack entry.
     */
    private boolean regionCheck;
    /**
     * When true, the region just read is neither counted nor attached to the current location; it
     * is recomputed for each region name.
     */
    private boolean regionIgnore;

    /**
     * Maps a localName to its case constant; elements not in this map are ignored and do not reset
     * the text buffer.
     */
    private static final HashMap<String, Integer> tagMap = new HashMap<>(8);

    /**
     * Output list, filled as location elements close and again with regions at endDocument.
     */
    private ArrayList<Location> locationList;
    /**
     * Synthetic region locations keyed by region name after any override, so repeated names share
     * one entry.
     */
    private HashMap<String, Location> regionMap;
    /**
     * Open location elements, innermost on top; index 0 is the root when one was created.
     */
    private Stack<Location> locationStack;
    /**
     * Text of the most recent mapped element; stays null until the first mapped start tag.
     */
    private StringBuilder charBuffer;

    static
    {
        tagMap.put(LOCATION_TAG, LOCATION);
        tagMap.put(LOCALIZED_NAME_TAG, LOCALIZED_NAME);
        tagMap.put(LONGITUDE_TAG, LONGITUDE);
        tagMap.put(LATITUDE_TAG, LATITUDE);
        tagMap.put(REGIONS_TAG, REGIONS);
        tagMap.put(REGION_TAG, REGION);
        tagMap.put(PARENT_ID_TAG, PARENT_ID);
        tagMap.put(CHILD_COUNT_TAG, CHILD_COUNT);
        tagMap.put(ID_NAME_TAG, ID_NAME);
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        // Fresh collections per document, so one handler instance can parse several documents in
        // turn.
        locationStack = new Stack<>();
        locationList = new ArrayList<>();
        regionMap = new HashMap<>();
        regionIgnore = false;
        regionCheck = true;
        // When configured, manufacture a root location that becomes the parent of
        // the top-level locations in the response.
        if (AppConfig.getInstance().CREATE_ROOT_LOCATION)
        {
            Location root = new Location();
            root.setLocationId(LocationDBWorker.rootLocationId);
            root.setLocationName(AppHelper.getInstance().getCountryName());
            root.setParentName("");
            root.setIdName("");
            locationList.add(root);
            // Pushing the root makes it the parent of each top-level location when that location
            // closes, and keeps it at index 0 for the region checks.
            locationStack.push(root);
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
        // Regions go after all locations, so the list order is root, then locations in closing
        // order (children before the location that encloses them), then regions.
        for (Location reg : regionMap.values())
        {
            locationList.add(reg);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException
    {
        if (tagMap.containsKey(localName))
        {
            switch (tagMap.get(localName).intValue())
            {
                case LOCATION:
                    Location nl = new Location();
                    // The id comes from the id attribute of the location element, not from child
                    // text.
                    nl.setLocationId(attributes.getValue(ID_TAG));
                    locationStack.push(nl);
                    break;
                case REGIONS:
                    region = true;
                    break;
                default:
                    break;
            }
            // Reset on every mapped start tag; text inside unmapped child elements is appended to
            // the enclosing mapped element's buffer.
            charBuffer = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (tagMap.containsKey(localName))
        {
            switch (tagMap.get(localName).intValue())
            {
                case LOCALIZED_NAME:
                    if (!region)
                    {
                        // Outside regions, the name belongs to the innermost open location.
                        locationStack.peek().setLocationName(charBuffer.toString());
                    }
                    else
                    {
                        String regionName = charBuffer.toString();
                        // Apply the region override
                        if (AppConfig.getInstance().REGION_OVERRIDE != null &&
                                AppConfig.getInstance().REGION_OVERRIDE.containsKey(regionName))
                        {
                            regionName = AppConfig.getInstance().REGION_OVERRIDE.get(regionName);
                        }
                        // We only want to factor the region if it is not the Location root.
                        // The Location root will be the first Location pushed on the stack.
                        if (regionCheck)
                        {
                            // With a root named after the country, a region whose name equals that
                            // country name sets the ignore flag.
                            regionIgnore = locationStack.get(0).getLocationName().equals(regionName);
                        }
                        // Region should be directly contained in the Location root.
                        regionIgnore = regionIgnore || locationStack.size() < 2 ||
                                !locationStack.get(locationStack.size() - 2).getLocationId().equals(AppConfig.getInstance().LOCATIONS_PARENT_ROOT);
                        if (!regionIgnore)
                        {
                            // The first sighting creates the region with a child count of 1, and
                            // each later location naming it adds 1.
                            if (!regionMap.containsKey(regionName))
                            {
                                Location reg = new Location();
                                reg.setLocationId(regionName);
                                reg.addParentId(AppConfig.getInstance().LOCATIONS_PARENT_ROOT);
                                reg.setLocationName(regionName);
                                reg.setIdName(regionName);
                                reg.setLatitude("");
                                reg.setLongitude("");
                                reg.setChildCount(1);
                                regionMap.put(regionName, reg);
                            }
                            else
                            {
                                Location reg = regionMap.get(regionName);
                                reg.setChildCount(reg.getChildCount() + 1);
                            }
                            // The current location is hung under the region, and its parent name
                            // is used later to find the region when parent-id closes.
                            locationStack.peek().addParentId(regionName);
                            locationStack.peek().setParentName(regionName);
                        }
                    }
                    break;
                case LOCATION:
                    // The closing location is popped, so the new top is the location that encloses
                    // it.
                    Location l = locationStack.pop();
                    if (!locationStack.empty())
                    {
                        // A parent id set earlier by a region or by parent-id text is kept;
                        // otherwise the enclosing location's id is used.
                        if (l.getParentId() == null)
                        {
                            l.addParentId(locationStack.peek().getLocationId());
                        }
                        // The enclosing location's count goes up even if this child is then
                        // dropped by the blacklist.
                        locationStack.peek().setChildCount(locationStack.peek().getChildCount() + 1);
                    }
                    if (l.getIdName() == null)
                    {
                        // A location without an id-name falls back to its display name.
                        l.setIdName(l.getLocationName());
                    }
                    boolean skipLocation=false;
                    // The location is dropped when its id matches any blacklist entry.
                    if (AppConfig.getInstance().locationBlacklist != null) {
                        for (String locationId : AppConfig.getInstance().locationBlacklist) {
                            if (l.getLocationId().equals(locationId)) {
                                skipLocation = true;
                            }
                        }
                    }
                    if (!skipLocation) {
                        locationList.add(l);
                    }

                    break;
                case REGIONS:
                    region = false;
                    break;
                case LATITUDE:
                    locationStack.peek().setLatitude(charBuffer.toString());
                    break;
                case LONGITUDE:
                    locationStack.peek().setLongitude(charBuffer.toString());
                    break;
                case PARENT_ID:
                    // For example, a region created as "North" with id "North" takes the id "42"
                    // when a location under it has parent-id "42", while its map key stays
                    // "North".
                    locationStack.peek().setParentId(charBuffer.toString());
                    if (regionMap.containsKey(locationStack.peek().getParentName()))
                    {
                        regionMap.get(locationStack.peek().getParentName()).setLocationId(charBuffer.toString());
                    }
                    break;
                case CHILD_COUNT:
                    // Non-numeric text throws NumberFormatException out of the callback, and child
                    // locations closing later add to the parsed value.
                    locationStack.peek().setChildCount(Integer.parseInt(charBuffer.toString()));
                    break;
                case ID_NAME:
                    locationStack.peek().setIdName(charBuffer.toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (charBuffer != null)
        {
            // Parsers may deliver one text node in several chunks, so the text is appended rather
            // than assigned.
            charBuffer.append(ch, start, length);
        }
    }

    /**
     * The field itself is returned, and regions appear in it only after endDocument.
     */
    public ArrayList<Location> getLocationData()
    {
        return locationList;
    }
}
