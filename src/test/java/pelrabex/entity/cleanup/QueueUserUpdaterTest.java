/*
 * Checks that QueueUserUpdater makes each peer's in-memory queues match the queue_members table.
 * Peer 300 keeps q1, gains q2 and loses q3. Peer 301 is listed only under a queue that does not
 * exist, so it ends with none. Peer 302 has no rows, so it loses the q2 and q3 that were added by
 * hand.
 */
package pelrabex.entity.cleanup;

import static org.junit.Assert.assertEquals;

import pelrabex.TestDatabase;
import pelrabex.entity.AstPeer;
import pelrabex.entity.AstQueue;
import pelrabex.entity.AstServerConnection;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class QueueUserUpdaterTest {

    private static List<String> queuesOf(AstPeer peer) {
        // Names are sorted so the assertions do not depend on the order getQueues returns.
        return Arrays.stream(peer.getQueues()).map(AstQueue::getName).sorted().toList();
    }

    @Test
    public void membershipFollowsTheQueueMembersTable() throws Exception {
        TestDatabase database = new TestDatabase();
        for (String queue : new String[]{"q1", "q2", "q3"}) {
            database.row("queues", queue);
        }
        database.peer("300", "de310", 5999, 1, null);
        database.peer("301", "de310", 5999, 1, null);
        database.peer("302", "de410", 5999, 1, null);
        database.row("queue_members", "q1", "300");
        database.row("queue_members", "q2", "300");
        database.row("queue_members", "unknown", "301");
        AstServerConnection conn = database.read();
        AstPeer joins = conn.getPeer("300");
        AstPeer unknownOnly = conn.getPeer("301");
        AstPeer noRows = conn.getPeer("302");
        conn.getQueue("q1").addMember(joins);
        conn.getQueue("q3").addMember(joins);
        conn.getQueue("q1").addMember(unknownOnly);
        conn.getQueue("q2").addMember(noRows);
        conn.getQueue("q3").addMember(noRows);

        // run() is called directly, so the update finishes on the test thread before the
        // assertions.
        new QueueUserUpdater(conn, joins.getHost(), conn.getPeers()).run();

        assertEquals(List.of("q1", "q2"), queuesOf(joins));
        assertEquals(List.of(), queuesOf(unknownOnly));
        assertEquals(List.of(), queuesOf(noRows));
    }
}
