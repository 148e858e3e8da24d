/*
 * Represents XML as a tree of named nodes with attributes and text, built from bytes by a SAX
 * handler and written back out as XML text. parse reads all input into memory. The inner handler
 * then pushes a node at each start tag and pops at each end tag, so its stack mirrors the open
 * elements. The returned node is a synthetic "root" whose children are the document's top
 * elements, and only leaf nodes receive text. Lookup helpers find children by tag or slash path,
 * read typed values that fall back to zero or false, and convert plist dict and array elements
 * into maps and lists.
 */
package com.ebay.app.networking.utils;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XMLNode {
    //
    // utility functions for handling xml string with this abstraction
    //
    private static final boolean HashedChildren = false;
    private static final String LOG_TAG = "XMLNode";
    /**
     * Parses timestamps after parseISO8601 has rewritten the offset as GMT+hh:mm; the z letter
     * reads that offset from the text, so the default time zone does not change the result.
     */
    private static SimpleDateFormat _zformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    /**
     * Reads timestamps that carry no zone text; the static block below puts it in UTC so a
     * stripped Z suffix still means UTC.
     */
    private static SimpleDateFormat _formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static {
        _formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * For parsed nodes this is the SAX local name passed to startElement.
     */
    public String name;
    public Map<String, String> attributes;
    /**
     * Text content, set during parsing only on nodes without children; an empty parsed leaf gets
     * "" rather than null.
     */
    public String value;
    /**
     * Read helpers check this only when children is null, so children takes precedence when both
     * are set.
     */
    private Map<String, XMLNode> childmap;
    /**
     * Child nodes in document order; null until the first addChild, which every lookup treats as
     * having no children.
     */
    private ArrayList<XMLNode> children;

    // iOS Property List Parsing
    // parses a .plist file into Java structures
    public static Map<String, Object> plistDict(InputStream stream) {
        // Returns the dict under the top-level plist element, or null when parsing fails or the
        // plist holds no dict.
        XMLNode pl = XMLNode.parse(stream);
        return pl != null && pl.getChildDeep("plist/dict") != null ? XMLNode.plistDict(pl.getChildDeep("plist/dict")) : null;
    }

    /**
     * Same as plistDict but for a top-level array: it returns the converted list, or null when
     * parsing fails or plist has no array child.
     */
    public static ArrayList<Object> plistArray(InputStream stream) {
        XMLNode pl = XMLNode.parse(stream);
        return pl != null && pl.getChildDeep("plist/array") != null ? XMLNode.plistArray(pl.getChildDeep("plist/array")) : null;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks before parsing, so the whole document is
     * held in memory. A read or parse exception is logged and yields null, never a partial tree.
     * The stream is read but not closed here.
     */
    public static XMLNode parse(InputStream stream) {
        XMLNode root;
        try {
            byte[] bytes = new byte[4096];
            int bytesRead = -1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((bytesRead = stream.read(bytes)) != -1) {
                bos.write(bytes, 0, bytesRead);
            }

            // The document element becomes a child of this synthetic node, so callers look up
            // paths such as "plist/dict" from it, not "dict".
            root = new XMLNode("root");
            // domSAX is an inner class, so it must be created through a node instance.
            domSAX ddr = root.new domSAX(root);
            // new String(byte[]) decodes with the platform default charset before Xml.parse reads
            // the text.
            Xml.parse(new String(bos.toByteArray()), ddr);
        } catch (Exception e) {
            Log.e(LOG_TAG, "parse", e);
            root = null;
        }

        return root;
    }

    /**
     * Same as the stream variant but for bytes already in memory; errors are logged and give null.
     */
    public static XMLNode parse(byte[] data) {
        XMLNode root;
        try {
            root = new XMLNode("root");
            domSAX ddr = root.new domSAX(root);
            Xml.parse(new String(data), ddr);
        } catch (Exception e) {
            Log.e(LOG_TAG, "parse", e);
            root = null;
        }

        return root;
    }

    public XMLNode(String tag) {
        this.name = tag;
    }

    public XMLNode(String tag, String val) {
        this.name = tag;
        this.value = val;
    }

    /**
     * attrs is a flat list of name/value pairs, e.g. {"xmlns:soap", uri} adds one attribute; a
     * null or odd-length array adds none at all.
     */
    public XMLNode(String tag, String[] attrs) {
        this.name = tag;
        if (attrs != null && attrs.length % 2 == 0) {
            for (int i = 0; i < attrs.length; i += 2) {
                this.addAttribute(attrs[i], attrs[i + 1]);
            }
        }
    }

    /**
     * Pretty form: one element per line, tab-indented from depth 0, without an XML declaration.
     */
    @Override
    public String toString() {
        return nodeString(true, 0);
    }

    /**
     * Compact form with a UTF-8 declaration; XMLRequest sends this string as its request body.
     */
    public String rawString() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nodeString(false, 0);
    }

    /**
     * Writes one of three shapes. A node with no children and a null or empty value becomes a
     * self-closing tag. A leaf with a value becomes a tag around its escaped text. Any other node
     * wraps its children, written recursively at indent + 1, and its value is not written. In
     * pretty mode each element ends with a newline, so a childless node at depth 1 becomes
     * "\t<a/>\n".
     */
    private String nodeString(boolean pretty, int indent) {
        String istr = pretty ? indentStr(indent) : "";
        // attrString leaves a trailing space, so attributes {x=1} on an empty leaf render as <a
        // x="1" />.
        String astr = this.attributes == null ? null : attrString();
        String str;

        if (this.children == null && this.childmap == null) {
            if (this.value == null || this.value.length() == 0) {
                if (pretty) {
                    str = astr != null ? String.format("%s<%s %s/>\n", istr, this.name, astr) : String.format("%s<%s/>\n", istr, this.name);
                } else {
                    str = astr != null ? String.format("<%s %s/>", this.name, astr) : String.format("<%s/>", this.name);
                }
            } else {
                if (pretty) {
                    str = astr != null ? String.format("%s<%s %s>%s</%s>\n", istr, this.name, astr, xmlEncode(this.value), this.name) : String.format("%s<%s>%s</%s>\n", istr, this.name, xmlEncode(this.value), this.name);
                } else {
                    str = astr != null ? String.format("<%s %s>%s</%s>", this.name, astr, xmlEncode(this.value), this.name) : String.format("<%s>%s</%s>", this.name, xmlEncode(this.value), this.name);
                }
            }
        } else {
            // In pretty mode the children block starts on a new line, and istr before the closing
            // tag aligns it with the opening tag.
            String vstr = pretty ? "\n" : "";

            for (XMLNode n : this.allChildren()) {
                vstr += n.nodeString(pretty, indent + 1);
            }
            if (pretty) {
                str = astr != null ? String.format("%s<%s %s>%s%s</%s>\n", istr, this.name, astr, vstr, istr, this.name) : String.format("%s<%s>%s%s</%s>\n", istr, this.name, vstr, istr, this.name);
            } else {
                str = astr != null ? String.format("<%s %s>%s%s</%s>", this.name, astr, vstr, istr, this.name) : String.format("<%s>%s%s</%s>", this.name, vstr, istr, this.name);
            }
        }

        return str;
    }

    /**
     * Entries come out in HashMap iteration order, which need not match the order they were added.
     */
    private String attrString() {
        String astr = "";
        for (Map.Entry e : this.attributes.entrySet()) {
            astr += e.getKey() + "=\"" + e.getValue() + "\" ";
        }
        return astr;
    }

    /**
     * One tab per level; zero or a negative indent gives "".
     */
    private String indentStr(int indent) {
        String istr = "";
        if (indent > 0) {
            for (int i = 0; i < indent; i++) {
                istr = istr + "\t";
            }
        }
        return istr;
    }

    /**
     * Takes the first entry of children, otherwise whichever childmap value the map iterates
     * first, and null when neither has entries.
     */
    public XMLNode firstChild() {
        XMLNode n = null;

        if (this.children != null) {
            if (this.children.size() > 0) {
                n = this.children.get(0);
            }
        } else if (this.childmap != null) {
            if (childmap.size() > 0) {
                n = (XMLNode) this.childmap.values().toArray()[0];
            }
        }

        return n;
    }

    /**
     * Counts direct children only, from children or else childmap.
     */
    public int getChildCount() {
        int c = 0;

        if (this.children != null) {
            c = this.children.size();
        } else if (this.childmap != null) {
            c = this.childmap.size();
        }

        return c;
    }

    /**
     * When children exists it is returned as is, so changes to the result change this node; the
     * other two cases return fresh lists.
     */
    public ArrayList<XMLNode> allChildren() {
        ArrayList<XMLNode> c;
        if (this.children != null) {
            c = this.children;
        } else if (this.childmap != null) {
            c = new ArrayList<XMLNode>(this.childmap.values());
        } else {
            c = new ArrayList<XMLNode>();
        }
        return c;
    }

    /**
     * Appends in order and returns the child rather than this node, so
     * rootNode.addChild("soap:Header") hands back the new header for further building.
     */
    public XMLNode addChild(XMLNode child) {
        if (this.children == null) {
            this.children = new ArrayList<XMLNode>(1);
        }
        this.children.add(child);
        return child;
    }

    public XMLNode addChild(String tag) {
        return this.addChild(new XMLNode(tag));
    }

    public XMLNode addChild(String tag, String val) {
        return this.addChild(new XMLNode(tag, val));
    }

    /**
     * Returns this node for chaining; a repeated id replaces the earlier value.
     */
    public XMLNode addAttribute(String id, String val) {
        if (this.attributes == null) {
            this.attributes = new HashMap<String, String>();
        }
        this.attributes.put(id, val);
        return this;
    }

    /**
     * Linear scan comparing keys with equals; null when the node has no attributes or no key
     * matches.
     */
    public String getAttribute(String tag) {
        if (this.attributes != null) {
            for (Map.Entry e : this.attributes.entrySet()) {
                if (((String) e.getKey()).equals(tag)) {
                    return (String) e.getValue();
                }
            }
        }
        return null;
    }

    /**
     * First direct child whose name equals tag, searched only in children; null when there is
     * none, and a null tag throws NullPointerException.
     */
    public XMLNode getChild(String tag) {
        if (this.children != null) {
            for (XMLNode n : this.children) {
                if (tag.equals(n.name)) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first direct child matching the first path segment and looks up the rest of the
     * path in it with getChild. For "plist/dict" on the parse root it finds the plist node and
     * returns its dict child. Only that first match is searched, so a later sibling with the same
     * name is never tried. A one-segment path acts like getChild.
     */
    public XMLNode getChildDeep(String tag) {
        if (this.children != null) {
            String[] nds = tag.split("/");
            if (nds.length > 0) {
                String ptag = nds[0];
                for (XMLNode n : this.children) {
                    if (n.name.equals(ptag)) {
                        if (nds.length == 1) {
                            return n;
                        } else {
                            // rtag is everything after the first slash, e.g. "dict" from
                            // "plist/dict".
                            String rtag = tag.substring(nds[0].length() + 1);
                            return n.getChild(rtag);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Always returns a new list, empty when nothing matches, so callers never get null.
     */
    public ArrayList<XMLNode> getChildren(String tag) {
        // children matching the tag
        ArrayList<XMLNode> res;
        if (this.children != null) {
            res = new ArrayList<XMLNode>();
            for (XMLNode n : this.children) {
                if (tag.equals(n.name)) {
                    res.add(n);
                }
            }
        } else {
            res = new ArrayList<XMLNode>();
        }

        return res;
    }

    /**
     * Each segment descends into the first child with that name, and the last segment collects
     * every match. For example, "a/b" returns all b children of the first a child. Any failed step
     * yields an empty list, never null.
     */
    public ArrayList<XMLNode> getChildrenDeep(String tag) {
        // children matching the slash separated path
        ArrayList<XMLNode> res;
        if (this.children != null) {
            String[] nds = tag.split("/");
            if (nds.length > 0) {
                if (nds.length == 1) {
                    res = new ArrayList<XMLNode>();
                    for (XMLNode n : this.children) {
                        if (n.name.equals(nds[0])) {
                            res.add(n);
                        }
                    }

                    return res;
                } else {
                    String ptag = nds[0];
                    for (XMLNode n : this.children) {
                        if (n.name.equals(ptag)) {
                            String rtag = tag.substring(nds[0].length() + 1);
                            return n.getChildrenDeep(rtag);
                        }
                    }
                }
            }
        }

        res = new ArrayList<XMLNode>();
        return res;
    }

    /**
     * Null when no child matches, and also when the match had child elements, since parsing sets
     * no value on such nodes.
     */
    public String getChildText(String tag) {
        String result = null;
        XMLNode child = getChild(tag);
        if (child != null) {
            result = child.value;
        }
        return result;
    }

    public String getChildTextDeep(String tag) {
        String result = null;
        XMLNode child = getChildDeep(tag);
        if (child != null) {
            result = child.value;
        }
        return result;
    }

    /**
     * One entry per matching child in document order; an entry is null for a child that holds
     * nested elements.
     */
    public ArrayList<String> getChildrenText(String tag) {
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<XMLNode> clist = getChildren(tag);
        if (clist != null) {
            for (XMLNode c : clist) {
                result.add(c.value);
            }
        }
        return result;
    }

    /**
     * Null when the child is missing; a ParseException is logged and also gives null.
     */
    public Date getChildDate(String tag) {
        Date dt = null;
        try {
            dt = parseISO8601(getChildText(tag));
        } catch (ParseException e) {
            Log.e(LOG_TAG, "getChildDate", e);
        }
        return dt;
    }

    /**
     * Without a trailing Z, the last six characters are taken as the offset and "GMT" is inserted
     * before them. For example, "2012-05-01T10:00:00+02:00" becomes
     * "2012-05-01T10:00:00GMT+02:00", which the z pattern accepts. With a Z, the Z is dropped and
     * _formatter parses the rest in UTC. A string shorter than six characters throws
     * StringIndexOutOfBoundsException, which getChildDate does not catch.
     */
    private Date parseISO8601(String str) throws ParseException {
        Date dt;
        if (str == null) {
            dt = null;
        } else {
            if (!str.endsWith("Z")) {
                String dstr = str.substring(0, str.length() - 6) + "GMT" + str.substring(str.length() - 6, str.length());
                dt = _zformatter.parse(dstr);
            } else {
                String dstr = str.substring(0, str.length() - 1);
                dt = _formatter.parse(dstr);
            }
        }
        return dt;

    }

    /**
     * Splits the text of the child with the given tag name at colons.
     *
     * @param tag name of the child holding the path.
     * @return the parts of the path, or null if the child is not found.
     */
    public ArrayList<String> getChildPath(String tag) {
        String txt = this.getChildText(tag);

        ArrayList<String> res = null;
        if (txt != null) {
            // For example, "a:b:c" gives [a, b, c]; split drops trailing empty strings, so "a:b:"
            // gives [a, b].
            res = new ArrayList<String>(Arrays.asList(txt.split(":")));
        }

        return res;
    }

    /**
     * Returns 0 when the child is missing or its text is not a plain decimal int, so a stored 0
     * looks the same as an absent value; surrounding whitespace also makes parseInt fail.
     */
    public int getInt(String tag) {
        int val = 0;

        String contents = getChildText(tag);

        if (contents != null) {
            try {
                val = Integer.parseInt(contents);
            } catch (NumberFormatException e) {
                // do nothing here
            }
        }

        return val;
    }

    /**
     * Same rules as getInt, with a long range.
     */
    public long getLong(String tag) {
        long val = 0;

        String contents = getChildText(tag);

        if (contents != null) {
            try {
                val = Long.parseLong(contents);
            } catch (NumberFormatException e) {
                // do nothing here
            }
        }

        return val;
    }

    /**
     * Numeric text is true when nonzero, so "2" gives true and "0" gives false. Other text is true
     * only when it equals "true" in any case. A missing child gives false.
     */
    public boolean getBool(String tag) {
        boolean val = false;

        String contents = getChildText(tag);

        if (contents != null) {
            try {
                val = Integer.parseInt(contents) != 0;
            } catch (NumberFormatException e) {
                // try as a boolean
                try {
                    val = Boolean.parseBoolean(contents);
                } catch (NumberFormatException e2) {
                    // do nothing here
                }
            }
        }

        return val;
    }

    /**
     * Same rules as getBool, but the child is found by slash path through getChildTextDeep.
     */
    public boolean getBoolDeep(String tag) {
        boolean val = false;

        String contents = getChildTextDeep(tag);

        if (contents != null) {
            try {
                val = Integer.parseInt(contents) != 0;
            } catch (NumberFormatException e) {
                // try as a boolean
                try {
                    val = Boolean.parseBoolean(contents);
                } catch (NumberFormatException e2) {
                    // do nothing here
                }
            }
        }

        return val;
    }

    /**
     * 0 when the child is missing or unparsable; unlike getInt, parseFloat accepts surrounding
     * whitespace.
     */
    public float getFloat(String tag) {
        float val = 0;

        String contents = getChildText(tag);

        if (contents != null) {
            try {
                val = Float.parseFloat(contents);
            } catch (NumberFormatException e) {
                // do nothing here
            }
        }

        return val;
    }

    /**
     * Same rules as getFloat, with double precision.
     */
    public double getDouble(String tag) {
        double val = 0.0;

        String contents = getChildText(tag);

        if (contents != null) {
            try {
                val = Double.parseDouble(contents);
            } catch (NumberFormatException e) {
                // do nothing here
            }
        }

        return val;
    }

    /**
     * Gets the text of this node followed by the text of all its descendants.
     *
     * @return the concatenated text, empty if there is none
     */
    public String getTextWithHTMLTagConversion() {
        String ret;

        if (this.value != null) {
            ret = this.value;
        } else {
            ret = "";
        }

        // Depth-first: a node's own value comes before its children's text. For example, parsing
        // <a><b>x</b><c>y</c></a> gives "xy", because a itself gets no value.
        for (XMLNode n : this.allChildren()) {
            ret += n.getTextWithHTMLTagConversion();
        }

        return ret;
    }


    public static String xmlEncode(String xml) {
        // & is replaced first so the entities added after it are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;". Null input throws NullPointerException.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Walks children in pairs: a key element is followed by its value element, which the loop
     * consumes by advancing i. The value's tag picks the Java type: string becomes String, integer
     * Integer, dict Map, array ArrayList, and true or false the Integers 1 or 0. Other value tags
     * are skipped, and a repeated key replaces the earlier entry. For example,
     * <key>n</key><integer>5</integer> maps n to 5.
     */
    private static Map<String, Object> plistDict(XMLNode dictNode) {
        Map<String, Object> dict = new HashMap<String, Object>();
        {
            ArrayList<XMLNode> children = dictNode.allChildren();
            int nchildren = children.size();
            for (int i = 0; i < nchildren; ++i) {
                XMLNode key = children.get(i);
                if ("key".equals(key.name)) {
                    XMLNode elem = children.get(++i);
                    if ("string".equals(elem.name)) {
                        dict.put(key.value, elem.value);
                    } else if ("integer".equals(elem.name)) {
                        try {
                            // An unparsable integer leaves the key out of the map.
                            Integer val = Integer.valueOf(elem.value);
                            dict.put(key.value, val);
                        } catch (NumberFormatException e) {
                            // ignore numbers we can't parse
                        }
                    } else if ("dict".equals(elem.name)) {
                        Map<String, Object> val = plistDict(elem);
                        if (val != null) {
                            dict.put(key.value, val);
                        }
                    } else if ("array".equals(elem.name)) {
                        ArrayList<Object> val = plistArray(elem);
                        if (val != null) {
                            dict.put(key.value, val);
                        }
                    } else if ("true".equals(elem.name)) {
                        dict.put(key.value, 1);
                    } else if ("false".equals(elem.name)) {
                        dict.put(key.value, 0);
                    }
                }
            }
        }
        return dict;
    }

    /**
     * Applies the same tag-to-type rules as plistDict to each element, without keys. Unknown tags
     * and unparsable integers are dropped, so list positions can shift from those in the source.
     */
    private static ArrayList<Object> plistArray(XMLNode arrayNode) {
        ArrayList<Object> array = new ArrayList<Object>();
        {
            ArrayList<XMLNode> children = arrayNode.allChildren();
            int nchildren = children.size();
            for (int i = 0; i < nchildren; ++i) {
                XMLNode elem = children.get(i);
                if ("string".equals(elem.name)) {
                    array.add(elem.value);
                } else if ("integer".equals(elem.name)) {
                    try {
                        Integer val = Integer.valueOf(elem.value);
                        array.add(val);
                    } catch (NumberFormatException e) {
                        // ignore numbers we can't parse
                    }
                } else if ("dict".equals(elem.name)) {
                    Map<String, Object> val = plistDict(elem);
                    if (val != null) {
                        array.add(val);
                    }
                } else if ("array".equals(elem.name)) {
                    ArrayList<Object> val = plistArray(elem);
                    if (val != null) {
                        array.add(val);
                    }
                } else if ("true".equals(elem.name)) {
                    array.add(1);
                } else if ("false".equals(elem.name)) {
                    array.add(0);
                }
            }
        }
        return array;
    }

    /**
     * SAX handler that builds the tree under the node given to its constructor. stackTop always
     * equals stack.peek(), and cstr collects text for the innermost open element.
     */
    private class domSAX extends DefaultHandler2 {

        private final StringBuilder cstr = new StringBuilder();
        private final Stack<XMLNode> stack = new Stack<XMLNode>();
        private XMLNode stackTop = null;

        public domSAX(XMLNode root) {
            this.stack.push(root);
            this.stackTop = root;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Attaches the new element to the open one and makes it the open element.
            stackTop = stackTop.addChild(localName);
            stack.push(stackTop);
            int l = attributes.getLength();
            if (l > 0) {
                // A new map replaces any existing one; keys are attribute local names.
                stackTop.attributes = new HashMap<String, String>();
                for (int i = 0; i < l; ++i) {
                    stackTop.attributes.put(attributes.getLocalName(i), attributes.getValue(i));
                }
            }
            // Clearing here means the new element starts with empty text, and any text its parent
            // collected before this tag is discarded.
            cstr.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            // set the value on the current stack element
            if (stackTop.children == null && stackTop.childmap == null) {
                // Only leaves get a value, and an element with no text gets "" rather than null.
                stackTop.value = cstr.toString();
            }

            // move back up the stack
            stack.pop();
            // endElement fires once per startElement, so the root pushed by the constructor stays
            // on the stack and peek has an element.
            stackTop = stack.peek();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Text is ignored once the open element has a child, so a parent with mixed content
            // keeps no text.
            if (stackTop.children == null && stackTop.childmap == null) {
                cstr.append(ch, start, length);
            }
        }
    }

}
