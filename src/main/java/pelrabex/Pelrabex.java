/*
 * Runs the service. start() brings the parts up in a fixed order: database side, UDP sender,
 * peers, licences, manager login, command socket. It then starts two background jobs. Manager
 * events come in through onManagerEvent, which updates the shared channel set, peer states and
 * queue counts. A peer state change is handed to the PeerUpdater thread through toUpdate, while a
 * queue change refreshes all peers at once. A scheduled task calls cleanup, which starts
 * short-lived cleaner threads tracked in cleaners. The other public methods report status or
 * reload data, and the SocketListener is given this object to reach them.
 */
package pelrabex;

import pelrabex.entity.AstManagerConnection;
import pelrabex.entity.AstPeer;
import pelrabex.entity.AstQueue;
import pelrabex.entity.AstServerConnection;
import pelrabex.entity.AsteriskHost;
import pelrabex.entity.cleanup.QueueUserUpdater;
import pelrabex.entity.state.InvalidLicenseMessage;
import pelrabex.license.LicenseManager;
import pelrabex.license.type.CallcenterLicense;
import pelrabex.license.type.CoreLicense;
import pelrabex.license.type.License;
import pelrabex.server.SocketListener;
import pelrabex.server.UDPSocketServer;
import pelrabex.util.LOGGER;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.ExtensionStatusEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.NewChannelEvent;
import org.asteriskjava.manager.event.QueueCallerJoinEvent;
import org.asteriskjava.manager.event.QueueCallerLeaveEvent;
import org.asteriskjava.manager.event.QueueEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The main class: starts all parts and follows the manager events. */
public class Pelrabex implements ManagerEventListener {
    private final Properties settings;
    /**
     * Reference point for getUptime, taken when the object is built.
     */
    private final long started = System.currentTimeMillis();
    AstServerConnection connection;
    private AsteriskHost host;
    private License callcenterLicense;
    /**
     * Peers whose extension state changed; only whether it is empty matters, since the updater
     * refreshes every peer anyway.
     */
    private final LinkedBlockingQueue<AstPeer> toUpdate = new LinkedBlockingQueue<AstPeer>();
    /**
     * Cleaner threads started by cleanup; finished ones are pruned only when getCleanerSize is
     * called, so the set can hold dead threads until then.
     */
    private final Set<Thread> cleaners = ConcurrentHashMap.newKeySet();
    /**
     * Written on the scheduler thread and read by status calls from other threads, hence volatile.
     */
    private volatile Calendar lastCleanup = null;

