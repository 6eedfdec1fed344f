package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J01, J03: a core started with Host, restarted, and refused a wrong password. */
class StartupTest {

    private static final Pattern RUNNING = Pattern.compile("Running mcp endpoint (\\S+) of federation (\\S+) on base port 42520");

    @TempDir
    Path home;

    /** Starts Host until it logs that it runs, then stops it; returns the endpoint and federation IDs. */
    private String runHost(final String password) throws Exception {
        final Process process = TestCore.startChild(password, Host.class, "mcp", home.toString(), "42520", "127.0.0.1");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                final Matcher matcher = RUNNING.matcher(line);
                if (matcher.find()) {
                    // stopped by SIGTERM, the core still logs the end of its shutdown
                    new ProcessBuilder("kill", "-TERM", String.valueOf(process.pid())).start().waitFor();
                    assertTrue(reader.lines().anyMatch(rest -> rest.contains("SecureFileSystem shutdown")));
                    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
                    return matcher.group(1) + " " + matcher.group(2);
                }
            }
        }
        throw new AssertionError("Host did not start");
    }

    private List<String> listHome() throws Exception {
        try (var files = Files.walk(home)) {
            return files.map(path -> path + ":" + path.toFile().length() + ":" + path.toFile().lastModified()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void hostRestartsWithTheSameIdsAndRefusesAWrongPassword() throws Exception {
        final String ids = runHost("secret");
        assertTrue(new File(home.toFile(), "keyVault").isFile());
        assertTrue(new File(home.toFile(), "77/1be21992-8bbb-478f-b1bc-42cf172691cb").isFile());
        assertEquals(ids, runHost("secret"));

        final List<String> before = listHome();
        final String output = TestCore.runChild("wrong", Host.class, "mcp", home.toString(), "42520", "127.0.0.1");
        assertTrue(output.startsWith("exit=1"), output);
        assertTrue(output.contains("Wrong password"), output);
        assertEquals(before, listHome());
    }
}
