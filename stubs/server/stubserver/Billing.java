// Stand-in for billing (not a payment service): paid features, payment methods, orders,
// reconcile, applying features, the PayFlow card gateway (/payflow) and the PayPal pages. Every
// payment answers "unpaid" (declined); only a test's call to markPaid(orderId) makes one paid.
package stubserver;

import static stubserver.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.w3c.dom.Element;

import stubserver.Store.*;
import stubserver.StubServer.*;

public final class Billing {
    /** Marks the order's payment paid; for tests only. */
    public static void markPaid(String orderId) {
        synchronized (Store.class) { Store.orders.get(orderId).status = "PAID"; }
    }

    /** The ids of the orders placed so far, oldest first; for tests. */
    public static Set<String> orderIds() {
        synchronized (Store.class) { return new LinkedHashSet<>(Store.orders.keySet()); }
    }

    static Reply targets() {
        Set<String> targets = new LinkedHashSet<>();
        for (Feature f : Store.features) targets.add(f.target);
        StringBuilder sb = new StringBuilder();
        for (String t : targets) {
            sb.append("<feat:feature-target target=\"").append(esc(t)).append("\" location-id=\"optional\" category-id=\"optional\"/>");
        }
        return Reply.xml(200, doc("feat:feature-targets", "", sb.toString()));
    }

    /**
     * features/{target}: the features offered in the category (the target ad's, else categoryId). A fee
     * is offered for a PAYABLE target ad, or for a new post (targetId names no ad, e.g. the poster's
     * email); none for other ads.
     */
    static Reply features(Req r, String target) {
        Ad ad = r.q("targetId") == null ? null : Store.ads.get(r.q("targetId"));
        boolean payable = ad != null && ad.status.equals("PAYABLE");
        boolean newPost = r.q("targetId") != null && ad == null;
        String category = ad != null ? ad.categoryId : r.q("categoryId");
        StringBuilder sb = new StringBuilder("<feat:feature-group group=\"" + esc(target) + "\">");
        boolean any = false;
        for (Feature f : Store.features) {
            if (!f.target.equals(target)) continue;
            any = true;
            if (!offered(f, category) || (f.fee && !payable && !newPost)) continue;
            sb.append("<feat:feature name=\"").append(esc(f.name)).append("\">");
            tag(sb, "feat:description", f.description);
            tag(sb, "feat:long-description", f.longDescription);
            sb.append("<feat:is-available>true</feat:is-available><feat:is-fee>").append(f.fee).append("</feat:is-fee>");
            sb.append("<feat:options><feat:option><feat:feature-duration><types:value>").append(f.duration)
                    .append("</types:value><types:period><types:value>").append(f.period).append("</types:value></types:period></feat:feature-duration>");
            sb.append("<feat:feature-price><types:currency-iso-code><types:value localized-label=\"$\">USD</types:value></types:currency-iso-code>");
            tag(sb, "types:amount", f.amount);
            sb.append("</feat:feature-price></feat:option></feat:options></feat:feature>");
        }
        if (!any) return Reply.error(404, "No features for target " + target);
        return Reply.xml(200, doc("feat:feature-groups", "", sb.append("</feat:feature-group>").toString()));
    }

    static Reply paymentMethods(Req r) {
        if (Api.authUser(r) == null) return Reply.error(401, "Not logged in");
        return Reply.xml(200, doc("payment:payment-methods", "",
                "<payment:payment-method id=\"1\" type=\"paypal-express-checkout\" name=\"PayPal\"/>"
                + "<payment:payment-method id=\"2\" type=\"credit card\" name=\"PayPal PayFlow Visa\"/>"
                + "<payment:payment-method id=\"3\" type=\"credit card\" name=\"PayPal PayFlow MasterCard\"/>"
                + "<payment:payment-method id=\"4\" type=\"credit card\" name=\"PayPal PayFlow American Express\"/>"));
    }

