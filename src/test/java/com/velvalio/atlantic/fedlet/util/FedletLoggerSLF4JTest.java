/*
 * Checks that FedletLoggerSLF4J writes error and access messages to loggers named
 * fedlet.error.<name> and fedlet.access.<name>, with java.util.logging levels mapped to SLF4J
 * levels and FINE dropped.
 */
package com.velvalio.atlantic.fedlet.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class FedletLoggerSLF4JTest {

    @Test
    void fedletLevelsMapToSlf4jLevels() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setErr(new PrintStream(console, true));
        FedletLoggerSLF4J logger = new FedletLoggerSLF4J();
        logger.init("Test");

        logger.error(Level.SEVERE, "M1", new String[] {"a", "b"}, null);
        logger.access(Level.WARNING, "M2", null, null);
        logger.access(Level.INFO, "M3", new String[0], null, null);
        logger.error(Level.FINE, "M4", null, null);

        // Each line holds thread, level, logger name and message, with %n supplying the platform
        // line separator. Null data adds nothing after the message, an empty array adds [], and
        // the FINE call adds no line.
        assertEquals(String.format("[main] ERROR fedlet.error.Test - M1 [a, b]%n[main] WARN fedlet.access.Test - M2%n[main] INFO fedlet.access.Test - M3 []%n"),
                console.toString());
        assertTrue(logger.isAccessLoggable(Level.INFO));
        assertFalse(logger.isErrorLoggable(Level.CONFIG));
    }
}
