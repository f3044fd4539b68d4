package CROSS.nativelibs;

import CROSS.global.Os;

/**
 * Windows process control.
 */
public final class Kernel32 {
    private Kernel32() {
    }

    /**
     * Ends every process of that image name (taskkill).
     *
     * @return taskkill's exit code, -1 when it cannot start
     */
    public static int taskkillMatch(String imageName) {
        return Os.launchWOElevation(new String[] { "taskkill.exe", "/F", "/IM", imageName }, true, true, 10000, null);
    }
}
