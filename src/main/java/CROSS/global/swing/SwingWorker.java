package CROSS.global.swing;

import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

/**
 * Work done on a thread of its own, away from the event thread.
 */
public abstract class SwingWorker {
    static final Logger LOGGER = LogInit.getLogger();

    /**
     * The work.
     */
    public abstract Object construct();

    public void start() {
        Thread t = new Thread(() -> {
            try {
                construct();
            } catch (RuntimeException e) {
                LOGGER.error("", e);
            }
        }, getClass().getName());
        t.start();
    }
}
