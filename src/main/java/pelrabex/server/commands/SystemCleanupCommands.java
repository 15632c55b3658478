package pelrabex.server.commands;

import java.util.Vector;

/**
 * Commands to cleanup (force) manualy.
 * Commands:
 *  cleanup System
 *  tpyes req: cleanup
 *  cmds: System
 */
public class SystemCleanupCommands extends SystemCommands {

    /**
     * Constructor 
     * @param ch The comandhandler
     */
    public SystemCleanupCommands(CommandHandler ch) {
        // The command type is "cleanup", and this handler is registered for it.
        super(ch, "cleanup", SystemCleanupCommands.class);
        // The command word is at index 1 here ("cleanup System"), while set and show use index 2.
        this.CommandPosition = 1;
    }

    /**
     * Returns the Help entry for all the cleanup System commands.
     * @return the Vector, ready for that command
     */
    @Override
    public Vector help() {
        Vector ret = new Vector();
        String tab = ch.getSocketConnection().getTabs();
        ret.add(
                 "cleanup System" +
                 tab +
                 "This command requests a list of all active channels and \n\t" +
                 "removes all channels that are not active afterwards.");
        return ret;
    }

    /**
     * Starts a manual system wide cleanup.
     * @param commands
     * @return 	0: Ok, 9: the cleanup could not be started
     */
    public Integer cleanupSystem(String commands){
        // Returns code 9 when the cleanup could not be started. Otherwise the cleanup is only
        // started, and its result is not awaited.
        if (!this.ch.getSocketConnection().getSocketListener().getPelrabex().cleanup()){
            return new Integer(9);
        }
        return new Integer(0);
    }
}
