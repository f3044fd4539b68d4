package CROSS.client;

import CROSS.global.Globals;
import CROSS.global.LocalProcess;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * The client's access to the operating system: the global {@link CROSS.global.Os} and the
 * starting of tasks with elevated privileges.
 */
public class Os extends CROSS.global.Os {
    static final Logger LOGGER = LogInit.getLogger();
    /** the exit code given when a script cannot be started at all (cmd.exe's "not recognized") */
    private static final int CANNOT_START = 9009;
    /** the exit code given when the program is shutting down */
    public static final int SHUTTING_DOWN = 9999;
    /** the exit code given when a script does not end in time (Windows' ERROR_TIMEOUT) */
    private static final int TIMED_OUT = 1460;

    protected Os() {
    }

    /**
     * Runs cmd with administrator rights (asking Windows for them when this process lacks them).
     *
     * @return true when it ran and ended with exit code 0
     */
    public static boolean elevate(String[] cmd, IElevateCaller caller, boolean wait, long timeoutMs) {
        // Stays cmd itself unless Windows needs to be asked for elevation.
        String[] run = cmd;
        if (isWindows() && !isProcessElevated()) {
            // The arguments after cmd[0] are passed as a single string. Single quotes are doubled,
            // because that is how a quote is escaped inside a PowerShell single-quoted string.
            String args = Strings.aryToStringWithProperQuoting(Arrays.copyOfRange(cmd, 1, cmd.length), true);
            // -Verb RunAs makes Windows ask for elevation. Only with wait does "exit $p.ExitCode"
            // return the elevated process's code. Without wait, the result only shows whether
            // PowerShell started it.
            run = new String[] { "powershell.exe", "-NoProfile", "-Command",
                    "$p = Start-Process -FilePath '" + cmd[0].replace("'", "''") + "' -ArgumentList '" + args.replace("'", "''")
                            + "' -Verb RunAs -PassThru" + (wait ? " -Wait; exit $p.ExitCode" : "") };
        }
        if (caller != null) {
            caller.startingElevatedTaskRunner();
        }
        // The finally makes sure afterElevatedStarter always follows startingElevatedTaskRunner,
        // even when the launch throws.
        try {
            return launchWOElevation(run, true, wait, timeoutMs, null) == 0;
        } finally {
            if (caller != null) {
                caller.afterElevatedStarter();
            }
        }
    }

    public static int launchElevatedCmdWithResponses(String cmdFile, String cmdText, String[] match, String[] responses,
            boolean interactive, IElevateCaller caller, long timeoutMs) {
        return launchElevatedCmdWithResponsesAndParms(cmdFile, cmdText, match, responses, null, interactive, caller, timeoutMs);
    }

    /**
     * Writes cmdText to cmdFile and runs it (or commandLine) through the command interpreter,
     * answering each output line that contains match[i] with responses[i].
     *
     * @param interactive tell the caller (and so the user) that a task is being elevated
     * @return the exit code; 9999 when shutting down; 9009 when the script cannot be started;
     *         1460 when it does not end within timeoutMs
     */
    public static int launchElevatedCmdWithResponsesAndParms(String cmdFile, String cmdText, String[] match, String[] responses,
            String commandLine, boolean interactive, IElevateCaller caller, long timeoutMs) {
        // Checked before the script is written, so nothing is written while shutting down.
        if (Threading.isShuttingDown()) {
            return SHUTTING_DOWN;
        }
        File.writeToFile("", new File(cmdFile), cmdText);
        String line = commandLine != null ? commandLine : Strings.quoteIfNeeded(cmdFile, true);
        if (interactive && caller != null) {
            caller.startingElevatedTaskRunner();
        }
        // The caller is told only about the start, not about the whole run.
        LocalProcess lp = launchWOElevationProcess(Strings.wrapWithComspecCall(line, false, false), timeoutMs, null);
        if (interactive && caller != null) {
            caller.afterElevatedStarter();
        }
        if (lp == null) {
            return CANNOT_START;
        }
        Process p = lp.getProcess();
        // Output is read on another thread so that waitFor below can still time out. Each match
        // found in a line writes its response as it is, with no newline added. responses needs an
        // entry for every entry in match.
        Threading.submitTask(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    OutputStream in = p.getOutputStream()) {
                String out;
                while ((out = br.readLine()) != null) {
                    LOGGER.info("{}: {}", cmdFile, out);
                    for (int i = 0; match != null && i < match.length; i++) {
                        if (out.contains(match[i])) {
                            in.write(responses[i].getBytes(StandardCharsets.UTF_8));
                            in.flush();
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.debug("", e);
            }
        });
        try {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                // On timeout the process is destroyed and its exit code is not waited for.
                p.destroy();
                return TIMED_OUT;
            }
            return p.exitValue();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. -1 keeps this case apart from the
            // named codes.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public static void displayTIMsg(String title, String msg, TrayIcon.MessageType type) {
        Globals.displayTIMsg(title, msg, type);
    }
}
