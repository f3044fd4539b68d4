/*
 * Handles the L17 client's local settings, customer identity and server traffic. getL17Path
 * resolves the install folder; the settings loaders then read the network share settings into the
 * static fields Server, driveL and defaultDBPath. Every reader of those fields sees whatever the
 * last load left. The customer ID and license name come from EXEC.DAT copies or from input
 * dialogs, and are written back to each location. Server calls build an HttpRequest and pass it to
 * postRequest, which hands it to an ICROSSProtocol together with this object. pollCROSSTS_0 sends
 * a TSCHECK; doUpdate then stages, or unpacks and installs, any update part returned. Other
 * methods upload, delete or sync CUSTINFO files, estimate connection speed, map the database share
 * through elevated NET USE scripts and read saved login credentials.
 */
package CROSS.L17.utilities;

import CROSS.client.CROSSHttpResponse;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.io.Zip;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import client.BackgroundProtocol;
import client.InstallerModeClientProtocol;
import client.InteractiveUpdateProtocol;
import client.QuietClientProtocol;
import client.RequiredOperationClientProtocol;
import client.interf.ICROSSProtocol;
import client.interf.ISystemCheck;

import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * Implements ISystemCheck as a lazily created single instance held in sc. Most state lives in
 * static fields, so instance methods and static helpers all read and write the same settings.
 */
public class SystemCheck implements ISystemCheck {
    final static Logger LOGGER = LogInit.getLogger( );

    /**
     * Holds the one context instance; getContext creates it on first use and returns the same
     * object on later calls.
     */
    public volatile static ISystemCheck sc;
    public static boolean disableUpdateChecking = false;

    /**
     * Delegates to getContext(JFrame) with a null parent when no instance exists yet. Otherwise it
     * casts the stored instance, which getContext(JFrame) always creates as a SystemCheck.
     */
    public static SystemCheck getContext() {
        if( sc == null ) {
            return getContext( null );
        }
        return (SystemCheck) sc;
    }
    private volatile int checkForProductCode = 0;
    /**
     * Last estimate from setConnectionbps, in the units computed there; 0 until a measurement has
     * been made.
     */
    private volatile static long connectionbps = 0;
    public volatile static String Server;
    /**
     * True while in install mode. In that mode loadSystemConfigSettings clears the settings
     * instead of reading them from disk.
     */
    volatile private static boolean installing;
    /**
     * First path segment of the default database path, such as a drive letter. It is left empty
     * when usenetct.txt is missing or unreadable.
     */
    public volatile static String driveL;
    /**
     * Default database path from the second line of usenetct.txt, with a trailing backslash added
     * when it is not empty.
     */
    public volatile static String defaultDBPath;

    public static final String getServer() {
        return Server;
    }

    /**
     * Enters install mode and blanks all three network settings. Later calls to
     * loadSystemConfigSettings keep them blank until setRunningConfig is called.
     */
    public static void setInstallConfig() {
        installing = true;
        Server = "";
        driveL = "";
        defaultDBPath = "";
    }

    /**
     * Leaves install mode, then reloads the settings from the install folder. The flag must be
     * cleared first, otherwise the reload would only blank them again.
     */
    public static void setRunningConfig() {
        installing = false;
        loadSystemConfigSettings();
    }

    /**
     * Shared callback passed to every elevated command launch in autoMapDrive.
     */
    private static IElevateCaller elevateCaller = new ElevateCaller();

    static {
        LOGGER.info( "SystemCheck Code Release: 2019-07-22 Rev. A" );
        // Class loading puts the class in install mode, so Server, driveL and defaultDBPath start
        // as empty strings rather than null.
        setInstallConfig();
        LOGGER.debug( "SystemCheck Debug #1" );
    }

    public static IElevateCaller getEc() {
        return elevateCaller;
    }

    /**
     * Returns val raised to min when it is smaller, e.g. atLeast(0, 1) is 1. setConnectionbps uses
     * it to keep the divisor nonzero.
     */
    private long atLeast(long val, long min) {
        if( val < min ) {
            return min;
        }
        return val;
    }

    /**
     * Hooks run around elevated command launches: before launch it tells the user that elevation
     * is coming, and after launch it pauses.
     */
    public final static class ElevateCaller implements IElevateCaller {
        /**
         * Shows the tray notice only when the current process is not already elevated, so no
         * message appears when no prompt will follow.
         */
        @Override
        public void startingElevatedTaskRunner() {
            if( !CROSS.client.Os.isProcessElevated( ) ) {
                Globals.displayTIMsg( "Elevating privileges...",
                        "The CROSS Library Helper is elevating privileges needed for this operation.\n\nYou must \"Allow\" the operation if prompted.", TrayIcon.MessageType.INFO );
            }
        }

        /**
         * Waits about 2000 ms through Threading.mesleep after the elevated process has been
         * started.
         */
        @Override
        public void afterElevatedStarter() {
            Threading.mesleep( 2000, false, false );
        }
    }

    /**
     * Returns true when a server name or database drive is configured, first in the install folder
     * and then in the CUSTINFO folder. Each check overwrites the shared static settings, so the
     * finally block reloads the normal configuration whatever the result.
     */
    public final static boolean isCurrentlyConfiguredMU() {
        LOGGER.debug( "checking: mu license or currently configure MU", 3 );
        String strL17Path = getL17Path( );

        try {
            LOGGER.debug( strL17Path, 3 );

            loadSystemConfigSettings0( strL17Path );
            LOGGER.debug( "after load settings", 3 );
            // A nonempty server name from server.txt is enough to count as configured; driveL is
            // only checked when it is empty.
            if( getServer( ).length( ) > 0 ) {
                return true;
            }
            LOGGER.debug( "after check server length", 3 );
            if( driveL.trim( ).length( ) > 0 ) {
                return true;
            }
            LOGGER.debug( "after check DB location length", 3 );

            LOGGER.debug( "CHECKING " + ConfigureStartupsAndAuthority.dir( ), 3 );

            // Second attempt, using the CUSTINFO folder as the settings folder.
            loadSystemConfigSettings0( ConfigureStartupsAndAuthority.dir( ).toString( ) );
            LOGGER.debug( "after load settings", 3 );
            if( getServer( ).length( ) > 0 ) {
                return true;
            }
            LOGGER.debug( "after check server length", 3 );
            if( driveL.trim( ).length( ) > 0 ) {
                return true;
            }
            LOGGER.debug( "after check DB location length", 3 );
        } finally {
            // Restores the shared settings to the regular configuration; in install mode this
            // blanks them instead.
            loadSystemConfigSettings( );
        }

        return false;
    }

    /**
     * Reads the shared estimate; callers get 200000 until a measurement of at least 5000 has been
     * stored.
     */
    public static long getConnectionbps() {
        // fall back to a default when the measured rate is implausibly low
        if( connectionbps < 5000 ) {
            return 200000;
        }
        return connectionbps;
    }

    /**
     * Interrupts every thread in the caller's thread group, not just the calling thread.
     */
    public void cancel() {
        Thread.currentThread( ).getThreadGroup( ).interrupt( );
    }

    /**
     * Creates the single instance on the first call; the parent frame passed on later calls is
     * ignored.
     */
    public static SystemCheck getContext(JFrame parent) {
        if( sc == null ) {
            sc = new SystemCheck( parent );
        } else {
            LOGGER.info( "SystemCheck RETRIEVED from HashMap!  It works!" );
        }
        return (SystemCheck) sc;
    }

