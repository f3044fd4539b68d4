package CROSS.global.firewall;

import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.Streams;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.io.FindableStream;
import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

// Provide methods to add a firewall exception for local programs as needed

public class Firewall {

/**
 * Connectivity status results, in order of importance.
 */
public enum reachability {
	NO_LOCAL,
	NO_INTERNET,
	NO_INTERNET_RMI,
	NOT_100_PERCENT_INTERNET_RMI,
	ALL_GOOD
}

public static void main(String[] args) {
}

/**
 * Return the connectivity status of this computer, in order of importance.
 *
 * @param interactive whether or not to interact with user if needed.
 */
public static reachability getConnectivityStatus(boolean interactive) {
	// The local listening check runs first, so NO_LOCAL wins over any internet result. Codes 2 and
	// 3 both map to NO_INTERNET_RMI, and NOT_100_PERCENT_INTERNET_RMI is never returned here.
	if (!Firewall.canHostAndUsePorts_woFirewallBlocking()) {
		return reachability.NO_LOCAL;
	}
	int result = Firewall.areCROSShostsReachable_via_HTTP(interactive);
	if (result == 1) {
		return reachability.NO_INTERNET;
	} else if (result != 0) {
		return reachability.NO_INTERNET_RMI;
	}
	return reachability.ALL_GOOD;
}

static final Logger LOGGER = LogInit.getLogger();
/**
 * Determine if Adv Firewall exception is configured for CROSS local program
 *
 * @param pgm the program
 */
public static final boolean isAdvFirewallExceptionConfigured(String pgm) {
	// With no advanced firewall there is nothing to configure, so this counts as configured. A
	// disabled one, or one blocking all inbound traffic, counts as not configured.
	if (!isAdvFirewallPresent()) {
		return true;
	}
	if (!isAdvFirewallEnabled()) {
		return false;
	}
	if (!isAdvFirewallCurrentlyAllowingExceptions()) {
		return false;
	}
	// Both checks must pass: a named advanced rule and a legacy allowed-program entry for the
	// mapped path.
	if (!isAdvFirewallExceptionConfigured0(getRuleFor(pgm, "CROSS Library"))) {
		return false;
	}
	String pgmFW = fwMap.getFirewallPathMapping(pgm);

	return Firewall.isFirewallExceptionConfigured0(pgmFW);
}

/**
 * Return rule name "rName" for a given program.
 *
 * @param pgm the program
 */
public static final String getRuleFor(String pgm, String defaultRuleName) {
	String rule = defaultRuleName;
	try {
		pgm = new File(pgm).getCanonicalPath();
	} catch (IOException ex) {
		Firewall.LOGGER.warn("", ex);
	}
	String pgmFW = fwMap.getFirewallPathMapping(pgm, defaultRuleName);
	String[] cmd = {"netsh.exe", "firewall", "show", "allowedprogram", "DISABLE"};
	FindableStream fs = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), pgmFW, true,
							  20000);
	if (fs == null || !fs.isFound()) {
		return defaultRuleName;
	}
	StringBuffer work = new StringBuffer(fs.toString());
	// Takes the text before " / ", then keeps what follows the last double space in it. For
	// example, "Enable   CROSS Library / C:\App\x.exe" yields "CROSS Library". With no " / ", or
	// no double space before it, the default name is returned.
	int iEnd = work.indexOf(" / ");
	if (iEnd > 0) {
		work = new StringBuffer(work.substring(0, iEnd));
		work = work.reverse();
		iEnd = work.indexOf("  ");
		if (iEnd > 0) {
			work = new StringBuffer(work.substring(0, iEnd));
			work = work.reverse();
			rule = work.toString().trim();
		}
	}
	return rule.intern();
}

/**
 * Return path and filename for a given program.
 *
 * @param pgm  the program
 * @param ruleName the firewall rule name
 *
 * @return file mapping.
 */
public static final String getPathFileFWmapping(String pgm, String ruleName) {
	try {
		pgm = new File(pgm).getCanonicalPath();
	} catch (IOException ex) {
		Firewall.LOGGER.warn("", ex);
	}
	String[] cmd = {"netsh.exe", "firewall", "show", "allowedprogram", "DISABLE"};
	FindableStream fs = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), ruleName, true,
							  30000);
	if (fs == null || !fs.isFound()) {
		return pgm;
	}
	StringBuffer work = new StringBuffer(fs.toString());
	String upperWork = fs.toString().toUpperCase();
	int iStart = work.indexOf(" / ");
	// Keeps the text after " / " up to and including the first ".EXE", matched case-insensitively.
	// For example, "Enable  CROSS Library / C:\App\x.exe  more" yields "C:\App\x.exe". With no
	// ".EXE" it runs to the end of the line.
	int iEnd = upperWork.indexOf(".EXE", iStart);
	if (iEnd > 0) {
		iEnd += 4; // include the search string
	} else {
		iEnd = work.length();
	}
	// When " / " is missing (-1) or starts the text (0), the canonical program path is returned.
	if (iStart > 0) {
		return work.substring(iStart + 3, iEnd).trim();
	}
	return pgm;
}

