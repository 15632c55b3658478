package pelrabex.server.commands;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * Commands which are used to retrieve informarmation from the system.
 * Commands:
 *  show System Version
 *  show System ToUpdate
 *  show System CleanerSize
 *  show System LastCleanerRun
 *  show System Uptime
 *  show System SocketsSize
 *  show System Stats 
 *  show System WriteQueueSize
 *  type: show
 *  cmds: System
 */
public class SystemShowCommands extends SystemCommands {

    /**
     * Constructor 
     * @param ch The comandhandler
     */
    public SystemShowCommands(CommandHandler ch) {
        super(ch, "show", SystemShowCommands.class);
        // The subcommand name is taken from index 2, e.g. "Version" in "show System Version".
        this.CommandPosition = 2;
    }

    /**
     * Returns the Help entry for all the show System commands.
     * @return the Vector, ready for that command
     */
    @Override
    public Vector help() {
        Vector ret = new Vector();
        String tab = ch.getSocketConnection().getTabs();
        // LastCleanerRun and Uptime are handled below but have no help entry here.
        ret.add("show System Version" +
        tab +
        "Shows the version of this application.");
        ret.add("show System ToUpdate" +
        tab +
        "Shows the size of the queue of the peers that state needs an update.");
        ret.add("show System CleanerSize" +
        tab +
        "Shows the number of cleanup jobs that are currently running.");
        ret.add("show System SocketsSize" +
        tab +
        "Shows the number of socket connections to the socket server.");
        ret.add("show System Stats" +
        tab +
        "Shows the number of peers and active channels.");
        ret.add("show System WriteQueueSize" +
        tab +
        "Shows the Size of the Write Queue.");
        return ret;
    }
    
    /**
     * Shows the version of this application.
     * @param commands  the whole command line
     * @return 	0: Ok
     */
    public Integer showVersion(String commands){
        Vector v = this.ch.getSocketConnection().getSocketListener().getPelrabex().getVersion();
        // Every element is cast to String, so the vector must hold only strings. Each one is
        // written as its own output line.
        if (v != null){
            Iterator i = v.iterator();
            while(i.hasNext()){
                String s = (String) i.next();
                this.ch.getSocketConnection().writeToOutput(s);
            }
        }else{
            this.ch.getSocketConnection().writeToOutput("No version info avaliable");
        }
        return new Integer(0);
    }

    public Integer showToUpdate(String commands){
        int i = this.ch.getSocketConnection().getSocketListener().getPelrabex().getToUpdateSize();
        this.ch.getSocketConnection().writeToOutput("Number of queued Peers that need update: "+i);
        return new Integer(0);
    }

    public Integer showCleanerSize(String commands){
        int i = this.ch.getSocketConnection().getSocketListener().getPelrabex().getCleanerSize();
        this.ch.getSocketConnection().writeToOutput("Currently running cleaners: "+i);
        return new Integer(0);
    }

    public Integer showLastCleanerRun(String commands){
        Calendar c = this.ch.getSocketConnection().getSocketListener().getPelrabex().getLastCleanerRun();
        // A null Calendar means no cleaner has run yet.
        if (c != null){
            this.ch.getSocketConnection().writeToOutput("LastCleanerRun: "+c.getTime().toString());
        }else{
            this.ch.getSocketConnection().writeToOutput("LastCleanerRun: none");
        }
        return new Integer(0);
    }

    public Integer showUptime(String commands){
        String s = this.ch.getSocketConnection().getSocketListener().getPelrabex().getUptime();
        this.ch.getSocketConnection().writeToOutput("Pelrabex is up for:");
        this.ch.getSocketConnection().writeToOutput(s);
        return new Integer(0);
    }
    
    public Integer showSocketsSize(String commands){
        int sc = this.ch.getSocketConnection().getSocketListener().getConnectionsSize();
        this.ch.getSocketConnection().writeToOutput("Running SocketConnections: "+sc);
        return new Integer(0);
    }
    
    public Integer showStats(String commands){
        String sc = this.ch.getSocketConnection().getSocketListener().getPelrabex().getStats();
        // totalMemory is the heap currently reserved by the JVM; used memory is that less the free part.
        long avin = Runtime.getRuntime().totalMemory();
        long frin = Runtime.getRuntime().freeMemory();
        // maxMemory is the heap limit the JVM may grow to. This is what is printed as available
        // memory.
        long toin = Runtime.getRuntime().maxMemory();
        
        // The memory figures are in bytes and are appended to the peer and channel statistics.
        sc += "\n" +"Available memory: " + toin;
        sc += "\n" +"Used memory: " + (avin - frin);
        sc += "\n" +"Free memory: " + frin;
        
        this.ch.getSocketConnection().writeToOutput(sc);
        return new Integer(0);
    }
    
    public Integer showWritequeuesize(String commands){
        // A negative value means the size could not be read. A null result would throw on
        // intValue.
        Integer x = this.ch.getSocketConnection().getSocketListener().getPelrabex().getWriteQueueSize();
        String erg = "";
        if (x.intValue()>=0)
            erg += "\n" + "WriteQueue size is : " + x.intValue();
        else
            erg += "\n" + "Could not read writequeue size";
        
        // The output starts with a newline, so the message shows up below a blank line.
        this.ch.getSocketConnection().writeToOutput(erg);
        // Returns 0 even when the size could not be read.
        return new Integer(0);
    }
}
