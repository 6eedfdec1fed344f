package io.miviVia;

import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the adapter an app would hand in, and child JVMs for runs that need a second
 * process (a restart, a second core).
 */
public class TestCore implements OSAdapter {

    private final File home;
    private final EndpointType endpointType;

    public TestCore(final File home, final EndpointType endpointType) {
        this.home = home;
        this.endpointType = endpointType;
    }

    @Override
    public File getUserHome() {
        return home;
    }

    @Override
    public EndpointType getEndpointType() {
        return endpointType;
    }

    @Override
    public String getCoreURL() {
        return "127.0.0.1";
    }

    @Override
    public List<EndpointFeature> getEndpointFeatures() {
        return List.of();
    }

    @Override
    public void mandatorySoftwareUpdateRequired() {
    }

    @Override
    public void exit() {
    }

    /** Starts a child JVM running mainClass with the test class path; password in the environment. */
    public static Process startChild(final String password, final Class<?> mainClass, final String... args) throws IOException {
        final List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-DgtsURL=http://127.0.0.1:" + TestNetwork.GTS_PORT + "/api/v0", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass.getName()));
        command.addAll(List.of(args));
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("MIVIVIA_PASSWORD", password);
        return builder.start();
    }

    /** Runs a child JVM to its end and returns what it printed. */
    public static String runChild(final String password, final Class<?> mainClass, final String... args) throws Exception {
        final Process process = startChild(password, mainClass, args);
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return "exit=" + process.exitValue() + "\n" + output;
    }
}
