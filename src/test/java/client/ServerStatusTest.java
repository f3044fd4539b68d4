/*
 * Drives each client protocol through the error statuses the server returns and checks which
 * prompts appear, which answers retry, and what postRequest finally returns. post runs the short
 * form in the background, and postLooping runs the protocol, host and port form with its flag set
 * to true. Tests answer or close dialogs by title in the order they are raised, then read the
 * result with a 60-second limit. A null result means the request was given up. Each test uses its
 * own customer number so server state does not cross between tests.
 */
package client;

import static client.ServerRequestTest.customer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.Dialogs;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.global.app.App0;
import CROSS.http.HttpRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How each client protocol handles the statuses of the stand-in server.
 */
class ServerStatusTest {
    static File serverFolder;
    static SystemCheck sc;

    /** records the exit instead of ending the test run */
    static class RecordingApp extends App0 {
        /**
         * Starts at -1 so a test can tell whether exit was called; volatile because the call can
         * come from the background thread that runs the request.
         */
        volatile int exitCode = -1;

        @Override
        public void exit(int code) {
            exitCode = code;
        }
    }

    @BeforeAll
    static void server() throws Exception {
        serverFolder = StandInServer.start();
        sc = SystemCheck.getContext();
    }

    /**
     * Builds an upload of x.txt into the given folder, so the server's answer depends on whether
     * that folder can be made.
     */
    static HttpRequest upload(String targetFolder) throws Exception {
        HttpRequest req = HttpRequest.newRequest("CI_UPDATE_FILE");
        req.setHeader("targetFolder", targetFolder);
        req.setHeader("filename", "x.txt");
        req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", "x".getBytes(StandardCharsets.UTF_8), false);
        return req;
    }

    static Future<CROSSHttpResponse> post(HttpRequest req, BasicClientProtocol p, boolean offline) {
        return Dialogs.inBackground(() -> sc.postRequest(req, p, null, offline, null, false, false));
    }

    /** through the protocol's own retry loop (protocol, host, port) */
    static Future<CROSSHttpResponse> postLooping(HttpRequest req, BasicClientProtocol p) {
        // The host string is taken whole from destination.host, with 8443 passed as the port.
        return Dialogs.inBackground(() -> sc.postRequest("https", System.getProperty("destination.host"), 8443, req, p, null, true, null));
    }

    /**
     * Waits at most 60 s; a null response would throw here, so tests that expect null call get
     * directly.
     */
    static int status(Future<CROSSHttpResponse> f) throws Exception {
        return f.get(60, TimeUnit.SECONDS).response.getStatus();
    }

    @Test
    void badRequestAndServerErrorAskRetryOrCancelAndCancelReturnsTheResponse() throws Exception {
        BasicClientProtocol p = new BasicClientProtocol(customer(3001, "Status Library"), sc);
        Future<CROSSHttpResponse> f = post(HttpRequest.newRequest("NOPE"), p, false);
        // An unknown request name yields 400: Retry sends the request again and the same prompt
        // returns, and Cancel hands back the 400 response.
        Dialogs.answer("Unknown Server Error!", null, "Retry");
        Dialogs.answer("Unknown Server Error!", null, "Cancel");
        assertEquals(400, status(f));

        // the server cannot make a folder where a file stands
        Files.createDirectories(new File(serverFolder, "3001").toPath());
        // A file named blocked where the folder should go makes the server answer 500.
        Files.write(new File(serverFolder, "3001/blocked").toPath(), new byte[0]);
        f = post(upload("blocked"), p, false);
        assertTrue(Dialogs.answer("Server Error!", null, "Cancel").contains("general server error"));
        assertEquals(500, status(f));
    }

    @Test
    void quietAnswersByItselfAndFailFastRetriesByItself() throws Exception {
        // QuietClientProtocol returns the 400 without raising any dialog.
        assertEquals(400, status(post(HttpRequest.newRequest("NOPE"), new QuietClientProtocol(customer(3002, "Quiet"), sc), false)));

        Future<CROSSHttpResponse> f = postLooping(HttpRequest.newRequest("NOPE"), new FailFastClientProtocol(customer(3002, "Quiet"), sc));
        // The first error dialog is closed without a choice and a second one follows, which Cancel
        // ends with the 400.
        Dialogs.close("Unknown Server Error!");
        Dialogs.answer("Unknown Server Error!", null, "Cancel");
        assertEquals(400, status(f));
    }

