/*
 * A pickup key that watches the peer named by its target.
 */
package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;
import pelrabex.entity.DisplayMessage;

/** Picks up the calls of one peer. */
public class PhoneButtonPickup extends PhoneButton implements DisplayMessage {

    public PhoneButtonPickup(String n, AstPeer parent, String v, String l, int i) {
        super(n, PhoneButtonType.PICKUP, parent, v, l, i);
    }

    public String getDisplayText(AstPeer p) {
        AstPeer watched = this.buttonOwner.getHost().getConnection().getPeer(this.getName());
        // "Pickup " plus the target while that peer's ringing bit is set; an unknown target shows
        // nothing.
        return watched != null && watched.isRinging() ? "Pickup " + this.getName() : "";
    }
}