/**
 * Whether this Os at least has a firewall (more than not).
 *
 * @return Whether this Os at least has a firewall (more than not)
 */
public static final boolean isWindowsFirewallPresent() {
	return !(Os.isWine()
		 || Os.isWindows2000()
		 || Os.isUbuntu());
}

/**
 * Whether this Os at least has an advanced firewall (more than not).
 *
 * @return Whether this Os at least has an advanced firewall (more than not)
 */
public static final boolean isAdvFirewallPresent() {
	return !Os.isWine() && (Os.is2008Server_orBetter() || Os.isVista_orBetter());
}

/**
 * Verify if firewall is ENABLED in config (not overriding prior prefs).
 *
 * @return true if the firewall is present and its operational mode is enabled
 */
public static boolean isWindowsFirewallConfigured() {
	boolean result;

	if (!isWindowsFirewallPresent()) {
		return false;
	}
	if (!getFWconfig(false)) {
		return false;
	}
	FindableStream fs = fsFWshowConfig;
	if (fs == null) {

		return false;
	}
	// Looks for "Enable" after the "Operational mode" heading. A missing heading gives false.
	fs = fs.find("Operational mode", true);
	if (fs == null) {
		return false;
	}
	result = fs.find("Enable", true).isFound();

	return result;
}

/**
 * Verify if firewall is configured to allow exceptions, not overriding prior
 * prefs.
 */
public static boolean isWindowsFirewallConfiguredToAllowExceptions() {
	boolean result;

	if (!isWindowsFirewallConfigured()) {
		return false;
	}
	FindableStream fs = fsFWshowConfig;
	if (fs == null) {

		return false;
	}
	fs = fs.find("Exception mode", true);
	if (fs == null) {
		return false;
	}
	result = fs.find("Enable", true).isFound();

	return result;
}

/**
 * Verify if firewall is ENABLED in config (not overriding prior prefs).
 */
public static boolean isWindowsFirewallConfiguredOperational() {
	boolean result;

	if (!isWindowsFirewallConfigured()) {
		return false;
	}
	FindableStream fs = fsFWshowConfig;
	if (fs == null) {

		return false;
	}
	fs = fs.find("Operational mode", true);
	if (fs == null) {
		return false;
	}
	result = fs.find("Enable", true).isFound();

	return result;
}

// netsh.exe firewall show config
private static FindableStream fsFWshowConfig = null;
// fill fsFW with firewall config

public static boolean getFWconfig(boolean refresh) {
	boolean result;

	// The output is read once and kept for the life of the process. Every caller in this class
	// passes false, so later changes to the firewall are not seen.
	if (fsFWshowConfig == null || refresh) {
		String[] cmd = {"netsh.exe", "firewall", "show", "config"};
		FindableStream r = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), "Enable",
								 true, 30000);
		if (r == null) {

			return false;
		}
		// The root is stored so that later find calls search the whole output, not just the text
		// after the first "Enable".
		fsFWshowConfig = r.getRoot();
	}
	result = true; // firewall is there
	return result;
}

// netsh.exe firewall show opmode
private static FindableStream fsFWshowRunStatus = null;

/**
 * Fill fsFW with firewall run status and exception state.
 */
public static boolean getFWRunStatus(boolean refresh) {
	boolean result;

	if (fsFWshowRunStatus == null || refresh) {
		String[] cmd = {"netsh.exe", "firewall", "show", "opmode"};
		FindableStream r = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), "Enable",
								 true, 30000);
		if (r == null) {

			return false;
		}
		fsFWshowRunStatus = r.getRoot();
	}
	result = true; // firewall is there
	return result;
}

/**
 * Verify if firewall is RUNNING in config (not overriding prior prefs).
 */
public static boolean isWindowsFirewallRunning() {
	boolean result;

	if (!isWindowsFirewallPresent()) {
		return false;
	}
	if (!isWindowsFirewallConfigured()) {
		return false;
	}
	if (!getFWRunStatus(false)) {
		return false;
	}
	FindableStream fs = fsFWshowRunStatus;
	if (fs == null) {
		return false;
	}
	fs = fs.find("Operational mode", true);
	if (fs == null) {
		return false;
	}
	result = fs.find("Enable", true).isFound();

	return result;
}

/**
 * Verify if the running firewall is currently allowing exceptions.
 */
public static boolean isWindowsFirewallCurrentlyAllowingExceptions() {
	boolean result;

	if (!isWindowsFirewallRunning()) {
		return false;
	}
	FindableStream fs = fsFWshowRunStatus;
	if (fs == null) {

		return false;
	}
	fs = fs.find("Exception mode", true);
	if (fs == null) {
		return false;
	}
	result = fs.find("Enable", true).isFound();

	return result;
}

/**
 * Whether this Os has a firewall configured (itself, not overriding prior
 * prefs).
 */
public static boolean isAdvFirewallConfigured() {
	if (!isAdvFirewallPresent()) {
		return false;
	}
	if (!getAdvFWPolicy(false)) {
		return false;
	}
	try {
		if (!fsAdvFirewallPolicy.find("Firewall Policy").find("AllowOutbound", true).isFound()) {
			return false;
		}
		return true;
	} catch (NullPointerException npe) {
		return false;
	}

}