    /**
     * Keeps no state; the parent frame is accepted but not stored.
     */
    public SystemCheck(JFrame parent) {
    }

    /**
     * Asks the TSVerify server whether this install is current. It sends the checksum, size and
     * modification time of L17.EXE and, on 2xx or 401, passes the "ZBCI_421" part to doUpdate. It
     * returns the raw response, or null when postRequest yields nothing.
     */
    public Response pollCROSSTS_0(int checkForProductCode, boolean calledFromUpdater, boolean installerChecking, final JFrame parent) throws IOException {

        long crc32 = 0L;
        int RETRIEVE_CUSTINFO = 0;
        int length = 0;

        // CUSTINFO folder that holds customer files and receives unpacked updates.
        File dirCUSTINFO = new File( ConfigureStartupsAndAuthority.dir( ) );

        String strL17Path = getL17Path( );
        File dir = new File( strL17Path );
        File fileL17EXE = new File( dir.getPath( ) + File.separator + "L17.EXE" );
        CustIDandLicName custIDAndLicName = getCustIDandLicName( parent );

        LOGGER.info( "== Calling CROSS TSVerify Server ==", Strings.shortStackTrace( 20 ) );

        RETRIEVE_CUSTINFO = 0;
        crc32 = 0;
        length = 0;

        long lastModified = 0L;
        // When L17.EXE is missing, checksum, length and lastModified are all sent as 0.
        if( fileL17EXE.safeExists( false ) ) {
            crc32 = File.GetCRC32ofFileData( fileL17EXE );
            length = (int) fileL17EXE.length( );
            lastModified = fileL17EXE.lastModified( );
        }

        // The folder is created before the existence test below, so the "missing" branch only
        // applies if creation failed.
        File.safeMakeDirs( dirCUSTINFO );

        // The RETRIEVE_CUSTINFO header is 126487 for updater or installer runs, or when CUSTINFO
        // is missing or holds two or more entries; otherwise it stays 0.
        if( calledFromUpdater || installerChecking ) {
            RETRIEVE_CUSTINFO = 126487;
        } else if( !dirCUSTINFO.safeExists( false ) || dirCUSTINFO.listFiles( ).length >= 2 ) {
            RETRIEVE_CUSTINFO = 126487;
        }
        CROSSHttpResponse response1 = null;

        Object objResult = null;

        LOGGER.info( "ID Loop: 1", 5 );
        ICROSSProtocol p = null;

        // Protocol choice: installer mode wins over updater mode, and any other call falls back to
        // the background protocol.
        if( calledFromUpdater || installerChecking ) {
            if( installerChecking ) {
                p = new InstallerModeClientProtocol( custIDAndLicName, getContext( ) );
            } else if( calledFromUpdater ) {
                p = new InteractiveUpdateProtocol( custIDAndLicName, getContext( ) );
            }
        }
        if( p == null ) {
            p = new BackgroundProtocol( custIDAndLicName, getContext( ) );
        }
        // Builds the TSCHECK request; its headers carry the file fingerprint computed above.
        HttpRequest req = HttpRequest.newRequest( "TSCHECK" );

        req.setHeader( "RETRIEVE_CUSTINFO", Integer.toString( RETRIEVE_CUSTINFO ) );
        req.setHeader( "Checksum", Long.toString( crc32 ) );
        req.setHeader( "len", Integer.toString( length ) );
        req.setHeader( "last-modified", Long.toString( lastModified ) );

        // Sent with no parent frame, no offline continuation, no success callback and both the
        // do100 and compressed flags off.
        response1 = postRequest( req, p, null, false, null, false, false );
        if( response1 == null ) {
            return null;
        }
        Response response = response1.response;
        req.setResponse( response );

        if( response != null ) {
            // A 401 is handled like success, so any update part it carries is still passed to
            // doUpdate.
            if( response.getStatus( ) == 401 || response.getStatus( ) <= 299 && response.getStatus( ) >= 200 ) {
                // Passes calledFromUpdater as skipInstall and marks the call as a background check
                // only when the background protocol was chosen. That overload only stages the part
                // to disk.
                doUpdate( (FormDataBodyPart) response1.mbp.get( "ZBCI_421" ), response, calledFromUpdater, p instanceof BackgroundProtocol, dirCUSTINFO, dir );
                return response;
            }
        }
        return response;
    }

    /**
     * Deletes the stored customer info files and asks for the customer ID
     * and license name again.
     *
     * @return the customer ID and license name
     */
    @Override
    public CustIDandLicName clearCustInfoPromptReentry(JFrame parent, boolean interactive) {

        LOGGER.debug( "--{}", Strings.shortStackTrace( 8 ) );
        // getL17Path always returns a path ending in a backslash, so the file names can be
        // appended directly.
        String localPath = getL17Path( );
        if( localPath != null ) {
            new File( localPath + "USERDATA.REG" ).delete( );
            new File( localPath + "EXEC.DAT" ).delete( );
        }
        // The fixed locations are removed too, because getCustIDandLicName falls back to them when
        // reading EXEC.DAT.
        new File( "C:\\CROSSL17\\EXEC.DAT" ).safeDelete( );
        new File( "C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT" ).safeDelete( );
        // With the CUSTINFO copies also deleted, none of the three EXEC.DAT locations that
        // getCustIDandLicName reads remains. It therefore prompts the user and then writes the new
        // values back to disk.
        File dirCUSTINFO = new File( ConfigureStartupsAndAuthority.dir( ) );

        new File( dirCUSTINFO + File.separator + "USERDATA.REG" ).delete( );
        new File( dirCUSTINFO + File.separator + "EXEC.DAT" ).delete( );

        // The settings are refreshed after the prompt even if it throws; the interactive flag
        // controls whether the tray message and helper reload happen.
        try {
            return getCustIDandLicName( parent );
        } finally {
            refreshSystemConfigSettings( interactive );
        }
    }

    /**
     * Estimates the link speed from a timed response and stores it in connectionbps. Returns
     * false, leaving the old estimate, only if reading the entity length throws. Header parse
     * errors fall back to a 5000 ms transfer time.
     */
    @Override
    public boolean setConnectionbps( Response response, long timeStart, long timeStop ) {
        long adjust = 0;
        String v = (String) response.getHeaders( ).getFirst( "TimeAdjust" );
        String v2 = (String) response.getHeaders( ).getFirst( "TimeStart" );

        long transferTime = 5000; // default

        long roughDownloadSizeInBits = 3000; // base size of the request

        try {
            // TimeAdjust is only applied when a server TimeStart is also present, so both times
            // come from the same clock basis.
            if( v != null && v2 != null ) {
                adjust = Long.parseLong( v.trim( ) );
                timeStop -= adjust;
            }

            // The server TimeStart header replaces the local start time when present.
            if( v2 != null ) {
                transferTime = timeStop - Long.parseLong( v2.trim( ) );
            } else {
                transferTime = (timeStop - timeStart);
            }
        } catch( NumberFormatException e ) {
            LOGGER.warn( "Error calculating transfer time--estimating at 5s", e );
        }

        try {
            // The body length is added to a fixed 3000 base for the request. A body of unknown or
            // zero length contributes nothing.
            if( response.getEntity( ) != null && response.hasEntity( ) ) {
                if( response.getLength( ) > 0 )
                {
                    roughDownloadSizeInBits += response.getLength( );
                }
            }
        } catch( Exception e ) {
            return false;
        }

        // Worked example: a 97000-length body gives (3000 + 97000) * 10 = 1000000. A 4500 ms
        // transfer becomes 4 whole seconds, giving 250000. Any time under 2000 ms divides by 1,
        // because integer seconds are raised to at least 1.
        roughDownloadSizeInBits *= 10;

        // Transfer times below 250 ms, including negative ones from clock differences, are clamped
        // to 250.
        if( transferTime < 250 ) {
            transferTime = 250;
        }

        // now we calculate bpsConnectionRate
        connectionbps = roughDownloadSizeInBits / (atLeast( transferTime / 1000, 1 ));

        LOGGER.info( "connectionbps for this connection calculated to be: {} -- and adjusted for extreme environmental factors={} --{}", connectionbps, SystemCheck.getConnectionbps( ), Strings.shortStackTrace( 5 ) );
        return true;
    }

