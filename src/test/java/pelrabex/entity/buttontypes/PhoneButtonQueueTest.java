/*
 * Tests queue buttons. A caller-waiting button on a peer read from the database changes state with
 * the queue's waiting count, but only after the peer is refreshed. A plain queue button tells its
 * owner once when it is built, and again only when an update actually changes it.
 */
package pelrabex.entity.buttontypes;

import static org.junit.Assert.assertEquals;

import pelrabex.TestDatabase;
import pelrabex.entity.AstPeer;
import pelrabex.entity.AstServerConnection;

import org.junit.Test;

public class PhoneButtonQueueTest {

    @Test
    public void callerWaitingFollowsTheQueueCount() throws Exception {
        TestDatabase database = new TestDatabase();
        database.row("queues", "q1");
        database.peer("400", "de410", 5999, 1, null);
        AstServerConnection conn = database.read();
        AstPeer peer = conn.getPeer("400");
        PhoneButtonQueueCallerWaiting waiting = new PhoneButtonQueueCallerWaiting("q1", peer, "FLASH", null, 5);
        assertEquals(0, waiting.state);
        conn.getQueue("q1").setCallersWaiting(2);
        peer.refresh();
        assertEquals(3, waiting.state);
        conn.getQueue("q1").setCallersWaiting(0);
        peer.refresh();
        assertEquals(0, waiting.state);
    }

    @Test
    public void queueButtonTellsItsOwnerOnlyOnAChange() {
        int[] told = {0};
        // The anonymous subclass counts buttonChanged calls in a one-element array, because a
        // captured local must be effectively final, while the array's contents can still change.
        AstPeer owner = new AstPeer("401", "user401", "127.0.0.1", 5999, "mac", 1, null) {
            public void buttonChanged(PhoneButton pb) {
                told[0]++;
            }
        };
        PhoneButtonQueue button = new PhoneButtonQueue("q1", owner, "", null, 1);
        assertEquals("WS q1", button.getLabel());
        assertEquals(1, told[0]);
        button.update("busy", 1);
        // The repeated identical update adds no call, so the count stays at 2: one from
        // construction and one from the first update.
        button.update("busy", 1);
        assertEquals(2, told[0]);
    }
}
