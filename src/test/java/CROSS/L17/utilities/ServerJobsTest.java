/*
 * Exercises SystemCheck jobs that talk to the server started by StandInServer: the subscription
 * poll, saving an update part received in a multipart answer, and keeping a customer's server
 * folder in step with the local CUSTINFO folder. Each test writes an EXEC.DAT with its own
 * customer number, so the server files land in a folder named after that number under
 * serverFolder. Calls that raise prompts run in the background, and Dialogs answers the prompts in
 * the order they appear.
 */
package CROSS.L17.utilities;

import static CROSS.L17.utilities.CustomerInfoTest.CUSTINFO_EXEC;
import static CROSS.L17.utilities.CustomerInfoTest.writeExecDat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.Dialogs;
import CROSS.global.io.Zip;
import CROSS.http.HttpRequest;
import CROSS.os.filesystem.File;

import client.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerJobsTest {
    /**
     * Root folder of the server's per-customer files, set once before any test runs.
     */
    static java.io.File serverFolder;

    @BeforeAll
    static void server() throws Exception {
        serverFolder = StandInServer.start();
    }

    @Test
    void subscriptionCheckIsRefusedAndBehindItAnUpdatePartIsSavedWithItsDate() throws Exception {
        writeExecDat(CUSTINFO_EXEC, 4001, "Poll Library");
        Files.write(new java.io.File(SystemCheck.getL17Path(), "L17.EXE").toPath(), new byte[] { 'M', 'Z' });
        Future<Response> polled = Dialogs.inBackground(() -> SystemCheck.getContext().pollCROSSTS_0(0, false, false, null));
        // The expiry prompt must show the customer number taken from EXEC.DAT; skipping the check
        // lets the poll finish with the server's 403.
        assertTrue(Dialogs.answer("Subscription has Expired", null, "Skip Updates Checking").contains("Customer#: 4001."));
        assertEquals(403, polled.get(60, TimeUnit.SECONDS).getStatus());

        byte[] zip = WindowsJobsTest.zip("A.TXT", "a");
        HttpRequest answer = HttpRequest.newRequest("TSCHECK");
        // The zip is wrapped in a multipart body, so its first body part can be handed to doUpdate
        // as a received part.
        answer.setBASE64MimeMultiPartResponseIntoBody("ZBCI_421", "application/zip", zip, true);
        FormDataBodyPart part = (FormDataBodyPart) answer.getMultiPartRequest().getBodyParts().get(0);
        Date date = new Date(1_600_000_000_000L);
        // The saved file's timestamp is expected to take this modification date; the long is
        // milliseconds since the epoch, as java.util.Date takes it.
        part.setContentDisposition(FormDataContentDisposition.name("ZBCI_421").modificationDate(date).build());
        File custinfo = ConfigureStartupsAndAuthority.dir();
        File local = new File(SystemCheck.getL17Path());

        assertTrue(SystemCheck.getContext().doUpdate(part, Response.ok().build(), false, true, custinfo, local));
        // The part is expected to be saved under this fixed name in C:\CROSSUPD, with exactly the
        // zip's bytes.
        Path saved = Path.of("C:\\CROSSUPD\\CLAccountUpdates.zip");
        assertArrayEquals(zip, Files.readAllBytes(saved));
        assertEquals(date.getTime(), saved.toFile().lastModified());
        // With no part there is nothing to save, and doUpdate reports false.
        assertFalse(SystemCheck.getContext().doUpdate(null, Response.ok().build(), false, true, custinfo, local));
    }

    @Test
    void custinfoFilesGoUpToAndLeaveTheCustomersFolder() throws Exception {
        writeExecDat(CUSTINFO_EXEC, 4002, "Sync Library");
        // Server-side folder for customer 4002, where that number's uploads are expected to
        // appear.
        java.io.File customer = new java.io.File(serverFolder, "4002");
        File local = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "sub" + File.separator + "f.txt");
        local.getParentFile().mkdirs();
        Files.writeString(local.toPath(), "one");

        // The folder and file name given here form the path under the customer's server folder,
        // sub/f.txt.
        assertTrue(SystemCheck.uploadFileToCUSTINFO(null, local, "sub", "f.txt"));
        assertEquals("one", Files.readString(new java.io.File(customer, "sub/f.txt").toPath()));
        assertTrue(SystemCheck.getContext().deleteFileFromCUSTINFO(null, "sub", "f.txt"));
        assertFalse(new java.io.File(customer, "sub/f.txt").exists());
        // Deleting from CUSTINFO removes both the server copy and the local file.
        assertFalse(local.exists());

        Path g = Files.writeString(Path.of("g.txt"), "two");
        // This form takes the local path as a string, and its empty folder name puts the file at
        // the top of the customer's folder.
        assertTrue(ConfigureStartupsAndAuthority.uploadFileToCUSTINFO(g.toString(), "", "g.txt", null));
        assertEquals("two", Files.readString(new java.io.File(customer, "g.txt").toPath()));

        assertTrue(SystemCheck.getContext().updateCROSSfromCUSTINFOFolder(null));
        // After the refresh, CUSTINFO.EX1 in the customer's folder is expected to be a zip that
        // holds EXEC.DAT.
        assertTrue(Zip.zipContainsFile("EXEC.DAT", Files.readAllBytes(new java.io.File(customer, "CUSTINFO.EX1").toPath()), true));
    }
}
