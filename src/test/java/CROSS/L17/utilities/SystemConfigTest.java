/*
 * Checks how SystemCheck reads its running configuration from the folder named in L17PATH.TXT, and
 * how it derives the connection speed from response timing. The first test writes the settings
 * files and reads them through setRunningConfig and refreshSystemConfigSettings. In its finally
 * block it removes L17PATH.TXT and calls setInstallConfig, so the default L17 path is back before
 * the last assertion and for other tests. The second test feeds setConnectionbps start and end
 * times, with and without server timing headers.
 */
package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.client.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class SystemConfigTest {

    @Test
    void settingsAreReadFromTheConfiguredL17Folder() throws Exception {
        Path l17PathTxt = Path.of("C:\\CROSS_JV\\L17PATH.TXT");
        try {
            Files.createDirectories(Path.of("L17HOME\\"));
            Files.writeString(l17PathTxt, "L17HOME\n");
            // The first line is left empty; the path on the second line is expected back with a
            // trailing backslash, and its drive alone is expected as driveL.
            Files.writeString(Path.of("L17HOME\\\\usenetct.txt"), "\nL:\\DB\n");
            // Naming this host as the server is what makes the machine count as a multi-user
            // server in the checks below.
            Files.writeString(Path.of("L17HOME\\\\server.txt"), Os.getHostName() + "\r\n");
            Files.write(Path.of("L17HOME\\USERDATA.REG"), new byte[] { 1, 2, 5, 0, 0, 0 });
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("C:\\CROSSUPD\\login.dat"))) {
                oos.writeObject(new SystemCheck.u5_T("alice", "s3cret"));
            }

            assertEquals("L17HOME\\", SystemCheck.getL17Path());
            SystemCheck.setRunningConfig();
            assertEquals("L:\\DB\\", SystemCheck.defaultDBPath);
            assertEquals("L:", SystemCheck.driveL);
            assertEquals(Os.getHostName(), SystemCheck.getServer());
            assertTrue(SystemCheck.isCurrentlyConfiguredMU());
            assertTrue(SystemCheck.IAmServer());
            assertEquals(5, SystemCheck.getMaxUserCount("L17HOME\\USERDATA.REG"));
            // A file that does not exist gives a count of 0 rather than an exception.
            assertEquals(0, SystemCheck.getMaxUserCount("L17HOME\\none.REG"));
            SystemCheck.u5_T login = SystemCheck.readClientUserCredentials();
            assertEquals("alice", login.username());
            assertEquals("s3cret", login.password());

            // Emptying the database line and removing server.txt must reset driveL and the server
            // to empty strings on refresh.
            Files.writeString(Path.of("L17HOME\\\\usenetct.txt"), "\n\n");
            Files.delete(Path.of("L17HOME\\\\server.txt"));
            SystemCheck.refreshSystemConfigSettings(false);
            assertEquals("", SystemCheck.driveL);
            assertEquals("", SystemCheck.getServer());
        } finally {
            Files.deleteIfExists(l17PathTxt);
            SystemCheck.setInstallConfig();
        }
        // Back on the install configuration, the default C:\CROSSL17\ path applies.
        assertEquals("C:\\CROSSL17\\", SystemCheck.getL17Path());
    }

    @Test
    void connectionSpeedComesFromTheResponseTimesWithAFloor() {
        SystemCheck sc = SystemCheck.getContext();
        // (3000 bits of request) * 10 over 4 s
        sc.setConnectionbps(Response.ok().build(), 1000, 5000);
        assertEquals(7500, SystemCheck.getConnectionbps());
        // the server's TimeStart (and TimeAdjust) replace the call's start
        sc.setConnectionbps(Response.ok().header("TimeStart", "3000").header("TimeAdjust", "1000").build(), 0, 6000);
        // Example: a start of 3000 plus an adjust of 1000, against an end of 6000, leaves 2 s, so
        // the same 30000 bits give 15000.
        assertEquals(15000, SystemCheck.getConnectionbps());
        sc.setConnectionbps(Response.ok().build(), 0, 10000);
        // A 10 s span yields 200000, not the 3000 that the same formula would give.
        assertEquals(200000, SystemCheck.getConnectionbps());
    }
}