    @Test
    void requiredOperationAsksToRetryOnlineWhenTheRequestWouldGoOffline() throws Exception {
        Future<CROSSHttpResponse> f = postLooping(HttpRequest.newRequest("NOPE"), new RequiredOperationClientProtocol(customer(3003, "Required"), sc));
        Dialogs.close("Unknown Server Error!");
        // OK to the offline refusal retries online and leads to another error prompt, while Cancel
        // there gives up with null.
        Dialogs.answer("Cannot use OFFLINE mode...", null, "OK");
        Dialogs.answer("Unknown Server Error!", null, "Cancel");
        assertEquals(400, status(f));

        f = postLooping(HttpRequest.newRequest("NOPE"), new RequiredOperationClientProtocol(customer(3003, "Required"), sc));
        Dialogs.close("Unknown Server Error!");
        Dialogs.answer("Cannot use OFFLINE mode...", null, "Cancel");
        assertNull(f.get(60, TimeUnit.SECONDS));
    }

    @Test
    void mismatchedCustomerInfoIsAskedAgainAndRetried() throws Exception {
        // After a successful upload under First Name, the same number with another name is refused
        // as mismatched.
        assertEquals(200, status(post(upload("a"), new BasicClientProtocol(customer(3004, "First Name"), sc), false)));

        Future<CROSSHttpResponse> f = post(upload("b"), new BasicClientProtocol(customer(3004, "Other Name"), sc), false);
        // Retry asks for the number and the name again, and the request then succeeds with the
        // re-entered pair.
        Dialogs.answer("Customer Information is Incorrect...", null, "Retry");
        Dialogs.answer("Enter your CUSTOMER NUMBER", "3004", "OK");
        Dialogs.answer("Enter your 'Licensed To' name", "First Name", "OK");
        assertEquals(200, status(f));
        assertTrue(new File(serverFolder, "3004/b/x.txt").exists());

        f = post(upload("c"), new InteractiveUpdateProtocol(customer(3004, "Other Name"), sc), false);
        // Cancelling InteractiveUpdateProtocol's prompt returns the 401 response.
        Dialogs.answer("Customer Information is Incorrect", null, "Cancel");
        assertEquals(401, status(f));
    }

    @Test
    void expiredSubscriptionAsksPerProtocolAndTerminatesOrContinuesOffline() throws Exception {
        // The exit code stays -1 unless the protocol ends the program.
        RecordingApp app = new RecordingApp();
        Future<CROSSHttpResponse> f = post(HttpRequest.newRequest("TSCHECK"), new BackgroundProtocol(customer(3005, "Expired"), sc), false);
        // The prompt shows the customer number, and skipping the update check returns the 403
        // response.
        assertTrue(Dialogs.answer("Subscription has Expired", null, "Skip Updates Checking").contains("Customer#: 3005."));
        assertEquals(403, status(f));

        f = post(HttpRequest.newRequest("TSCHECK"), new BackgroundProtocol(customer(3005, "Expired"), sc), false);
        Dialogs.answer("Subscription has Expired", null, "Cancel");
        // Cancelling while online gives null and calls exit with 99.
        assertNull(f.get(60, TimeUnit.SECONDS));
        assertEquals(99, app.exitCode);

        app.exitCode = -1;
        // With offline set, the same Cancel gives null without calling exit.
        f = post(HttpRequest.newRequest("TSCHECK"), new BackgroundProtocol(customer(3005, "Expired"), sc), true);
        Dialogs.answer("Subscription has Expired", null, "Cancel");
        assertNull(f.get(60, TimeUnit.SECONDS));
        assertEquals(-1, app.exitCode, "continuing offline");

        f = post(HttpRequest.newRequest("TSCHECK"), new InteractiveUpdateProtocol(customer(3005, "Expired"), sc), false);
        // The interactive protocol asks again after the renewal choice, and choosing to continue
        // returns the 403.
        Dialogs.answer("Subscription has Expired", null, "Retry (after renewing subscription)");
        Dialogs.answer("Subscription has Expired", null, "Continue (without latest software updates)");
        assertEquals(403, status(f));
    }
}
