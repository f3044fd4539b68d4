package CROSS.global;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Threading {
    private static volatile boolean shuttingDown = false;

    private static final ExecutorService TASKS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "CROSS-task");
        t.setDaemon(true);
        return t;
    });

    private Threading() {
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Marks the program as ending: sleeps that stop on shutdown are cut short.
     */
    public static void signalShutdown() {
        shuttingDown = true;
    }

    /**
     * Sleeps for ms milliseconds.
     *
     * @param restoreInterrupt when true, an interrupt that cuts the sleep short stays set on the thread
     * @param stopOnShutdown when true, the sleep ends as soon as the program is shutting down
     * @return true when the sleep was cut short (interrupt or shutdown), false after a full sleep
     */
    public static boolean mesleep(long ms, boolean restoreInterrupt, boolean stopOnShutdown) {
        long end = System.currentTimeMillis() + ms;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            if (stopOnShutdown && shuttingDown) {
                return true;
            }
            try {
                Thread.sleep(Math.min(left, 100));
            } catch (InterruptedException e) {
                if (restoreInterrupt) {
                    Thread.currentThread().interrupt();
                }
                return true;
            }
        }
        return stopOnShutdown && shuttingDown;
    }

    public static void yield() {
        Thread.yield();
    }

    public static Future<?> submitTask(Runnable task) {
        return TASKS.submit(task);
    }
}
