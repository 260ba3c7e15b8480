/*
 * Starts local TCP servers standing in for log aggregators, builds a DistributedLoggingService
 * from a commons configuration and reads what arrives: Java-serialized log4j LoggingEvents for
 * Logstash and MessagePack records for Fluentd. Each test logs through "distributed.test", which
 * lies under the configured "distributed" category, and checks level filtering, the extra info
 * added by the provider, rate limiting, resetLevels and shutdown. Log4j configuration is reset
 * after each test so appenders from one test do not receive the next test's events.
 */
package com.brisavio.log4j.logstash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

public class DistributedLoggingServiceTest {

    /**
     * Adds a requestId to each event's info and removes it afterwards; the tests expect "r-42"
     * both in the Logstash event's MDC and in the Fluentd record.
     */
    private static final DistributedLoggingInfoProvider PROVIDER = new DistributedLoggingInfoProvider() {
        @Override
        public void fillAddtionalInfo(Hashtable<String, String> logInfo) {
            logInfo.put("requestId", "r-42");
        }

        @Override
        public void cleanAddtionalInfo(Hashtable<String, String> logInfo) {
            logInfo.remove("requestId");
        }
    };

    private final Logger logger = Logger.getLogger("distributed.test");

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    /**
     * The host and port keys differ between Logstash and Fluentd, so they are passed in; the
     * remaining keys set the root category, the INFO level and the "billing" service name used by
     * every test.
     */
    private static BaseConfiguration configuration(String serverKey, String portKey, ServerSocket server) {
        BaseConfiguration configuration = new BaseConfiguration();
        configuration.setProperty(serverKey, "127.0.0.1");
        configuration.setProperty(portKey, server.getLocalPort());
        configuration.setProperty(DistributedLoggingOptions.DISTRIBUTED_LOG_ROOT_CATEGORY.name(), "distributed");
        configuration.setProperty(DistributedLoggingOptions.DISTRIBUTED_LOG_LEVEL.name(), "INFO");
        configuration.setProperty(DistributedLoggingOptions.DISTRIBUTED_LOG_SERVICE.name(), "billing");
        return configuration;
    }

    private static ServerSocket receiver() throws Exception {
        // Port 0 picks a free loopback port, and the 5 s accept timeout makes a test fail rather
        // than hang if nothing connects.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        return server;
    }

    /**
     * Reads serialized events until the sender closes the connection, which the stream reports as
     * EOFException; the read timeout fails the test instead of hanging.
     */
    private static List<LoggingEvent> readUntilClosed(Socket socket) throws Exception {
        List<LoggingEvent> events = new ArrayList<>();
        socket.setSoTimeout(5000);
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        try {
            while (true) {
                events.add((LoggingEvent) in.readObject());
            }
        } catch (EOFException closed) {
            return events;
        }
    }

    @Test
    public void logstashReceivesEventsWithinLevelCategoryAndLimit() throws Exception {
        try (ServerSocket server = receiver()) {
            BaseConfiguration configuration = configuration(LogstashLoggingOptions.DISTRIBUTED_LOG_AGGREGATOR_SERVER.name(),
                    LogstashLoggingOptions.DISTRIBUTED_LOG_AGGREGATOR_PORT.name(), server);
            // Allows 2 messages per second.
            configuration.setProperty(LogstashLoggingOptions.DISTRIBUTED_LOG_MESSAGES_LIMIT.name(), 2);
            DistributedLoggingService service = new DistributedLoggingService(configuration, PROVIDER);
            assertTrue(service.isEnabled());
            // The Logstash sender connects when the service is built, before anything is logged.
            Socket first = server.accept();

            // Neither line should arrive: debug is below INFO and "elsewhere" is outside the
            // distributed category.
            logger.debug("below level");
            Logger.getLogger("elsewhere").error("outside the category");
            for (int k = 1; k <= 6; k++) {
                logger.info("burst " + k);
            }
            // resetLevels closes the current connection, which ends the read of the first socket,
            // and a new connection follows.
            service.resetLevels("WARN");
            List<LoggingEvent> beforeReset = readUntilClosed(first);

            // The burst arrives with the provider's requestId in its MDC; once two messages have
            // passed in a second an ERROR event announcing the limit is sent last, and fewer than
            // six burst lines get through.
            assertEquals("burst 1", beforeReset.get(0).getMessage());
            assertEquals(Level.INFO, beforeReset.get(0).getLevel());
            assertEquals("r-42", beforeReset.get(0).getMDC("requestId"));
            LoggingEvent last = beforeReset.get(beforeReset.size() - 1);
            assertEquals(Level.ERROR, last.getLevel());
            assertEquals("Too many log messages, limit of 2 messages per second reached", last.getMessage());
            assertTrue(beforeReset.size() < 6);

            Socket second = server.accept();
            // With the level now WARN the info line is dropped; shutting log4j down closes the
            // second connection, so the read ends after one event.
            logger.info("info after reset");
            logger.warn("warn after reset");
            LogManager.shutdown();
            List<LoggingEvent> afterReset = readUntilClosed(second);
            assertEquals(1, afterReset.size());
            assertEquals("warn after reset", afterReset.get(0).getMessage());
        }
    }

