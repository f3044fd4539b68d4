package client.interf;

import javax.swing.JFrame;
import javax.ws.rs.core.Response;

/**
 * The system checks that the client protocols call back into.
 */
public interface ISystemCheck {

    /**
     * Customer number and licence name, as kept in EXEC.DAT.
     */
    public static class CustIDandLicName {
        public int custID;
        public String custLicName;
    }

    /**
     * Deletes the stored customer information and asks for it again.
     */
    CustIDandLicName clearCustInfoPromptReentry(JFrame parent, boolean interactive);

    /**
     * Computes the connection speed from a response and the times of its call.
     */
    boolean setConnectionbps(Response response, long timeStart, long timeStop);
}