/**
 * netsh advfirewall show allprofiles firewallpolicy
 */
public static boolean getAdvFWPolicy(boolean refresh) {
	// Cached like the legacy config. A null result leaves the cache empty, so the next call runs
	// netsh again.
	if (fsAdvFirewallPolicy == null || refresh) {
		String[] cmd = {"netsh.exe", "advfirewall", "show", "allprofiles", "firewallpolicy"};
		fsAdvFirewallPolicy = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), "Firewall Policy", true,
								 30000);
		if (fsAdvFirewallPolicy == null) {
			return false;
		}
		fsAdvFirewallPolicy = fsAdvFirewallPolicy.getRoot();
	}
	return true;
}

// netsh advfirewall show allprofiles firewallpolicy
private static volatile FindableStream fsAdvFirewallPolicy = null;

public static boolean isAdvFirewallCurrentlyAllowingExceptions() {
	if (!getAdvFWPolicy(false)) {
		return false;
	}
	FindableStream policies = fsAdvFirewallPolicy.find("Firewall Policy").find("AllowOutbound", true);
	try {
		// Exceptions count as allowed unless "BlockInboundAlways" appears after "AllowOutbound". A
		// null in the chain counts as not allowed.
		if (!policies.find("BlockInboundAlways", true).isFound()) {
			return true;
		}
		return false;
	} catch (NullPointerException npe) {
		return false;
	}
}

/**
 * Whether this Os has a firewall configured and enabled (here).
 */
public static boolean isAdvFirewallEnabled() {
	if (!isAdvFirewallPresent()) {
		return false;
	}
	if (!isAdvFirewallConfigured()) {
		return false;
	}
	if (!isAdvFirewallCurrentlyAllowingExceptions()) {
		return false;
	}
	String[] cmd = {"netsh.exe", "advfirewall", "show", "allprofiles", "state"};
	FindableStream r = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), "State", true,
							 30000);
	try {
		if (r == null) {
			return false;
		}
		// Any "OFF" after "State" makes this false, so a single profile that is switched off is
		// enough.
		return !r.find("OFF", true).isFound();
	} catch (NullPointerException npe) {
		return false;
	}

}

/**
 * Possible status results for CROSS REACH.
 *
 * Depending on interactivity level, this can prompt the user.
 *
 * @param interactive whether or not to interact with user if needed.
 *
 * @return 0 CROSS hosts reachable 1 not online 2 online, but CROSS hosts not
 * reachable 3 error building the address
 */
public static int areCROSShostsReachable_via_HTTP(boolean interactive) {
	URL address;
	boolean prompted = false;
	String[] options = {"Retry", "Cancel"};

	try {
		address = new URL("https://s400.vendor.example/CROSS/rest/L17/status");
	} catch (MalformedURLException ex) {
		LOGGER.warn("Error building URL", ex);
		return 3;
	}
	// When not interactive, this returns at the first failure. When interactive, it keeps retrying
	// until the page loads or the user picks Cancel, which is option 1. Retry is option 0.
	while (!Os.Network.canGetTextOfPage(address)) {
		if (!interactive) {
			if (!Os.Network.isOnline()) {
				return 1;
			} else {
				return 2;
			}
		}
// if internet access is good, this is likely a transient problem if user chooses to
// retry...    Process options accordingly.  
		if (Os.Network.isOnline()) {
			if (0 == SwingUtils.showOptionDialog(null, null,
							 "The CROSS System seems to be having difficulty reaching the CROSS Servers.\nPlease call Example Software, Inc. support at 1-800-555-0100 for assistance.",
							 "Cannot reach CROSS Servers...",
							 JOptionPane.OK_CANCEL_OPTION,
							 JOptionPane.QUESTION_MESSAGE, null,
							 options, options[0])) {
				continue;
			} else {
				return 2;
			}
		} else {
			if (0 == SwingUtils.showOptionDialog(null, null,
							 "The CROSS System seems to be having difficulty reaching the CROSS Servers.\nPlease verify that your computer is online using your favorite browser to open a web page or two, then click Retry.",
							 "Are you currently online?",
							 JOptionPane.OK_CANCEL_OPTION,
							 JOptionPane.QUESTION_MESSAGE, null,
							 options, options[0])) {
				continue;
			} else {
				return 1;
			}
		}
	}
	return 0;
}

/**
 * Assume exceptions allowed when exception not needed; assume exception is
 * needed if program likely to already be messed.
 */
