package CROSS.global.app;

import CROSS.global.Threading;
import CROSS.log.LogInit;

import java.io.File;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;

/**
 * The running application.
 */
public class App0 {
    static final Logger LOGGER = LogInit.getLogger();
    /** where the helper program is installed */
    private static final String RUNNING_LOCATION = "C:\\CROSSUPD";
    private static volatile App0 app;

    /**
     * Makes this the running application.
     */
    public App0() {
        app = this;
    }

    /**
     * @return the running application (a plain App0 when the program made none)
     */
    public static synchronized App0 getApp() {
        if (app == null) {
            new App0();
        }
        return app;
    }

    /**
     * Ends the program with the given code.
     */
    public void exit(int code) {
        LOGGER.info("exiting with code {}", code);
        Threading.signalShutdown();
        System.exit(code);
    }

    /**
     * @return path and file name of the running program (its jar, or its class folder)
     */
    public static String getMyExePathAndFileName() {
        try {
            return new File(App0.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (URISyntaxException | SecurityException e) {
            LOGGER.warn("", e);
            return new File("").getAbsolutePath();
        }
    }

    /**
     * @return true when the program runs from the folder it is installed in
     */
    public static boolean inRunningLocation() {
        String parent = new File(getMyExePathAndFileName()).getParent();
        return parent != null && parent.equalsIgnoreCase(RUNNING_LOCATION);
    }

    /**
     * @return true while the program runs from elsewhere than its installed folder (the installer)
     */
    public static boolean isInstalling() {
        return !inRunningLocation();
    }
}
