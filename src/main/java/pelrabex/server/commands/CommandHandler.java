/*
 * Splits a command line on single spaces and dispatches on the first word, the type, to a
 * registered SystemCommands set, which then picks a method by name. Each set registers itself from
 * its own constructor, so the constructor order here fixes the order of the help output, because
 * the map keeps insertion order.
 */
package pelrabex.server.commands;

import pelrabex.server.SocketConnection;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands each command line to the command set registered for its type. */
public class CommandHandler {
    private final SocketConnection connection;
    private final Map<String, SystemCommands> commandSets = new LinkedHashMap<String, SystemCommands>();

    public CommandHandler(SocketConnection connection) {
        this.connection = connection;
        new SystemShowCommands(this);
        new SystemSetCommands(this);
        new SystemCleanupCommands(this);
    }

    void register(String type, SystemCommands commands) {
        this.commandSets.put(type, commands);
    }

    public SocketConnection getSocketConnection() {
        return this.connection;
    }

    /** Runs one command line: 0 when it worked, else its error code (1: not a command). */
    public int handle(String line) {
        String[] words = line.split(" ");
        // help is matched against the whole line, so "help me" goes on to the type lookup like any
        // other command.
        if (line.equals("help")) {
            for (SystemCommands commands : this.commandSets.values()) {
                for (Object help : commands.help()) {
                    this.connection.writeToOutput((String) help);
                }
            }
            return 0;
        }
        SystemCommands commands = this.commandSets.get(words[0]);
        // The second word must be System, in any case; for example "show Phones Stats" returns 1
        // here before any method is looked up.
        if (commands == null || words.length < 2 || !words[1].equalsIgnoreCase("System")) {
            return 1;
        }
        return commands.run(line);
    }
}
