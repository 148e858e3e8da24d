// Stand-in for the web pages the app's WebViews load from /web/: terms (eula.html), privacy
// policy, survey (its answer leads to the site's main page, index.html), registration (creates a
// user in the Store, then redirects to registration-success.html?email=...), login link target,
// public ad pages and the PayPal pages.
package stubserver;

import static stubserver.StubServer.*;

import java.net.*;
import java.nio.charset.*;

import stubserver.Store.*;
import stubserver.StubServer.*;

final class Web {
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static Reply handle(Req r) {
        String name = String.join("/", r.path);
        switch (name) {
            case "eula.html":
                return Reply.html(page("Terms of use", "<p>By using this app you agree to post only lawful, honest ads, "
                        + "to deal fairly with other users and to let us show your ads to others.</p>"
                        + "<p>(Stand-in terms served by the local test server.)</p>"));
            case "policy.html":
                return Reply.html(page("Privacy policy", "<p>We keep the email address and ads you give us to run the "
                        + "service and never sell them.</p><p>(Stand-in policy served by the local test server.)</p>"));
            case "index.html":
                return Reply.html(page("Classifieds", "<p>Buy and sell near you.</p>"));
            case "survey.html":
                return Reply.html(page("Tell us what you think", "<form action=\"survey-done\" method=\"get\">"
                        + "<p><label>How do you like the app? <select name=\"rating\"><option>Very much</option><option>Somewhat"
                        + "</option><option>Not at all</option></select></label></p><p><input type=\"submit\" value=\"Send\"></p></form>"));
            case "survey-done":
                return Reply.redirect(r.base() + "/web/index.html");
            case "registration.html":
                return Reply.html(registrationForm(r, null));
            case "register":
                return register(r);
            case "registration-success.html":
                return Reply.html(page("Registered", "<p>Your account " + esc(r.q("email")) + " is ready. You can log in now.</p>"));
            case "login.html":
                return Reply.html(page("Log in", "<p>Log in from the app.</p>"));
            case "payflow-return.html":
            case "paypal.html":
            case "paypal-confirm.html":
            case "paypal-cancel.html":
                return Billing.page(r, name);
            default:
                if (name.matches("ad/\\d+\\.html")) {
                    Ad ad = Store.ads.get(name.substring(3, name.length() - 5));
                    if (ad != null && ad.status.equals("ACTIVE")) {
                        return Reply.html(page(ad.title, "<p>" + esc(ad.description) + "</p>"
                                + (ad.amount != null ? "<p>$" + esc(ad.amount) + "</p>" : "")));
                    }
                }
                return new Reply(404, "text/html;charset=UTF-8", page("Not found", "<p>No such page.</p>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String registrationForm(Req r, String error) {
        return page("Register", (error == null ? "" : "<p id=\"error\">" + esc(error) + "</p>")
                + "<form action=\"register\" method=\"get\">"
                + "<p><label>Email <input type=\"email\" name=\"email\" value=\"" + esc(r.q("email")) + "\"></label></p>"
                + "<p><label>Name <input type=\"text\" name=\"name\" value=\"" + esc(r.q("name")) + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><input type=\"submit\" value=\"Register\"></p></form>"
                + "<p><a href=\"login.html\">Already registered? Log in</a></p>");
    }

    /** Creates the user and redirects to the success page, or shows the form again with the problem. */
    private static Reply register(Req r) {
        String email = r.q("email"), password = r.q("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.html(registrationForm(r, "Please enter a valid email address."));
        if (password == null || password.length() < 6) return Reply.html(registrationForm(r, "The password needs at least 6 characters."));
        if (Store.user(email) != null) return Reply.html(registrationForm(r, "This email address is already registered."));
        User u = new User();
        u.id = Integer.toString(Store.nextUser++);
        u.email = email;
        u.password = password;
        u.name = r.q("name") == null ? email : r.q("name");
        Store.users.put(u.id, u);
        return Reply.redirect(r.base() + "/web/registration-success.html?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
    }
}
