/*
 * Tests RadioPlayerHttpd.getIPAddress for IPv4 (true) and IPv6 (false) against this machine's own
 * interfaces. The expected result therefore depends on the machine that runs the tests.
 */
package com.tordazo.android.radioplayerkidsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerHttpdTest {

    /**
     * Scans every interface for a non-loopback address of the given family, so the test knows
     * whether getIPAddress should find one at all.
     */
    private static boolean hasAddress(Class<? extends InetAddress> family) throws Exception {
        for (NetworkInterface networkInterface : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : java.util.Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && family.isInstance(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void ipv4AddressIsANonLoopbackAddressOfThisMachine() throws Exception {
        String address = RadioPlayerHttpd.getIPAddress(true);
        assertEquals(hasAddress(Inet4Address.class), !address.isEmpty());
        if (!address.isEmpty()) {
            InetAddress parsed = InetAddress.getByName(address);
            assertTrue(parsed instanceof Inet4Address);
            assertFalse(parsed.isLoopbackAddress());
            // A non-null interface shows that the address belongs to this machine.
            assertNotNull(NetworkInterface.getByInetAddress(parsed));
        }
    }

    @Test
    public void ipv6AddressHasNoZoneAndIsUpperCase() throws Exception {
        String address = RadioPlayerHttpd.getIPAddress(false);
        assertEquals(hasAddress(Inet6Address.class), !address.isEmpty());
        if (!address.isEmpty()) {
            // No zone suffix such as "%wlan0" may remain after the address.
            assertFalse(address.contains("%"));
            assertEquals(address.toUpperCase(), address);
            assertFalse(InetAddress.getByName(address).isLoopbackAddress());
        }
    }
}
