/*
 * Tracks the names of one queue's member peers and its number of waiting callers; as a
 * DisplayMessage it gives the text that names the queue and its waiting callers.
 */
package pelrabex.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AstQueue implements DisplayMessage {
    private final String name;
    /**
     * Members are kept as peer names, so a peer matches by name, and adding the same peer twice
     * keeps one entry.
     */
    private final Set<String> members = ConcurrentHashMap.newKeySet();
    private volatile int callersWaiting = 0;

    public AstQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void addMember(AstPeer p) {
        this.members.add(p.getName());
    }

    public void removeMember(String peerName) {
        this.members.remove(peerName);
    }

    public boolean hasMember(String peerName) {
        return this.members.contains(peerName);
    }

    /** Callers waiting in this queue. */
    public int getCallersWaiting() {
        return this.callersWaiting;
    }

    public void setCallersWaiting(int count) {
        this.callersWaiting = count;
    }

    public String getDisplayText(AstPeer p) {
        // Example: queue sales with 3 callers gives "WS sales: 3"; with 0 the text is empty.
        return this.getCallersWaiting() > 0 ? "WS " + this.name + ": " + this.getCallersWaiting() : "";
    }
}
