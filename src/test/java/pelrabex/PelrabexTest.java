/*
 * Tests a running Pelrabex from end to end. The class setup fills the test database with two peers
 * that point at one local UDP socket, two softkeys in profile 1 and a queue, then starts the
 * program once for all tests. Tests reach the program through the TCP command port, receive its
 * SIP messages on the UDP socket, and feed manager events directly into onManagerEvent. All tests
 * share this one running instance and database, so rows deleted or state changed by one test can
 * be seen by the others.
 */
package pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import pelrabex.entity.AstPeer;

import org.asteriskjava.manager.event.ExtensionStatusEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.QueueCallerJoinEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The program started as main does, with no licence and no manager server. */
public class PelrabexTest {
    private static TestDatabase database;
    private static Pelrabex pelrabex;
    private static DatagramSocket phone;

    @BeforeClass
    public static void start() throws Exception {
        database = new TestDatabase();
        // Port 0 lets the system choose a free port. Both peers are given this port, so messages
        // sent to either phone land on this one socket, and the 5-second timeout makes receive
        // fail instead of hanging.
        phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        phone.setSoTimeout(5000);
        // Peer 100 uses softkey profile 1 and peer 101 uses profile 2. Profile 1 gets two rows
        // below: f1 of type fext for 101, and f2 of type fgpickup for sales.
        database.peer("100", "de310", phone.getLocalPort(), 1, null);
        database.peer("101", "de410", phone.getLocalPort(), 2, null);
        database.row("softkeys", 1, "f1", "fext", "101", null);
        database.row("softkeys", 1, "f2", "fgpickup", "sales", null);
        database.row("queues", "q1");
        pelrabex = new Pelrabex(database.settings);
        pelrabex.start();
    }

    /** Sends one command line; the lines up to and with "OK" or "Error <code>". */
    private static List<String> command(String line) throws Exception {
        // Each call opens a new connection, so each command runs in a new SocketConnection and
        // CommandHandler on the server.
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(database.settings.getProperty("command.port")))) {
            new PrintWriter(socket.getOutputStream(), true).println(line);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            List<String> lines = new ArrayList<String>();
            String answer;
            do {
                answer = in.readLine();
                lines.add(answer);
            } while (!answer.equals("OK") && !answer.startsWith("Error"));
            return lines;
        }
    }

    private static String last(String line) throws Exception {
        List<String> lines = command(line);
        return lines.get(lines.size() - 1);
    }

    @Test
    public void commandsAnswerOnTheSocket() throws Exception {
        List<String> help = command("help");
        assertTrue(help.get(0).startsWith("show System Version\t"));
        assertTrue(help.contains("set System Usergroups update\tForce update of the usergroups."));
        // The line before OK is the last help line, which is indented with a tab.
        assertTrue(help.get(help.size() - 2).startsWith("\tremoves all channels"));
        assertEquals("OK", help.get(help.size() - 1));

        // With two peers inserted, the first Stats line starts with "Peers: 2".
        assertTrue(command("show System Stats").get(0).startsWith("Peers: 2"));
        assertEquals("OK", last("set System Usergroups update"));

        // Deleting the row alone does not change peer 100: it keeps 2 keys until the
        // SoftkeyProfile update command rereads profile 1, and then it has 1.
        database.sql("DELETE FROM softkeys WHERE name = ?", "f2");
        assertEquals(2, pelrabex.connection.getPeer("100").getKeyMessages().length);
        assertEquals("OK", last("set System SoftkeyProfile 1 update"));
        assertEquals(1, pelrabex.connection.getPeer("100").getKeyMessages().length);
    }

    @Test
    public void commandErrors() throws Exception {
        // Error 1 comes back for an unknown type (list), for a second word other than System, and
        // for an unknown command word.
        assertEquals("Error 1", last("list System Stats"));
        assertEquals("Error 1", last("show Phones Stats"));
        assertEquals("Error 1", last("show System Nothing"));
        // Error 4 comes back here for a missing argument, a non-numeric profile and profile 0.
        assertEquals("Error 4", last("set System Usergroups"));
        assertEquals("Error 1", last("set System Usergroups now"));
        assertEquals("Error 4", last("set System SoftkeyProfile x update"));
        assertEquals("Error 4", last("set System SoftkeyProfile 0 update"));
        // The cleanup command answers 9 in this setup, and a direct cleanup() call reports false.
        assertEquals("Error 9", last("cleanup System"));
        assertFalse(pelrabex.cleanup());
    }

    @Test
    public void withoutLicenceThePhonesShowIt() throws Exception {
        // 65507 bytes is the largest UDP payload over IPv4, so no message can be cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
        // With no licence, the program sends a display message to the phones; receive waits up to
        // the 5-second timeout for one.
        phone.receive(packet);
        String message = new String(packet.getData(), 0, packet.getLength());
        // Either peer's message may arrive first, so only the prefix the two share is checked.
        assertTrue(message.startsWith("MESSAGE sip:10"));
        assertTrue(message.endsWith("\r\n\r\nNo valid license "));
    }

    @Test
    public void managerEventsChangeChannelsPeersAndQueues() throws Exception {
        NewChannelEvent channel = new NewChannelEvent(this);
        channel.setChannel("SIP/101-00000001");
        pelrabex.onManagerEvent(channel);
        // The second Stats line holds the active channel count: 1 after Newchannel, and back to 0
        // after Hangup on the same channel.
        assertEquals("Active channels: 1", command("show System Stats").get(1));
        HangupEvent hangup = new HangupEvent(this);
        hangup.setChannel("SIP/101-00000001");
        pelrabex.onManagerEvent(hangup);
        assertEquals("Active channels: 0", command("show System Stats").get(1));

        ExtensionStatusEvent ringing = new ExtensionStatusEvent(this);
        ringing.setExten("101");
        ringing.setStatus(ExtensionStatusEvent.RINGING);
        pelrabex.onManagerEvent(ringing);
        AstPeer watcher = pelrabex.connection.getPeer("100");
        // Once 101 rings, one of peer 100's keys shows "Pickup 101" on the watcher's display.
        assertTrue(Arrays.stream(watcher.getKeyMessages()).anyMatch(key -> key.getDisplayText(watcher).equals("Pickup 101")));
        // Polls up to 50 times at 100 ms, about five seconds, for the update queue to empty; the
        // assertion below fails if it never does.
        for (int i = 0; i < 50 && pelrabex.getToUpdateSize() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, pelrabex.getToUpdateSize());

        QueueCallerJoinEvent join = new QueueCallerJoinEvent(this);
        join.setQueue("q1");
        // The Count of 2 on the join event becomes the waiting count in the queue's display text,
        // "WS q1: 2".
        join.setCount(2);
        pelrabex.onManagerEvent(join);
        assertEquals("WS q1: 2", pelrabex.connection.getQueue("q1").getDisplayText(watcher));
    }
}