    /**
     * Returns true when one of the addresses the local host name resolves to equals the resolved
     * address of Server. An unresolvable host name yields false.
     */
    public static boolean IAmServer() {
        InetAddress serveraddr = null;
        InetAddress[] localaddr = null;

        // Resolves the shared Server field as loaded by the last settings load.
        serveraddr = Os.Network.doDNSLookup( Server );
        try {
            localaddr = InetAddress.getAllByName( CROSS.client.Os.getHostName( ) );
        } catch( UnknownHostException e ) {
            LOGGER.error( "", e );
        }

        if( localaddr != null ) {
            for( int i = 0; i < localaddr.length; i++ ) {
                InetAddress inetAddress = localaddr[i];
                try {
                    // Comparison errors are logged per address and the loop continues with the
                    // next one.
                    if( inetAddress.equals( serveraddr ) ) {
                        return true;
                    }
                } catch( Throwable e ) {
                    LOGGER.error( "", e );
                }
            }
        }
        return false;
    }

    /**
     * Deletes a file from a CUSTINFO subfolder locally, then asks the server to delete its copy.
     * Only a 2xx reply returns true; exceptions are logged and return false.
     */
    public boolean deleteFileFromCUSTINFO(JFrame parent, final String custinfoSubFolder, final String filename) {
        CustIDandLicName custIDAndLicName = getCustIDandLicName( parent );

        Boolean updateSuccessful = false;

        File dirCUSTINFO = new File( ConfigureStartupsAndAuthority.dir( ) );

        File.safeMakeDirs( dirCUSTINFO );
        File subDirFolder = new File( dirCUSTINFO.getPath( ) + File.separator + custinfoSubFolder + File.separator ); // ENSURE all the right folders exist...
        File.safeMakeDirs( subDirFolder );

        // The local copy is removed before the request, so it is gone even when the server call
        // fails.
        new File( subDirFolder.getPath( ) + File.separator + filename ).delete( );
        try {
            RequiredOperationClientProtocol p = new RequiredOperationClientProtocol( custIDAndLicName, getContext( ) );
            HttpRequest req = HttpRequest.newRequest( "CI_DEL_FILE" );
            req.setHeader( "targetFolder", custinfoSubFolder );
            req.setHeader( "filename", filename );

            // Uses the required-operation protocol with no parent frame and no callbacks.
            CROSSHttpResponse crossResponse = postRequest( req, p, null, false, null, false, false );

            Response response = crossResponse.response;

            if( response == null ) {
                return false;
            }
            req.setResponse( response );

            if( !(response.getStatus( ) <= 299 && response.getStatus( ) >= 200) ) {
                return false;
            }
            updateSuccessful = true;
        } catch( Throwable e ) {
            LOGGER.error( "", e );
        }

        return updateSuccessful;
    }

    /**
     * Uploads one local file into a CUSTINFO subfolder on the server under the given name. Returns
     * true only for a 2xx reply. A file that cannot be read sends nothing and returns false.
     */
    public static boolean uploadFileToCUSTINFO(final JFrame parent, File fnFromFilePath, final String fnFromCustinfoSubFolder, final String fnFromFilename) {
        // Creates the source file's parent folder first, so a fresh path does not fail on a
        // missing directory.
        fnFromFilePath.getParentFile( ).safeMakeDirs( );
        CustIDandLicName custIDAndLicName = getCustIDandLicName( parent );

        Boolean updateSuccessful = false;
        if( custIDAndLicName == null ) {
            LOGGER.warn( "custIDAndLicName is null!" );
        } else if( custIDAndLicName.custLicName == null ) {
            LOGGER.warn( "custIDAndLicName.custLicName is null!" );
        }

        // The whole file is read into memory and sent base64 encoded in a multipart "DATA" part.
        byte[] data = File.readFileToByteArray( fnFromFilePath.getAbsolutePath( ) );
        // Null content skips the request entirely and leaves the result false.
        if( data != null ) {

            try {
                RequiredOperationClientProtocol p = new RequiredOperationClientProtocol( custIDAndLicName, getContext( ) );
                HttpRequest req = HttpRequest.newRequest( "CI_UPDATE_FILE" );

                req.setHeader( "targetFolder", fnFromCustinfoSubFolder );
                req.setHeader( "filename", fnFromFilename );
                req.setBASE64MimeMultiPartResponseIntoBody( "DATA", "application/octet-stream", data, false );

                // This method is static, so it posts through the shared context rather than this.
                CROSSHttpResponse crossResponse = getContext( ).postRequest( req, p, null, false, null, false, false );

                Response response = crossResponse.response;

                if( response == null ) {
                    return false;
                }
                if( response.getStatus( ) <= 299 && response.getStatus( ) >= 200 ) {
                    updateSuccessful = true;
                } else {
                    return false;
                }
            } catch( Throwable e ) {
                LOGGER.error( "", e );
            }
        }

        return updateSuccessful;
    }