public static boolean isFirewallExceptionConfigured(String pgm) {
	// With no firewall present, no exception is needed, so this reports true. A null program
	// reports false.
	if (!isWindowsFirewallPresent()) {
		return true; // no firewall; exception not needed
	}
	if (pgm == null) {
		return false;
	}
	LOGGER.info("Checking Firewall status for: " + pgm, Strings.shortStackTrace(8));
	try {
		pgm = new File(pgm).getCanonicalPath();
	} catch (IOException ex) {
		Firewall.LOGGER.warn("", ex);
	}
	if (Os.isWindows2000() || Os.isUbuntu()) {
		// No firewall available--assume firewall blocks exceptions
		if (App0.isInstalling()) {
			SwingUtils.showMessageDialog(null, null, "You are using CROSS Library on a system where the firewall cannot be automatically configured.\nIf you have firewall software installed, you will need to manually \nconfigure your firewall to allow " + pgm + " to have access through the firewall.", "You may need to create a Firewall exception for: " + pgm,

							 JOptionPane.WARNING_MESSAGE);
		}
		return false;
	}
	// The legacy allowed-program check always runs last, even when the advanced rule was found.
	showFirewallStatusInLog();
	// Advanced firewall on...
	if (isAdvFirewallPresent() && isAdvFirewallEnabled()) {
		if (!isAdvFirewallExceptionConfigured(pgm)) {
			return false;
		}
	}
	// everything should be ok, but will still check
	return (isFirewallExceptionConfigured0(pgm));
}

/**
 * True if this user can serve on the local network by opening listening
 * sockets.
 */
public static boolean canHostAndUsePorts_woFirewallBlocking() {
	if (!canHostAndUsePorts_woFirewallBlocking(1)) {
		return false;
	}
	if (!canHostAndUsePorts_woFirewallBlocking(2)) {
		return false;
	}
	if (!canHostAndUsePorts_woFirewallBlocking(0)) {
		return false;
	}
	return true;
}

/**
 * True if this user can serve on the local network by opening listening
 * sockets.
 *
 * @param type 0: wildcard address, 1: loopback address, 2: host address
 */
@Deprecated
public static boolean canHostAndUsePorts_woFirewallBlocking(int type) {
	// Only one port is tried: the RMI registry port from java.rmi.registry. When binding it fails,
	// i drops below zero and the next pass returns false.
	final int[] regPortList = {java.rmi.registry.Registry.REGISTRY_PORT};
	int iTries = 5;
	int iTimeout = 500;
	final int MAX_TIMEOUT = 5000;
	InetSocketAddress sAddr = null;
	ServerSocket s = null;
	if (!Threading.isShuttingDown()) {
		int i = regPortList.length - 1;
		while (true) {
			if (i < 0) {
				return false;
			}
			int iPort = regPortList[i];
			try {
				if (type == 0) {
					sAddr = new InetSocketAddress(iPort); // wildcard address
				} else if (type == 1) {
					sAddr = new InetSocketAddress("127.0.0.1", iPort); // loopback
				} else if (type == 2) {
					sAddr = new InetSocketAddress(Os.getHostAddr(), iPort); // own
											      // computer
				}
				s = new ServerSocket(); // Create an
							// unbound socket
				s.bind(sAddr);
				break;				// s is the
							// bound socket
			} catch (IOException ex) {
// This can occur due to firewalls or another service already listening;
				if (sAddr != null) {
					LOGGER.warn("Error creating server port at " + sAddr.toString() + " --Firewall configuration issue or possibly another program is using port: ", ex);

				}
				s = Streams.close(s);
				if (iTries++ < 1) {
					return false;
				}
				i--;
			}
		}
	}
	final ServerSocket sFinal = s;
	Socket sc = new Socket();
	if (iTimeout >= MAX_TIMEOUT) {
		iTimeout = MAX_TIMEOUT - 1;
	}
	Future f = null;
	try {
		// The connect timeout doubles on each try: 500, 1000, 2000, then 4000 ms. The next value,
		// 8000, ends the loop, so there are at most four connect attempts before this returns
		// false.
		for (; iTimeout < MAX_TIMEOUT; iTimeout = iTimeout * 2) {
			// A new accept task is submitted only once the previous one has finished. One still
			// waiting on accept() can serve the next connect attempt.
			if (f != null && f.isDone()) {
				f = null;
			}
			if (f == null) {
// 5 seconds max on any slowness in test...
				f = Threading.submitTask(new Runnable() {
					@Override
					public void run() {
						try {
							Socket s = sFinal.accept();
							s.close();
						} catch (IOException ex) {
							LOGGER.warn("Error accepting connection at server port ", ex);
						}
					}
				});
				// The pause comes before the first connect, so the accept task can already be
				// waiting on the server socket.
				Threading.mesleep(2000, false, true);
			}
			try {
				sc.connect(sAddr, iTimeout);

				return true;
			} catch (SocketTimeoutException ex) {
				LOGGER.error("Firewall check--observation: Timeout (" + iTimeout + "ms) connecting to local port " + sAddr.toString() + " --possibly slow environment...",
					     ex);
				sc = new Socket(); // a timed-out socket is closed
			} catch (IOException ex) {
				LOGGER.error("Error connecting to local port " + sAddr.toString() + " --Firewall configuration issue or possibly another program is using this port!", ex);

				return false;
			} finally {
				if (sc != null && sc.isConnected()) {
					try {
						sc.close();
					} catch (IOException ex1) {
						/*swallow--*/
					}
				}
			}
		}
	} finally {
		// The accept task gets up to one second to finish. Closing the server socket afterwards
		// releases the port even if the task is still blocked.
		try {
			if (f != null) {
				f.get(1, TimeUnit.SECONDS); // the accept task lets go of the port
			}
		} catch (Exception ex3) {
			/*still blocked: the close below ends it--*/
		}
		if (sFinal != null && sFinal.isBound()) {
			try {
				sFinal.close();
			} catch (IOException ex2) {
				/*swallow --*/
			}
		}
	}
	return false;
}

