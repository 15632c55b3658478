package pelrabex.license.type;

import pelrabex.license.LicenseManager;
import pelrabex.util.LOGGER;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides access to the Callcenter-licenses in the database.
 * 
 */
public class CallcenterLicense extends License {

    /**
     * New Callcenter Licese.
     *
     * @param minVersion the minimal version of this license
     * @param maxVersion the maximal version of this license
     * @param expire unix-timestamp of this license
     * @param data data as string
     * @param license hash of this licese
     * @param hw hardware info
     * @param serialnumber serialnumber of this license
     * @param key key of this licence as bytearray
     *
     */
    private CallcenterLicense(int minVersion, int maxVersion, int expire, String data, String license, String hw, String serialnumber, byte[] key) {
        super("callcenter", minVersion, maxVersion, expire, data, license, hw, serialnumber, key);
    }

    /**
     * Returns a instance of a Callcenter-Licese if there is a valid one in the database | otherwise it
     * returns null
     * @param lm
     * @return a valid Callcenter-License
     * @throws NoLicenseManagerException  
     */
    public static License getLicense(LicenseManager lm) throws pelrabex.license.NoLicenseManagerException {
        if (lm == null) {
            throw new pelrabex.license.NoLicenseManagerException("A valide instance of LicenseManager must be provided with this function.");
        }
        // Only the type is filtered here, so no version or expiry check is applied. Any row of
        // type callcenter is accepted.
        ResultSet res = lm.a("`type` = \"callcenter\"");

        if (res == null) {
            LOGGER.out(3, "No valid license of type CALLCENTER found", "CallcenterLicense");
            return null;
        }
        try {
            // first() moves to the first row, so with several matches only the first is used. It
            // needs a scrollable result set.
            if (!res.first()) {
                LOGGER.out(3, "No valid license of type CALLCENTER found", "CallcenterLicense");
                return null;
            } else {
                String data = res.getString("data");
                String lic = res.getString("license");
                Blob key = res.getBlob("key");
                // Blob positions start at 1, so this copies the whole key. The int cast limits
                // keys to Integer.MAX_VALUE bytes.
                byte[] tmp = key.getBytes(1, (int) key.length());

                int minVer = res.getInt("min_version");
                int maxVer = res.getInt("max_version");
                String serial = res.getString("serialnumber");
                String hw = res.getString("hw");
                int expire = res.getInt("expire");


                return new CallcenterLicense(minVer, maxVer, expire, data, lic, hw, serial, tmp);
            }
        } catch (SQLException ex) {
            LOGGER.out(3, "Sql-Error while searching for License: "+ex.toString(), "CallcenterLicense");
        } finally {
            // This runs on every path after the null check, including the normal return, so the
            // result set is always closed.
            try {
                res.close();
            } catch (SQLException ex) {
                Logger.getLogger(CallcenterLicense.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Reached only after an SQLException was caught, so the caller gets null just as for a
        // missing license.
        LOGGER.out(3, "No valid license of type CALLCENTER found", "CallcenterLicense");
        return null;
    }
    
}
