/*
 * Starts the configuration listener against a missing directory, an empty one, and one that holds
 * only FederationConfig.properties. Each start must throw IllegalStateException with the same
 * refusal message, while stderr names the cause.
 */
package com.velvalio.atlantic.fedlet.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up stops on a missing or empty directory or bad metadata; a JVM of its own keeps the fedlet library unconfigured. */
class ListenerFailureTest {

    /**
     * All three causes give this one message, so the specific cause can only be checked in the
     * captured stderr.
     */
    private static final String REFUSAL = "Error while loading fedlet's configuration: Error parsing SAML Metadata, fedlet will be inoperable.";

    @TempDir
    Path dir;

    @Test
    void startUpStopsOnAMissingOrEmptyDirectoryOrBadMetadataAndLogsWhy() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // System.err output from here on lands in console; autoflush true flushes each println, so
        // toString sees it without an explicit flush.
        System.setErr(new PrintStream(console, true));

        assertEquals(REFUSAL, startUp(dir.resolve("missing")));
        assertTrue(console.toString().contains("Missing, inaccessible or empty configuration directory, please make sure the following "
                + "directory exists, can be opened and contains configuration files: " + dir.resolve("missing")), console.toString());
        // Clearing the buffer makes each check see only the output of its own start-up.
        console.reset();
        assertEquals(REFUSAL, startUp(dir));
        assertTrue(console.toString().contains("empty configuration directory"), console.toString());

        // With only the properties file, the directory is no longer empty but holds no SP
        // metadata, which is the third cause.
        Files.copy(Paths.get("src/example/fedlet/FederationConfig.properties"), dir.resolve("FederationConfig.properties"));
        console.reset();
        assertEquals(REFUSAL, startUp(dir));
        assertTrue(console.toString().contains("No configured Service Provider Entities found."), console.toString());
    }

    /**
     * assertThrows fails the test if contextInitialized returns normally. The mock context comes
     * from ListenerTest.context with an empty context path and no extra init parameters.
     */
    private static String startUp(Path fedletHome) {
        return assertThrows(IllegalStateException.class, () -> new FedletConfigurationServletContextListener().contextInitialized(
                new ServletContextEvent(ListenerTest.context(fedletHome.toString(), "", Collections.emptyMap())))).getMessage();
    }
}