/**
 * Normal routine to check firewall exceptions for RMI and instance checks
 *
 * @param pgm the program
 */
public static boolean isFirewallExceptionConfiguredAndRMIworking(String pgm) {
	// path and filenames match? check in same process
	if (App0.getMyExePathAndFileName().compareToIgnoreCase(new File(pgm).getAbsolutePath()) == 0)
	{
		// Only for the program that is running here does this also require being online and
		// reaching the hosts. That check may prompt the user. The path compare ignores case.
		if (!isFirewallExceptionConfigured(pgm)
		    || !Os.Network.isOnline()
		    || !(0 == Firewall.areCROSShostsReachable_via_HTTP(true))) {
			return false;
		}
		return true;
	} else {
		// the program isn't this one
		return isFirewallExceptionConfigured(pgm);
	}
}

private static boolean isFirewallExceptionConfigured0(String pgm) {
	if (isWindowsFirewallRunning()) {
		if (isWindowsFirewallConfiguredToAllowExceptions()) {
			// is our program there?
			String[] cmd = {"netsh.exe", "firewall", "show", "allowedprogram"};
			try {
				pgm = new File(pgm).getCanonicalPath();
			} catch (IOException ex) {
				Firewall.LOGGER.warn("", ex);
			}
			String pgmFW = fwMap.getFirewallPathMapping(pgm);
			FindableStream fs = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), pgmFW, true,
									  30000);
			// An entry counts only if "Enable" follows the matched path and no "Disable" appears
			// anywhere after that match in the output.
			if (fs != null) {
				if (fs.isFound()) {
					fs.log();
					if (fs.find("Enable", true).isFound()) {
						return !fs.find("Disable", true).isFound();
					}
				}
				// call find on the netsh list for all programs
				if (pgm.compareTo(pgmFW) != 0) {
					fs = fs.getRoot().find(pgm, true);
					if (fs.isFound()) {
						fs.log();
						if (fs.find("Enable", true).isFound()) {
							return !fs.find("Disable", true).isFound();
						}
					}
				}
			}
		}
	}

	return false;
}

private static boolean isAdvFirewallExceptionConfigured0(String ruleName) {
	if (!(isAdvFirewallEnabled() || isWindowsFirewallRunning())) {
		return false;
	}
	// is our program there?
	// Could parse output, but be quick...
	String[] cmd = {"netsh.exe", "advfirewall", "firewall", "show", "rule", "name=" + Strings.quoteIfNotQuoted(ruleName), "profile=any"};
	// Any "Yes" after the first "Enabled" counts as an enabled rule. "Invalid" in the output is
	// only logged.
	FindableStream fs = FindableStream.findThisInOutputOfProcess(Strings.wrapWithComspecCall(cmd, false, false), "Enabled", true,
							  30000);
	if (fs != null) {
		if (fs.find("Invalid", true).isFound()) {
			Firewall.LOGGER.error("ERROR! --{}", Strings.shortStackTrace(10));
		}
		if (fs.find("Yes", true).isFound()) {
			return true;
		}
	}
	return false;
}

/**
 * Log the firewall configuration and policies.
 */
public static void showFirewallStatusInLog() {
	LOGGER.info("General Firewall status...--{}", Strings.shortStackTrace(10));
	// Advanced firewall exists...
	int ret;
	if (Os.is2008Server_orBetter() || Os.isVista_orBetter()) {
		LOGGER.info("Advanced Firewall Settings for Os: {} edition: {}\ntrace: {}", Os.osver(), Os.getOSEdition2(), Strings.shortStackTrace(4));
		String[] cmd = {"netsh.exe", "advfirewall", "show", "global"};
		ret = Os.launchWOElevation(cmd, true, true, 30000, null);
		cmd = new String[]{"netsh.exe", "advfirewall", "show", "allprofiles", "firewallpolicy"};
		ret = Os.launchWOElevation(cmd, true, true, 30000, null);
		// A successful advanced policy listing skips the legacy listings entirely.
		if (ret == 0) {
			return;
		} else {
			LOGGER.error("ERROR: {}", ret);
		}

	}
	if (!Os.isWindows2000() && !Os.isUbuntu()) {
		String[] cmd = {"netsh.exe", "firewall", "show", "config"};
		ret = Os.launchWOElevation(cmd, true, true, 30000, null);
		// On Vista or later, exit code 1 from the legacy netsh context is logged at debug level
		// only and treated as success.
		if ((ret == 1) && (Os.is2008Server_orBetter() || Os.isVista_orBetter())) {
			LOGGER.debug("ERROR: {}", ret);
			ret = 0;
		}
		cmd = new String[]{"netsh.exe", "firewall", "show", "opmode"};
		ret = Os.launchWOElevation(cmd, true, true, 30000, null);
		if ((ret == 1) && (Os.is2008Server_orBetter() || Os.isVista_orBetter())) {
			LOGGER.debug("ERROR: {}", ret);
			ret = 0;
		}
		if (ret == 0) {
			return;
		} else {
			LOGGER.error("ERROR: {}", ret);
		}
	} else {
		LOGGER.warn("Firewall must be manually configured for Os: {} edition: {}\ntrace: {}", Os.osver(), Os.getOSEdition2(), Strings.shortStackTrace(4));
	}
}

