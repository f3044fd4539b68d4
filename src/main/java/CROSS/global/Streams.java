/*
 * Closes resources without letting a failure reach the caller; any exception from close is logged
 * at debug level only.
 */
package CROSS.global;

import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

public final class Streams {
    static final Logger LOGGER = LogInit.getLogger();

    private Streams() {
    }

    /**
     * Closes quietly.
     *
     * @return null, for {@code x = Streams.close(x)}
     */
    public static <T extends AutoCloseable> T close(T closeable) {
        // A null argument is skipped, so a reference that was never opened or was already cleared
        // can be passed again.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.debug("close failed", e);
            }
        }
        return null;
    }
}
