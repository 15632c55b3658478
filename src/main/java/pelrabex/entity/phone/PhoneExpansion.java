package pelrabex.entity.phone;

/** An expansion module attached to a phone. */
public abstract class PhoneExpansion {
    protected final String type;
    protected final int position;

    /**
     * Protected, so modules are made only through subclasses such as PhoneExpansionUnknown.
     */
    protected PhoneExpansion(String type, int position) {
        this.type = type;
        this.position = position;
    }
}
