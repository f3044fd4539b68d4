/*
 * Covers update packages, drive mapping, registry changes, user authority, the prestart script and
 * startup setup. Each job runs where the commands it calls cannot start, so the assertions check
 * the files it leaves behind and the values it returns. zip builds an in-memory archive from name
 * and text pairs and is shared with ServerJobsTest. Several tests run a job in the background,
 * answer its dialogs through Dialogs in the order they are raised, and then collect the Future's
 * result with a time limit.
 */
package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.Dialogs;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.os.filesystem.File;
import CROSS.os.registry.WinRegistry;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The jobs that call Windows tools, which can't start here: each runs to the result its own code gives.
 */
class WindowsJobsTest {
    /**
     * Batch file where registry commands are collected when REG.EXE cannot be run.
     */
    static final Path UPDATE_REG = Path.of("C:\\CROSSUPD\\UPDATE_REG.CMD");
    /**
     * User list kept by the authority jobs, as comma-separated lower-case names.
     */
    static final Path USERS = Path.of("C:\\CROSS_JV\\users.txt");

    /**
     * Arguments come in name and text pairs, so zip("A.TXT", "a") gives one entry A.TXT holding
     * the text a. Closing the ZipOutputStream inside the try writes the archive's end records
     * before toByteArray copies the bytes.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bo)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bo.toByteArray();
    }

    @Test
    void updatePackageWithInvExeIsRefusedElseInstalledIntoL17AndRelaunched() throws Exception {
        File custinfo = ConfigureStartupsAndAuthority.dir();
        File local = new File(SystemCheck.getL17Path());
        SystemCheck sc = SystemCheck.getContext();

        // A package that contains bin/inv.exe is refused before anything is unpacked, so no bin
        // folder appears in CUSTINFO.
        assertFalse(sc.doUpdate(zip("bin/inv.exe", "x"), false, true, custinfo, local));
        assertFalse(new java.io.File(custinfo, "bin").exists());

        // Top-level files go to both CUSTINFO and the L17 folder, while an entry under ReplRpts
        // lands in the L17 folder without its folder name.
        assertTrue(sc.doUpdate(zip("NEWS.TXT", "news", "ReplRpts/R1.RPT", "report"), false, true, custinfo, local));
        assertEquals("news", Files.readString(new java.io.File(custinfo, "NEWS.TXT").toPath()));
        assertEquals("news", Files.readString(new java.io.File(local, "NEWS.TXT").toPath()));
        assertEquals("report", Files.readString(new java.io.File(local, "R1.RPT").toPath()));
        // An entry whose name climbs out of the folder with .. makes the whole update return false
        // and is not written.
        assertFalse(sc.doUpdate(zip("../escaped.txt", "x"), true, true, custinfo, local));
        assertFalse(Files.exists(Path.of("escaped.txt")), "an entry stays inside CUSTINFO");
        // No UNLOAD.TXT may remain in the L17 folder once the updates are done.
        assertFalse(Files.exists(Path.of(local.getPath() + "UNLOAD.TXT")));
        assertEquals("", SingletonHelper.getL17Helper().shutdownClients(), "L17 was relaunched on the default database");
    }

    @Test
    void mapDriveWritesTheNetUseScriptAndEndsWithTheErrorOfAScriptThatCannotStart() throws Exception {
        // The stored login supplies the user name and password that autoMapDrive uses for the
        // mapping.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("C:\\CROSSUPD\\login.dat"))) {
            oos.writeObject(new SystemCheck.u5_T("bob", "pass word"));
        }
        String seterlev = ConfigureStartupsAndAuthority.dir().getPath() + File.separator;
        Future<Boolean> mapped = Dialogs.inBackground(() -> SystemCheck.autoMapDrive("SRV", "L:", seterlev, true, null));

        // The failure prompt is expected to carry ERROR# 9009, and after OK the job returns false.
        assertTrue(Dialogs.answer("Mapping Failed...", null, "OK").contains("ERROR# 9009"));
        assertFalse(mapped.get(30, TimeUnit.SECONDS));
        String script = Files.readString(Path.of(seterlev + "L17ntcf2.cmd"));
        // The drive and the credentials are passed as numbered script arguments, so the script
        // text holds only the server and share name.
        assertTrue(script.contains("NET USE %1 \\\\SRV\\L17DB %3 /USER:%4 /persistent:no"), script);
        assertFalse(script.contains("pass word"), "the password is handed to the script, not written in it");
        // cfgdrv.txt keeps a copy of the same script text.
        assertEquals(script, Files.readString(Path.of(seterlev + "cfgdrv.txt")));
        // L17ntcf4.cmd holds the matching command that removes the mapping again.
        assertEquals("NET USE L: /DELETE", Files.readString(Path.of(seterlev + "L17ntcf4.cmd")));
    }

    @Test
    void registryChangesAreQueuedInUpdateRegCmdWithoutAWorkingRegExe() throws Exception {
        String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Acme";
        // The add and delete calls both return false and leave their REG.EXE command in
        // UPDATE_REG.CMD.
        assertFalse(ConfigureStartupsAndAuthority.writeRegEntry(key, "Path", "C:\\L17\\", false));
        assertFalse(ConfigureStartupsAndAuthority.delRegEntry(key, "Old", true, false));
        // The Run entry also returns false but is not queued, as the check below shows.
        assertFalse(ConfigureStartupsAndAuthority.addMachineRunEntry("L17Run", "run.exe", false));
        // copySetupFile returns false and queues a RunOnce value that performs the copy through
        // %COMSPEC%.
        assertFalse(ConfigureStartupsAndAuthority.copySetupFile(new File("Setup Files\\X.DLL"), "C:\\CROSSL17\\X.DLL", true));
        // Reading fails as well: the value is reported missing, and reading it gives null.
        assertFalse(ConfigureStartupsAndAuthority.regEntryExists(key, "Path"));
        assertNull(ConfigureStartupsAndAuthority.regReadValue(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Acme", "Path"));

        String queued = Files.readString(UPDATE_REG);
        // The value ends in a backslash, so it is written with a second backslash before the
        // closing quote, which keeps that quote from being read as escaped.
        assertTrue(queued.contains("REG.EXE ADD \"" + key + "\" /t REG_SZ /f /v \"Path\" /d \"C:\\L17\\\\\""), queued);
        assertTrue(queued.contains("REG.EXE DELETE \"" + key + "\" /v \"Old\" /f"), queued);
        assertFalse(queued.contains("L17Run"), "a Run entry is not queued");
        assertTrue(queued.contains("RunOnce\" /t REG_SZ /f /v \"!L17Setup0\""), queued);
        // the interpreter strips the outer quotes of the /C line: the copy keeps those of its arguments
        assertTrue(queued.contains("/d \"%COMSPEC% /C \\\"copy /Y /B \\\"Setup Files\\X.DLL\\\" C:\\CROSSL17\\X.DLL\\\"\""), queued);
        // After queuing, the class reports that the registry could not be updated and that a
        // restart is needed.
        assertTrue(ConfigureStartupsAndAuthority.getWinUnableToUpdateReg());
        assertTrue(ConfigureStartupsAndAuthority.needSystemRestart());
    }

    @Test
    void authorityWithoutPromptsKeepsTheUserListAndUnknownUsersGive3() throws Exception {
        String me = Globals.getUserName().toLowerCase();
        Files.writeString(USERS, "olduser");
        // NOPROMPTS adds the current user to the existing list without asking, keeps the old name
        // first, and returns 5.
        assertEquals(5, ConfigureStartupsAndAuthority.grantAuthorityForUsingAccountsAndThisOne("NOPROMPTS", false));
        assertEquals("olduser," + me, Files.readString(USERS));
        // A user the system does not know gives 3 from both grant and remove.
        assertEquals(3, ConfigureStartupsAndAuthority.grantAuthority("nobody", true));
        assertEquals(3, ConfigureStartupsAndAuthority.removeAuthority("nobody", true));
    }

    @Test
    void authorityPromptAsksAgainForAnEmptyNameOrAStrayQuoteAndCancelGives1() throws Exception {
        String me = Globals.getUserName().toLowerCase();
        Files.writeString(USERS, "olduser");
        Future<Integer> granted = Dialogs.inBackground(
                () -> ConfigureStartupsAndAuthority.grantAuthorityForUsingAccountsAndThisOne("PROMPT", false));
        // A trailing comma and an embedded quote are both rejected and the prompt comes back; the
        // third entry is accepted and stored lower-cased.
        Dialogs.answer("", "alice,", "Assign Permissions");
        Dialogs.answer("", "al\"ice", "Assign Permissions");
        Dialogs.answer("", "Alice", "Assign Permissions");
        // Each unknown user is reported in its own message: first the entered name, then the
        // current user.
        assertTrue(Dialogs.answer("Message", null, "OK").contains("UNKNOWN USER: alice"));
        assertTrue(Dialogs.answer("Message", null, "OK").contains("UNKNOWN USER: " + me));
        // Even with both users unknown, the prompted grant returns 5.
        assertEquals(5, granted.get(60, TimeUnit.SECONDS));
        // Names entered at the prompt replace the old list instead of being added to it.
        assertEquals("alice," + me, Files.readString(USERS));

        Future<Integer> cancelled = Dialogs.inBackground(
                () -> ConfigureStartupsAndAuthority.grantAuthorityForUsingAccountsAndThisOne("PROMPT", false));
        // Cancelling gives 1, shows a message that nothing was assigned, and leaves the user list
        // unchanged.
        Dialogs.answer("", null, "Cancel");
        assertTrue(Dialogs.answer("Message", null, "OK").contains("Access permissions not assigned!"));
        assertEquals(1, cancelled.get(30, TimeUnit.SECONDS));
        assertEquals("alice," + me, Files.readString(USERS));
    }

    @Test
    void prestartScriptRemovesLeftoverServiceProfilesAndCannotLaunchHere() throws Exception {
        // USERPROFILE is not set here, so the profiles folder is "\.." in the working directory
        Path leftover = Files.createDirectories(Path.of("\\..", "CROSSLibraryService.PC1", "Desktop"));
        // The result is -1 because the script cannot launch here, yet the leftover service profile
        // folder is still removed.
        assertEquals(-1, ConfigureStartupsAndAuthority.runPrestartScript("alice", true));
        assertFalse(Files.exists(leftover.getParent()));
    }

    @Test
    void startupCleansLinksWritesRunEntriesAndMarksAnMuServerOnlyWhenItsEntryWasWritten() throws Exception {
        // Marker for multi-user server mode, expected to be gone after both calls because the Run
        // entries cannot be written here.
        Path mu = Path.of("C:\\cross_jv\\muServerMode.txt");
        Path link = Path.of("C:\\Documents and Settings\\bob\\Desktop\\Library 1.7.lnk");
        Files.write(mu, new byte[0]);
        Files.write(link, new byte[0]);

        // The old desktop link is removed, and true is returned even though
        // unableToConfigureStartup then reports that the entries could not be set.
        assertTrue(ConfigureStartupsAndAuthority.configureStartup(SystemCheck.getL17Path(), "bob", false));
        assertFalse(Files.exists(link));
        assertFalse(Files.exists(mu));
        assertTrue(ConfigureStartupsAndAuthority.unableToConfigureStartup());

        Future<Boolean> server = Dialogs.inBackground(() -> ConfigureStartupsAndAuthority.configureStartup(SystemCheck.getL17Path(), "bob", true));
        // Asking for server mode raises a notice that this Windows supports client modes; after OK
        // the job still returns true without writing the marker.
        Dialogs.answer("This copy of Windows can only support Single-user or Multi-user Client modes", null, "OK");
        assertTrue(server.get(30, TimeUnit.SECONDS));
        assertFalse(Files.exists(mu));
    }
}
