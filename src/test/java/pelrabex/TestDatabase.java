/*
 * Loads the test.properties resource, opens a JDBC connection from its db.url, db.user and
 * db.password, and deletes every row from the six tables the tests use. Tests then add rows with
 * row and peer. read builds an AstServerConnection from those rows by reading queues, then
 * usergroups, then peers for the host named by ami.host.
 */
package pelrabex;

import pelrabex.entity.AstServerConnection;
import pelrabex.entity.AsteriskHost;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

/** The test database of test.properties, emptied for each test. */
public class TestDatabase {
    public final Properties settings = new Properties();
    public final Connection db;

    public TestDatabase() throws Exception {
        try (InputStream in = TestDatabase.class.getResourceAsStream("/test.properties")) {
            this.settings.load(in);
        }
        this.db = DriverManager.getConnection(this.settings.getProperty("db.url"), this.settings.getProperty("db.user"),
                this.settings.getProperty("db.password"));
        for (String table : new String[]{"peers", "queues", "queue_members", "softkeys", "usergroups", "licenses"}) {
            this.sql("DELETE FROM " + table);
        }
    }

    public void sql(String sql, Object... values) throws Exception {
        try (PreparedStatement st = this.db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    public void row(String table, Object... values) throws Exception {
        // Builds one placeholder per value, so three values give "VALUES (?,?,?)"; an empty values
        // array makes repeat(-1) throw, so each row needs at least one value.
        this.sql("INSERT INTO " + table + " VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
    }

    /** A peer row with a Gigaset phone at 127.0.0.1:port. */
    public void peer(String name, String type, int port, int profile, String expansions) throws Exception {
        this.row("peers", name, "user" + name, "127.0.0.1", port, "mac" + name, type, profile, expansions);
    }

    /** Reads queues, usergroups and peers as the start does, for one host. */
    public AstServerConnection read() throws Exception {
        AstServerConnection conn = new AstServerConnection(this.db, this.settings);
        conn.readQueues();
        conn.readUsergroups();
        conn.readPeers(new AsteriskHost(this.settings.getProperty("ami.host"), conn));
        return conn;
    }
}
