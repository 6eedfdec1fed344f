package io.miviVia;

import io.miviVia.endpoint.EndpointType;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test helper: the test class runs against one human core started in this JVM, as an app starts
 * it, on a temporary home.
 */
abstract class InProcessCoreTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() {
        MiviVia.startup(new TestCore(home.toFile(), EndpointType.human), "secret".toCharArray());
    }

    @AfterAll
    static void stop() {
        MiviVia.shutdown();
    }
}