    /**
     * Zips the CUSTINFO folder and uploads it to the CROSS servers.
     *
     * @param parent
     * @return whether the upload succeeded
     */
    public boolean updateCROSSfromCUSTINFOFolder(JFrame parent) {
        // Zips every file of the CUSTINFO folder into memory and uploads it as CI_UPLOAD. Returns
        // false when there is no response or an IOException occurs, and true for 2xx. A non-2xx
        // reply is only logged and also returns true.
        File dirCUSTINFO = ConfigureStartupsAndAuthority.dir( );

        File.safeMakeDirs( dirCUSTINFO ); // ENSURE all the right folders exist...

        File dirCUSTINFOReplRpts = new File( ConfigureStartupsAndAuthority.dir( ).getPath( ) + File.separator + "ReplRpts" + File.separator );
        File.safeMakeDirs( dirCUSTINFOReplRpts );

        // zip the custinfo folder
        ByteArrayOutputStream bo = new ByteArrayOutputStream( );
        ZipOutputStream jarIt = null;

        try {
            // The archive is built entirely in memory and is only uploaded after the zip stream is
            // finished below.
            jarIt = new ZipOutputStream( bo );

            // A failed zipAllFilesFromFolder is only logged; whatever was written to the archive
            // is still uploaded.
            jarIt.setMethod( ZipOutputStream.DEFLATED );
            if( !Zip.zipAllFilesFromFolder( jarIt, dirCUSTINFO ) ) {
                LOGGER.warn( "CROSS Updater has failed to update your CUSTINFO.EX1 file on CROSS Servers.  " +
                             "Please call CROSS Systems, Inc. and notify them of this issue.--{}", Strings.shortStackTrace( 10 ) );
                // not a big deal
            }
        } catch( Exception e ) {
            LOGGER.error( "", e );
        } finally {
            // finish writes the zip central directory into bo; without it the uploaded bytes would
            // not be a complete archive.
            if( jarIt != null ) try {
                jarIt.finish( );
                jarIt.flush( );
            } catch( ZipException e ) {
                LOGGER.error( "", e );
            } catch( IOException e ) {
                LOGGER.error( "", e );
            } finally {
                jarIt = Streams.close( jarIt );
            }

            if( bo != null ) try {
                bo.flush( );
            } catch( IOException e ) {
                LOGGER.warn( "", e );
            }
        } // zip up folder

        // Customer identity is resolved after zipping, so a missing EXEC.DAT prompts the user at
        // this point.
        CustIDandLicName ci = getCustIDandLicName( parent );

        Boolean updateSuccessful = false;

        // Finally, upload the file
        if( bo != null ) {
            try {
                QuietClientProtocol p = new QuietClientProtocol( ci, getContext( ) );

                HttpRequest req = HttpRequest.newRequest( "CI_UPLOAD" );

                // The last argument is true here, unlike in the single-file uploads above.
                req.setBASE64MimeMultiPartResponseIntoBody( "DATA", "application/octet-stream", bo.toByteArray( ), true );

                CROSSHttpResponse crossResponse = postRequest( req, p, parent, true, null, false, false );
                // A null wrapper and a null inner response are treated the same way, returning
                // false.
                Response ret = crossResponse == null ? null : crossResponse.response;
                if( ret == null ) {
                    LOGGER.warn( "Customer config not synchronized (1)--see cloud account settings to resolve." );
                    return false;
                }

                updateSuccessful = ret.getStatus( ) <= 299 && ret.getStatus( ) >= 200;

                // A rejected upload still returns true, so callers are not blocked by a failed
                // sync.
                if( !updateSuccessful ) {
                    LOGGER.warn( "Customer config not synchronized (2)--see cloud account settings to resolve." );
                    // not a big deal
                    return true;
                }
            } catch( IOException e ) {
                LOGGER.error( "", e );
            } finally {
                bo = Streams.close( bo );
            }
        }
        return updateSuccessful;
    }

    /**
     * Unpacks an update archive into CUSTINFO and, unless skipInstall is set, installs it into the
     * local folder. An archive containing INV.EXE is refused before anything is written. Any
     * exception returns false, while an unzip failure is logged and returns false after the
     * install step still runs.
     */
    public boolean doUpdate(byte[] blobCustInfo, boolean skipInstall, boolean backgroundUpdateCheck, File dirCUSTINFO, File dirLocal) throws IOException {
        boolean ret = true;
        // Checks the blob for an INV.EXE entry before unpacking; if found, nothing is unzipped or
        // installed.
        if( Zip.zipContainsFile( "INV.EXE", blobCustInfo, false ) ) {
            LOGGER.warn( "Update Failed-invalid items found in update package.--{}",
                    Strings.shortStackTrace( 10 ) );
            return false;
        }

        SingletonHelper.getTrayIcon( ).displayTrayIconMsg( "CROSS Library is updating...",
                "Please wait a moment while CROSS Library is updating...", TrayIcon.MessageType.INFO );

        ByteArrayInputStream bis = null;
        ZipInputStream zis = null;
        try {
            bis = new ByteArrayInputStream( blobCustInfo );
            zis = new ZipInputStream( bis );
            LOGGER.debug( "Unzipping CUSTINFO files..." );
            // Unzip problems are recorded in ret but do not stop the install step below.
            if( !Zip.unzipAll( zis, dirCUSTINFO ) ) {
                ret = false;
                LOGGER.error( "Error while unzipping CUSTINFO files--{}", Strings.shortStackTrace( 10 ) );
            }

            // The install step's own result is not checked; only exceptions change the return
            // value.
            if( !skipInstall ) {
                InstallUpdates( dirCUSTINFO, dirLocal, backgroundUpdateCheck );
            }
        } catch( Throwable t ) {
            LOGGER.debug( "Error updating...", t );
            return false;
        } finally {
            zis = Streams.close( zis );
            bis = Streams.close( bis );
        }
        return ret;
    }

    /**
     * Stages an update part from a server response to disk for a later run instead of unpacking
     * it. Returns true only when the part was present and the zip file exists afterwards. A null
     * response or a missing part returns false.
     */
    public boolean doUpdate(FormDataBodyPart partCustInfo, Response result, boolean skipInstall, boolean backgroundUpdateCheck, File dirCUSTINFO, File dirLocal) throws IOException {
        if( result == null ) {
            return false;
        }
        byte[] blobCustInfo = null;

        if( partCustInfo != null ) {
            blobCustInfo = Globals.getContentAsBytes( partCustInfo );
            // Writes to a fixed path, overwriting any earlier staged update.
            File fUpdate = new File( "C:\\CROSSUPD\\CLAccountUpdates.zip" ); // this is in the CROSSUPD folder, not CROSSUPD\CUSTINFO
            Long dt = null;
            if( partCustInfo != null ) {
                // The part's modification date, when supplied, is passed to writeToFile with the
                // data; otherwise null is passed.
                ContentDisposition cd = partCustInfo.getContentDisposition( );
                if( cd != null ) {
                    Date d = cd.getModificationDate( );
                    if( d != null ) {
                        dt = d.getTime( );
                    }
                }
            }
            File.writeToFile( blobCustInfo, fUpdate, dt );
            // References to the possibly large blob are dropped and a collection requested, so the
            // payload can be freed before the tray message.
            blobCustInfo = null;
            partCustInfo = null;
            System.gc( );
            if( fUpdate.safeExists( false ) ) {
                SingletonHelper.getTrayIcon( ).displayTrayIconMsg( "Updates will be reinstalled when you re-open CROSS Library...",
                        "You may dbl-click the little 'Books icon' in your notification area to update and re-open CROSS Library to the default database\n or right-click it to open another database if you wish.", TrayIcon.MessageType.INFO );
                return true;
            }
        }
        return false;
    }

