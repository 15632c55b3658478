/*
 * Wraps one asterisk-java manager connection. The constructor creates it and registers the event
 * listener, and login opens it. The other methods query its state or send actions on it, turning
 * failures into false or null results that are logged rather than thrown.
 */
package pelrabex.entity;

import pelrabex.util.LOGGER;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.ResponseEvents;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.action.StatusAction;
import org.asteriskjava.manager.event.ResponseEvent;
import org.asteriskjava.manager.event.StatusEvent;
import org.asteriskjava.manager.response.ManagerResponse;

import java.util.HashSet;
import java.util.Set;

/** The connection to Asterisk's manager interface. */
public class AstManagerConnection {
    private final ManagerConnection connection;

    public AstManagerConnection(String host, int port, String user, String secret, ManagerEventListener listener) {
        // Creating the connection does not contact the server; that happens in login.
        this.connection = new ManagerConnectionFactory(host, port, user, secret).createManagerConnection();
        this.connection.addEventListener(listener);
    }

    /** Logs in; a failure is logged and gives false. */
    public boolean login() {
        try {
            this.connection.login();
            LOGGER.out(1, "Logged in to the manager at " + this.connection.getHostname(), this);
            return true;
        } catch (Exception e) {
            LOGGER.out(3, "Manager login failed: " + e, this);
            return false;
        }
    }

    public boolean isConnected() {
        // Only the CONNECTED state counts; any other state, such as a failed or dropped
        // connection, gives false.
        return this.connection.getState() == ManagerConnectionState.CONNECTED;
    }

    /** Sends the action; true only on a Success response. */
    public boolean sendAction(ManagerAction action, long seconds) {
        try {
            // The timeout is given in seconds and converted to milliseconds, so 5 becomes 5000. A
            // missing response or any response other than Success gives false.
            ManagerResponse response = this.connection.sendAction(action, seconds * 1000);
            return response != null && "Success".equals(response.getResponse());
        } catch (Exception e) {
            LOGGER.out(3, "Could not send " + action.getAction() + ": " + e, this);
            return false;
        }
    }

    /** The names of the active channels, null when Asterisk could not be asked. */
    public Set<String> getActiveChannels() {
        try {
            // StatusAction makes Asterisk report each channel as a StatusEvent; the call waits up
            // to 10 seconds for the whole answer.
            ResponseEvents answer = this.connection.sendEventGeneratingAction(new StatusAction(), 10000);
            Set<String> names = new HashSet<String>();
            for (ResponseEvent event : answer.getEvents()) {
                if (event instanceof StatusEvent) {
                    names.add(((StatusEvent) event).getChannel());
                }
            }
            // An empty set means no channel is active; null is reserved for failure so callers can
            // tell the two apart.
            return names;
        } catch (Exception e) {
            LOGGER.out(3, "Could not read the active channels: " + e, this);
            return null;
        }
    }
}
