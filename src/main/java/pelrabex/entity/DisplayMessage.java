package pelrabex.entity;

/** A text that a phone shows on its display. */
public interface DisplayMessage extends Comparable<DisplayMessage> {

    /** The text it puts on p's display, "" for none. */
    String getDisplayText(AstPeer p);

    String getName();

    /**
     * Orders messages by name, so getName must not return null.
     */
    default int compareTo(DisplayMessage other) {
        return this.getName().compareTo(other.getName());
    }
}
