/*
 * Static logging helpers that write through a java.util.logging logger named DUMP_LOGGER to
 * ./log/dump.log. The file is replaced, not appended to, when the class first loads, and
 * severeLog(Throwable) writes the whole stack trace as one message.
 */
package jp.co.caldebex.adc.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

@Deprecated
public class LOGGER {
    /** ロガー名 */
    private static final String LOGGER_NAME = "DUMP_LOGGER";
    /** ログパターン */
    private static final String LOG_FILE_PATTERN = "./log/dump.log";
    /** ロガーインスタンス */
    private static final Logger JAVA_LOGGER = Logger.getLogger(LOGGER_NAME);

    static {
        // If the handler cannot be created, the error is printed and parent handlers stay enabled,
        // so messages go to the root logger's handlers instead.
        try {
            FileHandler fh = new FileHandler(LOG_FILE_PATTERN, false);
            fh.setFormatter(new SimpleFormatter());
            JAVA_LOGGER.addHandler(fh);
            JAVA_LOGGER.setUseParentHandlers(false);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void infoLog(String msg) {
        JAVA_LOGGER.info(msg);
    }

    public static void warningLog(String msg) {
        JAVA_LOGGER.warning(msg);
    }

    public static void severeLog(String msg) {
        JAVA_LOGGER.severe(msg);
    }

    public static void severeLog(Throwable t) {
        JAVA_LOGGER.severe(getStackTrace(t));
    }

    private static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

}
