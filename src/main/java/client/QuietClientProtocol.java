/*
 * Background protocol whose prompt returns 1 for every response code, so the user never sees a
 * dialog.
 */
package client;

import client.interf.ISystemCheck;

import javax.swing.JFrame;

public class QuietClientProtocol extends BackgroundProtocol {
    public QuietClientProtocol(ISystemCheck.CustIDandLicName in, ISystemCheck sc) {
        super(in, sc);
    }

    @Override
    protected int prompt(int response, String host, JFrame parent) {
        return 1;   // answer automatically without asking the user
    }
}