    /**
     * Shuts down running clients, copies the unpacked CUSTINFO files into the
     * local install folder and, for background update checks, relaunches L17.
     *
     * @param dirCUSTINFO
     * @param dirLocal
     * @return boolean value regarding whether this method succeeded or not
     */
    private boolean InstallUpdates(File dirCUSTINFO, File dirLocal, boolean backgroundUpdateCheck) {
        // Files are listed before ReplRpts is created, so a ReplRpts folder made by this call is
        // not in the list.
        java.io.File[] files = dirCUSTINFO.listFiles( );
        boolean returnCode = true;

        //Copy ReplRpts folder out to correct location, too
        File workReplRpts = new File( dirCUSTINFO.getPath( ) + File.separator + "ReplRpts" );
        File.safeMakeDirs( workReplRpts );
        java.io.File[] filesReplRpts = workReplRpts.listFiles( );

        // Nothing is installed and true is returned when the local install folder does not exist.
        if( File.pathExists( dirLocal.getPath( ) ) ) {
            // Running clients are shut down first so their files can be overwritten. The returned
            // database path is kept for the relaunch below.
            String dbPathOpen = SingletonHelper.getL17Helper( ).shutdownClients( );

            SingletonHelper.getUIInstance( ).cancelL17( );

            // Re-enables L17 launching after the cancel, which the relaunch at the end depends on.
            ConfigureStartupsAndAuthority.allowL17ToRun( );

            // Copies the unpacked CUSTINFO entries into the install folder; a failed copy stops
            // before the ReplRpts copy and any relaunch.
            if( !File.copyFiles( files, dirLocal.getPath( ) + File.separator ) ) {
                LOGGER.error( "The CROSS system failed to copy some updates into the CROSSL17 folder during installation process" +
                              "--call CROSS Systems, Inc. for further help.--{}", Strings.shortStackTrace( 10 ) );
                return false;
            }

            // ReplRpts contents go straight into the install folder, not into a ReplRpts
            // subfolder.
            if( !File.copyFiles( filesReplRpts, dirLocal.getPath( ) ) ) {
                LOGGER.error( "The CROSS system failed to copy some updates into the CROSSL17 folder during installation process" +
                              "--call CROSS Systems, Inc. for further help.--{}", Strings.shortStackTrace( 10 ) );
                return false;
            }

            // RELAUNCH COMMAND...
            if( backgroundUpdateCheck ) {
                // Only background checks relaunch L17, reopening the database that was open at
                // shutdown, or with an empty path when none was.
                if( dbPathOpen == null ) {
                    SingletonHelper.getUIInstance( ).launchL17WithDBPath( "", false );
                } else {
                    SingletonHelper.getUIInstance( ).launchL17WithDBPath( dbPathOpen, false );
                }
            }
        }
        return returnCode;
    }

    /**
     * Reads an EXEC.DAT file: an int customer ID via Util.getLSBINT, then the license name as the
     * next text line. Returns null when the file is missing or reading fails. Fields that were not
     * read keep their defaults.
     */
    public static CustIDandLicName readInExecDat(String filepath) {
        CustIDandLicName cinfo = new CustIDandLicName( );
        DataInputStream dis = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        BufferedReader br = null;

        try {
            fis = new FileInputStream( filepath );
            bis = new BufferedInputStream( fis );
            dis = new DataInputStream( bis );
            // The data stream and the line reader both read from the same buffered stream; the int
            // is read first, then the line.
            br = new BufferedReader( new InputStreamReader( bis ) );
            cinfo.custID = Util.getLSBINT( dis );
            cinfo.custLicName = br.readLine( );
            return cinfo;
        } catch( FileNotFoundException e ) {
            LOGGER.error( "", e );
            return null;
        } catch( IOException e ) {
            LOGGER.error( "", e );
            return null;
        } finally {
            dis = Streams.close( dis );
            br = Streams.close( br );
            bis = Streams.close( bis );
            fis = Streams.close( fis );
        }
    }

    /**
     * Public entry point; see getCustIDandLicName0 for the lookup order.
     */
    public static CustIDandLicName getCustIDandLicName(JFrame parent) {
        return getCustIDandLicName0( parent );
    }

    /**
     * Looks up the customer ID and license name from the CUSTINFO EXEC.DAT, then the install
     * folder copy, then C:\CROSSL17\EXEC.DAT. If none is found it prompts the user. Whatever value
     * results is written back to all EXEC.DAT locations in the finally block.
     */
    private static CustIDandLicName getCustIDandLicName0(JFrame parent) {
        CustIDandLicName cinfo = null;
        try {
            // A record counts as valid only with a nonzero ID and a nonempty license name;
            // anything else falls through to the next source.
            cinfo = readInExecDat( ConfigureStartupsAndAuthority.dir( ).getPath( ) + File.separator + "EXEC.DAT" );

            if( cinfo != null && cinfo.custID != 0 && cinfo.custLicName != null && cinfo.custLicName.length( ) != 0 ) {
                return cinfo;
            }

            String s = getL17Path( );
            // getL17Path ends with a backslash, so the file name is appended without a separator.
            cinfo = readInExecDat( s + "EXEC.DAT" );

            if( cinfo != null && cinfo.custID != 0 && cinfo.custLicName != null && cinfo.custLicName.length( ) != 0 ) {
                return cinfo;
            }

            // The fixed folder is skipped when it is the same as the install folder just read,
            // compared without regard to case.
            if( !(s.compareToIgnoreCase( "C:\\CROSSL17\\" ) == 0) ) {
                cinfo = readInExecDat( "C:\\CROSSL17\\EXEC.DAT" );

                if( cinfo != null && cinfo.custID != 0 && cinfo.custLicName != null && cinfo.custLicName.length( ) != 0 ) {
                    return cinfo;
                }
            }

            // No stored customer data found, so ask the user
            CustIDandLicName cinfo2 = new CustIDandLicName( );

            String tmp = "";
            // The outer loop only repeats through the continue below; a completed entry returns
            // from inside it.
            do {
                try {
                    // Entering 0 asks again for the customer number.
                    do {
                        tmp = Globals.showInputDialog( null, parent, "Enter your Customer Number from your email that you received from CROSS Systems, Inc.",
                                "Enter your CUSTOMER NUMBER...", JOptionPane.PLAIN_MESSAGE, null, null, null );
                        // Input that is not a number, or a null from the dialog, throws here. The
                        // catch then restarts the number prompt.
                        cinfo2.custID = Integer.valueOf( tmp );
                    } while( cinfo2.custID == 0 );
                } catch( Throwable e ) {
                    LOGGER.error( "Error during data entry of Customer Number:  ", e );
                    continue;
                }
                LOGGER.trace( "Customer ID from User Entry={}", cinfo2.custID );

                // The license name prompt repeats while the dialog returns null; any string, even
                // an empty one, is accepted.
                do {
                    cinfo2.custLicName = Globals.showInputDialog( null, parent, "You have entered your customer number as: " + cinfo2.custID +
                                                                                "\n\nPlease also enter your Customer License Name from your email \n" +
                                                                                "that you received from CROSS Systems, Inc.\n\n " +
                                                                                "(It's best to copy it from your email and paste it into the field below by pressing Ctrl-V.)",
                            "Enter your 'Licensed To' name...", JOptionPane.PLAIN_MESSAGE, null, null, null );
                } while( cinfo2.custLicName == null );
                LOGGER.trace( "Customer License Name from User Entry={}", cinfo2.custLicName );
                cinfo = cinfo2;
                return cinfo;

            } while( true );
        }finally{
            // Runs on every exit, including the early returns, so values found in one location are
            // copied to the others.
            writeOutExecDatToCustInfo(cinfo);
        }
    }

    /**
     * Saves the customer record to EXEC.DAT in CUSTINFO, in the install folder when that differs
     * from C:\CROSSL17\, and in C:\CROSSL17\. A null record is only logged.
     */
    private static void writeOutExecDatToCustInfo(CustIDandLicName cinfo) {
        if(cinfo == null)
        {
            LOGGER.error( "ERROR!  FAILED TO GET Customer ID and Lic Name from EXEC.DAT" );
            return;
        }
        // The stored license name is trimmed, and the trimmed value also stays in the caller's
        // object.
        cinfo.custLicName = cinfo.custLicName.trim( );
        LOGGER.trace( "Customer ID from EXEC.DAT={}" , cinfo.custID );
        LOGGER.trace( "Customer License Name from EXEC.DAT={}" , cinfo.custLicName );

        // Now save it...

        File fCheckIt = new File( ConfigureStartupsAndAuthority.dir( ).getPath( ) + File.separator + "EXEC.DAT" );

        // writeOutExecDatTo skips the write when the target already holds the same values.
        writeOutExecDatTo( cinfo, fCheckIt );

        // getL17Path is called again here, so it may create the install folder and updates the
        // local path setting as a side effect.
        String s = getL17Path( );
        if( !(s.compareToIgnoreCase( "C:\\CROSSL17\\" ) == 0) ) {
            // not installed in C:\CROSSL17, so also write it to the install folder
            writeOutExecDatTo( cinfo, new File( s + "EXEC.DAT" ) );
        }

        // ALWAYS write out file to C:\CROSSL17
        writeOutExecDatTo( cinfo, new File( "C:\\CROSSL17\\" + "EXEC.DAT" ) );

    }

