package pelrabex.entity.phone;

/** An expansion module of a type that has no class of its own. */
public class PhoneExpansionUnknown extends PhoneExpansion {

    /**
     * Keeps the given type and position and adds no behaviour of its own.
     */
    public PhoneExpansionUnknown(String type, int position) {
        super(type, position);
    }
}
