/*
 * Wraps common file operations so that most failures are logged and come back as false, null, an
 * empty string or zero rather than being thrown. Most helpers come in three forms: a static one
 * taking a java.io.File that does the work, a static one taking a path string that builds a
 * java.io.File, and an instance one that passes this. The caught exceptions are IOException and
 * SecurityException; other runtime exceptions still pass through. The class extends java.io.File
 * so its instances work wherever a plain file is expected.
 */
package CROSS.os.filesystem;

import CROSS.log.LogInit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;

import org.apache.logging.log4j.Logger;

/**
 * A file with the safe (never throwing) operations that the CROSS programs use.
 */
public class File extends java.io.File {
    /**
     * Found by LogInit from the caller of getLogger, which is this class's static initializer;
     * shared by all the static helpers.
     */
    static final Logger LOGGER = LogInit.getLogger();

    public File(String pathname) {
        super(pathname);
    }

    public File(java.io.File f) {
        // Copies only the path, so the new object names the same file system entry as f.
        super(f.getPath());
    }

    @Override
    public File getParentFile() {
        // Rewraps the parent in this subclass so the safe helpers stay available; a path with no
        // parent, such as "a.txt", gives null.
        java.io.File p = super.getParentFile();
        return p == null ? null : new File(p);
    }

    /**
     * @param mustBeReadable also require that it can be read
     */
    public static boolean safeExists(java.io.File f, boolean mustBeReadable) {
        try {
            // Short-circuiting means canRead runs only when the file exists and mustBeReadable is
            // true.
            return f.exists() && (!mustBeReadable || f.canRead());
        } catch (SecurityException e) {
            LOGGER.warn("", e);
            return false;
        }
    }

    public static boolean safeExists(String path, boolean mustBeReadable) {
        return safeExists(new java.io.File(path), mustBeReadable);
    }

    public boolean safeExists(boolean mustBeReadable) {
        return safeExists(this, mustBeReadable);
    }

    public static boolean safeDelete(java.io.File f) {
        try {
            // delete also returns false for a missing file or a non-empty folder, and this result
            // does not tell those cases apart.
            return f.delete();
        } catch (SecurityException e) {
            LOGGER.warn("", e);
            return false;
        }
    }

    public static boolean safeDelete(String path) {
        return safeDelete(new java.io.File(path));
    }

    public boolean safeDelete() {
        return safeDelete(this);
    }

    /**
     * @return true when the folder exists afterwards
     */
    public static boolean safeMakeDirs(java.io.File f) {
        try {
            // mkdirs returns false when the folder already exists, so isDirectory turns that case
            // into success; a path held by a regular file still gives false.
            return f.mkdirs() || f.isDirectory();
        } catch (SecurityException e) {
            LOGGER.warn("", e);
            return false;
        }
    }

    public static boolean safeMakeDirs(String path) {
        return safeMakeDirs(new java.io.File(path));
    }

    public boolean safeMakeDirs() {
        return safeMakeDirs(this);
    }

    public static boolean safeMakeDir(java.io.File f) {
        try {
            // Same rule as safeMakeDirs, but only the last level is created, so a missing parent
            // folder gives false.
            return f.mkdir() || f.isDirectory();
        } catch (SecurityException e) {
            LOGGER.warn("", e);
            return false;
        }
    }

