/*
 * Declares one operation, processServerResponse, in four overloads that differ in how much of the
 * server address they take: none, a port, host and port, or protocol, host and port. Only the
 * fullest form leaves out the do100 and compressedRequest flags.
 */
package client.interf;

import CROSS.client.CROSSHttpResponse;
import CROSS.http.HttpRequest;

import javax.swing.JFrame;

/**
 * Posts a request to a CROSS server and handles the server's status.
 */
public interface ICROSSProtocol {

    CROSSHttpResponse processServerResponse(HttpRequest req, JFrame parent, boolean terminateContinuesAsOffline,
            Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest);

    CROSSHttpResponse processServerResponse(int port, HttpRequest req, JFrame parent, boolean terminateContinuesAsOffline,
            Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest);

    CROSSHttpResponse processServerResponse(String host, int port, HttpRequest req, JFrame parent,
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest);

    CROSSHttpResponse processServerResponse(String protocol, String host, int port, HttpRequest req, JFrame parent,
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc);
}
