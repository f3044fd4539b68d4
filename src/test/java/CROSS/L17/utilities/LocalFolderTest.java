/*
 * Checks that initLocalPath copies EXEC.DAT and USERDATA.REG byte for byte from the L17 folder
 * into the CUSTINFO folder. It also checks that unloadL17clients creates UNLOAD.TXT only while an
 * L17.EXE exists, and that allowL17ToRun removes that file again.
 */
package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LocalFolderTest {

    @Test
    void execDatAndUserdataAreCopiedToCustinfoAndL17IsUnloadedAndAllowed() throws Exception {
        String l17 = SystemCheck.getL17Path();
        Files.write(Path.of(l17 + "EXEC.DAT"), new byte[] { 1, 0, 0, 0, 'A' });
        Files.write(Path.of(l17 + "USERDATA.REG"), new byte[] { 0, 0, 2, 0, 0, 0 });

        ConfigureStartupsAndAuthority.initLocalPath();

        String custinfo = ConfigureStartupsAndAuthority.dir().getPath() + File.separator;
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 'A' }, Files.readAllBytes(Path.of(custinfo + "exec.dat")));
        assertArrayEquals(new byte[] { 0, 0, 2, 0, 0, 0 }, Files.readAllBytes(Path.of(custinfo + "USERDATA.REG")));

        Path unload = Path.of(l17 + "UNLOAD.TXT");
        // L17.EXE is deleted first, so the first unload call finds no installed L17 and must leave
        // UNLOAD.TXT absent.
        Files.deleteIfExists(Path.of(l17 + "L17.EXE"));
        ConfigureStartupsAndAuthority.unloadL17clients(l17, false);
        assertFalse(Files.exists(unload), "no L17 installed, nothing to unload");
        // An empty L17.EXE is enough for the second call to treat L17 as installed and write
        // UNLOAD.TXT.
        Files.write(Path.of(l17 + "L17.EXE"), new byte[0]);
        ConfigureStartupsAndAuthority.unloadL17clients(l17, false);
        assertTrue(Files.exists(unload));
        ConfigureStartupsAndAuthority.allowL17ToRun();
        assertFalse(Files.exists(unload));
        // Removing the empty L17.EXE means later tests start without one.
        Files.delete(Path.of(l17 + "L17.EXE"));
    }
}
