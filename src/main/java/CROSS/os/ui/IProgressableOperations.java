package CROSS.os.ui;

/**
 * An operation that reports its own progress to a {@link ProgressBar}.
 */
public interface IProgressableOperations {
	boolean inProgressableOperation();

	/**
	 * @return the progress so far, or null when it is not known
	 */
	Long progress();
}
