/*
 * Two human cores on their own ports and temporary homes form a federation, then share changes to
 * its trusted list. In the first test b's join fails before any relationship exists, then succeeds
 * after a request, a discover and a second join, after which a lists b under a's federation ID.
 * Trust set on one side appears on the other, and refederate gives b a federation ID unlike a's.
 * In the second test a third core joins after b has stopped, and a deletes b's old endpoint
 * without deleting itself.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Endpoints join a federation, share its trusted federations, and old duplicates go. */
class FederationTest {

    /**
     * A fixed federation ID string that is only passed through trust and untrust, so both cores
     * can be checked for it in their trusted lists.
     */
    private static final String TRUSTED = "6b1f0c1e-1f7e-4a52-9d8f-2c2b1d3e4f50";

    @TempDir
    Path home;

    @Test
    void aDiscoverableEndpointJoinsAndSharesTrustedFederations() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43031, "human");
             TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43032, "human")) {
            a.send("policy autonomic");
            b.send("join " + a.endpointID);
            // Before any relationship with a the join must fail, and the pattern accepts either an
            // error reply or a false result.
            b.await("error .*|joined false");
            b.send("request " + a.signet());
            b.await("connected " + a.endpointID + " true");
            b.send("discover");
            // The same join, sent after the connection and the discover, must now succeed.
            b.send("join " + a.endpointID);
            b.await("joined true");
            // a's record of b must carry a's own federation ID, which shows that b joined a's
            // federation rather than keeping its own.
            a.poll("endpoint " + b.endpointID, "endpoint " + b.endpointID + " " + a.federationID + " .*");

            // Trust is set on a and seen on b, then removed on b and seen as an empty list on a,
            // so the change travels both ways.
            a.send("trust " + TRUSTED);
            b.poll("trusted", "trusted \\[" + TRUSTED + "\\]");
            b.send("untrust " + TRUSTED);
            a.poll("trusted", "trusted \\[\\]");

            b.send("refederate");
            // The negative lookahead requires b's federation ID after refederate to differ from
            // a's, and the next check requires a to see the same change.
            b.poll("ids", "ids " + b.endpointID + " (?!" + a.federationID + ").*");
            a.poll("endpoint " + b.endpointID, "endpoint " + b.endpointID + " (?!" + a.federationID + ").*");
        }
    }

    @Test
    void aNewEndpointAtTheSameAddressPurgesTheOldOne() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43033, "human")) {
            a.send("policy autonomic");
            final String signet = a.signet();
            final String old;
            try (TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43034, "human")) {
                old = b.endpointID;
                b.send("request " + signet);
                b.await("connected " + a.endpointID + " true");
                b.send("discover");
                b.send("join " + a.endpointID);
                b.await("joined true");
                a.poll("endpoint " + old, "endpoint " + old + " " + a.federationID + " .*");
            }
            // c is a new endpoint that requests and joins after b has stopped, while a still holds
            // b's record under the saved ID.
            try (TestNetwork.Core c = new TestNetwork.Core(home.resolve("c").toFile(), 43035, "human")) {
                c.send("request " + signet);
                c.await("connected " + a.endpointID + " true");
                c.send("discover");
                c.send("join " + a.endpointID);
                c.await("joined true");
                // a must delete the endpoint that b left behind.
                a.await("deleted " + old + " endpoint");
                // No vortexDeletedEndpoint log line may carry a's own endpoint ID under key c, so
                // the purge removed b's record and not a's own.
                assertFalse(a.log().lines().anyMatch(line -> line.contains("vortexDeletedEndpoint") && line.contains("\"c\":\"" + a.endpointID)));
            }
        }
    }
}