private static int doAdvFirewall(String[] cmd) {
	// Returns 1 when not elevated, -1 when no process came back, and otherwise the netsh exit
	// code.
	if (!Os.isProcessElevated()) {
		Firewall.LOGGER.warn("Error Configuring Firewall due to --> lack of administrator priviliges--{}", Strings.shortStackTrace(10));
		return 1;
	}
	Process p = Os.runtimeExecAndWait(Strings.wrapWithComspecCall(cmd, true, true), 30000);
	if (p == null) {
		return -1;
	}
	return p.exitValue();

}

/**
 * Configure Server for multiple RMI calls. Doesn't currently work.
 *
 * @return 0
 */
public static int configureFirewall_MU_Server() {
	return 0;

}

/**
 * Configure Client for multiple RMI calls. Doesn't currently work.
 *
 * @param server the server
 *
 * @return 0
 */
public static int configureFirewall_MU_Client(String server) {
	return 0;

}

private static FirewallExePathMapping fwMap = new FirewallExePathMapping();

/**
 * Maps a canonical program path to the path used in the firewall entry. Mappings are kept in one
 * file per rule name.
 */
private static class FirewallExePathMapping {
	private Map<String, String> map = null;
	private boolean rebuild = false;
	private String ruleName = "";

	FirewallExePathMapping() {
	}

	private void getMap() {
		// The map is read only on first use. A rule name set later changes only the file that
		// saveMap writes.
		try (InputStream fis = new FileInputStream("C:\\CROSS_JV\\maps_" + ruleName + ".bin");
			ObjectInputStream ois = new ObjectInputStream(fis)) {
			// Only a TreeMap holding Strings may be deserialized. Anything else fails the read and
			// leaves an empty map.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.TreeMap;java.lang.String;!*"));
			map = (Map) ois.readObject();
			rebuild = false;
		} catch (FileNotFoundException ex) {
			map = null;
		} catch (Exception ex) {
			map = null;
		}
		// An unreadable or empty file marks the mappings for rebuild. The rebuild flag makes
		// deleteAdvFirewallRule delete every rule with that name.
		if (map == null) {
			rebuild = true;
			map = new TreeMap<>();
		} else {
			if (map.isEmpty()) {
				rebuild = true;
			}
		}
	}

	/**
	 * A mapping is used only while its target file exists. Otherwise the given path is returned
	 * unchanged.
	 */
	@Deprecated
 public String getFirewallPathMapping(String pgm) {
		if (map == null) {
			getMap();
		}
		pgm = pgm.intern();
		if (map != null && map.containsKey(pgm)) {
			if (!(new File(map.get(pgm)).safeExists(false))) {
				return pgm;
			}
			return map.get(pgm).intern();
		}
		return pgm;
	}

	public String getFirewallPathMapping(String pgm, String ruleName) {
		this.ruleName = ruleName;
		return getFirewallPathMapping(pgm);
	}

	public boolean rebuildMappingsFromScratch() {
		return rebuild;
	}

	private void saveMap(String ruleName) {
		this.ruleName = ruleName;
		saveMap();
	}

	private void saveMap() {
		rebuild = false;
		if (map == null) {
			map = new TreeMap<>();
		}
		// An empty map is written with a "Blank" placeholder, so the next read is not empty and
		// does not flag a rebuild.
		if (map.isEmpty()) {
			map.put("Blank", "");
		}
		try (OutputStream fos = new FileOutputStream("C:\\CROSS_JV\\maps_" + ruleName + ".bin");
			ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(map);
		} catch (FileNotFoundException ex) {
			// When the write fails, the map is dropped. The next lookup reads it again from the
			// file.
			map = null;
		} catch (Exception ex) {
			map = null;
		}
		if (map == null) {
			rebuild = true;
		} else {
			if (map.isEmpty()) {
				rebuild = true;
			}
		}
	}

	public final void updateMapEntry(String pgm, String ruleName) {
		this.ruleName = ruleName;
		if (map == null) {
			getMap();
		}
		String pgmFW = getFirewallPathMapping(pgm);
		// An entry is added only when no usable mapping exists yet, meaning the lookup returned
		// the path unchanged.
		if (pgmFW.compareTo(pgm) == 0) {
			pgmFW = Firewall.getPathFileFWmapping(pgm, ruleName);
			if (map != null) {
				map.put(pgm.intern(), pgmFW);
			}
			saveMap(ruleName);
		}
	}
}

/**
 * Configure Firewall for this new app that wants to run and use a local server port.
 * Must already be running elevated.
 *
 * @return success or failure (0 for success)
 *
 * @param pgm the program
 */
