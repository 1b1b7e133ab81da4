/*
 * Checks the plain rules the plugin's jobs rest on, each test alone and without a running service:
 * how BackoffTimer spaces and ends recovery delays, when a VpnControlRecord counts as active, what
 * its copy keeps, how VpnCommandOwner compares, and how VpnStateStore writes and reads its JSON
 * file in the app's files folder. Robolectric supplies the Context that the store needs.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: the recovery backoff, the control record and its store. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    @Test
    public void backoffDelaysAreCappedByTheTimeLeftAndEndAtTheDeadlineOrAfterTheLast() {
        // A timer whose deadline was never set gives no delay at all, even at time 0.
        BackoffTimer timer = new BackoffTimer();
        assertNull(timer.nextDelay(0));

        timer.deadlineMillis = 10_000;
        // With the deadline at 10 000, each call doubles the step: 500 at time 0, then 1000 at
        // 1000; at 9500 the next step would be 2000 but only 500 is left, so 500 comes back, and
        // at the deadline itself null.
        assertEquals(Long.valueOf(500), timer.nextDelay(0));
        assertEquals(Long.valueOf(1000), timer.nextDelay(1000));
        assertEquals(Long.valueOf(500), timer.nextDelay(9500));
        assertNull(timer.nextDelay(10_000));

        // Moving the deadline out shows the step kept advancing while it was capped: the sequence
        // goes on at 4000 and 8000, and after 8000 the timer gives null with time still left.
        timer.deadlineMillis = 100_000;
        assertEquals(Long.valueOf(4000), timer.nextDelay(0));
        assertEquals(Long.valueOf(8000), timer.nextDelay(0));
        assertNull(timer.nextDelay(0));
    }

    @Test
    public void aRecordIsActiveOnlyForItsOwnWantedStartBeforeItStops() {
        // Arguments are command id, desired on, parent start id and phase, then four optional
        // fields.
        VpnControlRecord connected = new VpnControlRecord("a", true, "a", "connected", null, null, null, null);
        assertTrue(connected.isActiveFor("a"));
        assertFalse(connected.isActiveFor("b"));
        assertFalse(new VpnControlRecord("a", false, "a", "connected", null, null, null, null).isActiveFor("a"));
        // Even with parent "a", a record whose command id is another value is not active for "a".
        assertFalse(new VpnControlRecord("stop", true, "a", "connected", null, null, null, null).isActiveFor("a"));
        for (String phase : new String[] {"terminal", "stopping", "stopped"}) {
            assertFalse(new VpnControlRecord("a", true, "a", phase, null, null, null, null).isActiveFor("a"));
        }
    }

    @Test
    public void copyKeepsTheFieldsWhoseMaskBitIsSet() {
        VpnControlRecord record = new VpnControlRecord("cmd", true, "start", "connected", "ERR", "msg", "t", "cause");

        // 247 is binary 11110111, so only bit 3 is clear, and the expected record differs from the
        // source only in phase, which takes "stopped".
        assertEquals(new VpnControlRecord("cmd", true, "start", "stopped", "ERR", "msg", "t", "cause"),
                VpnControlRecord.copy(record, null, "stopped", null, null, null, null, 247));
        // With mask 0 the result takes "new" and "terminal", has desiredOn false and the four
        // trailing fields null, yet parentStartId stays "start".
        assertEquals(new VpnControlRecord("new", false, "start", "terminal", null, null, null, null),
                VpnControlRecord.copy(record, "new", "terminal", null, null, null, null, 0));
    }

    @Test
    public void equalOwnersHashAlikeEvenWithoutACause() {
        // Both trailing fields are null, so equality and hashing must cope with null.
        VpnCommandOwner owner = new VpnCommandOwner("req", null, null);
        assertEquals(owner, new VpnCommandOwner("req", null, null));
        assertEquals(owner.hashCode(), new VpnCommandOwner("req", null, null).hashCode());
    }

    @Test
    public void theStoreRoundTripsAndReadsAMissingCorruptOrBlankFileAsNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpnStateStore store = new VpnStateStore(context);
        File file = new File(context.getFilesDir(), "vpn_control.json");
        // Nothing has been saved yet, so the missing file loads as null.
        assertNull(store.loadState());

        VpnControlRecord record = new VpnControlRecord("cmd", true, null, "starting", null, null, null, "manual_connect");
        assertTrue(store.saveState(record));
        assertEquals(record, store.loadState());

        write(file, "{not json");
        assertNull(store.loadState());
        // Valid JSON whose commandId is only spaces also loads as null, the same as a corrupt
        // file.
        write(file, "{\"commandId\":\"  \",\"desiredOn\":true,\"phase\":\"starting\"}");
        assertNull(store.loadState());
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
