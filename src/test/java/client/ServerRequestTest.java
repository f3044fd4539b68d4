/*
 * Sends a CI_UPDATE_FILE request through SystemCheck.postRequest to the server started by
 * StandInServer, then checks both the stored file and the response. The first call uses the form
 * with a success callback and afterwards expects a connection speed measured from that call. The
 * second call passes protocol, host and port explicitly. customer builds the id and licence name
 * pair that a protocol presents, and ServerStatusTest reuses it.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.global.Globals;
import CROSS.http.HttpRequest;

import client.interf.ISystemCheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerRequestTest {
    static File serverFolder;

    @BeforeAll
    static void server() throws Exception {
        serverFolder = StandInServer.start();
    }

    static ISystemCheck.CustIDandLicName customer(int id, String name) {
        ISystemCheck.CustIDandLicName c = new ISystemCheck.CustIDandLicName();
        c.custID = id;
        c.custLicName = name;
        return c;
    }

    @Test
    void namedRequestWithDataReachesServerAndComesBackWithItsParts() throws Exception {
        SystemCheck sc = SystemCheck.getContext();
        HttpRequest req = HttpRequest.newRequest("CI_UPDATE_FILE");
        // The server stores the DATA part as targetFolder/filename under the customer's folder.
        req.setHeader("targetFolder", "sub");
        req.setHeader("filename", "a.txt");
        req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", "hello".getBytes(StandardCharsets.UTF_8), true);
        AtomicBoolean succeeded = new AtomicBoolean();
        // Setting the floor first means any other value seen afterwards must have come from this
        // call.
        sc.setConnectionbps(Response.ok().build(), 0, 10000); // the floor

        CROSSHttpResponse r = sc.postRequest(req, new BasicClientProtocol(customer(1001, "Acme Library"), sc), null, false,
                () -> succeeded.set(true), false, false);

        assertEquals(200, r.response.getStatus());
        // Response parts come back keyed by name; STATUS holds the server's text for the stored
        // file.
        assertEquals("stored", new String(Globals.getContentAsBytes(r.mbp.get("STATUS")), StandardCharsets.UTF_8));
        // The success callback must have run by the time postRequest returns.
        assertTrue(succeeded.get());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(serverFolder, "1001/sub/a.txt").toPath()));
        assertNotEquals(200000, SystemCheck.getConnectionbps(), "set from this call");

        // The port is taken from the destination.host property, which has the form host:port.
        int port = Integer.parseInt(System.getProperty("destination.host").split(":")[1]);
        HttpRequest toPort = HttpRequest.newRequest("CI_UPDATE_FILE");
        toPort.setHeader("targetFolder", "sub");
        toPort.setHeader("filename", "b.txt");
        toPort.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", "port".getBytes(StandardCharsets.UTF_8), false);
        // Here the host carries no port, and the port is passed on its own.
        r = sc.postRequest("https", "localhost", port, toPort, new BasicClientProtocol(customer(1001, "Acme Library"), sc), null, false, null);
        assertEquals(200, r.response.getStatus(), "a host without a port is reached at the given port");
    }
}
