package client;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import stubs.CrossServer;

/**
 * Starts the stand-in CROSS server once for the tests and points the client at it.
 */
public final class StandInServer {
    private static HttpServer server;
    private static File folder;

    private StandInServer() {
    }

    /**
     * @return the folder of the customers' folders
     */
    public static synchronized File start() throws Exception {
        // Synchronized, so only the first call starts the server; later calls get the same folder.
        if (server == null) {
            folder = Files.createTempDirectory("cross-server").toFile();
            // Port 0 takes any free port. The chosen port is published in destination.host for the
            // clients.
            server = CrossServer.start(0, folder);
            System.setProperty("destination.host", "localhost:" + server.getAddress().getPort());
        }
        return folder;
    }
}
