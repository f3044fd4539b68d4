package CROSS.os.registry;

import CROSS.global.io.FindableStream;

/**
 * Reads the Windows registry through REG.EXE.
 */
public final class WinRegistry {
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private WinRegistry() {
    }

    /**
     * @return the value, null when it (or REG.EXE) is not there
     */
    public static String readString(int hive, String key, String name) {
        String root = hive == HKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE" : "HKEY_CURRENT_USER";
        FindableStream fs = FindableStream.findThisInOutputOfProcess(
                new String[] { "REG.EXE", "QUERY", root + "\\" + key, "/v", name }, "REG_SZ", false, 10000);
        if (fs == null || !fs.isFound()) {
            return null;
        }
        String line = fs.toString();
        return line.substring(line.indexOf("REG_SZ") + "REG_SZ".length()).trim();
    }
}
