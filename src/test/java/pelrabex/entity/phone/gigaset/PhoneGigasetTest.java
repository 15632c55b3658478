/*
 * Each test gets a freshly read database with three peers: 200 (de310, profile 7, expansions KM1
 * and KM2), 201 (de410, profile 8) and 202 (type t999). The tests check which phone class each
 * peer gets and which softkeys it receives. They also check that a ringing peer appears exactly
 * once on a watcher's display as a SIP MESSAGE, and which arguments UDPSocketServer.sendUDP
 * rejects.
 */
package pelrabex.entity.phone.gigaset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import pelrabex.TestDatabase;
import pelrabex.entity.AstPeer;
import pelrabex.entity.AstServerConnection;
import pelrabex.entity.DisplayMessage;
import pelrabex.entity.buttontypes.PhoneButton;
import pelrabex.entity.phone.Phone;
import pelrabex.server.UDPSocketServer;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** Phones made from the peers table, behind the licence check. */
public class PhoneGigasetTest {
    private AstServerConnection conn;

    @Before
    public void read() throws Exception {
        TestDatabase database = new TestDatabase();
        database.peer("200", "de310", 5999, 7, "KM1,KM2");
        database.peer("201", "de410", 5998, 8, null);
        database.peer("202", "t999", 5997, 7, null);
        database.row("softkeys", 7, "f01", "fext", "{GS_P_EXTEN}.{GS_P_HOST}", null);
        database.row("softkeys", 7, "f2", "fgpickup", "sales", null);
        database.row("softkeys", 7, "x3", "fext", "201", null);
        database.row("softkeys", 7, "f4", "fline", "201", null);
        database.row("softkeys", 8, "f1", "fext", "200", null);
        database.row("usergroups", "sales", "200");
        this.conn = database.read();
    }

    @Test
    public void keysFollowTheSoftkeyProfile() {
        // No peer 202 of type t999 is present after reading.
        assertNull(this.conn.getPeer("202"));
        Phone phone = this.conn.getPeer("200").getPhone();
        assertTrue(phone instanceof PhoneGigaset_de310);
        assertTrue(this.conn.getPeer("201").getPhone() instanceof PhoneGigaset_de410);
        assertEquals(2, phone.getAllExpansions().length);
        String[] targets = Arrays.stream(this.conn.getPeer("200").getKeyMessages()).map(key -> ((PhoneButton) key).getName()).sorted()
                .toArray(String[]::new);
        // Of profile 7's four rows, only f01 and f2 end up as keys of peer 200. The name of f01
        // comes out as 200127.0.0.1, and the sorted names are compared.
        assertEquals(Arrays.asList("200127.0.0.1", "sales"), Arrays.asList(targets));
    }

    @Test
    public void displayShowsTheRingingPickupOnce() {
        AstPeer watcher = this.conn.getPeer("201");
        Phone phone = watcher.getPhone();
        // Before peer 200 rings, the watcher's first key shows empty text.
        assertEquals("", watcher.getKeyMessages()[0].getDisplayText(watcher));
        this.conn.getPeer("200").setState(AstPeer.RINGING | 1);
        String message = phone.getSipMessageDisplay("");
        assertTrue(message.startsWith("MESSAGE sip:201@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15070;rport"));
        // A Content-Length of 11 matches the body "Pickup 200 ", counting its trailing space.
        assertTrue(message.endsWith("Content-Length: 11\r\nMax-Forwards: 70\r\nUser-Agent: Gigaset T440/T640 PRO\r\n\r\nPickup 200 "));
        // A second call with nothing changed returns null, so the same display is not produced
        // twice.
        assertNull(phone.getSipMessageDisplay(""));
        DisplayMessage[] keys = this.conn.getPeer("200").getKeyMessages();
        Arrays.sort(keys);
        // After sorting peer 200's keys, the second one shows the sales group pickup to the
        // watcher.
        assertEquals("Group pickup sales", keys[1].getDisplayText(watcher));
    }

    @Test
    public void sendUdpRefusesWhatCannotBeSent() throws Exception {
        UDPSocketServer udp = new UDPSocketServer(0, "127.0.0.1");
        // A null host, a null text and port 0 each give false; a valid host, port and text give
        // true, since a UDP send needs no listener.
        assertFalse(udp.sendUDP(null, 5999, "text"));
        assertFalse(udp.sendUDP("127.0.0.1", 5999, null));
        assertFalse(udp.sendUDP("127.0.0.1", 0, "text"));
        assertTrue(udp.sendUDP("127.0.0.1", 5999, "text"));
        udp.stopIt();
    }
}
