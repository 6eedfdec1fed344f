/*
 * Pairs an email address with its hash from SecurityManager and stores both in a JSON object under
 * short keys.
 */
package io.miviVia.endpoint;

import io.miviVia.security.SecurityManager;
import org.json.JSONObject;

/**
 * The email address of an endpoint's user with its one-way hash, which is what the core network
 * sees.
 */
public final class SignedEmailAddress {

    private static final String EMAIL_ADDRESS = "a";
    private static final String HASHED_EMAIL_ADDRESS = "b";

    public final String emailAddress;
    public final String hashedEmailAddress;

    public SignedEmailAddress(final String emailAddress) {
        // Computes the hash through the SecurityManager singleton for every address built this
        // way.
        this(emailAddress, SecurityManager.getInstance().hashEmailAddress(emailAddress));
    }

    private SignedEmailAddress(final String emailAddress, final String hashedEmailAddress) {
        this.emailAddress = emailAddress;
        this.hashedEmailAddress = hashedEmailAddress;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(EMAIL_ADDRESS, emailAddress).put(HASHED_EMAIL_ADDRESS, hashedEmailAddress);
    }

    public static SignedEmailAddress fromJSON(final JSONObject json) {
        // Uses the private constructor so the stored hash is taken as saved, not computed again; a
        // missing key makes getString throw JSONException.
        return new SignedEmailAddress(json.getString(EMAIL_ADDRESS), json.getString(HASHED_EMAIL_ADDRESS));
    }
}
