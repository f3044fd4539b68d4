package CROSS.L17.utilities;

import static CROSS.L17.utilities.CustomerInfoTest.CUSTINFO_EXEC;
import static CROSS.L17.utilities.CustomerInfoTest.writeExecDat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.Dialogs;
import CROSS.global.Os;
import CROSS.os.callers.IFinishedCaller;

import client.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CfgPathTest {
    static final String TITLE = "Configure Library 1.7 Network Paths";
    /**
     * The trailing separator lets file names be appended directly.
     */
    static final String CUSTINFO = ConfigureStartupsAndAuthority.dir().getPath() + File.separator;

    /** the library's caller: a frame that is told when a configuration is finished */
    static class Caller extends JFrame implements IFinishedCaller {
        /**
         * finished can be appended from another thread while the test thread polls it, so the list
         * must tolerate concurrent use.
         */
        final List<Integer> finished = new CopyOnWriteArrayList<>();

        @Override
        public void finished(int callerID, IFinishedCaller caller) {
            finished.add(callerID);
        }
    }

    static ConfigureStartupsAndAuthority.CfgPath open(Caller caller) throws Exception {
        // A one-element array lets the lambda hand the window it built back to this thread.
        ConfigureStartupsAndAuthority.CfgPath[] cfg = new ConfigureStartupsAndAuthority.CfgPath[1];
        SwingUtilities.invokeAndWait(() -> cfg[0] = new ConfigureStartupsAndAuthority.CfgPath(caller));
        // invokeLater keeps the test thread from waiting on setVisible, and waitFor then polls
        // until the window is showing.
        SwingUtilities.invokeLater(() -> cfg[0].setVisible(true));
        Dialogs.waitFor(TITLE);
        return cfg[0];
    }

    @Test
    void singleUserWritesCopiesAndUploadsThePathsThenTellsTheCaller() throws Exception {
        // The subfolder name matches the customer number 5001 written into EXEC.DAT on the next
        // line.
        File server = new File(StandInServer.start(), "5001");
        writeExecDat(CUSTINFO_EXEC, 5001, "Paths Library");
        String l17 = SystemCheck.getL17Path();
        Files.write(Path.of(CUSTINFO + "userdata.reg"), new byte[] { 0, 0, 1, 0, 0, 0 });
        // The file starts with the drive line "L:\". The assertions below expect single-user mode
        // to leave only "\n\n" in it.
        Files.writeString(Path.of(l17 + "usenetct.txt"), "\nL:\\\n");
        Caller caller = new Caller();

        ConfigureStartupsAndAuthority.CfgPath cfg = open(caller);
        Dialogs.press(TITLE, "Click here to Configure this PC for use in Single-User mode");
        long end = System.currentTimeMillis() + 60000;
        // Polls for up to 60 seconds, since the configuration finishes on its own thread after the
        // button press.
        while (!caller.finished.contains(1) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        assertTrue(caller.finished.contains(1));
        assertFalse(cfg.isShowing());
        // Removing '\r' makes Windows line endings compare equal to "\n".
        assertEquals("\n\n", Files.readString(new File(server, "usenetct.txt").toPath()).replace("\r", ""));
        assertEquals("\n", Files.readString(new File(server, "server.txt").toPath()).replace("\r", ""));
        assertEquals("\n\n", Files.readString(Path.of(l17 + "usenetct.txt")).replace("\r", ""));
        assertTrue(Files.exists(Path.of(l17 + "server.txt")));
        assertTrue(Files.exists(Path.of(l17 + "userdata.reg")));

        // without a shown dialog, and without uploading
        Files.delete(Path.of(l17 + "server.txt"));
        ConfigureStartupsAndAuthority.CfgPath.configureSU_static(l17, false, caller);
        assertTrue(Files.exists(Path.of(l17 + "server.txt")));
    }

    @Test
    void multiUserServerAndClientTabsRunToTheirResultsHere() throws Exception {
        Caller caller = new Caller();
        ConfigureStartupsAndAuthority.CfgPath cfg = open(caller);
        // Index 1 selects the tab whose buttons are pressed next; index 2 is used later for the
        // multi-user client fields.
        SwingUtilities.invokeAndWait(() -> cfg.tabPane.setSelectedIndex(1));

        Dialogs.press(TITLE, "Get Hostname of this PC/Server");
        long end = System.currentTimeMillis() + 10000;
        // Waits until the hostname field shows this machine's name, for up to 10 seconds.
        while (!Os.getHostName().equals(cfg.tbHostname.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Os.getHostName(), Files.readString(Path.of(CUSTINFO + "server.txt")).trim());

        Dialogs.press(TITLE, "Share Now");
        // Share Now raises these four dialogs in this order, and each one must be dismissed before
        // the next can show.
        assertTrue(Dialogs.answer("Message", null, "OK").contains("UNKNOWN USER: everyone"));
        assertTrue(Dialogs.answer("Folder sharing operation failed...", null, "OK").contains("ERROR# 9009"));
        Dialogs.answer("Share the L17DB folder with all permissions...", null, "OK");
        Dialogs.answer("Network Share L17DB NOT visible!", null, "OK");
        Dialogs.press(TITLE, "Validate and Finish");
        Dialogs.answer("Network Share L17DB NOT visible!", null, "OK");

        SwingUtilities.invokeAndWait(() -> {
            cfg.tabPane.setSelectedIndex(2);
            // A field holding only a space counts as blank for the multi-user button.
            cfg.tbHostname.setText(" ");
        });
        Dialogs.press(TITLE, "Click here to Configure this PC for use in Multi-User mode");
        Dialogs.answer("Server field is blank...", null, "OK");

        SwingUtilities.invokeAndWait(() -> {
            cfg.tbHostname.setText("SRV");
            cfg.tbUsername.setText("bob");
        });
        Dialogs.press(TITLE, "Click here to Configure this PC for use in Multi-User mode");
        assertTrue(Dialogs.answer("Mapping Failed...", null, "OK").contains("ERROR# 9009"));
        assertTrue(Dialogs.answer("Error mapping Network drive...", null, "OK").contains("\\\\SRV\\L17DB"));
        // The username comes back prefixed with the server name, so "bob" becomes "SRV\bob".
        assertEquals("SRV\\bob", cfg.tbUsername.getText());
        assertFalse(Files.exists(Path.of("C:\\CROSSUPD\\login.dat")), "the failed login is not kept");
        // After the failed mapping, usenetct.txt still holds its earlier content and the caller
        // has not been told of any finish.
        assertEquals("\nL:\\\n", Files.readString(Path.of(CUSTINFO + "usenetct.txt")).replace("\r", ""));
        assertTrue(caller.finished.isEmpty());
        SwingUtilities.invokeAndWait(cfg::dispose);
    }
}
