package CROSS.global;

import CROSS.log.LogInit;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Facts about the operating system, and the starting of programs on it.
 */
public class Os {
    static final Logger LOGGER = LogInit.getLogger();

    protected Os() {
    }

    private static String osName() {
        return System.getProperty("os.name", "");
    }

    private static int osMajorVersion() {
        try {
            return Integer.parseInt(System.getProperty("os.version", "0").split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isWindows() {
        return osName().startsWith("Windows");
    }

    /**
     * @return true when Windows is Wine, which sets WINEPREFIX (or WINELOADER) for its programs
     */
    public static boolean isWine() {
        return isWindows() && (System.getenv("WINEPREFIX") != null || System.getenv("WINELOADER") != null);
    }

    /**
     * @return true on Linux
     */
    public static boolean isUbuntu() {
        return osName().startsWith("Linux");
    }

    public static boolean isWindows2000() {
        return isWindows() && System.getProperty("os.version", "").startsWith("5.0");
    }

    public static boolean isVista_orBetter() {
        return isWindows() && osMajorVersion() >= 6;
    }

    public static boolean is2008Server_orBetter() {
        return isWindows() && osName().contains("Server") && osMajorVersion() >= 6;
    }

    public static String getWinDir() {
        return getSystemEnvVar("windir", "C:\\WINDOWS");
    }

    public static String getSystemEnvVar(String name, String defaultValue) {
        String s = System.getenv(name);
        return s == null ? defaultValue : s;
    }

    public static String osver() {
        return osName() + " " + System.getProperty("os.version", "");
    }

    public static String getOSEdition2() {
        return osName() + " (" + System.getProperty("os.arch", "") + ")";
    }

    public static String getHostName() {
        return getHostAddr().getHostName();
    }

    /**
     * @return an address of this host (the loopback address when it has no other)
     */
    public static InetAddress getHostAddr() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LOGGER.warn("", e);
            return InetAddress.getLoopbackAddress();
        }
    }

    public static String compatFilePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * @return the font, or the plain dialog font when none is given
     */
    public static Font getUsableFont(Font f) {
        return f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 12);
    }

    /**
     * @return true when this process runs with administrator (root) rights
     */
    public static boolean isProcessElevated() {
        if (isWindows()) {
            return launchWOElevation(new String[] { "NET.EXE", "SESSION" }, false, true, 5000, null) == 0;
        }
        return "root".equals(System.getProperty("user.name"));
    }

    private static Process start(String[] cmd, File dir) {
        try {
            return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot start {}: {}", String.join(" ", cmd), e.getMessage());
            return null;
        }
    }

    /**
     * Ends the process once timeoutMs have passed, if it still runs then.
     */
    private static void destroyAfter(Process p, long timeoutMs) {
        CompletableFuture.delayedExecutor(timeoutMs, TimeUnit.MILLISECONDS).execute(p::destroy);
    }

    /**
     * Starts cmd (its output discarded) and waits up to timeoutMs for it to end; then it is ended.
     *
     * @return the process, or null when it cannot start
     */
    public static Process runtimeExecAndWait(String[] cmd, long timeoutMs) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly().waitFor();
            }
            return p;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot start {}: {}", String.join(" ", cmd), e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Starts cmd as this user.
     *
     * @param logOutput log what it prints
     * @param wait wait (up to timeoutMs, then it is ended) for it to end
     * @return its exit code (0 when started without waiting), -1 when it cannot start or does not end in time
     */
    public static int launchWOElevation(String[] cmd, boolean logOutput, boolean wait, long timeoutMs, File dir) {
        Process p = start(cmd, dir);
        if (p == null) {
            return -1;
        }
        Threading.submitTask(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (logOutput) {
                        LOGGER.info("{}: {}", cmd[0], line);
                    }
                }
            } catch (IOException e) {
                LOGGER.debug("", e);
            }
        });
        if (!wait) {
            return 0;
        }
        try {
            if (p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                return p.exitValue();
            }
            p.destroy();
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Starts cmd as this user; the caller reads its output. It is ended after timeoutMs.
     *
     * @return the process, or null when it cannot start
     */
    public static LocalProcess launchWOElevationProcess(String[] cmd, long timeoutMs, File dir) {
        Process p = start(cmd, dir);
        if (p == null) {
            return null;
        }
        destroyAfter(p, timeoutMs);
        return new LocalProcess(p);
    }

    /**
     * @return the exit code of p, -1 while it is not known
     */
    public static int resultOf(Process p) {
        try {
            return p.waitFor(5, TimeUnit.SECONDS) ? p.exitValue() : -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Reachability of hosts on the network.
     */
    public static final class Network {
        private static final Network INSTANCE = new Network();

        private Network() {
        }

        public static Network INSTANCE() {
            return INSTANCE;
        }

        /**
         * @param host a host name, optionally with ":port"
         * @return true when the host answers (the port accepts a connection) within timeoutMs
         */
        public static boolean pingAddr(String host, int timeoutMs) {
            int colon = host.lastIndexOf(':');
            try {
                if (colon > 0) {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))), timeoutMs);
                        return true;
                    }
                }
                return InetAddress.getByName(host).isReachable(timeoutMs);
            } catch (IOException | RuntimeException e) {
                LOGGER.info("{} does not answer: {}", host, e.getMessage());
                return false;
            }
        }

        /**
         * @return the address of host, or null when it does not resolve
         */
        public static InetAddress doDNSLookup(String host) {
            if (host == null || host.trim().isEmpty()) {
                return null;
            }
            try {
                return InetAddress.getByName(host.trim());
            } catch (UnknownHostException | SecurityException e) {
                LOGGER.info("DNS lookup of {} failed: {}", host, e.getMessage());
                return null;
            }
        }

        /**
         * @return true when the page can be read
         */
        public static boolean canGetTextOfPage(URL url) {
            try {
                URLConnection c = url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    in.readAllBytes();
                }
                return true;
            } catch (IOException | RuntimeException e) {
                LOGGER.info("Cannot read {}: {}", url, e.getMessage());
                return false;
            }
        }

        /**
         * @return true when a network interface other than loopback is up
         */
        public static boolean isOnline() {
            try {
                return NetworkInterface.networkInterfaces().anyMatch(ni -> {
                    try {
                        return ni.isUp() && !ni.isLoopback();
                    } catch (SocketException e) {
                        return false;
                    }
                });
            } catch (SocketException e) {
                LOGGER.warn("", e);
                return false;
            }
        }
    }
}
