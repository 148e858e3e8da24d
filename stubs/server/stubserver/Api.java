// Stand-in/replacement for the Classifieds REST API (XML over HTTP) under /api/, and the picture
// files under /pictures/: categories, locations, search, ads, user ads, pictures, stats, counters,
// login, watchlist, alerts, replies, rate limit, suggestions and metadata, on the in-memory Store.
package stubserver;

import static stubserver.StubServer.*;

import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

import org.w3c.dom.Element;

import stubserver.Store.*;
import stubserver.StubServer.*;

/**
 * Static handlers for the API. handle is the entry point: route picks a handler from the first
 * path segment, and often from the segment count and the HTTP method too. Each handler reads or
 * changes Store's static collections and returns a Reply. The public helpers meant for tests do
 * their work inside synchronized (Store.class).
 */
public final class Api {
    /** Picture rels every picture is offered under (all point at the same /pictures/n.jpg). */
    static final String[] RELS = {"thumbnail", "normal", "large", "extraLarge"};
    /**
     * Machine ids for which rateLimit answers BLOCK. blockMachineId fills this set and reset
     * empties it.
     */
    private static final Set<String> blockedMachineIds = new HashSet<>();
    /**
     * Gives a fresh machine id to each reply whose request had none. The first such reply gets
     * mid-1, the next mid-2, and so on.
     */
    private static int nextMachineId = 1;

    /** Makes the rate limit (tns) answer BLOCK for this machine id; for tests. */
    public static void blockMachineId(String machineId) {
        // Locks on Store.class, the same monitor the other test helpers use.
        synchronized (Store.class) { blockedMachineIds.add(machineId); }
    }

    /** The replies to ads received so far (reply-to-ad and reply-to-ad-conversation); for tests. */
    public static List<Store.AdReply> replies() {
        // Returns a copy, so the caller can walk it outside the lock while new replies keep
        // arriving.
        synchronized (Store.class) { return new ArrayList<>(Store.replies); }
    }

    /**
     * The one creation time that addAd gives every ad it adds. Zero means none has been chosen
     * yet, and reset puts it back to zero.
     */
    private static long addedAt;

    /** Adds an active ad without pictures, created now, and returns its id; for tests. */
    public static String addAd(String userId, String categoryId, String locationId, String title, String amount) {
        synchronized (Store.class) {
            Ad a = new Ad();
            // The current value of Store.nextAd becomes the id and the counter then moves on, so
            // later posts get higher numbers.
            a.id = Integer.toString(Store.nextAd++);
            a.userId = userId;
            // userId must be a key of Store.users. Otherwise get returns null and reading email
            // throws NullPointerException.
            a.email = Store.users.get(userId).email;
            a.status = "ACTIVE";
            a.categoryId = categoryId;
            a.locationId = locationId;
            a.adType = "OFFERED";
            // A null amount gives a contact-for-price ad. Any other amount, for example "25",
            // gives a fixed-price ad.
            a.priceType = amount == null ? "PLEASE_CONTACT" : "SPECIFIED_AMOUNT";
            a.amount = amount;
            a.title = title;
            a.description = title + ".";
            // Added ads share one creation time, so they list in the order they were added.
            if (addedAt == 0) addedAt = System.currentTimeMillis();
            // Equal created and modified times make the ad look as if it has never been edited.
            a.created = a.modified = addedAt;
            Store.ads.put(a.id, a);
            return a.id;
        }
    }

    /** Forgets blocked machine ids; called when the server starts. */
    static void reset() {
        synchronized (Store.class) { blockedMachineIds.clear(); addedAt = 0; }
    }

    /**
     * Runs route first and then adds the machine-id header, so error replies get the header as
     * well.
     */
    static Reply handle(Req r) throws Exception {
        Reply reply = route(r, r.path, r.method);
        // A missing or empty X-ECG-Original-MachineId makes the reply hand out a new id in
        // X-ECG-Set-MachineId. A client that sends the header back gets no new id.
        String mid = r.header("X-ECG-Original-MachineId");
        if (mid == null || mid.isEmpty()) reply.header("X-ECG-Set-MachineId", "mid-" + nextMachineId++);
        return reply;
    }

    /**
     * p holds the path segments and m the HTTP method. A request that no case matches ends at the
     * 404 below, whose message names the method and the slash-joined path, for example "No such
     * resource: GET ads/1/2/3".
     */
    private static Reply route(Req r, String[] p, String m) throws Exception {
        String a = p.length > 0 ? p[0] : "";
        int n = p.length;
        switch (a) {
            case "categories":
                // With no second segment, the tree is served from Store.ROOT.
                return categories(r, n > 1 ? p[1] : Store.ROOT);
            case "locations":
                return locations(r, n > 1 ? p[1] : Store.ROOT);
            case "ads":
                // Only POST posts an ad here, and with no user, so the ad stays anonymous. Every
                // other method on the bare "ads" path runs a search.
                if (n == 1) return m.equals("POST") ? postAd(r, null) : search(r);
                if (n == 3 && p[1].equals("metadata")) return metadata(p[2], true);
                if (n == 3 && p[1].equals("search-metadata")) return metadata(p[2], false);
                // Confirmation is reached only with PUT. Any other method falls through to the
                // 404.
                if (n == 3 && p[1].equals("confirmation") && m.equals("PUT")) return confirm(r, p[2]);
                if (n == 2 && m.equals("GET")) return readAd(r, p[1], null);
                break;
            case "users":
                if (n == 2 && p[1].equals("login") && m.equals("POST")) return login(r);
                // The login and registered checks come before the n >= 3 branch. Otherwise these
                // paths would go through userCall's authentication.
                if (n == 3 && p[1].equals("registered")) {
                    User u = Store.user(p[2]);
                    return u == null ? Reply.error(404, "Not registered")
                            : Reply.xml(200, doc("user:user-registered", "", "<user:email>" + esc(u.email) + "</user:email>"));
                }
                // Every other users path with three or more segments needs the logged-in owner,
                // which userCall checks.
                if (n >= 3) return userCall(r, p, m);
                break;
            case "pictures":
                if (m.equals("POST")) return uploadPicture(r);
                break;
            case "counters":
                // The ad id is the fourth segment and p[2] is not read. PUT adds one view, while
                // any other method only reads the count.
                if (n == 4 && p[1].equals("ads")) return counter(r, p[3], m.equals("PUT"));
                break;
            case "alerts":
                if (n == 1 && m.equals("POST")) return createAlert(r);
                if (n == 1) return deviceAlerts(r);
                if (n == 2 && m.equals("DELETE")) return deleteAlert(r, p[1]);
                break;
            case "replies":
                if (n == 3 && p[2].equals("metadata")) return replyTemplate(r);
                // A second segment of "reply-to-ad-conversation" selects the conversation field
                // names. Any other second segment is treated as a plain reply.
                if (n == 2 && m.equals("POST")) return reply(r, p[1].equals("reply-to-ad-conversation"));
                break;
            case "tns":
                // The rate limit is answered for any method and any deeper path.
                return rateLimit(r);
            case "ping":
                return Reply.xml(200, doc("types:ping", "", "OK"));
            case "suggestions":
                return suggestions(r);
            case "features":
                if (n == 1) return Billing.targets();
                if (n == 2) return Billing.features(r, p[1]);
                if (n == 3 && m.equals("POST")) return Billing.apply(r, p[1], p[2]);
                break;
            case "payments":
                if (n == 2 && p[1].equals("supports")) return Billing.paymentMethods(r);
                if (n == 2 && p[1].equals("reconcile")) return Billing.reconcile(r);
                break;
            case "orders":
                return Billing.order(r);
            default:
                break;
        }
        return Reply.error(404, "No such resource: " + m + " " + String.join("/", p));
    }

