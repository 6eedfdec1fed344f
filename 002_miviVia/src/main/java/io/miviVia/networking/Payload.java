package io.miviVia.networking;

import io.miviVia.fileSystem.SecureFile;
import org.json.JSONObject;

import java.util.Base64;

/**
 * A command and its arguments, kept as JSON with one-letter keys. It travels inside a Packet and
 * is stored inside a PayloadVault.
 */
public final class Payload {

    public enum Command {
        secureFile
    }

    // Short JSON keys; each command uses the argument keys it needs.
    private static final String COMMAND = "a", DATA = "b";

    private final JSONObject json;

    private Payload(final JSONObject json) {
        this.json = json;
    }

    private Payload(final Command command) {
        this(new JSONObject().put(COMMAND, command.name()));
    }

    public Command getCommand() {
        return Command.valueOf(json.getString(COMMAND));
    }

    /**
     * Carries a secure file, its data as base64.
     */
    public static Payload secureFile(final SecureFile secureFile) {
        final Payload result = new Payload(Command.secureFile);
        final byte[] data = secureFile.getData();
        if (data != null) {
            result.json.put(DATA, Base64.getEncoder().encodeToString(data));
        }
        return result;
    }

    public SecureFile getSecureFile() {
        return SecureFile.fromString(json.optString(DATA, null));
    }

    public static Payload fromJSON(final JSONObject json) {
        return new Payload(json);
    }

    @Override
    public String toString() {
        return json.toString(0);
    }
}
