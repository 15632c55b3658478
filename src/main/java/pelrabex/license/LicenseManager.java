package pelrabex.license;

import pelrabex.util.LOGGER;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the licences from the database. */
public class LicenseManager {
    private final Connection db;

    public LicenseManager(Connection db) {
        this.db = db;
    }

    /** A scrollable result of the licence rows that match where, null on error. */
    public ResultSet a(String where) {
        // where must be a complete SQL condition. The result is scrollable and read-only so it can
        // be read again, and its statement stays open for the caller.
        try {
            return this.db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                    .executeQuery("SELECT * FROM licenses WHERE " + where);
        } catch (SQLException e) {
            LOGGER.out(3, "Could not read licenses: " + e, this);
            return null;
        }
    }
}
