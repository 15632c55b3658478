/*
 * Ties one Asterisk server's address to the shared database-side connection and to its manager
 * connection, and holds the names of its active channels.
 */
package pelrabex.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One Asterisk server: its manager connection, the database side and its active channels. */
public class AsteriskHost {
    private final String address;
    private final AstServerConnection connection;
    /**
     * null until setManager is called once the manager connection is created.
     */
    private AstManagerConnection manager;
    /**
     * Concurrent set because the manager event thread adds and removes names while the channel
     * cleaner trims it.
     */
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public AsteriskHost(String address, AstServerConnection connection) {
        this.address = address;
        this.connection = connection;
    }

    public AstManagerConnection getManager() {
        return this.manager;
    }

    public void setManager(AstManagerConnection manager) {
        this.manager = manager;
    }

    public AstServerConnection getConnection() {
        return this.connection;
    }

    public String getAddress() {
        return this.address;
    }

    public Set<String> getChannels() {
        return this.channels;
    }
}