    /**
     * Returns true when the file at check holds the same ID and license name as cinfo, treating a
     * null name as empty. An unreadable file returns false, which forces a rewrite.
     */
    private static boolean execDatCompare(CustIDandLicName cinfo, File check) {
        CustIDandLicName cinfo2 = null;
        cinfo2 = readInExecDat( check.getPath( ) );
        if( cinfo2 == null ) {
            return false;
        }

        // This normalisation changes the caller's object, not just a local copy.
        if( cinfo.custLicName == null ) {
            cinfo.custLicName = "";
        }

        if( cinfo2.custLicName == null ) {
            cinfo2.custLicName = "";
        }
        return cinfo.custLicName.equals( cinfo2.custLicName ) && cinfo.custID == cinfo2.custID;
    }

    /**
     * Writes the record only when the target is missing, empty or different from cinfo. It creates
     * the parent folders and writes the ID via Util.putLSBINT, followed by the license name as
     * text. Errors are logged and not rethrown.
     */
    private static void writeOutExecDatTo(CustIDandLicName cinfo, File dest) {
        File fCheckIt = dest;
        if( !File.safeExists( fCheckIt, false ) || File.length( fCheckIt ) == 0 || !execDatCompare( cinfo, fCheckIt ) )
        {
            File.safeMakeDirs( dest.getAbsoluteFile( ).getParentFile( ) );
            DataOutputStream dos = null;
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            try {
                // Both writers wrap the same file stream: the ID bytes are flushed before the name
                // is written, so the ID precedes the name as readInExecDat expects.
                fos = new FileOutputStream( dest );
                osw = new OutputStreamWriter( fos );
                dos = new DataOutputStream( fos );
                Util.putLSBINT( dos, cinfo.custID );
                dos.flush( );
                osw.write( cinfo.custLicName );
                osw.flush( );
            } catch( IOException e ) {

                LOGGER.error( "", e );

            } catch( Throwable e ) {
                LOGGER.error( "", e );
            } finally {
                dos = Streams.close( dos );
                osw = Streams.close( osw );
                fos = Streams.close( fos );
            }
        }
    }

    /**
     * This method gets the path to the L17, as a String.
     *
     * @return The path to the L17, otherwise C:\CROSSL17\ if none is configured or found
     */
    public static String getL17Path() {
        // Resolves the install folder and returns it with a trailing backslash. It creates the
        // folder if needed and records the result through
        // ConfigureStartupsAndAuthority.setLocalPath.
        BufferedReader fr = null;
        String strL17Path = "";

        try {
            // Only the first line of L17PATH.TXT is used; a missing file is logged and the default
            // applies.
            fr = new BufferedReader(new InputStreamReader( new FileInputStream( "C:\\CROSS_JV\\L17PATH.TXT" ) ) );
            strL17Path = fr.readLine();
        } catch (Throwable e) {
            LOGGER.warn("", e);
        } finally {
            fr = Streams.close(fr);
            if (strL17Path != null) {
                strL17Path = strL17Path.trim();
            }
        }

        // readLine returns null for an empty file; that case joins the empty-string default below.
        if (strL17Path == null) {
            strL17Path = "";
        }

        if (strL17Path.length() == 0) {
            strL17Path = "C:\\CROSSL17\\";
        }

        // Example: a line of "D:\Apps\L17" becomes "D:\Apps\L17\" before the checks below.
        if (!strL17Path.endsWith("\\")) {
            strL17Path = strL17Path + "\\";
        }

        // The CUSTINFO folder is never used as the install folder; it is replaced by the default.
        if (strL17Path.compareToIgnoreCase("C:\\CROSSUPD\\CUSTINFO\\") == 0) {
            // L17 DISABLED!
            strL17Path = "C:\\CROSSL17\\";
        }
        // A configured path other than the default is kept only if it already exists; otherwise
        // the default is used.
        if (!((("C:\\CROSSL17\\").compareToIgnoreCase(strL17Path) == 0) || File.safeExists(strL17Path, false))) {
            strL17Path = "C:\\CROSSL17\\";
        }

        File fInstallDir = new File(strL17Path);
        // The folder is created when missing; this mainly applies to the default, since other
        // paths must already exist to get here.
        if (!File.safeExists(fInstallDir, false)) {
            File.safeMakeDirs(fInstallDir);
        }

        // A path with one leading backslash gets "C:" prepended, e.g. "\L17\" becomes "C:\L17\".
        // Paths starting with two backslashes are left unchanged.
        if (strL17Path.substring(0, 1).equalsIgnoreCase("\\") && !strL17Path.substring(0, 2).equalsIgnoreCase("\\\\")) {
            strL17Path = "C:" + strL17Path;
        }
        ConfigureStartupsAndAuthority.setLocalPath( strL17Path );
        return strL17Path;
    }

