package CROSS.global.io;

import CROSS.global.LocalProcess;
import CROSS.global.Os;
import CROSS.log.LogInit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * The text of a stream (a program's output), searched forward match by match:
 * {@code fs.find("Operational mode").find("Enable")} finds "Enable" after "Operational mode".
 */
public class FindableStream {
    static final Logger LOGGER = LogInit.getLogger();

    private final String text;
    private final FindableStream root;
    /** where the current match starts, -1 for the root */
    private final int start;
    private final int length;
    private final boolean found;

    /**
     * Reads all the text of in.
     */
    public FindableStream(InputStream in) throws IOException {
        text = new String(in.readAllBytes(), Charset.defaultCharset());
        root = this;
        start = -1;
        length = 0;
        found = true;
    }

    private FindableStream(FindableStream root, int start, int length, boolean found) {
        this.text = root.text;
        this.root = root;
        this.start = start;
        this.length = length;
        this.found = found;
    }

    /**
     * Runs cmd and searches its output for text.
     *
     * @return the match (found or not), null when cmd cannot start
     */
    public static FindableStream findThisInOutputOfProcess(String[] cmd, String text, boolean ignoreCase, long timeoutMs) {
        LocalProcess lp = Os.launchWOElevationProcess(cmd, timeoutMs, null);
        if (lp == null) {
            return null;
        }
        try (InputStream in = lp.getProcess().getInputStream()) {
            lp.getProcess().getOutputStream().close(); // nothing to answer: a program that reads its input ends
            return new FindableStream(in).find(text, ignoreCase);
        } catch (IOException e) {
            LOGGER.warn("Cannot read the output of {}", cmd[0], e);
            return null;
        }
    }

    public FindableStream find(String s) {
        return find(s, false);
    }

    /**
     * Searches forward from the end of the current match.
     *
     * @return the match; never null: when s is not there, one whose isFound() is false
     */
    public FindableStream find(String s, boolean ignoreCase) {
        if (!found) {
            return this;
        }
        int from = start < 0 ? 0 : start + length;
        int i = ignoreCase ? text.toLowerCase(Locale.ROOT).indexOf(s.toLowerCase(Locale.ROOT), from) : text.indexOf(s, from);
        return i < 0 ? new FindableStream(root, from, 0, false) : new FindableStream(root, i, s.length(), true);
    }

    public boolean isFound() {
        return found;
    }

    public FindableStream getRoot() {
        return root;
    }

    /**
     * @return the whole line that holds the match ("" when nothing was found, all the text for the root)
     */
    @Override
    public String toString() {
        if (!found) {
            return "";
        }
        if (start < 0) {
            return text;
        }
        int b = text.lastIndexOf('\n', start) + 1;
        int e = text.indexOf('\n', start);
        return text.substring(b, e < 0 ? text.length() : e).replace("\r", "");
    }

    public void log() {
        LOGGER.info("found: {}", this);
    }
}
