package CROSS.global;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Strings {
    /** characters that make the command interpreter split or reinterpret an argument */
    private static final String NEEDS_QUOTES = " \t&|<>^(),;=";

    private Strings() {
    }

    /**
     * @return the calling frames, up to depth of them, for the log
     */
    public static String shortStackTrace(int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method
        return Arrays.stream(st, Math.min(2, st.length), Math.min(2 + depth, st.length))
                .map(StackTraceElement::toString)
                .collect(Collectors.joining(" <- "));
    }

    private static String comspec() {
        return Os.getSystemEnvVar("COMSPEC", "cmd.exe");
    }

    /**
     * @param quoteArgs quote the arguments that need it
     * @param quoteCommand quote the command itself if it needs it
     * @return the command run through the command interpreter: {COMSPEC, "/C", ...}
     */
    public static String[] wrapWithComspecCall(String[] cmd, boolean quoteArgs, boolean quoteCommand) {
        String[] ret = new String[cmd.length + 2];
        ret[0] = comspec();
        ret[1] = "/C";
        for (int i = 0; i < cmd.length; i++) {
            boolean quote = i == 0 ? quoteCommand : quoteArgs;
            ret[i + 2] = quote ? quoteIfNeeded(cmd[i], false) : cmd[i];
        }
        return ret;
    }

    /**
     * @return the command line, passed as it is, run through the command interpreter
     */
    public static String[] wrapWithComspecCall(String cmdLine, boolean quoteArgs, boolean quoteCommand) {
        return wrapWithComspecCall(new String[] { cmdLine }, false, false);
    }

    /**
     * Same as {@link #wrapWithComspecCall(String[], boolean, boolean)} with nothing quoted: for
     * commands whose arguments carry their own quotes.
     */
    public static String[] wrapWithComspecCall_NOQUOTE_CMD(String[] cmd, boolean quoteArgs, boolean quoteCommand) {
        return wrapWithComspecCall(cmd, false, false);
    }

    /**
     * @return the command run through the command interpreter named as %COMSPEC%, for a registry
     *         (RunOnce) value that Windows expands when it runs it
     */
    public static String[] wrapWithComspecCall_ForREG(String[] cmd, boolean quoteArgs) {
        // the interpreter strips the first and last quote of a /C line: the whole command is quoted once
        String[] line = wrapWithComspecCall(cmd, quoteArgs, false);
        return new String[] { "%COMSPEC%", "/C", "\"" + String.join(" ", Arrays.copyOfRange(line, 2, line.length)) + "\"" };
    }

    private static boolean isQuoted(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"");
    }

    public static String quoteIfNotQuoted(String s) {
        return isQuoted(s) ? s : "\"" + s + "\"";
    }

    /**
     * @param quoteEmpty when true, an empty string becomes "" so that it stays an argument
     * @return s quoted when it needs it; one that holds a quote already is left as it is
     */
    public static String quoteIfNeeded(String s, boolean quoteEmpty) {
        if (s.isEmpty()) {
            return quoteEmpty ? "\"\"" : s;
        }
        if (s.indexOf('"') >= 0) {
            return s;
        }
        for (char c : s.toCharArray()) {
            if (NEEDS_QUOTES.indexOf(c) >= 0) {
                return "\"" + s + "\"";
            }
        }
        return s;
    }

    /**
     * @return the user name quoted for a script argument, or "" when there is no name
     */
    public static String quoteUserName(String user) {
        String s = user == null ? "" : user.replace("\"", "").trim();
        return s.isEmpty() ? s : "\"" + s + "\"";
    }

    /**
     * Escapes a value for a quoted argument of a Windows program: inner quotes become \" and a
     * trailing backslash is doubled so that it does not escape the closing quote.
     */
    public static String windowsEscapeQuoting(String s) {
        String ret = s.replace("\"", "\\\"");
        return ret.endsWith("\\") ? ret + "\\" : ret;
    }

    /**
     * @param quote quote the elements that need it
     * @return the elements as one command line
     */
    public static String aryToStringWithProperQuoting(String[] ary, boolean quote) {
        return Arrays.stream(ary).map(s -> quote ? quoteIfNeeded(s, true) : s).collect(Collectors.joining(" "));
    }

    /**
     * Trims every element in place.
     */
    public static void trimAry(String[] ary) {
        for (int i = 0; i < ary.length; i++) {
            if (ary[i] != null) {
                ary[i] = ary[i].trim();
            }
        }
    }

    /**
     * Pads s so that {@code split} keeps a trailing empty field ("a," gives "a" and "" after trimAry).
     */
    public static String pad4split(String s) {
        return s + " ";
    }
}
