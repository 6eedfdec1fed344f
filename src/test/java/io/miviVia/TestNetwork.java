package io.miviVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the project's network namespace, where several cores run as separate processes
 * and reach each other on its own private address, and a handle on each such core.
 */
public final class TestNetwork {

    public static final String NAMESPACE = "miviVia";
    public static final String ADDRESS = "10.77.0.1";
    /**
     * The port of the GTS stand-in in the namespace; every core here posts its telemetry there.
     */
    public static final int GTS_PORT = 43199;

    private TestNetwork() {
    }

    private static void ip(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("ip"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }

    /**
     * Creates the namespace with loopback up and a veth pair, one end holding ADDRESS.
     */
    public static synchronized void ensureNamespace() throws Exception {
        if (new File("/var/run/netns/" + NAMESPACE).exists()) return;
        ip("netns", "add", NAMESPACE);
        ip("-n", NAMESPACE, "link", "set", "lo", "up");
        ip("-n", NAMESPACE, "link", "add", "mv0", "type", "veth", "peer", "name", "mv1");
        ip("-n", NAMESPACE, "addr", "add", ADDRESS + "/24", "dev", "mv0");
        ip("-n", NAMESPACE, "link", "set", "mv0", "up");
        ip("-n", NAMESPACE, "link", "set", "mv1", "up");
    }

    /** Runs ip with the arguments inside the namespace. */
    public static void ipInNamespace(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("-n", NAMESPACE));
        command.addAll(List.of(args));
        ip(command.toArray(new String[0]));
    }

    /** Drops, or with on false stops dropping, the connections that reach the port in the namespace. */
    public static void blockInbound(final int port, final boolean on) throws Exception {
        final Process process = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, "iptables", on ? "-A" : "-D", "INPUT", "-p", "tcp",
                "--dport", String.valueOf(port), "--syn", "-j", "DROP").redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("iptables: " + output);
    }

    /** Starts the GTS stand-in of stubs/ in the namespace, storing what it receives in the file. */
    public static Process startGtsStub(final File dataFile) throws Exception {
        ensureNamespace();
        final Process process = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/gts/GtsStub.java", String.valueOf(GTS_PORT), dataFile.getPath()).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return process;
    }

    /** A core run by TestApp in the namespace. */
    public static final class Core implements AutoCloseable {
        private final Process process;
        private final PrintWriter in;
        private final LinkedBlockingDeque<String> lines = new LinkedBlockingDeque<>();
        private final StringBuffer log = new StringBuffer();
        public final String endpointID;
        public final String federationID;

        public Core(final File home, final int basePort, final String endpointType) throws Exception {
            this(home, basePort, endpointType, "127.0.0.1");
        }

        public Core(final File home, final int basePort, final String endpointType, final String coreURL) throws Exception {
            this(home, basePort, endpointType, coreURL, "");
        }

        /** A core whose core address is the MCP's, "address:base port", for a user with the email address. */
        public Core(final File home, final int basePort, final String endpointType, final String coreURL, final String email) throws Exception {
            ensureNamespace();
            process = new ProcessBuilder("ip", "netns", "exec", NAMESPACE,
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "-DgtsURL=http://127.0.0.1:" + GTS_PORT + "/api/v0", "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    TestApp.class.getName(), home.getPath(), String.valueOf(basePort), endpointType, coreURL, email).start();
            in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            read(process.getInputStream(), true);
            read(process.getErrorStream(), false);
            final Matcher ids = await("ids (\\S+) (\\S+)");
            endpointID = ids.group(1);
            federationID = ids.group(2);
        }

        /** Reads the core's standard output (its answers) or its log in the background. */
        private void read(final InputStream stream, final boolean answers) {
            final Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        log.append(line).append('\n');
                        if (answers && line.startsWith("> ")) lines.add(line.substring(2));
                    }
                } catch (IOException ignored) {
                    // the core ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public void send(final String command) {
            in.println(command);
        }

        /** Waits for the next output line that matches, skipping others; fails after 20 s. */
        public Matcher await(final String regex) throws InterruptedException {
            final Pattern pattern = Pattern.compile(regex);
            final long deadline = System.currentTimeMillis() + 20_000;
            for (long left = 20_000; left > 0; left = deadline - System.currentTimeMillis()) {
                final String line = lines.poll(left, TimeUnit.MILLISECONDS);
                if (line == null) break;
                final Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) return matcher;
            }
            throw new AssertionError("No line matching " + regex + " in:\n" + log);
        }

        /** Waits until the core's output contains the text; fails after 20 s. */
        public void awaitLog(final String text) throws InterruptedException {
            for (int i = 0; i < 200 && !log.toString().contains(text); i++) Thread.sleep(100);
            if (!log.toString().contains(text)) throw new AssertionError("No " + text + " in:\n" + log);
        }

        /** The whole output so far, the core's log included. */
        public String log() {
            return log.toString();
        }

        /**
         * Repeats the command until its answer matches, for state that arrives from another core.
         * The answer is the line that starts with the regex's first word; other lines stay queued.
         */
        public Matcher poll(final String command, final String regex) throws InterruptedException {
            final Pattern pattern = Pattern.compile(regex);
            final String answer = regex.substring(0, regex.indexOf(' ') + 1);
            final List<String> others = new ArrayList<>();
            try {
                for (int i = 0; i < 40; i++) {
                    send(command);
                    for (String line = lines.poll(5, TimeUnit.SECONDS); line != null; line = lines.poll(5, TimeUnit.SECONDS)) {
                        if (!line.startsWith(answer)) {
                            others.add(line);
                            continue;
                        }
                        final Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) return matcher;
                        break;
                    }
                    Thread.sleep(250);
                }
            } finally {
                for (int i = others.size() - 1; i >= 0; i--) lines.addFirst(others.get(i));
            }
            throw new AssertionError("No answer to " + command + " matching " + regex + " in:\n" + log);
        }

        public String signet() throws InterruptedException {
            send("signet");
            return await("signet (\\S+)").group(1);
        }

        @Override
        public void close() throws Exception {
            send("quit");
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
