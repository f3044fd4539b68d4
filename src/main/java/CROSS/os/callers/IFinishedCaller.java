package CROSS.os.callers;

/**
 * Told when a step it started has finished.
 */
public interface IFinishedCaller {
    /**
     * callerID tells the steps apart; CfgPath reports 1 when single-user configuration is done.
     */
    void finished(int callerID, IFinishedCaller caller);
}
