/*
 * Prepares a Windows machine for the L17 program. It writes and deletes registry values with
 * REG.EXE, queues any failed registry command in a batch script under C:\CROSSUPD, grants or
 * removes per-user rights by running an unpacked prestart.cmd, and places startup Run entries.
 * Registry calls flow from writeRegEntry, delRegEntry and regEntryExists into doRegCmd, which uses
 * getRegPath to find a working REG.EXE once and cache it; failedRegOp appends rejected commands to
 * UPDATE_REG.CMD. Static state set up in the static initializer is shared by every method: the
 * CUSTINFO folder, the L17 local path, support and offline modes, restart and registry-updated
 * flags, and the RunOnce counters. The nested CfgPath dialog shares C:\L17DB, maps network drives,
 * rewrites usenetct.txt and server.txt, moves .L17 databases and uploads those files, reporting
 * each finished step through finished().
 */
package CROSS.L17.utilities;

import CROSS.client.CROSSHttpResponse;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.LocalProcess;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.io.FindableStream;
import CROSS.global.swing.SwingUtils;
import CROSS.global.swing.SwingWorker;
import CROSS.http.HttpRequest;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.nativelibs.Kernel32;
import CROSS.os.callers.IFinishedCaller;
import CROSS.os.filesystem.File;
import CROSS.os.jar.ReadJar;
import CROSS.os.registry.WinRegistry;
import CROSS.os.ui.ProgressCalculator;

import client.BasicClientProtocol;
import client.interf.ISystemCheck;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;

/**
 * ConfigureStartupsAndAuthority.java - Configures system authority and system
 * startups for 1.7.
 */
public class ConfigureStartupsAndAuthority {

	static final Logger LOGGER = LogInit.getLogger();
	private static volatile boolean alreadyLoaded = false;
	public static final String CROSSUPD_FOLDER = "C:\\CROSSUPD\\";
	/**
	 * Ends with a backslash, so a file name is appended with no separator, e.g. CUSTINFO_FOLDER +
	 * "EXEC.DAT".
	 */
	public static final String CUSTINFO_FOLDER = CROSSUPD_FOLDER + "CUSTINFO\\";
	/**
	 * Cached path of the REG.EXE that getRegPath found to work. It is null until the first lookup,
	 * and it is the bare string "REG.EXE" when only the command-name form ran. It is read and
	 * written through the synchronized accessors below.
	 */
	private static volatile String regExePath = null;
	/**
	 * failedRegOp sets this when it queues a registry command. While it is false, the next failure
	 * first deletes the old UPDATE_REG.CMD, so the script only collects failures queued since the
	 * class loaded.
	 */
	private static boolean bWinUnableToUpdateReg = false;
	/**
	 * Raised by signalSystemNeedsRestart and copySetupFile. Only clearNeedSystemRestart lowers it.
	 */
	private static boolean bNeedSystemRestart = false;

	static {
		// Runs once when the class loads. dir must be assigned before dir() is used to create the
		// CUSTINFO folder a few lines below.
		clearNeedSystemRestart();

		dir = new File(CUSTINFO_FOLDER);
		File.safeMakeDirs(Globals.getTempPath());
		File.safeMakeDirs(dir());
		localPath = "";
		setSupportMode(false);
		setOfflineMode(false);

		// The returned path is not kept here; initLocalPath fetches it again and stores it in
		// localPath.
		SystemCheck.getL17Path();

		// Handed to the elevation helpers (Os.elevate and the elevated NET commands), so the user
		// sees a tray notice before a privilege prompt.
		elevationCaller = new ElevateCaller();
		// Restarts the numbering of the :donestpN labels that failedRegOp writes into
		// UPDATE_REG.CMD.
		regEntryCount = 0;
	}

	/**
	 * This flag only ever rises. writeRegEntry ORs in its needsRestart argument and delRegEntry
	 * sets it when requiresRestart is true; no method shown resets it.
	 */
	private static boolean bRegistryUpdated = false;

	public static final boolean hasRegistryBeenUpdated() {
		return bRegistryUpdated;
	}

	public static final boolean getWinUnableToUpdateReg() {
		return bWinUnableToUpdateReg;
	}

	protected static final void initOperation() {
		if (!bWinUnableToUpdateReg)
			bWinUnableToUpdateReg = false;
	}

	/**
	 * Set by setupStartupRegEntries when the tray-icon Run value or the server RunServices value
	 * could not be written.
	 */
	private static boolean unableToConfigureStartup = false;

	/**
	 * public method: unableToConfigureStartup() - for testing if the startup
	 * registry entries could not be made.
	 *
	 * @return boolean true if we were unable to configure the startup for 1.7.
	 */
	public static final boolean unableToConfigureStartup() {
		return unableToConfigureStartup;
	}

	/**
	 * Running counts that supply the numeric suffix of RunOnce value names. The first call of each
	 * (count 0) also clears up to 20 old values from earlier runs.
	 */
	private static volatile int writeRunOnceEntry = 0;
	private static volatile int writeRunOnceUserEntry = 0;

	private static IElevateCaller elevationCaller;

	public static IElevateCaller getEc() {
		return elevationCaller;
	}

	/**
	 * Sets localPath to the L17 path and copies EXEC.DAT and USERDATA.REG from it
	 * into the CUSTINFO folder.
	 */
	public static final void initLocalPath() {
		// localPath must end with a separator, because file names such as EXEC.DAT are appended to
		// it directly. A blank path from SystemCheck skips both copies. EXEC.DAT is stored in
		// CUSTINFO under the lower-case name exec.dat.
		localPath = SystemCheck.getL17Path();
		if (localPath.trim().length() != 0) {
			LOGGER.debug("Copying EXEC.DAT to {}EXEC.DAT", CUSTINFO_FOLDER);
			if (!(new File(localPath + "EXEC.DAT").copyFile(dir().getPath() + File.separator + "exec.dat"))) {
			}

			LOGGER.debug("File USERDATA.REG to be copied to '{}{}USERDATA.REG'", dir().getPath(), File.separator);

			if (!(new File(localPath + "USERDATA.REG").copyFile(dir().getPath() + File.separator + "USERDATA.REG"))) {
			}
		}
	}

	/**
	 * Deletes the UNLOAD.TXT marker that unloadL17clients creates in the L17 folder.
	 */
	public static final void allowL17ToRun() {
		File.safeDelete(SystemCheck.getL17Path() + "UNLOAD.TXT");
	}

	/**
	 * Acts only when L17.EXE exists under localPath. It then creates the UNLOAD.TXT marker next to
	 * it and, when wait is true, pauses 5000 ms through Threading.mesleep. An IOException while
	 * creating the marker is logged, not thrown.
	 */
	public static final void unloadL17clients(String localPath, boolean wait) {
		if (File.safeExists(localPath + "L17.EXE", false)) {
			try {
				new File(localPath + "UNLOAD.TXT").createNewFile();
				if (wait) {
					if (!Threading.mesleep(5000, false, true)) {
						return;
					}
				}
			} catch (IOException e) {
				LOGGER.warn("", e);
			}
		}
	}

	/**
	 * Base folder of the L17 install. It is empty after class load until initLocalPath or
	 * setLocalPath sets it, and file names are appended to it directly, e.g. localPath +
	 * "usenetct.txt".
	 */
	private static volatile String localPath;

	public static final String localPath() {
		return localPath;
	}

	public static final void setLocalPath(String strL17Path) {
		localPath = strL17Path;
	}

	/**
	 * The CUSTINFO folder. It is assigned once in the static initializer and is the base for
	 * server.txt, usenetct.txt, userdata.reg and the L17ntcf*.cmd helper scripts.
	 */
	private static volatile File dir;

	public static final File dir() {
		return dir;
	}

	private static volatile boolean supportMode;

	public static final boolean inSupportMode() {
		return supportMode;
	}

	protected static final void setSupportMode(boolean mode) {
		supportMode = mode;
	}

	protected static final void clearNeedSystemRestart() {
		bNeedSystemRestart = false;
	}

	/**
	 * ORing in true simply sets the flag.
	 */
	protected static final void signalSystemNeedsRestart() {
		bNeedSystemRestart |= true;
	}

	/**
	 * Can only raise the flag: passing false leaves an earlier true in place.
	 */
	protected static final void signalSystemNeedsRestart(boolean signalState) {
		bNeedSystemRestart = bNeedSystemRestart || signalState;
	}

	public static final boolean needSystemRestart() {
		return bNeedSystemRestart;
	}

	/**
	 * When true, the CfgPath flows skip the CUSTINFO upload and call finished() directly.
	 */
	private static volatile boolean offlineMode;

	protected static final void setOfflineMode(boolean selected) {
		offlineMode = selected;
	}

	public static final boolean inOfflineMode() {
		return offlineMode;
	}

	/**
	 * Callback passed to the elevation helpers. Before an elevated task starts it shows a tray
	 * message asking the user to allow the operation, and after the elevated starter it pauses
	 * 2000 ms.
	 */
	public static final class ElevateCaller implements IElevateCaller {
		public void startingElevatedTaskRunner() {
			Globals.displayTIMsg("Elevating privileges...",
					"Library 1.7 Helper is elevating privileges needed for this operation.\n\n"
							+ "You must \"Allow\" the operation if prompted.",
					TrayIcon.MessageType.INFO);
		}

		public void afterElevatedStarter() {
			Threading.mesleep(2000, false, false);
		}
	}

	/**
	 * Extracts the helper scripts and ntrights.exe from dynamic.jar inside this program's
	 * executable into C:\crossupd. ntrights.exe is also placed in C:\CROSS_JV\UTIL.
	 * runPrestartScript calls this before it runs prestart.cmd and ntrights.exe from those
	 * locations.
	 */
	protected static void unpackCmdScripts() {
		ReadJar.unJarToPath2("dynamic.jar", "prestart.cmd", "C:\\crossupd\\prestart.cmd", App0.getMyExePathAndFileName(),
				ReadJar.Parms.FORCE_SIDE_BY_SIDE_OFF);

		ReadJar.unJarToPath2("dynamic.jar", "CACLS4User.cmd", "C:\\crossupd\\CACLS4User.cmd",
				App0.getMyExePathAndFileName(), ReadJar.Parms.FORCE_SIDE_BY_SIDE_OFF);

		ReadJar.unJarToPath2("dynamic.jar", "CACLS4User_Vista.cmd", "C:\\crossupd\\CACLS4User_Vista.cmd",
				App0.getMyExePathAndFileName(), ReadJar.Parms.FORCE_SIDE_BY_SIDE_OFF);

		ReadJar.unJarToPath2("dynamic.jar", "ntrights.exe", "C:\\crossupd\\ntrights.exe", App0.getMyExePathAndFileName(),
				ReadJar.Parms.DEFAULT);

		ReadJar.unJarToPath2("dynamic.jar", "ntrights.exe", "C:\\CROSS_JV\\UTIL\\ntrights.exe",
				App0.getMyExePathAndFileName(), ReadJar.Parms.DEFAULT);
	}

	/**
	 * Numbers the :donestpN labels in UPDATE_REG.CMD so each queued command gets its own jump
	 * target. It advances once per queued command.
	 */
	private static int regEntryCount = 0;

	/**
	 * Method: writeRegEntry() - Use this to write DIRECTLY to the registry,
	 * queueing the command in UPDATE_REG.CMD on failure.
	 *
	 * @return boolean true means command succeeded. false otherwise.
	 */
	protected static boolean writeRegEntry(String key, String name, String value, boolean needsRestart) {
		// Sets failoverToBatFile to true, so a failed direct write is queued in UPDATE_REG.CMD.
		return writeRegEntry(key, name, value, needsRestart, true);
	}

	/**
	 * Method: writeRegEntry() - Use this to write DIRECTLY to the registry!
	 *
	 * @return boolean true means command succeeded. false otherwise.
	 */
	protected static boolean writeRegEntry(String key, String name, String value, boolean needsRestart,
			boolean failoverToBatFile) {
		// The short stack trace in the log shows which caller asked for the write.
		LOGGER.debug("Adding REGISTRY ENTRY: Key: {} Name: {} Value: {}\n" + "trace: {}", key, name, value,
				Strings.shortStackTrace(8));

		// needsRestart can only set the flag, never clear it.
		bRegistryUpdated = hasRegistryBeenUpdated() || needsRestart;
		// Builds the REG.EXE arguments; /f overwrites an existing value without a prompt. The name
		// and value are escaped for Windows quoting and wrapped in quotes, while the key is only
		// wrapped. For example, name L17 and value C:\a.exe give: ADD "key" /t REG_SZ /f /v "L17"
		// /d "C:\a.exe".
		return doRegCmd(new String[] {
				// add a REG_SZ value
				"ADD", "\"" + key + "\"", "/t", "REG_SZ",
				"/f", "/v", "\"" + Strings.windowsEscapeQuoting(name) + "\"", "/d",
				"\"" + Strings.windowsEscapeQuoting(value) + "\"" },
				"ADD", failoverToBatFile);
	}

