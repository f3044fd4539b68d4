/*
 * Checks how the customer number and licence name kept in EXEC.DAT are found, copied between the
 * CUSTINFO folder and the L17 folder, and asked for again. writeExecDat builds a file in the
 * layout of a four-byte little-endian number followed by the UTF-8 name. assertExecDat reads a
 * file back through SystemCheck.readInExecDat, so each test sets a file up, runs the code under
 * test, then checks both locations. The prompting test runs in the background, and Dialogs.answer
 * supplies each input in the order the prompts appear.
 */
package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import CROSS.Dialogs;

import client.interf.ISystemCheck.CustIDandLicName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CustomerInfoTest {
    /**
     * EXEC.DAT path inside the folder returned by ConfigureStartupsAndAuthority.dir();
     * ServerJobsTest reuses this constant.
     */
    static final String CUSTINFO_EXEC = ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "EXEC.DAT";

    /** writes EXEC.DAT as L17 does: the customer number LSB first, then the licence name */
    static void writeExecDat(String path, int id, String name) throws IOException {
        try (FileOutputStream fo = new FileOutputStream(path)) {
            // Example: id 77 gives the bytes 77, 0, 0, 0, because each cast keeps only the low
            // eight bits of its shifted value.
            fo.write(new byte[] { (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24) });
            fo.write(name.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void assertExecDat(String path, int id, String name) {
        CustIDandLicName c = SystemCheck.readInExecDat(path);
        assertEquals(id, c.custID, path);
        assertEquals(name, c.custLicName, path);
    }

    @Test
    void readFromL17FolderWhenCustinfoHasNoneAndSavedBackButCustinfoComesFirst() throws Exception {
        String l17Exec = SystemCheck.getL17Path() + "EXEC.DAT";
        // With no CUSTINFO copy, the lookup has to fall back to the L17 folder.
        new File(CUSTINFO_EXEC).delete();
        writeExecDat(l17Exec, 77, "Acme Library ");

        CustIDandLicName c = SystemCheck.getCustIDandLicName(null);
        assertEquals(77, c.custID);
        // The trailing space written into the name is expected to be trimmed on reading.
        assertEquals("Acme Library", c.custLicName);
        assertExecDat(CUSTINFO_EXEC, 77, "Acme Library");

        // Once CUSTINFO has its own file, its values win over the L17 copy and are written back to
        // the L17 folder.
        writeExecDat(CUSTINFO_EXEC, 55, "CustInfo Library");
        assertEquals(55, SystemCheck.getCustIDandLicName(null).custID);
        assertExecDat(l17Exec, 55, "CustInfo Library");
    }

    @Test
    void clearedInfoIsAskedAgainUntilTheNumberIsANumberAndSavedEverywhere() throws Exception {
        writeExecDat(CUSTINFO_EXEC, 55, "Old Library");
        Future<CustIDandLicName> asked = Dialogs.inBackground(() -> SystemCheck.getContext().clearCustInfoPromptReentry(null, false));

        // This first answer holds a non-digit, so the number prompt is expected to appear a second
        // time.
        Dialogs.answer("Enter your CUSTOMER NUMBER", "12x", "OK");
        Dialogs.answer("Enter your CUSTOMER NUMBER", "1234", "OK");
        Dialogs.answer("Enter your 'Licensed To' name", "New Library", "OK");

        CustIDandLicName c = asked.get(30, TimeUnit.SECONDS);
        assertEquals(1234, c.custID);
        assertEquals("New Library", c.custLicName);
        assertExecDat(CUSTINFO_EXEC, 1234, "New Library");
        assertExecDat("C:\\CROSSL17\\EXEC.DAT", 1234, "New Library");
    }
}
