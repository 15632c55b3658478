/*
 * Holds the fields of one licence record: type, a minimum and maximum version, expiry, data,
 * licence text, hardware string, serial number and key bytes. All fields are final, and the
 * constructor is protected, so only subclasses or classes in this package can create one.
 */
package pelrabex.license.type;

/** One licence row of the database. */
public class License {
    protected final String type;
    protected final int minVersion;
    protected final int maxVersion;
    protected final int expire;
    protected final String data;
    protected final String license;
    protected final String hw;
    protected final String serialnumber;
    protected final byte[] key;

    protected License(String type, int minVersion, int maxVersion, int expire, String data, String license, String hw,
            String serialnumber, byte[] key) {
        this.type = type;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.expire = expire;
        this.data = data;
        this.license = license;
        this.hw = hw;
        this.serialnumber = serialnumber;
        this.key = key;
    }
}