public static int configureFirewall(String pgm) {
	pgm = pgm.intern();
	LOGGER.info("Configuring Firewall for: {}--{}", pgm, Strings.shortStackTrace(10));
	int ret = 0;
	if (Os.isUbuntu()) {
		return ret;
	}
	try {
		try {
			pgm = new File(pgm).getCanonicalPath();
		} catch (IOException ex) {
			Firewall.LOGGER.warn("", ex);
		}
		// don't bother with 2000 no fw here
		if (Os.isWindows2000() || Os.isUbuntu()) {
			if (App0.isInstalling()) {
				SwingUtils.showMessageDialog(null, null,
							     "You are using CROSS Library on a system where the firewall cannot be automatically configured.\nIf you have firewall software installed, you will need to manually \nconfigure your firewall to allow " + pgm + " to have access through the firewall.",
							     "You may need to create a Firewall exception for: " + pgm,

							     JOptionPane.WARNING_MESSAGE);
			}
			return ret;
		}
		// is firewall present at all?
		if (!isWindowsFirewallPresent()) {
			return ret;
		}

		String launchFolder = Os.getWinDir() + "\\SYSTEM32\\";
		if (File.safeExists(launchFolder, false)) {
			launchFolder = Os.getWinDir();
		}
		if (!Os.isProcessElevated()) {
			LOGGER.warn("Error Configuring Firewall due to --> lack of administrator priviliges");
			return 1;
		}
		// Existing rules are deleted before the exception checks. The checks below then reflect a
		// firewall without this program's rules.
		ret = deleteFirewallRule(pgm);
		boolean firewalled = isFirewallExceptionConfigured(pgm);
// Advanced firewall on...
		if (isAdvFirewallPresent() && isAdvFirewallEnabled()) {
			int retAdv = configureAdvancedFirewall(pgm, 0);
			firewalled = isAdvFirewallExceptionConfigured(pgm);
			if (!firewalled) {
				ret = retAdv;
				LOGGER.warn("ERROR configuring advanced firewall rules (no changes appear to be made with return code of: {}", ret);
			}
		}
		firewalled = isFirewallExceptionConfigured(pgm);
		if (!firewalled) {
			String pgmFW = fwMap.getFirewallPathMapping(pgm);
			String ruleName = "CROSS Library";
			String[] cmd = {"netsh.exe", "firewall", "add", "allowedprogram", "program=" + Strings.quoteIfNotQuoted(pgmFW) + "", "name=" + Strings.quoteIfNotQuoted(ruleName) + "", "mode=ENABLE", "scope=ALL", "profile=ALL"};
			Process p = Os.runtimeExecAndWait(Strings.wrapWithComspecCall(cmd, true, true), 30000);
			if (p == null) {
				ret = -1;
			} else {
				ret = p.exitValue();
			}
			// Where the advanced firewall exists, exit code 1 from the legacy add is treated as
			// success.
			if ((ret == 1) && isAdvFirewallPresent()) {
				LOGGER.warn("ERROR: {}", ret);
				ret = 0;
			}
			if (ret != 0) {
				LOGGER.error("ERROR configuring firewall rules: {}", ret);
			}
			// Update the map entry if this was success--
// use the name used in the firewall
			if ((ret == 0) && (pgm.compareTo(pgmFW) == 0)) {
				fwMap.updateMapEntry(pgm, ruleName);
			}
		}
		else {
			LOGGER.info("Firewall exception already exists for this program.");
		}
	} catch (Exception e) {
		Firewall.LOGGER.error("", e);
		ret = -1;
	}
	return ret;
} // configureFirewall

/**
 * Configure Advanced Firewall for this new app.
 *
 * @param pgm string of full program name to configure for.
 * @param options configuration options (currently unused)
 * @return success or failure (0 for success)
 *
 */
