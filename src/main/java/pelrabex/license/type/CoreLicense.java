package pelrabex.license.type;

import pelrabex.license.LicenseManager;
import pelrabex.util.LOGGER;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides access to the Core-licenses in the database.
 * 
 */
public class CoreLicense extends License {

    /**
     * Compared as a number in the SQL filter: a row needs min_version <= 1.
     */
    private static final String VERSION = "1";
    
    /**
     * Unix timestamp in seconds. A row whose max_version is below VERSION still passes if its
     * expire is at or after this value.
     */
    private static final int EXPIRE_TIME = 1420070400;
    
    
    /**
     * New Core Licese.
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
    private CoreLicense(int minVersion, int maxVersion, int expire, String data, String license, String hw, String serialnumber, byte[] key) {
        super("core", minVersion, maxVersion, expire, data, license, hw, serialnumber, key);
    }

    /**
     * Returns a instance of a Core-Licese if there is a valid one in the database | otherwise it
     * returns null.
     * NOTE::If a valid license of type CORE is in the database, this one is returned. If te resulset
     * conatins more than one license of type CORE the first one is returnd.
     * @param lm
     * @return a valid Core-License
     * @throws NoLicenseManagerException  
     */
    public static License getLicense(LicenseManager lm) throws pelrabex.license.NoLicenseManagerException {
        if (lm == null) {
            throw new pelrabex.license.NoLicenseManagerException("A valide instance of LicenseManager must be provided with this function.");
        }
        // The OR is in parentheses so that type and min_version are required in both cases.
        // Without them a row of any type with a late enough expire would match. With the values
        // above the filter reads "min_version <= 1 AND (max_version >= 1 OR expire >=
        // 1420070400)".
        String where = String.format(
                "`type` = \"core\" AND `min_version` <= %s AND (`max_version` >= %s OR `expire` >= %s )", 
                CoreLicense.VERSION, CoreLicense.VERSION, CoreLicense.EXPIRE_TIME);
        ResultSet res = lm.a(where);
        if (res == null) {
            LOGGER.out(3, "No valid license of type CORE found", "CoreLicense");
            return null;
        }
        try {
            // Only the first matching row is turned into a license. Any others are ignored.
            if (!res.first()) {
                LOGGER.out(3, "No valid license of type CORE found", "CoreLicense");
                return null;
            } else {
                String data = res.getString("data");
                String lic = res.getString("license");

                String serial = res.getString("serialnumber");
                String hw = res.getString("hw");

                Blob key = res.getBlob("key");
                // JDBC Blob offsets are 1-based, so this reads the full key. The length is cast to
                // int.
                byte[] tmp = key.getBytes(1, (int) key.length());

                int minVer = res.getInt("min_version");
                int maxVer = res.getInt("max_version");
                int expire = res.getInt("expire");

                CoreLicense ret = new CoreLicense(minVer, maxVer, expire, data, lic, hw, serial, tmp);
                return ret;
            }
        } catch (SQLException ex) {
            LOGGER.out(3, "Sql-Error while searching for License: "+ex.toString(), "CoreLicense");
        } finally {
            // Closes the result set on every path past the null check, including the successful
            // return.
            try {
                res.close();
            } catch (SQLException ex) {
                LOGGER.out(3, ex.toString(), "CoreLicense");
            }
        }
        // Only reached when an SQLException was caught above.
        LOGGER.out(3, "No valid license of type CORE found", "CoreLicense");
        return null;
    }
}
