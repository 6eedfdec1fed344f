/*
 * Checks how content descriptors are built from files and from byte arrays, how a file type is
 * found from a file's content, its extension or a MIME string, and how the descriptor's setters
 * chain. One core runs for the whole class. It is started before any test with a clock fixed at
 * 1_000_000 and shut down after the last, so every creation time the tests see is that value.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.FileType;
import io.miviVia.content.MIMEType;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.policy.DistributionPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Describing content for a core started as an app starts it. */
class ContentTest {

    /**
     * Image bytes that the first test writes under a .bin name, so the png type it expects is not
     * taken from that file's extension; the descriptor's stream must give back exactly these
     * bytes.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @TempDir
    static Path home;

    @BeforeAll
    static void start() {
        // The anonymous subclass pins the core clock, which is where whenCreated comes from, as
        // the first test asserts.
        MiviVia.startup(new TestCore(home.resolve("core").toFile(), EndpointType.human) {
            @Override
            public long getSystemCurrentTimeMillis() {
                return 1_000_000L;
            }
        }, "secret".toCharArray());
    }

    @AfterAll
    static void stop() {
        MiviVia.shutdown();
    }

    @Test
    void aFileIsDescribedWithItsTypeTimesAndPermissions() throws Exception {
        final File png = home.resolve("picture.bin").toFile();
        Files.write(png.toPath(), PNG);
        // The file time is set apart from the core clock so the test can tell lastModifiedTime
        // from whenCreated.
        png.setLastModified(5_000_000L);

        final ContentDescriptor descriptor = FileUtils.createContentDescriptor(png.getPath(), "/shared/picture.png", "a picture");
        assertEquals(FileType.png, descriptor.fileType);
        assertEquals("/shared/picture.png", descriptor.toFileName);
        assertEquals("a picture", descriptor.contentDescription);
        assertEquals(5_000_000L, descriptor.lastModifiedTime);
        assertTrue(descriptor.writePermission);
        assertTrue(descriptor.isInputStream());
        assertArrayEquals(PNG, descriptor.inputStream.readAllBytes());
        assertEquals(1_000_000L, descriptor.whenCreated);
        assertEquals(DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY, descriptor.distributionPolicy);
        // A descriptor over other bytes must get another root chunk ID.
        assertNotEquals(descriptor.rootChunkID, new ContentDescriptor("b", FileType.txt, new byte[0]).rootChunkID);

        // A path with no file behind it yields null, not an exception.
        assertNull(FileUtils.createContentDescriptor(home.resolve("missing").toString(), "x", ""));
    }

    @Test
    void mimeTypesMapToFileTypes() throws Exception {
        final Path script = home.resolve("script.py");
        Files.writeString(script, "import os\nprint(os.name)\n");
        assertEquals(FileType.python, FileUtils.getFileContentType(script.toFile()));
        assertEquals("py", FileUtils.getFileExtension(script.toFile()));
        // A MIME string carrying a parameter maps to unknown, just as null does.
        assertEquals(FileType.unknown, MIMEType.toFileType("text/plain; charset=UTF-8"));
        assertEquals(FileType.unknown, MIMEType.toFileType(null));
    }

    @Test
    void settersChainAndTheThumbnailNeedsBothParts() {
        final ContentDescriptor descriptor = new ContentDescriptor("a.txt", FileType.txt, "x".getBytes())
                .setFileContentRating(ContentRating.U).setExecutePermission(true).setToFileName("b.txt");
        assertEquals("b.txt", descriptor.toFileName);
        assertTrue(descriptor.executePermission);
        // Null data with a MIME type is refused with MiviViaException, so a thumbnail needs both
        // parts.
        assertThrows(MiviViaException.class, () -> descriptor.setThumbnail("image/png", null));
        // ntovh undoes hton, so a path comes through the round trip unchanged.
        assertEquals("/a/b", FileUtils.ntovh(FileUtils.hton("/a/b")));
    }
}
