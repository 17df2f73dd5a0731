/*
 * Sends messages to one shared java.util.logging logger named "DUMP_LOGGER" at info, warning or
 * severe level; a throwable is logged at severe level as its printed stack trace text.
 */
package cbai.dump.tool.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class DumpLog {

    private final static Logger JAVA_LOGGER = Logger.getLogger("DUMP_LOGGER");

    public static void infoLog(String msg) {
        JAVA_LOGGER.info(msg);
    }

    public static void warningLog(String msg) {
        JAVA_LOGGER.warning(msg);
    }

    public static void severeLog(String msg) {
        JAVA_LOGGER.severe(msg);
    }

    public static void severeLog(Throwable throwable){
        JAVA_LOGGER.severe(getStackTrace(throwable));
    }

    /**
     * Prints the trace, including any causes, into an in-memory writer so the whole trace becomes
     * a single log message.
     */
    private static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
