/*
 * Configures log4j's root logger with one of two rolling file appenders writing under a JUnit
 * temporary folder, logs through named loggers and reads the files back to show where each
 * logger's lines land. The layout prints the logger name and the message, so each line shows where
 * it came from. Configuration is reset after every test so the appender from one test does not
 * stay attached for the next.
 */
package com.brisavio.log4j;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingFileAppendersTest {

    @Rule
    public TemporaryFolder baseDir = new TemporaryFolder();

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    /**
     * Only the appender class differs between tests; BaseDir points at the temporary folder and
     * File gives the base file name.
     */
    private void configure(Class<?> appenderClass) {
        Properties properties = new Properties();
        properties.setProperty("log4j.rootLogger", "INFO, files");
        properties.setProperty("log4j.appender.files", appenderClass.getName());
        properties.setProperty("log4j.appender.files.BaseDir", baseDir.getRoot().getPath());
        properties.setProperty("log4j.appender.files.File", "app.log");
        properties.setProperty("log4j.appender.files.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.files.layout.ConversionPattern", "%c %m%n");
        PropertyConfigurator.configure(properties);
    }

    private List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(baseDir.getRoot(), path).toPath());
    }

    @Test
    public void dynamicNameAppenderWritesEachNameToItsOwnFile() throws Exception {
        configure(DynamicNameRollingFileAppender.class);
        Logger.getLogger("orders__acme").info("one");
        Logger.getLogger("orders__globex").info("two");
        Logger.getLogger("orders__acme").info("three");
        // A logger name with a double underscore sends its lines to a file prefixed by the part
        // after it, so "orders__acme" writes to acme_app.log; an empty part after it, or no double
        // underscore at all, falls back to app.log.
        Logger.getLogger("orders__").info("no name");
        Logger.getLogger("plain").info("four");

        assertEquals(Arrays.asList("orders__acme one", "orders__acme three"), lines("acme_app.log"));
        assertEquals(Collections.singletonList("orders__globex two"), lines("globex_app.log"));
        assertEquals(Arrays.asList("orders__ no name", "plain four"), lines("app.log"));
    }

    @Test
    public void hierarchicalAppenderWritesUnderTheLoggerPath() throws Exception {
        configure(HierarchicalRollingFileAppender.class);
        // Slash-separated segments after the first become directories: "root/eu/paris" writes to
        // eu/paris/app.log and plain "root" to app.log in the base folder.
        Logger.getLogger("root/eu/paris").info("one");
        Logger.getLogger("root/eu").info("two");
        Logger.getLogger("root").info("three");

        assertEquals(Collections.singletonList("root/eu/paris one"), lines("eu/paris/app.log"));
        assertEquals(Collections.singletonList("root/eu two"), lines("eu/app.log"));
        assertEquals(Collections.singletonList("root three"), lines("app.log"));
    }
}
