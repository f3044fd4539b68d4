/*
 * Converts 32-bit ints between the low-byte-first order of these files and the high-byte-first
 * order that DataInputStream and DataOutputStream use.
 */
package CROSS.L17.utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Least-significant-byte-first integers, as L17 writes them in EXEC.DAT and USERDATA.REG.
 */
public final class Util {
    private Util() {
    }

    public static int getLSBINT(DataInputStream dis) throws IOException {
        // Bytes 01 00 00 00 read as 16777216, and reversing them gives 1.
        return Integer.reverseBytes(dis.readInt());
    }

    public static void putLSBINT(DataOutputStream dos, int value) throws IOException {
        dos.writeInt(Integer.reverseBytes(value));
    }
}
