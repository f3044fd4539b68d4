package CROSS.local.interf;

/**
 * Told before and after a task is started with elevated privileges.
 */
public interface IElevateCaller {
    /**
     * Always followed by afterElevatedStarter once the launch returns.
     */
    void startingElevatedTaskRunner();

    void afterElevatedStarter();
}
