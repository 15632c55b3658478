package pelrabex.server.commands;

import pelrabex.util.LOGGER;

import java.lang.reflect.Method;
import java.util.Vector;

/** A set of commands of one type: the word at CommandPosition names the method to run. */
public abstract class SystemCommands {
    protected CommandHandler ch;
    protected int CommandPosition;
    private final String type;
    private final Class commandClass;

    public SystemCommands(CommandHandler ch, String type, Class commandClass) {
        this.ch = ch;
        this.type = type;
        this.commandClass = commandClass;
        ch.register(type, this);
    }

    public abstract Vector help();

    /** Runs the method named type + the command word, case ignored: 1 when there is none, 4 for too few words. */
    public int run(String line) {
        String[] words = line.split(" ");
        // CommandPosition is 0 unless a subclass sets it. A line with too few words gives 4.
        if (words.length <= this.CommandPosition) {
            return 4;
        }
        // For example, type "set" and the word "Usergroups" give "setUsergroups", which also
        // matches "setusergroups".
        String name = this.type + words[this.CommandPosition];
        for (Method method : this.commandClass.getMethods()) {
            // The first public method with this name and one parameter is taken. It must accept
            // the whole line as a String and return an Integer; a null return throws on unboxing.
            if (method.getName().equalsIgnoreCase(name) && method.getParameterCount() == 1) {
                try {
                    return (Integer) method.invoke(this, line);
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the command arrives wrapped, so its cause is
                    // logged. The answer is then 1.
                    LOGGER.out(3, "Command failed: " + line + ": " + e.getCause(), this);
                    return 1;
                }
            }
        }
        return 1;
    }
}
