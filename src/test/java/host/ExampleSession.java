/*
 * Runs one whole session as the Dart side would: permission through the dialog, connect, two
 * packets into the tunnel, status, traffic, a ping and a disconnect. It prints every reply and
 * every status event and asserts nothing, so its worth is the printed trace.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: one session driven as the Dart side would drive it, with the host's
 * part done by VpnHost. It prints each reply and each status event.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {
    @Test
    public void session() throws Exception {
        VpnHost host = new VpnHost();
        host.messenger.listen(VpnHost.EVENTS, event -> System.out.println("event     " + event));
        host.settle();
        // The dialog is required first, so prepare stays open until the answer given below.
        host.requirePermissionDialog();
        VpnHost.Reply prepare = host.send("prepare");
        System.out.println("(the permission dialog is shown; the user allows it)");
        host.answerPermissionDialog(true);
        System.out.println("prepare   " + prepare);
        System.out.println("connect   " + host.call("connect", "configJson", VpnHost.CONFIG, "serverName", "Example node"));
        // Waits up to 10 seconds; the result is not checked.
        host.await(() -> host.service != null && host.service.connected, 10_000);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        System.out.println("notification: "
                + shadowOf(notifications).getNotification(1).extras.getCharSequence("android.text"));
        host.writeTun("a packet from an app".getBytes(StandardCharsets.UTF_8));
        host.writeTun("another packet".getBytes(StandardCharsets.UTF_8));
        // Gives the tunnel time to count the two packets before traffic is read.
        Thread.sleep(200);
        System.out.println("getStatus " + host.call("getStatus"));
        System.out.println("traffic   " + host.call("getTrafficStats"));
        // A listener on a free port gives pingNode an open port to measure.
        try (ServerSocket server = new ServerSocket(0)) {
            System.out.println("pingNode  " + host.call("pingNode", "host", "127.0.0.1", "port", server.getLocalPort()));
        }
        System.out.println("disconnect " + host.call("disconnect"));
        System.out.println("getStatus " + host.call("getStatus"));
    }
}
