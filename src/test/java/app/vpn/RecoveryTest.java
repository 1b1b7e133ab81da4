/*
 * Ends the :core process or its tunnel while a session is connected and checks what the plugin
 * reports and restores. Every test starts from the connection made in connect(), which also saves
 * the first core's instance id; recovery counts as done only when a connected event names a
 * different id.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import host.VpnHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the plugin does when the :core process or its tunnel ends without being asked to. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private final VpnHost host = new VpnHost();
    private String firstCore;

    @Before
    public void connect() {
        host.listen();
        host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Node C");
        assertTrue(host.await(() -> host.service != null && host.service.connected, 10_000));
        host.settle();
        // Kept so that a reconnect to the same core can be told from one to a new core.
        firstCore = host.service.coreInstanceId;
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private boolean reconnectedToANewCore() {
        // Waits up to 10 seconds for the latest event to be connected with a core id other than
        // the first.
        return host.await(() -> "connected".equals(host.lastEvent().get("state"))
                && !firstCore.equals(host.lastEvent().get("coreInstanceId")), 10_000);
    }

    @Test
    public void afterTheCoreDiesThePluginRebindsAndRelaunchesIt() {
        host.killCore();
        // The loss is reported as reconnecting at once, before any delay runs.
        assertEquals("reconnecting", host.lastEvent().get("state"));

        // The relaunch runs after the first backoff delay; the rebind after the session's bind delay.
        host.advance(7000);

        assertTrue(reconnectedToANewCore());
        assertTrue(host.service.connected);
        assertEquals(host.service.coreInstanceId, host.call("getStatus").map().get("coreInstanceId"));
    }

    @Test
    public void aCoreThatKeepsDyingEndsInATerminalError() {
        // Up to 120 steps of 500 ms, about a minute of test clock, killing the core whenever a
        // service is up, until an error event arrives.
        for (int step = 0; step < 120 && !"error".equals(host.lastEvent().get("state")); step++) {
            if (host.service != null) {
                host.killCore();
            }
            host.advance(500);
        }

        assertEquals("error", host.lastEvent().get("state"));
        assertEquals(Boolean.TRUE, host.lastEvent().get("requiresExplicitRetry"));
        // Which limit trips first depends on timing, so any of these four reasons is accepted.
        assertTrue(Arrays.asList("ERR_RECOVERY_EXHAUSTED", "ERR_RECOVERY_TIMEOUT", "ERR_RPC_UNAVAILABLE",
                "ERR_BIND_EXHAUSTED").contains(host.lastEvent().get("reasonCode")));
    }

    @Test
    public void whenTun2socksExitsOnItsOwnTheCoreRestartsAndTheSessionRecovers() throws Exception {
        // tun2socks ends here without any stop being asked for.
        host.breakTun();

        assertTrue(host.await(() -> host.sawState("reconnecting"), 10_000));
        // Its exit code reaches the events as the error message.
        assertTrue(host.events.stream().anyMatch(event -> "tun2socks exited (-1)".equals(event.get("errorMessage"))));
        host.advance(7000);
        assertTrue(reconnectedToANewCore());
    }
}