    public Pelrabex(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // The first argument names the properties file; without one, pelrabex.properties in the
        // working directory is read, and a missing file ends main with the exception.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "pelrabex.properties")) {
            settings.load(in);
        }
        new Pelrabex(settings).start();
    }

    public void start() throws Exception {
        // Log level from log.level, 3 when unset; a non-numeric value throws and stops the start.
        LOGGER.level = Integer.parseInt(this.settings.getProperty("log.level", "3"));
        // The database connection is opened first because queues, usergroups, peers and licences
        // are all read through it.
        this.connection = new AstServerConnection(DriverManager.getConnection(this.settings.getProperty("db.url"),
                this.settings.getProperty("db.user"), this.settings.getProperty("db.password")), this.settings);
        UDPSocketServer udp = new UDPSocketServer(Integer.parseInt(this.settings.getProperty("udp.port")),
                this.settings.getProperty("udp.host"));
        udp.start();
        // Starts draining the connection's write queue through this UDP server; the shutdown hook
        // stops the server when the JVM exits.
        this.connection.startWriter(udp);
        Runtime.getRuntime().addShutdownHook(new Thread(udp::stopIt));

        // The host exists before the peers are read, since each peer keeps a reference to it, and
        // before the manager connection, whose events use it.
        this.host = new AsteriskHost(this.settings.getProperty("ami.host"), this.connection);
        // Queues and usergroups are loaded before the peers; each of these reads throws
        // SQLException, which aborts start.
        this.connection.readQueues();
        this.connection.readUsergroups();
        this.connection.readPeers(this.host);
        LOGGER.out(1, "Read " + this.connection.getPeers().size() + " peers", this);

        LicenseManager licenses = new LicenseManager(this.connection.getDatabase());
        // Without a core licence every peer gets the invalid-licence state message; start
        // continues either way.
        if (CoreLicense.getLicense(licenses) == null) {
            for (AstPeer peer : this.connection.getPeers().values()) {
                peer.addStateMessage(new InvalidLicenseMessage());
            }
        }
        // Kept for cleanup: while this is null the queue-user updater is never started.
        this.callcenterLicense = CallcenterLicense.getLicense(licenses);
        // First display update of every peer, done before the manager connection exists.
        this.refreshAll();

        // This object is registered as listener on creation, so events can reach onManagerEvent
        // once login succeeds; host and peers are already in place for them.
        AstManagerConnection manager = new AstManagerConnection(this.settings.getProperty("ami.host"),
                Integer.parseInt(this.settings.getProperty("ami.port")), this.settings.getProperty("ami.user"),
                this.settings.getProperty("ami.secret"), this);
        this.host.setManager(manager);
        // A failed login is only logged; start goes on, and cleanup returns false while the
        // manager is not connected.
        manager.login();

        new SocketListener(this, this.settings.getProperty("command.host"),
                Integer.parseInt(this.settings.getProperty("command.port"))).start();

        // Coalesces peer updates: take blocks until at least one peer is queued, clear drops the
        // others, and one refreshAll covers them all. A peer queued after the clear triggers one
        // more pass, so no change is missed. An interrupt ends the loop.
        Thread updater = new Thread(() -> {
            while (true) {
                try {
                    this.toUpdate.take();
                    // one refresh of every peer serves all peers queued until now
                    this.toUpdate.clear();
                    this.refreshAll();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "PeerUpdater");
        // Daemon, so this endless loop does not keep the JVM alive.
        updater.setDaemon(true);
        updater.start();

        // Seconds between cleanups, 300 by default; the first run also waits one full interval, so
        // by default the first cleanup comes 300 seconds after start.
        long interval = Long.parseLong(this.settings.getProperty("cleanup.interval", "300"));
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(this::cleanup, interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Called from start, the updater thread and onManagerEvent; each AstPeer.refresh is
     * synchronized on its peer.
     */
    private void refreshAll() {
        for (AstPeer peer : this.connection.getPeers().values()) {
            peer.refresh();
        }
    }

    /**
     * Event types other than the five handled here are ignored.
     */
    public void onManagerEvent(ManagerEvent event) {
        if (event instanceof NewChannelEvent) {
            // Channel names are added on creation and removed on hangup; removing a name never
            // added does nothing.
            this.host.getChannels().add(((NewChannelEvent) event).getChannel());
        } else if (event instanceof HangupEvent) {
            this.host.getChannels().remove(((HangupEvent) event).getChannel());
        } else if (event instanceof ExtensionStatusEvent) {
            ExtensionStatusEvent status = (ExtensionStatusEvent) event;
            // The extension is looked up as a peer name; unknown extensions and events without a
            // status are skipped.
            AstPeer peer = this.connection.getPeer(status.getExten());
            if (peer != null && status.getStatus() != null) {
                // The status is stored whole; isRinging tests only bit 8, so status 9 (8 plus 1)
                // counts as ringing while 1 does not. The refresh itself is left to the updater
                // thread.
                peer.setState(status.getStatus());
                this.toUpdate.add(peer);
            }
        } else if (event instanceof QueueCallerJoinEvent || event instanceof QueueCallerLeaveEvent) {
            // Both event types carry the queue's caller count, which replaces the stored number;
            // all peers are refreshed on this thread since the queue text appears on every
            // member's display.
            QueueEvent queueEvent = (QueueEvent) event;
            AstQueue queue = this.connection.getQueue(queueEvent.getQueue());
            if (queue != null && queueEvent.getCount() != null) {
                queue.setCallersWaiting(queueEvent.getCount());
                this.refreshAll();
            }
        }
    }

    /** Version lines, null when unknown. */
    public Vector getVersion() {
        // The implementation version comes from the jar manifest, so it is null when the classes
        // run without one.
        String version = Pelrabex.class.getPackage().getImplementationVersion();
        if (version == null) {
            return null;
        }
        Vector<String> lines = new Vector<String>();
        lines.add("Pelrabex " + version);
        return lines;
    }

    /** Peers waiting for an update. */
    public int getToUpdateSize() {
        return this.toUpdate.size();
    }

    /** Cleaner threads still running. */
    public int getCleanerSize() {
        // Dead threads are dropped first, so the result counts only cleaners still alive.
        this.cleaners.removeIf(cleaner -> !cleaner.isAlive());
        return this.cleaners.size();
    }

    public String getUptime() {
        // Seconds split into days and a clock: 90061 seconds gives "1 days 01:01:01".
        long s = (System.currentTimeMillis() - this.started) / 1000;
        return String.format("%d days %02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
    }

    /** Start of the last cleanup, null before. */
    public Calendar getLastCleanerRun() {
        return this.lastCleanup;
    }

    public String getStats() {
        return "Peers: " + this.connection.getPeers().size() + "\nActive channels: " + this.host.getChannels().size();
    }

    /** Re-reads the usergroups: 0, or 9 on an SQL error. */
    public int updateUsergroups() {
        // readUsergroups swaps in the new groups only after a complete read, so on the error path
        // the old groups stay.
        try {
            this.connection.readUsergroups();
            return 0;
        } catch (SQLException e) {
            LOGGER.out(3, "Could not read usergroups: " + e, this);
            return 9;
        }
    }

    /** Rebuilds the keys of the peers with that softkey profile. */
    public int updateSoftkeyProfile(int profile) {
        // Every peer with that profile id reloads its keys through its phone and then refreshes; 0
        // is returned even when no peer matches.
        for (AstPeer peer : this.connection.getPeers().values()) {
            if (peer.getProfileId() == profile) {
                peer.getPhone().reloadKeys();
                peer.refresh();
            }
        }
        return 0;
    }

    /** Size of the write queue, -1 when there is none. */
    public int getWriteQueueSize() {
        // connection stays null until start() sets it.
        return this.connection == null ? -1 : this.connection.getWriteQueueSize();
    }

    /** Starts a cleanup; false when the manager is not connected. */
    public boolean cleanup() {
        // The manager is null until start has created it, and login may have failed.
        AstManagerConnection manager = this.host.getManager();
        if (manager == null || !manager.isConnected()) {
            return false;
        }
        // The time is taken when the run starts, not when its threads finish.
        this.lastCleanup = Calendar.getInstance();
        // The status query can wait up to 10 seconds, so it runs on its own thread. Channels not
        // reported as active are dropped; a null answer leaves the set untouched, while an empty
        // answer clears it.
        Thread cleaner = new Thread(() -> {
            Set<String> active = manager.getActiveChannels();
            if (active != null) {
                this.host.getChannels().retainAll(active);
            }
        }, "ChannelCleaner");
        this.startCleaner(cleaner);
        // The queue-user updater runs only when a callcenter licence was found at start.
        if (this.callcenterLicense != null) {
            this.startCleaner(new QueueUserUpdater(this.connection, this.host, this.connection.getPeers()));
        }
        return true;
    }

    private void startCleaner(Thread cleaner) {
        // Registered before it starts, so getCleanerSize counts it at once.
        this.cleaners.add(cleaner);
        cleaner.start();
    }
}
