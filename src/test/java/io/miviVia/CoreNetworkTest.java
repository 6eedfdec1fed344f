/*
 * Runs an MCP, a replicator and two human clients, a and b, as separate cores, plus a GTS stub
 * that writes the readings it receives to a file. The tests check discovery, relaying through
 * replicators, tokens, bans, the minimum API, core tags, sensors, votes and publishing. Every core
 * is given the MCP's address, and setup waits until the MCP counts the replicator before it starts
 * the clients. The cores are shared by all tests, so tests run their extra cores on their own
 * ports and close them, and a test that changes an MCP setting restores it in finally. Only the
 * test that closes and replaces the shared replicator carries Integer.MAX_VALUE, above JUnit's
 * default order, so it runs last.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointType;
import io.miviVia.message.MessageID;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** An MCP, a replicator and two clients in the namespace. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreNetworkTest {

    /**
     * The MCP's own address and port, given to every core as the place to find the MCP.
     */
    static final String CORE = TestNetwork.ADDRESS + ":43101";

    @TempDir
    static Path home;

    static Process gts;
    static TestNetwork.Core mcp;
    static TestNetwork.Core replicator;
    static TestNetwork.Core a;
    static TestNetwork.Core b;

    @BeforeAll
    static void start() throws Exception {
        // Readings that reach the stub are written to gts.txt, which the sensor test reads.
        gts = TestNetwork.startGtsStub(home.resolve("gts.txt").toFile());
        mcp = new TestNetwork.Core(home.resolve("mcp").toFile(), 43101, "mcp", CORE);
        replicator = new TestNetwork.Core(home.resolve("replicator").toFile(), 43111, "replicator", CORE);
        // The first stats field rises to 2 when another replicator starts and falls back to 1 when
        // it stops; the clients wait until it reads 1.
        mcp.poll("stats", "stats 1 .*");
        a = client("a", 43121, "alice@example.org");
        b = client("b", 43122, "bob@example.org");
    }

    /**
     * A client started with the MCP address and an e-mail address. The two waits ensure that it
     * connected and that the replicator it names is the shared one.
     */
    static TestNetwork.Core client(final String name, final int port, final String email) throws Exception {
        final TestNetwork.Core client = new TestNetwork.Core(home.resolve(name).toFile(), port, "human", CORE, email);
        client.awaitLog("Replicator Connected");
        client.poll("replicator", "replicator " + replicator.endpointID);
        return client;
    }

    /** Waits for the client to reach the replicator, over a discovery's random delay. */
    static void awaitReplicator(final TestNetwork.Core client, final String replicatorID) throws Exception {
        // Allows up to three polls: a failed poll is retried unless it is the third, whose
        // AssertionError is rethrown.
        for (int i = 0; ; i++) {
            try {
                client.poll("replicator", "replicator " + replicatorID);
                return;
            } catch (AssertionError ex) {
                if (i == 2) throw ex;
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Clients close before the replicator and the MCP. Null entries are skipped in case setup
        // failed partway, and the replicator field is read here so that a replacement started by
        // the last test is the one closed.
        for (TestNetwork.Core core : new TestNetwork.Core[]{b, a, replicator, mcp}) {
            if (core != null) core.close();
        }
        if (gts != null) gts.destroy();
    }

    @Test
    void clientsDiscoverTheReplicatorAndTheMCPKnowsThem() throws Exception {
        // The RIB maps the replicator's endpoint ID to its clients; the alternation accepts a and
        // b in either order.
        mcp.poll("rib", "rib \\{" + replicator.endpointID + "=\\[.*(" + a.endpointID + ".*" + b.endpointID + "|" + b.endpointID + ".*"
                + a.endpointID + ").*\\]\\}");
        mcp.poll("federationof alice@example.org", "federationof alice@example.org " + a.federationID);
    }

    @Test
    void tokensConsumedOnAClientAreCountedOnTheMCP() throws Exception {
        b.send("consume starTagCreated 2");
        // The two tokens consumed on b are summed by the MCP under b's address as 2.0.
        mcp.poll("tokens bob@example.org", "tokens \\{bob@example.org=\\{starTagCreated=2.0\\}\\}");
    }

    /** The requester reaches a relationship with the other client and creates a conversation that the other joins. */
    static String conversationWith(final TestNetwork.Core requester, final TestNetwork.Core other, final String title) throws Exception {
        // The other core's autonomic policies let it accept the request and the invite without a
        // user step.
        other.send("policy autonomic");
        other.send("convpolicy autonomic");
        requester.send("request " + other.signet());
        requester.await("connected " + other.endpointID + " true");
        requester.send("create " + title);
        final String conversationID = requester.await("conversation (\\{\\S+\\})").group(1);
        requester.send("invite " + conversationID + " " + other.federationID);
        requester.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 2 .*");
        return conversationID;
    }

    @Test
    void aMessageReachesTheOtherClientThroughTheReplicator() throws Exception {
        final String conversationID = conversationWith(b, a, "relayed");
        // 43122 is b's port. With it blocked and the direct session dropped, the post is expected
        // to reach b through the replicator, as a's log must show. The finally lifts the block for
        // later tests.
        TestNetwork.blockInbound(43122, true);
        try {
            a.send("dropsession " + b.endpointID);
            b.await("connected " + a.endpointID + " false");
            a.send("post " + conversationID + " relayed");
            final String messageID = a.await("posted (\\{\\S+\\})").group(1);
            b.poll("read " + messageID, "read \\Q" + messageID + "\\E relayed");
            a.awaitLog("through replicator " + replicator.endpointID);
        } finally {
            TestNetwork.blockInbound(43122, false);
        }
    }

    @Test
    void messagesCrossTwoReplicators() throws Exception {
        // A second replicator, closed by try-with-resources; the MCP must count two before the new
        // client starts.
        try (TestNetwork.Core third = new TestNetwork.Core(home.resolve("third").toFile(), 43113, "replicator", CORE)) {
            mcp.poll("stats", "stats 2 .*");
            try (TestNetwork.Core kim = new TestNetwork.Core(home.resolve("kim").toFile(), 43132, "human", CORE, "kim@example.org")) {
                kim.poll("replicator", "replicator " + third.endpointID);
                // The lookaheads require a under the shared replicator and the new client alone
                // under the new one, so the two clients sit on different replicators.
                mcp.poll("rib", "rib (?=.*\\Q" + replicator.endpointID + "\\E=\\[[^\\]]*\\Q" + a.endpointID + "\\E)(?=.*\\Q"
                        + third.endpointID + "\\E=\\[\\Q" + kim.endpointID + "\\E\\]).*");
                final String conversationID = conversationWith(a, kim, "crossing");
                // Both clients' ports are blocked and their session is dropped, so posts in each
                // direction must cross both replicators.
                TestNetwork.blockInbound(43121, true);
                TestNetwork.blockInbound(43132, true);
                try {
                    a.send("dropsession " + kim.endpointID);
                    kim.await("connected " + a.endpointID + " false");
                    for (String text : List.of("over", "again")) {
                        a.send("post " + conversationID + " " + text);
                        final String messageID = a.await("posted (\\{\\S+\\})").group(1);
                        kim.poll("read " + messageID, "read \\Q" + messageID + "\\E " + text);
                    }
                    kim.send("post " + conversationID + " back");
                    final String reply = kim.await("posted (\\{\\S+\\})").group(1);
                    a.poll("read " + reply, "read \\Q" + reply + "\\E back");
                } finally {
                    TestNetwork.blockInbound(43121, false);
                    TestNetwork.blockInbound(43132, false);
                }
            }
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aClientFindsItsReplicatorAgainAfterLosingIt() throws Exception {
        // Closing the shared replicator makes a log the loss and report no replicator. A new one
        // on the same directory and port goes into the static field so that teardown closes it.
        replicator.close();
        a.awaitLog("Replicator Disconnected");
        a.poll("replicator", "replicator null");
        replicator = new TestNetwork.Core(home.resolve("replicator").toFile(), 43111, "replicator", CORE);
        awaitReplicator(a, replicator.endpointID);
    }

    @Test
    void aRestartedClientFindsItsReplicatorAgain() throws Exception {
        // The first client on this directory and port is closed at once, and a second is started
        // on them; client() itself asserts that the restarted one reaches the replicator.
        client("gus", 43130, "gus@example.org").close();
        try (TestNetwork.Core gus = client("gus", 43130, "gus@example.org")) {
            gus.send("consume starTagCreated 3");
            // No other test uses this address, so the MCP's count for it is exactly the 3 consumed
            // here.
            mcp.poll("tokens gus@example.org", "tokens \\{gus@example.org=\\{starTagCreated=3.0\\}\\}");
        }
    }

    @Test
    void aStoppedReplicatorIsDroppedAndItsClientsMoveToTheOther() throws Exception {
        final TestNetwork.Core second = new TestNetwork.Core(home.resolve("second").toFile(), 43112, "replicator", CORE);
        mcp.poll("stats", "stats 2 .*");
        try (TestNetwork.Core hal = new TestNetwork.Core(home.resolve("hal").toFile(), 43131, "human", CORE, "hal@example.org")) {
            // The new client is expected on the new replicator, which the RIB shows holding it
            // alone.
            hal.poll("replicator", "replicator " + second.endpointID);
            mcp.poll("rib", "rib .*\\Q" + second.endpointID + "\\E=\\[\\Q" + hal.endpointID + "\\E\\].*");
            second.close();
            // Its log must show an orderly shutdown with no exception. After that, the MCP is
            // checked to have dropped it from stats and from the RIB.
            second.awaitLog("SecureFileSystem shutdown\nINFO: Shutdown");
            assertTrue(!second.log().contains("Exception"));
            mcp.poll("stats", "stats 1 .*");
            mcp.poll("rib", "rib (?!.*\\Q" + second.endpointID + "\\E).*");
            awaitReplicator(hal, replicator.endpointID);
        }
    }

    @Test
    void aBannedAddressGetsNoReplicatorAndRaisesFraudRequests() throws Exception {
        try (TestNetwork.Core dave = client("dave", 43125, "dave@example.org")) {
            // Waiting until the MCP knows this address's federation lets the ban hit a registered
            // client, and the MCP then logs a fraud assistance request for its endpoint.
            mcp.poll("federationof dave@example.org", "federationof dave@example.org " + dave.federationID);
            mcp.send("ban dave@example.org");
            mcp.awaitLog("Assistance: addAssistanceRequest fraud for " + dave.endpointID);
        }
        // An address banned before its client starts gets no replicator recommendation, and that
        // client reports no replicator.
        mcp.send("ban carol@example.org");
        try (TestNetwork.Core carol = new TestNetwork.Core(home.resolve("carol").toFile(), 43123, "human", CORE, "carol@example.org")) {
            carol.awaitLog("MCP did not recommend a replicator");
            carol.send("replicator");
            carol.await("replicator null");
        }
    }

    @Test
    void aClientBelowTheMinimumAPIMustUpdate() throws Exception {
        // The minimum API is raised above the new client's, so that client must log that an update
        // is mandatory and answer the policy query with it. The finally lowers the minimum to 1 so
        // that clients started later are not refused.
        mcp.send("minimumapi 2");
        try (TestNetwork.Core old = new TestNetwork.Core(home.resolve("old").toFile(), 43124, "human", CORE, "old@example.org")) {
            old.awaitLog("Mandatory update required");
            old.poll("policy?", "navigator mandatoryUpdateRequired");
        } finally {
            mcp.send("minimumapi 1");
        }
    }

    @Test
    void coreTagsSubscriptionsAndSensorsReachTheClient() throws Exception {
        // A core tag gives a the subscription, and a core sensor gives it the log sensor with its
        // token. Deleting the tag notifies a with an empty list.
        mcp.send("coretag chat MiviViaChat alice@example.org");
        a.poll("subscriptions", "subscriptions \\[MiviViaChat\\] .*");
        mcp.send("coresensor alice@example.org log token1");
        a.poll("sensors", "sensors \\[log:token1\\]");
        mcp.send("deletecoretag chat MiviViaChat alice@example.org");
        a.await("subscriptionsChanged \\[\\]");
        a.poll("subscriptions", "subscriptions \\[\\] .*");
    }

    @Test
    void subscriptionsFollowTheCoreTagsWhetherAskedBeforeOrOnlyAtTheEnd() throws Exception {
        try (TestNetwork.Core erin = client("erin", 43127, "erin@example.org"); TestNetwork.Core fay = client("fay", 43128, "fay@example.org")) {
            // The MCP must know both federations before it is given core tags for their addresses.
            mcp.poll("federationof fay@example.org", "federationof fay@example.org " + fay.federationID);
            mcp.poll("federationof erin@example.org", "federationof erin@example.org " + erin.federationID);
            // The reply holds two lists and a flag; a fresh client has both lists empty and the
            // flag false.
            erin.poll("subscriptions", "subscriptions \\[\\] \\[\\] false");
            mcp.send("coretag chat MiviViaChat erin@example.org");
            mcp.send("coretag chat MiviViaChat fay@example.org");
            // One client asks after each tag and the other checks only at the end. Both must end
            // with the chat tag in the first list, two-factor in the second and the flag true.
            erin.await("subscriptionsChanged \\[MiviViaChat\\]");
            erin.poll("subscribed MiviViaChat", "subscribed MiviViaChat true");
            mcp.send("coretag twofa twoFactorAuthentication erin@example.org");
            mcp.send("coretag twofa twoFactorAuthentication fay@example.org");
            erin.poll("subscribed twoFactorAuthentication", "subscribed twoFactorAuthentication true");
            erin.poll("subscriptions", "subscriptions \\[MiviViaChat\\] \\[twoFactorAuthentication\\] true");
            fay.await("subscriptionsChanged \\[MiviViaChat\\]");
            fay.poll("subscriptions", "subscriptions \\[MiviViaChat\\] \\[twoFactorAuthentication\\] true");
        }
    }

    /** Votes on a post reach their totals through the MCP; then carl joins another post after it is published and reads its messages through the core. */
    @Test
    void votesOnAPostReachTheirTotalThroughTheMCP() throws Exception {
        try (TestNetwork.Core carl = client("carl", 43126, "carl@example.org"); TestNetwork.Core dora = client("dora", 43129, "dora@example.org")) {
            a.send("policy autonomic");
            for (TestNetwork.Core voter : List.of(carl, dora)) {
                voter.send("convpolicy autonomic");
                voter.send("request " + a.signet());
                voter.await("connected " + a.endpointID + " true");
            }
            a.send("createpost voted");
            final String conversationID = a.await("conversation (\\{\\S+\\})").group(1);
            a.send("invite " + conversationID + " " + carl.federationID);
            a.send("invite " + conversationID + " " + dora.federationID);
            a.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 3 .*");
            a.send("publish " + conversationID);
            // After publish the MCP holds the post as well, with the same three subscribers.
            mcp.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 3 .*");
            a.send("post " + conversationID + " voteme");
            final String messageID = a.await("posted (\\{\\S+\\})").group(1);
            for (TestNetwork.Core core : List.of(mcp, carl, dora)) core.poll("read " + messageID, "read \\Q" + messageID + "\\E voteme");
            carl.send("vote " + conversationID + " " + messageID + " up");
            dora.send("vote " + conversationID + " " + messageID + " down");
            // A second vote from the same member replaces the first. One member's down then up,
            // plus another member's up, therefore totals 2 on every member.
            dora.send("vote " + conversationID + " " + messageID + " up");
            for (TestNetwork.Core core : List.of(a, carl, dora)) core.poll("votes " + messageID, "votes \\Q" + messageID + "\\E 2");
            carl.poll("myvote " + messageID, "myvote \\Q" + messageID + "\\E up");
            dora.poll("myvote " + messageID, "myvote \\Q" + messageID + "\\E up");
            a.send("createpost notices");
            final String notices = a.await("conversation (\\{\\S+\\})").group(1);
            final List<String> messageIDs = new ArrayList<>();
            for (String text : List.of("first-notice", "second-notice")) {
                a.send("post " + notices + " " + text);
                messageIDs.add(a.await("posted (\\{\\S+\\})").group(1));
            }
            // These messages are posted before publish and before any member joins, yet the member
            // invited afterwards must still read both.
            a.send("publish " + notices);
            mcp.poll("read " + messageIDs.get(1), "read \\Q" + messageIDs.get(1) + "\\E second-notice");
            a.send("invite " + notices + " " + carl.federationID);
            carl.poll("conversation " + notices, "subscribers \\Q" + notices + "\\E 2 .*");
            carl.poll("read " + messageIDs.get(0), "read \\Q" + messageIDs.get(0) + "\\E first-notice");
            carl.poll("read " + messageIDs.get(1), "read \\Q" + messageIDs.get(1) + "\\E second-notice");
            // A new ID with the owner of the first notice names no posted message, so reading it
            // must give none.
            final String unknown = new MessageID(MessageID.fromString(messageIDs.get(0)).getOwner()).toString();
            carl.poll("read " + unknown, "read \\Q" + unknown + "\\E none");
            carl.send("vote " + notices + " " + messageIDs.get(1) + " up");
            // The single up vote on the published post's message totals 1 on the MCP, the owner
            // and the voter.
            for (TestNetwork.Core core : List.of(mcp, a, carl)) core.poll("votes " + messageIDs.get(1), "votes \\Q" + messageIDs.get(1) + "\\E 1");
        }
    }

    @Test
    void theMCPPublishesAPostOnceItHasItsFiles() throws Exception {
        a.send("createpost news");
        final String conversationID = a.await("conversation (\\{\\S+\\})").group(1);
        final Path file = home.resolve("news.bin");
        // addfile replies with the file's root chunk ID, and the transferComplete line after
        // publish must carry that ID before the MCP holds the post.
        Files.write(file, new byte[1_200_000]);
        a.send("addfile " + conversationID + " " + file);
        final String rootChunkID = a.await("rootchunk (\\S+)").group(1);
        a.send("publish " + conversationID);
        a.await("transferComplete " + rootChunkID + " .*");
        mcp.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 1 .*");
    }

    @Test
    void readingsOfTheClientReachTheGTSUnderTheirWriteTokenUntilTheSensorIsOff() throws Exception {
        final Path data = home.resolve("gts.txt");
        // A log sensor for b with its own write token; each of its reading lines in the GTS file
        // begins with that token and a space.
        mcp.send("coresensor bob@example.org log bobslog");
        b.poll("sensors", "sensors \\[log:bobslog\\]");
        // a conversation created is logged, and the log sensor reads the log
        b.send("create logged");
        b.await("conversation \\{\\S+\\}");
        // Up to 100 rounds of flushing b and the replicator with 200 ms pauses, about 20 seconds,
        // until the file holds the token.
        for (int i = 0; i < 100 && !(Files.exists(data) && Files.readString(data).contains("bobslog")); i++) {
            b.send("flushgts");
            replicator.send("flushgts");
            Thread.sleep(200);
        }
        assertTrue(Files.readString(data).lines().anyMatch(line -> line.startsWith("bobslog ") && line.contains("io.miviVia.log")));
        // content added to a StarDrop conversation with a file is read by the content sensor
        mcp.send("coresensor bob@example.org content bobscontent");
        b.poll("sensors", "sensors \\[.*content:bobscontent.*\\]");
        // A StarDrop conversation with a file added and a message posted gives the content sensor
        // a reading marked content created.
        b.send("create dropped stardrop");
        final String dropped = b.await("conversation (\\{\\S+\\})").group(1);
        final Path file = home.resolve("drop.bin");
        Files.write(file, new byte[1000]);
        b.send("addfile " + dropped + " " + file);
        b.await("rootchunk .*");
        b.send("post " + dropped + " dropped");
        for (int i = 0; i < 100 && !Files.readString(data).contains("bobscontent "); i++) {
            b.send("flushgts");
            replicator.send("flushgts");
            Thread.sleep(200);
        }
        assertTrue(Files.readString(data).lines().anyMatch(line -> line.startsWith("bobscontent ") && line.contains("io.miviVia.content.created")));

        mcp.send("removecoresensor bob@example.org log");
        b.poll("sensors", "sensors \\[content:bobscontent\\]");
        b.send("flushgts");
        replicator.send("flushgts");
        // The pause lets readings already under way land before the count, so only readings made
        // after the removal could change it.
        Thread.sleep(1000);
        final long before = Files.readString(data).lines().filter(line -> line.startsWith("bobslog ")).count();
        b.send("create unlogged");
        b.send("flushgts");
        replicator.send("flushgts");
        Thread.sleep(1000);
        // With the log sensor removed, creating another conversation adds no line under its token.
        assertEquals(before, Files.readString(data).lines().filter(line -> line.startsWith("bobslog ")).count());
    }

    @Test
    void theMCPKeepsTrustedFederationMembers() throws Exception {
        // A fixed federation ID. After a trusts it, a is its only member on the MCP, and the
        // second stats field must read between 2 and 9.
        final String team = "0c2f6a1e-7d3b-4e59-8a41-5b6c7d8e9f01";
        a.send("trust " + team);
        mcp.poll("members " + team, "members \\[" + a.federationID + "\\]");
        mcp.poll("stats", "stats 1 [2-9] .*");
    }

    /**
     * A core in this JVM, outside the namespace, whose core address first names no host, then a
     * load balancer of this test that answers with a line that is no recommendation: discovery
     * asks again after each.
     */
    @Test
    void discoveryAsksAgainAfterNoCoreAddressAndAnAnswerThatIsNoRecommendation() throws Exception {
        // The timeout makes accept fail after 60 seconds if discovery never connects, instead of
        // hanging.
        try (ServerSocket loadBalancer = new ServerSocket(43140, 50, InetAddress.getLoopbackAddress())) {
            loadBalancer.setSoTimeout(60_000);
            final String[] coreURL = {"nohost.invalid"};
            MiviVia.startup(new TestCore(home.resolve("discovering").toFile(), EndpointType.human) {
                @Override
                public String getCoreURL() {
                    final String url = coreURL[0];
                    coreURL[0] = "127.0.0.1:43139";
                    return url;
                }
            }, "secret".toCharArray());
            try {
                // Each of the two connections gets busy, a line that is no recommendation, so the
                // second accept returns only if discovery asks again.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = loadBalancer.accept()) {
                        new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        socket.getOutputStream().write("busy\n".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } finally {
                // Stops the in-JVM core whether or not both requests arrived.
                MiviVia.shutdown();
            }
        }
    }
}
