/*
 * Writes a folder tree into a zip stream, checks a zip held in memory for a file name, and
 * extracts a zip stream into a folder. Each method reports trouble by logging and returning false
 * rather than throwing. Zipping carries on past a file it cannot read, while unzipping stops at
 * the first failing entry. The two stream-taking methods leave their stream open for the caller to
 * close.
 */
package CROSS.global.io;

import CROSS.log.LogInit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

public final class Zip {
    static final Logger LOGGER = LogInit.getLogger();

    private Zip() {
    }

    /**
     * Adds every file under folder (sub-folders included) with its path relative to folder.
     */
    public static boolean zipAllFilesFromFolder(ZipOutputStream zos, File folder) {
        // The empty prefix puts top-level files at the zip root, and each deeper folder adds its
        // name and "/", so folder/sub/x.txt becomes the entry "sub/x.txt".
        return zipFolder(zos, folder, "");
    }

    private static boolean zipFolder(ZipOutputStream zos, File folder, String prefix) {
        File[] files = folder.listFiles();
        // listFiles gives null when folder cannot be listed, and only this folder then counts as
        // failed.
        if (files == null) {
            return false;
        }
        boolean ok = true;
        for (File f : files) {
            if (f.isDirectory()) {
                // The &= keeps ok false once any nested file fails, yet the remaining files are
                // still zipped. Folders get no entry of their own, so an empty folder leaves
                // nothing in the zip.
                ok &= zipFolder(zos, f, prefix + f.getName() + "/");
                continue;
            }
            try {
                ZipEntry e = new ZipEntry(prefix + f.getName());
                e.setTime(f.lastModified());
                zos.putNextEntry(e);
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            } catch (IOException ex) {
                LOGGER.error("Cannot zip {}", f, ex);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * @return true when the zip holds a file of that name (in any folder)
     */
    public static boolean zipContainsFile(String name, byte[] zip, boolean caseSensitive) {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Only the text after the last '/' is compared, so "a/b/Name.txt" matches the name
                // "Name.txt".
                String n = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                if (caseSensitive ? n.equals(name) : n.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (IOException ex) {
            // A damaged zip ends up as false, the same result as a name that is not found.
            LOGGER.warn("Cannot read zip", ex);
        }
        return false;
    }

    /**
     * Extracts every entry into dest, keeping entry times; an entry whose name leads outside dest fails it.
     */
    public static boolean unzipAll(ZipInputStream zis, File dest) {
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File f = new File(dest, e.getName());
                // Normalising removes ".." steps, so an entry such as "../x" resolves outside dest
                // and aborts the whole extraction; entries written before it stay on disk.
                if (!f.toPath().normalize().startsWith(dest.toPath().normalize())) {
                    throw new IOException("Entry outside the folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // The parent is created because a file entry can come without an entry for its
                // folder.
                f.getParentFile().mkdirs();
                Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The time is set after the copy, because writing the file changes its
                // modification time.
                f.setLastModified(e.getTime());
            }
            return true;
        } catch (IOException ex) {
            LOGGER.error("Cannot unzip into {}", dest, ex);
            return false;
        }
    }
}
