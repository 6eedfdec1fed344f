/*
 * Three tests each start two human cores and check how b's decision policy handles a's
 * relationship request. Under autonomic b accepts at once, and revoking b's federation ends the
 * connection on both sides and deletes a's record at b. Under vortex b declines and keeps no
 * record, until the user policy lets an explicit accept through. Under acceptTrustedRelationships
 * b refuses a requester without a star tag and accepts it once a wears a tag that b issued for a's
 * federation.
 */
package io.miviVia;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two cores in the namespace reach a relationship by the second's decision policy. */
class RelationshipTest {

    @TempDir
    Path home;

    @Test
    void autonomicAcceptsAndRevokeEndsIt() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43011, "human");
             TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43012, "human")) {
            b.send("policy autonomic");
            a.send("request " + b.signet());
            a.await("connected " + b.endpointID + " true");
            b.await("connected " + a.endpointID + " true");
            a.send("endpoint " + b.endpointID);
            // a's record of b must show b's federation ID and exactly one address, the test
            // network address.
            a.await("endpoint " + b.endpointID + " " + b.federationID + " \\[/" + TestNetwork.ADDRESS + "\\]");
            b.awaitLog("vortexAcceptConnection");

            a.send("revoke " + b.federationID);
            // Both logs must show the connection going down.
            a.awaitLog("> connected " + b.endpointID + " false");
            b.awaitLog("> connected " + a.endpointID + " false");
            b.await("deleted " + a.endpointID + " federation");
            b.send("endpoint " + a.endpointID);
            // The reply none means b keeps no record of a once the federation is deleted.
            b.await("endpoint " + a.endpointID + " none");
        }
    }

    @Test
    void vortexDeclinesAndUserDecides() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43013, "human");
             TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43014, "human")) {
            b.send("policy vortex");
            a.send("request " + b.signet());
            b.await("requested " + a.endpointID);
            b.send("endpoint " + a.endpointID);
            b.await("endpoint " + a.endpointID + " none");
            // The refusal leaves no record, and the log gives the reason.
            b.awaitLog("vortexCanNotAcceptConnection");

            b.send("policy user");
            a.send("request " + b.signet());
            b.await("requested " + a.endpointID);
            b.send("accept");
            a.await("connected " + b.endpointID + " true");
            b.await("connected " + a.endpointID + " true");
        }
    }

    @Test
    void acceptTrustedRelationshipsChecksTheStarTag() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43015, "human");
             TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43016, "human")) {
            b.send("policy acceptTrustedRelationships");
            // b trusts its own federation before any request, which sets up the tag that b later
            // issues.
            b.send("trust " + b.federationID);
            a.send("request " + b.signet());
            b.await("requested " + a.endpointID);
            // Without a tag b keeps no record of a, and the log names the missing tag.
            b.poll("endpoint " + a.endpointID, "endpoint " + a.endpointID + " none");
            b.awaitLog("noStarTagDetected");

            b.send("issue " + a.federationID);
            // The tag captured from b's reply is given to a, and the request sent after it
            // connects.
            a.send("wear " + b.await("tag (\\S+)").group(1));
            a.send("request " + b.signet());
            a.await("connected " + b.endpointID + " true");
            b.awaitLog("validStarTag");
        }
    }
}
