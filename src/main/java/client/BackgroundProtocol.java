/*
 * Overrides the expired-subscription prompt of the required-operation client protocol with a
 * three-button error dialog, whose message and title come from the "403" entries of the inherited
 * message and title maps.
 */
package client;

import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;

import client.interf.ISystemCheck;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class BackgroundProtocol extends RequiredOperationClientProtocol {
    public BackgroundProtocol(ISystemCheck.CustIDandLicName in, ISystemCheck sc) {
        super(in, sc);
    }

    @Override
    protected int promptExpired(String host, JFrame parent) {
        Object[] options = { "Retry (after renewing subscription)",
            "Skip Updates Checking", "Cancel"};
        int dlgType = JOptionPane.YES_NO_CANCEL_OPTION;
        LOGGER.debug("--{}", Strings.shortStackTrace(10));
        final String s = "403";
        
        // The dialog starts with focus on "Skip Updates Checking" (options[1]). The chosen button
        // index is returned unchanged, so 0 means retry, 1 skip and 2 cancel.
        int ret = SwingUtils.showOptionDialog (null, parent, replaceableValues(mMsgs.get(s)), replaceableValues(mTitles.get(s)),
                 dlgType, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
        LOGGER.debug("--{}", Strings.shortStackTrace(10));
        if (ret == 0)
            return 0; // retry
        else
            return ret;
    }
}