    /**
     * Maps driveL to the L17DB share on server through elevated batch scripts written under
     * seterlevPath. It first removes any existing mapping for the drive. A zero exit code returns
     * true; each known error code shows a dialog and returns false.
     */
    public static boolean autoMapDrive(String server, String driveL, String seterlevPath, final boolean cfgPathsMode, final JFrame parent) {
        LOGGER.info( "driveL resolved to ={}", driveL );
        String username = "";
        String password = "*";
        int i = -1;

        // Without saved credentials the script gets an empty user name and "*" as the password.
        u5_T read = readClientUserCredentials();

        if( read != null ) {
            try {
                username = read.username();
                password = read.password();
            } catch (Throwable e) {
                LOGGER.error("", e);
                username = "";
                password = "*";
            }
        }

        // When the delete command's output contains " force ", it is answered with "y" plus a
        // newline.
        String[] strMatchResponses = {" force "};
        String[] strResponses = {"y\n"};

        CROSS.client.Os.launchElevatedCmdWithResponses(seterlevPath + "L17ntcf4.cmd", "NET USE " + driveL + " /DELETE", strMatchResponses, strResponses, true, elevateCaller, 8000 );
        // The mapping script is launched without automatic responses.
        strMatchResponses=null;
        strResponses=null;
        String strCmdFile = "";
        // Script arguments: %1 is the drive, %2 the /NOOVERRIDE flag, %3 the password and %4 the
        // user name. It exits 101 without a drive and 97 when the share cannot be listed; after
        // NET USE it exits 2 or 95 on errors.
        strCmdFile += "NET /?\nNET USE /?\nNET USE\n"
                +"if [%1]==[] " + seterlevPath + "SETERLEV 101\nif [%1]==[] EXIT /B 101\nif [%1]==[] EXIT\nif [%1]==[] goto EXITBAT\n\n"
                + "echo VERIFYING ACCESSIBILITY OF \\\\" + server + "\\L17DB\n"
                + "dir \\\\" + server + "\\L17DB\nif ERRORLEVEL==1 GOTO CannotSeeShare1\n\n"
                + "NET USE %1 \\\\" + server + "\\L17DB %3 /USER:%4 /persistent:no \n"
                + "if ERRORLEVEL==2 GOTO DriveInUse\nif ERRORLEVEL==1 GOTO DriveMapErrL\ngoto EXITBAT\n\n"
                + ":DriveInUse\necho Error encountered while mapping drive--prompting user if they want to force the mappings\n" + seterlevPath + "SETERLEV 2\nEXIT /B 2\nEXIT\ngoto EXITBAT\n\n"
                + ":DriveMapErrL\necho Error encountered while mapping drive %1\n" + seterlevPath + "SETERLEV 95\nEXIT /B 95\nEXIT\ngoto EXITBAT\n\n"
                + ":CannotSeeShare1\n"
                + "echo Error--cannot access share \\\\" + server + "\\L17DB\n"
                + "echo\necho Either the L17DB folder is not shared on \\\\" + server + "\necho or your network might not be configured properly.\n"
                + "net view \\\\" + server + "\n"
                + "echo Error--cannot access share \\\\" + server + "\\L17DB\necho If you see any shares in the list above, then you can access \\\\" + server + ", but you might not have the folder L17DB shared.  If this is not the case, then please check that you have " + server + " running and that all the latest Windows Updates are installed on all machines.\n" + seterlevPath + "SETERLEV 97\nEXIT /B 97\nEXIT\ngoto EXITBAT\n\n"
                + ":Resolution\n" + seterlevPath + "SETERLEV 99\nEXIT /B 99\nEXIT\n"
                + ":EXITBAT\n";

        String parms = "/NOOVERRIDE";
        do {
            // The script text is written to L17ntcf2.cmd and run elevated with quoted credentials,
            // waiting with a value of 8000.
            i = CROSS.client.Os.launchElevatedCmdWithResponsesAndParms(seterlevPath + "L17ntcf2.cmd", strCmdFile, strMatchResponses, strResponses, "\"" + seterlevPath + "L17ntcf2.cmd\" " + driveL + " " + parms + " " + Strings.quoteIfNeeded( password, true ) + " " + Strings.quoteIfNeeded( username, true ), true, elevateCaller, 8000);
            // 9999 signals a shutdown event
            if(i == CROSS.client.Os.SHUTTING_DOWN) {
                String msg = "Error--Shutdown event during NET USE configuration!  You must reconfigure again later.";
                LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
                return false;
            } else if(cfgPathsMode) {
                // In path-configuration mode a copy of the script is kept as cfgdrv.txt after each
                // run that is not a shutdown.
                File.copyFile(seterlevPath + "L17ntcf2.cmd", seterlevPath + "cfgdrv.txt");
            }

            // A zero exit code means the share was listed and the drive mapped.
            if( i == 0 ) {
                return true;
            }

            LOGGER.error( "p.exitValue() == {}--{}", i, Strings.shortStackTrace( 10 ));

            // The codes 101, 97, 95 and 2 match the exits set in the script; 1 is also mapped to
            // its own message.
            if( i == 101 ) {
                String msg = "One of your settings is invalid or might not be entered.  Please Try Again.";
                LOGGER.error( msg + "--{}", Strings.shortStackTrace( 10 ));
                SwingUtils.showMessageDialog( null, parent, msg,                          "Invalid Parameter...", JOptionPane.INFORMATION_MESSAGE );
                return false;
            } else if( i == 97 ) {
                String msg = "Failed to find \\\\" + server + "\\L17DB.  Please Try Again.";
                LOGGER.error( msg + "--{}",Strings.shortStackTrace( 10 ) );
                SwingUtils.showMessageDialog( null, parent, msg, "Invalid Path...", JOptionPane.INFORMATION_MESSAGE );
                return false;
            } else if( i == 95 ) {
                String msg = "Failed to map " + driveL + " to \\\\" + server + "\\L17DB.  Please try again.";
                LOGGER.error( msg + "--{}", Strings.shortStackTrace( 10 ));
                SwingUtils.showMessageDialog( null, parent, msg, "Mapping Failed...", JOptionPane.INFORMATION_MESSAGE );
                return false;
            } else if( i == 2 ) {
                String msg = "Error--Local Devicename already in use!  Try again.";
                LOGGER.error( msg + "--{}", Strings.shortStackTrace( 10 ));
                SwingUtils.showMessageDialog( null, parent, msg, "Mapping Failed...", JOptionPane.INFORMATION_MESSAGE );
                return false;
            } else if( i == 1 ) {
                String msg = "Error--Too many Logins!  Restart PC and try again.";
                LOGGER.error( msg + "--{}", Strings.shortStackTrace( 10 ));
                SwingUtils.showMessageDialog( null, parent, msg, "Mapping Failed...", JOptionPane.INFORMATION_MESSAGE );
                return false;
            }
        } while( i <= 0 ); // negative exit codes run the script again
        // Reached for any positive code not handled above; the code is shown to the user.
        String msg = "ERROR# " + i + " when attempting to map drives--try again.";
        LOGGER.error( msg + "--{}", Strings.shortStackTrace( 10 ));
        SwingUtils.showMessageDialog( null, parent, msg, "Mapping Failed...", JOptionPane.INFORMATION_MESSAGE );
        return false;
    }

    /**
     * Returns the install path. In install mode it blanks the settings instead of reading them;
     * otherwise it loads them from files in that path.
     */
    public static final String loadSystemConfigSettings() {
        LOGGER.debug( "SystemCheck Debug #2 -LoadSystemConfigSettings()" );
        // setInstallConfig re-blanks the fields, undoing any values a direct
        // loadSystemConfigSettings0 call left behind.
        if( installing ) {
            setInstallConfig( );
            return getL17Path( );
        } else {
            String strL17Path = getL17Path( );
            loadSystemConfigSettings0( strL17Path );
            return strL17Path;
        }
    }

    /**
     * Reads defaultDBPath and driveL from usenetct.txt and Server from server.txt in the given
     * folder. Any failure reading usenetct.txt blanks both path settings; Server is read
     * afterwards either way.
     */
    private static void loadSystemConfigSettings0(String strL17Path) {
        LOGGER.debug( "SystemCheck Debug #4" );
        BufferedReader fr = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        try {
            // The folder string already ends with a backslash when it comes from getL17Path, so
            // the joined path contains a doubled separator.
            fis = new FileInputStream( strL17Path + "\\usenetct.txt" );
            isr = new InputStreamReader( fis );
            fr = new BufferedReader( isr );
            fr.readLine( );// first line is not used here
            defaultDBPath = fr.readLine( );
            if( defaultDBPath == null ) {
                defaultDBPath = "";
            }

            LOGGER.info( "defaultDBPath={}", defaultDBPath );
            // driveL starts from the raw line, before the trailing backslash is added to
            // defaultDBPath.
            driveL = defaultDBPath;

            // Example: a line of "L:\DATA" gives defaultDBPath "L:\DATA\", while an empty line
            // stays empty.
            if( defaultDBPath.length( ) != 0 && !defaultDBPath.endsWith( "\\" ) ) {
                defaultDBPath = defaultDBPath + "\\";
            }

            // The padded value is split on backslashes and each segment trimmed. driveL keeps the
            // first segment, such as the drive part of the path.
            String[] sSegments = Strings.pad4split( driveL ).split( "\\\\" );
            Strings.trimAry( sSegments );
            driveL = sSegments[0];
            LOGGER.info( "driveL Path={}", driveL );
        } catch( FileNotFoundException e2 ) {
            LOGGER.warn( "", e2 );
            driveL = "";
            defaultDBPath = "";
        } catch( Throwable e2 ) {
            LOGGER.warn( "", e2 );
            driveL = "";
            defaultDBPath = "";
        }
        finally {
            fr = Streams.close( fr );
            isr = Streams.close( isr );
            fis = Streams.close( fis );
        }

        // Server is the trimmed first content of server.txt with all CR and LF characters removed,
        // so a multi-line file is joined into one string.
        Server = File.readSingleLineFileNoNull( strL17Path + "\\server.txt" ).trim( );
        Server = Server.replaceAll( "\n", "" );
        Server = Server.replaceAll( "\r", "" );
    }

