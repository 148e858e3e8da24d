/*
 * Builds, queries and writes a small in-memory XML tree. The parse methods feed XML text through
 * the inner SAX handler, which grows child nodes under a synthetic node named "root". They return
 * that root, or null on any failure. Each node holds a name, a text value, an optional attribute
 * map and an ordered child list, and only nodes without children keep text. Lookup helpers find
 * children by name or by slash path and turn their text into numbers, booleans or dates, falling
 * back to zero, false or null. nodeString writes a tree back out as XML, and the plist helpers
 * turn dict and array subtrees into maps and lists.
 */
package com.ebay.android.frlib.dcs.network;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XmlNode {
    private final static String LOG_TAG = "XMLNode";
    /**
     * Patterns used by parseISO8601: a zone suffix, milliseconds plus a zone suffix, and no zone
     * at all.
     */
    private static SimpleDateFormat _zformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    private static SimpleDateFormat _zmsformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
    private static SimpleDateFormat _formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static {
        // Only the zoneless formatter is pinned to UTC, because the strings it parses have had
        // their trailing Z removed and carry no zone of their own.
        _formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public String name;
    /**
     * The parser sets this only on elements with no children, so a parent's value stays null.
     */
    public String value;
    /**
     * Stays null until the first attribute is added; nodeString and getAttribute treat null as
     * having no attributes.
     */
    public Map<String, String> attributes;
    /**
     * Created on the first addChild; while it is null the node counts as a leaf, both in the
     * parser and in nodeString.
     */
    private ArrayList<XmlNode> children;
    private Map<String, XmlNode> childmap;       // hashed children

    private static final boolean HashedChildren = false;

    /** SAX parser delegate to create XMLNode DOM tree
     */
    private class domSAX extends DefaultHandler2 {
        private final StringBuilder cstr;						// characters accumulated while parsing value
        private final Stack<XmlNode> stack;						// stack of currently open nodes
        private XmlNode stackTop;								// top of the stack, the current child

        /**
         * Pushes and pops pair with start and end tags, so for balanced input the given root is
         * never popped and the document's top-level elements become its children.
         */
        public domSAX(XmlNode root) {
            cstr = new StringBuilder();
            stack = new Stack<XmlNode>();
            stackTop = null;

            stack.push(root);		// root node
            stackTop = root;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The new element is appended to the current node and becomes the new top; it is named
            // by the SAX localName, not by qName.
            stackTop=stackTop.addChild(localName);			// create child using local tag and push
            stack.push(stackTop);

            int attLen = attributes.getLength();
            // The map is built only when the element has attributes and is keyed by each
            // attribute's local name, so elements without attributes keep a null map.
            if(attLen > 0) {				// create attribute map
                stackTop.attributes = new HashMap<String, String>();

                for (int i = 0; i < attLen; i++) {
                    stackTop.attributes.put(attributes.getLocalName(i), attributes.getValue(i));
                }
            }

            cstr.setLength(0);						// clear value string on a new element
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Only leaves take the buffered text. For <a>x<b>y</b>z</a>, b gets "y" and a gets no
            // value: "x" was cleared when b opened, and "z" was never appended because a already
            // had a child.
            if(stackTop.children == null && stackTop.childmap == null) {
                stackTop.value = cstr.toString();
            }

            // Pop first, then peek, so the parent becomes current again and the next sibling or
            // closing tag attaches to it.
            stack.pop();					// clear top of stack and set previous node
            stackTop = stack.peek();
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if(stackTop.children == null && stackTop.childmap == null) {
                // SAX can deliver one element's text in several calls, so the pieces collect here
                // until endElement.
                cstr.append(ch, start, length);				// only actively appending text to the current element
            }
        }
    }

    /***
     * Parse an InputStream and return a Map<String, Object> representation of a plist file
     * @param buf
     * @return
     */
    public static Map<String, Object> plistDict(InputStream buf) {
        // Expects a plist element holding a dict. Returns null when the stream does not parse or
        // holds no such dict.
        XmlNode root = XmlNode.parse(buf);
        // The path starts at the synthetic root, so "plist" must be the document element.
        if(root != null && root.getChildDeep("plist/dict") != null) {
            return plistDict(root.getChildDeep("plist/dict"));
        }

        return null;
    }

    /***
     * Parse an InputStream and return an ArrayList<Object> representation of a plist file
     */
    public static ArrayList<Object> plistArray(InputStream buf) {
        XmlNode root = XmlNode.parse(buf);
        // As with the dict form, null comes back when parsing fails or no plist/array path exists.
        if(root != null && root.getChildDeep("plist/array") != null) {
            return plistArray(root.getChildDeep("plist/array"));
        }

        return null;
    }

    /**
     * Create an XMLNode document from an xml input stream
     * @param data
     * @return
     */
    public static XmlNode parse(InputStream data) {
        XmlNode root;
        try {
            // The whole stream is buffered because Xml.parse takes a String; the bytes are decoded
            // with the platform default charset, and the stream is not closed here.
            byte[] response = new byte[4096]; // Reads up to 4096 bytes at a time.
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

            int read;
            while((read = data.read(response)) != -1) {
                byteArray.write(response, 0, read);
            }

            root = new XmlNode("root");
            domSAX parser = root.new domSAX(root);
            Xml.parse(new String(byteArray.toByteArray()), parser);
        } catch (Exception ex) {
            // Any IO or SAX exception discards the partly built tree, so callers get either a
            // whole tree or null.
            root = null;
            Log.e(LOG_TAG, "parse", ex);
        }
        return root;
    }

    /**
     * Create an XMLNode document from a xml text string
     * @param data
     * @return
     */
    public static XmlNode parse(String data) {
        XmlNode root;
        try {
            root = new XmlNode("root");
            // Same parse as the stream version, but starting from text the caller already has.
            domSAX parser = root.new domSAX(root);
            Xml.parse(new String(data), parser);
        } catch (Exception ex) {
            root = null;
            Log.e(LOG_TAG, "parse", ex);
        }
        return root;
    }

    public static XmlNode parse(byte[] data) {
        // Decodes with the platform default charset before parsing.
        return parse(new String(data));
    }

    public XmlNode(String nm) {
        name = nm;
    }

    public XmlNode(String nm, String val) {
        name = nm; value = val;
    }

    public XmlNode(String nm, String[] attr) {
        name = nm;
        // attr holds flat name/value pairs, so a two-element array gives one attribute; a null or
        // odd-length array adds none at all.
        if(attr != null && attr.length % 2 == 0) {
            for(int i = 0; i < attr.length; i+=2) {
                addAttribute(attr[i], attr[i+1]);
            }
        }
    }

    /**
     * Return this node as a string with tabs and line breaks
     * @return
     */
    public String toString() {
        // Indented with tabs, one element per line; rawString gives the compact form.
        return nodeString(true, 0);
    }

    public String rawString() {
        // Compact output with no whitespace between tags, preceded by an XML declaration.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nodeString(false, 0));
    }

    private String nodeString(boolean v, int indent) {
        String vstr;
        // v selects indented output ending in newlines; indent is the depth in tabs. At depth 1
        // with v set, a leaf named id with value a<b gives a tab, then <id>a&lt;b</id>, then a
        // newline.
        String istr = v ? indentStr(indent) : "";

        String	astr = (attributes == null? null: attrString());

        // A leaf with a null or empty value is written as a self-closing tag; any other leaf text
        // passes through xmlEncode.
        if(children == null && childmap == null) {
            if(value != null) {
                vstr = value;
                if(vstr.length()==0) 			// element with empty string value
                    return(v ? (astr == null? String.format("%s<%s/>\n", istr, name) :  String.format( "%s<%s %s/>\n", istr, name, astr)) :
                            (astr == null? String.format("<%s/>", name) :  String.format( "<%s %s/>", name, astr)));
                else							// regular string value
                    return(v ? (astr == null? String.format("%s<%s>%s</%s>\n", istr, name, xmlEncode(vstr), name) :  String.format( "%s<%s %s>%s</%s>\n", istr, name, astr, xmlEncode(vstr), name)) :
                            (astr == null? String.format("<%s>%s</%s>", name, xmlEncode(vstr), name) :  String.format( "<%s %s>%s</%s>", name, astr, xmlEncode(vstr), name)));
            } else										// empty node < /> only
                return(v ? (astr == null? String.format("%s<%s/>\n", istr, name) :  String.format( "%s<%s %s/>\n", istr, name, astr)) :
                        (astr == null? String.format("<%s/>", name) :  String.format( "<%s %s/>",  name, astr)));
        } else {
            // Child strings are joined in order; in indented mode the closing tag gets this node's
            // indent so it lines up with the opening tag.
            vstr = v? "\n" : "";
            for(XmlNode n : allChildren()) {
                vstr += n.nodeString(v, indent+1);				// create node string for this child
            }

            return(v ? (astr == null? String.format("%s<%s>%s%s</%s>\n", istr, name, vstr, istr, name) : String.format("%s<%s %s>%s%s</%s>\n", istr, name, astr, vstr, istr, name)) :
                    (astr == null? String.format("<%s>%s%s</%s>", name, vstr, istr, name) :  String.format("<%s %s>%s%s</%s>", name, astr, vstr, istr, name)));
        }
    }

    /**
     * Every pair ends in a space, so one attribute k with value v gives <n k="v" /> for a leaf and
     * <n k="v" > before children.
     */
    private String attrString() {
        String	astr = "";
        for(Map.Entry<String, String> e1 : attributes.entrySet()) {
            astr += (e1.getKey() + "=\"" + e1.getValue() + "\" ");
        }
        return astr;

    }
    private String indentStr(int n) {
        // n tabs, e.g. 2 gives two tab characters; zero or a negative n gives "".
        String istr = "";
        if(n > 0) {
            istr = "";
            for(int i=0; i<n; i++) istr += "\t";
        }
        return istr;
    }

    public XmlNode firstChild() {
        // The first child in insertion order, or null when there are none.
        if(children != null) {
            return children.size() > 0 ? children.get(0) : null;
        }

        if(childmap != null) {
            return childmap.size() > 0 ? (XmlNode)childmap.values().toArray()[0] : null;
        }

        return null;
    }

    public int getChildCount() {
        return (children != null ? children.size() : (childmap != null? childmap.size() : 0));
    }
    public ArrayList<XmlNode> allChildren() {
        // When a child list exists, this returns that list itself, so changes to it change the
        // node; otherwise it returns a new list.
        return children != null? children : (childmap != null? new ArrayList<XmlNode>(childmap.values()) : new ArrayList<XmlNode>());
    }
    public XmlNode addChild(XmlNode c) {
        // The list is created lazily so that children == null keeps marking a leaf until the first
        // child arrives.
        if(children == null) {
            children = new ArrayList<XmlNode>(1);
        }

        children.add(c);
        // The child is returned, not this node, so calls can go a level deeper, as the parser
        // does.
        return c;
    }

    public XmlNode addChild(String nm) {
        return addChild(new XmlNode(nm));		// create child node
    }

    public XmlNode addChild(String nm, String val) {
        return addChild(new XmlNode(nm, val));		// create child node
    }

    public XmlNode addAttribute(String id, String val) {
        if(attributes == null) {
            attributes = new HashMap<String, String>();
        }
        // A repeated id overwrites the earlier value; this node is returned so calls can chain.
        attributes.put(id, val);
        return this;
    }

    public String getAttribute(String nm) {
        if(attributes == null) return null;
        for(Map.Entry<String, String> e1 : attributes.entrySet()) {
            if(e1.getKey().equals(nm)) return e1.getValue();
        }
        return null;
    }

    /**
     * Direct children only, compared by exact name with no path parsing; the first match wins, and
     * null comes back when nothing matches.
     */
    public XmlNode getChild(String nm) {
        if(children != null) {
            for (XmlNode c : children) {
                if (nm.equals(c.name)) {
                    return c;
                }
            }
        }
        return null;
    }

    public XmlNode getChildDeep(String nm) {
        if(children != null) {
            // A path such as "plist/dict" matches a child named plist, then recurses on the text
            // after the first segment and its slash.
            String[] tokens = nm.split("/");
            if(tokens.length > 0) {
                String cname = tokens[0];
                for(XmlNode c : children) {
                    if(c.name.equals(cname)) {
                        if(tokens.length == 1) return c;

                        // Only the first child with a matching name is searched, so a later
                        // sibling with the same name is never tried.
                        return c.getChildDeep(nm.substring(tokens[0].length()+1));
                    }
                }
            }
        }
        return null;
    }

    public ArrayList<XmlNode> getChildren(String nm) {
        if(children != null) {
            // An empty list, never null, comes back when nothing matches or the node has no
            // children.
            ArrayList<XmlNode> list = new ArrayList<XmlNode>();

            for (XmlNode c : children) {
                if (nm.equals(c.name)) {
                    list.add(c);
                }
            }
            return list;
        }
        return new ArrayList<XmlNode>();
    }

    public ArrayList<XmlNode> getChildrenDeep(String nm) {
        ArrayList<XmlNode> list;
        if(children != null) {
            String[] tokens = nm.split("/");
            if(tokens.length > 0) {
                // The final segment collects every matching child, while earlier segments follow
                // only the first match; "items/item" returns all item children of the first items
                // node.
                if(tokens.length == 1) {
                    list = new ArrayList<XmlNode>();
                    for (XmlNode c : children) {
                        if (c.name.equals(tokens[0])) {
                            list.add(c);
                        }
                    }
                    return list;
                } else {
                    for (XmlNode c : children) {
                        if (c.name.equals(tokens[0])) {
                            return c.getChildrenDeep(nm.substring(tokens[0].length() + 1));
                        }
                    }
                }
            }
        }
        return new ArrayList<XmlNode>();
    }

    public String getChildText(String nm)	{
        XmlNode c = getChild(nm);
        // Null both when the child is missing and when it has children, since only leaves carry a
        // value.
        return c != null? c.value : null;
    }

    public String getChildTextDeep(String nm) {
        XmlNode c = getChildDeep(nm);
        return c != null? c.value : null;
    }

    public ArrayList<String> getChildrenText(String nm)	{
        ArrayList<String> result = new ArrayList<String>();
        // getChildren never returns null; matches that have children add null entries.
        ArrayList<XmlNode> clist = getChildren(nm);
        if(clist != null) {
            for(XmlNode c : clist) {
                result.add(c.value);
            }
        }
        return result;
    }

    public Date getChildDate(String nm) {
        Date dt = null;
        try {
            // A missing child gives a null date; an unparseable one is logged and also gives null.
            dt = parseISO8601(getChildText(nm));
        } catch (ParseException e) {
            Log.e(LOG_TAG, "getChildDate", e);
        }
        return dt;
    }

    private Date parseISO8601(String dateStr) throws ParseException {
        if (dateStr == null) return null;

        // if dateStr ends with a numeric offset instead of Z
        if (!dateStr.endsWith("Z")) {
            // if date in gmt format e.g. "2013-05-08T15:53:27.000-07:00"
            // convert to GMT-07:00
            dateStr = dateStr.substring(0, dateStr.length()-6) + "GMT" + dateStr.substring(dateStr.length()-6, dateStr.length());
            // A dot anywhere in the string selects the pattern with milliseconds.
            return (dateStr.indexOf('.') >= 0 ? _zmsformatter : _zformatter).parse(dateStr);
        } else {
            // if date in zulu format "2013-05-10T04:59:08.538Z"
            // remove the Z from the end e.g. "2013-05-10T04:59:08.538"
            dateStr = dateStr.substring(0, dateStr.length()-1);
            // The remaining text is read as UTC, because this formatter's zone is set to UTC.
            return _formatter.parse(dateStr);
        }
    }

    public ArrayList<String> getChildPath(String nm) {
        String path = getChildText(nm);
        // Splits the child's text on colons, so "a:b:c" gives [a, b, c]; a missing child gives
        // null, not an empty list.
        return path != null? new ArrayList<String>(Arrays.asList(path.split(":"))): null;
    }

    public int getInt(String nm) {
        int val = 0;
        String contents = getChildText(nm);
        if(contents != null) {
            try {
                // A missing or non-integer text gives 0; "12" gives 12 and "1.5" gives 0.
                val = Integer.parseInt(contents);
            } catch(NumberFormatException ex) {}
        }
        return val;
    }

    public long getLong(String nm) {
        long val = 0;
        String contents = getChildText(nm);
        if(contents != null) {
            try {
                val = Long.parseLong(contents);
            } catch(NumberFormatException ex) {}
        }
        return val;
    }

    public boolean getBool(String nm) {
        boolean val = false;
        String contents = getChildText(nm);
        if(contents != null) {
            try {
                // "true" in any case short-circuits to true. "2" gives true through parseInt and
                // "0" gives false. "false" or "yes" makes both parseInt calls throw, so the result
                // stays false.
                val = Boolean.parseBoolean(contents) || Integer.parseInt(contents) != 0;
            } catch(NumberFormatException ex) {
                try {
                    val = (Integer.parseInt(contents) != 0);
                } catch(NumberFormatException ex2) {}
            }
        }
        return val;
    }

    public boolean getBoolDeep(String nm) {
        boolean val = false;
        // Same rules as getBool, but the child is found by slash path through getChildTextDeep.
        String contents = getChildTextDeep(nm);
        if(contents != null) {
            try {
                val = Boolean.parseBoolean(contents) || Integer.parseInt(contents) != 0;
            } catch(NumberFormatException ex) {
                try {
                    val = (Integer.parseInt(contents) != 0);
                } catch(NumberFormatException ex2) {}
            }
        }
        return val;
    }

    public float getFloat(String nm) {
        float val = 0;
        String contents = getChildText(nm);
        if(contents != null) {
            try {
                // A missing or unparseable text gives 0.
                val = Float.parseFloat(contents);
            } catch(NumberFormatException ex) {}
        }
        return val;
    }

    public double getDouble(String nm) {
        double val = 0;
        String contents = getChildText(nm);
        if(contents != null) {
            try {
                // A missing or unparseable text gives 0.
                val = Double.parseDouble(contents);
            } catch(NumberFormatException ex) {}
        }
        return val;
    }

    public String getTextWithHTMLTagConversion() {
        // Joins this node's text with its descendants' text, depth first; since the parser keeps
        // text only on leaves, the result is the leaf text in document order.
        String ret = value != null ? value : "";

        for (XmlNode n : allChildren()) {
            ret += n.getTextWithHTMLTagConversion();
        }

        return ret;
    }

    public static String xmlEncode(String val) {
        // & is replaced first so the entities added by later replacements are not escaped again.
        // "a<b" becomes "a&lt;b".
        return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\'", "&apos;");
    }

    private static Map<String, Object> plistDict(XmlNode dnode) {
        Map<String, Object> dict = new HashMap<String, Object>();
        ArrayList<XmlNode> children = dnode.allChildren();
        int nc = children.size();
        // Children alternate between a key element and its value element; ++i steps past the value
        // so the loop lands on the next key. Children that are not keys are skipped one at a time.
        for(int i=0; i<nc; i++) {
            XmlNode key = children.get(i);
            if("key".equals(key.name)) {
                XmlNode elem = children.get(++i);
                if("string".equals(elem.name)) {
                    // For example <key>n</key><integer>5</integer> becomes n mapped to 5; true and
                    // false become the Integers 1 and 0, and integer text that does not parse
                    // drops the pair.
                    dict.put(key.value, elem.value);
                } else if("integer".equals(elem.name)) {
                    try {
                        Integer val = Integer.valueOf(elem.value);
                        dict.put(key.value, val);
                    } catch (NumberFormatException ex) {}
                } else if("dict".equals(elem.name)) {
                    Map<String, Object> val = plistDict(elem);
                    if(val != null)
                        dict.put(key.value, val);
                } else if("array".equals(elem.name)) {
                    ArrayList<Object> val = plistArray(elem);
                    if(val != null)
                        dict.put(key.value, val);
                } else if("true".equals(elem.name)) {
                    dict.put(key.value, 1);
                } else if("false".equals(elem.name)) {
                    dict.put(key.value, 0);
                }
            }
        }
        return dict;
    }

    private static ArrayList<Object> plistArray(XmlNode anode) {
        ArrayList<Object> array = new ArrayList<Object>();
        ArrayList<XmlNode> children = anode.allChildren();
        int nc = children.size();
        // Order is kept, with the same conversions as plistDict; elements of unrecognised types
        // and integer text that does not parse are left out.
        for(int i=0; i<nc; i++) {
            XmlNode elem = children.get(i);
            if("string".equals(elem.name)) {
                array.add(elem.value);
            } else if("integer".equals(elem.name)) {
                try {
                    Integer val = Integer.valueOf(elem.value);
                    array.add(val);
                } catch (NumberFormatException ex) {}
            } else if("dict".equals(elem.name)) {
                Map<String, Object> val = plistDict(elem);
                if(val != null)
                    array.add(val);
            } else if("array".equals(elem.name)) {
                ArrayList<Object> val = plistArray(elem);
                if(val != null)
                    array.add(val);
            } else if("true".equals(elem.name)) {
                array.add(1);
            } else if("false".equals(elem.name)) {
                array.add(0);
            }
        }
        return array;
    }
}
