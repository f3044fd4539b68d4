package CROSS.global.swing;

import CROSS.log.LogInit;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Logger;

/**
 * Dialogs shown on the event thread, whatever thread asks for them.
 */
public class SwingUtils {
    static final Logger LOGGER = LogInit.getLogger();

    /** a result handed back from the event thread */
    public volatile Object retObject;

    /**
     * Runs r now when on the event thread, else on the event thread (waiting for it when wait).
     *
     * @return non-null when r has run
     */
    public static Object runNowIfDispatch(Runnable r, SwingUtils su, boolean wait) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return Boolean.TRUE;
        }
        if (!wait) {
            SwingUtilities.invokeLater(r);
            return null;
        }
        try {
            SwingUtilities.invokeAndWait(r);
            return Boolean.TRUE;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            LOGGER.error("", e.getCause());
        }
        return null;
    }

    private static <T> T onEventThread(SwingUtils su, Supplier<T> dialog) {
        SwingUtils holder = su != null ? su : new SwingUtils();
        runNowIfDispatch(() -> holder.retObject = dialog.get(), holder, true);
        @SuppressWarnings("unchecked")
        T ret = (T) holder.retObject;
        return ret;
    }

    /**
     * @param su receives the result in retObject, may be null
     * @return the index of the chosen option, -1 when the dialog was closed
     */
    public static int showOptionDialog(SwingUtils su, Component parent, Object msg, String title, int optionType,
            int messageType, Icon icon, Object[] options, Object initialValue) {
        Integer ret = onEventThread(su, () -> JOptionPane.showOptionDialog(parent, msg, title, optionType, messageType,
                icon, options, initialValue));
        return ret == null ? JOptionPane.CLOSED_OPTION : ret;
    }

    public static void showMessageDialog(SwingUtils su, Component parent, String msg) {
        showMessageDialog(su, parent, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(SwingUtils su, Component parent, String msg, String title, int messageType) {
        onEventThread(su, () -> {
            JOptionPane.showMessageDialog(parent, msg, title, messageType);
            return null;
        });
    }

    /**
     * Asks for a line of text.
     *
     * @param options the button labels (the first one accepts), null for OK and Cancel
     * @param initialValue the text the field starts with
     * @return the text entered, null when the dialog was cancelled or closed
     */
    public static String showInputDialog(SwingUtils su, Component parent, String msg, String title, int messageType,
            Icon icon, Object[] options, Object initialValue) {
        return onEventThread(su, () -> {
            JOptionPane pane = new JOptionPane(msg, messageType, JOptionPane.OK_CANCEL_OPTION, icon, options);
            pane.setWantsInput(true);
            pane.setInitialSelectionValue(initialValue);
            JDialog dialog = pane.createDialog(parent, title);
            pane.selectInitialValue();
            dialog.setVisible(true);
            dialog.dispose();
            Object chosen = pane.getValue();
            boolean accepted = options != null ? options.length > 0 && options[0].equals(chosen)
                    : Integer.valueOf(JOptionPane.OK_OPTION).equals(chosen);
            Object input = pane.getInputValue();
            return accepted && input != JOptionPane.UNINITIALIZED_VALUE ? String.valueOf(input) : null;
        });
    }

    /**
     * @return f, or the shared root frame of the option panes when there is none
     */
    public static Component ensureValidRootFrame(JFrame f) {
        return f != null ? f : JOptionPane.getRootFrame();
    }
}
