/*
 * Client protocol that keeps sending a request for as long as the program runs. Its overloads fill
 * in port 8443, the first session host and https, and every null response is retried at once. It
 * answers the retry prompt and the go-online question with fixed values instead of showing
 * dialogs.
 */
package client;

import CROSS.client.CROSSHttpResponse;
import CROSS.global.Threading;
import CROSS.http.HttpRequest;

import client.interf.ISystemCheck;

import javax.swing.JFrame;

/**
 * Client protocol that keeps retrying failed requests to the server
 * without asking the user.
 *
 */

public class FailFastClientProtocol extends BasicClientProtocol {

    /**
     * @param in  Customer ID and License Name
     * @param sc  system check
     */
    public FailFastClientProtocol(final ISystemCheck.CustIDandLicName in, ISystemCheck sc) {
        super(in, sc);
        // The base class's max_tries is set to 1; repeated attempts after a null response come
        // from the loop in the protocol-taking overload.
        max_tries = 1;
    }

    @Override
    public CROSSHttpResponse processServerResponse(HttpRequest req, JFrame parent,
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        return processServerResponse(8443, req, parent, terminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }

    @Override
    public CROSSHttpResponse processServerResponse(int port, HttpRequest req, JFrame parent,
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        // Host index 0 sends every request from these overloads to the same session host.
        String host = getSessionHost(0);
        return processServerResponse(host, port, req, parent, terminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }

    @Override
    public CROSSHttpResponse processServerResponse(String host, int port, HttpRequest req, JFrame parent, 
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        return processServerResponse("https", host, port, req, parent, terminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }
    
    @Override
    public CROSSHttpResponse processServerResponse(String protocol, String host, int port, HttpRequest req, JFrame parent, 
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc) {
        CROSSHttpResponse res;
        // A null result counts as a failure and is retried immediately, with no delay or dialog;
        // the loop ends only on a non-null response, or returns null once Threading reports
        // shutdown.
        while (null == (res = super.processServerResponse(protocol, host, port, req, parent, terminateContinuesAsOffline, doOnSuccess, sc))) {
        	if (Threading.isShuttingDown())
        		return null;
        }
        return res;
    }

    @Override
    protected int promptRetryContinueTerminate(int response, String host, JFrame parent) {
        // No dialog is shown, and the same 0 is returned for every response code and host.
        return 0;   // retry
    }

    public static boolean retryOperationOnline(JFrame parent) {
        // Answers yes without asking, so callers of this class's version never see an offline
        // prompt.
        return true;
    }
}
