// Stand-in for the Mobile Tracking Service (MTS) SOAP endpoint at /mts: keeps the tracking events
// it receives (readable by tests) and answers Success.
package stubserver;

import static stubserver.StubServer.*;

import java.nio.charset.*;
import java.util.*;

import org.w3c.dom.Element;

import stubserver.StubServer.*;

public final class Mts {
    /** One received trackingEvent: name, timestamp, its tag key/values and its request's session data. */
    public static final class Event {
        public final String name, timestamp;
        public final Map<String, String> tags, session;

        Event(String name, String timestamp, Map<String, String> tags, Map<String, String> session) {
            this.name = name;
            this.timestamp = timestamp;
            this.tags = Collections.unmodifiableMap(tags);
            this.session = Collections.unmodifiableMap(session);
        }

        @Override
        public String toString() {
            return name + " " + tags;
        }
    }

    private static final List<Event> events = new ArrayList<>();

    /** The events received so far, oldest first. */
    public static List<Event> events() {
        synchronized (Store.class) { return new ArrayList<>(events); }
    }

    /** Forgets the events; called when the server starts. */
    static void reset() {
        synchronized (Store.class) { events.clear(); }
    }

    static Reply handle(Req r) throws Exception {
        Element body = StubServer.parse(r.body);
        Map<String, String> session = new LinkedHashMap<>();
        for (Element p : all(first(body, "trackingSessionData"), "trackingParameter")) session.put(text(p, "key"), text(p, "value"));
        for (Element ev : all(body, "trackingEvent")) {
            Map<String, String> tags = new LinkedHashMap<>();
            for (Element p : all(ev, "trackingParameter")) tags.put(text(p, "key"), text(p, "value"));
            events.add(new Event(text(ev, "eventName"), text(ev, "eventTimestamp"), tags, session));
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><trackEventResponse><ack>Success</ack></trackEventResponse></soapenv:Body></soapenv:Envelope>";
        return new Reply(200, "text/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