    /**
     * @return the first line of the file, "" when it is absent or empty
     */
    public static String readSingleLineFileNoNull(java.io.File f) {
        // No charset is passed to InputStreamReader, so the platform default charset decodes the
        // line.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
            String s = br.readLine();
            // readLine gives null for an empty file, which becomes "" so callers never see null.
            return s == null ? "" : s;
        } catch (IOException | SecurityException e) {
            // Read failures are logged only at debug level and also give "", so an absent file
            // cannot be told apart from an empty one.
            LOGGER.debug("{}: {}", f, e.getMessage());
            return "";
        }
    }

    public static String readSingleLineFileNoNull(String path) {
        return readSingleLineFileNoNull(new java.io.File(path));
    }

    /**
     * Writes data to f, then sets its modification time when one is given.
     */
    public static boolean writeToFile(byte[] data, java.io.File f, Long lastModified) {
        try {
            // With no options, Files.write creates the file or truncates an existing one.
            Files.write(f.toPath(), data);
            // When setting the time fails the result is false, even though the new content is
            // already on disk.
            return lastModified == null || f.setLastModified(lastModified);
        } catch (IOException | SecurityException e) {
            LOGGER.error("Cannot write {}", f, e);
            return false;
        }
    }

    /**
     * @param charsetName the charset, "" for the default one
     */
    public static boolean writeToFile(String charsetName, java.io.File f, String text) {
        // Charset.forName throws a runtime exception for an unknown or illegal name, and nothing
        // here catches it.
        Charset cs = charsetName.isEmpty() ? Charset.defaultCharset() : Charset.forName(charsetName);
        return writeToFile(text.getBytes(cs), f, null);
    }

    /**
     * Copies the regular files among files into destDir.
     *
     * @return false when one of them could not be copied
     */
    public static boolean copyFiles(java.io.File[] files, String destDir) {
        boolean ok = true;
        for (java.io.File f : files) {
            // Folders and entries that are not regular files are skipped and leave the result
            // unchanged.
            if (f.isFile()) {
                // Using &= keeps the loop going after a failure, so every remaining file is still
                // tried; with three files where the second fails, the result is false.
                ok &= copyFile(f.getPath(), new java.io.File(destDir, f.getName()).getPath());
            }
        }
        return ok;
    }

    public static boolean copyFile(String src, String dest) {
        try {
            // An existing destination is overwritten, and file attributes such as the modification
            // time are copied along.
            Files.copy(new java.io.File(src).toPath(), new java.io.File(dest).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException | SecurityException e) {
            LOGGER.warn("Cannot copy {} to {}: {}", src, dest, e.toString());
            return false;
        }
    }

    public boolean copyFile(String dest) {
        return copyFile(getPath(), dest);
    }

    public static boolean pathExists(String path) {
        return safeExists(path, false);
    }

    /**
     * @return first followed by the elements of ary
     */
    public static String[] insertElements(String first, String[] ary) {
        // With first "a" and ary {"b","c"}, the result is {"a","b","c"}; an empty ary gives a
        // one-element array.
        String[] ret = new String[ary.length + 1];
        ret[0] = first;
        System.arraycopy(ary, 0, ret, 1, ary.length);
        return ret;
    }

    /**
     * Deletes files (folders with all they hold), then dir.
     */
    public static boolean deleteDirAndFiles(java.io.File dir, java.io.File[] files) {
        // listFiles gives null for an unreadable folder or for a non-folder, and in that case this
        // goes straight to deleting dir.
        if (files != null) {
            for (java.io.File f : files) {
                if (f.isDirectory()) {
                    // Each subfolder is emptied first because a non-empty folder cannot be
                    // deleted; inner results are ignored, and only the final delete of dir decides
                    // the return value.
                    deleteDirAndFiles(f, f.listFiles());
                } else {
                    safeDelete(f);
                }
            }
        }
        return safeDelete(dir);
    }

    /**
     * Creates the file (and its folders) when it does not exist.
     */
    public static boolean createFile(String path) {
        java.io.File f = new java.io.File(path);
        try {
            java.io.File parent = f.getParentFile();
            if (parent != null) {
                // Parent folders are made first so createNewFile does not fail for a missing
                // folder; if they cannot be made, the IOException below reports it.
                safeMakeDirs(parent);
            }
            // createNewFile returns false when the path already exists, so isFile counts an
            // existing regular file as success and an existing folder as failure.
            return f.createNewFile() || f.isFile();
        } catch (IOException | SecurityException e) {
            LOGGER.warn("Cannot create {}", path, e);
            return false;
        }
    }

    /**
     * @return the file's content, null when it cannot be read
     */
    public static byte[] readFileToByteArray(String path) {
        try {
            // The whole file is read into memory at once.
            return Files.readAllBytes(new java.io.File(path).toPath());
        } catch (IOException | SecurityException e) {
            LOGGER.warn("Cannot read {}: {}", path, e.toString());
            return null;
        }
    }

    /**
     * @return the CRC32 of the file's content, 0 when it cannot be read
     */
    public static long GetCRC32ofFileData(java.io.File f) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop; each block of up to 8192 bytes
            // updates the running checksum.
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
            return crc.getValue();
        } catch (IOException | SecurityException e) {
            LOGGER.warn("Cannot read {}: {}", f, e.toString());
            // 0 is also the CRC32 of an empty file, so a 0 result does not by itself mean the read
            // failed.
            return 0L;
        }
    }

    public static long length(java.io.File f) {
        // Like java.io.File.length, this gives 0 for a missing file.
        return f.length();
    }
}
