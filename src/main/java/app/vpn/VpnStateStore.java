package app.vpn;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Atomic control-state persistence in {filesDir}/vpn_control.json.
 *
 * AtomicFile gives crash-safety: either the old or new state is on disk,
 * never a partial write.
 *
 * Thread-safe: all reads and writes go through one shared lock.
 */
public final class VpnStateStore {
    /**
     * Static, so every VpnStateStore instance shares one lock and reads and writes of
     * vpn_control.json never interleave, even across instances.
     */
    public static final Object LOCK = new Object();

    public final AtomicFile file;

    public VpnStateStore(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "vpn_control.json"));
    }

    /**
     * Returns the string under the key, or null if the key is missing or JSON null.
     */
    public static String getStringOrNull(JSONObject json, String key) throws JSONException {
        // Both checks are needed so that a key written as JSONObject.NULL by saveState reads back
        // as Java null, not as a string value.
        if (json.has(key) && !json.isNull(key)) {
            return json.getString(key);
        }
        return null;
    }

    /**
     * Load the persisted VPN control state.
     * Returns null if the file is missing, corrupt, or has a blank commandId.
     */
    public final VpnControlRecord loadState() {
        synchronized (LOCK) {
            try {
                JSONObject json;
                // The reader is closed before any field is read, so a failed field lookup below
                // never leaves the file open.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file.getBaseFile()), Charsets.UTF_8), 8192)) {
                    json = new JSONObject(TextStreamsKt.readText(reader));
                }
                // A missing commandId throws here and ends in the catch, so it is treated like a
                // corrupt file.
                String commandId = json.getString("commandId");
                if (StringsKt.isBlank(commandId)) {
                    return null;
                }
                return new VpnControlRecord(
                        commandId,
                        json.getBoolean("desiredOn"),
                        getStringOrNull(json, "startId"),
                        json.getString("phase"),
                        getStringOrNull(json, "terminalCode"),
                        getStringOrNull(json, "terminalMessage"),
                        getStringOrNull(json, "terminalStartId"),
                        getStringOrNull(json, "stopCause"));
            } catch (Exception e) {
                // Missing file, malformed JSON, or a missing required key (commandId, desiredOn,
                // phase) all yield null instead of an exception.
                return null;
            }
        }
    }

    /**
     * Atomically persist the given state.  Returns false on failure,
     * after discarding the partial write.
     */
    public final boolean saveState(VpnControlRecord state) {
        synchronized (LOCK) {
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                // Key names must match loadState exactly. Null optionals are written as
                // JSONObject.NULL so the key is still present.
                String json = new JSONObject()
                        .put("commandId", state.commandId)
                        .put("desiredOn", state.desiredOn)
                        .put("startId", state.startId == null ? JSONObject.NULL : state.startId)
                        .put("phase", state.phase)
                        .put("terminalCode", state.terminalCode == null ? JSONObject.NULL : state.terminalCode)
                        .put("terminalMessage", state.terminalMessage == null ? JSONObject.NULL : state.terminalMessage)
                        .put("terminalStartId", state.terminalStartId == null ? JSONObject.NULL : state.terminalStartId)
                        .put("stopCause", state.stopCause == null ? JSONObject.NULL : state.stopCause)
                        .toString();
                stream.write(json.getBytes(Charsets.UTF_8));
                file.finishWrite(stream);
                return true;
            } catch (Exception e) {
                // stream is null only when startWrite itself threw, and then there is nothing to
                // discard.
                if (stream != null) file.failWrite(stream);
                return false;
            }
        }
    }
}
