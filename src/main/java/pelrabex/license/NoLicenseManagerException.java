/*
 * A checked exception that carries only a message and adds nothing else.
 */
package pelrabex.license;

public class NoLicenseManagerException extends Exception {

    public NoLicenseManagerException(String message) {
        super(message);
    }
}
