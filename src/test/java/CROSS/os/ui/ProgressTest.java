/*
 * Checks how ProgressBar and ProgressCalculator move their progress: by elapsed time, by an
 * expected download size against the measured connection speed, by a caller's own progress value,
 * and by bytes saved to a file. Bars are started and read on the Swing event thread through
 * invokeAndWait, and the tests sleep so that timers have fired before values are read. The second
 * test also checks that signalFinished tells the caller only after the calculator with that id is
 * closed, and that a later calculator with another id waits for its own close.
 */
package CROSS.os.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.global.Globals;
import CROSS.os.callers.IFinishedCaller;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ProgressTest {

    /**
     * Reads the bar's value and maximum on the event thread and returns them as a pair, value
     * first and maximum second.
     */
    static int[] valueAndMax(ProgressBar bar) throws Exception {
        int[] ret = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            JProgressBar b = bar.getJProgressBar();
            ret[0] = b.getValue();
            ret[1] = b.getMaximum();
        });
        return ret;
    }

    @Test
    void barsMoveByTimeByDownloadEstimateAndByTheCallersProgress() throws Exception {
        IProgressableOperations op = new IProgressableOperations() {
            @Override
            public boolean inProgressableOperation() {
                return true;
            }

            @Override
            public Long progress() {
                // The caller-controlled bar is expected to show exactly this value.
                return 42L;
            }
        };
        ProgressBar stopped = new ProgressBar(0, ProgressBar.TIME_BASED_PROGRESS, null, "stopped", null);
        ProgressBar time = new ProgressBar(0, ProgressBar.TIME_BASED_PROGRESS, null, "time", null);
        // Twenty seconds' worth of bits at the current speed, so the download bar's maximum comes
        // out as 20.
        long bits = 20 * SystemCheck.getConnectionbps();
        ProgressBar download = new ProgressBar(bits, ProgressBar.DOWNLOAD_PROGRESS, SystemCheck.getContext(), "download", null);
        ProgressBar caller = new ProgressBar(0, ProgressBar.CALLER_CONTROLLED_PROGRESS, null, "caller", op);
        SwingUtilities.invokeAndWait(() -> {
            stopped.setStart();
            time.setStart();
            download.setStart();
            caller.setStart();
            // Stopping right after the start keeps this bar at 0.
            stopped.stop();
        });
        // Just over five seconds, so the time and download bars should each have reached at least
        // 5.
        Thread.sleep(5600);

        assertTrue(valueAndMax(time)[0] >= 5);
        assertEquals(20, valueAndMax(download)[1]);
        assertTrue(valueAndMax(download)[0] >= 5);
        assertEquals(42, valueAndMax(caller)[0]);
        assertEquals(0, valueAndMax(stopped)[0], "a stopped bar's own timer is stopped");
        SwingUtilities.invokeAndWait(caller::stop);
    }

    @Test
    void monitorMovesByThroughputAndBytesSavedAndTheCallerIsToldOnceItCloses() throws Exception {
        List<Integer> finished = new CopyOnWriteArrayList<>();
        IFinishedCaller caller = (id, c) -> finished.add(id);
        ProgressCalculator pc = new ProgressCalculator(caller, 7, true);
        pc.setCalcProgressByDownloadThroughput();
        // An estimate of 100 seconds at the current speed, so after about 1.5 s the note reads 1%
        // or 2%.
        pc.setDownloadBitsEstimate((int) (100 * SystemCheck.getConnectionbps()));
        pc.start("Uploading...", "L17", null, "Please wait...");
        Thread.sleep(1500);
        assertTrue(pc.pm.getNote().matches("[12]% Complete\\.\\.\\.Please Wait\\.\\.\\."), pc.pm.getNote());

        File saved = File.createTempFile("download", ".bin");
        Files.write(saved.toPath(), new byte[500]);
        // Saving 500 of the expected 1000 bytes switches the note to 50%.
        pc.setCalcProgressByDownloadedBytesSavedToFile(saved, 1000);
        Thread.sleep(600);
        assertEquals("50% Complete...Please Wait...", pc.pm.getNote());

        // The calculator is registered under PM plus its id; after close, that name is expected to
        // hold null again.
        Globals.globalInstance.setVarByName("PM7", pc);
        // signalFinished does not block; it tells the caller only after pc closes, which the
        // polling loop below waits up to 10 s for.
        ConfigureStartupsAndAuthority.signalFinished(caller, 7, pc);
        Thread.sleep(500);
        assertTrue(finished.isEmpty(), "not before the work is done");
        pc.close();
        long end = System.currentTimeMillis() + 10000;
        while (finished.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(List.of(7), finished);
        assertNull(Globals.globalInstance.getVarByName("PM7"));

        // A second calculator with id 8 checks that the signal waits for that calculator, not for
        // the one already closed.
        ProgressCalculator next = new ProgressCalculator(caller, 8, true);
        next.setCalcProgressByDownloadThroughput();
        next.start("Uploading...", "L17", null, "Please wait...");
        ConfigureStartupsAndAuthority.signalFinished(caller, 8, next);
        Thread.sleep(1000);
        assertEquals(List.of(7), finished, "a later calculator waits for its own work");
        next.close();
        end = System.currentTimeMillis() + 10000;
        while (finished.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(List.of(7, 8), finished);
    }
}
