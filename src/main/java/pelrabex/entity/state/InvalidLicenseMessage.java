package pelrabex.entity.state;

import pelrabex.entity.AstPeer;
import pelrabex.entity.DisplayMessage;

/** Shown on every display while there is no valid core licence. */
public class InvalidLicenseMessage implements DisplayMessage {

    /**
     * The same text for every peer; p is not used.
     */
    public String getDisplayText(AstPeer p) {
        return "No valid license";
    }

    /**
     * compareTo orders this message among the others by this name.
     */
    public String getName() {
        return "license";
    }
}
