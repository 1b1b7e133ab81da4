/*
 * Value pairing an operation's success flag with its error text, compared by both fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/**
 * Structured response from an Xray operation: success flag and error text.
 */
public final class XrayResponse {

   public final boolean success;

   public final String error;

    /**
     * Takes the error before the flag, the reverse of the field order, so positional callers must
     * pass error first.
     */
    public XrayResponse(String error, boolean success) {
        this.success = success;
        this.error = error;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof XrayResponse)) {
            return false;
        }
        XrayResponse that = (XrayResponse) other;
        if (success != that.success) {
            return false;
        }
        return Intrinsics.areEqual(error, that.error);
    }

    @Override
    public final int hashCode() {
        // The hash is the error's hash plus 31 times the Boolean hash, matching equals' use of
        // both fields.
        return error.hashCode() + Boolean.hashCode(success) * 31;
    }

    @Override
    public final String toString() {
        return "XrayResponse(success=" + success + ", error=" + error + ")";
    }
}
