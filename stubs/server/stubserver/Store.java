// Stand-in/replacement data store for the local Classifieds API server: the in-memory records
// (categories, locations, users, ads, pictures, watchlists, alerts, replies, billing features and
// orders), seeded from stubs/server/seed.txt, plus the small PNG pictures the seed ads show.
package stubserver;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.*;
import java.util.*;
import java.util.zip.*;

public final class Store {
    static final String ROOT = "0";

    static final class Category {
        String id, parentId, name, idName;
        final List<Category> children = new ArrayList<>();
    }

    static final class AttrDef {
        String categoryId, name, type, label, write, subType;
        final LinkedHashMap<String, String> values = new LinkedHashMap<>(); // value -> label
    }

    static final class Location {
        String id, parentId, name;
        String lat, lon;
        final List<Location> children = new ArrayList<>();
    }

    static final class User {
        String id, email, password, name;
    }

    static final class Ad {
        String id, userId, email, status, categoryId, locationId, adType, priceType, amount, currency = "USD";
        String title, description, phone, street, zip, fullAddress, replyTemplate;
        final List<Integer> pictures = new ArrayList<>();
        final LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        final Set<String> features = new LinkedHashSet<>();
        long created, modified;
        int views, replies;
    }

    static final class Alert {
        String id, userId, type, description, href;
        final List<String[]> destinations = new ArrayList<>(); // type, status, frequency, destination
    }

    /** A reply to an ad as received: kept so tests can read what was sent. */
    public static final class AdReply {
        public String adId, name, email, message, direction, phone;
        public boolean copyMe, conversation;
    }

    static final class Feature {
        String target, name, description, longDescription, duration, period, amount, categories;
        boolean fee;
    }

    static final class Order {
        String id, userId, provider, status = "UNPAID", token, tokenId, redirect;
        final List<String[]> items = new ArrayList<>(); // target id, feature name
        boolean applied;
    }

    static final Map<String, String> etags = new HashMap<>();
    static final Map<String, Category> categories = new LinkedHashMap<>();
    static final List<AttrDef> attrDefs = new ArrayList<>();
    static final Map<String, Location> locations = new LinkedHashMap<>();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Ad> ads = new LinkedHashMap<>();
    static final Map<Integer, byte[]> pictures = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>(); // token -> user id
    static final Map<String, LinkedHashSet<String>> watchlists = new HashMap<>(); // user id -> ad ids
    static final Map<String, Alert> alerts = new LinkedHashMap<>();
    static final List<AdReply> replies = new ArrayList<>();
    static final List<Feature> features = new ArrayList<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static int nextAd, nextPicture, nextAlert = 1, nextOrder = 1, nextUser;

