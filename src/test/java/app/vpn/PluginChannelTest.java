/*
 * Drives the plugin through VpnHost as the Dart side would: each test sends method calls, reads
 * their replies and, after listen(), checks the status events in the order they arrived. VpnHost
 * exposes the running service as host.service, so assertions can look at its fields and at the
 * stored control record after a call. host.service stays null until a start reaches the service,
 * which one test uses to show nothing was started. tearDown shuts the host down after every test.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import host.VpnHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The method and event channels, as the Dart side uses them through MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class PluginChannelTest {
    private final VpnHost host = new VpnHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Sends connect with the test config and blocks up to 10 seconds until the service reports a
     * connected tunnel, then returns connect's own reply.
     */
    private VpnHost.Reply connect() {
        VpnHost.Reply reply = host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Node A");
        assertTrue(host.await(() -> host.service != null && host.service.connected, 10_000));
        return reply;
    }

    @Test
    public void prepareAnswersAtOnceOrThroughTheDialog() {
        // With no dialog required, prepare answers true at once.
        assertEquals(Boolean.TRUE, host.call("prepare").value);

        host.requirePermissionDialog();
        VpnHost.Reply denied = host.send("prepare");
        // With the dialog required, the reply stays open until the user's answer comes in.
        assertFalse(denied.done);
        host.answerPermissionDialog(false);
        assertEquals(Boolean.FALSE, denied.value);

        VpnHost.Reply granted = host.send("prepare");
        host.answerPermissionDialog(true);
        assertEquals(Boolean.TRUE, granted.value);
    }

    @Test
    public void connectStartsTheTunnelAndStaysConnectedAfterTheBind() {
        host.listen();
        // listen() comes before connect so that the events of the whole start are recorded.
        Map<String, Object> reply = connect().map();

        assertEquals(Boolean.TRUE, reply.get("accepted"));
        // The plugin calls stop() after every bind, which queues ActionRunnable; the tunnel must
        // still be up after settle() because that job stops a start only when it is no longer
        // owned.
        host.settle();
        assertTrue(host.service.connected);
        // The start the service runs is the one that connect's reply names.
        assertEquals(reply.get("requestId"), host.service.activeStart.requestId);
        assertEquals("connected", host.lastEvent().get("state"));
        assertEquals(host.service.coreInstanceId, host.lastEvent().get("coreInstanceId"));
    }

    @Test
    public void statusEventsStartWithTheCurrentStatusThenFollowTheService() {
        host.listen();
        // The first event is the current status, sent as soon as listening begins.
        assertEquals("disconnected", host.events.get(0).get("state"));
        connect();
        host.settle();
        assertEquals("connecting", host.events.get(1).get("state"));
        assertEquals("connected", host.events.get(2).get("state"));
        assertEquals("Node A", host.events.get(2).get("serverName"));
    }

    @Test
    public void disconnectStopsTheTunnel() {
        host.listen();
        String startId = (String) connect().map().get("requestId");

        Map<String, Object> reply = host.call("disconnect").map();

        assertEquals(Boolean.TRUE, reply.get("stopped"));
        // The stop names the start it ended through parentStartId.
        assertEquals(startId, reply.get("parentStartId"));
        assertFalse(host.service.connected);
        assertEquals("disconnected", host.lastEvent().get("state"));
        // A fresh store reads what reached the disk: phase stopped and desiredOn false.
        VpnControlRecord stored = new VpnStateStore(host.app).loadState();
        assertEquals("stopped", stored.phase);
        assertFalse(stored.desiredOn);
    }

    @Test
    public void getStatusAsksTheLiveCoreOrAnswersLocally() {
        // With no connect yet there is no live core, so the status is answered locally.
        assertEquals("disconnected", host.call("getStatus").map().get("state"));
        connect();
        Map<String, Object> status = host.call("getStatus").map();
        assertEquals("connected", status.get("state"));
        // After connect the status carries the id of the live core.
        assertEquals(host.service.coreInstanceId, status.get("coreInstanceId"));
    }

    @Test
    public void getTrafficStatsCountsWhatTheTunnelCarried() throws Exception {
        // No tunnel is up, so there is no stats map.
        assertNull(host.call("getTrafficStats").value);
        connect();
        // The 1200 and 300 bytes written into the TUN add up to the 1500 txBytes expected; the
        // check polls because the count can lag the writes.
        host.writeTun(new byte[1200]);
        host.writeTun(new byte[300]);
        assertTrue(host.await(() -> Long.valueOf(1500).equals(host.call("getTrafficStats").map().get("txBytes")), 5_000));
    }

    @Test
    public void pingNodeMeasuresAnOpenPortAndAnswersMinusOneForARefusedOne() throws Exception {
        int refusedPort;
        // Port 0 lets the system pick a free port with a listener on it, so the ping reaches an
        // open port.
        try (ServerSocket server = new ServerSocket(0)) {
            int latency = (Integer) host.call("pingNode", "host", "127.0.0.1", "port", server.getLocalPort()).value;
            assertTrue(latency >= 0);
            refusedPort = server.getLocalPort();
        }
        // Once the socket is closed nothing listens on that port, so the connect is refused and
        // pingNode answers -1.
        assertEquals(-1, host.call("pingNode", "host", "127.0.0.1", "port", refusedPort).value);
    }

    @Test
    public void setModeIsAcceptedAndAnUnknownMethodIsNotImplemented() {
        // setMode finishes with no value and no error.
        VpnHost.Reply setMode = host.call("setMode", "mode", "global");
        assertTrue(setMode.done);
        assertNull(setMode.value);
        assertNull(setMode.errorCode);
        // A method the plugin does not know is answered as not implemented.
        assertTrue(host.call("reboot").notImplemented);
    }

    @Test
    public void afterAUserStopOnlyAManualConnectMayStart() {
        connect();
        // This disconnect records a stop by the user.
        host.call("disconnect");

        // A connect with cause auto_reconnect is turned down after a user stop; only a manual
        // connect may start again.
        VpnHost.Reply retry = host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Node A",
                "cause", "auto_reconnect");

        assertEquals("VPN_EXPLICIT_RETRY_REQUIRED", retry.errorCode);
        assertFalse(host.service.connected);
    }

    @Test
    public void aConnectTimeoutDisconnectIsATerminalError() {
        connect();
        // A disconnect with cause connect_timeout still stops the tunnel, but the status
        // afterwards is an error that needs an explicit retry.
        assertEquals(Boolean.TRUE, host.call("disconnect", "cause", "connect_timeout").map().get("stopped"));

        Map<String, Object> status = host.call("getStatus").map();
        assertEquals("error", status.get("state"));
        assertEquals("ERR_CONNECT_TIMEOUT", status.get("reasonCode"));
        assertEquals(Boolean.TRUE, status.get("requiresExplicitRetry"));
        assertFalse(host.service.connected);
    }

    @Test
    public void aFailedStateSaveRejectsTheConnect() {
        host.listen();
        // AtomicFile writes through vpn_control.json.new; a folder there makes every save fail.
        assertTrue(new File(host.app.getFilesDir(), "vpn_control.json.new").mkdirs());

        VpnHost.Reply reply = host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Node A");

        // The connect fails with an error code and details that demand an explicit retry, and a
        // status event carries the reason as well.
        assertEquals("VPN_CONTROL_SAVE_FAILED", reply.errorCode);
        assertEquals(Collections.singletonMap("requiresExplicitRetry", true), reply.errorDetails);
        assertEquals("ERR_CONTROL_SAVE", host.lastEvent().get("reasonCode"));
        // The rejected connect never reached the service.
        assertNull(host.service);
    }

    @Test
    public void recoverColdStartRestoresAStartThisProcessDidNotIssue() {
        String startId = "start-from-an-earlier-process";
        // Config and server name stored in the vpn_bridge preferences, as an earlier process would
        // have left them.
        host.app.getSharedPreferences("vpn_bridge", 0).edit().putString("vpn_config_json", VpnHost.CONFIG)
                .putString("vpn_server_name", "Node A").commit();
        // A stored start that is wanted on and connected, with commandId equal to parentStartId.
        assertTrue(new VpnStateStore(host.app).saveState(
                new VpnControlRecord(startId, true, startId, "connected", null, null, null, null)));
        // A new engine, as when the app's process starts again while the stored start is running.
        VpnHost restarted = new VpnHost();
        restarted.listen();
        // The new engine sees the stored running start and reports that a cold-start recovery is
        // needed.
        assertEquals(Boolean.TRUE, restarted.call("getStatus").map().get("coldStartRecoveryRequired"));

        // recoverColdStart names the stored start and grants authorization.
        Map<String, Object> status = restarted.call("recoverColdStart", "requestId", startId, "authorized", true).map();
        assertEquals(Boolean.TRUE, status.get("coldStartRecoveryAuthorized"));
        // The restore runs after a delay, so the clock moves on 1000 ms before the service is
        // checked.
        restarted.advance(1000);

        assertNotNull(restarted.service);
        assertTrue(restarted.await(() -> restarted.service.connected, 10_000));
        // The restored start carries the cold_restore cause.
        assertEquals("cold_restore", restarted.service.activeStart.cause);
        assertEquals("connected", restarted.lastEvent().get("state"));
        restarted.shutdown();
    }

    @Test
    public void leavingTheResumedStateWithdrawsColdRestoreAuthorization() {
        String startId = "start-from-an-earlier-process";
        host.app.getSharedPreferences("vpn_bridge", 0).edit().putString("vpn_config_json", VpnHost.CONFIG).commit();
        assertTrue(new VpnStateStore(host.app).saveState(
                new VpnControlRecord(startId, true, startId, "connected", null, null, null, null)));
        VpnHost restarted = new VpnHost();
        restarted.call("recoverColdStart", "requestId", startId, "authorized", true);

        // Leaving the resumed state withdraws the authorization, so when the clock moves past the
        // restore delay nothing starts.
        restarted.activity.pause();
        restarted.advance(1000);

        assertEquals(Boolean.FALSE, restarted.call("getStatus").map().get("coldStartRecoveryAuthorized"));
        // Either no service came up or it holds no active start.
        assertTrue(restarted.service == null || restarted.service.activeStart == null);
        restarted.shutdown();
    }
}
