/*
 * A call-list key with no code of its own; it is not a DisplayMessage, so it adds no display text.
 */
package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;

public class PhoneButtonCallList extends PhoneButton {

    public PhoneButtonCallList(String n, AstPeer parent, String v, String l, int i) {
        super(n, PhoneButtonType.CALLLIST, parent, v, l, i);
    }
}
