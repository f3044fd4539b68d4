package CROSS.global;

/**
 * A process started by this program without elevation.
 */
public class LocalProcess {
    private final Process process;

    public LocalProcess(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }
}
