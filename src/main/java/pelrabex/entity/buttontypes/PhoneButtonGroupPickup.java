/*
 * A group-pickup key whose display text names its usergroup while any member of that group is
 * ringing.
 */
package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;
import pelrabex.entity.AstServerConnection;
import pelrabex.entity.DisplayMessage;

/** Picks up the calls of the members of one usergroup. */
public class PhoneButtonGroupPickup extends PhoneButton implements DisplayMessage {

    public PhoneButtonGroupPickup(String n, AstPeer parent, String v, String l, int i) {
        super(n, PhoneButtonType.GROUPPICKUP, parent, v, l, i);
    }

    public String getDisplayText(AstPeer p) {
        AstServerConnection conn = this.buttonOwner.getHost().getConnection();
        // Members are peer names; an unknown group gives an empty set and unknown members are
        // skipped, so both yield no text. The first ringing member ends the search.
        for (String member : conn.getUsergroup(this.getName())) {
            AstPeer peer = conn.getPeer(member);
            if (peer != null && peer.isRinging()) {
                return "Group pickup " + this.getName();
            }
        }
        return "";
    }
}
