/*
 * Runs the connectivity checker against real loopback sockets: one port is bound and then released
 * so nothing listens on it, while another stays bound during single-host, URL, comma-list and
 * semicolon-list checks. After that listener closes, the test shows that a plain check still
 * answers from an earlier success, while a forced check reconnects and its failure replaces the
 * stored answer. A second test covers host strings without a port falling back to the default
 * ports.
 */
package com.brisavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brisavio.utils.ConnectivityUtil.ConnectivityResult;
import com.brisavio.utils.ConnectivityUtil.Server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConnectivityUtilTest {

    /**
     * Turns check results into port-to-reachable pairs and asserts on the way that each server was
     * given an explicit port; if two results shared a port, only the last would survive.
     */
    private static Map<Integer, Boolean> byPort(List<ConnectivityResult<Server>> results) {
        Map<Integer, Boolean> result = new HashMap<>();
        for (ConnectivityResult<Server> next : results) {
            assertFalse(next.getConnectivityTo().isDefaultPort());
            result.put(next.getConnectivityTo().getPort(), next.isCanConnect());
        }
        return result;
    }

    @Test
    public void checksReportOpenAndClosedPortsAndAreCachedUnlessForced() throws Exception {
        int closedPort;
        // Port 0 lets the OS pick a free port, and closing the socket at once leaves that port
        // with no listener, so a connect to it is expected to fail.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        int openPort;
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            openPort = open.getLocalPort();
            // The URL form must yield a Server equal to the plain host and port, so the path plays
            // no part in the result.
            ConnectivityResult<Server> up = ConnectivityUtil.canConnectToHost(new URL("http://127.0.0.1:" + openPort + "/health"));
            assertTrue(up.isCanConnect());
            assertEquals(new Server("127.0.0.1", openPort), up.getConnectivityTo());

            ConnectivityResult<Server> down = ConnectivityUtil.canConnectToHost("127.0.0.1", closedPort);
            assertFalse(down.isCanConnect());
            assertNotNull(down.getMessage());

            Map<Integer, Boolean> expected = new HashMap<>();
            expected.put(openPort, true);
            expected.put(closedPort, false);
            // Cassandra host lists are split on commas and ES lists on semicolons, and both must
            // report the open port as true and the closed one as false.
            assertEquals(expected, byPort(ConnectivityUtil.checkConnectivityToCassandraHosts(
                    "127.0.0.1:" + openPort + ",127.0.0.1:" + closedPort)));
            assertEquals(expected, byPort(ConnectivityUtil.checkConnectivityToESHosts(
                    "127.0.0.1:" + openPort + ";127.0.0.1:" + closedPort)));
            assertTrue(ConnectivityUtil.canConnectToEsHost("127.0.0.1", openPort).isCanConnect());
        }

        // The listener is closed by now, yet this unforced check still succeeds, which shows that
        // the earlier success for this host and port is reused instead of reconnecting.
        assertTrue(ConnectivityUtil.canConnectToHost("127.0.0.1", openPort).isCanConnect());
        // Passing true skips the stored answer and really connects, which fails now that nothing
        // listens.
        ConnectivityResult<Server> forced = ConnectivityUtil.canConnectToHost("127.0.0.1", openPort, true);
        assertFalse(forced.isCanConnect());
        assertNotNull(forced.getMessage());
        // The forced failure has replaced the stored success, so plain checks now fail too.
        assertFalse(ConnectivityUtil.canConnectToHost("127.0.0.1", openPort).isCanConnect());
    }

    @Test
    public void hostsWithoutPortUseTheDefaultPorts() {
        // no retries: the check is built and answered without connecting
        Server cassandra = ConnectivityUtil.checkConnectivityToCassandra("127.0.0.1", 100, 0).getConnectivityTo();
        // With no port in the host string, the Cassandra default port is used and the server is
        // flagged as using it.
        assertEquals(new Server("127.0.0.1", ConnectivityUtil.CASSANDRA_HECTOR_DEFAULT_PORT), cassandra);
        assertTrue(cassandra.isDefaultPort());
        Server es = ConnectivityUtil.checkConnectivityToES("127.0.0.1", 100, 0).getConnectivityTo();
        assertEquals(new Server("127.0.0.1", ConnectivityUtil.ES_DEFAULT_PORT), es);
        assertTrue(es.isDefaultPort());
        // An explicit port, even one given through the ES form, clears the default-port flag.
        assertFalse(ConnectivityUtil.checkConnectivityToES("127.0.0.1:9999", 100, 0).getConnectivityTo().isDefaultPort());
    }
}
