package CROSS.global;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.io.FindableStream;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.awt.Component;
import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.swing.Icon;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * Program-wide values and helpers.
 */
public final class Globals {
    static final Logger LOGGER = LogInit.getLogger();

    /** the part header that marks a gzipped part (see HttpRequest.setBASE64MimeMultiPartResponseIntoBody) */
    public static final String COMPRESSED_PART_HEADER = "X-CROSS-Compressed";

    /** the program's named values */
    public static final Globals globalInstance = new Globals();

    /**
     * ConcurrentHashMap rejects null keys and values, so setVarByName(name, null) throws. Use
     * removeVarByName to clear a value.
     */
    private final Map<String, Object> vars = new ConcurrentHashMap<>();

    private Globals() {
    }

    public Object getVarByName(String name) {
        return vars.get(name);
    }

    public void setVarByName(String name, Object value) {
        vars.put(name, value);
    }

    public void removeVarByName(String name) {
        vars.remove(name);
    }

    public static String getUserName() {
        // Empty when the property is not set.
        return System.getProperty("user.name", "");
    }

    public static String getTempPath() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Looks up the Windows security identifier of a user or group account.
     *
     * @return the SID, or "ERROR" when the account is unknown or cannot be looked up
     */
    public static String getSIDforUser(String user, IElevateCaller ec) {
        // Quotes are stripped and spaces trimmed. The name then goes into a single-quoted WQL
        // value with ' escaped as \'.
        String name = user.replace("\"", "").trim();
        // Waits up to 20000 ms for an output line containing "S-1-", the prefix every SID starts
        // with.
        FindableStream fs = FindableStream.findThisInOutputOfProcess(
                new String[] { "wmic", "path", "win32_account", "where", "name='" + name.replace("'", "\\'") + "'", "get", "sid" },
                "S-1-", true, 20000);
        if (fs == null || !fs.isFound()) {
            return "ERROR";
        }
        return fs.toString().trim();
    }

    /**
     * @return true when this computer was set up as a multi-user server (see setupStartupRegEntries)
     */
    public static boolean inMultiUserMode() {
        // The marker file's existence alone decides. Its content is never read.
        return File.safeExists("C:\\cross_jv\\muServerMode.txt", false);
    }

    public static void displayTIMsg(String title, String msg, TrayIcon.MessageType type) {
        SingletonHelper.getTrayIcon().displayTrayIconMsg(title, msg, type);
    }

    public static String showInputDialog(SwingUtils su, Component parent, String msg, String title, int messageType,
            Icon icon, Object[] options, Object initialValue) {
        return SwingUtils.showInputDialog(su, parent, msg, title, messageType, icon, options, initialValue);
    }

    /**
     * @return the name as compared between client and server: trimmed and, unless caseSensitive, upper case
     */
    public static String localizedName(String name, boolean caseSensitive) {
        // null counts as empty. Locale.ROOT keeps upper-casing independent of the default locale.
        String s = name == null ? "" : name.trim();
        return caseSensitive ? s : s.toUpperCase(Locale.ROOT);
    }

    /**
     * @return a 64-bit FNV-1a hash of the customer number and name (the VID header)
     */
    public static long getHashFor(int id, String name) {
        // FNV-1a 64: offset basis, then for each byte an xor and a multiply by the prime. Overflow
        // wraps modulo 2^64 as intended. For example, id 7 and name "X" hash the bytes of "7:X".
        long h = 0xcbf29ce484222325L;
        for (byte b : (id + ":" + name).getBytes(StandardCharsets.UTF_8)) {
            // & 0xff stops bytes above 0x7F from being sign-extended into the hash.
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return h;
    }

    /**
     * @return the header as a number, 0 when it is absent or not a number
     */
    public static long responseHeaderAsLong(MultivaluedMap<String, Object> headers, String name) {
        Object v = headers.getFirst(name);
        try {
            // An absent or non-numeric header and a real 0 all give 0.
            return v == null ? 0L : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * @return the bytes that HttpRequest.setBASE64MimeMultiPartResponseIntoBody put into the part
     *         (a part built here or one read from a message)
     */
    public static byte[] getContentAsBytes(FormDataBodyPart part) throws IOException {
        Object entity = part.getEntity();
        // A part built here holds its String entity. A part read from a message needs getValueAs.
        String base64 = entity instanceof String ? (String) entity : part.getValueAs(String.class);
        // The MIME decoder accepts base64 split over lines.
        byte[] data = Base64.getMimeDecoder().decode(base64);
        // Only the exact header value "gzip" decompresses. Any other value returns the decoded
        // bytes.
        if (!"gzip".equals(part.getHeaders().getFirst(COMPRESSED_PART_HEADER))) {
            return data;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
