/*
 * EXAMPLE: how the L17 helper program uses this library to configure the network paths.
 */
package example;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.os.callers.IFinishedCaller;

import client.interf.ISystemCheck;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The library's caller: makes sure the customer number and licence name are there (asking for
 * them when EXEC.DAT is missing), opens the network paths dialog and prints what it reports.
 */
public class CfgPathExample extends JFrame implements IFinishedCaller {

    public CfgPathExample() {
        super("CROSS Library Helper");
    }

    @Override
    public void finished(int callerID, IFinishedCaller caller) {
        System.out.println("finished(" + callerID + ")");
    }

    public static void main(String[] args) throws Exception {
        CfgPathExample frame = new CfgPathExample();
        ISystemCheck.CustIDandLicName c = SystemCheck.getCustIDandLicName(frame);
        System.out.println("Customer " + c.custID + ", licensed to " + c.custLicName);
        // modal: returns once the dialog is closed
        new ConfigureStartupsAndAuthority.CfgPath(frame).setVisible(true);
        SwingUtilities.invokeLater(() -> System.exit(0));
    }
}
