/*
 * Prints a timestamped line to standard output only when the message level does not exceed the
 * shared static level. The tag is the source itself if it is a String, or else its simple class
 * name.
 */
package pelrabex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LOGGER {
    /** Lines up to this level are printed: 1 info, 3 error, 5 debug. */
    public static int level = 3;

    public static void out(int level, String text, Object source) {
        if (level > LOGGER.level) {
            return;
        }
        String from = source instanceof String ? (String) source : source.getClass().getSimpleName();
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + from + "] " + text);
    }
}
