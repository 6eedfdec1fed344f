/*
 * Gathers static helpers that name the host operating system, deflate and inflate strings, write a
 * payload vault to a file, and delete a directory tree. Each helper stands alone, but the
 * compression pair belongs together, since decompressString inflates the deflate stream that
 * compressString produces.
 */
package io.miviVia.utils;

import io.miviVia.networking.PayloadVault;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class Utils {

    public enum OperatingSystem {
        windows,
        mac,
        linux,
        other
    }

    private Utils() {
    }

    public static OperatingSystem getOperatingSystem() {
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale. A
        // missing property gives an empty name, which falls through to other, and Mac OS X gives
        // mac.
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return OperatingSystem.windows;
        if (name.startsWith("mac")) return OperatingSystem.mac;
        if (name.contains("linux")) return OperatingSystem.linux;
        return OperatingSystem.other;
    }

    /**
     * Deflates the string. The plain UTF-8 bytes are returned when the result would not be shorter
     * than length (chars), so that a result shorter than length tells that it is compressed.
     */
    public static byte[] compressString(final String string, final int length) {
        final byte[] plain = string.getBytes(StandardCharsets.UTF_8);
        final Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Each deflate call fills at most one buffer, so the loop repeats until the end of the
        // stream has been written.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        final byte[] compressed = out.toByteArray();
        // The check counts bytes: with length 100, a 60-byte stream is returned, while a 100-byte
        // one gives the plain bytes instead.
        return compressed.length < length ? compressed : plain;
    }

    /**
     * Inflates what compressString deflated.
     */
    public static String decompressString(final byte[] compressed) throws DataFormatException {
        final Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            final int count = inflater.inflate(buffer);
            // No output while the inflater wants more input or a dictionary means the stream ended
            // early. Without this throw the loop would spin forever.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Truncated compressed data");
            }
            out.write(buffer, 0, count);
        }
        inflater.end();
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Writes the vault as one JSON line, creating the parent directories.
     *
     * @return true on success
     */
    public static boolean savePayloadVault(final Path path, final PayloadVault vault, final Logger log) {
        try {
            Files.createDirectories(path.getParent());
            // toString(0) writes the JSON on one line, followed by the platform line separator.
            Files.writeString(path, vault.toJSON().toString(0) + System.lineSeparator(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            log.log(Level.WARNING, "Failed to save " + path, ex);
            return false;
        }
    }

    /**
     * Deletes the directory and everything below it.
     */
    public static void deleteDirectory(final File directory) {
        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children go first because File.delete fails on a directory that is not empty,
                // and listFiles returns null for a plain file, which ends the recursion.
                deleteDirectory(file);
            }
        }
        directory.delete();
    }
}