    /** POST orders: an unpaid order for the booked features. */
    static Reply order(Req r) throws Exception {
        User u = Api.authUser(r);
        if (u == null) return Reply.error(401, "Not logged in");
        Element root = parse(r.body);
        Order o = new Order();
        o.userId = u.id;
        for (Element item : all(root, "order-item")) {
            Element booked = first(item, "feature-booked");
            if (booked == null || feature(booked.getAttribute("name")) == null || !Store.ads.containsKey(item.getAttribute("target-id"))) {
                return Reply.error(400, "Unknown feature or ad in order");
            }
            o.items.add(new String[] {item.getAttribute("target-id"), booked.getAttribute("name")});
        }
        if (o.items.isEmpty()) return Reply.error(400, "The order has no items");
        Element method = first(root, "payment-method");
        o.provider = method == null ? "unknown" : method.getAttribute("type");
        o.id = Integer.toString(Store.nextOrder++);
        if (first(root, "set-paypal-express-checkout") != null) {
            o.provider = "paypal-express-checkout";
            o.redirect = r.base() + "/web/paypal.html?order=" + o.id;
        } else {
            o.redirect = text(root, "redirect-url");
        }
        o.token = UUID.randomUUID().toString().replace("-", "");
        o.tokenId = "TID" + o.id;
        Store.orders.put(o.id, o);
        return Reply.xml(200, StubServer.root(orderXml(o)));
    }

    private static String orderXml(Order o) {
        StringBuilder sb = new StringBuilder("<order:order id=\"" + o.id + "\">");
        sb.append("<order:payment id=\"").append(o.id).append("\" status=\"").append(o.status).append("\"/>");
        tag(sb, "order:provider", o.provider);
        tag(sb, "order:redirect-url", o.redirect);
        tag(sb, "order:payment-transaction-code", "T" + o.id);
        sb.append("<order:invoice id=\"").append(o.id).append("\" status=\"").append(o.status).append("\" secure-token=\"")
                .append(o.token).append("\" secure-token-id=\"").append(o.tokenId).append("\"/>");
        return sb.append("</order:order>").toString();
    }

    private static boolean offered(Feature f, String categoryId) {
        return f.categories.isEmpty() || (categoryId != null && Store.inCategory(categoryId, f.categories));
    }

    /** True when posting an ad in this category costs a fee: the new ad waits PAYABLE until paid. */
    static boolean feeDue(String categoryId) {
        for (Feature f : Store.features) {
            if (f.fee && offered(f, categoryId)) return true;
        }
        return false;
    }

    private static Feature feature(String name) {
        for (Feature f : Store.features) {
            if (f.name.equals(name)) return f;
        }
        return null;
    }

    /** Books the order's features on its ads: a fee activates a PAYABLE ad, others become active features. */
    private static void applyFeatures(Order o) {
        for (String[] item : o.items) {
            Ad ad = Store.ads.get(item[0]);
            if (ad == null) continue;
            if (feature(item[1]).fee) {
                if (ad.status.equals("PAYABLE")) ad.status = "ACTIVE";
            } else {
                ad.features.add(item[1]);
            }
        }
        o.applied = true;
    }

    /** The PayFlow gateway: a 302 whose Location query carries the result (declined unless paid). */
    static Reply payflow(Req r) {
        Map<String, String> f = r.form();
        Order o = null;
        for (Order each : Store.orders.values()) {
            if (each.token.equals(f.get("SECURETOKEN")) && each.tokenId.equals(f.get("SECURETOKENID"))) o = each;
        }
        // The card number never decides the result, and neither does any other card field: the
        // RESULT below depends only on whether the secure token pair matches an order and that
        // order's status. A real PayFlow gateway authorizes the card it is sent. The card's last
        // four digits are used only to fill ACCT, and "0000" is used when fewer than four digits
        // arrive.
        String card = f.getOrDefault("CARDNUM", "");
        String back = o != null && o.redirect != null ? o.redirect : r.base() + "/web/payflow-return.html";
        boolean paid = o != null && o.status.equals("PAID");
        String result = o == null ? "7" : paid ? "0" : "12";
        return Reply.redirect(back + (back.contains("?") ? "&" : "?") + "RESULT=" + result + "&PNREF=P" + (o == null ? "0" : o.id)
                + "&RESPMSG=" + (paid ? "Approved" : o == null ? "Invalid" : "Declined") + "&PONUM=" + (o == null ? "0" : o.id)
                + "&INVOICE=" + (o == null ? "0" : o.id) + "&ACCT=" + (card.length() >= 4 ? card.substring(card.length() - 4) : "0000"));
    }

    /** payments/reconcile: the order if paid (its features applied), else 400 with the order to retry. */
    static Reply reconcile(Req r) throws Exception {
        User u = Api.authUser(r);
        if (u == null) return Reply.error(401, "Not logged in");
        Order o = Store.orders.get(parse(r.body).getAttribute("order-id"));
        if (o == null || !o.userId.equals(u.id)) return Reply.error(404, "No such order");
        if (!o.status.equals("PAID")) {
            String msg = "Your payment was declined.";
            return Reply.xml(400, doc("api-base-error", "", "<api-errors>"
                    + "<api-error><message>" + msg + "</message><debug-message>order-id:" + o.id + "</debug-message></api-error>"
                    + "<api-error><message>" + msg + "</message><debug-message>secure-token:" + o.token + "</debug-message></api-error>"
                    + "<api-error><message>" + msg + "</message><debug-message>secure-token-id:" + o.tokenId + "</debug-message></api-error>"
                    + "</api-errors>"));
        }
        if (!o.applied) applyFeatures(o);
        return Reply.xml(200, StubServer.root(orderXml(o)));
    }

