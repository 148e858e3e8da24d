// Stand-in/replacement for the app's outside services: one loopback server on the JDK's
// com.sun.net.httpserver serving the Classifieds API (/api/), picture files (/pictures/), billing
// (/payflow and the billing API calls), the DCS (/dcs) and MTS (/mts) SOAP services, web pages
// (/web/) and translations (/translate). For tests and local runs only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StubServer {
    private static HttpServer server;

    /** Starts the server on 127.0.0.1:port with the seed data freshly loaded. */
    public static synchronized void start(int port) throws IOException {
        Store.load();
        Api.reset();
        Dcs.reset();
        Mts.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", ex -> serve(ex, Api::handle));
        server.createContext("/pictures/", ex -> serve(ex, Api::picture));
        server.createContext("/payflow", ex -> serve(ex, Billing::payflow));
        server.createContext("/dcs", ex -> serve(ex, Dcs::handle));
        server.createContext("/mts", ex -> serve(ex, Mts::handle));
        server.createContext("/web/", ex -> serve(ex, Web::handle));
        server.createContext("/translate", ex -> serve(ex, Translate::handle));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("stub server on http://127.0.0.1:" + port + "/ (api/, pictures/, payflow, dcs, mts, web/, translate)");
    }

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    /** One request: method, decoded path segments after the context, query, headers and body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String ctx = ex.getHttpContext().getPath();
            String raw = ex.getRequestURI().getRawPath().substring(ctx.length());
            List<String> segs = new ArrayList<>();
            for (String s : raw.split("/")) {
                // Each segment goes through URLDecoder, so a '+' in the path becomes a space,
                // whereas RFC 3986 path decoding keeps '+' as it is; empty segments from doubled
                // or trailing slashes are dropped.
                if (!s.isEmpty()) segs.add(decode(s));
            }
            path = segs.toArray(new String[0]);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                // Splitting on '?' as well as '&' makes a second '?' inside the query start a new
                // pair, where standard query parsing would keep it in the value; a repeated name
                // keeps only its last value.
                for (String p : q.split("[&?]")) {
                    if (p.isEmpty()) continue;
                    int i = p.indexOf('=');
                    query.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** "http://host:port" as the client addressed this server. */
        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            for (String p : text().split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(decode(p.substring(0, i)), decode(p.substring(i + 1)));
            }
            return m;
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply xml(int status, String xml) {
            return new Reply(status, "application/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }

        static Reply redirect(String location) {
            return empty(302).header("Location", location);
        }

        /** Error body in the API's error shape: api-base-error/api-errors/api-error{message}. */
        static Reply error(int status, String message) {
            return xml(status, doc("api-base-error", "", "<api-errors><api-error><message>" + esc(message)
                    + "</message></api-error></api-errors>"));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static void serve(HttpExchange ex, Handler h) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            // Every handler runs while holding the Store class lock, so this server answers one
            // request at a time even with its thread pool, unlike a real service.
            synchronized (Store.class) { reply = h.handle(req); }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            reply = new Reply(500, "text/plain;charset=UTF-8", sw.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> e : reply.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean noBody = reply.body == null || reply.status == 204 || reply.status == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    // ---- small helpers shared by the handlers ----

    static final String NS;
    static {
        StringBuilder ns = new StringBuilder();
        for (String p : "types cat loc ad attr pic user reply feat order payment echelon sug alert stats counter".split(" ")) {
            ns.append(" xmlns:").append(p).append("=\"http://www.marketplace.example/schema/").append(p).append("/v1\"");
        }
        NS = ns.toString();
    }

    /** A whole document: XML declaration, root with every namespace declared, attributes, content. */
    static String doc(String root, String attrs, String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><" + root + NS + attrs + ">" + inner
                + "</" + root + ">";
    }

    /** A whole document from one element's XML: the namespaces are declared on that element. */
    static String root(String element) {
        int i = element.indexOf('>');
        int sp = element.indexOf(' ');
        int at = sp > 0 && sp < i ? sp : (element.charAt(i - 1) == '/' ? i - 1 : i);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + element.substring(0, at) + NS + element.substring(at);
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Appends &lt;tag&gt;value&lt;/tag&gt; when the value is not empty. */
    static void tag(StringBuilder sb, String tag, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            sb.append('<').append(tag).append('>').append(esc(value.toString())).append("</").append(tag).append('>');
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Parses a body as namespace-aware DOM; elements are then found by local name. */
    static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        InputStream in = new ByteArrayInputStream(body);
        return f.newDocumentBuilder().parse(in).getDocumentElement();
    }

    /** Descendant elements with this local name, in document order. */
    static List<Element> all(Element e, String local) {
        List<Element> out = new ArrayList<>();
        if (e == null) return out;
        NodeList nl = e.getElementsByTagNameNS("*", local);
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    static Element first(Element e, String local) {
        List<Element> l = all(e, local);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Trimmed text of the first descendant with this local name, or null. */
    static String text(Element e, String local) {
        Element c = first(e, local);
        return c == null ? null : c.getTextContent().trim();
    }

    /** Text of the element's direct children with this local name, e.g. value under price-type. */
    static String childText(Element e, String local) {
        if (e == null) return null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName())) return n.getTextContent().trim();
        }
        return null;
    }
}
