package pelrabex.entity.cleanup;

import pelrabex.entity.AstPeer;
import pelrabex.entity.AstQueue;
import pelrabex.entity.AstServerConnection;
import pelrabex.entity.AsteriskHost;
import pelrabex.util.LOGGER;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;

public class QueueUserUpdater extends Thread {

    private AstServerConnection connection;
    private AsteriskHost host;
    Hashtable peers;

    public QueueUserUpdater(AstServerConnection connection, AsteriskHost host, Hashtable peers){
        this.connection = connection;
        this.host = host;
        this.peers = peers;
    }

    /**
     * Syncs queue membership of this host's peers with the rows from connection.getQueueMembers().
     * With no result set it does nothing, and an SQLException is logged and ends the sync,
     * possibly part way through. The result set and its statement are closed at the end.
     */
    public void run(){
        ResultSet rs = this.connection.getQueueMembers();
        Hashtable peers_inqueues = new Hashtable();
        HashSet queuemember_in_queues;

        if( rs == null )
            return;

        /*
        * Build a List (HashSet) of Queues for each member of the Queues
        */
        try{
            while( rs.next() ){
                String peer_name = rs.getString("name");
                String queue_name = rs.getString("queue_name");
                LOGGER.out(5, "Found QueueMember: "+peer_name+" in Queue :"+queue_name , this);
                // Groups rows by peer name, so duplicate rows for the same peer and queue collapse
                // into one set entry.
                queuemember_in_queues = (HashSet) peers_inqueues.get(peer_name);
                if( queuemember_in_queues == null ){
                    queuemember_in_queues = new HashSet();
                    peers_inqueues.put(peer_name, queuemember_in_queues);
                }
                if( !queuemember_in_queues.contains(queue_name) ){
                    queuemember_in_queues.add(queue_name);
                }
            }

            /*
            * Clean up all member entries where the user has left the queue
            * and add the queues the user has joined
            */
            AstPeer peers[] = new AstPeer[this.peers.size()];
            this.peers.values().toArray(peers);
            String peer_name;

            // Only peers whose getHost() is this very host object are touched; peers of other hosts
            // are left as they are.
            for( int i=0; i<peers.length; i++ ){
                if( peers[i] == null )
                    continue;
                peer_name = peers[i].getName();
                if( host == peers[i].getHost() ){
                    queuemember_in_queues = (HashSet) peers_inqueues.get(peer_name);
                    // A peer with no rows at all has leaveAllQueues() called on it.
                    if( queuemember_in_queues == null ){
                        peers[i].leaveAllQueues();
                    }else{
                        AstQueue astQueue[] = peers[i].getQueues();
                        for( int j=0; j<astQueue.length; j++ ){
                            String astQueue_name = astQueue[j].getName();
                            // Queues found in both places are removed from the set, so that
                            // afterwards the set holds only queues the peer newly joined.
                            if( queuemember_in_queues.contains(astQueue_name) ){
                                queuemember_in_queues.remove(astQueue_name);
                            }else{
                                this.connection.removeQueueMember( peers[i].getName(), astQueue[j].getName() );
                                LOGGER.out( 5, "User: "+peer_name+" is no member of queue :"+astQueue[j].getName()+" any more", this);
                            }
                        }
                        if( !queuemember_in_queues.isEmpty() ){
                            for( Object qName : queuemember_in_queues ){
                                // A queue name that getQueue() cannot resolve is skipped silently.
                                AstQueue queue = this.connection.getQueue( (String) qName );
                                if( queue != null ){
                                    queue.addMember( peers[i] );
                                    LOGGER.out( 5, "User: "+peer_name+" is member of queue :"+qName+" now", this);
                                }
                            }
                        }
                    }
                }
            }

        }catch( SQLException e ){
            LOGGER.out( 3, "Queue member sync failed: "+e, this);
        }finally{
            try{
                rs.getStatement().close();
            }catch( SQLException e ){
                LOGGER.out( 3, e.toString(), this);
            }
        }
    }

}
