/*
 * Seals packets from the in-process core to itself and round-trips them through JSON as a receiver
 * would read them. A 2000-character payload must arrive compressed and open, but not once a bit of
 * its signature flips or when it was sealed for a signet with a foreign key. The second test
 * checks that a signet payload can't be sent unsigned and that a relationship request travels as a
 * salutation carrying the sender's endpoint. It also checks that a signed packet with its
 * signature removed yields no payload.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadContainer;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Packets sealed for a signet, as the recipient opens them. */
class PacketTest extends InProcessCoreTest {

    /**
     * A fresh federation ID used only as the content of a signed payload.
     */
    private static final FederationID TRUSTED = new FederationID();


    /**
     * Serializes with toString and parses back, so each check sees the packet as it comes off the
     * wire.
     */
    private static Packet overTheWire(final Packet packet) {
        return Packet.fromJSON(new JSONObject(packet.toString()));
    }

    @Test
    void aSealedPacketOpensForItsRecipientOnly() throws Exception {
        final EndpointID me = EndpointFactory.getMyEndpointID();
        final Signet mySignet = EndpointFactory.getMyEndpoint().getSignet();
        final String text = "x".repeat(2000);
        final Payload payload = Payload.putJSONObject(new JSONObject().put("a", text));
        final Packet packet = overTheWire(new Packet(me, me, mySignet, payload.toString()));
        // 2000 repeated characters must come back reporting a compressed payload.
        assertTrue(packet.isPayloadCompressed());
        final PayloadContainer container = packet.getPayloadContainer();
        assertEquals(text, container.payload.getJSONObject().getString("a"));

        final JSONObject forged = new JSONObject(packet.toString());
        final byte[] signature = Base64.getDecoder().decode(forged.getString("c"));
        // One bit in the middle of field c is flipped, and getPayloadContainer must then return
        // null rather than throw.
        signature[signature.length / 2] ^= 1;
        assertNull(Packet.fromJSON(forged.put("c", Base64.getEncoder().encodeToString(signature))).getPayloadContainer());

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // The signet has the same endpoint ID but a new federation and a freshly made 256-bit EC
        // public key, so the packet is sealed to a key the core does not hold.
        final Signet foreign = new Signet(new FederationID(), me);
        foreign.setPublicKey(generator.generateKeyPair().getPublic().getEncoded());
        foreign.setAlias(1L);
        assertNull(overTheWire(new Packet(me, me, foreign, payload.toString())).getPayloadContainer());

        // a signet under a new key alias is still the same signet in a hashed set
        final Signet renewed = mySignet.createCopy();
        renewed.setAlias(mySignet.getAlias() + 1);
        assertTrue(new HashSet<>(List.of(mySignet)).contains(renewed));
    }

    @Test
    void onlySalutationsTravelUnsigned() {
        final EndpointID me = EndpointFactory.getMyEndpointID();
        final Signet mySignet = EndpointFactory.getMyEndpoint().getSignet();
        // The three-argument constructor must refuse a plain signet payload with MiviViaException.
        assertThrows(MiviViaException.class, () -> new Packet(me, mySignet, Payload.putSignet(mySignet)));

        final Packet salutation = overTheWire(new Packet(me, mySignet,
                Payload.requestRelationship(mySignet, EndpointFactory.getMyEndpoint(), null)));
        // A relationship request built the same way is accepted and marked as a salutation, and
        // its payload carries the sender's endpoint.
        assertTrue(salutation.isSalutation());
        assertEquals(me, salutation.getPayloadContainer().payload.getEndpoint().getEndpointID());

        final Packet signed = overTheWire(new Packet(me, me, mySignet, Payload.addTrustedFederation(TRUSTED, 1).toString()));
        final JSONObject stripped = new JSONObject(signed.toString());
        stripped.remove("c");
        // With field c removed, the packet built with a signature must not open.
        assertNull(Packet.fromJSON(stripped).getPayloadContainer());
    }
}
