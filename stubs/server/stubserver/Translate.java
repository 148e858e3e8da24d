// Stand-in for the translation service the ad details screen calls in debug mode (GET /translate,
// Google Translate v2 query and JSON shape): no translation engine is rebuilt here; the text comes
// back marked with the target language, e.g. "[es] text".
package stubserver;

import static stubserver.StubServer.*;

import java.nio.charset.*;

import stubserver.StubServer.*;

final class Translate {
    static Reply handle(Req r) {
        String q = r.q("q"), target = r.q("target");
        if (q == null || target == null) {
            return new Reply(400, "application/json;charset=UTF-8",
                    "{\"error\":{\"code\":400,\"message\":\"Required parameter: q, target\"}}".getBytes(StandardCharsets.UTF_8));
        }
        // The key and source parameters are ignored, and detectedSourceLanguage, which Google's
        // API sends when source is omitted, never appears.
        String text = "[" + target + "] " + q;
        String json = "{\"data\":{\"translations\":[{\"translatedText\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}}";
        return new Reply(200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