    /**
     * Reads the user count from USERDATA.REG: two leading bytes are skipped, then an int is read
     * via Util.getLSBINT. A missing or unreadable file gives 0.
     */
    public static int getMaxUserCount(String userdataRegPath) {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;

        int i = 0;
        try {
            fis = new FileInputStream( new File( userdataRegPath ) );
            bis = new BufferedInputStream( fis );
            dis = new DataInputStream( bis );
            dis.readByte( );
            dis.readByte( );// skip the two leading bytes
            i = Util.getLSBINT( dis );
            LOGGER.debug( "====>>  USERDATA.REG reports {} users", i );
        } catch( FileNotFoundException e2 ) {
            LOGGER.warn( "", e2 );
            i = 0;
        } catch( Throwable e2 ) {
            LOGGER.warn( "", e2 );
            i = 0;
        }
        finally {
            dis = Streams.close( dis );
            bis = Streams.close( bis );
            fis = Streams.close( fis );
        }
        return i;
    }

    /**
     * Reads the stored client credentials from C:\CROSSUPD\login.dat.
     *
     * @return the credentials, or null if they cannot be read
     *
     */
    protected static u5_T readClientUserCredentials() {
        // Deserialises a u5_T from C:\CROSSUPD\login.dat and returns null on any failure,
        // including a missing file or a class mismatch.
        FileInputStream fis = null;
        try{
            fis = new FileInputStream( "C:\\CROSSUPD\\login.dat" );
            // The object stream is not closed separately; closing the file stream in finally
            // releases the file.
            ObjectInputStream ois = new ObjectInputStream( fis );
            return (u5_T) ois.readObject( );
        } catch( FileNotFoundException e2 ) {
            LOGGER.warn( "", e2 );
            return null;
        }
        catch( Throwable e2 ) {
            LOGGER.warn( "", e2 );
            return null;
        }
        finally
        {
            fis = Streams.close( fis );
        }
    }

    // class name is part of the serialized login.dat format
    protected static class u5_T implements Serializable {
        /**
         * Both credential fields are stored already scrambled, so the serialised file never holds
         * the plain strings.
         */
        private String username;
        private String password;
        /**
         * Checked by unscramble; a deserialised object with any other value yields null
         * credentials.
         */
        private int version = 1;
        /**
         * Java serialisation rejects login.dat files written with a different value, so this must
         * stay fixed for existing files to load.
         */
        private static final long serialVersionUID = 470121313L;

        /**
         * Scrambles both values at construction; a null argument would fail in toCharArray.
         */
        protected u5_T(String l_username, String l_password) {
            this.username = this.scramble( l_username );
            this.password = this.scramble( l_password );
        }

        /**
         * Each character is XORed with 0x89; the inner loop writes the same result to every
         * position holding an equal character. Example: 'A' (0x41) becomes 0xC8, and XORing 0xC8
         * again gives 'A', so the method is its own inverse.
         */
        private String scramble(String in) {
            char[] inc = in.toCharArray( );
            char[] inc2 = in.toCharArray( );
            for( int i = 0; i < inc.length; ++i ) {
                char c1 = inc[i];
                char c2 = (char) (inc[i] ^ 0x89);
                for( int j = 0; j < inc2.length; ++j ) {
                    if( inc[j] == c1 ) {
                        inc2[j] = c2;
                    }
                }
            }
            return String.copyValueOf( inc2 );
        }

        /**
         * Reverses scramble by applying it again, but only for version 1 objects; other versions
         * log a warning and return null.
         */
        private String unscramble(String in) {
            try {
                if( version != 1 ) {
                    throw new Exception( "unrecognized version in u5_T" );
                }
                return this.scramble( in );
            } catch( Exception e ) {
                LOGGER.warn( "", e );
                return null;
            }
        }

        /**
         * Returns the plain password, or null for an unsupported version.
         */
        public String password() {
            return unscramble( this.password );
        }

        public String username() {
            return unscramble( this.username );
        }
    }

    /**
     * Reloads the settings from disk. Only when interactive is it announced in the tray and then
     * also reloaded through the L17 helper.
     */
    public static final void refreshSystemConfigSettings(boolean interactive) {
        loadSystemConfigSettings( );
        if( !interactive ) {
            return;
        }
        CROSS.client.Os.displayTIMsg( "Reloading Configuration Settings...", "Reloading configuration settings...", TrayIcon.MessageType.INFO );
        reloadSystemConfigSettings();
    }

    /**
     * Delegates to the L17 helper's own reload.
     */
    public static void reloadSystemConfigSettings() {
        SingletonHelper.getL17Helper( ).reloadSystemConfigSettings( );
    }

    /**
     * Every postRequest overload requests a collection first and then lets the protocol object
     * send the request and interpret the reply. This overload also takes an explicit scheme, host
     * and port.
     */
    public CROSSHttpResponse postRequest(String protocol, String host, int port, HttpRequest req, ICROSSProtocol requestProtocol, JFrame parent, boolean terminateContinuesAsOffline, Runnable doOnSuccess) {
        System.gc( );
        return requestProtocol.processServerResponse( protocol, host, port, req, parent, terminateContinuesAsOffline, doOnSuccess, this );
    }

    /**
     * Overload with explicit host and port that also passes the do100 and compression flags to the
     * protocol.
     */
    public CROSSHttpResponse postRequest(String host, int port, HttpRequest req, ICROSSProtocol requestProtocol, JFrame parent, boolean terminateContinuesAsOffline, Runnable doOnSuccess, boolean do100, boolean compressedRequest) {
        System.gc( );
        return requestProtocol.processServerResponse( host, port, req, parent, terminateContinuesAsOffline, doOnSuccess, this, do100,compressedRequest );
    }

    /**
     * Overload with only a port; the protocol object supplies the host.
     */
    public CROSSHttpResponse postRequest(int port, HttpRequest req, ICROSSProtocol requestProtocol, JFrame parent, boolean terminateContinuesAsOffline, Runnable doOnSuccess, boolean do100, boolean compressedRequest) {
        System.gc( );
        return requestProtocol.processServerResponse( port, req, parent, terminateContinuesAsOffline, doOnSuccess, this, do100,compressedRequest );
    }

    /**
     * Overload used throughout this class: the protocol object chooses the target; the request,
     * parent frame and flags are passed on unchanged.
     */
    public CROSSHttpResponse postRequest(HttpRequest req, ICROSSProtocol requestProtocol, JFrame parent, boolean terminateContinuesAsOffline, Runnable doOnSuccess, boolean do100, boolean compressedRequest) {
        System.gc( );
        return requestProtocol.processServerResponse( req, parent, terminateContinuesAsOffline, doOnSuccess, this,  do100,compressedRequest);
    }
}
