/*
 * Tests DeerdeerVpnService by handing it intents through VpnHost.deliver, which returns the start
 * result, and by reading its fields, its notification and the files it keeps. Whether a start runs
 * turns on ownership: a VpnControlRecord saved beforehand for that start and wanted on lets it
 * run, while a missing record, another core's id or a terminal marker for that start takes it
 * away. Stops answer through a ResultReceiver that these tests capture.
 */
package com.ralrelix.deernet_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.vpn.VpnCommandOwner;
import app.vpn.VpnControlRecord;
import app.vpn.VpnStateStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import host.VpnHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's own jobs: its intents, revoke, a restart without an action, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class DeerdeerVpnServiceTest {
    /**
     * The start and stop intent actions the service handles.
     */
    private static final String START = "com.ralrelix.deernet_app.START_VPN";
    private static final String STOP = "com.ralrelix.deernet_app.STOP_VPN";

    private final VpnHost host = new VpnHost();
    private Bundle received;
    /**
     * -1 means no answer yet; the tests expect 0 for a done stop and 1 for a rejected one.
     */
    private int receivedCode = -1;
    /**
     * With a null Handler, ResultReceiver runs onReceiveResult directly on the thread that sends,
     * so in this process the fields are set once send returns.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            receivedCode = resultCode;
            received = resultData;
        }
    };

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Saves a record whose command id and parent start id are both startId, which is what makes
     * that start owned.
     */
    private void storeStart(String startId, boolean desiredOn, String phase) {
        assertTrue(new VpnStateStore(host.app).saveState(
                new VpnControlRecord(startId, desiredOn, startId, phase, null, null, null, null)));
    }

    /**
     * parent_start_id equals request_id, so the intent is a start in its own right.
     */
    private Intent startIntent(String startId, String configJson) {
        return new Intent(host.app, DeerdeerVpnService.class).setAction(START)
                .putExtra("extra_config_json", configJson).putExtra("extra_server_name", "Node B")
                .putExtra("request_id", startId).putExtra("parent_start_id", startId)
                .putExtra("stop_cause", "manual_connect");
    }

    private Notification notification() {
        // The service posts its foreground notification under id 1.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private void startOwned(String startId) {
        storeStart(startId, true, "starting");
        // An owned start is sticky, so the system may restart the service after it is killed.
        assertEquals(Service.START_STICKY, host.deliver(startIntent(startId, VpnHost.CONFIG)));
        host.settle();
        assertTrue(host.service.connected);
    }

    @Test
    public void anOwnedStartConnectsWithAForegroundNotification() {
        startOwned("start-1");

        assertEquals("start-1", host.service.activeStart.requestId);
        // The notification names the server and offers Stop as its first action.
        assertEquals("Connected — Node B", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification().actions[0].title.toString());
        // The active start id is kept in the vpn_bridge preferences, where a restart without an
        // action looks for it.
        assertEquals("start-1", host.app.getSharedPreferences("vpn_bridge", 0).getString("vpn_start_id", null));
    }

    @Test
    public void aStartThatIsNotOwnedOrForAnotherCoreIsDropped() {
        // No record was saved for never-stored, so the start is refused as not sticky and the
        // service stops itself.
        assertEquals(Service.START_NOT_STICKY, host.deliver(startIntent("never-stored", VpnHost.CONFIG)));
        host.settle();
        assertFalse(host.service.connected);
        assertTrue(shadowOf(host.service).isStoppedBySelf());

        storeStart("start-2", true, "connected");
        // A cold restore that expects another core instance is dropped even though its start is
        // stored and connected.
        Intent coldRestore = startIntent("start-2", VpnHost.CONFIG).putExtra("stop_cause", "cold_restore")
                .putExtra("extra_expected_core", "another-core-instance");
        host.deliver(coldRestore);
        host.settle();
        assertFalse(host.service.connected);
        assertNull(host.service.activeStart);
    }

    @Test
    public void aConfigThatXrayRejectsFailsTheStartWithATerminalMarker() throws Exception {
        storeStart("start-3", true, "starting");
        // "not json" goes straight to xray as the config, and xray rejects it.
        host.deliver(startIntent("start-3", "not json"));
        host.settle();

        assertFalse(host.service.connected);
        Bundle status = host.service.buildStatusBundle();
        assertEquals("error", status.getString("state"));
        assertEquals("ERR_XRAY", status.getString("reasonCode"));
        // The failure wrote a terminal marker, so the same start no longer counts as owned.
        assertFalse(host.service.isStartOwned(new VpnCommandOwner("start-3", "start-3", "manual_connect")));
    }

    @Test
    public void aStopIntentStopsTheStartAndAnswersTheReceiver() {
        startOwned("start-4");
        // The record is switched to not wanted and stopping before the stop arrives.
        storeStart("start-4", false, "stopping");

        host.deliver(new Intent(host.app, DeerdeerVpnService.class).setAction(STOP)
                .putExtra("request_id", "stop-4").putExtra("parent_start_id", "start-4")
                .putExtra("stop_cause", "manual_stop").putExtra("extra_stop_receiver", receiver));
        host.settle();

        // Code 0 with the stop's own request id and the disconnected state.
        assertEquals(0, receivedCode);
        assertEquals("stop-4", received.getString("requestId"));
        assertEquals("disconnected", received.getString("state"));
        assertFalse(host.service.connected);
    }

    @Test
    public void aStopWithoutARequestIdIsRejectedAtOnce() {
        startOwned("start-5");

        // No request_id, so the stop cannot be tied to a command.
        int result = host.deliver(new Intent(host.app, DeerdeerVpnService.class).setAction(STOP)
                .putExtra("parent_start_id", "start-5").putExtra("extra_stop_receiver", receiver));

        // Refused before any work: not sticky, code 1 with ERR_STOP_REJECTED, and the tunnel is
        // still up after settle().
        assertEquals(Service.START_NOT_STICKY, result);
        assertEquals(1, receivedCode);
        assertEquals("ERR_STOP_REJECTED", received.getString("reasonCode"));
        host.settle();
        assertTrue(host.service.connected);
    }

    @Test
    public void theNotificationStopActionEndsTheSessionAsANativeStop() {
        host.listen();
        host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Node B");
        assertTrue(host.await(() -> host.service != null && host.service.connected, 10_000));

        // The intent inside the notification's Stop PendingIntent, delivered as a tap on it would
        // deliver it.
        Intent stop = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        host.deliver(stop);
        host.settle();

        assertFalse(host.service.connected);
        // A stop the app did not ask for is reported as a native stop with the notification_stop
        // cause, and the status afterwards keeps that reason.
        assertEquals("notification_stop", host.lastEvent().get("cause"));
        assertEquals("ERR_NATIVE_STOP", host.lastEvent().get("reasonCode"));
        Map<String, Object> status = host.call("getStatus").map();
        assertEquals("disconnected", status.get("state"));
        assertEquals("ERR_NATIVE_STOP", status.get("reasonCode"));
    }

    @Test
    public void aRevokeStopsTheActiveStart() {
        host.listen();
        host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Node B");
        assertTrue(host.await(() -> host.service != null && host.service.connected, 10_000));

        // Calls the VpnService revoke hook directly, as the system does when VPN permission is
        // taken away.
        host.service.onRevoke();
        host.settle();

        assertFalse(host.service.connected);
        assertEquals("revoke", host.lastEvent().get("cause"));
        assertEquals("ERR_NATIVE_STOP", host.lastEvent().get("reasonCode"));
    }

    @Test
    public void aRestartWithoutAnActionResumesTheOwnedStartOrStops() {
        // A null intent is what the system hands a sticky service it restarts; with no stored
        // start the service stops itself.
        assertEquals(Service.START_NOT_STICKY, host.deliver(null));
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        host.killCore();

        storeStart("start-6", true, "connected");
        // The start id and config a restart without an action reads back from the vpn_bridge
        // preferences.
        host.app.getSharedPreferences("vpn_bridge", 0).edit().putString("vpn_start_id", "start-6")
                .putString("vpn_config_json", VpnHost.CONFIG).commit();
        assertEquals(Service.START_STICKY, host.deliver(null));
        host.settle();

        assertTrue(host.service.connected);
        // The resumed start carries the sticky cause.
        assertEquals("sticky", host.service.activeStart.cause);
    }

    @Test
    public void onlyATerminalMarkerForTheSameStartTakesOwnershipAway() throws Exception {
        storeStart("start-7", true, "connected");
        VpnCommandOwner owner = new VpnCommandOwner("start-7", "start-7", "manual_connect");
        File marker = new File(host.app.getFilesDir(), "vpn_terminal_error.json");

        // A marker for another start leaves this one owned.
        writeMarker(marker, "another-start");
        assertTrue(host.core().isStartOwned(owner));
        writeMarker(marker, "start-7");
        assertFalse(host.core().isStartOwned(owner));
        // The marker also takes ownership from a stop command whose parent is start-7.
        assertFalse(host.core().isStartOwned(new VpnCommandOwner("stop-7", "start-7", "manual_stop")));
    }

    /**
     * Writes a marker that holds only the parentStartId field.
     */
    private static void writeMarker(File marker, String parentStartId) throws Exception {
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write(new JSONObject().put("parentStartId", parentStartId).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aBadXrayReplyReadsAsFailed() {
        // Input that is not Base64 reads as a failed reply rather than throwing.
        assertFalse(DeerdeerVpnService.Companion.parseResponse("%%% not base64").success);
        // Valid Base64 of JSON without a success field also reads as failed.
        String noSuccessField = Base64.getEncoder().encodeToString("{\"error\":\"\"}".getBytes(StandardCharsets.UTF_8));
        assertFalse(DeerdeerVpnService.Companion.parseResponse(noSuccessField).success);
        String ok = Base64.getEncoder().encodeToString("{\"success\":true}".getBytes(StandardCharsets.UTF_8));
        assertTrue(DeerdeerVpnService.Companion.parseResponse(ok).success);
    }
}
