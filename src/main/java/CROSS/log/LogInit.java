/*
 * Gives each calling class its own Log4j logger by walking the stack to whichever class called
 * getLogger, so callers pass no class.
 */
package CROSS.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogInit {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LogInit() {
    }

    /**
     * @return the logger of the calling class
     */
    public static Logger getLogger() {
        return LogManager.getLogger(WALKER.getCallerClass());
    }
}
