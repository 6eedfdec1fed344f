/*
 * Tests that a conversation's owner introduces subscribers who have not met. a connects to b and
 * to c, each set to accept relationships and conversations autonomically, creates a conversation,
 * and invites b. Once b sees two subscribers, a invites c. b and c never send each other a
 * request, so the connection that each must report comes from the introduction.
 */
package io.miviVia;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Subscribers of one conversation who do not know each other are introduced by its owner. */
class IntroductionTest {

    @TempDir
    Path home;

    @Test
    void unknownSubscribersAreIntroduced() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43061, "human");
             TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43062, "human");
             TestNetwork.Core c = new TestNetwork.Core(home.resolve("c").toFile(), 43063, "human")) {
            for (TestNetwork.Core member : new TestNetwork.Core[]{b, c}) {
                member.send("policy autonomic");
                member.send("convpolicy autonomic");
                a.send("request " + member.signet());
                a.await("connected " + member.endpointID + " true");
            }
            a.send("create club");
            // The regex captures the braced conversation ID from a's reply, so it can be reused in
            // the invites and checks.
            final String conversationID = a.await("conversation (\\{\\S+\\})").group(1);
            a.send("invite " + conversationID + " " + b.federationID);
            // \Q and \E quote the braces, and waiting for two subscribers at b puts c's invite
            // after b has joined.
            b.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 2 .*");
            a.send("invite " + conversationID + " " + c.federationID);
            b.await("connected " + c.endpointID + " true");
            c.await("connected " + b.endpointID + " true");
        }
    }
}
