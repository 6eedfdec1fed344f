/*
 * Tests transfers between two cores, a and b, each run as a separate process in the test namespace
 * through TestNetwork.Core. join connects them once for the whole class: b is set to autonomic
 * policies, a requests a connection, creates a conversation and invites b's federation until b
 * reports two subscribers. All tests share the static cores, conversation ID and temporary home.
 * The order annotation only forces the conversation deletion to run last, because the other tests
 * post into that conversation. Some tests restart b on the same home and port, replacing the
 * static field so that later tests and stop use the new process.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Files posted as chunks, transferred to a member, markers and real-time data. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransferTest {

    /**
     * Static so one directory serves the whole class; it holds each core's home and every posted
     * and received file.
     */
    @TempDir
    static Path home;

    static TestNetwork.Core a;
    static TestNetwork.Core b;
    /**
     * Set in join from a's "conversation {...}" answer and used by every test.
     */
    static String conversationID;

    @BeforeAll
    static void join() throws Exception {
        a = new TestNetwork.Core(home.resolve("a").toFile(), 43071, "human");
        b = new TestNetwork.Core(home.resolve("b").toFile(), 43072, "human");
        // Both policies are set before a's request and invite arrive, so b accepts them without
        // any further command.
        b.send("policy autonomic");
        b.send("convpolicy autonomic");
        a.send("request " + b.signet());
        a.await("connected " + b.endpointID + " true");
        a.send("create files");
        conversationID = a.await("conversation (\\{\\S+\\})").group(1);
        a.send("invite " + conversationID + " " + b.federationID);
        // The invite reaches b asynchronously, so poll repeats the query until the subscriber
        // count is 2.
        b.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 2 .*");
    }

    @AfterAll
    static void stop() throws Exception {
        a.close();
        b.close();
    }

    /** Posts a file of the size on a; returns its content and the message ID, once b has the message. */
    static Object[] postFile(final String name, final int size) throws Exception {
        final byte[] content = new byte[size];
        // Seeding with the size makes the content fixed per size, so 1_300_000 always yields the
        // same bytes.
        new Random(size).nextBytes(content);
        final Path file = home.resolve(name);
        Files.write(file, content);
        a.send("postfile " + conversationID + " " + file);
        final String messageID = a.await("posted (\\{\\S+\\})").group(1);
        // The lookahead rejects a "none" answer, so this returns only once b actually holds the
        // message.
        b.poll("read " + messageID, "read \\Q" + messageID + "\\E (?!none).*");
        // Callers cast element 0 to byte[] and use element 1 as the message ID.
        return new Object[]{content, messageID};
    }

    @Test
    void aFileOfSeveralChunksArrivesEqualAndTheSenderSeesIt() throws Exception {
        final Object[] posted = postFile("report.bin", 1_300_000);
        final Path target = home.resolve("received.bin");
        b.send("fetch " + conversationID + " " + posted[1] + " file " + target);
        final String rootChunkID = b.await("fetching (\\S+)").group(1);
        b.await("transferComplete " + rootChunkID + " file " + target);
        assertArrayEquals((byte[]) posted[0], Files.readAllBytes(target));
        // The sender side reports completion of the same root chunk.
        a.await("transferComplete " + rootChunkID + " .*");
    }

    @Test
    void aFileThatCannotBeWrittenAbortsTheTransfer() throws Exception {
        final Object[] posted = postFile("blocked.bin", 1_200_000);
        final Path blocker = home.resolve("blocker");
        // blocker is a regular file, so a target path beneath it cannot be created and the write
        // fails.
        Files.write(blocker, new byte[]{1});
        final Path target = blocker.resolve("received.bin");
        b.send("fetch " + conversationID + " " + posted[1] + " file " + target);
        final String rootChunkID = b.await("fetching (\\S+)").group(1);
        b.await("transferAbort " + rootChunkID);
        b.send("transferred " + rootChunkID);
        // After an abort, transferred answers null for the root chunk.
        b.await("transferred " + rootChunkID + " null");
    }

    @Test
    void aFileArrivesAsBytesAndByRandomAccess() throws Exception {
        final Object[] posted = postFile("data.bin", 700_000);
        final byte[] content = (byte[]) posted[0];
        b.send("fetch " + conversationID + " " + posted[1] + " byteArray");
        final String rootChunkID = b.await("fetching (\\S+)").group(1);
        // The byteArray result arrives Base64-encoded on the answer line.
        final String bytes = b.await("transferComplete " + rootChunkID + " byteArray (\\S+)").group(1);
        assertArrayEquals(content, Base64.getDecoder().decode(bytes));

        b.send("fetch " + conversationID + " " + posted[1] + " randomAccess");
        // A second fetch of the same message gives the same root chunk ID, which readat then uses.
        b.await("fetching " + rootChunkID);
        // Reads 100 bytes at offset 650000 inside the 700000-byte file and compares them with
        // content[650000, 650100).
        b.send("readat " + rootChunkID + " 650000 100");
        final byte[] read = Base64.getDecoder().decode(b.await("readat 650000 (\\S+)").group(1));
        assertArrayEquals(Arrays.copyOfRange(content, 650_000, 650_100), read);
    }

    @Test
    void aSuspendedTransferCompletesWhenResumed() throws Exception {
        final Object[] posted = postFile("large.bin", 4_000_000);
        final Path target = home.resolve("large-received.bin");
        b.send("fetch " + conversationID + " " + posted[1] + " file " + target);
        final String rootChunkID = b.await("fetching (\\S+)").group(1);
        b.send("suspend " + rootChunkID + " file");
        // Gives the suspension time to take hold, and the null answer below shows that nothing has
        // completed.
        Thread.sleep(1500);
        b.send("transferred " + rootChunkID);
        b.await("transferred " + rootChunkID + " null");
        // a random-access reader of the same file, and a restart, leave the suspended transfer
        b.send("fetch " + conversationID + " " + posted[1] + " randomAccess");
        b.await("fetching " + rootChunkID);
        b.close();
        // The new core reuses b's home and port, so the suspended transfer survives the restart
        // and resume can complete it.
        b = new TestNetwork.Core(home.resolve("b").toFile(), 43072, "human");
        b.send("resume " + rootChunkID + " file");
        b.await("transferComplete " + rootChunkID + " file " + target);
        assertArrayEquals((byte[]) posted[0], Files.readAllBytes(target));
    }

    @Test
    void realTimeDataReachesTheParticipant() throws Exception {
        a.send("post " + conversationID + " session");
        final String messageID = a.await("posted (\\{\\S+\\})").group(1);
        b.poll("read " + messageID, "read \\Q" + messageID + "\\E session");
        // The real-time data is aimed at b's endpoint and becomes what b reads for the message.
        a.send("rts " + messageID + " " + b.endpointID + " live");
        b.poll("read " + messageID, "read \\Q" + messageID + "\\E live");
    }

    @Test
    void aTransferGoesOnAfterTheReceiverRestarts() throws Exception {
        final Object[] posted = postFile("restart.bin", 9_000_000);
        final Path target = home.resolve("restart-received.bin");
        b.send("fetch " + conversationID + " " + posted[1] + " file " + target);
        final String rootChunkID = b.await("fetching (\\S+)").group(1);
        // A nonzero progress count on a proves the transfer was under way before the restart, and
        // the new b finishes it without a new fetch.
        a.await("transferUpdate " + rootChunkID + " [1-9]\\d* .*");
        b.close();
        b = new TestNetwork.Core(home.resolve("b").toFile(), 43072, "human");
        b.await("transferComplete " + rootChunkID + " file " + target);
        assertArrayEquals((byte[]) posted[0], Files.readAllBytes(target));
        b.send("transferred " + rootChunkID);
        // Once complete, transferred answers with the target path instead of null.
        b.await("transferred " + rootChunkID + " " + target);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void deletingTheConversationAbortsItsTransfers() throws Exception {
        final Object[] posted = postFile("aborted.bin", 9_000_000);
        final Path target = home.resolve("aborted-received.bin");
        b.send("fetch " + conversationID + " " + posted[1] + " file " + target);
        final String rootChunkID = b.await("fetching (\\S+)").group(1);
        a.await("transferUpdate " + rootChunkID + " [1-9]\\d* .*");
        b.send("deleteconversation " + conversationID);
        b.await("transferAbort " + rootChunkID);
        // An aborted transfer leaves no file at the target.
        assertFalse(Files.exists(target));
    }

    @Test
    void mediaMarkersReachMyFederation() throws Exception {
        // try-with-resources quits the third core even if the test fails.
        try (TestNetwork.Core member = new TestNetwork.Core(home.resolve("member").toFile(), 43073, "human")) {
            a.send("policy autonomic");
            member.send("request " + a.signet());
            member.await("connected " + a.endpointID + " true");
            member.send("discover");
            member.send("join " + a.endpointID);
            member.await("joined true");
            // Waits until a lists the member under its own federation ID, so the join has taken
            // effect before the marker is sent.
            a.poll("endpoint " + member.endpointID, "endpoint " + member.endpointID + " " + a.federationID + " .*");
            // The marker uses a fixed root chunk ID and needs no posted file.
            final String rootChunkID = "6f1c2e44-4b7a-4c39-9d0e-1b2c3d4e5f60";
            a.send("marker " + rootChunkID + " 4242");
            member.poll("getmarker " + rootChunkID, "marker " + rootChunkID + " 4242");
        }
    }
}
