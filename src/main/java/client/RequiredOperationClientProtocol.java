/*
 * Client protocol for operations that must be done online. Its overloads fill in port 8443, the
 * first session host and https, and a null response is retried only after the user agrees in a
 * dialog. On failure it offers Retry or Terminate, using text from mMsgs and mTitles for the
 * response code when there is any, and a fixed message naming the host otherwise.
 */
package client;

import CROSS.client.CROSSHttpResponse;
import CROSS.global.Threading;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;

import client.interf.ISystemCheck;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class RequiredOperationClientProtocol extends BasicClientProtocol {
    public RequiredOperationClientProtocol(ISystemCheck.CustIDandLicName in, ISystemCheck sc) {
        super(in, sc);
    }

    @Override
    public CROSSHttpResponse processServerResponse(HttpRequest req, JFrame parent,
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        return processServerResponse(8443, req, parent, terminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }

    @Override
    public CROSSHttpResponse processServerResponse(int port, HttpRequest req, JFrame parent,
            boolean terminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        // Host index 0 sends every request from these overloads to the first session host.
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
        // Each null response asks the user through retryOperationOnline; Cancel or shutdown
        // returns null to the caller, and OK retries with the same arguments.
        while (null == (res = super.processServerResponse(protocol, host, port, req, parent, terminateContinuesAsOffline, doOnSuccess, sc))) {
        	if (Threading.isShuttingDown())
        		return null;
            if (!retryOperationOnline(parent))
                return null;
        }
        return res;
    }


    @Override
    protected int promptRetryContinueTerminate(int response, String host, JFrame parent) {
        final Object[] options = {"Retry", "Terminate this program"};

        // The response code as a string is the key for both maps, e.g. a 503 response looks up
        // "503".
        String s = String.valueOf(response).intern();
        String sTitle = mTitles.get(s);
        // The fallback texts cover codes that have no entry in the maps.
        if (sTitle == null)
            sTitle = "Check your internet, then click Retry to try again...";
        
        String sMsg = mMsgs.get(s);
        if (sMsg == null)
            sMsg = "We failed to contact a component at Acme Software Ltd. server " + host +
            "  \n\nPlease check your internet connection and try again by clicking the 'Retry' button or click 'Terminate this program' to exit this utility function.";

        int user = SwingUtils.showOptionDialog (null, parent,
                                  sMsg,
                                  sTitle,
                                  JOptionPane.OK_CANCEL_OPTION,
                                  JOptionPane.QUESTION_MESSAGE,
                                  null, options, options[0]);
        // Button index 1, Terminate, is mapped to JOptionPane.CANCEL_OPTION (2); Retry stays 0,
        // and any other dialog result is passed through unchanged.
        if (user == 1)
            return JOptionPane.CANCEL_OPTION;                                  
        else                          
            return user;
    }

    /**
     * Returns true if user wants to retry an operation that was going to be done offline.
     * @param parent
     * @return  false if the user chose not to retry
     */
    public static boolean retryOperationOnline(JFrame parent) {
        Object[] options = { "OK", "Cancel" };
        int i = SwingUtils.showOptionDialog (null, parent, "Cannot use offline mode for this operation.\n\n  Please check your internet connection and click " + options[0] +
                              " to retry \nor click " + options[1] + " to abort.",
                "Cannot use OFFLINE mode...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Only the OK button at index 0 equals OK_OPTION, so Cancel or any other result gives
        // false.
        return i == JOptionPane.OK_OPTION;
    }
}
