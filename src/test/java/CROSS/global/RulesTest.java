package CROSS.global;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.L17.utilities.Util;
import CROSS.global.io.FindableStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void findableStreamSearchesForwardMatchByMatchAndGivesTheWholeLine() throws Exception {
        FindableStream root = new FindableStream(new ByteArrayInputStream(
                "Domain profile:\r\nOperational mode = Disable\nException mode = Enable\n".getBytes(StandardCharsets.UTF_8)));

        FindableStream op = root.find("operational MODE", true);
        assertTrue(op.isFound());
        assertEquals("Operational mode = Disable", op.toString());
        FindableStream enable = op.find("Enable", true);
        assertEquals("Exception mode = Enable", enable.toString());
        assertFalse(enable.find("Enable", true).isFound(), "the search goes on after the current match");
        assertFalse(root.find("operational MODE").isFound(), "case counts unless ignored");

        FindableStream missing = root.find("Private profile");
        assertFalse(missing.find("Enable").isFound(), "a failed match finds nothing after it");
        assertEquals(root, missing.find("Enable").getRoot());
    }

    @Test
    void findableStreamSearchesTheOutputOfAProgramOrIsNullWhenItCannotStart() {
        FindableStream fs = FindableStream.findThisInOutputOfProcess(new String[] { "printf", "a\\nState ON\\n" }, "state", true, 5000);
        assertEquals("State ON", fs.toString());
        assertNull(FindableStream.findThisInOutputOfProcess(new String[] { "netsh.exe", "firewall" }, "Enable", true, 5000));
    }

    @Test
    void integersAreWrittenAndReadLeastSignificantByteFirst() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Util.putLSBINT(new DataOutputStream(bo), 0x01020304);
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, bo.toByteArray());
        assertEquals(-2, Util.getLSBINT(new DataInputStream(new ByteArrayInputStream(new byte[] { -2, -1, -1, -1 }))));
    }

    @Test
    void paddedSplitKeepsATrailingEmptyField() {
        String[] list = Strings.pad4split("alice, bob,").split(",");
        Strings.trimAry(list);
        assertArrayEquals(new String[] { "alice", "bob", "" }, list);
        String[] path = Strings.pad4split("L:\\").split("\\\\");
        Strings.trimAry(path);
        assertEquals("L:", path[0]);
    }
}
