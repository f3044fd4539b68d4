package CROSS;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the dialogs that the code under test shows, as a user would: finds the showing
 * dialog and presses its button by text.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * Runs work on a thread of its own, so that the test can answer its dialogs.
     */
    public static <T> Future<T> inBackground(Callable<T> work) {
        // Supplier cannot throw checked exceptions, so they are wrapped. Future.get reports them
        // as an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Waits for a showing dialog whose title contains title, types text into its text field
     * (when text is not null), and presses the button labelled button.
     *
     * @return the texts the dialog shows, joined
     */
    public static String answer(String title, String text, String button) throws Exception {
        JDialog d = waitFor(title);
        StringBuilder shown = new StringBuilder();
        // Components are read and changed on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all(d)) {
                if (c instanceof JLabel) {
                    shown.append(((JLabel) c).getText()).append('\n');
                } else if (c instanceof JTextComponent && !(c instanceof JTextField)) {
                    shown.append(((JTextComponent) c).getText()).append('\n');
                }
            }
            if (text != null) {
                // The first showing field gets the text. orElseThrow fails when there is none.
                all(d).stream().filter(c -> c instanceof JTextField && c.isShowing()).findFirst()
                        .map(c -> (JTextField) c).orElseThrow().setText(text);
            }
        });
        // Called outside invokeAndWait, because press itself uses invokeAndWait, which must not
        // run on the event thread.
        press(d, button);
        // Waits up to 10 s for the dialog to close, but never fails when it stays.
        long end = System.currentTimeMillis() + 10000;
        while (d.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return shown.toString();
    }

    /**
     * Presses the button labelled button in the showing dialog whose title contains title.
     */
    public static void press(String title, String button) throws Exception {
        press(waitFor(title), button);
    }

    private static void press(JDialog d, String button) throws Exception {
        List<AbstractButton> found = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> all(d).stream()
                .filter(c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()) && c.isShowing())
                .forEach(c -> found.add((AbstractButton) c)));
        if (found.isEmpty()) {
            throw new AssertionError("no button " + button);
        }
        // the click may open a modal dialog of its own: don't wait for it
        SwingUtilities.invokeLater(found.get(0)::doClick);
    }

    /**
     * Closes the showing dialog whose title contains title with its window's close button.
     */
    public static void close(String title) throws Exception {
        JDialog d = waitFor(title);
        SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        // No time limit here.
        while (d.isShowing()) {
            Thread.sleep(20);
        }
    }

    public static JDialog waitFor(String title) throws Exception {
        // Waits up to 60 s, checking every 50 ms.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // A null title becomes "null". When several dialogs match, the first in
                // Window.getWindows() wins.
                if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).contains(title)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showing: " + title);
    }

    /**
     * Depth first, each parent before its children.
     */
    public static List<Component> all(Container c) {
        List<Component> ret = new ArrayList<>();
        for (Component child : c.getComponents()) {
            ret.add(child);
            if (child instanceof Container) {
                ret.addAll(all((Container) child));
            }
        }
        return ret;
    }
}
