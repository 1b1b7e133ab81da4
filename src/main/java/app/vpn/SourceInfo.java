/*
 * Holds a source token and time with its own copy of the extras bundle, so later puts or removes
 * on the caller's bundle do not reach it; a null token throws.
 */
package app.vpn;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class SourceInfo {
    public final String token;
    public final long time;
    public final Bundle extras;

    public SourceInfo(Bundle extras, String token, long time) {
        super();
        Intrinsics.checkNotNullParameter(token, "sourceToken");
        this.token = token;
        this.time = time;
        this.extras = new Bundle(extras);
    }
}
