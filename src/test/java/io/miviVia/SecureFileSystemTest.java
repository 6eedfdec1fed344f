/*
 * Runs against the in-process core on the shared temporary home. Secure files written by stream,
 * as JSON or as a string must read back. Virtual files are listed, sized and deleted by folder,
 * and no stored byte may contain the clear text or a virtual path. A virtual file that fails to
 * decrypt reads as null and is removed. The last test runs after the others: a child JVM restarts
 * on the home, must report the same IDs and the last saved text, then wipes the home, and a fresh
 * start gets new IDs.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.networking.Payload;
import io.miviVia.security.SecurityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The secure store of a core started as an app starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecureFileSystemTest extends InProcessCoreTest {

    /**
     * Walks every regular file under the home and reads it as ISO-8859-1, which maps each byte to
     * one char. The search is then over raw bytes and can't fail on byte sequences that are not
     * valid UTF-8.
     */
    private static boolean anyFileContains(final String text) throws Exception {
        try (var files = Files.walk(home)) {
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                if (new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1).contains(text)) return true;
            }
        }
        return false;
    }

    @Test
    void secureFilesAndVirtualFilesAreStoredEncrypted() throws Exception {
        final SecureFile secureFile = SecureFileSystem.createSecureFile("notes");
        try (var out = secureFile.getOutputStream()) {
            out.write("clear text of a secure file".getBytes(StandardCharsets.UTF_8));
        }
        secureFile.save();
        assertEquals("clear text of a secure file", SecureFileSystem.getSecureFile("notes").getString());

        final SecureFile json = SecureFileSystem.createSecureFile("json");
        json.putJSON(new JSONObject().put("a", "clear value in json"));
        // Reading the JSON back without a save call shows that close stored it.
        json.close();
        assertEquals("clear value in json", SecureFileSystem.getSecureFile("json").getJSONObject().getString("a"));

        final SecureFile unclosed = SecureFileSystem.createSecureFile("unclosed");
        // The stream is never closed, so close on the file must still store what was written
        // through it.
        unclosed.getOutputStream().write("written through a stream left open".getBytes(StandardCharsets.UTF_8));
        unclosed.close();
        assertEquals("written through a stream left open", SecureFileSystem.getSecureFile("unclosed").getString());

        final SecureFile vfile = SecureFileSystem.createSecureFile("payload");
        vfile.putString("clear payload in a virtual file");
        // The same payload is saved under three virtual paths in two folders, two in f1 and one in
        // f2.
        assertTrue(SecureFileSystem.savePayloadToVirtualFile(Payload.secureFile(vfile), "messages/f1/m1"));
        assertTrue(SecureFileSystem.savePayloadToVirtualFile(Payload.secureFile(vfile), "messages/f1/m2"));
        assertTrue(SecureFileSystem.savePayloadToVirtualFile(Payload.secureFile(vfile), "messages/f2/m3"));
        assertEquals("clear payload in a virtual file", SecureFileSystem.getPayloadFromVirtualFile("messages/f1/m1").getSecureFile().getString());
        assertEquals(List.of("messages/f1/m1", "messages/f1/m2"), SecureFileSystem.getVirtualFiles("messages/f1").stream().sorted().toList());
        assertEquals(3, SecureFileSystem.getVirtualFiles("messages").size());
        // All three files hold the same payload, so the folder's size must be three times the
        // length of one physical file.
        assertEquals(3 * SecureFileSystem.getPhysicalFile("messages/f1/m1", false).length(), SecureFileSystem.getVirtualDirectorySize("messages"));
        // Deleting folder f1 returns the number of files removed, 2, and leaves only m3 under
        // messages.
        assertEquals(2, SecureFileSystem.deleteVirtualDirectory("messages/f1"));
        assertEquals(List.of("messages/f2/m3"), SecureFileSystem.getVirtualFiles("messages"));
        assertNull(SecureFileSystem.getPayloadFromVirtualFile("messages/f1/m2"));

        // The pause lets pending writes reach disk before the home is scanned.
        Thread.sleep(200);
        assertFalse(anyFileContains("clear"));
        // Virtual paths must not appear in any file's contents either.
        assertFalse(anyFileContains("messages/f2"));
    }

    @Test
    void aFileThatDoesNotDecryptIsDropped() throws Exception {
        final SecureFile secureFile = SecureFileSystem.createSecureFile("x");
        secureFile.putString("x");
        assertTrue(SecureFileSystem.savePayloadToVirtualFile(Payload.secureFile(secureFile), "queue/broken"));
        final File file = SecureFileSystem.getPhysicalFile("queue/broken", false);
        final JSONObject vault = new JSONObject(Files.readString(file.toPath()));
        final byte[] encrypted = Base64.getDecoder().decode(vault.getString("b"));
        // The last bit of field b, the encrypted part, is flipped so that decryption fails.
        encrypted[encrypted.length - 1] ^= 1;
        Files.writeString(file.toPath(), vault.put("b", Base64.getEncoder().encodeToString(encrypted)).toString());

        assertNull(SecureFileSystem.getPayloadFromVirtualFile("queue/broken"));
        // A failed decryption deletes the physical file, so the queue folder then lists nothing.
        assertFalse(file.exists());
        assertTrue(SecureFileSystem.getVirtualFiles("queue").isEmpty());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void everythingIsBackAfterARestartAndZeroizeWipesIt() throws Exception {
        // Built in the format CoreProcess prints, so the child's output can be searched for it.
        final String ids = "endpoint=" + EndpointFactory.getMyEndpointID() + " federation=" + EndpointFactory.getMyFederationID()
                + " alias=" + SecurityManager.getInstance().getAlias();
        final SecureFile secureFile = SecureFileSystem.createSecureFile("kept");
        for (String text : List.of("first stream", "kept across a restart")) {
            // Each pass writes through a new stream and saves. After the restart only the second
            // text may be read back, so each save replaces the content rather than appending to
            // it.
            secureFile.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            secureFile.save();
        }
        // The in-process core is stopped before a child JVM starts on the same home.
        MiviVia.shutdown();

        // The child starts with the same password and prints its IDs and the content of the file
        // named kept.
        final String output = TestCore.runChild("secret", CoreProcess.class, home.toString(), "kept");
        assertTrue(output.contains(ids), output);
        assertTrue(output.contains("file=kept across a restart"), output);

        // a core that wipes its home while a directory write is pending, then stops
        TestCore.runChild("secret", CoreProcess.class, home.toString(), "kept", "zeroize");
        // After the wipe the home folder itself must be gone.
        assertFalse(home.toFile().exists());
        final String fresh = TestCore.runChild("secret", CoreProcess.class, home.toString(), "kept");
        // A start on the wiped home must exit with 0, print new IDs that differ from the old ones,
        // and show no exception.
        assertTrue(fresh.startsWith("exit=0") && fresh.contains("endpoint=") && !fresh.contains(ids) && !fresh.contains("Exception"), fresh);
    }
}
