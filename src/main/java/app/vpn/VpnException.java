/*
 * Unchecked exception type carrying no message or extra state.
 */
package app.vpn;

public final class VpnException extends RuntimeException {}
