package CROSS.os.jar;

import CROSS.global.app.App0;
import CROSS.log.LogInit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;


import org.apache.logging.log4j.Logger;

/**
 * Extracts files from the jars that stand beside the running program.
 */
public final class ReadJar {
    static final Logger LOGGER = LogInit.getLogger();

    public enum Parms {
        /** an existing destination file is kept */
        DEFAULT,
        /** an existing destination file is replaced */
        FORCE_SIDE_BY_SIDE_OFF
    }

    private ReadJar() {
    }

    /**
     * Extracts entry of jarName (in the folder of exePath) to dest.
     *
     * @return true when dest holds the entry afterwards
     */
    public static boolean unJarToPath(String jarName, String entry, String dest, String exePath, Parms parms) {
        File fDest = new File(dest);
        if (parms == Parms.DEFAULT && fDest.exists()) {
            return true;
        }
        File jar = new File(new File(exePath).getAbsoluteFile().getParentFile(), jarName);
        try (JarFile jf = new JarFile(jar)) {
            ZipEntry e = jf.getEntry(entry);
            if (e == null) {
                LOGGER.warn("{} has no {}", jar, entry);
                return false;
            }
            try (InputStream in = jf.getInputStream(e)) {
                Files.copy(in, fDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | SecurityException ex) {
            LOGGER.warn("Cannot extract {} from {}: {}", entry, jar, ex.toString());
            return false;
        }
    }

    public static boolean unJarToPath2(String jarName, String entry, String dest, String exePath, Parms parms) {
        return unJarToPath(jarName, entry, dest, exePath, parms);
    }

    public static boolean unJarToPath2(String jarName, String entry, String dest) {
        return unJarToPath(jarName, entry, dest, App0.getMyExePathAndFileName(), Parms.DEFAULT);
    }
}
