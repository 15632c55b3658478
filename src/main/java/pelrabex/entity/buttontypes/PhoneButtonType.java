/*
 * The button kinds; AstPeer.createButton builds only PICKUP and GROUPPICKUP.
 */
package pelrabex.entity.buttontypes;

public enum PhoneButtonType {
    PICKUP, GROUPPICKUP, QUEUE, QCALL_WAITING, CALLLIST, NULL
}