	/**
	 * Removes old values from the HKEY_USERS hive of the given SID, each only if it exists.
	 * requiresRestart is false, so bRegistryUpdated is untouched. delRegEntryIfExists still queues
	 * any delete that fails in UPDATE_REG.CMD.
	 */
	protected static void deleteOldUserRunEntries(String sid) {
		LOGGER.info("Removing OLD USER RUN ENTRIES...");

		// OLD USER RUN ENTRIES TO CLEAN UP:
		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Windows", "RUN", false);

		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows", "RUN", false);

		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Windows\\Run", "L17",
				false);

		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run",
				"L17", false);

		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "RESET.EXE",
				false);

		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run",
				"RESET.EXE", false);

	}

	/**
	 * Queries first, so an absent value returns false without running a DELETE. A present value is
	 * deleted with failover to UPDATE_REG.CMD, and the method returns true only if that delete
	 * succeeded. Any Throwable is logged and returns false.
	 */
	protected static boolean delRegEntryIfExists(String key, String name, boolean requiresRestart) {
		try {
			LOGGER.trace("Debug--{}", Strings.shortStackTrace(10));
			boolean entryExists = regEntryExists(key, name);
			LOGGER.trace("Debug--{}", Strings.shortStackTrace(10));

			if (!entryExists)
				return false;

			return delRegEntry(key, name, true, requiresRestart);
		} catch (Throwable e) {
			LOGGER.warn("", e);
		}

		return false;
	}

	/**
	 * Method: delRegEntry() - Use this to delete DIRECTLY from the registry!
	 *
	 * @return boolean true means command succeeded. false otherwise.
	 */
	protected static boolean delRegEntry(String key, String name, boolean requireManualInterventionOnFailure,
			boolean requiresRestart) {
		// Unlike writeRegEntry, this only sets bRegistryUpdated when requiresRestart is true and
		// never reads its current value.
		LOGGER.debug("Deleting REGISTRY ENTRY: Key: {} Name: {}\n" + "trace:{}", key, name, Strings.shortStackTrace(8));

		if (requiresRestart)
			bRegistryUpdated = true;

		// /f makes REG skip its confirmation prompt. The name is wrapped in quotes but not escaped
		// the way writeRegEntry escapes it.
		return doRegCmd(new String[] {
				// delete a REG_SZ value
				"DELETE", "\"" + key + "\"",
				"/v", "\"" + name + "\"", "/f" }, "DELETE", requireManualInterventionOnFailure);
	}

	/**
	 * Public Method: regEntryExists() - calls the REG.EXE to determine if a reg
	 * entry exists
	 *
	 * @param key  full registry key path
	 * @param name entry name (by value) to examine in key
	 * @return boolean true means entry exists. false means entry does not exist.
	 */
	public static boolean regEntryExists(String key, String name) {
		// REG QUERY exits 0 when the value exists, so doRegCmd's success doubles as the existence
		// test. Failover is off, so a missing value is never queued. Off Windows the method
		// returns false without running anything.
		if (!Os.isWindows()) {
			return false;
		}

		return doRegCmd(new String[] { "QUERY", "\"" + key + "\"", "/v", "\"" + name + "\"" }, "QUERY", false);
	}

	/**
	 * Reads through WinRegistry directly instead of REG.EXE. It returns null off Windows and on
	 * any Throwable.
	 */
	public static String regReadValue(int hive, String key, String name) {
		if (!Os.isWindows()) {
			return null;
		}

		try {
			return WinRegistry.readString(hive, key, name);
		} catch (Throwable e) {
		}

		return null;
	}

	private static synchronized String getRegExePath() {
		return regExePath;
	}

	private static synchronized void setRegExePath(String s) {
		regExePath = s;
	}

	/**
	 * Returns the cached path, or resolves it through getWorkingReg. The C:\ marker from testReg
	 * means only the bare command worked, so "REG.EXE" is cached and doRegCmd then runs it through
	 * the command interpreter. When nothing works it returns "" without caching, so the next call
	 * searches again.
	 */
	private static String getRegPath() {
		if (getRegExePath() != null) {
			return regExePath;
		}

		try {
			LOGGER.trace("Debug 1--{}", Strings.shortStackTrace(10));
			File f = getWorkingReg();
			LOGGER.trace("Debug 2");

			if (f == null) {
				LOGGER.trace("Debug 3");
				return "";
			}

			LOGGER.trace("Debug 4");

			// testReg(null) returns new File("C:\\") to mark a working bare REG.EXE, so equality
			// with that marker selects the command-name form.
			if (new File("C:\\").equals(f)) {
				LOGGER.trace("Debug 5a");
				setRegExePath("REG.EXE");
			} else {
				LOGGER.trace("Debug 5b");
				setRegExePath(f.getPath());
			}

			LOGGER.trace("Debug 6");
			return regExePath;
		} catch (Throwable e) {
			LOGGER.warn("", e);
			return "";
		}
	}

	/**
	 * Appends a failed REG command to C:\CROSSUPD\UPDATE_REG.CMD. Each entry tries three REG.EXE
	 * locations in turn: the System32 copy (when findWinSysReg still finds one), the bare REG.EXE
	 * through the command interpreter, and C:\CROSSUPD\REG.EXE. The first attempt that succeeds
	 * jumps to the entry's own :donestpN label.
	 */
	private static void failedRegOp(String[] cmd) {
		LOGGER.warn("REGISTRY ENTRY ADDED TO UPDATE_REG.CMD after FAILURE TO UPDATE REGISTRY DIRECTLY: {}\n" + "trace: {}",
				cmd, Strings.shortStackTrace(10));

		// IF updating the registry directly fails, queue the command in a script
		// that must be run before restarting
		File f = new File("C:\\CROSSUPD\\UPDATE_REG.CMD");

		// The first failure in this run deletes any older script, and every later failure appends
		// to it.
		if (!bWinUnableToUpdateReg) {
			File.safeDelete(f);
		}

		bWinUnableToUpdateReg = true;
		FileOutputStream regos = null;
		PrintWriter pw = null;

		try {
			// Opened in append mode (true) so queued entries accumulate.
			regos = new FileOutputStream(f, true);
			pw = new PrintWriter(regos);

			// A zero length means the file is new or was just deleted, so the two header lines
			// appear only once, at the top.
			if (f.length() == 0) {
				pw.println("echo -- THE FOLLOWING SCRIPT OF REGISTRY CHANGES MUST BE EXECUTED BEFORE ");
				pw.println("echo -- RESTARTING IN ORDER FOR LIBRARY 1.7 TO BE INSTALLED/UPDATED PROPERLY.");
			}

			String[] cmdAry;

			// findWinSysReg runs testReg, which starts REG.EXE elevated, so queuing a command can
			// itself trigger an elevation prompt.
			File fReg = findWinSysReg();

			if (fReg != null) {
				cmdAry = File.insertElements(fReg.getPath(), cmd);
				pw.println(Strings.aryToStringWithProperQuoting(cmdAry, true));
				// The jump is taken when this attempt set no error level, so the later attempts
				// run only after a failure.
				pw.println("if not errorlevel==1 goto :donestp" + regEntryCount);
			}

			cmdAry = File.insertElements("REG.EXE", cmd);
			pw.println(Strings.aryToStringWithProperQuoting(Strings.wrapWithComspecCall_NOQUOTE_CMD(cmdAry, true, true), false));
			pw.println("if not errorlevel==1 goto :donestp" + regEntryCount);

			cmdAry = File.insertElements("C:\\CROSSUPD\\REG.EXE", cmd);
			pw.println(Strings.aryToStringWithProperQuoting(cmdAry, true));
			pw.println("if not errorlevel==1 goto :donestp" + regEntryCount);

			// The three jumps above and this label share one number; the post-increment then gives
			// the next entry a new one. With regEntryCount 0 the label is :donestp0 and the
			// counter becomes 1.
			pw.println(":donestp" + (regEntryCount++));
			// Reached after a success or after all three attempts. If an error level is still set,
			// the script stops here instead of going on to later queued commands.
			pw.println("if errorlevel==1 exit /B %errorlevel%");
			pw.println("if errorlevel==1 exit %errorlevel%");
			pw.flush();
			regos.flush();
		} catch (Throwable e) {
			// bWinUnableToUpdateReg is already true at this point, even though the write failed.
			LOGGER.error("Update Cannot write to " + Os.compatFilePath("C:\\CROSSUPD\\UPDATE_REG.CMD")
					+ " queued command file during setup!  Error.  Please call Example Support Co. for technical support at 1-555-010-0199.",
					e);
		} finally {
			pw = Streams.close(pw);
			regos = Streams.close(regos);
		}
	}

	/**
	 * Runs REG.EXE with cmd and returns true only for exit code 0; typ is used only in log text.
	 * An empty REG path, a missing process or a nonzero exit queues the command through
	 * failedRegOp when failoverToBatFile is true. Any Throwable returns false without queuing. The
	 * process is destroyed in finally on every path.
	 */
	protected static boolean doRegCmd(String[] cmd, String typ, boolean failoverToBatFile) {
		Process p = null;

		try {
			String s = getRegPath();

			LOGGER.trace("Debug 1--{}", Strings.shortStackTrace(10));

			if (s.isEmpty()) {
				LOGGER.trace("Debug 2");

				if (failoverToBatFile) {
					// queue the command in UPDATE_REG.CMD instead
					failedRegOp(cmd);
				}

				return false; // failure
			}

			// Puts the REG.EXE path in front of the arguments, e.g. [path, "QUERY", "\"key\"",
			// "/v", "\"name\""].
			String[] cmdAry = File.insertElements(s, cmd);

			// a bare REG.EXE is run through the command interpreter
			if (s.equals("REG.EXE")) {
				// The bare name from getRegPath is run through the command interpreter, and a full
				// path is run directly. Both calls wait at most 3000 ms.
				p = Os.runtimeExecAndWait(Strings.wrapWithComspecCall_NOQUOTE_CMD(cmdAry, true, true), 3000); // wait max 3 seconds
			} else {
				p = Os.runtimeExecAndWait(cmdAry, 3000); // wait max 3 seconds
			}

			if (p == null) {
				LOGGER.warn("REGISTRY ENTRY {} FAILED!  ExitCode: null\n" + "trace: {}", typ, Strings.shortStackTrace(12));

				if (failoverToBatFile) {
					// queue the command in UPDATE_REG.CMD instead
					failedRegOp(cmd);
				}

				return false;
			}

			// Polls every 250 ms while Threading.mesleep returns false. exitValue throws
			// IllegalThreadStateException while the process is still running, so the loop keeps
			// waiting. If mesleep returns true before an exit value is read, i stays 0 and the
			// command counts as a success.
			int i = 0;

			while (!Threading.mesleep(250, false, true)) {
				try {
					i = p.exitValue();
					break;
				} catch (IllegalThreadStateException e) {
				}
			}

			if (i == 0) {
				LOGGER.info("REGISTRY ENTRY {}ED!", typ);
				return true;
			}

			LOGGER.warn("REGISTRY ENTRY {} FAILED!  ExitCode: {}\n" + "trace: {}", typ, Integer.valueOf(i),
					Strings.shortStackTrace(12));

			if (failoverToBatFile) {
				// queue the command in UPDATE_REG.CMD instead
				failedRegOp(cmd);
			}

			return false;
		} catch (Throwable e) {
			LOGGER.error("", e);
			return false;
		} finally {
			if (p != null) {
				p.destroy();
				p = null;
			}
		}
	}

	/**
	 * Tries, in order, the System32 reg.exe, the bare REG.EXE, and a copy unpacked to
	 * C:\CROSSUPD\reg.exe. Each candidate must pass testReg, and the first that does is returned.
	 * It returns null when none works or on any Throwable.
	 */
	private static File getWorkingReg() {
		LOGGER.debug("Debug 1--{}", Strings.shortStackTrace(10));

		try {
			File f;

			f = findWinSysReg();

			if (f != null) {
				LOGGER.info("Debug 2");
				return f;
			}

			f = testReg(null);

			if (f != null) {
				LOGGER.info("Debug 3");
				return f;
			}

			f = new File("C:\\CROSSUPD\\reg.exe");
			// The bundled reg.exe is unpacked from this program's executable only after both
			// system options have failed.
			ReadJar.unJarToPath("dynamic.jar", "reg.exe", f.getPath(), App0.getMyExePathAndFileName(), ReadJar.Parms.DEFAULT);

			if (File.safeExists(f, false)) {
				return testReg(f);
			}

			LOGGER.warn("Cannot access {}", f.getPath());
		} catch (Throwable e) {
			LOGGER.warn("Debug 4", e);
		}

		LOGGER.debug("Debug--{}", Strings.shortStackTrace(10));
		return null;
	}

	/**
	 * Builds %windir%\SYSTEM32\reg.exe from Os.getWinDir and returns it only when the file exists
	 * and testReg can run it; otherwise it returns null.
	 */
	private static File findWinSysReg() {
		LOGGER.debug("Debug 1--{}", Strings.shortStackTrace(10));

		try {
			String windir = Os.getWinDir();
			String winsys32 = windir + "\\SYSTEM32\\";
			File f = new File(winsys32 + "reg.exe");

			if (File.safeExists(f, false)) {
				return testReg(f);
			}

			LOGGER.warn("Cannot access {}\n" + "trace: {}", f.getPath());
		} catch (Throwable e) {
			LOGGER.warn("Debug 2", e);
		}

		return null;
	}

	/**
	 * Tests a candidate by running it elevated with /? through Os.elevate, with a 3000 ms limit.
	 * For null it tries the bare REG.EXE through the command interpreter and, on success, returns
	 * new File("C:\\") as a marker, which getRegPath turns into "REG.EXE". For a real file it
	 * returns that file on success. Failure or any Throwable gives null.
	 */
	private static File testReg(File f) {
		LOGGER.debug("Debug 1--{}", Strings.shortStackTrace(10));

		boolean ret = false;

		try {
			if (f == null) {
				LOGGER.debug("Debug 2a");
				String[] cmd = { "REG.EXE", "/?" };
				ret = Os.elevate(Strings.wrapWithComspecCall(cmd, true, true), elevationCaller, true, 3000);
			} else {
				LOGGER.debug("Debug 2b");
				String[] cmd = { f.getPath(), "/?" };
				ret = Os.elevate(cmd, elevationCaller, true, 3000);
				LOGGER.debug("Debug");
			}

			LOGGER.debug("Debug 4");

			if (!ret) {
				LOGGER.debug("Debug 4a");

				if (f != null) {
					LOGGER.warn("Reg: {} failed!", f.getPath());
				}

				LOGGER.debug("Debug 5");
				return null;
			}

			if (f == null) {
				LOGGER.warn("Debug 6");
				return new File("C:\\");
			}

			LOGGER.debug("Debug 7");
		} catch (Throwable e) {
			LOGGER.warn("", e);
			return null;
		}

		return f;
	}

	public static int grantAuthorityForUsingAccountsAndThisOne(String prompt, boolean bNoPromptingOrRMI) {
		if (Os.isWine())
			return 0; // no need for this in WINE

		File fUsers = new File("C:\\CROSS_JV\\users.txt");
		// Lower-cased so it can be compared with the lower-cased new list further down.
		String sFromFile = File.readSingleLineFileNoNull(fUsers).trim().toLowerCase();

		// A prompt of NOPROMPTS also suppresses the message dialogs.
		if (!bNoPromptingOrRMI)
			bNoPromptingOrRMI = prompt.equalsIgnoreCase("NOPROMPTS");

		// INIT overrides both other inputs: dialogs are suppressed exactly when App0 reports it is
		// not in its running location.
		if (prompt.equalsIgnoreCase("INIT"))
			bNoPromptingOrRMI = !App0.inRunningLocation();

		LOGGER.debug("bNoPromptingOrRMI={}", bNoPromptingOrRMI);
		// ORs together the grantAuthority return codes, so any nonzero grant makes the method
		// return 5.
		int retCode = 0; // for multiple calls to internal function

		String s = sFromFile;

		if (prompt.equalsIgnoreCase("PROMPT")) {
			Object[] selectionValues = { "Assign Permissions", "Cancel" };

			// Shows the dialog again until the user cancels (null) or every comma-separated name
			// is non-empty and is either unquoted or wrapped in one pair of quotes. For example,
			// bob,"jane doe" passes, while bob,,ann and bo"b are rejected.
			while (true) {
				s = SwingUtils.showInputDialog(null, null,
						"This option assigns access permissions for the files and folders which \n" +
								"Library 1.7 requires during normal operation.  \n" +
								"IMPORTANT NOTE:  If using Windows XP, you must FIRST disable \"Simple File Sharing.\"\n   " +
								"If you are using Windows Vista, you must enable \"Password Protected File Sharing.\"\n" +
								"You may call Example Support Co. at 1-555-010-0199 if you need help doing these steps.\n\n" +
								"Enter the USERNAMES or GROUPNAMES in \n" +
								"the field below separated with commas and click OK to assign these permissions to any user.  \n\n" +
								"Generally, you will need to use this function to allow any Limited Windows User Accounts \n" +
								"to have access to Library 1.7.\n\n" +
								"NOTE:  You are responsible to verify that this script executes \n" +
								"correctly.  You will need to verify that the user actually can open and use Library 1.7.",
						"", -1, null, selectionValues, s);

				if (s == null)
					break;

				String[] list = Strings.pad4split(s.trim()).split(",");
				Strings.trimAry(list);
				boolean nonZero = true;

				for (int i = 0; i < list.length; i++) {
					String string = list[i].trim();
					if (string.length() == 0) {
						nonZero = false;
						break;
					}

					if (string.contains("\"")) {
						if (!string.startsWith("\"") || !string.endsWith("\"")) {
							nonZero = false;
							break;
						}
						if (string.substring(1, string.length() - 1).contains("\"")) {
							nonZero = false;
							break;
						}
					}
				}
				if (nonZero) {
					break;
				}
			}
			// Cancel returns 1, and a message appears only when prompting is allowed.
			if (s == null) {
				if (!bNoPromptingOrRMI) {
					SwingUtils.showMessageDialog(null, null, "Access permissions not assigned!");
				}
				return 1;
			}
			if (s.trim().length() == 0) {
				if (!bNoPromptingOrRMI) {
					SwingUtils.showMessageDialog(null, null, "Access permissions not assigned!");
				}
				return 2;
			}
		} else {
			s = sFromFile;
		}

		// Lower-cased so it matches the lower-cased file text in the comparison below.
		s = s.trim().toLowerCase();

		// contains is a substring test: if the user name appears inside any listed name, it is not
		// appended. For example, user ann is not added to the list joanna.
		if (!s.contains(Globals.getUserName())) {
			s = s + "," + Globals.getUserName();
		}

		// Strips leading commas. An empty list plus user bob gives ",bob" and then "bob".
		while (s.startsWith(","))
			s = s.substring(1);

		String[] list = Strings.pad4split(s).split(","); // new list to use now
		Strings.trimAry(list);
		String[] listPrevious = Strings.pad4split(sFromFile).split(","); // previous list
		Strings.trimAry(listPrevious);

		// Removals run only when the new list text differs from the text saved in the file.
		if (!s.equals(sFromFile)) {
			for (String string : listPrevious) {
				boolean inNew = false;

				// search NEW list...if not in NEW list ==> REMOVE from Windows authority
				for (String string2 : list) {
					if (string.equals(string2)) {
						inNew = true;
						break;
					}
				}

				// COMPLETE REMOVE because OLD is not in NEW list
				if (!inNew) {
					// The return code of removeAuthority is not added to retCode.
					removeAuthority(string, bNoPromptingOrRMI);
				}
			}
		}

		// Every name in the new list is granted again, including names that were granted before.
		for (String user : list) {
			String string = user.trim();
			retCode |= grantAuthority(string, bNoPromptingOrRMI);
		}

		// The list is saved even when some grants failed.
		File.writeToFile("", fUsers, s);

		if (retCode == 0)
			return 0;

		return 5;
	}

	/**
	 * Grants one account, or the current user when null, the rights L17 needs. It clears the
	 * CROSSLibraryService account and the CROSSUsers group with NET.EXE, then runs prestart.cmd
	 * for the account. Returns 1 for no name, 2 for a blank name, 0 when quoting leaves nothing, 3
	 * for an unknown SID and 5 on any Throwable; otherwise it returns runPrestartScript's result
	 * (0 for success, -1 when the script could not start).
	 */
	protected static final int grantAuthority(String userAccount, boolean noPromptingOrRMI) {
		String s;

		if (userAccount != null)
			s = userAccount;
		else
			s = Globals.getUserName();

		if (s == null) {
			if (!noPromptingOrRMI)
				SwingUtils.showMessageDialog(null, null, "Access permissions not assigned!");
			return 1;
		}

		if (s.trim().length() == 0) {
			if (!noPromptingOrRMI)
				SwingUtils.showMessageDialog(null, null, "Access permissions not assigned!");
			return 2;
		}

		// Strips double quotes, lower-cases, then lets quoteIfNeeded add quotes back. sfinalNQ is
		// the unquoted form used in the script file name, so an input of "Bob" leads to
		// DOURE_bob.cmd.
		s = Strings.quoteIfNeeded(s.trim().toLowerCase().replaceAll("\\\"", ""), false);
		String sfinalNQ = s.replaceAll("\\\"", "");
		String sfinal = s;

		if (sfinal.length() <= 0)
			return 0;

		int ret;
		SingletonHelper.getUIInstance().cancelL17(); // prevent any opening and conflict while running
		// The startup registry entries are rewritten only when prompting is allowed.
		if (!noPromptingOrRMI)
			configureStartup(SystemCheck.getL17Path(), sfinal);

		Process p = null;

		try {
			// Both files are deleted first, so the copy made below holds only the commands that
			// deleteOldUserRunEntries queued for this account.
			String strF = "C:\\crossupd\\DOURE_" + sfinalNQ + ".cmd";
			File f = new File(strF);
			f.safeDelete();
			File.safeDelete("C:\\crossupd\\UPDATE_REG.cmd");

			// The string ERROR means the account could not be resolved to a SID.
			String sid = Globals.getSIDforUser(sfinal, getEc());

			if (sid.equalsIgnoreCase("ERROR")) {
				if (!noPromptingOrRMI)
					SwingUtils.showMessageDialog(null, null, "Access permissions NOT assigned for UNKNOWN USER: " + sfinal);
				return 3;
			}

			deleteOldUserRunEntries(sid);
			// Copies the queued registry commands into DOURE_<name>.cmd, whose path prestart.cmd
			// receives as its fifth argument.
			new File("C:\\crossupd\\update_reg.cmd").copyFile(strF);
			// Three NET.EXE calls, each limited to 5000 ms: remove CROSSLibraryService from
			// CROSSUsers, delete the CROSSUsers group, and delete the CROSSLibraryService user.
			// Exit code 2 is accepted alongside 0.
			p = Os.runtimeExecAndWait(
					new String[] { "NET.EXE", "localgroup", "CROSSUsers", "CROSSLibraryService", "/DELETE" }, 5000);

			if (p != null) {
				if ((p.exitValue() != 0) && (p.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error removing CROSSLibraryService account from CROSSUsers group--{}", Strings.shortStackTrace(10));

				p.destroy();
				p = null;
			}

			p = Os.runtimeExecAndWait(
					new String[] { "NET.EXE", "localgroup", "CROSSUsers", "/DELETE" }, 5000);

			if (p != null) {
				if ((p.exitValue() != 0) && (p.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error removing CROSSLibraryService account from CROSSUsers group--{}", Strings.shortStackTrace(10));

				p.destroy();
				p = null;
			}

			p = Os.runtimeExecAndWait(new String[] { "NET.EXE", "USER", "CROSSLibraryService", "/DELETE" }, 5000);

			if (p != null) {
				if ((p.exitValue() != 0) && (p.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error removing CROSSLibraryService account--{}", Strings.shortStackTrace(10));

				p.destroy();
				p = null;
			}

			// prestart.cmd does the actual granting, and its result is returned as this method's
			// result.
			ret = runPrestartScript(sfinal, strF, noPromptingOrRMI);

			if (ret == 0) {
				// The success message appears only in the current-user case (userAccount null).
				if ((userAccount == null) && (!noPromptingOrRMI)) {
					SwingUtils.showMessageDialog(null, null, "Access permissions have been successfully assigned for user: " + sfinal);
				}
			} else if (ret == -1) {
				if (!noPromptingOrRMI) {
					SwingUtils.showMessageDialog(null, null,
							"Cannot launch command script to assign required authority \n" +
									"to Limited Windows Accounts!\n\n" +
									"Please call Example Support Co. for technical support at 1-555-010-0199.");
				}
			} else {
				if (!noPromptingOrRMI) {
					SwingUtils.showMessageDialog(null, null, "Access permissions NOT assigned for user: " + sfinal);
				}
			}

			return ret;
		} catch (Throwable e2) {
			LOGGER.error("Cannot guarantee authority is assigned for Limited Windows Accounts!", e2);

			if (!noPromptingOrRMI)
				SwingUtils.showMessageDialog(null, null, "Cannot guarantee required authority is assigned for \n" +
						"to Limited Windows Accounts!\n" +
						"\nPlease call Example Support Co. for technical support at 1-555-010-0199.");

			return 5;
		} finally {
			if (p != null) {
				p.destroy();
				p = null;
			}
		}
	}

	/**
	 * Mirrors grantAuthority for an account taken off the list. It first ends ntvdm.exe processes
	 * and rewrites the startup entries, then runs the same NET.EXE clean-up except the group
	 * deletion, and finally runs prestart.cmd with the account's queued script. Unlike
	 * grantAuthority it keeps the name's case, turns a null name into "" (which returns 0), and
	 * only logs an unknown SID before returning 3.
	 */
	protected static int removeAuthority(String userAccount, boolean noPromptingOrRMI) {
		if (Os.isWine())
			return 0; // no need for this in WINE

		String s = "";

		if (userAccount != null)
			s = userAccount;

		s = Strings.quoteIfNeeded(s.trim().replaceAll("\\\"", ""), false);
		String sfinalNQ = s.replaceAll("\\\"", "");
		String sfinal = s;

		if (sfinal.length() <= 0)
			return 0;

		int ret;
		SingletonHelper.getUIInstance().cancelL17(); // prevent any opening and conflict while running
		Kernel32.taskkillMatch("ntvdm.exe"); // kill DOS executable programs at this time

		// Unlike grantAuthority, this rewrites the startup entries whether or not prompting is
		// allowed.
		configureStartup(SystemCheck.getL17Path(), sfinal);

		Process p = null;

		try {
			String strF = "C:\\crossupd\\DOURE_" + sfinalNQ + ".cmd";
			File f = new File(strF);
			File.safeDelete(f);
			File.safeDelete("C:\\crossupd\\UPDATE_REG.cmd");

			String sid = Globals.getSIDforUser(sfinal, getEc());

			if (sid.compareToIgnoreCase("ERROR") == 0) {
				LOGGER.error("Access permissions NOT assigned for UNKNOWN USER: {}", sfinal, Strings.shortStackTrace(10));
				return 3;
			}

			deleteOldUserRunEntries(sid);
			new File("C:\\crossupd\\update_reg.cmd").copyFile(strF);
			p = Os.runtimeExecAndWait(
					new String[] { "NET.EXE", "localgroup", "CROSSUsers", "CROSSLibraryService", "/DELETE" }, 5000);

			if (p != null) {
				if ((p.exitValue() != 0) && (p.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error removing CROSSLibraryService account from CROSSUsers group--{}", Strings.shortStackTrace(10));

				if (p != null) {
					p.destroy();
					p = null;
				}
			}

			p = Os.runtimeExecAndWait(new String[] { "NET.EXE", "USER", "CROSSLibraryService", "/DELETE" }, 5000);

			if (p != null) {
				if ((p.exitValue() != 0) && (p.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error removing CROSSLibraryService account--{}", Strings.shortStackTrace(10));

				if (p != null) {
					p.destroy();
					p = null;
				}
			}

			ret = runPrestartScript(sfinal, strF, noPromptingOrRMI);

			if (ret == 0) {
				if ((userAccount == null) && (!noPromptingOrRMI)) {
					SwingUtils.showMessageDialog(null, null, "Access permissions have been successfully assigned for user: " + sfinal);
				}
			} else if (ret == -1) {
				if (!noPromptingOrRMI) {
					SwingUtils.showMessageDialog(null, null,
							"Cannot launch command script to assign required authority \n" +
									"to Limited Windows Accounts!\n\n" +
									"Please call Example Support Co. for technical support at 1-555-010-0199.");
				}
			} else {
				if (!noPromptingOrRMI) {
					SwingUtils.showMessageDialog(null, null, "Access permissions NOT assigned for user: " + sfinal);
				}
			}

			return ret;
		} catch (Throwable e2) {
			LOGGER.error("Cannot launch command script to assign authority for Limited Windows Accounts!", e2);

			if (!noPromptingOrRMI) {
				SwingUtils.showMessageDialog(null, null,
						"Cannot launch command script to assign required authority \n" +
								"to Limited Windows Accounts!\n\n" +
								"Please call Example Support Co. for technical support at 1-555-010-0199.");
			}

			return 5;
		} finally {
			if (p != null) {
				p.destroy();
				p = null;
			}
		}
	}

	/**
	 * Takes the multi-user mode from Globals.
	 */
	public static final boolean configureStartup(final String localPath, final String username) {
		return configureStartup(localPath, username, Globals.inMultiUserMode());
	}

	/**
	 * Works out per-OS profile and Start-menu folders for username, deletes three old shortcuts by
	 * their fixed names, then writes the startup registry entries through setupStartupRegEntries.
	 * Pre-Vista paths sit under C:\Documents and Settings, while Vista and later and WINE use
	 * ALLUSERSPROFILE and USERPROFILE. It returns true in every case; a failure is recorded in
	 * unableToConfigureStartup instead.
	 */
	public static final boolean configureStartup(final String localPath, final String username,
			boolean muMode) {
		String allusersprofile = "C:\\Documents and Settings\\All Users"; // Default Path

		// On Vista and later, or on WINE, ALLUSERSPROFILE replaces the XP default, with
		// C:\ProgramData as the fallback.
		if (Os.isWine() || Os.isVista_orBetter())
			allusersprofile = Os.getSystemEnvVar("ALLUSERSPROFILE", "C:\\ProgramData");

		String allUsersProgramsDir;

		if (!Os.isWine() && !Os.isVista_orBetter())
			allUsersProgramsDir = allusersprofile + "\\Start Menu\\Programs\\CROSS Library 1.7\\";
		else
			allUsersProgramsDir = allusersprofile + "\\Microsoft\\Windows\\Start Menu\\Programs\\CROSS Library 1.7\\";

		String userProfile;

		// On Vista and later the USERPROFILE of the running process is used, not a path built from
		// username; username only fills the fallback value.
		if (!Os.isWine() && !Os.isVista_orBetter())
			userProfile = "C:\\Documents and Settings\\" + username;
		else
			userProfile = Os.getSystemEnvVar("USERPROFILE", "C:\\Users\\" + username);

		String userProgramsDir = userProfile + "\\Start Menu\\Programs\\CROSS Applications\\";
		if (Os.isWine())
			userProgramsDir = userProfile + "\\Start Menu\\Programs\\CROSS Applications\\";
		else if (Os.isVista_orBetter())
			userProgramsDir = userProfile + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\CROSS Applications\\";
		else
			userProgramsDir = userProfile + "\\Start Menu\\Programs\\CROSS Applications\\";

		String userDesktopDir = userProfile + "\\Desktop\\";
		File.safeDelete(new File(userProgramsDir + "Manual Install for CROSS.lnk").getPath());
		File.safeDelete(new File(userDesktopDir + "Manual Install for CROSS.lnk").getPath());
		File.safeDelete(new File(userDesktopDir + "Library 1.7.lnk").getPath());

		if (Os.isWine())
			userProgramsDir = userProfile + "\\Start Menu\\Programs\\CROSS Library 1.7";
		else if (Os.isVista_orBetter())
			userProgramsDir = userProfile + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\CROSS Library 1.7";
		else
			userProgramsDir = userProfile + "\\Start Menu\\Programs\\CROSS Library 1.7";

		// Writes the tray-icon Run value for the current user, plus the server RunServices value
		// in multi-user mode.
		if (!setupStartupRegEntries(muMode)) {
			String userStartupDir;

			if (Os.isWine())
				userStartupDir = userProfile + "\\Start Menu\\Programs\\Startup";
			else if (Os.isVista_orBetter())
				userStartupDir = userProfile + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup";
			else
				userStartupDir = userProfile + "\\Start Menu\\Programs\\Startup";
		}

		return true;
	}

	/**
	 * Deletes the L17HelperTrayIcon Run value from the machine, .DEFAULT and current-user keys,
	 * each only if it exists. It also deletes the old tray shortcut from the Startup folder, so
	 * setupStartupRegEntries starts from a clean state.
	 */
	protected static final void deleteAllCurrentRegEntries() {
		LOGGER.info("setupStartup()--deleting previous entries--{}", Strings.shortStackTrace(10));
		// delete ALL CROSS REG entries that we've made before

		delRegEntryIfExists("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "L17HelperTrayIcon", false);
		delRegEntryIfExists("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "L17HelperTrayIcon", false);
		delRegEntryIfExists("HKEY_USERS\\.DEFAULT\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "L17HelperTrayIcon", false);
		delRegEntryIfExists("HKEY_USERS\\.DEFAULT\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "L17HelperTrayIcon", false);
		String sid = Globals.getSIDforUser(Globals.getUserName(), getEc());

		delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run",
				"L17HelperTrayIcon", false);

		String allusersprofile = Os.getSystemEnvVar("ALLUSERSPROFILE", "C:\\Documents and Settings\\All Users");

		// Assumes the user's profile sits beside ALLUSERSPROFILE, e.g. C:\Documents and
		// Settings\All Users\..\bob.
		String userProfile = allusersprofile + "\\..\\" + Globals.getUserName();
		String userStartupDir = userProfile + "\\Start Menu\\Programs\\Startup";

		new File(userStartupDir + "\\CROSS Library (Click here to put this icon into your system tray).lnk").safeDelete();
	}

	protected static final boolean copySetupFile(final File file, final String destFile, boolean needsRestart) {
		// When the immediate copy fails, a copy /Y /B command run through the command interpreter
		// is stored as a machine RunOnce value, so Windows performs the copy at the next logon.
		// The method returns false in that case and raises the restart flag when needsRestart is
		// true.
		if (!file.copyFile(destFile)) {
			String[] cmd = new String[] {
					"copy /Y /B",
					Strings.quoteIfNeeded(file.getPath(), true),
					Strings.quoteIfNeeded(destFile, true)
			};
			String entry = Strings.aryToStringWithProperQuoting(Strings.wrapWithComspecCall_ForREG(cmd, true), true);
			addMachineRunOnceEntry(entry, needsRestart);
			bNeedSystemRestart |= needsRestart;
			return false;
		}

		return true;
	}

	protected static final void addMachineRunOnceEntry(String value, boolean needsRestart) {
		// Post-increment, so val is the count before this call: the third call gets 2 and writes
		// !L17Setup2.
		int val = writeRunOnceEntry++;

		// Only the first call in a run removes the leftover values !L17Setup0 to !L17Setup19.
		if (val == 0) {
			// Get RID of any old/previous RunOnce entries
			for (int i = 0; i < 20; ++i) {
				String name = "!L17Setup" + i;
				delRegEntryIfExists("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce", name, false);
			}
		}

		// The leading ! tells Windows to delete a RunOnce value only after its command has run.
		String name = "!L17Setup" + val;

		// The first write has no failover. The retry uses a key that differs only in case and
		// queues the command in UPDATE_REG.CMD if it also fails.
		if (!writeRegEntry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce", name, value,
				needsRestart, false)) {
			writeRegEntry("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce", name, value,
					needsRestart);
		}
	}

	protected static final void addUserRunOnceEntry(String sid, String value, boolean needsRestart) {
		// Same numbering scheme as addMachineRunOnceEntry, but the values are named
		// !L17ConfigUser<n> and go into the given SID's hive, with failover to UPDATE_REG.CMD.
		int val = writeRunOnceUserEntry++;

		if (val == 0) {
			// Get RID of any old/previous RunOnce entries
			for (int i = 0; i < 20; ++i) {
				String name = "!L17ConfigUser" + i;
				delRegEntryIfExists("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce", name, false);
			}
		}

		String name = "!L17ConfigUser" + val;
		writeRegEntry("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce", name, value,
				needsRestart);
	}

	protected static final boolean addMachineRunEntry(String name, String value, boolean needsRestart) {
		// Neither attempt queues on failure, so false means both direct writes failed.
		if (!writeRegEntry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", name, value, needsRestart,
				false)) {
			return writeRegEntry("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", name, value,
					needsRestart, false);
		}

		return true;
	}

	protected static final boolean addMachineRunServicesEntry(String name, String value, boolean needsRestart) {
		// Same two-attempt pattern as addMachineRunEntry, but for the RunServices key.
		if (!writeRegEntry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunServices", name, value,
				needsRestart, false)) {
			return writeRegEntry("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\RunServices", name, value,
					needsRestart, false);
		}

		return true;
	}

	protected static final boolean addUserRunEntry(String sid, String name, String value, boolean needsRestart) {
		// A single direct write with no failover; its result is returned as is.
		return writeRegEntry("HKEY_USERS\\" + sid + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", name, value,
				needsRestart, false);
	}

	protected static final boolean addAllUsers_TEMPLATE_RunEntry(String name, String value, boolean needsRestart) {
		// This value is used to create reg keys for new users/profiles etc
		return writeRegEntry("HKEY_USERS\\.DEFAULT\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", name, value,
				needsRestart);
	}

	/**
	 * Clears the old entries and the muServerMode.txt marker, then writes the tray-icon Run value
	 * for the current user's SID. In server mode it also adds the CROSSLibraryServer RunServices
	 * value and recreates the marker when that succeeds; otherwise a dialog says single-user mode
	 * will be used. Any failure sets unableToConfigureStartup and returns false.
	 */
	private static final boolean setupStartupRegEntries(boolean muServerMode) {
		boolean result = true;
		deleteAllCurrentRegEntries();
		// Deleted first, so the marker exists afterwards only if server mode was set up in this
		// call.
		File.safeDelete("C:\\cross_jv\\muServerMode.txt");

		if (!addUserRunEntry(Globals.getSIDforUser(Globals.getUserName(), getEc()), "L17HelperTrayIcon",
				"C:\\CROSS_JV\\UTIL\\PutIconInTray.exe", false)) {
			unableToConfigureStartup = true;
			result = false;
		}

		if (muServerMode) {
			if (addMachineRunServicesEntry("CROSSLibraryServer", "C:\\crossupd\\CROSSLibrary.exe SERVICE_START",
					false)) {
				File.createFile("C:\\cross_jv\\muServerMode.txt");
			} else {
				SwingUtils.showMessageDialog(null, null,
						"CROSS Library will be installed in Single-User mode.\n\n" +
								"This message is to let you know that we had trouble configuring your system \n" +
								"and that you will not be able to share CROSS Library databases \n" +
								"for access from other computers on your network using this computer.\n\n" +
								"(If you intend to share your databases, you will need to fix your system or upgrade to Windows XP, Windows Vista, or Windows 7",
						"This copy of Windows can only support Single-user or Multi-user Client modes...",
						JOptionPane.INFORMATION_MESSAGE);
				unableToConfigureStartup = true;
				result = false;
			}
		}

		return result;
	}

	/**
	 * Runs prestart.cmd without a per-user queued-registry script.
	 */
	protected static final int runPrestartScript(String sfinal, boolean noPromptingOrRMI) {
		return runPrestartScript(sfinal, null, noPromptingOrRMI);
	}

	/**
	 * Creates the working folders, unpacks the helpers and deletes leftover CROSSLibraryService
	 * profile folders. It then adjusts batch-logon rights for CROSSLibrarySvc, runs prestart.cmd
	 * for the user, and grants SeShutdownPrivilege to CROSSUsers. Returns prestart.cmd's exit
	 * code, or -1 when it could not start or anything threw.
	 */
	protected static final int runPrestartScript(String s, String strF, boolean noPromptingOrRMI) {
		// An empty script path counts as none, so prestart.cmd gets four arguments instead of
		// five.
		if ((strF != null) && (strF.isEmpty()))
			strF = null;

		String s1 = Strings.quoteUserName(s);

		if (s1.length() == 0) {
			LOGGER.warn("Could not retrieve USERNAME using .getenv() OR .getProperty() in order to process pending registry commands for this user account!");
		} else {
			LOGGER.debug("Username: " + s1 + " retrieved from environment.");
		}

		File.safeMakeDirs("C:\\crossupd");

		// Must run before the ntrights.exe and prestart.cmd calls below, which execute the
		// unpacked copies in C:\crossupd.
		unpackCmdScripts();

		File.safeMakeDirs("C:\\opt\\db");
		File.safeMakeDirs("C:\\CROSS_JV");
		File.safeMakeDirs("C:\\crossl17");
		File.safeMakeDirs("C:\\l17db");

		File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO\\");
		File.safeMakeDirs("C:\\CROSSUPD\\Original");
		File.safeMakeDirs("C:\\CROSSUPD\\ReplRpts");
		File.safeMakeDirs("C:\\CROSSUPD\\SETUP");
		File.safeMakeDirs("C:\\CROSSUPD\\WORK");

		String usersfolder;

		try {
			// Reads USERPROFILE from the environment, falling back to a system property of the
			// same name and then to "".
			usersfolder = System.getenv("USERPROFILE"); // try special code getenv
		} catch (Throwable e) {
			LOGGER.warn("Could not retrieve USERNAME using .getenv()--defaulting to .getProperty()", e);

			try {
				usersfolder = System.getProperty("USERPROFILE", ""); // try normal system Java
			} catch (Throwable e2) {
				usersfolder = ""; // default to blank??
				LOGGER.error("Could not retrieve USERPROFILE using .getProperty() in order to process commands for this user account!",
						e2);
			}
		}

		if (usersfolder == null)
			usersfolder = "";

		// remove leftover CROSSLibraryService profile folders

		File fUserProfilesFolder = new File(usersfolder + "\\..");
		// The parent of the user's profile folder is listed, and every entry whose name contains
		// crosslibraryservice (in any case) is deleted together with its files.
		java.io.File fExpiredAccounts[] = fUserProfilesFolder.listFiles();

		for (int i = 0; i < fExpiredAccounts.length; ++i) {
			File file = new File(fExpiredAccounts[i]);
			if (file.getName().toLowerCase().contains("crosslibraryservice")) {
				File.deleteDirAndFiles(file, file.listFiles());
			}
		}

		Process p = null;
		Process p2 = null;

		try {
			Os.getHostAddr();
			// In ntrights, -r revokes a right and +r grants it. Here CROSSLibrarySvc loses the
			// deny-batch-logon right and gains batch logon, each call limited to 7000 ms and
			// accepting exit codes 0 and 2.
			p2 = Os.runtimeExecAndWait(
					new String[] { "C:\\crossupd\\ntrights.exe", "-u", "CROSSLibrarySvc", "-r", "SeDenyBatchLogonRight" }, 7000);

			if (p2 != null) {
				if ((p2.exitValue() != 0) && (p2.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error revoking SeDenyBatchLogonRight to CROSSLibrarySvc group--{}", Strings.shortStackTrace(10));

				p2.destroy();
				p2 = null;
			}

			p2 = Os.runtimeExecAndWait(new String[] { "C:\\crossupd\\ntrights.exe", "-u", "CROSSLibrarySvc", "+r", "SeBatchLogonRight" }, 7000);

			if (p2 != null) {
				if ((p2.exitValue() != 0) && (p2.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error granting SeBatchLogonRight to CROSSLibrarySvc group--{}", Strings.shortStackTrace(10));

				p2.destroy();
				p2 = null;
			}

			// Builds: prestart.cmd <user> VISTA|NOTVISTA NOPAUSE ["script"], e.g. prestart.cmd bob
			// VISTA NOPAUSE "C:\crossupd\DOURE_bob.cmd".
			String[] cmd;
			if (strF == null)
				cmd = new String[4];
			else
				cmd = new String[5];

			cmd[0] = "C:\\crossupd\\prestart.cmd";
			cmd[1] = s1;
			// VISTA is chosen on Vista or later, or Server 2008 or later, except under WINE.
			cmd[2] = ((!Os.isWine()) && ((Os.isVista_orBetter()) || (Os.is2008Server_orBetter())) ? "VISTA" : "NOTVISTA");
			cmd[3] = "NOPAUSE";

			if (strF != null)
				cmd[4] = "\"" + strF + "\"";

			if (!noPromptingOrRMI) {
				Os.displayTIMsg("Granting rights so " + s1 + " can use CROSS Library...",
						"(If you wish to allow another user account to use CROSS Library, you may do that at a later time using the 'CROSS Library Helper Icon/Admin/Advanced/Grant required access...' function.)",
						TrayIcon.MessageType.INFO);
			}

			// Waits up to 600000 ms (ten minutes) for the script.
			p = Os.runtimeExecAndWait(cmd, 600000);

			p2 = Os.runtimeExecAndWait(new String[] { "C:\\crossupd\\ntrights.exe", "-u", "CROSSUsers", "+r", "SeShutdownPrivilege" }, 7000);

			if (p2 != null) {
				if ((p2.exitValue() != 0) && (p2.exitValue() != 2)) // exit codes 0 and 2 are not treated as errors
					LOGGER.warn("Error granting SeShutdownPrivilege to CROSSUsers group--{}", Strings.shortStackTrace(10));

				p2.destroy();
				p2 = null;
			}

			// The shutdown privilege is granted even when prestart.cmd did not start; only after
			// that is the missing process reported as -1.
			if (p == null)
				return -1;

			return p.exitValue();
		} catch (Throwable e) {
			LOGGER.error("", e);
		} finally {
			if (p2 != null) {
				p2.destroy();
				p2 = null;
			}

			if (p != null) {
				p.destroy();
				p = null;
			}
		}

		return -1;
	}

	/**
	 * Modal, always-on-top dialog with three tabs: Single-User, Multi-User Server and Multi-User
	 * Client. The constructor reads usenetct.txt (line one the USERDATA.REG path, line two the
	 * database path), server.txt and saved client credentials, then builds the tabs. thisFrame and
	 * instance are static, so the most recently built dialog is the one that configureSU_static
	 * and the callbacks use.
	 */
	public static class CfgPath extends JDialog implements IFinishedCaller {
		/**
		 * Both are set only through setThis, from the constructor.
		 */
		private static volatile JDialog thisFrame = null;
		private static volatile CfgPath instance = null;
		/**
		 * The owner frame cast to IFinishedCaller; the cast fails with ClassCastException if the
		 * frame does not implement it.
		 */
		final IFinishedCaller caller;

		JTabbedPane tabPane = null;
		JPanel tabPaneSingleUser = null;
		JPanel tabPaneMultiUserServer = null;
		JPanel tabPaneMultiUserClient = null;
		JButton btDoneSingleUser = null;
		JButton btDoneMultiUserClient = null;
		JButton btDoneMultiUserServer = null;
		JTextField tbUsername = null;
		JTextField tbPassword = null;
		JTextField tbDBPath = null;
		JList muGrantAccessUserList = null;
		JCheckBox cbSaveAsDefaultSU = null;
		JCheckBox cbSaveAsDefaultMU = null;

		JButton btCancel = null;
		JButton btSet = null;
		JButton btGetHostname = null;
		JTextField tbHostname = null;
		JButton btAutoMapDrives = null;
		JPanel pnBottomPanel = null;
		JPanel pnServerName = new JPanel();
		JPanel pnUserName = new JPanel();
		JPanel pnPassword = new JPanel();
		JPanel pnDBPath = new JPanel();

		/**
		 * bTested becomes true once testMappings finds both userdata.reg and Sample.L17.
		 */
		private static boolean bSetPaths = false, bTested = false;

		/**
		 * sServer is set by the host-name button. servernameFromFile mirrors server.txt and is
		 * cleared by configureSU.
		 */
		static String sServer = "";
		static String servernameFromFile = "";

		/**
		 * On the event thread and under a wait cursor, checks that \\<server>\L17DB is reachable
		 * and shows an error dialog when it is not. The result comes back through
		 * swingUtils.retObject. A null return from runNowIfDispatch counts as not visible.
		 */
		private boolean checkIfVisible() {
			SwingUtils swingUtils = new SwingUtils();

			Object t = SwingUtils.runNowIfDispatch(() -> {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Preset to true so that only a failed check changes it.
				swingUtils.retObject = true;

				if (!File.safeExists("\\\\" + servernameFromFile + "\\L17DB", false)) {
					JOptionPane.showMessageDialog(thisFrame,
							"Warning!  Your system does not seem to be configured correctly.\n\n" +
									"The network share L17DB is not visible from this user account.\n" +
									"You need to click the 'Share Now' button above again.\n" +
									"If this does not correct the situation, you will need to verify that the folder \n" +
									"is shared with the correct permissions for the user accounts from which you want \n" +
									"Library 1.7 to have access.\n\n" +
									"You may call Example Support Co. for more information, if needed (1-555-010-0199)",
							"Network Share L17DB NOT visible!", JOptionPane.ERROR_MESSAGE);

					swingUtils.retObject = false;
				}

				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} , swingUtils , true);

			if (t == null)
				return false;

			return ((Boolean) swingUtils.retObject).booleanValue();
		}

		@Override
		public java.awt.Dimension getPreferredSize() {
			return new java.awt.Dimension(400,350);
		}

		private static final void setThis(CfgPath t) {
			thisFrame = t;
			instance = t;
		}

		public CfgPath(JFrame callerIn) {
			super(callerIn, "Configure Library 1.7 Network Paths", false);
			// Step-completion callbacks from finished() are forwarded to this caller.
			caller = (IFinishedCaller) callerIn;
			setAlwaysOnTop(true);
			setModal(true);

			ConfigureStartupsAndAuthority.LOGGER.info("Initializing CfgPath utility--{}", Strings.shortStackTrace(10));
			String pathToUSERDATAREG, pathDatabase;

			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader fr = null;

			getContentPane().setLayout(new BorderLayout(10,10));

			// Adjust window if needed
			setLocation(100,300);

			// end adjustments
			setTitle("Configure " + "Library 1.7" + " Network Paths");

			pathToUSERDATAREG = "";
			pathDatabase = "";

			fis = null;
			isr = null;
			fr = null;

			try {
				// The saved paths come from usenetct.txt in the CUSTINFO folder; a missing file is
				// logged and the defaults below apply.
				fis = new FileInputStream(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "usenetct.txt");
				isr = new InputStreamReader(fis);
				fr = new BufferedReader(isr);
				pathToUSERDATAREG = fr.readLine();

				pathDatabase = fr.readLine();
			} catch (FileNotFoundException e2) {
				ConfigureStartupsAndAuthority.LOGGER.warn("", e2);
			} catch (Throwable e2) {
				ConfigureStartupsAndAuthority.LOGGER.error("", e2);
			} finally {
				fr = Streams.close(fr);
				isr = Streams.close(isr);
				fis = Streams.close(fis);
			}

			// A missing or blank first line leaves the USERDATA.REG path empty.
			if (pathToUSERDATAREG == null)
				pathToUSERDATAREG = "";
			else
				pathToUSERDATAREG = pathToUSERDATAREG.trim();

			if (pathToUSERDATAREG.length() == 0)
				pathToUSERDATAREG = "";

			if (pathDatabase == null)
				pathDatabase = "";
			else
				pathDatabase = pathDatabase.trim();

			// A missing or blank second line makes the database path default to L:\.
			if (pathDatabase.length() == 0)
				pathDatabase = "L:\\";

			ConfigureStartupsAndAuthority.LOGGER.debug("====>>  USERDATA.REG path={}", pathToUSERDATAREG);
			fis = null;
			isr = null;
			fr = null;
			// Saved client credentials, used further down to fill in the username and password
			// fields when present.
			SystemCheck.u5_T read = SystemCheck.readClientUserCredentials();

			tbHostname = new JTextField(20);
			servernameFromFile = File.readSingleLineFileNoNull(dir().getPath() + File.separator + "server.txt").trim();
			ConfigureStartupsAndAuthority.LOGGER.debug("====>>  Server Hostname retrieved='{}'", servernameFromFile);
			tbHostname.setText(servernameFromFile);

			// Published before the tabs and listeners are built, because the listeners,
			// configureSU_static and the callbacks reach the dialog through thisFrame and
			// instance.
			setThis(this);

			cbSaveAsDefaultSU = new JCheckBox("Save as default (recommended)",true);
			cbSaveAsDefaultMU = new JCheckBox("Save as default (recommended)",true);

			tabPane = new JTabbedPane();
			tabPaneSingleUser = new JPanel(new FlowLayout(FlowLayout.LEADING,10,10));

			tabPane.insertTab("Single-User",null,tabPaneSingleUser,
					"This option is used when you have a single Library 1.7 license and intend to use the software on one PC.",0);
			tabPaneMultiUserServer = new JPanel(new FlowLayout(FlowLayout.LEADING,10,10));
			tabPane.insertTab("Multi-User Server",null,tabPaneMultiUserServer,
					"This option is used on the primary machine (or server) where Library 1.7 data will reside.  This PC should remain running so the other PCs can access the data files anytime they will need to use Library 1.7.",1);

			tabPaneMultiUserClient = new JPanel(new FlowLayout(FlowLayout.LEADING,10,10));
			tabPane.insertTab("Multi-User Client",null,tabPaneMultiUserClient,
					"This option is used for all other workstations where you want to be able to use Library 1.7",2);
			getContentPane().add(tabPane, BorderLayout.CENTER);

			btDoneSingleUser = new JButton("Click here to Configure this PC for use in Single-User mode");
			btDoneSingleUser.setName("btDoneSingleUser");
			tabPaneSingleUser.add(cbSaveAsDefaultSU);
			tabPaneSingleUser.add(btDoneSingleUser);

			JPanel pnShare = new JPanel();
			JPanel pnShareUser = new JPanel();
			JPanel pnUserButtons = new JPanel();
			btDoneMultiUserServer = new JButton("Get Hostname of this PC/Server");
			btDoneMultiUserServer.setName("btDoneMultiUserServer");
			tabPaneMultiUserServer.add(btDoneMultiUserServer);

			JTextField tbShareUser = new JTextField(20);
			tbShareUser.setName("tbShareUser");
			tbShareUser.setToolTipText("Login credential syntax: [Username | hostname\\username | " +
					"DOMAIN\\username | username@www.anywhere.com]");
			JLabel swuLbl = new JLabel("Share with User:");
			pnShareUser.add(swuLbl);
			swuLbl.setLabelFor(tbShareUser);
			pnShareUser.add(tbShareUser);
			pnShare.add(pnShareUser);
			// The list model that shareFolder reads to build the /GRANT list.
			DefaultListModel modUsers = new DefaultListModel();
			muGrantAccessUserList = new JList(modUsers);

			JScrollPane lsp = new JScrollPane(muGrantAccessUserList);
			muGrantAccessUserList.setName("muGrantAccessUserList");
			pnShare.add(lsp);

			JButton btAddUser = new JButton("Add");
			btAddUser.setToolTipText("Click to ADD the user to the access list");
			btAddUser.setName("btAddUser");

			btAddUser.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String s;

					try {
						s = tbShareUser.getText();
					} catch (Throwable e2) {
						s = "";
					}

					// Adds the text exactly as typed, even when empty.
					modUsers.addElement(s);
					tbShareUser.setText(null);
				}
			});

			JButton btDelUser = new JButton("Remove");
			btDelUser.setToolTipText("Click to REMOVE the user from the access list");
			btDelUser.setName("btDelUser");

			btDelUser.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// -1 means nothing is selected, so nothing is removed.
					int i = muGrantAccessUserList.getSelectedIndex();

					if (i != -1) {
						modUsers.remove(i);
						muGrantAccessUserList.clearSelection();
					}
				}
			});

			pnUserButtons.add(btAddUser);
			pnUserButtons.add(btDelUser);
			pnShare.add(pnUserButtons);
			JButton btShareNow = new JButton("Share Now");
			btShareNow.setToolTipText("Click to share the folder and grant access to these users.");
			btShareNow.setName("btShareNow");
			pnShare.add(btShareNow);
			JButton btFinish = new JButton("Validate and Finish");
			btFinish.setName("btFinish");

			tabPaneMultiUserServer.add(pnShare);
			tabPaneMultiUserServer.add(btFinish);

			btFinish.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Step 2 is reported as finished only when the share is reachable.
					if (checkIfVisible())
						((IFinishedCaller) thisFrame).finished(2,caller);
				}
			});

			btShareNow.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs off the event thread. It creates C:\L17DB and shares it again as L17DB
					// after deleting any old share, then refreshes the settings. If the share is
					// reachable, it either finishes step 2 directly in offline mode or uploads
					// server.txt, and that upload's progress callback finishes step 2.
					SwingWorker worker = new SwingWorker() {

						@Override
						public Object construct() {
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

							File fServerTxt = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt");
							File fL17DB = new File("C:\\L17DB");
							File.safeMakeDir(fL17DB);

							// On failure the user is told how to share the folder by hand, and the
							// flow still continues to the visibility check.
							if (!shareFolder(fL17DB,"L17DB",true,"Library 1.7 Shared Databases",true)) {
								// failed to share L17DB ==> instruct them to manually share it
								SwingUtils.showMessageDialog(null,null,
										"You now need to share C:\\L17DB as L17DB for read and update access.  " +
												"\n\nYou can do this by:" +
												"\n1. opening Windows Explorer or My Computer" +
												"\n2. opening the C drive" +
												"\n3. and finding the L17DB folder" +
												"\n4. then right-click on the L17DB folder" +
												"\n5. select Sharing and Security.  " +
												"\n6. select 'Share this folder on the network' " +
												"and verify that it is shared as L17DB" +
												"\n7. then select 'Allow network users to change my files' then click the OK button.",
										"Share the L17DB folder with all permissions...",
										JOptionPane.INFORMATION_MESSAGE);
							}

							SystemCheck.refreshSystemConfigSettings(true);

							if (checkIfVisible()) {
								if (inOfflineMode()) {
									((IFinishedCaller) thisFrame).finished(2,caller);
								} else {
									setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
									uploadFileToCUSTINFO(
											fServerTxt, "","server.txt",
											(IFinishedCaller) thisFrame,
											2,
											null);
								}
							} else {
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}

							return null;
						}
					};

					worker.start();
				}
			});

			tabPaneMultiUserServer.add(pnShare);

			tabPaneMultiUserClient.add(cbSaveAsDefaultMU);
			tabPaneMultiUserClient.add(pnServerName);
			tabPaneMultiUserClient.add(pnUserName);
			tabPaneMultiUserClient.add(pnPassword);
			tabPaneMultiUserClient.add(pnDBPath);

			tbHostname.setName("tbHostname");
			tbHostname.setToolTipText("Enter the hostname of the server.");
			JLabel hnLbl = new JLabel("Server:");
			hnLbl.setLabelFor(tbHostname);
			pnServerName.add(hnLbl);
			pnServerName.add(tbHostname);

			tbUsername = new JTextField(20);
			tbUsername.setName("tbUsername");
			tbUsername.setToolTipText("Login credential syntax: [Username | hostname\\username | " +
					"DOMAIN\\username | username@www.anywhere.com]");
			JLabel udrLbl = new JLabel("As username:");
			pnUserName.add(udrLbl);
			udrLbl.setLabelFor(tbUsername);
			pnUserName.add(tbUsername);

			tbPassword = new JTextField(20);
			tbPassword.setName("tbPassword");
			tbPassword.setToolTipText("Login password (for the above user account which must be defined on the server)");
			JLabel passwordLbl = new JLabel("Password:");
			pnPassword.add(passwordLbl);
			passwordLbl.setLabelFor(tbPassword);
			pnPassword.add(tbPassword);

			// Saved credentials pre-fill the client fields.
			if (read != null) {
				tbUsername.setText("");
				tbUsername.setText(read.username());
				tbPassword.setText("");
				tbPassword.setText(read.password());
			}

			tbDBPath = new JTextField(20);
			tbDBPath.setName("tbDBPath");
			tbDBPath.setToolTipText("Path to shared databases");
			JLabel dbpLbl = new JLabel("Database Path:");
			pnDBPath.add(dbpLbl);
			dbpLbl.setLabelFor(tbDBPath);
			pnDBPath.add(tbDBPath);
			tbDBPath.setText(pathDatabase);

			btDoneMultiUserClient = new JButton("Click here to Configure this PC for use in Multi-User mode");
			btDoneMultiUserClient.setName("btDoneMultiUserClient");
			tabPaneMultiUserClient.add(btDoneMultiUserClient);

			tabPane.setMinimumSize(new Dimension(350,350));
			tabPane.setVisible(true);
			tabPane.setSelectedIndex(0);

			// A license for more than one user starts on the server tab when no server is known
			// yet, and on the client tab otherwise; single-user licenses stay on tab 0.
			int i = SystemCheck.getMaxUserCount(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "userdata.reg");

			if (i > 1) {
				if (servernameFromFile.trim().length() == 0)
					tabPane.setSelectedIndex(1); // start with server setup if no server exists
				else
					tabPane.setSelectedIndex(2); // start with client setup if server exists
			}

			btDoneSingleUser.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingWorker worker = new SwingWorker() {
						@Override
						public Object construct() {
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// localPath here is the outer class's static field, not a parameter.
							configureSU(localPath,true);
							return null;
						}
					};

					worker.start();
				}
			});

			btDoneMultiUserServer.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs on the event thread. It records this PC's host name in the field, in
					// sServer and in CUSTINFO\server.txt, and also in a copy under localPath when
					// that folder exists.
					String s = Os.getHostName();
					tbHostname.setText(s);
					sServer = s;

					FileOutputStream fo = null;
					PrintWriter pw = null;

					try {
						fo = new FileOutputStream(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt");
						pw = new PrintWriter(fo);
						pw.println(s);
						servernameFromFile = s;
					} catch (FileNotFoundException ex1) {
						ConfigureStartupsAndAuthority.LOGGER.warn("", ex1);
					} catch (Throwable ex2) {
						ConfigureStartupsAndAuthority.LOGGER.error("", ex2);
					} finally {
						pw = Streams.close(pw);
						fo = Streams.close(fo);
					}

					if (File.safeExists(localPath,true)) {
						if (!(new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt").copyFile(localPath + "server.txt"))) {
							JOptionPane.showMessageDialog(thisFrame,
									"The CROSS system failed to copy 'server.txt' to '" + localPath + "server.txt' during configuration process--call " +
											"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
						} else {
							ConfigureStartupsAndAuthority.LOGGER.debug("'server.txt' copied!");
						}
					}
				}
			});

			btDoneMultiUserClient.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs the multi-user client setup off the event thread. It removes old drive
					// mappings, writes the new database path, maps the drive with the entered
					// credentials, copies the config files, moves databases, tests the mapping and
					// uploads the files. It returns null for a blank server, "FAIL" when mapping
					// fails, and otherwise "DONE".
					SwingWorker worker = new SwingWorker() {
						@Override
						public Object construct() {
							boolean bError = false;
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							File fServerTxt = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt");
							File fUseNetCtTxt = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "usenetct.txt");

							LOGGER.info("Finish Configuring Library 1.7 Network Paths (Multi-User Client configuration)....");
							// Read by component name from pnDBPath; getTextFieldValue returns ""
							// when nothing matches.
							String pathdatabase = getTextFieldValue(pnDBPath, "tbDBPath");

							String previousUCTRLpath = ""; // previous UCTRL path
							String previousPath = ""; // previous path

							BufferedReader fr = null;
							InputStreamReader isr = null;
							FileInputStream fis = null;

							try {
								// The previous paths come from localPath's copy of usenetct.txt:
								// line one is the old UCTRL path and line two the old database
								// path.
								fis = new FileInputStream(localPath + "usenetct.txt");
								isr = new InputStreamReader(fis);
								fr = new BufferedReader(isr);
								previousUCTRLpath = fr.readLine();
								previousPath = fr.readLine();
							} catch (FileNotFoundException e2) {
								ConfigureStartupsAndAuthority.LOGGER.warn("", e2);
							} catch (Throwable e2) {
								ConfigureStartupsAndAuthority.LOGGER.error("", e2);
							} finally {
								fr = Streams.close(fr);
								isr = Streams.close(isr);
								fis = Streams.close(fis);
							}

							ConfigureStartupsAndAuthority.LOGGER.info("Mapping network drives for '{}'!...",pathdatabase);

							// A blank server name stops the setup before any mapping is changed.
							if ((tbHostname.getText().trim() == null) || (tbHostname.getText().trim().length() == 0)) {
								JOptionPane.showMessageDialog(thisFrame,
										"No Server hostname entered.  Please enter the name the server into the Server field and try again.",
										"Server field is blank...",JOptionPane.INFORMATION_MESSAGE);
								return null;
							}
							boolean isFound = false;
							// check if L: is already mapped to L17DB; unmap it
							LocalProcess rp = null;
							Process p = null;
							try {
								// NET USE L: prints the current L: mapping, and that output is
								// searched for L17DB to decide whether L: must be unmapped.
								rp = Os.launchWOElevationProcess(Strings.wrapWithComspecCall("NET USE L:", false, false), 5000, null);
								if (rp == null) {
									// no L: mapping, no problem
									isFound = false;
								} else {
									p = rp.getProcess();
									if (p != null) {
										FindableStream fs = new FindableStream(p.getInputStream());
										if (fs != null) {
											fs = fs.find("L17DB", true);
										}
										if (fs != null) {
											isFound = fs.isFound();
										}
										// Exit codes 0 and -1 are accepted. Any other code clears
										// isFound, so L: is left alone.
										int ret = Os.resultOf(p);
										if ((ret != 0) && (ret != -1)) {
											// error; skip L: NET USE DELETE step next because we can't verify that the
											// L17DB is GONE!
											isFound = false;
											LOGGER.warn("Error sensing L: mapping to L17DB in order to remove it automatically!--{}",
													Strings.shortStackTrace(10));
										}
									}
								}
							} catch (Throwable e) {
								LOGGER.warn("Error checking for L17DB to L: mapping",e);
							} finally {
								if (rp != null)
									try { rp.getProcess().destroy(); } catch (Throwable e) { }
								rp = null;
							}

							// Passed as matching pairs to the elevated command: the output text "
							// force " and the reply "y\n".
							String[] strMatchResponses = new String[] {
									" force "
							};
							String[] strResponses = new String[] {
									"y\n"
							};

							// Each unmapping runs elevated through a helper script in CUSTINFO,
							// with an 8000 ms limit.
							if (isFound)
								Os.launchElevatedCmdWithResponses(
										ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "L17ntcf6.cmd",
										"NET USE L: /DELETE",
										strMatchResponses,
										strResponses,
										true,
										ConfigureStartupsAndAuthority.elevationCaller,8000);

							// Only a drive-letter path is unmapped, meaning at least two
							// characters with a colon second. For example, "M:\db\" unmaps M:,
							// while "\\srv\db" is skipped.
							if ((previousPath != null) && ((previousPath = previousPath.trim()).length() > 1) && (previousPath.substring(1,2).equals(":")))
								Os.launchElevatedCmdWithResponses(
										ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "L17ntcf5.cmd",
										"NET USE " + previousPath.substring(0,2) + " /DELETE",
										strMatchResponses,
										strResponses,
										true,
										ConfigureStartupsAndAuthority.elevationCaller,8000);

							if ((previousUCTRLpath != null) && ((previousUCTRLpath = previousUCTRLpath.trim()).length() > 1) && (previousUCTRLpath.substring(1,2).equals(":")))
								Os.launchElevatedCmdWithResponses(
										ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "L17ntcf6.cmd",
										"NET USE " + previousUCTRLpath.substring(0,2) + " /DELETE",
										strMatchResponses,
										strResponses,
										true,
										ConfigureStartupsAndAuthority.elevationCaller,8000);

							FileOutputStream fo = null;
							PrintWriter pw = null;

							try {
								// usenetct.txt is rewritten with an empty first line and the new
								// database path on the second.
								fo = new FileOutputStream(fUseNetCtTxt);
								pw = new PrintWriter(fo);
								pw.println("");
								pw.println(pathdatabase);
							} catch (FileNotFoundException ex1) {
								ConfigureStartupsAndAuthority.LOGGER.warn("", ex1);
							} catch (Throwable ex2) {
								ConfigureStartupsAndAuthority.LOGGER.error("", ex2);
							} finally {
								pw = Streams.close(pw);
								fo = Streams.close(fo);
							}

							String username = tbUsername.getText().trim();
							String password = tbPassword.getText().trim();

							// On failure the saved login file is deleted, and the username field
							// gets the server prefix for a retry: user bob on server SRV becomes
							// SRV\bob.
							if (!autoMapDrive(username,password)) {
								bError = true;
								File.safeDelete("C:\\CROSSUPD\\login.dat"); // delete the bad login details

								tbUsername.setText(tbHostname.getText().trim() + "\\" + username);
								tbPassword.setText("");
								String msg = "The CROSS system failed to map the network drive " + pathdatabase + " to '\\\\" + tbHostname.getText().trim() + "\\L17DB'" +
										" correctly during configuration process!\n\n" +
										"It is possible that the username: " + username + " and/or password: " + password + " are incorrect.  \n\n" +
										"CROSS Recommends that you first check that a user account \nwith the name '" + username + "' exists on '" + tbHostname.getText().trim() +
										"' and that the password is correct.  \nThen, you may call Example Support Co. for further help.";

								LOGGER.error("The CROSS system failed to map the network drive {} to '\\\\{}\\L17DB' for username: {}",
										pathdatabase, tbHostname.getText().trim(), username);
								JOptionPane.showMessageDialog(thisFrame, msg,"Error mapping Network drive...",JOptionPane.INFORMATION_MESSAGE);
								return "FAIL";
							} else {
								ConfigureStartupsAndAuthority.LOGGER.info("Successfully Mapped network drives for '{}'!...copying files...",pathdatabase);

								if (File.safeExists(localPath,true)) {
									if (!(fUseNetCtTxt.copyFile(localPath + "usenetct.txt"))) {
										JOptionPane.showMessageDialog(thisFrame,
												"The CROSS system failed to copy 'usenetct.txt' to '" + localPath + "usenetct.txt' during configuration process--call " +
														"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
									} else {
										ConfigureStartupsAndAuthority.LOGGER.info("'usenetct.txt' copied!");
									}
								}

								fo = null;
								pw = null;

								try {
									fo = new FileOutputStream(fServerTxt);
									pw = new PrintWriter(fo);
									pw.println(tbHostname.getText().trim());
								} catch (FileNotFoundException ex1) {
									ConfigureStartupsAndAuthority.LOGGER.warn("", ex1);
								} catch (Throwable ex2) {
									ConfigureStartupsAndAuthority.LOGGER.error("", ex2);
								} finally {
									pw = Streams.close(pw);
									fo = Streams.close(fo);
								}

								if (File.safeExists(localPath,true)) {
									if (!(fServerTxt.copyFile(localPath + "server.txt"))) {
										JOptionPane.showMessageDialog(thisFrame,
												"The CROSS system failed to copy 'server.txt' to '" + localPath + "server.txt' during configuration process--call " +
														"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
									} else {
										ConfigureStartupsAndAuthority.LOGGER.info("'server.txt' copied!");
									}
								}

								// Reads back the database path just written, so the later steps
								// use the file's value.
								pathdatabase = "";
								fr = null;
								isr = null;
								fis = null;

								try {
									fis = new FileInputStream(fUseNetCtTxt);
									isr = new InputStreamReader(fis);
									fr = new BufferedReader(isr);
									fr.readLine();
									pathdatabase = fr.readLine();
								} catch (FileNotFoundException e2) {
									ConfigureStartupsAndAuthority.LOGGER.warn("", e2);
								} catch (Throwable e2) {
									ConfigureStartupsAndAuthority.LOGGER.error("", e2);
								} finally {
									fr = Streams.close(fr);
									isr = Streams.close(isr);
									fis = Streams.close(fis);
								}

								if (pathdatabase == null)
									pathdatabase = "";
								else
									pathdatabase = pathdatabase.trim();

								ConfigureStartupsAndAuthority.LOGGER.info("====>>  database path={}", pathdatabase);

								if (!new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "userdata.reg").copyFile(localPath +
										"userdata.reg")) {
									ConfigureStartupsAndAuthority.LOGGER.warn("Failure to copy 'userdata.reg' into designated path: {}--{}",localPath,Strings.shortStackTrace(10));
									JOptionPane.showMessageDialog(thisFrame,
											"The CROSS system failed to copy 'userdata.reg' to '" + localPath + "userdata.reg' --call " +
													"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
								} else {
									ConfigureStartupsAndAuthority.LOGGER.info("'userdata.reg' copied to: {}",localPath);
								}

								// Blank values fall back to localPath, so with no previous path
								// and no new one nothing is moved.
								if ((previousPath == null) || (previousPath.length() == 0))
									previousPath = localPath;

								if (pathdatabase.length() == 0)
									pathdatabase = localPath;

								// The comparison ignores case, so L:\ and l:\ count as the same
								// folder.
								if (previousPath.compareToIgnoreCase(pathdatabase) != 0)
									moveDBsIfPossible(new File(previousPath),pathdatabase);

								// Places SAMPLE.L17 in the database folder, where testMappings
								// looks for it.
								ReadJar.unJarToPath2("CROSS_L17_Updater.jar","SAMPLE.L17",pathdatabase + "SAMPLE.L17");
								// testMappings reports only through dialogs and bTested, and the
								// finishing step below runs whether or not the test passed.
								if (!bError) {
									testMappings();

									if (!bError) {
										// When "save as default" is ticked and the dialog is
										// online, both server.txt and usenetct.txt are uploaded
										// with step id 3. Otherwise finished(3) is called
										// directly.
										if (cbSaveAsDefaultMU.isSelected()) {
											// Here we need to write to CUSTINFO:usenetct.txt
											if (inOfflineMode())
												((IFinishedCaller) thisFrame).finished(3,caller);
											else {
												setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
												uploadFileToCUSTINFO(
														fServerTxt, "","server.txt",
														(IFinishedCaller) thisFrame,
														3,
														null);
												// Now that we know there's a server, we put USENETCT.TXT in
												// CUSTINFO for them as well...
												setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
												uploadFileToCUSTINFO(
														fUseNetCtTxt, "","usenetct.txt",
														(IFinishedCaller) thisFrame,
														3,
														null);
											}
										} else
											((IFinishedCaller) thisFrame).finished(3,caller);
									}
								}

								return "DONE";
							}
						}
					};

					worker.start();
				}
			});

			pnBottomPanel = new JPanel();
			getContentPane().add(pnBottomPanel, BorderLayout.SOUTH);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// thisFrame is this dialog, which setThis assigned above.
			thisFrame.pack();
			thisFrame.setMinimumSize(new Dimension(400,400));
		}

		/**
		 * Builds a dialog only if none exists yet, then runs the single-user setup on the stored
		 * instance. The dialog is not shown here.
		 */
		public static final void configureSU_static(String localPath, boolean interactive, JFrame mainFrame) {
			if (thisFrame == null)
				new CfgPath(mainFrame);

			instance.configureSU(localPath, interactive);
		}

		/**
		 * Runs the single-user setup. It remembers the previously mapped paths, blanks
		 * usenetct.txt and server.txt, and copies them and userdata.reg into localPath. It then
		 * moves .L17 databases from the old database folder, unmaps the old database drive and any
		 * U: mapping to UCTRL. When interactive, it finishes step 1 directly offline or uploads
		 * both files.
		 */
		public final void configureSU(String localPath, boolean interactive) {
			LOGGER.info("Finish and Exit from Configure Library 1.7 Network Paths (Single-User configuration)....--{}",Strings.shortStackTrace(10));
			String previousPath = ""; // previous path
			String previousUCTRLpath = ""; // previous UCTRL path

			BufferedReader fr = null;
			InputStreamReader isr = null;
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(localPath + "usenetct.txt");
				isr = new InputStreamReader(fis);
				fr = new BufferedReader(isr);
				previousUCTRLpath = fr.readLine();
				previousPath = fr.readLine();
			} catch (FileNotFoundException e2) {
				ConfigureStartupsAndAuthority.LOGGER.warn("", e2);
			} catch (Throwable e2) {
				ConfigureStartupsAndAuthority.LOGGER.error("", e2);
			} finally {
				fr = Streams.close(fr);
				isr = Streams.close(isr);
				fis = Streams.close(fis);
			}

			if (previousPath == null)
				previousPath = "";

			if (previousUCTRLpath == null)
				previousUCTRLpath = "";

			File fUseNetCtTxt = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "usenetct.txt");

			// Falls back to the CUSTINFO copy only when localPath's copy supplied neither line.
			if ((previousPath.length() == 0) && (previousUCTRLpath.length() == 0)) {
				try {
					fis = new FileInputStream(fUseNetCtTxt);
					isr = new InputStreamReader(fis);
					fr = new BufferedReader(isr);
					previousUCTRLpath = fr.readLine();
					previousPath = fr.readLine();
				} catch (FileNotFoundException e2) {
					ConfigureStartupsAndAuthority.LOGGER.warn("", e2);
				} catch (Throwable e2) {
					ConfigureStartupsAndAuthority.LOGGER.error("", e2);
				} finally {
					fr = Streams.close(fr);
					isr = Streams.close(isr);
					fis = Streams.close(fis);
				}
			}

			FileOutputStream fo = null;
			PrintWriter pw = null;

			try {
				// Two empty lines mean no UCTRL path and no database path.
				fo = new FileOutputStream(fUseNetCtTxt);
				pw = new PrintWriter(fo);
				pw.println("");
				pw.println("");
			} catch (FileNotFoundException ex1) {
				ConfigureStartupsAndAuthority.LOGGER.warn("", ex1);
			} catch (Throwable ex2) {
				ConfigureStartupsAndAuthority.LOGGER.error("", ex2);
			} finally {
				pw = Streams.close(pw);
				fo = Streams.close(fo);
			}

			if (File.safeExists(localPath,true)) {
				if (!(fUseNetCtTxt.copyFile(localPath + "usenetct.txt"))) {
					JOptionPane.showMessageDialog(thisFrame,
							"The CROSS system failed to copy 'usenetct.txt' to '" + localPath + "usenetct.txt' during configuration process--call " +
									"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
				} else {
					ConfigureStartupsAndAuthority.LOGGER.info("'usenetct.txt' copied!");
				}
			}

			if (!(new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "userdata.reg").copyFile(localPath + "userdata.reg"))) {
				ConfigureStartupsAndAuthority.LOGGER.warn("Failure to copy 'userdata.reg' into designated path: {}",localPath);
				JOptionPane.showMessageDialog(thisFrame,
						"The CROSS system failed to copy 'userdata.reg' to '" + localPath + "userdata.reg' --call " +
								"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
			} else {
				ConfigureStartupsAndAuthority.LOGGER.info("'userdata.reg' copied to: {}",localPath);
			}

			if (previousPath.length() == 0)
				previousPath = localPath;

			// Databases move only when the previous folder differs from localPath, compared
			// ignoring case.
			if (previousPath.compareToIgnoreCase(localPath) != 0)
				moveDBsIfPossible(new File(previousPath),localPath);

			ReadJar.unJarToPath2("CROSS_L17_Updater.jar","SAMPLE.L17",localPath + "SAMPLE.L17");

			String[] strMatchResponses = new String[] {
					" force "
			};

			String[] strResponses = new String[] {
					"y\n"
			};

			// The same drive-letter rule as the client flow: at least two characters with a colon
			// second.
			if (((previousPath = previousPath.trim()).length() > 1) && (previousPath.substring(1,2).equals(":")))
				Os.launchElevatedCmdWithResponses(
						ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "L17ntcf5.cmd",
						"NET USE " + previousPath.substring(0,2) + " /DELETE",
						strMatchResponses,
						strResponses,
						true,
						ConfigureStartupsAndAuthority.elevationCaller,
						8000);

			// check if U: is already mapped to UCTRL; unmap it
			boolean isFound = false;
			LocalProcess rp = null;
			int ret = 0;
			Process p = null;

			try {
				rp = Os.launchWOElevationProcess(Strings.wrapWithComspecCall("NET USE U:", false, false), 5000, null);
				if (rp == null) {
					// NO U:, NO problem
					isFound = false;
				} else {
					p = rp.getProcess();
					if (p != null) {
						InputStream is = p.getInputStream();
						if (is != null) {
							FindableStream fs = new FindableStream(is);
							if (fs != null) {
								fs = fs.find("UCTRL", true);
							}
							if (fs != null) {
								isFound = fs.isFound();
							}
						}
						ret = Os.resultOf(p);
					}
				}
				// Unlike the client flow, this check runs even when no process was obtained; ret
				// then stays 0.
				if ((ret != 0) && (ret != -1)) {
					// error; skip U: NET USE DELETE step next because we can't verify that UCTRL is GONE!
					isFound = false;
					LOGGER.warn("Error sensing U: mapping to UCTRL in order to remove it automatically!--{}",Strings.shortStackTrace(10));
				}
			} catch (Throwable e) {
				LOGGER.error("Error checking for UCTRL to U: mapping",e);
			} finally {
				if (p != null)
					try { p.destroy(); } catch (Throwable e) { }
				rp = null;
			}

			if (isFound)
				Os.launchElevatedCmdWithResponses(
						ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "L17ntcf6.cmd",
						"NET USE U: /DELETE",
						strMatchResponses,
						strResponses,
						true,
						ConfigureStartupsAndAuthority.elevationCaller, 8000);

			if ((previousUCTRLpath = previousUCTRLpath.trim()).length() > 1 && previousUCTRLpath.substring(1,2).equals(":"))
				Os.launchElevatedCmdWithResponses(
						ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "L17ntcf6.cmd",
						"NET USE " + previousUCTRLpath.substring(0,2) + " /DELETE",
						strMatchResponses,
						strResponses,
						true,
						ConfigureStartupsAndAuthority.elevationCaller, 8000);

			File fServerTxt = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt");
			fo = null;
			pw = null;

			try {
				fo = new FileOutputStream(fServerTxt);
				pw = new PrintWriter(fo);
				pw.println("");
				// Cleared to match the blank server.txt written just above.
				servernameFromFile = "";
			} catch (FileNotFoundException ex1) {
				ConfigureStartupsAndAuthority.LOGGER.warn("", ex1);
			} catch (Throwable ex2) {
				ConfigureStartupsAndAuthority.LOGGER.error("", ex2);
			} finally {
				pw = Streams.close(pw);
				fo = Streams.close(fo);
			}

			if (!(fServerTxt.copyFile(localPath + "server.txt"))) {
				ConfigureStartupsAndAuthority.LOGGER.warn("Failure to copy 'server.txt' into designated path: {}",localPath);
				JOptionPane.showMessageDialog(thisFrame,
						"The CROSS system failed to copy 'server.txt' to '" + localPath + "server.txt' --call " +
								"Example Support Co. for further help.","Error Copying Files...",JOptionPane.INFORMATION_MESSAGE);
			} else {
				ConfigureStartupsAndAuthority.LOGGER.info("'server.txt' copied to: " + localPath);
			}

			SystemCheck.refreshSystemConfigSettings(interactive);

			// A non-interactive call, such as configureSU_static with false, neither uploads nor
			// calls finished().
			if (interactive) {
				// Here we need to write to CUSTINFO:usenetct.txt
				if (inOfflineMode())
					((IFinishedCaller) thisFrame).finished(1,caller);
				else {
					uploadFileToCUSTINFO(
							fServerTxt, "","server.txt",
							(IFinishedCaller) thisFrame,
							1,
							null);
					uploadFileToCUSTINFO(
							fUseNetCtTxt, "","usenetct.txt",
							(IFinishedCaller) thisFrame,
							1,
							null);
				}
			}
		}

		/**
		 * Moves every file ending in .L17 (in any case) from prevDBfolder into pathdatabase by
		 * copying and then deleting. A file already present at the target is left in place and
		 * reported, and a failed copy is reported. A failed delete leaves both copies and is only
		 * logged. Nothing happens when pathdatabase is empty or the old folder does not exist.
		 */
		private static final void moveDBsIfPossible(File prevDBfolder,
																																		String pathdatabase) {
			if (pathdatabase.length() != 0 && File.safeExists(prevDBfolder,false))
			{
				java.io.File dbs[] = prevDBfolder.listFiles(new FilterFilesBy(".L17"));
				for (int i=0; i<dbs.length; ++i)
					if (File.safeExists(pathdatabase+dbs[i].getName(),true))
					{
						String msg = "The CROSS system failed to copy " + dbs[i].getName() + " to '" + pathdatabase + dbs[i].getName() + "' during configuration \n" +
								"process--call Example Support Co. (1-555-010-0199) for further help.  \n\nCause:  File "+pathdatabase + dbs[i].getName() + " already exists.";
						LOGGER.error(msg+"--{}",Strings.shortStackTrace(10));
						JOptionPane.showMessageDialog(thisFrame,msg,"Error Moving Database Files...",JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						LOGGER.info("File {} to be copied to {}",dbs[i].getPath(),pathdatabase);
						if (!(new File(dbs[i].getPath()).copyFile(pathdatabase+dbs[i].getName())))
						{
							String msg = "The CROSS system failed to move " + dbs[i].getName() + " to '" + pathdatabase + dbs[i].getName() + "' during configuration \n" +
									"process--call Example Support Co. (1-555-010-0199) for further help.";
							JOptionPane.showMessageDialog(thisFrame,msg,"Error Moving Database Files...",JOptionPane.INFORMATION_MESSAGE);
						}
						else {
							if (File.safeDelete(dbs[i]))
								ConfigureStartupsAndAuthority.LOGGER.info("{} moved!",dbs[i].getName());
							else
								ConfigureStartupsAndAuthority.LOGGER.warn("{} copied!  --delete faild, so operation not a 'move'.",dbs[i].getName());
						}
					}
			}
		}

		/**
		 * Removes the named share with an elevated NET SHARE <NAME> /DELETE. A name shorter than
		 * two characters after trimming is ignored.
		 */
		private void unshareFolder(String shareAs, boolean interactive)
		{
			LOGGER.info("Unsharing folder: {}",shareAs);
			String[] strMatchResponses = new String[] { " force " };
			String[] strResponses = new String[] { "y\n" };
			if (shareAs != null)
				if ((shareAs = shareAs.trim()).length() > 1)
					Os.launchElevatedCmdWithResponses(
							ConfigureStartupsAndAuthority.dir().getPath()+File.separator+"L17ntcf7.cmd",
							"NET SHARE "+(shareAs.toUpperCase())+" /DELETE",
							strMatchResponses,
							strResponses,
							interactive,
							ConfigureStartupsAndAuthority.elevationCaller, 8000);
		}

		/**
		 * Shares f under shareAs with unlimited connections and the given remark. Each listed
		 * account, plus the current user, gets FULL access and has grantAuthority run; an empty
		 * list grants EVERYONE instead. Returns true only when the elevated command exits 0, and
		 * shows an error dialog otherwise.
		 */
		private boolean shareFolder(File f, String shareAs, boolean deleteFirst, String remark, boolean interactive)
		{
			if (deleteFirst)
				unshareFolder(shareAs, interactive);
			LOGGER.info("Sharing folder: {}",shareAs);
			String[] strMatchResponses = new String[] { " force " };
			String[] strResponses = new String[] { "y\n" };
			if (shareAs != null)
				if ((shareAs = shareAs.trim()).length() > 1)
				{
					String grantAccess = "";
					ListModel lm = muGrantAccessUserList.getModel();
					if ((lm.getSize()) > 0) {
						for (int i = 0; i < lm.getSize(); ++i) {
							String un = (String) lm.getElementAt(i);
							// Names with spaces are quoted: Jane Doe gives /GRANT:"Jane Doe",FULL.
							grantAccess = grantAccess + " /GRANT:" + (un.contains(" ") ? "\""+un+"\"" : un) + ",FULL";
							grantAuthority(un,false);
						}
						String username = Globals.getUserName();
						username = username.trim();
						if (username.length() == 0)
							LOGGER.warn("Could not retrieve USERNAME using .getenv() OR .getProperty() in order to process the NET USE call to access the server!");
						grantAccess = grantAccess + " /GRANT:" + (username.contains(" ") ? "\"" + username + "\"" : username) + ",FULL";
						grantAuthority(username,false);
					}
					else { //use EVERYONE
						grantAuthority("everyone",false);
						grantAccess="/GRANT:EVERYONE,FULL";
					}
					if (!Os.is2008Server_orBetter() && !Os.isVista_orBetter()) // pre-Vista: no /GRANT option
						grantAccess="";
					// For f C:\L17DB with an empty list, this runs: net share L17DB=C:\L17DB
					// /GRANT:EVERYONE,FULL /UNLIMITED /REMARK:"<remark>".
					int i = Os.launchElevatedCmdWithResponses(
							ConfigureStartupsAndAuthority.dir().getPath()+File.separator+"L17ntcf8.cmd",
							"net share "+shareAs.toUpperCase()+"="+f.getPath().toUpperCase()+" "+grantAccess+" /UNLIMITED /REMARK:\""+remark+"\"",
							strMatchResponses,
							strResponses,
							interactive,
							ConfigureStartupsAndAuthority.elevationCaller, 8000);
					if (i == 0)
						return true;
					String msg = "ERROR# "+i+" when attempting to share folder '"+f.getPath()+"' as '"+shareAs+"' -- try again.";
					LOGGER.error(msg+"--{}",Strings.shortStackTrace(10));
					JOptionPane.showMessageDialog(thisFrame, msg, "Folder sharing operation failed...",JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			return false;
		}

		/**
		 * Reads usenetct.txt from localPath, falling back to localPath for blank lines, then
		 * checks that userdata.reg and Sample.L17 exist at those paths. The first missing file is
		 * reported and ends the test. When both exist, bTested is set and a success message is
		 * shown.
		 */
		private void testMappings()
		{
			LOGGER.info("Testing the mappings...--{}",Strings.shortStackTrace(10));

			String pathToUSERDATAREG, pathdatabase;
			pathToUSERDATAREG = pathdatabase = "";

			BufferedReader fr = null;
			InputStreamReader isr = null;
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(localPath+"usenetct.txt");
				isr= new InputStreamReader(fis);
				fr = new BufferedReader(isr);
				pathToUSERDATAREG = fr.readLine();
				pathdatabase = fr.readLine();
			} catch (FileNotFoundException e2) {
				ConfigureStartupsAndAuthority.LOGGER.warn("", e2);
			} catch (Throwable e2) { ConfigureStartupsAndAuthority.LOGGER.error("", e2); }
			finally {
				fr = Streams.close(fr);
				isr = Streams.close(isr);
				fis = Streams.close(fis);
			}

			if (pathToUSERDATAREG == null) pathToUSERDATAREG = "";
			else pathToUSERDATAREG = pathToUSERDATAREG.trim();

			if (pathdatabase == null) pathdatabase = "";
			else pathdatabase = pathdatabase.trim();

			if (pathToUSERDATAREG.equals("")) pathToUSERDATAREG = localPath;
			if (pathdatabase.equals("")) pathdatabase = localPath;

			ConfigureStartupsAndAuthority.LOGGER.info("====>>  USERDATA.REG path={}", pathToUSERDATAREG);
			ConfigureStartupsAndAuthority.LOGGER.info("====>>  database path={}", pathdatabase);

			if( !File.safeExists(pathToUSERDATAREG+"userdata.reg", false) )
			{
				LOGGER.error("{} userdata.reg DOES NOT exist OR cannot be accessed!!  -ERROR CONDITION\n" +
						"trace: ",pathToUSERDATAREG,Strings.shortStackTrace(20));
				JOptionPane.showMessageDialog(thisFrame,
						"The CROSS system failed to find USERDATA.REG at this location '" + pathToUSERDATAREG + "USERDATA.REG' during configuration testing--call " +
								"Example Support Co. for further help.","File not found during configuration testing...",JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			else LOGGER.info("{} userdata.reg exists and can be accessed",pathToUSERDATAREG);

			if( !File.safeExists(pathdatabase+"Sample.L17", false) )
			{
				LOGGER.warn(pathdatabase+"Sample.L17 DOES NOT exist OR cannot be accessed!!  -POSSIBLE ERROR CONDITION");
				JOptionPane.showMessageDialog(thisFrame,
						"The CROSS system failed to find Sample.L17 at this location '" + pathdatabase + "Sample.L17' during configuration testing.\n\n" +
								"NOTE:  If you have not installed Library 1.7 on this PC, this message is a normal condition, and you may " +
								"safely ignore it.  Call Example Support Co. for further help.","File not found during configuration testing...",JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			else ConfigureStartupsAndAuthority.LOGGER.info("{}Sample.L17 exists and can be accessed",pathdatabase);

			bTested = true;

			JOptionPane.showMessageDialog(thisFrame,
					"The network appears to be configured correctly!","Configuration testing was successful...",JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		/**
		 * Finds a direct child of pn by component name and returns its trimmed text, or "" when
		 * none matches. A match that is not a JTextField makes the cast throw.
		 */
		private String getTextFieldValue(JPanel pn, String compName) {

			Component[] oComponents = pn.getComponents();

			for (int i = 0; i < oComponents.length; i++) {
				Component o;
				String s;

				if ((((o = oComponents[i]) != null) && ((s = o.getName()) != null) && (s.equals(compName)))) {
					return ((JTextField) oComponents[i]).getText().trim();
				}
			}

			return "";
		}

		/**
		 * Public Method: finished() - Callback for the configuration steps: closes
		 * the dialog or moves to the client tab, then notifies the given caller.
		 *
		 * @param callerID int the step that finished (1, 2 or 3).
		 * @param caller   IFinishedCaller the object that wishes to receive
		 *                 notification that the step is complete.
		 */
		@Override
		public void finished(int callerID, IFinishedCaller caller) {
			ConfigureStartupsAndAuthority.LOGGER.debug("queuing finished() call...--{}",Strings.shortStackTrace(10));
			// Runs on the event thread. Ids 1 and 3 close the dialog and id 2 switches to the
			// client tab; each case resets the cursor, and then the caller receives the same id
			// with null as its caller argument.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ConfigureStartupsAndAuthority.LOGGER.debug("executing queued finished() call...--{}",Strings.shortStackTrace(10));
					if (callerID == 1) {
						try { thisFrame.dispose(); } catch (Throwable e) {
							ConfigureStartupsAndAuthority.LOGGER.warn("", e);
						}

						setCursor(null);
					} else if (callerID == 2) {
						tabPane.setSelectedIndex(2);
						ConfigureStartupsAndAuthority.LOGGER.info("Done -- Multi-user Library 1.7 SERVER configuration....");
						setCursor(null);
					} else if (callerID == 3) {
						try { thisFrame.dispose(); } catch (Throwable e) {
							ConfigureStartupsAndAuthority.LOGGER.warn("", e);
						}

						setCursor(null);
					}

					if (caller != null)
						caller.finished(callerID,null); // make sure our caller knows we're done
				}
			});
		}

		/**
		 * Public Method: signalFinished() - waits for the progress calculator
		 * registered for fnCallerID to finish, then notifies fnCaller.
		 *
		 * @param fnCaller IFinishedCaller the object that wishes to receive
		 *                 notification that the work is complete.
		 */
		public final void signalFinished(final IFinishedCaller fnCaller, final int fnCallerID,
				final ProgressCalculator progressCalculator) {
			// Ignores the progressCalculator argument and looks up the calculator registered as
			// "PM"+fnCallerID instead. It blocks the event thread in wait() until the calculator
			// is notified with bWorkIsDone true, then removes the registration and notifies
			// fnCaller with this dialog's caller.
			try {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ProgressCalculator calculator = (ProgressCalculator) Globals.globalInstance.getVarByName("PM" + fnCallerID);
						ConfigureStartupsAndAuthority.LOGGER.debug("Attempt at closing progressCalculator is about to be made...--{}",Strings.shortStackTrace(10));

						if (calculator != null) {
							synchronized (calculator) {
								while (!calculator.bWorkIsDone()) {
									try {
										calculator.wait();
									} catch (InterruptedException ie) {
										ConfigureStartupsAndAuthority.LOGGER.warn("", ie);
									}
									catch (Throwable e) {
										ConfigureStartupsAndAuthority.LOGGER.error("", e);
									}
								}
							}
						}

						Globals.globalInstance.removeVarByName("PM" + fnCallerID);
						fnCaller.finished(fnCallerID,caller);
					}
				});
			} catch (Throwable e) {
				ConfigureStartupsAndAuthority.LOGGER.error("", e);
			}
		}

		private void uploadFileToCUSTINFO(final File fnFromFile, final String fnFromSubFolderIfAny,
				final String fnFromFileName, final IFinishedCaller fnCaller, final int fnCallerID, final JFrame fframe)
		{
			SwingUtils.runNowIfDispatch(() -> {
				// Registered as "PM"+fnCallerID so signalFinished can find it. The estimates are
				// 60 seconds and 100000 bits, and the calculator closes itself when the work is
				// done.
				ProgressCalculator pc = new ProgressCalculator((IFinishedCaller) thisFrame,fnCallerID,true);
				Globals.globalInstance.setVarByName("PM" + fnCallerID,pc);
				pc.setCalcProgressByDownloadThroughput();
				pc.setTimeEstimateInSeconds(60);
				pc.setDownloadBitsEstimate(100000);
				pc.setCloseWhenWorkIsDone(true);
				pc.start("Uploading configuration information to Example Support Co. servers...Please wait...","L17",fframe,
						"Please wait...");

				// Queued with invokeLater before the upload starts, and pc.close() follows once
				// the upload returns.
				signalFinished(fnCaller, fnCallerID, pc);

				SystemCheck.uploadFileToCUSTINFO(fframe, fnFromFile, fnFromSubFolderIfAny, fnFromFileName);
				ConfigureStartupsAndAuthority.LOGGER.debug("CLOSED Progress Monitor!--{}",Strings.shortStackTrace(10));
				pc.close(); // exits/closes/cleansup the monitor

			} , new SwingUtils() , true);
		}

		/**
		 * Normalises the credentials and saves them serialized to C:\CROSSUPD\login.dat. It then
		 * maps the first segment of the database path to the server through
		 * SystemCheck.autoMapDrive, with the CUSTINFO folder as the script location.
		 */
		private boolean autoMapDrive(String username, String password) {
			if (username == null)
				username = "";

			if (password == null)
				password = "";

			username = username.trim();
			password = password.trim();

			// A blank password is stored as *, and a blank username is replaced by the USERNAME
			// environment variable.
			if (password.length() == 0)
				password = "*";

			if (username.length() == 0) {
				try {
					username = System.getenv("USERNAME"); // try special code getenv
				} catch (Throwable e) {
					username = ""; // default to blank??
					LOGGER.warn("Could not retrieve USERNAME in order to process the NET USE call to access the server!",e);
				}

				username = username.trim();
			}

			FileOutputStream fo = null;

			try {
				fo = new FileOutputStream("C:\\CROSSUPD\\login.dat");
				ObjectOutputStream oos = new ObjectOutputStream(fo);
				oos.writeObject(new SystemCheck.u5_T(username,password));
				oos.flush();
			} catch (FileNotFoundException ex1) {
				ConfigureStartupsAndAuthority.LOGGER.warn("", ex1);
			} catch (Throwable ex2) {
				ConfigureStartupsAndAuthority.LOGGER.error("", ex2);
			} finally {
				fo = Streams.close(fo);
			}

			String server = getTextFieldValue(pnServerName, "tbHostname");
			String seterlevPath = ConfigureStartupsAndAuthority.dir().getPath() + File.separator;
			String driveL = getTextFieldValue(pnDBPath, "tbDBPath");
			// Splits on backslashes and keeps the first part, so L:\ gives L:.
			String[] sSegments = Strings.pad4split(driveL).split("\\\\");
			Strings.trimAry(sSegments);
			LOGGER.info("driveL Path={}", driveL);
			driveL = sSegments[0];
			SystemCheck.refreshSystemConfigSettings(true);
			return SystemCheck.autoMapDrive(server, driveL, seterlevPath, true, null);
		}

	}

	/**
	 * Accepts files whose names end with match, comparing in upper case: .L17 accepts sample.l17.
	 */
	public static class FilterFilesBy implements FileFilter {
		private String match = "";

		protected FilterFilesBy(String match) {
			this.match = match.toUpperCase();
		}

		@Override
		public boolean accept(java.io.File file) {
			return file.getName().toUpperCase().endsWith(match);
		}
	}

	/**
	 * Posts the file as a CI_UPDATE_FILE request with targetFolder and filename headers, sending
	 * the content base64-encoded as the DATA multipart part. It returns false when the file cannot
	 * be read or encoded.
	 */
	protected static boolean uploadFileToCUSTINFO(String localFile, String fnDestSubfolderIfAny, String fnDestFileName, JFrame f) {
		ISystemCheck.CustIDandLicName ci = SystemCheck.getCustIDandLicName(null);

		BasicClientProtocol p = new BasicClientProtocol(ci, SystemCheck.getContext());
		HttpRequest req = HttpRequest.newRequest("CI_UPDATE_FILE");
		req.setHeader("targetFolder", fnDestSubfolderIfAny);
		req.setHeader("filename", fnDestFileName);
		byte[] data = File.readFileToByteArray(localFile);
		if (data == null)
			return false;
		try {
			req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", data, false);
		} catch (IOException e) {
			LOGGER.error("", e);
			return false;
		}
		CROSSHttpResponse httpResponse = SystemCheck.getContext(f).postRequest(req, p, f, true, null, false, false);
		Response ret = httpResponse == null ? null : httpResponse.response;
		// Only an HTTP status from 200 to 299 counts as success; a null response counts as
		// failure.
		return ret != null && ret.getStatus() > 199 && ret.getStatus() < 300;
	}

	/**
	 * Uses the given calculator or falls back to the one registered as "PM"+fnCallerID. It waits
	 * on the event thread until the calculator's work is done, removes the registration, and calls
	 * fnCaller.finished with fnCaller itself as the caller argument. A null fnCaller skips the
	 * callback.
	 */
	public static final void signalFinished(final IFinishedCaller fnCaller, final int fnCallerID,
			final ProgressCalculator progressCalculator) {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ProgressCalculator calculator;

					if (progressCalculator != null) {
						calculator = progressCalculator;
					} else {
						calculator = (ProgressCalculator) Globals.globalInstance.getVarByName("PM" + fnCallerID);
					}

					ConfigureStartupsAndAuthority.LOGGER.debug("Attempt at closing progressCalculator is about to be made...--{}",Strings.shortStackTrace(10));

					if (calculator != null) {
						synchronized (calculator) {
							while (!calculator.bWorkIsDone()) {
								try {
									calculator.wait();
								} catch (InterruptedException ie) {
									ConfigureStartupsAndAuthority.LOGGER.warn("", ie);
								} catch (Throwable e) {
									ConfigureStartupsAndAuthority.LOGGER.error("", e);
								}
							}
						}
					}

					Globals.globalInstance.removeVarByName("PM" + fnCallerID);

					if (fnCaller != null) {
						fnCaller.finished(fnCallerID,fnCaller);
					}
				}
			});
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
	}

}