    // ---- authentication ----

    /** The user named by X-ECG-Authorization-User (email= or id=, with token= or password=), or null. */
    static User authUser(Req r) {
        // Returns null at the first missing piece: no header, an unknown user, a token or password
        // that does not match, or neither of the two given.
        String h = r.header("X-ECG-Authorization-User");
        if (h == null) return null;
        Map<String, String> kv = new HashMap<>();
        // Takes every key="value" pair in the header. For example, id="7", token="abc" gives
        // {id=7, token=abc}.
        Matcher mt = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
        while (mt.find()) kv.put(mt.group(1), mt.group(2));
        // When both are present, the id is used to find the user and the email is ignored.
        User u = Store.user(kv.containsKey("id") ? kv.get("id") : kv.get("email"));
        if (u == null) return null;
        // A token only counts if Store.tokens maps it to this user's id. If both are present, the
        // token is checked and the password is never looked at.
        if (kv.containsKey("token")) return u.id.equals(Store.tokens.get(kv.get("token"))) ? u : null;
        if (kv.containsKey("password")) return u.password.equals(kv.get("password")) ? u : null;
        return null;
    }

    /** Ends every login session, as the server's session timeout does; for tests. */
    public static void expireSessions() {
        synchronized (Store.class) { Store.tokens.clear(); }
    }

    /**
     * username and password come from the form body. A wrong password and an unknown user get the
     * same 401.
     */
    private static Reply login(Req r) {
        Map<String, String> f = r.form();
        User u = Store.user(f.get("username"));
        if (u == null || !u.password.equals(f.get("password"))) return Reply.error(401, "Wrong email or password");
        // Each login adds a new random token and keeps the older ones, so several sessions of one
        // user stay valid until expireSessions.
        String token = UUID.randomUUID().toString();
        Store.tokens.put(token, u.id);
        return Reply.xml(200, doc("user:user-logins", "", "<user:user-login><user:id>" + u.id + "</user:id><user:email>"
                + esc(u.email) + "</user:email><user:token>" + token + "</user:token></user:user-login>"));
    }

    private static Reply userCall(Req r, String[] p, String m) throws Exception {
        User u = authUser(r);
        // The comparison is by reference, so it passes only if the header user and the user named
        // in the path are the same User object. A user can therefore reach only their own
        // resources.
        if (u == null || u != Store.user(p[1])) return Reply.error(401, "Not logged in");
        int n = p.length;
        switch (p[2]) {
            case "ads":
                if (n == 3) return m.equals("POST") ? postAd(r, u) : userAds(r, u);
                // The path here is users/{u}/ads/{state}/{id}, which is why p[4] is passed as the
                // id and p[3] as the state.
                if (n == 5 && m.equals("PUT")) return adStatus(u, p[4], p[3]);
                // This is reached with four or more segments, so p[3] exists. An ad that belongs
                // to someone else gets the same 404 as an ad that does not exist.
                Ad ad = Store.ads.get(p[3]);
                if (ad == null || !u.id.equals(ad.userId)) return Reply.error(404, "No such ad: " + p[3]);
                if (m.equals("GET")) return readAd(r, p[3], u);
                if (m.equals("PUT")) return updateAd(r, ad);
                if (m.equals("DELETE")) {
                    // Only the ad is removed. Watchlists may still hold its id, and the watchlist
                    // GET skips ids that are no longer in Store.ads.
                    Store.ads.remove(ad.id);
                    return Reply.empty(204);
                }
                break;
            case "stats":
                return stats(r, u);
            case "watchlist":
                // The fourth segment, when present, is the single ad id the watchlist call acts
                // on.
                return watchlist(r, u, m, n > 3 ? p[3] : null);
            case "alerts":
                return userAlerts(r, u);
            default:
                break;
        }
        return Reply.error(404, "No such resource");
    }

    // ---- categories and locations ----

    private static Reply categories(Req r, String parent) {
        // Store.etags must hold a "categories" entry, because its equals call below would throw on
        // null.
        Category c = Store.categories.get(parent);
        if (c == null) return Reply.error(404, "No such category: " + parent);
        String etag = Store.etags.get("categories");
        // Quotes are stripped from the client's value before comparing. A request without
        // If-None-Match gets null, which never equals the tag, so it always gets the full tree.
        if (etag.equals(unquote(r.header("If-None-Match")))) return Reply.empty(304).header("ETag", etag);
        StringBuilder sb = new StringBuilder();
        category(sb, c, depth(r));
        return Reply.xml(200, doc("cat:categories", "", sb.toString())).header("ETag", etag);
    }

    /**
     * depth is the number of levels still to emit below c. With depth 1, c is written together
     * with its direct children, and the children are written without theirs.
     */
    private static void category(StringBuilder sb, Category c, int depth) {
        sb.append("<cat:category id=\"").append(c.id).append("\">");
        tag(sb, "cat:localized-name", c.name);
        tag(sb, "cat:id-name", c.idName);
        tag(sb, "cat:parent-id", c.parentId);
        if (depth > 0) {
            for (Category k : c.children) category(sb, k, depth - 1);
        }
        sb.append("</cat:category>");
    }

    private static Reply locations(Req r, String parent) {
        Location l = Store.locations.get(parent);
        if (l == null) return Reply.error(404, "No such location: " + parent);
        String etag = Store.etags.get("locations");
        if (etag.equals(unquote(r.header("If-None-Match")))) return Reply.empty(304).header("ETag", etag);
        StringBuilder sb = new StringBuilder();
        location(sb, l, depth(r));
        return Reply.xml(200, doc("loc:locations", "", sb.toString())).header("ETag", etag);
    }

    private static void location(StringBuilder sb, Location l, int depth) {
        sb.append("<loc:location id=\"").append(l.id).append("\">");
        tag(sb, "loc:localized-name", l.name);
        // id-name is filled from the same name field as localized-name.
        tag(sb, "loc:id-name", l.name);
        tag(sb, "loc:latitude", l.lat);
        tag(sb, "loc:longitude", l.lon);
        tag(sb, "loc:parent-id", l.parentId);
        if (depth > 0) {
            for (Location k : l.children) location(sb, k, depth - 1);
        }
        // after the children: the app's parser adds one per nested child and then takes this value
        tag(sb, "loc:children-count", l.children.size());
        sb.append("</loc:location>");
    }

