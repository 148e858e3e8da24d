// Stand-in for the Device Configuration Service (DCS) SOAP endpoint at /dcs: answers
// getConfigurationRequest with the ApplicationSettings properties that tests or runs set here,
// or with an error reply when set failing.
package stubserver;

import static stubserver.StubServer.*;

import java.nio.charset.*;
import java.util.*;

import stubserver.StubServer.*;

public final class Dcs {
    private static final Map<String, String> properties = new LinkedHashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static boolean failing;
    private static int version = 1;

    /** Sets an ApplicationSettings property (e.g. dcs_killswitch = true); a null value removes it. */
    public static void setProperty(String name, String value) {
        synchronized (Store.class) {
            if (value == null) properties.remove(name);
            else properties.put(name, value);
            version++;
        }
    }

    /** Makes the service answer ack=Failure with an error (or Success again). */
    public static void setFailing(boolean fail) {
        synchronized (Store.class) { failing = fail; }
    }

    /** The SOAP request bodies received so far. */
    public static List<String> requests() {
        synchronized (Store.class) { return new ArrayList<>(requests); }
    }

    /** Back to no properties, not failing, no requests; called when the server starts. */
    static void reset() {
        synchronized (Store.class) {
            properties.clear();
            requests.clear();
            failing = false;
        }
    }

    static Reply handle(Req r) {
        requests.add(r.text());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header/><env:Body>"
                + "<getConfigurationResponse xmlns=\"com.ebay.marketplace.mobile.services\">");
        if (failing) {
            sb.append("<ack>Failure</ack><errorMessage><error><category>System</category><domain>Mobile</domain>"
                    + "<errorId>1</errorId><exceptionId>0</exceptionId><message>Service unavailable (stand-in)</message>"
                    + "<severity>Error</severity><subdomain>DCS</subdomain></error></errorMessage>");
        } else {
            sb.append("<ack>Success</ack><version>1.0.0</version><timestamp>").append(Store.date(System.currentTimeMillis()))
                    .append("</timestamp><configurationVersion>FR:").append(version)
                    .append("</configurationVersion><configuration><name>ApplicationSettings</name>");
            for (Map.Entry<String, String> e : properties.entrySet()) {
                sb.append("<property><name>").append(esc(e.getKey())).append("</name><value>").append(esc(e.getValue()))
                        .append("</value></property>");
            }
            sb.append("</configuration>");
        }
        sb.append("</getConfigurationResponse></env:Body></env:Envelope>");
        return new Reply(200, "text/xml;charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
