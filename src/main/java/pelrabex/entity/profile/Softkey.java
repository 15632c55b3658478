/*
 * A read-only row of the softkeys table for one profile: key name, type, target and label, as read
 * by AstPeer.readSoftkeys.
 */
package pelrabex.entity.profile;

public class Softkey {
    private final String name;
    /**
     * Kept as the raw column text; nothing here turns it into a PhoneButtonType.
     */
    private final String type;
    private final String target;
    private final String label;

    public Softkey(String name, String type, String target, String label) {
        this.name = name;
        this.type = type;
        this.target = target;
        this.label = label;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getTarget() {
        return this.target;
    }

    public String getLabel() {
        return this.label;
    }
}