    /**
     * A missing depth means Integer.MAX_VALUE, so the whole subtree is sent. A value that is not a
     * number throws NumberFormatException out of the handler.
     */
    private static int depth(Req r) {
        return r.q("depth") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("depth"));
    }

    /**
     * Removes every double quote, so "\"v3\"" becomes v3. Other text, such as a W/ prefix, is left
     * in place.
     */
    private static String unquote(String s) {
        return s == null ? null : s.replace("\"", "");
    }

    // ---- search and ads ----

    private static Reply search(Req r) {
        // Filters every ad in Store.ads, sorts the matches, writes one page and, on request,
        // counts the matches per category.
        String cat = r.q("categoryId"), loc = r.q("locationId"), q = r.q("q"), userIds = r.q("userIds");
        String adType = r.q("adType"), priceType = r.q("priceType");
        Double min = r.q("minPrice") == null ? null : Double.valueOf(r.q("minPrice"));
        Double max = r.q("maxPrice") == null ? null : Double.valueOf(r.q("maxPrice"));
        // Without ad-status, only ACTIVE ads are found.
        String status = r.q("ad-status") == null ? "ACTIVE" : r.q("ad-status");
        List<Ad> found = new ArrayList<>();
        for (Ad ad : Store.ads.values()) {
            if (!status.equals(ad.status)) continue;
            if (cat != null && !Store.inCategory(ad.categoryId, cat)) continue;
            // Without a distance the location filter uses Store.inLocation. With a distance it
            // uses Store.within and that radius.
            if (loc != null && r.q("distance") == null && !Store.inLocation(ad.locationId, loc)) continue;
            if (loc != null && r.q("distance") != null && !Store.within(ad.locationId, loc, Double.parseDouble(r.q("distance")))) continue;
            if (userIds != null && !Arrays.asList(userIds.split(",")).contains(ad.userId)) continue;
            // The value "ALL" turns the filter off. Otherwise the ad's type must be one of the
            // comma-separated values, for example OFFERED,WANTED.
            if (adType != null && !adType.equals("ALL") && !Arrays.asList(adType.split(",")).contains(ad.adType)) continue;
            if (priceType != null && !priceType.equals("ALL") && !Arrays.asList(priceType.split(",")).contains(ad.priceType)) continue;
            // Once any price bound is given, ads without an amount are left out, whatever the
            // bound is.
            if ((min != null || max != null) && ad.amount == null) continue;
            if (min != null && Double.parseDouble(ad.amount) < min) continue;
            if (max != null && Double.parseDouble(ad.amount) > max) continue;
            if ("true".equals(r.q("pictureRequired")) && ad.pictures.isEmpty()) continue;
            if (q != null && !matches(ad, q)) continue;
            if (!attributesMatch(r, ad)) continue;
            found.add(ad);
        }
        // Any sortType other than the three named ones is sorted like DATE_DESCENDING, newest
        // first.
        String sort = r.q("sortType") == null ? "DATE_DESCENDING" : r.q("sortType");
        Comparator<Ad> byDate = Comparator.comparingLong(ad -> ad.created);
        // An ad without an amount counts as Double.MAX_VALUE, so it sorts last by lowest price and
        // first by highest price. List.sort is stable, so ads that tie keep the order
        // Store.ads.values() gave them.
        Comparator<Ad> byPrice = Comparator.comparingDouble(ad -> ad.amount == null ? Double.MAX_VALUE : Double.parseDouble(ad.amount));
        switch (sort) {
            case "DATE_ASCENDING":
                found.sort(byDate);
                break;
            case "PRICE_ASCENDING":
                found.sort(byPrice);
                break;
            case "PRICE_DESCENDING":
                found.sort(byPrice.reversed());
                break;
            default:
                found.sort(byDate.reversed());
        }
        StringBuilder sb = new StringBuilder();
        page(sb, r, found, 10);
        // The counts cover every matching ad, not just the current page. Seeding each category
        // with zero first means empty categories still appear, in Store.categories' order.
        if ("category".equals(r.q("histogramsExpand"))) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Category c : Store.categories.values()) {
                if (cat == null || Store.inCategory(c.id, cat)) counts.put(c.id, 0);
            }
            for (Ad ad : found) {
                // Each ad adds one to its own category and to every ancestor, following parentId
                // up to null. Only seeded categories are counted. For example, an ad in 12 whose
                // parent is 5 adds to both 12 and 5 if both are seeded.
                for (String c = ad.categoryId; c != null; c = Store.categories.get(c).parentId) {
                    if (counts.containsKey(c)) counts.put(c, counts.get(c) + 1);
                }
            }
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                sb.append("<ad:ads-category id=\"").append(e.getKey()).append("\">").append(e.getValue()).append("</ad:ads-category>");
            }
        }
        return Reply.xml(200, doc("ad:ads", "", sb.toString()));
    }

    /** Every word of the keyword must appear in the title or description. */
    private static boolean matches(Ad ad, String q) {
        // Matching is by lowercase substring, so the keyword "car" also matches "cards". Empty
        // words, such as the one a leading space gives, are skipped.
        String hay = (ad.title + " " + ad.description).toLowerCase();
        for (String w : q.toLowerCase().split("\\s+")) {
            if (!w.isEmpty() && !hay.contains(w)) return false;
        }
        return true;
    }

    /** attr[name]=v1,v2: the ad's value of that attribute must be one of them. */
    private static boolean attributesMatch(Req r, Ad ad) {
        // A query key such as attr[color] with the value "red,blue" keeps only ads whose color
        // attribute equals red or blue, ignoring case. An ad without that attribute has v null and
        // is dropped. An empty value leaves the filter off.
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("attr[") && k.endsWith("]") && !e.getValue().isEmpty()) {
                // substring(5, length - 1) removes "attr[" and the closing bracket, so
                // "attr[color]" gives "color".
                String v = ad.attrs.get(k.substring(5, k.length() - 1));
                boolean any = false;
                for (String want : e.getValue().split(",")) any |= want.equalsIgnoreCase(v);
                if (!any) return false;
            }
        }
        return true;
    }

    /** numFound and one page (page, size query values) of the ads. */
    private static void page(StringBuilder sb, Req r, List<Ad> found, int defaultSize) {
        // page counts from zero. With page=2, size=10 and 25 ads found, the ads at indexes 20 to
        // 24 are written with ranks 21 to 25, and numFound is 25.
        int page = r.q("page") == null ? 0 : Integer.parseInt(r.q("page"));
        int size = r.q("size") == null ? defaultSize : Integer.parseInt(r.q("size"));
        Set<String> in = fields(r);
        sb.append("<ad:numFound>").append(found.size()).append("</ad:numFound>");
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) ad(sb, r, found.get(i), in, i + 1);
    }

    /** The _in field list (first part of each dotted name), or null for every field. */
    private static Set<String> fields(Req r) {
        // For example, _in=title,price.amount,locations.location gives {title, price, locations}.
        // A whole top-level element is written whenever any dotted child of it is asked for.
        if (r.q("_in") == null) return null;
        Set<String> in = new HashSet<>();
        for (String f : r.q("_in").split(",")) in.add(f.split("\\.")[0]);
        return in;
    }

    /**
     * rank is the ad's one-based position in the whole result, not within the page.
     */
    private static void ad(StringBuilder sb, Req r, Ad a, Set<String> in, int rank) {
        String base = r.base();
        Category cat = Store.categories.get(a.categoryId);
        Location loc = Store.locations.get(a.locationId);
        // The parent of the ad's location is reported as the address state. With no location or no
        // parent, the state is null.
        Location state = loc == null || loc.parentId == null ? null : Store.locations.get(loc.parentId);
        sb.append("<ad:ad id=\"").append(a.id).append("\">");
        if (in == null || in.contains("title")) tag(sb, "ad:title", a.title);
        if (in == null || in.contains("description")) tag(sb, "ad:description", a.description);
        if (in == null || in.contains("price")) {
            sb.append("<ad:price>");
            if (a.priceType != null) sb.append("<types:price-type><types:value>").append(a.priceType).append("</types:value></types:price-type>");
            if (a.amount != null) {
                // The currency value always carries the label "$", whatever code the ad has.
                sb.append("<types:currency-iso-code><types:value localized-label=\"$\">").append(a.currency)
                        .append("</types:value></types:currency-iso-code>");
                tag(sb, "types:amount", a.amount);
            }
            sb.append("</ad:price>");
        }
        if (in == null || in.contains("ad-type")) sb.append("<ad:ad-type><ad:value>").append(a.adType).append("</ad:value></ad:ad-type>");
        if (in == null || in.contains("ad-status")) sb.append("<ad:ad-status><ad:value>").append(a.status).append("</ad:value></ad:ad-status>");
        if ((in == null || in.contains("category")) && cat != null) {
            sb.append("<cat:category id=\"").append(cat.id).append("\"><cat:localized-name>").append(esc(cat.name))
                    .append("</cat:localized-name></cat:category>");
        }
        if ((in == null || in.contains("locations")) && loc != null) {
            sb.append("<loc:locations><loc:location id=\"").append(loc.id).append("\">");
            tag(sb, "loc:id-name", loc.name);
            tag(sb, "loc:localized-name", loc.name);
            tag(sb, "loc:latitude", loc.lat);
            tag(sb, "loc:longitude", loc.lon);
            sb.append("</loc:location></loc:locations>");
        }
        if (in == null || in.contains("ad-address")) {
            sb.append("<ad:ad-address>");
            tag(sb, "types:street", a.street);
            tag(sb, "types:city", loc == null ? null : loc.name);
            tag(sb, "types:state", state == null ? null : state.name);
            tag(sb, "types:zip-code", a.zip);
            tag(sb, "types:full-address", a.fullAddress);
            tag(sb, "types:latitude", loc == null ? null : loc.lat);
            tag(sb, "types:longitude", loc == null ? null : loc.lon);
            sb.append("</ad:ad-address>");
        }
        if (in == null || in.contains("creation-date-time")) tag(sb, "ad:creation-date-time", Store.date(a.created));
        if (in == null || in.contains("start-date-time")) tag(sb, "ad:start-date-time", Store.date(a.created));
        // The modification time is written only when _in is absent, because no _in name selects
        // it.
        if (in == null) tag(sb, "ad:modification-date-time", Store.date(a.modified));
        if ((in == null || in.contains("pictures")) && !a.pictures.isEmpty()) {
            sb.append("<pic:pictures>");
            // Each picture id gives one pic:picture, whose four links all point at the same file.
            for (int pic : a.pictures) sb.append(pictureLinks(base, pic));
            sb.append("</pic:pictures>");
        }
        if (in == null || in.contains("link")) {
            sb.append("<ad:link rel=\"self\" href=\"").append(base).append("/api/ads/").append(a.id).append("\"/>");
            sb.append("<ad:link rel=\"self-public-website\" href=\"").append(base).append("/web/ad/").append(a.id).append(".html\"/>");
        }
        if ((in == null || in.contains("attributes")) && !a.attrs.isEmpty()) {
            sb.append("<attr:attributes>");
            for (Map.Entry<String, String> e : a.attrs.entrySet()) {
                AttrDef d = def(a.categoryId, e.getKey());
                // When the category has no definition for the attribute, its name serves as the
                // label, its type is STRING and its value has no label.
                String label = d == null ? e.getKey() : d.label;
                String valueLabel = d == null ? null : d.values.get(e.getValue());
                sb.append("<attr:attribute localized-label=\"").append(esc(label)).append("\" type=\"")
                        .append(d == null ? "STRING" : d.type).append("\" name=\"").append(esc(e.getKey())).append("\">");
                sb.append(valueLabel == null ? "<attr:value>" : "<attr:value localized-label=\"" + esc(valueLabel) + "\">")
                        .append(esc(e.getValue())).append("</attr:value></attr:attribute>");
            }
            sb.append("</attr:attributes>");
        }
        if (in == null || in.contains("user-id")) tag(sb, "ad:user-id", a.userId);
        if (in == null || in.contains("phone")) tag(sb, "ad:phone", a.phone);
        if (in == null || in.contains("rank")) tag(sb, "ad:rank", rank);
        if (in == null || in.contains("view-ad-count")) tag(sb, "ad:view-ad-count", a.views);
        if (in == null || in.contains("replyTemplate")) tag(sb, "ad:replyTemplate", a.replyTemplate);
        if ((in == null || in.contains("features-active")) && !a.features.isEmpty()) {
            sb.append("<ad:features-active>");
            for (String f : a.features) sb.append("<feat:feature-active name=\"").append(f).append("\" display=\"true\"/>");
            sb.append("</ad:features-active>");
        }
        sb.append("</ad:ad>");
    }

    /**
     * Linear search of the category's definitions. The first one with that name wins, and null is
     * returned when there is none.
     */
    private static AttrDef def(String categoryId, String name) {
        for (AttrDef d : Store.attrDefs(categoryId)) {
            if (d.name.equals(name)) return d;
        }
        return null;
    }

    /** A self-contained pic:picture element with one link per rel. */
    private static String pictureLinks(String base, int pic) {
        StringBuilder sb = new StringBuilder("<pic:picture>");
        for (String rel : RELS) {
            sb.append("<pic:link href=\"").append(base).append("/pictures/").append(pic).append(".jpg\" rel=\"").append(rel).append("\"/>");
        }
        return sb.append("</pic:picture>").toString();
    }

    /**
     * With no owner, this is the public read: only ACTIVE and PAUSED ads are shown. The owner's
     * read, reached through userCall after the ownership check, shows any status.
     */
    private static Reply readAd(Req r, String id, User owner) {
        Ad ad = Store.ads.get(id);
        if (ad == null || (owner == null && !ad.status.equals("ACTIVE") && !ad.status.equals("PAUSED"))) {
            return Reply.error(404, "This ad is no longer available");
        }
        return adReply(r, ad, 200);
    }

    /**
     * Goes through fields(r), so _in applies to single-ad replies too. The rank is fixed at 1.
     */
    private static Reply adReply(Req r, Ad ad, int status) {
        StringBuilder sb = new StringBuilder();
        ad(sb, r, ad, fields(r), 1);
        return Reply.xml(status, StubServer.root(sb.toString()));
    }

    /**
     * Lists the user's ads in every status, newest first, 25 to a page unless size is given.
     */
    private static Reply userAds(Req r, User u) {
        List<Ad> mine = new ArrayList<>();
        for (Ad ad : Store.ads.values()) {
            if (u.id.equals(ad.userId)) mine.add(ad);
        }
        mine.sort(Comparator.comparingLong((Ad ad) -> ad.created).reversed());
        StringBuilder sb = new StringBuilder();
        page(sb, r, mine, 25);
        return Reply.xml(200, doc("ad:ads", "", sb.toString()));
    }

    /** POST ads (anonymous: PENDING until confirmed) or users/{u}/ads (ACTIVE, or PAYABLE where posting costs a fee). */
    private static Reply postAd(Req r, User u) throws Exception {
        // fill both reads and checks the body. The anonymous email check comes after it, so its
        // message appears only once the other fields are valid.
        Ad ad = new Ad();
        String error = fill(ad, parse(r.body));
        if (error == null && u == null && ad.email == null) error = "Please enter your email address";
        if (error != null) return Reply.error(400, error);
        // The id is taken only after all checks pass, so a rejected post leaves the counter
        // unchanged.
        ad.id = Integer.toString(Store.nextAd++);
        ad.userId = u == null ? null : u.id;
        // u is not null here. The check above rejected any post that had neither a user nor an
        // email.
        if (ad.email == null) ad.email = u.email;
        // Anonymous ads wait as PENDING until confirm. Logged-in ads are PAYABLE when
        // Billing.feeDue says so for the category, and ACTIVE otherwise.
        ad.status = u == null ? "PENDING" : Billing.feeDue(ad.categoryId) ? "PAYABLE" : "ACTIVE";
        ad.created = ad.modified = System.currentTimeMillis();
        Store.ads.put(ad.id, ad);
        return adReply(r, ad, 201);
    }

    /**
     * The body is parsed into a new Ad, so a rejected edit leaves the stored ad untouched. Fields
     * not copied below, such as id, owner, status and creation time, stay as they were.
     */
    private static Reply updateAd(Req r, Ad ad) throws Exception {
        Ad edited = new Ad();
        String error = fill(edited, parse(r.body));
        if (error != null) return Reply.error(400, error);
        ad.title = edited.title;
        ad.description = edited.description;
        ad.categoryId = edited.categoryId;
        ad.locationId = edited.locationId;
        ad.adType = edited.adType;
        ad.priceType = edited.priceType;
        ad.amount = edited.amount;
        ad.phone = edited.phone;
        ad.street = edited.street;
        ad.zip = edited.zip;
        ad.fullAddress = edited.fullAddress;
        // An edit without an email keeps the current one. The other copied fields are replaced
        // even when the body leaves them empty.
        if (edited.email != null) ad.email = edited.email;
        ad.attrs.clear();
        ad.attrs.putAll(edited.attrs);
        ad.pictures.clear();
        ad.pictures.addAll(edited.pictures);
        ad.modified = System.currentTimeMillis();
        return adReply(r, ad, 200);
    }

    /** Reads an ad:ad body into the ad; returns an error message for invalid input. */
    private static String fill(Ad ad, Element root) {
        // Fills the ad as it reads the body, even when it then returns an error. Callers therefore
        // pass a new Ad and discard it on failure. The checks run in order and the first failing
        // message is returned.
        ad.title = text(root, "title");
        ad.description = text(root, "description");
        Element cat = first(root, "category");
        ad.categoryId = cat == null ? null : cat.getAttribute("id");
        Element loc = first(first(root, "locations"), "location");
        ad.locationId = loc == null ? null : loc.getAttribute("id");
        ad.adType = childText(first(root, "ad-type"), "value");
        ad.phone = text(root, "phone");
        ad.email = text(root, "email");
        Element addr = first(root, "ad-address");
        ad.fullAddress = text(addr, "full-address");
        ad.street = text(addr, "street");
        ad.zip = text(addr, "zip-code");
        Element price = first(root, "price");
        ad.priceType = childText(first(price, "price-type"), "value");
        String currency = childText(first(price, "currency-iso-code"), "value");
        if (currency != null) ad.currency = currency;
        ad.amount = text(price, "amount");
        // A value may arrive as a label. It is turned back into its key through the definition's
        // values map. For example, with {"1" → "Yes"}, a body value of "Yes" is stored as "1".
        // Null or empty values are not stored.
        for (Element at : all(root, "attribute")) {
            String name = at.getAttribute("name"), value = text(at, "value");
            AttrDef d = def(ad.categoryId == null ? "" : ad.categoryId, name);
            if (d != null) {
                // If several keys share the label, the last one in the map's order wins.
                for (Map.Entry<String, String> e : d.values.entrySet()) {
                    if (e.getValue().equals(value)) value = e.getKey();
                }
            }
            if (value != null && !value.isEmpty()) ad.attrs.put(name, value);
        }
        // From each picture, only the first link that names a stored /pictures/n.jpg adds an id,
        // and the break stops at it. Pictures that name unknown ids add nothing.
        for (Element pic : all(root, "picture")) {
            for (Element link : all(pic, "link")) {
                Matcher mt = Pattern.compile("/pictures/(\\d+)\\.jpg").matcher(link.getAttribute("href"));
                if (mt.find() && Store.pictures.containsKey(Integer.valueOf(mt.group(1)))) {
                    ad.pictures.add(Integer.valueOf(mt.group(1)));
                    break;
                }
            }
        }
        // The root category and the root location are refused, so an ad must name a real node
        // below the root.
        if (ad.title == null || ad.title.isEmpty()) return "Please enter a title";
        if (ad.description == null || ad.description.isEmpty()) return "Please enter a description";
        if (ad.categoryId == null || !Store.categories.containsKey(ad.categoryId) || ad.categoryId.equals(Store.ROOT)) return "Please choose a category";
        if (ad.locationId == null || !Store.locations.containsKey(ad.locationId) || ad.locationId.equals(Store.ROOT)) return "Please choose a location";
        // The type defaults only once the required fields are known to be valid.
        if (ad.adType == null) ad.adType = "OFFERED";
        // A fixed price needs an amount that parses as a double. A null amount makes parseDouble
        // throw NullPointerException, a RuntimeException, so it is caught and gives the same
        // message.
        if ("SPECIFIED_AMOUNT".equals(ad.priceType)) {
            try {
                Double.parseDouble(ad.amount);
            } catch (RuntimeException e) {
                return "Please enter a price";
            }
        } else {
            // Every other price type, null included, drops any amount the body sent.
            ad.amount = null;
        }
        return null;
    }

    /**
     * state comes from the path in lower case: "active" or "paused". Any other word is a 404, and
     * a successful change updates the modified time.
     */
    private static Reply adStatus(User u, String id, String state) {
        Ad ad = Store.ads.get(id);
        if (ad == null || !u.id.equals(ad.userId)) return Reply.error(404, "No such ad: " + id);
        // Ads still waiting for a fee or a confirmation cannot be activated or paused by their
        // owner.
        if (ad.status.equals("PAYABLE") || ad.status.equals("PENDING")) return Reply.error(403, "This ad can't be changed yet");
        if (state.equals("active")) ad.status = "ACTIVE";
        else if (state.equals("paused")) ad.status = "PAUSED";
        else return Reply.error(404, "No such state: " + state);
        ad.modified = System.currentTimeMillis();
        return Reply.empty(204);
    }

    /**
     * Needs no login. A second confirm, or a confirm of an ad that is not PENDING, still answers
     * 204 and changes nothing.
     */
    private static Reply confirm(Req r, String id) throws Exception {
        Ad ad = Store.ads.get(id);
        if (ad == null) return Reply.error(404, "No such ad: " + id);
        // The body is parsed only for an ad without an owner. Its userId links the ad when
        // Store.user finds that user, and is otherwise ignored.
        if (ad.userId == null) {
            User u = Store.user(text(parse(r.body), "userId"));
            if (u != null) ad.userId = u.id;
        }
        if (ad.status.equals("PENDING")) ad.status = "ACTIVE";
        return Reply.empty(204);
    }

    // ---- pictures ----

    /** Multipart upload with part "file": stores the bytes and answers the picture's links. */
    private static Reply uploadPicture(Req r) {
        // Reads the multipart body by hand: finds each part between two delimiters, reads its
        // headers and keeps the body of the part named "file".
        String type = r.header("Content-Type");
        int bi = type == null ? -1 : type.indexOf("boundary=");
        if (bi < 0) return Reply.error(415, "multipart/form-data expected");
        // "boundary=" is 9 characters long. Quotes around the boundary are removed. ISO-8859-1
        // maps each char 0–255 to one byte, so the byte search sees the delimiter exactly as sent.
        byte[] delim = ("--" + type.substring(bi + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        byte[] data = null;
        // The last delimiter, which has no delimiter after it, ends the loop. So only parts
        // followed by another delimiter are read.
        for (int start = indexOf(b, delim, 0); start >= 0; ) {
            int next = indexOf(b, delim, start + delim.length);
            if (next < 0) break;
            // The header/body split is searched from this part's delimiter. The check headEnd <
            // next makes sure the blank line belongs to this part and not a later one.
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
                // The bytes from after the blank line to two bytes before the next delimiter,
                // which drops its CRLF. For example,
                // "--B\r\n...name=\"file\"\r\n\r\nDATA\r\n--B--" gives DATA. If several parts are
                // named file, the last one wins.
                if (head.contains("name=\"file\"")) data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
            }
            start = next;
        }
        if (data == null || data.length == 0) return Reply.error(400, "No picture in part 'file'");
        // Picture ids come from their own counter in Store, separate from ad ids.
        int id = Store.nextPicture++;
        Store.pictures.put(id, data);
        return Reply.xml(201, StubServer.root(pictureLinks(r.base(), id)));
    }

    /**
     * Plain byte-by-byte search starting at from, which is clamped to 0. Returns -1 when the
     * pattern does not occur or is longer than the rest of b.
     */
    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (b[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** GET /pictures/n.jpg */
    static Reply picture(Req r) {
        // The path must be exactly one segment that fully matches, such as "12.jpg". Anything else
        // gets the plain-text 404.
        Matcher mt = Pattern.compile("(\\d+)\\.jpg").matcher(r.path.length == 1 ? r.path[0] : "");
        byte[] data = mt.matches() ? Store.pictures.get(Integer.valueOf(mt.group(1))) : null;
        if (data == null) return new Reply(404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        // A PNG file starts with one byte and then the letters PNG, so bytes 1 to 3 are checked.
        // Every other file is served as JPEG, whatever its contents.
        boolean png = data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return new Reply(200, png ? "image/png" : "image/jpeg", data);
    }

    // ---- stats, counters ----

    private static Reply stats(Req r, User u) {
        // adIds is a comma-separated list. Ids that are unknown or belong to another user are
        // skipped without an error, and a missing list gives no stats.
        StringBuilder sb = new StringBuilder();
        String ids = r.q("adIds") == null ? "" : r.q("adIds");
        for (String id : ids.split(",")) {
            Ad ad = Store.ads.get(id);
            if (ad == null || !u.id.equals(ad.userId)) continue;
            int favorites = 0;
            // The favorites count is the number of users' watchlists that hold the ad.
            for (Set<String> w : Store.watchlists.values()) favorites += w.contains(id) ? 1 : 0;
            stat(sb, id, "VIEW", ad.views);
            stat(sb, id, "REPLIES", ad.replies);
            stat(sb, id, "FAVORITES", favorites);
            if (ad.status.equals("ACTIVE")) {
                // pos counts the active ads in the same category created after this one, which
                // come ahead of it newest first. With 20 per page, pos 45 gives page 45 / 20 + 1 =
                // 3.
                int pos = 0;
                for (Ad o : Store.ads.values()) {
                    if (o.status.equals("ACTIVE") && o.categoryId.equals(ad.categoryId) && o.created > ad.created) pos++;
                }
                stat(sb, id, "PAGE_NUMBER", pos / 20 + 1);
            }
        }
        return Reply.xml(200, doc("stats:stats", "", sb.toString()));
    }

    private static void stat(StringBuilder sb, String id, String type, int value) {
        sb.append("<stats:stat><stats:adId>").append(id).append("</stats:adId><stats:type>").append(type)
                .append("</stats:type><stats:value>").append(value).append("</stats:value></stats:stat>");
    }

    /**
     * Answers the view count after any increment. The counter type is always VIP.
     */
    private static Reply counter(Req r, String id, boolean increment) {
        Ad ad = Store.ads.get(id);
        if (ad == null) return Reply.error(404, "No such ad: " + id);
        if (increment) ad.views++;
        return Reply.xml(200, doc("counter:counter", "", "<counter:adId>" + id + "</counter:adId><counter:type>VIP</counter:type><counter:value>"
                + ad.views + "</counter:value>"));
    }

    // ---- watchlist ----

    private static Reply watchlist(Req r, User u, String m, String adId) {
        // The watchlist is a LinkedHashSet, so GET lists ads in the order they were added and
        // adding an id twice has no effect.
        LinkedHashSet<String> w = Store.watchlist(u.id);
        // Ids whose ads have been deleted are skipped. The large default size puts the whole list
        // on one page.
        if (m.equals("GET")) {
            List<Ad> list = new ArrayList<>();
            for (String id : w) {
                if (Store.ads.containsKey(id)) list.add(Store.ads.get(id));
            }
            StringBuilder sb = new StringBuilder();
            page(sb, r, list, 1000);
            return Reply.xml(200, doc("ad:ads", "", sb.toString()));
        }
        // Removing an id that is not on the list still answers 204.
        if (m.equals("DELETE") && adId != null) {
            w.remove(adId);
            return Reply.empty(204);
        }
        // The ids come either from the path or from the comma-separated ids query. Every id is
        // checked before any is added, so one unknown id rejects the whole batch and nothing is
        // added.
        List<String> add = adId != null ? List.of(adId) : Arrays.asList(r.q("ids") == null ? new String[0] : r.q("ids").split(","));
        for (String id : add) {
            if (!Store.ads.containsKey(id)) return Reply.error(404, "No such ad: " + id);
        }
        w.addAll(add);
        return Reply.empty(204);
    }

    // ---- alerts ----

    private static Reply createAlert(Req r) throws Exception {
        // The user comes from the authorization header alone, because this path carries no user
        // segment.
        User u = authUser(r);
        if (u == null) return Reply.error(401, "Not logged in");
        Element root = parse(r.body);
        Store.Alert al = new Store.Alert();
        al.userId = u.id;
        al.type = childText(first(root, "alert-type"), "value");
        al.description = text(root, "search-description");
        Element link = first(root, "search-link");
        al.href = link == null ? null : link.getAttribute("href");
        if (al.type == null || al.href == null || al.href.isEmpty()) return Reply.error(400, "Alert type and search link are required");
        for (Element d : all(root, "alert-destination")) {
            // Each destination is stored as {destination type, status, frequency, destination}.
            // alert and deviceAlerts read it by these positions, and deviceAlerts matches the
            // device token against index 3.
            al.destinations.add(new String[] {childText(first(d, "destination-type"), "value"),
                childText(first(d, "status"), "value"), text(d, "alert-frequency"), text(d, "destination")});
        }
        // The id is taken only after the type and link have been checked.
        al.id = Integer.toString(Store.nextAlert++);
        Store.alerts.put(al.id, al);
        StringBuilder sb = new StringBuilder();
        alert(sb, al);
        return Reply.xml(201, StubServer.root(sb.toString()));
    }

    private static void alert(StringBuilder sb, Store.Alert al) {
        sb.append("<ad:alert id=\"").append(al.id).append("\"><ad:alert-type><ad:value>").append(al.type).append("</ad:value></ad:alert-type>");
        tag(sb, "ad:search-description", al.description);
        sb.append("<ad:search-link rel=\"saved-search\" href=\"").append(esc(al.href)).append("\"/><ad:alert-destinations>");
        for (String[] d : al.destinations) {
            sb.append("<ad:alert-destination><ad:destination-type><ad:value>").append(esc(d[0])).append("</ad:value></ad:destination-type>");
            sb.append("<ad:status><ad:value>").append(esc(d[1])).append("</ad:value></ad:status>");
            tag(sb, "ad:alert-frequency", d[2]);
            tag(sb, "ad:destination", d[3]);
            sb.append("</ad:alert-destination>");
        }
        sb.append("</ad:alert-destinations></ad:alert>");
    }

    /**
     * Uses the same zero-based paging as page, with 25 to a page by default.
     */
    private static Reply alertList(Req r, List<Store.Alert> list) {
        int page = r.q("page") == null ? 0 : Integer.parseInt(r.q("page"));
        int size = r.q("size") == null ? 25 : Integer.parseInt(r.q("size"));
        StringBuilder sb = new StringBuilder("<ad:numFound>" + list.size() + "</ad:numFound>");
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) alert(sb, list.get(i));
        return Reply.xml(200, doc("ad:alerts", "", sb.toString()));
    }

    private static Reply userAlerts(Req r, User u) {
        List<Store.Alert> list = new ArrayList<>();
        for (Store.Alert al : Store.alerts.values()) {
            if (al.userId.equals(u.id)) list.add(al);
        }
        return alertList(r, list);
    }

    /**
     * Needs no login. An alert with several destinations that match the device token is listed
     * once, and a missing deviceToken matches nothing.
     */
    private static Reply deviceAlerts(Req r) {
        List<Store.Alert> list = new ArrayList<>();
        for (Store.Alert al : Store.alerts.values()) {
            for (String[] d : al.destinations) {
                if (d[3] != null && d[3].equals(r.q("deviceToken")) && !list.contains(al)) list.add(al);
            }
        }
        return alertList(r, list);
    }

    private static Reply deleteAlert(Req r, String id) {
        // Needs the logged-in user. Another user's alert gets the same 404 as an alert that does
        // not exist.
        User u = authUser(r);
        if (u == null) return Reply.error(401, "Not logged in");
        Store.Alert al = Store.alerts.get(id);
        if (al == null || !al.userId.equals(u.id)) return Reply.error(404, "No such alert: " + id);
        Store.alerts.remove(id);
        return Reply.empty(204);
    }

    /** The alerts stored so far, each as "user id|search description|search link"; for tests. */
    public static List<String> alerts() {
        // Each entry has the form "userId|description|href". A missing description shows as
        // "null".
        List<String> list = new ArrayList<>();
        synchronized (Store.class) {
            for (Store.Alert al : Store.alerts.values()) list.add(al.userId + "|" + al.description + "|" + al.href);
        }
        return list;
    }

    // ---- replies ----

    private static Reply replyTemplate(Req r) {
        // Asking with a template makes the phone field required and echoes the template as an
        // attribute of the root. Without one, the phone is optional.
        String template = r.q("template");
        String phone = template == null ? "optional" : "required";
        return Reply.xml(200, doc("reply:reply-to-ad", template == null ? "" : " template=\"" + esc(template) + "\"",
                "<reply:ad-id localized-label=\"Ad\" type=\"LONG\" write=\"required\"/>"
                + "<reply:username localized-label=\"Your name\" type=\"STRING\" write=\"optional\"/>"
                + "<reply:reply-from-email localized-label=\"Your email\" type=\"STRING\" write=\"required\"/>"
                + "<reply:reply-message localized-label=\"Message\" type=\"STRING\" write=\"required\"/>"
                + "<reply:phone localized-label=\"Phone\" type=\"STRING\" write=\"" + phone + "\"/>"));
    }

    /**
     * Conversation replies use reply-username and reply-email, while plain replies use username
     * and reply-from-email. The ad id is taken from the ad-id element, or from the root's id
     * attribute if that element is missing.
     */
    private static Reply reply(Req r, boolean conversation) throws Exception {
        Element root = parse(r.body);
        Store.AdReply rp = new Store.AdReply();
        rp.conversation = conversation;
        rp.adId = text(root, "ad-id") != null ? text(root, "ad-id") : root.getAttribute("id");
        rp.name = text(root, conversation ? "reply-username" : "username");
        rp.email = text(root, conversation ? "reply-email" : "reply-from-email");
        rp.message = text(root, "reply-message");
        rp.phone = text(root, "phone");
        rp.direction = childText(first(root, "reply-direction"), "value");
        rp.copyMe = "true".equals(r.q("copyMe")) || "true".equals(text(root, "copy-me"));
        Ad ad = Store.ads.get(rp.adId);
        // The checks run in order: the ad must be ACTIVE, the email must contain @, the message
        // must not be empty, and a phone is needed when the ad has a reply template. A reply is
        // stored only once all of them pass.
        if (ad == null || !ad.status.equals("ACTIVE")) return Reply.error(404, "This ad is no longer available");
        if (rp.email == null || !rp.email.contains("@")) return Reply.error(400, "Please enter a valid email address");
        if (rp.message == null || rp.message.isEmpty()) return Reply.error(400, "Please enter a message");
        if (ad.replyTemplate != null && rp.phone == null) return Reply.error(400, "Please enter a phone number");
        Store.replies.add(rp);
        // This count is the REPLIES value that stats reports.
        ad.replies++;
        String root2 = conversation ? "reply:reply-to-ad-conversation" : "reply:reply-to-ad";
        // The reply id is the number of replies stored so far, including this one, so the third
        // reply gets id="3".
        return Reply.xml(201, doc(root2, " id=\"" + Store.replies.size() + "\"", "<reply:ad-id>" + esc(rp.adId) + "</reply:ad-id>"));
    }

    // ---- rate limit, suggestions, metadata ----

    private static Reply rateLimit(Req r) throws Exception {
        // The machine id from the header is overridden by any user-entity of type mid in the body,
        // and the last one wins. That id is then checked against blockedMachineIds.
        Element root = parse(r.body);
        String mid = r.header("X-ECG-Original-MachineId");
        for (Element e : all(root, "user-entity")) {
            if (e.getAttribute("type").equals("mid")) mid = e.getTextContent().trim();
        }
        boolean block = blockedMachineIds.contains(mid);
        // The value of an allowed PHONE_VIEWED event is the number the app then dials or texts.
        Ad ad = Store.ads.get(text(root, "item-entity"));
        // An unknown ad, or an ad without a phone, gives an empty value. A blocked id gives an
        // empty value in any case.
        String phone = ad == null || ad.phone == null ? "" : ad.phone;
        return Reply.xml(200, doc("echelon:evaluation-response", "", "<echelon:action>" + (block ? "BLOCK" : "ALLOW")
                + "</echelon:action><echelon:message>" + (block ? "Too many requests from this device" : "")
                + "</echelon:message><echelon:value>" + (block ? "" : esc(phone)) + "</echelon:value>"));
    }

    /**
     * Builds prefix suggestions from the words of active ad titles, optionally only those in one
     * category.
     */
    private static Reply suggestions(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").toLowerCase().trim();
        String cat = r.q("categoryId");
        boolean withCategories = "true".equals(r.q("provideCategories"));
        int size = r.q("size") == null ? 10 : Integer.parseInt(r.q("size"));
        Map<String, Set<String>> found = new LinkedHashMap<>(); // keyword -> categories
        for (Ad ad : Store.ads.values()) {
            if (!ad.status.equals("ACTIVE") || (cat != null && !Store.inCategory(ad.categoryId, cat))) continue;
            // Titles are split on every run of characters that are neither letters nor digits.
            // Only words longer than two characters that start with q count, and an empty q lets
            // every such word through. Keywords keep the order they were first seen.
            for (String w : ad.title.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (w.length() > 2 && w.startsWith(q)) found.computeIfAbsent(w, k -> new LinkedHashSet<>()).add(ad.categoryId);
            }
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, Set<String>> e : found.entrySet()) {
            // With provideCategories, each keyword–category pair is one entry. Otherwise the
            // single "" gives one entry per keyword with no category. For example, "Red bike" in 3
            // and "Bike helmet" in 4 with q=bi give "bike" twice or once.
            for (String c : withCategories ? e.getValue() : Set.of("")) {
                // count keeps rising after the limit, so every later keyword also stops at once,
                // and at most size entries are written in all.
                if (count++ >= size) break;
                sb.append("<sug:ad-search-suggestion>");
                tag(sb, "sug:keyword", e.getKey());
                if (!c.isEmpty()) {
                    sb.append("<cat:category id=\"").append(c).append("\"><cat:localized-name>")
                            .append(esc(Store.categories.get(c).name)).append("</cat:localized-name></cat:category>");
                }
                sb.append("</sug:ad-search-suggestion>");
            }
        }
        return Reply.xml(200, doc("sug:ad-search-suggestions", "", sb.toString()));
    }

    /**
     * Pairs of {value sent, label shown}, written out by values() in this order.
     */
    private static final String[][] PRICE_TYPES = {{"SPECIFIED_AMOUNT", "Fixed price"}, {"PLEASE_CONTACT", "Please contact"},
        {"SWAP_TRADE", "Swap/Trade"}, {"FREE", "Free"}};
    private static final String[][] AD_TYPES = {{"OFFERED", "Offering"}, {"WANTED", "Wanted"}};
    private static final String[][] SORT_TYPES = {{"DATE_DESCENDING", "Newest first"}, {"DATE_ASCENDING", "Oldest first"},
        {"PRICE_ASCENDING", "Lowest price first"}, {"PRICE_DESCENDING", "Highest price first"}};

    /** Post metadata (write=...) or search metadata (search-param=...) for a category. */
    private static Reply metadata(String categoryId, boolean post) {
        // Post metadata lists fixed field rules and each attribute's own write rule. Search
        // metadata lists the search parameters and marks every attribute optional. For example,
        // categories ETag c1, post mode and category 5 give the ETag c1-write-5.
        if (!Store.categories.containsKey(categoryId)) return Reply.error(404, "No such category: " + categoryId);
        String mode = post ? "write" : "search-param";
        StringBuilder sb = new StringBuilder();
        if (post) {
            sb.append("<ad:title write=\"required\" size-min=\"3\" size-max=\"100\"/>");
            sb.append("<ad:description write=\"required\" size-min=\"10\" size-max=\"4000\"/>");
            sb.append("<ad:price write=\"required\">");
            values(sb, "types:price-type", " write=\"required\"", PRICE_TYPES);
            sb.append("<types:amount write=\"optional\" digits-integer=\"7\" digits-fraction=\"2\"/></ad:price>");
            values(sb, "ad:ad-type", " write=\"required\"", AD_TYPES);
            sb.append("<ad:ad-address write=\"optional\"><types:full-address write=\"unsupported\"/>"
                    + "<types:street write=\"optional\"/><types:zip-code write=\"required\"/></ad:ad-address>");
            sb.append("<ad:phone write=\"optional\"/><ad:email write=\"required\"/>");
        } else {
            values(sb, "ad:sortType", " search-param=\"optional\"", SORT_TYPES);
            values(sb, "ad:priceType", " search-param=\"optional\"", PRICE_TYPES);
            values(sb, "ad:adType", " search-param=\"optional\"", AD_TYPES);
            sb.append("<ad:minPrice search-param=\"optional\"/><ad:maxPrice search-param=\"optional\"/>");
        }
        sb.append("<attr:attributes>");
        for (AttrDef d : Store.attrDefs(categoryId)) {
            sb.append("<attr:attribute name=\"").append(d.name).append("\" type=\"").append(d.type).append("\" localized-label=\"")
                    .append(esc(d.label)).append("\" ").append(mode).append("=\"").append(post ? d.write : "optional")
                    .append(d.subType == null ? "" : "\" sub-type=\"" + d.subType).append("\" search-style=\"eq\">");
            for (Map.Entry<String, String> v : d.values.entrySet()) {
                sb.append("<attr:supported-value localized-label=\"").append(esc(v.getValue())).append("\">")
                        .append(esc(v.getKey())).append("</attr:supported-value>");
            }
            sb.append("</attr:attribute>");
        }
        sb.append("</attr:attributes>");
        // The metadata changes only with the category seed: its ETag lets the app keep it.
        return Reply.xml(200, doc("ad:ad", "", sb.toString())).header("ETag", Store.etags.get("categories") + "-" + mode + "-" + categoryId);
    }

    /**
     * Writes the tag with its attributes, then one supported-value for each pair. The value goes
     * in as is and only its label is passed through esc.
     */
    private static void values(StringBuilder sb, String tag, String attrs, String[][] values) {
        sb.append('<').append(tag).append(attrs).append('>');
        for (String[] v : values) {
            sb.append("<types:supported-value localized-label=\"").append(esc(v[1])).append("\">").append(v[0]).append("</types:supported-value>");
        }
        sb.append("</").append(tag).append('>');
    }
}
