/*
 * Holds one peer's database row, its live extension state and its buttons. Manager events set the
 * state, and buttons add themselves through addButton when constructed, so readSoftkeys and
 * createButton together rebuild the list. refresh updates the caller-waiting buttons and hands the
 * display text to the phone for sending. getKeyMessages and getStateMessages give DisplayMessage
 * arrays built from the buttons, the queues and the state messages.
 */
package pelrabex.entity;

import pelrabex.entity.buttontypes.PhoneButton;
import pelrabex.entity.buttontypes.PhoneButtonGroupPickup;
import pelrabex.entity.buttontypes.PhoneButtonPickup;
import pelrabex.entity.buttontypes.PhoneButtonQueueCallerWaiting;
import pelrabex.entity.buttontypes.PhoneButtonType;
import pelrabex.entity.phone.Phone;
import pelrabex.entity.profile.Softkey;
import pelrabex.util.LOGGER;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/** One SIP peer and its phone. */
public class AstPeer {
    /** The bit of the extension state that means ringing. */
    public static final int RINGING = 8;

    private final String name;
    private final String username;
    private final String ip;
    private final int port;
    private final String mac;
    private final int profileId;
    private final AsteriskHost host;
    private Phone phone;
    /**
     * Bitmask from extension status events; volatile because the event thread writes it while
     * display lookups on other threads read it.
     */
    private volatile int state = 0;
    /**
     * Filled by the PhoneButton constructor; readers iterate over toArray copies, so a rebuild
     * during a refresh does not break the loop.
     */
    private final Vector<PhoneButton> buttons = new Vector<PhoneButton>();
    /**
     * Only added to, never cleared; the invalid-licence message is added at start.
     */
    private final Vector<DisplayMessage> stateMessages = new Vector<DisplayMessage>();

    public AstPeer(String name, String username, String ip, int port, String mac, int profileId, AsteriskHost host) {
        this.name = name;
        this.username = username;
        this.ip = ip;
        this.port = port;
        this.mac = mac;
        this.profileId = profileId;
        this.host = host;
    }

    /** The name, which is the extension. */
    public String getName() {
        return this.name;
    }

    public String getUsername() {
        return this.username;
    }

    public String getMac() {
        return this.mac;
    }

    /** The phone's ip. */
    public String getIp() {
        return this.ip;
    }

    /** The phone's port. */
    public int getPort() {
        return this.port;
    }

    public AsteriskHost getHost() {
        return this.host;
    }

    /** The address of the peer's Asterisk host. */
    public String getHostAddress() {
        return this.host.getAddress();
    }

    /** The address that the display messages are sent from. */
    public String getViaHost() {
        return this.host.getConnection().setting("udp.host");
    }

    public String getViaPort() {
        return this.host.getConnection().setting("udp.port");
    }

    public int getProfileId() {
        return this.profileId;
    }

    public Phone getPhone() {
        return this.phone;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isRinging() {
        // Example: state 9 has bit 8 set and counts as ringing; state 1 does not.
        return (this.state & RINGING) != 0;
    }

    /** The queues this peer is a member of. */
    public AstQueue[] getQueues() {
        // Scans every queue of the shared connection by member name; a peer in no queue gets an
        // empty array.
        Vector<AstQueue> memberOf = new Vector<AstQueue>();
        for (AstQueue queue : this.host.getConnection().getQueues()) {
            if (queue.hasMember(this.name)) {
                memberOf.add(queue);
            }
        }
        return memberOf.toArray(new AstQueue[0]);
    }

    /** Leaves all queues. */
    public void leaveAllQueues() {
        // Only the in-memory member sets change.
        for (AstQueue queue : this.getQueues()) {
            queue.removeMember(this.name);
        }
    }

    /** The softkeys of this peer's profile; the current buttons are dropped, the phone rebuilds them. */
    public Hashtable<String, Softkey> readSoftkeys(Class phoneClass) {
        Hashtable<String, Softkey> keys = new Hashtable<String, Softkey>();
        // The buttons are cleared before the query, so they are gone even when it fails; on
        // SQLException the keys read so far, possibly none, are returned.
        this.buttons.clear();
        try (PreparedStatement st = this.host.getConnection().getDatabase().prepareStatement(
                "SELECT name, type, target, label FROM softkeys WHERE profile_id = ?")) {
            st.setInt(1, this.profileId);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                keys.put(rs.getString("name"), new Softkey(rs.getString("name"), rs.getString("type"),
                        rs.getString("target"), rs.getString("label")));
            }
        } catch (SQLException e) {
            LOGGER.out(3, "Could not read softkeys of " + this.name + ": " + e, this);
        }
        return keys;
    }

    public void createButton(String keyNumber, String target, PhoneButtonType type, String label) {
        // A non-numeric key number throws NumberFormatException before any button exists.
        int key = Integer.parseInt(keyNumber);
        // Only pickup and group-pickup types make a button here; other types are ignored. The new
        // object is not kept because its constructor adds it to this peer's buttons.
        if (type == PhoneButtonType.PICKUP) {
            new PhoneButtonPickup(target, this, "", label, key);
        } else if (type == PhoneButtonType.GROUPPICKUP) {
            new PhoneButtonGroupPickup(target, this, "", label, key);
        }
    }

    public void addButton(PhoneButton pb) {
        this.buttons.add(pb);
    }

    /** A button changed. */
    public void buttonChanged(PhoneButton pb) {
        this.phone.sendButtonSetToPhone(pb);
        this.refresh();
    }

    public void addStateMessage(DisplayMessage message) {
        this.stateMessages.add(message);
    }

    /** Its pickup and group-pickup buttons and its queues. */
    public DisplayMessage[] getKeyMessages() {
        Vector<DisplayMessage> messages = new Vector<DisplayMessage>();
        // Only buttons that are DisplayMessages count, here pickup and group-pickup keys. Queues
        // are listed even with no callers waiting, and their text is then empty.
        for (PhoneButton pb : this.buttons.toArray(new PhoneButton[0])) {
            if (pb instanceof DisplayMessage) {
                messages.add((DisplayMessage) pb);
            }
        }
        for (AstQueue queue : this.getQueues()) {
            messages.add(queue);
        }
        return messages.toArray(new DisplayMessage[0]);
    }

    /** Its state messages. */
    public DisplayMessage[] getStateMessages() {
        return this.stateMessages.toArray(new DisplayMessage[0]);
    }

    /** Refreshes the caller-waiting buttons, then sends the display text when it changed. */
    public synchronized void refresh() {
        // synchronized keeps refreshes of one peer from interleaving when the updater, event and
        // command threads call it together.
        for (PhoneButton pb : this.buttons.toArray(new PhoneButton[0])) {
            if (pb instanceof PhoneButtonQueueCallerWaiting) {
                ((PhoneButtonQueueCallerWaiting) pb).refresh();
            }
        }
        // One display line is built by the phone and sent with the host's connection.
        this.phone.sendMessage(new String[]{ this.phone.getSipMessageDisplay("") }, this.getHost().getConnection());
    }
}
