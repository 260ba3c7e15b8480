/*
 * Registers syslog appenders per tenant on a SyslogLoggingService aimed at a local UDP socket and
 * checks which tenants' MonitoringContext events arrive there as syslog datagrams. Each event is
 * logged after its tenant's registration, and only a valid registration that has not been removed
 * delivers a message.
 */
package com.brisavio.log4j.syslog;

import static org.junit.Assert.assertEquals;

import com.brisavio.logging.MonitoringContext;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Test;

public class SyslogLoggingServiceTest {

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    /**
     * Returns one datagram as UTF-8 text; the 5 s socket timeout keeps it from blocking forever.
     */
    private static String receive(DatagramSocket receiver) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        receiver.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void onlyRegisteredTenantsReachTheirSyslogServer() throws Exception {
        // Port 0 on loopback picks a free port, which then forms the "host:port" server address.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            String server = "127.0.0.1:" + receiver.getLocalPort();
            SyslogLoggingService service = new SyslogLoggingService();
            service.addSyslogAppender(server, "LOCAL1", "acme");
            // A registration with an unknown facility name or a null facility leads to no datagram
            // for that tenant, as the reads below show.
            service.addSyslogAppender(server, "NOT_A_FACILITY", "initech");
            service.addSyslogAppender(server, null, "hooli");
            service.addSyslogAppender(server, "LOCAL1", "globex");

            service.log(new MonitoringContext("acme", "disk full"));
            // LOCAL1 (17 << 3) + INFO (6)
            assertEquals("<142>tenant=acme disk full", receive(receiver).trim());

            // After remove, acme's events no longer arrive; events for the invalid registrations,
            // an unknown tenant and a null tenant send nothing either, so the next datagram
            // received is globex's.
            service.remove("acme");
            service.log(new MonitoringContext("acme", "after remove"));
            service.log(new MonitoringContext("initech", "bad facility"));
            service.log(new MonitoringContext("hooli", "no facility"));
            service.log(new MonitoringContext("unknown", "unknown tenant"));
            service.log(new MonitoringContext(null, "no tenant"));
            service.log(new MonitoringContext("globex", "cpu high"));
            assertEquals("<142>tenant=globex cpu high", receive(receiver).trim());
        }
    }
}