    /** features/{target}/{id}: applies a paid order's features (payment-authorization payment-id). */
    static Reply apply(Req r, String target, String adId) throws Exception {
        User u = Api.authUser(r);
        if (u == null) return Reply.error(401, "Not logged in");
        Element auth = first(parse(r.body), "payment-authorization");
        Order o = auth == null ? null : Store.orders.get(auth.getAttribute("payment-id"));
        Ad ad = Store.ads.get(adId);
        if (o == null || ad == null || !o.userId.equals(u.id)) return Reply.error(404, "No such order or ad");
        if (!o.status.equals("PAID")) return Reply.error(400, "The payment has not been completed.");
        if (!o.applied) applyFeatures(o);
        return Reply.xml(200, doc("feat:feature-confirmation", "", "<feat:ad-id>" + adId + "</feat:ad-id>"));
    }

    /**
     * The PayPal stand-in pages under /web/: paypal.html?order=n; paypal.html?featureIdentifier=NAME:adId...,
     * where the page places the order itself (for the ad's owner) and goes on to paypal.html?order=n;
     * paypal-confirm.html (asked for JSON, as the app confirms a payment: its status, and a paid order's
     * features applied); paypal-cancel.html.
     */
    static Reply page(Req r, String name) {
        if (name.equals("paypal.html") && r.q("order") == null && r.q("featureIdentifier") != null) {
            Order o = new Order();
            for (String p : r.ex.getRequestURI().getRawQuery().split("&")) {
                if (!p.startsWith("featureIdentifier=")) continue;
                String[] item = decode(p.substring(p.indexOf('=') + 1)).split(":");
                Ad ad = item.length == 2 ? Store.ads.get(item[1]) : null;
                if (ad == null || feature(item[0]) == null) return Reply.html(Web.page("PayPal", "<p>Unknown feature or ad.</p>"));
                o.userId = ad.userId;
                o.items.add(new String[] {item[1], item[0]});
            }
            o.provider = "paypal-express-checkout";
            o.id = Integer.toString(Store.nextOrder++);
            o.redirect = r.base() + "/web/paypal.html?order=" + o.id;
            o.token = UUID.randomUUID().toString().replace("-", "");
            o.tokenId = "TID" + o.id;
            Store.orders.put(o.id, o);
            return Reply.redirect(o.redirect);
        }
        if (name.equals("paypal.html")) {
            Order o = r.q("order") == null ? null : Store.orders.get(r.q("order"));
            if (o == null) return Reply.html(Web.page("PayPal", "<p>No such order.</p>"));
            boolean paid = o.status.equals("PAID");
            String next = paid ? r.base() + "/web/paypal-confirm.html?ec-confirm=1&token=" + o.token + "&RESULT=0"
                    : r.base() + "/web/paypal-cancel.html";
            return Reply.html(Web.page("PayPal", "<p>Order " + o.id + ": " + (paid ? "paid" : "not paid (this stand-in takes no payments)")
                    + ".</p><p><a id=\"continue\" href=\"" + esc(next) + "\">" + (paid ? "Continue" : "Return to the app") + "</a></p>"));
        }
        if (name.equals("paypal-confirm.html")) {
            Order o = null;
            for (Order each : Store.orders.values()) {
                if (each.token.equals(r.q("token"))) o = each;
            }
            boolean paid = o != null && o.status.equals("PAID");
            if (paid && !o.applied) applyFeatures(o);
            String accept = r.header("Accept");
            if (accept != null && accept.contains("application/json")) {
                return new Reply(200, "application/json", ("{\"status\":\"" + (paid ? "success" : "failure") + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            return Reply.html(Web.page("PayPal", paid ? "<p>Payment confirmed.</p>" : "<p>This payment is not complete.</p>"));
        }
        if (name.equals("paypal-cancel.html")) return Reply.html(Web.page("PayPal", "<p>Payment cancelled.</p>"));
        return Reply.html(Web.page("Payment", "<p>Payment result: " + esc(r.q("RESPMSG")) + "</p>"));
    }
}
