package CROSS.concurrent;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.global.Os;
import CROSS.log.LogInit;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.logging.log4j.Logger;

/**
 * The program-wide single instances.
 */
public final class SingletonHelper {
    static final Logger LOGGER = LogInit.getLogger();

    private static final Random RANDOM = new SecureRandom();
    private static final Tray TRAY = new Tray();
    private static final UI UI_INSTANCE = new UI();
    private static final L17Helper L17_HELPER = new L17Helper();
    /** the database path L17 was last launched on */
    private static volatile String lastDBPath = null;

    private SingletonHelper() {
    }

    public static Random getRandom() {
        return RANDOM;
    }

    public static Tray getTrayIcon() {
        return TRAY;
    }

    public static UI getUIInstance() {
        return UI_INSTANCE;
    }

    public static L17Helper getL17Helper() {
        return L17_HELPER;
    }

    /**
     * The helper's icon in the system tray; its messages go to the log where there is no tray.
     */
    public static final class Tray {
        private TrayIcon icon;

        public synchronized void displayTrayIconMsg(String title, String msg, TrayIcon.MessageType type) {
            LOGGER.info("{}: {}", title, msg);
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
                return;
            }
            try {
                if (icon == null) {
                    icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "CROSS Library");
                    SystemTray.getSystemTray().add(icon);
                }
                icon.displayMessage(title, msg, type);
            } catch (AWTException e) {
                LOGGER.warn("No tray icon: {}", e.getMessage());
            }
        }
    }

    /**
     * Opening and closing of L17 itself.
     */
    public static final class UI {
        /**
         * Stops L17 from opening: UNLOAD.TXT in the L17 folder.
         */
        public void cancelL17() {
            ConfigureStartupsAndAuthority.unloadL17clients(SystemCheck.getL17Path(), false);
        }

        /**
         * Starts L17.EXE of the L17 folder on the database dbPath.
         *
         * @return its exit code when waiting, 0 once started otherwise, -1 when it cannot start
         */
        public int launchL17WithDBPath(String dbPath, boolean wait) {
            String l17Path = SystemCheck.getL17Path();
            lastDBPath = dbPath;
            String[] cmd = dbPath.isEmpty() ? new String[] { l17Path + "L17.EXE" } : new String[] { l17Path + "L17.EXE", dbPath };
            return Os.launchWOElevation(cmd, false, wait, wait ? Long.MAX_VALUE : 0L, null);
        }
    }

    /**
     * The helper's control of the L17 clients.
     */
    public static final class L17Helper {
        /**
         * Unloads the running L17 clients.
         *
         * @return the database path L17 was last launched on, null when none
         */
        public String shutdownClients() {
            ConfigureStartupsAndAuthority.unloadL17clients(SystemCheck.getL17Path(), true);
            return lastDBPath;
        }

        public void reloadSystemConfigSettings() {
            SystemCheck.loadSystemConfigSettings();
        }
    }
}