    /** Loads the seed: classpath resource seed.txt, else the file stubserver.seed or stubs/server/seed.txt. */
    static synchronized void load() throws IOException {
        for (Map<?, ?> m : new Map<?, ?>[] {etags, categories, locations, users, ads, pictures, tokens, watchlists, alerts, orders}) {
            m.clear();
        }
        attrDefs.clear();
        replies.clear();
        features.clear();
        nextAd = 1;
        nextPicture = 1;
        nextUser = 1;
        String text;
        InputStream in = Store.class.getResourceAsStream("/seed.txt");
        if (in != null) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } else {
            File f = new File(System.getProperty("stubserver.seed", "stubs/server/seed.txt"));
            text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "etag":
                    etags.put(f[1], f[2]);
                    break;
                case "category": {
                    Category c = new Category();
                    c.id = f[1];
                    c.parentId = f[2].isEmpty() ? null : f[2];
                    c.name = f[3];
                    c.idName = f[4];
                    categories.put(c.id, c);
                    if (c.parentId != null) categories.get(c.parentId).children.add(c);
                    break;
                }
                case "attribute": {
                    AttrDef a = new AttrDef();
                    a.categoryId = f[1];
                    a.name = f[2];
                    a.type = f[3];
                    a.label = f[4];
                    for (String v : f[5].split(",")) {
                        if (!v.isEmpty()) a.values.put(v.split("=")[0], v.split("=")[1]);
                    }
                    a.write = f.length > 6 && !f[6].isEmpty() ? f[6] : "optional";
                    a.subType = f.length > 7 && !f[7].isEmpty() ? f[7] : null;
                    attrDefs.add(a);
                    break;
                }
                case "location": {
                    Location l = new Location();
                    l.id = f[1];
                    l.parentId = f[2].isEmpty() ? null : f[2];
                    l.name = f[3];
                    l.lat = f[4];
                    l.lon = f[5];
                    locations.put(l.id, l);
                    if (l.parentId != null) locations.get(l.parentId).children.add(l);
                    break;
                }
                case "user": {
                    User u = new User();
                    u.id = f[1];
                    u.email = f[2];
                    u.password = f[3];
                    u.name = f[4];
                    users.put(u.id, u);
                    nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
                    break;
                }
                case "ad": {
                    Ad a = new Ad();
                    a.id = f[1];
                    a.userId = f[2];
                    a.email = users.get(a.userId).email;
                    a.status = f[3];
                    a.categoryId = f[4];
                    a.locationId = f[5];
                    a.adType = f[6];
                    a.priceType = f[7];
                    a.amount = f[8].isEmpty() ? null : f[8];
                    a.title = f[9];
                    a.description = f[10];
                    for (int i = 0; i < Integer.parseInt(f[11]); i++) {
                        int n = nextPicture++;
                        pictures.put(n, png(n));
                        a.pictures.add(n);
                    }
                    for (String kv : f[12].split(",")) {
                        if (!kv.isEmpty()) a.attrs.put(kv.split("=")[0], kv.split("=")[1]);
                    }
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        a.created = a.modified = df.parse(f[13]).getTime();
                    } catch (Exception e) {
                        throw new IOException("bad date in seed line: " + line, e);
                    }
                    a.phone = f[14].isEmpty() ? null : f[14];
                    a.zip = f[15].isEmpty() ? null : f[15];
                    a.views = Integer.parseInt(f[16]);
                    ads.put(a.id, a);
                    nextAd = Math.max(nextAd, Integer.parseInt(a.id) + 1);
                    break;
                }
                case "watch":
                    watchlist(f[1]).add(f[2]);
                    break;
                case "template":
                    ads.get(f[1]).replyTemplate = f[2];
                    break;
                case "feature": {
                    Feature ft = new Feature();
                    ft.target = f[1];
                    ft.name = f[2];
                    ft.description = f[3];
                    ft.longDescription = f[4];
                    ft.duration = f[5];
                    ft.period = f[6];
                    ft.amount = f[7];
                    ft.fee = Boolean.parseBoolean(f[8]);
                    ft.categories = f[9];
                    features.add(ft);
                    break;
                }
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
    }

    static LinkedHashSet<String> watchlist(String userId) {
        return watchlists.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    /** The user with this id or email, or null. */
    static User user(String idOrEmail) {
        if (idOrEmail == null) return null;
        for (User u : users.values()) {
            if (u.id.equals(idOrEmail) || u.email.equalsIgnoreCase(idOrEmail)) return u;
        }
        return null;
    }

    /** True when the category (or location) id lies in the subtree of one of the given roots. */
    static boolean inCategory(String id, String roots) {
        for (String root : roots.split(",")) {
            for (String c = id; c != null; c = categories.containsKey(c) ? categories.get(c).parentId : null) {
                if (c.equals(root)) return true;
            }
        }
        return false;
    }

    static boolean inLocation(String id, String roots) {
        for (String root : roots.split(",")) {
            for (String l = id; l != null; l = locations.containsKey(l) ? locations.get(l).parentId : null) {
                if (l.equals(root)) return true;
            }
        }
        return false;
    }

    /** True when location id lies within the given miles of the centre of location "from". */
    static boolean within(String id, String from, double miles) {
        Location a = locations.get(id), b = locations.get(from);
        if (a == null || b == null) return false;
        double la1 = Math.toRadians(Double.parseDouble(a.lat)), la2 = Math.toRadians(Double.parseDouble(b.lat));
        double dLon = Math.toRadians(Double.parseDouble(b.lon) - Double.parseDouble(a.lon));
        double cos = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLon);
        return 3958.8 * Math.acos(Math.min(1, cos)) <= miles;
    }

    /** Attribute definitions of a category and its ancestors. */
    static List<AttrDef> attrDefs(String categoryId) {
        List<AttrDef> out = new ArrayList<>();
        for (AttrDef a : attrDefs) {
            if (inCategory(categoryId, a.categoryId)) out.add(a);
        }
        return out;
    }

    static String date(long millis) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(millis);
    }

    /** A small striped 64x48 RGB PNG whose colour depends on n. */
    static byte[] png(int n) {
        int w = 64, h = 48;
        int[] palette = {0xC0392B, 0x2980B9, 0x27AE60, 0x8E44AD, 0xD35400, 0x16A085};
        int rgb = palette[n % palette.length];
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater());
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int c = ((x / 8 + y / 8) % 2 == 0) ? rgb : 0xFFFFFF;
                    z.write(c >> 16);
                    z.write(c >> 8);
                    z.write(c);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
