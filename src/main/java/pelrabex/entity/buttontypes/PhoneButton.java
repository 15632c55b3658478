package pelrabex.entity.buttontypes;

import pelrabex.entity.AstPeer;
import pelrabex.entity.AstQueue;

/** A key of a phone; it joins its owner's buttons when made. */
public abstract class PhoneButton {
    protected final String name;
    protected final PhoneButtonType type;
    protected final AstPeer buttonOwner;
    protected String buttonValue;
    protected final String label;
    protected final int keyNumber;
    protected int state = 0;

    /**
     * The button adds itself to parent's buttons here, before any subclass constructor body runs;
     * parent must not be null.
     */
    public PhoneButton(String n, PhoneButtonType t, AstPeer parent, String v, String l, int i) {
        this.name = n;
        this.type = t;
        this.buttonOwner = parent;
        this.buttonValue = v;
        this.label = l;
        this.keyNumber = i;
        parent.addButton(this);
    }

    /** The target: a peer, a usergroup or a queue name. */
    public String getName() {
        return this.name;
    }

    /** The label, or null when none is set. */
    public String getLabel() {
        return this.label;
    }

    /** The queue named like the target. */
    public AstQueue getQueue() {
        // Null when no queue has this name.
        return this.buttonOwner.getHost().getConnection().getQueue(this.name);
    }
}
