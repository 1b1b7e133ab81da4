// Stand-in for Xray's Go-mobile binding (libXray), which is not served here. It takes the same
// Base64 JSON request, checks that the config in it parses, and answers Base64 JSON
// {"success":...,"error":...} computed from that; no proxy runs.
package libXray;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class LibXray {
    private static boolean running;

    private LibXray() {}

    public static synchronized String runXrayFromJSON(String base64Request) {
        try {
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(base64Request),
                    StandardCharsets.UTF_8));
            new JSONObject(request.getString("configJSON"));
            running = true;
            return answer(true, "");
        } catch (Exception e) {
            return answer(false, "invalid request: " + e.getMessage());
        }
    }

    public static synchronized String stopXray() {
        if (!running) {
            return answer(false, "Xray is not running");
        }
        running = false;
        return answer(true, "");
    }

    private static String answer(boolean success, String error) {
        String json;
        try {
            json = new JSONObject().put("success", success).put("error", error).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
