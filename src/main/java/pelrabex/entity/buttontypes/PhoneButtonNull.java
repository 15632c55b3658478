/*
 * An empty key of type NULL; not a DisplayMessage, so it adds no display text.
 */
package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;

public class PhoneButtonNull extends PhoneButton {

    public PhoneButtonNull(String n, AstPeer parent, String v, String l, int i) {
        super(n, PhoneButtonType.NULL, parent, v, l, i);
    }
}
