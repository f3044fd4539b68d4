package client;

import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;

import client.interf.ISystemCheck;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Depending on the responses from the server, this class will retry or not
 * retry messages to that server or interactively ask the user to retry based on
 * the contents of <code>mMsgs</code>.
 *
 */

public class InteractiveUpdateProtocol extends RequiredOperationClientProtocol  {
    /**
     * @param in          Customer ID and License Name
     * @param sc          system check
     */
    public InteractiveUpdateProtocol(ISystemCheck.CustIDandLicName in, ISystemCheck sc) {
        super(in, sc);

        delay = 10000;	//10 sec
    }

    @Override
    protected int promptCustInfoMismatch(String host, JFrame parent) {
        LOGGER.debug("--{}", Strings.shortStackTrace(10));
    	final Object[] options = { "Retry", "Cancel" };
        LOGGER.debug("--{}", Strings.shortStackTrace(10));
        int ret = SwingUtils.showOptionDialog (null, parent, "Your customer information does not match what we have on our system.  \n\nPlease call Acme Software Ltd. at 1-800-555-0100 to verify and correct this situation.",
                "Customer Information is Incorrect", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
        if (ret == 0) {
            custIdAndLicName = clearCustInfoPromptReentry (parent, true);
            return 0;
        }
        else
            return 1;
    }
        
    @Override
    protected int promptExpired(String host, JFrame parent) {
        Object[] options = { "Retry (after renewing subscription)", "Continue (without latest software updates)",
            "Clear Customer ID and License Name (for re-entry)"};
        int dlgType = JOptionPane.YES_NO_CANCEL_OPTION;
        LOGGER.debug("--{}", Strings.shortStackTrace(10));
        String s = "403";
        int ret = SwingUtils.showOptionDialog (null, parent, replaceableValues(mMsgs.get(s)), replaceableValues(mTitles.get(s)),
                 dlgType, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
        LOGGER.debug("--{}", Strings.shortStackTrace(10));
        if (ret == 1)
            return 1;
        else {
            if (ret == 2)
                clearCustInfoPromptReentry (parent, true);
            return 0;
        }
    }
}
