/*
 * Starts one core, lets a second core join its federation under the autonomic policy, and then
 * closes the second core while the first creates a conversation, posts two messages, tags one and
 * deletes the other. The second core is then started again on its old home folder and port. It
 * must end up reporting the same message list, subscriber count, tag and database state as the
 * first core. Every step is a text command sent to a core, followed by waiting for a reply that
 * matches a pattern.
 */
package io.miviVia;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An endpoint of my federation that was offline is brought in step when it comes back. */
class SynchronizerTest {

    @TempDir
    Path home;

    @Test
    void anEndpointThatWasOfflineCatchesUp() throws Exception {
        // The try-with-resources closes core a at the end; the member is closed by hand because it
        // is stopped and started again midway.
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43081, "human")) {
            a.send("policy autonomic");
            final String signet = a.signet();
            TestNetwork.Core member = new TestNetwork.Core(home.resolve("member").toFile(), 43082, "human");
            member.send("request " + signet);
            member.await("connected " + a.endpointID + " true");
            member.send("discover");
            member.send("join " + a.endpointID);
            member.await("joined true");
            // Waits until a lists the member under a's own federation ID, so the join is in place
            // before the member goes offline.
            a.poll("endpoint " + member.endpointID, "endpoint " + member.endpointID + " " + a.federationID + " .*");
            member.close();

            a.send("create diary");
            final String conversationID = a.await("conversation (\\{\\S+\\})").group(1);
            a.send("post " + conversationID + " kept");
            final String kept = a.await("posted (\\{\\S+\\})").group(1);
            a.send("post " + conversationID + " dropped");
            final String dropped = a.await("posted (\\{\\S+\\})").group(1);
            a.send("tag " + kept + " hash news");
            a.send("delete " + conversationID + " " + dropped);
            // Two posts minus one delete leave one message, so the expected list holds only the
            // kept message, with one subscriber.
            a.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 1 \\[\\Q" + kept + "\\E\\]");

            // Same home folder and port as before, so the changes made on a while the member was
            // down have to reach it after it comes back.
            member = new TestNetwork.Core(home.resolve("member").toFile(), 43082, "human");
            try {
                member.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 1 \\[\\Q" + kept + "\\E\\]");
                member.poll("tags " + kept, "tags \\Q" + kept + "\\E \\[hash:news\\]");
                // The database state text printed by a is captured and quoted with \Q..\E, so the
                // member's reply must match it character for character.
                final String state = a.poll("dbstate", "dbstate true (.*)").group(1);
                member.poll("dbstate", "dbstate true \\Q" + state + "\\E");
            } finally {
                member.close();
            }
        }
    }
}
