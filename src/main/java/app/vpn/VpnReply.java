package app.vpn;

/**
 * The answer VpnExecutor.dispatch hands its callback: a BundleReply with the call's value, a
 * FailedResult with its exception, or TimeoutReply when the call did not finish in time.
 */
public abstract class VpnReply {}
