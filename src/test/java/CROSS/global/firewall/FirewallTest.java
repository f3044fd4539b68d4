/*
 * Checks the Firewall class where no Windows firewall exists, so the expected results come from
 * the code's fallback branches. Detection reports no firewall, the exception checks pass, and the
 * configure and delete-rule calls return 0. Deleting the older kind of rule depends on netsh
 * failing to start, which gives a different value with or without administrator rights. The last
 * part runs the RMI check for the running program itself in the background, where a prompt appears
 * only when the machine is online.
 */
package CROSS.global.firewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CROSS.Dialogs;
import CROSS.global.Os;
import CROSS.global.app.App0;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * On Linux there is no Windows firewall: the code's own branches answer.
 */
class FirewallTest {
    /**
     * Unlike the running program's own path, this path passes the RMI check without any prompt.
     */
    static final String PGM = "C:\\CROSSUPD\\CROSSLibrary.exe";

    @Test
    void localPortsAreUsableButTheCrossHostsAreNotReachedOffline() {
        // Hosting on local ports is expected to work even with no firewall present.
        assertTrue(Firewall.canHostAndUsePorts_woFirewallBlocking(1));
        // Which status is expected depends on whether the machine has a network connection at all.
        Firewall.reachability offline = Os.Network.isOnline() ? Firewall.reachability.NO_INTERNET_RMI : Firewall.reachability.NO_INTERNET;
        assertEquals(offline, Firewall.getConnectivityStatus(false));
    }

    @Test
    void noFirewallHereSoExceptionsNeedNoConfiguring() throws Exception {
        assertFalse(Firewall.isWindowsFirewallPresent());
        assertFalse(Firewall.isAdvFirewallPresent());
        assertTrue(Firewall.isFirewallExceptionConfigured(PGM));
        assertTrue(Firewall.isFirewallExceptionConfiguredAndRMIworking(PGM));
        assertEquals(0, Firewall.configureFirewall(PGM));
        assertEquals(0, Firewall.configureAdvancedFirewall(PGM, 0));
        assertEquals(0, Firewall.deleteAdvFirewallRule(PGM));
        assertEquals(0, Firewall.deleteAdvFirewallRulesALL("CROSS Library"));
        // netsh can't start: -1, or 1 without administrator rights
        assertEquals(Os.isProcessElevated() ? -1 : 1, Firewall.deleteFirewallRule(PGM));
        // Logging the status must complete without a firewall to report on.
        Firewall.showFirewallStatusInLog();

        // for this very program the CROSS hosts must be reachable too: the user is asked
        Future<Boolean> working = Dialogs.inBackground(() -> Firewall.isFirewallExceptionConfiguredAndRMIworking(App0.getMyExePathAndFileName()));
        // The prompt is answered only when online; offline, the check returns false without
        // asking.
        if (Os.Network.isOnline()) {
            Dialogs.answer("Cannot reach CROSS Servers...", null, "Cancel");
        }
        assertFalse(working.get(60, TimeUnit.SECONDS));
    }
}
