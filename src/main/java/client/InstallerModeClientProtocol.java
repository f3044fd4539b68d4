package client;

import client.interf.ISystemCheck;

public class InstallerModeClientProtocol extends InteractiveUpdateProtocol  {
    /**
     * @param in          Customer ID and License Name
     * @param sc          system check
     */
    public InstallerModeClientProtocol(ISystemCheck.CustIDandLicName in, ISystemCheck sc) {
        super(in, sc);
    }
}
