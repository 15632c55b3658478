/*
 * Holds the database connection and settings, and loads the queues, usergroups and peers that the
 * rest of the program looks up by name. readPeers builds each peer's phone and keys. Outgoing UDP
 * messages pass through a blocking queue: queueMessage adds to it from any thread, and the single
 * writer thread started by startWriter sends them in the order they were added.
 */
package pelrabex.entity;

import pelrabex.entity.phone.Phone;
import pelrabex.entity.phone.gigaset.PhoneGigaset_de310;
import pelrabex.entity.phone.gigaset.PhoneGigaset_de410;
import pelrabex.server.UDPSocketServer;
import pelrabex.util.LOGGER;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/** The database connection, the queues, peers and usergroups read from it, and the UDP write queue. */
public class AstServerConnection {
    private final Connection db;
    private final Properties settings;
    private final Hashtable<String, AstQueue> queues = new Hashtable<String, AstQueue>();
    /**
     * Keyed by peer name, which is also the extension matched by manager events.
     */
    private final Hashtable<String, AstPeer> peers = new Hashtable<String, AstPeer>();
    /**
     * Replaced as a whole by readUsergroups; volatile so other threads see the new table.
     */
    private volatile Hashtable<String, Set<String>> usergroups = new Hashtable<String, Set<String>>();
    private final LinkedBlockingQueue<Outgoing> writeQueue = new LinkedBlockingQueue<Outgoing>();

    /**
     * One UDP datagram to send: destination address, port and text.
     */
    private record Outgoing(String ip, int port, String message) {
    }

    public AstServerConnection(Connection db, Properties settings) {
        this.db = db;
        this.settings = settings;
    }

    public Connection getDatabase() {
        return this.db;
    }

    public String setting(String name) {
        return this.settings.getProperty(name);
    }

    /** The path of the PBX's files. */
    public String getPbxPath() {
        return this.setting("pbx.path");
    }

    public void readQueues() throws SQLException {
        try (Statement st = this.db.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM queues")) {
            while (rs.next()) {
                // putIfAbsent keeps an existing queue object, with its members and caller count,
                // when the name was read before; duplicate names give one queue.
                this.queues.putIfAbsent(rs.getString("name"), new AstQueue(rs.getString("name")));
            }
        }
    }

    public void readUsergroups() throws SQLException {
        // Built in a fresh table and swapped in at the end, so readers see either the old or the
        // complete new groups, and a failing query leaves the old ones. Duplicate member rows
        // collapse into one set entry.
        Hashtable<String, Set<String>> groups = new Hashtable<String, Set<String>>();
        try (Statement st = this.db.createStatement();
                ResultSet rs = st.executeQuery("SELECT name, member FROM usergroups")) {
            while (rs.next()) {
                groups.computeIfAbsent(rs.getString("name"), n -> new HashSet<String>()).add(rs.getString("member"));
            }
        }
        this.usergroups = groups;
    }

    /** Reads the peers of host, each with the phone of its phone_type and the keys of its profile. */
    public void readPeers(AsteriskHost host) throws SQLException {
        try (Statement st = this.db.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM peers")) {
            while (rs.next()) {
                AstPeer peer = new AstPeer(rs.getString("name"), rs.getString("username"), rs.getString("ip"),
                        rs.getInt("port"), rs.getString("mac"), rs.getInt("profile_id"), host);
                // Only the phone types de310 and de410 are known; a peer with any other type, or
                // none, is logged and skipped, so it never enters peers.
                String type = rs.getString("phone_type");
                Phone phone;
                if ("de310".equals(type)) {
                    phone = new PhoneGigaset_de310(peer, type);
                } else if ("de410".equals(type)) {
                    phone = new PhoneGigaset_de410(peer, type);
                } else {
                    LOGGER.out(3, "Peer " + peer.getName() + " has an unknown phone type: " + type, this);
                    continue;
                }
                // The phone is attached to the peer and given its MAC and expansion modules before
                // its keys are loaded.
                peer.setPhone(phone);
                phone.setMacAddress(peer.getMac());
                String expansions = rs.getString("expansions");
                // A null expansions column is passed on as null rather than an empty array; "a,b"
                // becomes two entries.
                phone.addExpansionModules(expansions == null ? null : expansions.split(","));
                phone.reloadKeys();
                // A repeated name replaces the earlier peer.
                this.peers.put(peer.getName(), peer);
            }
        }
    }

    /** The queue_members rows (name, queue_name), null on error. */
    public ResultSet getQueueMembers() {
        try {
            return this.db.createStatement().executeQuery("SELECT name, queue_name FROM queue_members");
        } catch (SQLException e) {
            LOGGER.out(3, "Could not read queue members: " + e, this);
            return null;
        }
    }

    /** Takes peer out of queue. */
    public void removeQueueMember(String peer, String queue) {
        AstQueue q = this.getQueue(queue);
        // An unknown queue name is ignored.
        if (q != null) {
            q.removeMember(peer);
        }
    }

    /** The queue of that name, or null. */
    public AstQueue getQueue(String name) {
        return this.queues.get(name);
    }

    public Collection<AstQueue> getQueues() {
        return this.queues.values();
    }

    public Hashtable<String, AstPeer> getPeers() {
        return this.peers;
    }

    public AstPeer getPeer(String name) {
        return this.peers.get(name);
    }

    public Set<String> getUsergroup(String name) {
        // Unknown group names give an empty set, so group-pickup keys for them show nothing.
        return this.usergroups.getOrDefault(name, Collections.<String>emptySet());
    }

    /** Puts a message for ip:port on the write queue; null (nothing changed) is not sent. */
    public void queueMessage(String ip, int port, String message) {
        // A message of null is not queued.
        if (message != null) {
            this.writeQueue.add(new Outgoing(ip, port, message));
        }
    }

    public int getWriteQueueSize() {
        return this.writeQueue.size();
    }

    /** Starts the thread that sends the write queue through udp. */
    public void startWriter(UDPSocketServer udp) {
        Thread writer = new Thread(() -> {
            while (true) {
                try {
                    // take blocks while the queue is empty; a failed send is logged and that
                    // message dropped, not retried.
                    Outgoing out = this.writeQueue.take();
                    if (!udp.sendUDP(out.ip(), out.port(), out.message())) {
                        LOGGER.out(3, "Could not send to " + out.ip() + ":" + out.port(), this);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "WriteQueue");
        // Daemon, so the endless loop does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
    }
}
