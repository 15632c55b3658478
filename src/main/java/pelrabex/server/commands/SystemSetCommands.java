package pelrabex.server.commands;

import pelrabex.util.LOGGER;

import java.util.Vector;

/**
 * Commands which are used to configure the system.
 * Commands:
 *  set System Usergroups update
 *  set System SoftkeyProfile <provile_id> update
 *  type: set
 *  cmds: System
 */
public class SystemSetCommands extends SystemCommands {

    public SystemSetCommands(CommandHandler ch) {
        super(ch, "set", SystemSetCommands.class);
        // The subcommand is read at index 2 of the space-split line, e.g. "Usergroups" in "set
        // System Usergroups update".
        this.CommandPosition = 2;
    }
    
    /**
     * Returns the Help entry for all the set System commands.
     * @return the Vector, ready for that command
     */
    @Override
    public Vector help() {
        Vector ret = new Vector();
        String tab = ch.getSocketConnection().getTabs();
        ret.add("set System Usergroups update" + 
                tab +
                "Force update of the usergroups.");
        ret.add("set System SoftkeyProfile <provile_id> update" +
                tab +
                "Force update of a softkey profile.");
        return ret;
    }
    
    /**
     * Forces an Usergroup update.
     * @param commands  the whole command line
     * @return  1: No such command, 4: syntax error, otherwise the result of the update
     */
    public Integer setUsergroups(String commands){
        //commands: set System Usergroups update
        String[] cs = commands.split(" ");
        // At least four tokens are needed. The action word sits at index 3, after "set", "System"
        // and "Usergroups".
        if (cs.length < 3+1){
            LOGGER.out(3, "Error 7: " + commands, this);
            return new Integer(4);//syntax error
        }
        
        // The match ignores case, so "UPDATE" is accepted as well.
        if (!cs[3].toLowerCase().equals("update")){
            LOGGER.out(3, "Error (not a command): " + commands, this);
            return new Integer(1);//not a command
        }
        return this.ch.getSocketConnection().getSocketListener().getPelrabex().updateUsergroups();
    }
    
    public Integer setSoftkeyprofile(String commands){
        //commands: set System SoftkeyProile 5 update
        String[] cs = commands.split(" ");
        // Five tokens are needed. The profile id is at index 3 and the action word at index 4.
        if (cs.length < 3+2){
            LOGGER.out(3, "Error 7: " + commands, this);
            return new Integer(4);//syntax error
        }
        String id = cs[3];
        
        // The action word is checked before the id. A bad word gives 1 even when the id is invalid
        // too.
        if (!cs[4].toLowerCase().equals("update")){
            LOGGER.out(3, "Error (not a command): " + commands, this);
            return new Integer(1);//not a command
        }
        int uid = 0;
        try{
            // Input that is not a number gives syntax error 4, the same code as too few tokens.
            uid = Integer.parseInt(id);
        }catch (NumberFormatException nfe){
            return (new Integer(4));//no integer
        }
        // Zero and negative ids are rejected. Only ids of 1 or more reach the update.
        if (uid <= 0){
            return (new Integer(4));//no positive id
        }else{
            return this.ch.getSocketConnection().getSocketListener().getPelrabex().updateSoftkeyProfile(uid);
        }
    }
}
