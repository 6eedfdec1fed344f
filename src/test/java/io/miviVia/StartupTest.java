/*
 * Starts Host as a child JVM on a temporary home, base port 42520 and loopback, reads its output
 * until it reports its IDs, then stops it with SIGTERM. A second run must report the same IDs. A
 * run with a wrong password must exit with 1 and leave every file's path, length and modification
 * time unchanged. Last, the key vault is decrypted, given a federation key entry that does not
 * decode, and encrypted again; the next start must then exit with 1 and leave the home untouched.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A core started with Host, restarted, and refused a wrong password. */
class StartupTest {

    /**
     * Captures the endpoint ID and the federation ID from the line Host prints once it runs.
     */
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
                    // Reads the rest of the output until the secure file system's shutdown line
                    // appears, which anyMatch stops at.
                    assertTrue(reader.lines().anyMatch(rest -> rest.contains("SecureFileSystem shutdown")));
                    // Allows up to 30 s for the process to end.
                    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
                    // Returns the endpoint and federation IDs as one space-separated string, so
                    // two runs compare as one value.
                    return matcher.group(1) + " " + matcher.group(2);
                }
            }
        }
        throw new AssertionError("Host did not start");
    }

    private List<String> listHome() throws Exception {
        try (var files = Files.walk(home)) {
            // Each entry's path, length and modification time, sorted, form a snapshot that shows
            // any write, deletion or new file.
            return files.map(path -> path + ":" + path.toFile().length() + ":" + path.toFile().lastModified()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void hostRestartsWithTheSameIdsAndRefusesAWrongPassword() throws Exception {
        final String ids = runHost("secret");
        assertTrue(new File(home.toFile(), "keyVault").isFile());
        assertTrue(new File(home.toFile(), "77/1be21992-8bbb-478f-b1bc-42cf172691cb").isFile());
        // A second run with the same password must report identical IDs.
        assertEquals(ids, runHost("secret"));

        final List<String> before = listHome();
        final String output = TestCore.runChild("wrong", Host.class, "mcp", home.toString(), "42520", "127.0.0.1");
        assertTrue(output.startsWith("exit=1"), output);
        assertTrue(output.contains("Wrong password"), output);
        // The refused start must not have touched any file.
        assertEquals(before, listHome());

        // a federation key that no longer decodes refuses the start rather than being dropped
        final File vault = new File(home.toFile(), "keyVault");
        // Derives an AES key from the password with PBKDF2-HMAC-SHA256 and the parameters shown.
        // The decryption that follows only succeeds if the vault was sealed with that key.
        final SecretKeySpec key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("secret".toCharArray(), new byte[1], 20_000, 256)).getEncoded(), "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        final JSONObject json = new JSONObject(new String(cipher.doFinal(Files.readAllBytes(vault.toPath())), StandardCharsets.UTF_8));
        // Replaces field c with one entry under this federation ID whose a and b values cannot be
        // decoded as the key.
        json.put("c", new JSONObject().put(ids.split(" ")[1], new JSONObject().put("a", "AAAA").put("b", "AAAA")));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        Files.write(vault.toPath(), cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8)));
        final List<String> damaged = listHome();
        final Process process = TestCore.startChild("secret", Host.class, "mcp", home.toString(), "42520", "127.0.0.1");
        final boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        // destroyForcibly ends the child even if it is still running after 30 s, and the check
        // that follows then requires that it had ended by itself with 1.
        process.destroyForcibly();
        assertTrue(ended && process.exitValue() == 1);
        // The refused start must leave every file in the home exactly as the damaged snapshot
        // recorded it.
        assertEquals(damaged, listHome());
    }
}
