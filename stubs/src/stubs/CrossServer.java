/*
 * STAND-IN: the vendor's CROSS REST server can't be had, so this small Jersey server over HTTPS
 * answers the client's requests the way the client expects, for running and testing the library.
 * It keeps one folder per customer number and does no subscription (licence) check: TSCHECK is
 * always refused (403).
 */
package stubs;

import CROSS.global.Globals;
import CROSS.http.HttpRequest;

import com.solrovio.rest.GZIPWriterInterceptor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Serves https://localhost:&lt;port&gt;/CROSS/rest/L17/REQ/{n}.
 */
@Path("CROSS/rest/L17/REQ/{n}")
public class CrossServer {
    private final File root;
    /** the first VID seen for each customer number */
    private final Map<String, String> vids = new ConcurrentHashMap<>();

    public CrossServer(File root) {
        this.root = root;
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.MULTIPART_FORM_DATA)
    public Response request(FormDataMultiPart body) throws IOException {
        FormDataBodyPart hd = body.getField("HD0rS");
        if (hd == null) {
            return answer(400, "no HD0rS part");
        }
        Map<String, String> h = new HashMap<>();
        for (String line : new String(Globals.getContentAsBytes(hd), StandardCharsets.UTF_8).split("\n")) {
            int i = line.indexOf(": ");
            if (i > 0) {
                h.put(line.substring(0, i), line.substring(i + 2));
            }
        }
        String cid = h.getOrDefault("CID", "");
        if (!cid.matches("\\d+")) {
            return answer(400, "no customer number");
        }
        String vid = vids.putIfAbsent(cid, String.valueOf(h.get("VID")));
        if (vid != null && !vid.equals(String.valueOf(h.get("VID")))) {
            return answer(401, "customer information does not match");
        }
        File folder = new File(root, cid);
        FormDataBodyPart data = body.getField("DATA");
        String filename = h.get("filename");
        switch (String.valueOf(h.get("req"))) {
        case "TSCHECK":
            return answer(403, "no subscription found");
        case "CI_UPDATE_FILE":
            if (filename == null || data == null) {
                return answer(400, "filename or DATA missing");
            }
            return store(new File(new File(folder, h.getOrDefault("targetFolder", "")), filename), data);
        case "CI_DEL_FILE":
            if (filename == null) {
                return answer(400, "filename missing");
            }
            Files.deleteIfExists(new File(new File(folder, h.getOrDefault("targetFolder", "")), filename).toPath());
            return answer(200, "deleted");
        case "CI_UPLOAD":
            if (data == null) {
                return answer(400, "DATA missing");
            }
            return store(new File(folder, "CUSTINFO.EX1"), data);
        default:
            return answer(400, "unknown request " + h.get("req"));
        }
    }

    private static Response store(File f, FormDataBodyPart data) throws IOException {
        try {
            Files.createDirectories(f.getParentFile().toPath());
            Files.write(f.toPath(), Globals.getContentAsBytes(data));
            return answer(200, "stored");
        } catch (IOException e) {
            return answer(500, "cannot store " + f.getName() + ": " + e);
        }
    }

    private static Response answer(int status, String text) throws IOException {
        Response r = HttpRequest.newRequest("STATUS").setBASE64MimeMultiPartResponseIntoBody("STATUS", MediaType.TEXT_PLAIN,
                text.getBytes(StandardCharsets.UTF_8), false);
        return Response.fromResponse(r).status(status).build();
    }

    /**
     * Starts the server on localhost:port (0 for any free port) over HTTPS with the keystore
     * (PKCS12, password "changeit") named by the system property stub.keystore.
     */
    public static HttpServer start(int port, File folder) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/localhost.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ResourceConfig rc = new ResourceConfig().register(new CrossServer(folder)).register(MultiPartFeature.class)
                .register(GZIPWriterInterceptor.class);
        return JdkHttpServerFactory.createHttpServer(URI.create("https://localhost:" + port + "/"), rc, ssl, true);
    }

    /**
     * Arguments: port, folder of the customers' folders.
     */
    public static void main(String[] args) throws Exception {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CROSS stand-in server at https://localhost:" + s.getAddress().getPort() + "/CROSS/rest/L17/REQ/");
    }
}