    @Test
    public void nothingIsEnabledWithoutAggregators() {
        DistributedLoggingService service = new DistributedLoggingService(new BaseConfiguration(), PROVIDER);
        assertFalse(service.isEnabled());
        assertFalse(Logger.getLogger("distributed").getAllAppenders().hasMoreElements());
    }

    /**
     * A Fluentd forward event is an array of tag, time and record map; this checks the tag and
     * returns the record with string keys.
     */
    private static Map<String, Value> readFluentdRecord(Unpacker in, String expectedTag) throws Exception {
        Value[] event = in.readValue().asArrayValue().getElementArray();
        assertEquals(expectedTag, event[0].asRawValue().getString());
        Map<String, Value> record = new HashMap<>();
        for (Map.Entry<Value, Value> field : event[2].asMapValue().entrySet()) {
            record.put(field.getKey().asRawValue().getString(), field.getValue());
        }
        return record;
    }

    private static String text(Value value) {
        return value.asRawValue().getString();
    }

    @Test
    public void fluentdReceivesRecordsAcrossResetAndShutdown() throws Exception {
        try (ServerSocket server = receiver()) {
            DistributedLoggingService service = new DistributedLoggingService(configuration(
                    "FLUENTD_LOG_AGGREGATOR_SERVER", "FLUENTD_LOG_AGGREGATOR_PORT", server), PROVIDER);
            assertTrue(service.isEnabled());

            logger.info("order placed");
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            Unpacker in = new MessagePack().createUnpacker(socket.getInputStream());
            Map<String, Value> record = readFluentdRecord(in, "billing.log");
            // The record carries message, level, logger name and the provider's requestId, under
            // the tag made of the service name plus ".log".
            assertEquals("order placed", text(record.get("message")));
            assertEquals("INFO", text(record.get("level")));
            assertEquals("distributed.test", text(record.get("logger")));
            assertEquals("r-42", text(record.get("requestId")));

            // Errors go under the ".errors" tag, and the exception text shows in
            // throwableInformation.
            logger.error("payment failed", new IllegalStateException("card declined"));
            record = readFluentdRecord(in, "billing.errors");
            assertEquals("ERROR", text(record.get("level")));
            assertTrue(record.get("throwableInformation").toString().contains("card declined"));

            service.resetLevels("WARN");
            logger.info("info after reset");
            logger.warn("warn after reset");
            // The next record read after resetLevels to WARN is the warn line, so the info line
            // was not sent.
            record = readFluentdRecord(in, "billing.log");
            assertEquals("warn after reset", text(record.get("message")));

            LogManager.shutdown();
        }
    }

    @Test
    public void logstashAndFluentdBothReceiveWhenBothAreConfigured() throws Exception {
        // With both aggregators configured one event reaches both: Fluentd as a record, Logstash
        // as a serialized event read once shutdown closes its connection.
        try (ServerSocket logstash = receiver(); ServerSocket fluentd = receiver()) {
            BaseConfiguration configuration = configuration(LogstashLoggingOptions.DISTRIBUTED_LOG_AGGREGATOR_SERVER.name(),
                    LogstashLoggingOptions.DISTRIBUTED_LOG_AGGREGATOR_PORT.name(), logstash);
            configuration.setProperty("FLUENTD_LOG_AGGREGATOR_SERVER", "127.0.0.1");
            configuration.setProperty("FLUENTD_LOG_AGGREGATOR_PORT", fluentd.getLocalPort());
            new DistributedLoggingService(configuration, PROVIDER);
            Socket logstashSocket = logstash.accept();

            logger.warn("to both");
            Socket fluentdSocket = fluentd.accept();
            fluentdSocket.setSoTimeout(5000);
            Map<String, Value> record = readFluentdRecord(new MessagePack().createUnpacker(fluentdSocket.getInputStream()), "billing.log");
            assertEquals("to both", text(record.get("message")));
            LogManager.shutdown();
            assertEquals("to both", readUntilClosed(logstashSocket).get(0).getMessage());
        }
    }
}