public static int configureAdvancedFirewall(String pgm, int options) {
	if (!isAdvFirewallPresent()) {
		// Reports 0 when there is no advanced firewall, because there is nothing to add.
		return 0;   // Indicate "OK" if not an advfirewall executable
	}
	try {
		pgm = new File(pgm).getCanonicalPath();
	} catch (IOException ex) {
		Firewall.LOGGER.warn("", ex);
	}
	int ret = 0;
	if (Os.isWindows2000() || Os.isUbuntu()) {
		return ret;
	}
	if (!isAdvFirewallPresent()) {
		return 1;
	}

	if (!Os.isProcessElevated()) {
		LOGGER.warn("Error Configuring Firewall due to --> lack of administrator priviliges--{}", Strings.shortStackTrace(10));
		return 1;
	}
	String launchFolder = Os.getWinDir() + "\\SYSTEM32\\";
	if (File.safeExists(launchFolder, false)) {
		launchFolder = Os.getWinDir();
	}

	// An existing rule ends this with 0, before the delete and the profile changes.
	boolean firewalled = isAdvFirewallExceptionConfigured(pgm);
	if (firewalled) {
		LOGGER.info("Firewall exception already exists for this program  (advfirewall).--{}", Strings.shortStackTrace(10));
		return ret;
	}

	if (!isAdvFirewallEnabled()) {
		return ret;
	}
	String pgmFW = pgm;
	try {
		// Delete existing advfirewall rules first
		deleteAdvFirewallRule(pgm);

		// add in/out exception, then turn on all profiles blocking inbound
		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "firewall", "add", "rule", "name=\"CROSS Library\"", "dir=in", "action=allow", "program=" + Strings.quoteIfNotQuoted(pgmFW), "enable=yes", "profile=ANY"});
		if (ret != 0) {
			return ret;
		}
		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "firewall", "add", "rule", "name=\"CROSS Library\"", "dir=out", "action=allow", "program=" + Strings.quoteIfNotQuoted(pgmFW), "enable=yes", "profile=ANY"});
		if (ret != 0) {
			return ret;
		}
		// Besides adding the rules, this switches on the firewall and sets
		// blockinbound,allowoutbound for the current, domain, private and public profiles.
		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "currentprofile", "state", "on"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "currentprofile", "firewallpolicy", "blockinbound,allowoutbound"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "domainprofile", "state", "on"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "domainprofile", "firewallpolicy", "blockinbound,allowoutbound"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "privateprofile", "state", "on"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "privateprofile", "firewallpolicy", "blockinbound,allowoutbound"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "publicprofile", "state", "on"});
		if (ret != 0) {
			return ret;
		}

		ret = doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "set", "publicprofile", "firewallpolicy", "blockinbound,allowoutbound"});
		if (ret != 0) {
			return ret;
		}
	} finally { // FW activation
		if (ret != 0) {
			LOGGER.error("ERROR: " + ret + " configuring firewall for this program (advfirewall): {}({})", pgm, pgmFW);
		}
	}
	return ret;

}

/**
 * Delete all advanced firewall rules with the given name.
 *
 * @param ruleName string of rule name.
 * @return success or failure (non-zero for failure)
 *
 */
public static int deleteAdvFirewallRulesALL(String ruleName) {
	// Reports 0 when the advanced firewall is missing or not enabled.
	if (!isAdvFirewallPresent() || !isAdvFirewallEnabled()) {
		return 0; // not present
	}
	// save the current map
	fwMap.saveMap(ruleName);

	return doAdvFirewall(new String[]{"netsh.exe", "advfirewall", "firewall", "delete", "rule", "name=" + Strings.quoteIfNotQuoted(ruleName), "profile=ANY"});

}

/**
 * Delete all advanced firewall rules relating to this program.
 *
 * @param pgm string of program to configure for.
 * @return success or failure (non-zero for failure)
 *
 */
public static int deleteAdvFirewallRule(String pgm) {
	pgm = pgm.intern();
	if (isAdvFirewallPresent() && isAdvFirewallEnabled()) {
		try {
			pgm = new File(pgm).getCanonicalPath();
		} catch (IOException ex) {
			Firewall.LOGGER.warn("", ex);
		}
		String pgmFW = fwMap.getFirewallPathMapping(pgm);
		pgmFW = Strings.quoteIfNeeded(pgmFW, true);
		String ruleName = getRuleFor(pgm, "CROSS Library");
		//normally, ruleName and pgmfW match this program

		String[] cmd = {"netsh.exe", "advfirewall", "firewall", "delete", "rule", "name=" + Strings.quoteIfNotQuoted(ruleName), "program=" + Strings.quoteIfNotQuoted(pgmFW), "profile=ANY"};
		// When the map must be rebuilt, delete all rules with this name first
		if (fwMap.rebuildMappingsFromScratch()) {
			deleteAdvFirewallRulesALL(ruleName);
		}

		return doAdvFirewall(cmd);
	}
	return 0;
}

/**
 * Delete firewall exception for this file.
 *
 *
 * @param pgm string of program to configure for.
 * @return success or failure (0 for success)
 *
 */
public static int deleteFirewallRule(String pgm) {
	pgm = pgm.intern();

	// must be elevated administrator to modify the firewall..
	if (!Os.isProcessElevated()) {
		LOGGER.error("Error Configuring Firewall due to --> lack of administrator priviliges--{}", Strings.shortStackTrace(10));
		return 1;
	}

	int ret;
	// The advanced delete's result is ignored. Only the legacy delete's exit code is returned, or
	// 1 when not elevated.
	if (isAdvFirewallPresent()) {
		deleteAdvFirewallRule(pgm);
	}

	/*** Normal firewall rules ***/
	String ruleName = getRuleFor(pgm, "CROSS Library");
	// Passing the rule name sets which mapping file a later saveMap writes.
	String pgmFW = fwMap.getFirewallPathMapping(pgm, ruleName);
	String[] cmd = {"netsh.exe", "firewall", "delete", "allowedprogram", "program=" + Strings.quoteIfNotQuoted(pgmFW), "profile=ALL"};
	Process p = null;
	try {
		p = Os.runtimeExecAndWait(Strings.wrapWithComspecCall(cmd, true, true), 30000);
		if (p == null) {
			ret = -1;
		} else {
			ret = p.exitValue();
		}
	} catch (Throwable e) {
		Firewall.LOGGER.error("", e);
		ret = -1;
	}
	if (ret != 0) {
		LOGGER.error("ERROR deleting firewall rules: {}--{}", ret, Strings.shortStackTrace(10));
	}
	p = null;
	return ret;
}
}
