package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J26 to J35: an MCP, a replicator and two clients in the namespace. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreNetworkTest {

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
        gts = TestNetwork.startGtsStub(home.resolve("gts.txt").toFile());
        mcp = new TestNetwork.Core(home.resolve("mcp").toFile(), 43101, "mcp", CORE);
        replicator = new TestNetwork.Core(home.resolve("replicator").toFile(), 43111, "replicator", CORE);
        mcp.poll("stats", "stats 1 .*");
        a = client("a", 43121, "alice@example.org");
        b = client("b", 43122, "bob@example.org");
    }

    static TestNetwork.Core client(final String name, final int port, final String email) throws Exception {
        final TestNetwork.Core client = new TestNetwork.Core(home.resolve(name).toFile(), port, "human", CORE, email);
        client.awaitLog("Replicator Connected");
        client.poll("replicator", "replicator " + replicator.endpointID);
        return client;
    }

    @AfterAll
    static void stop() throws Exception {
        for (TestNetwork.Core core : new TestNetwork.Core[]{b, a, replicator, mcp}) {
            if (core != null) core.close();
        }
        if (gts != null) gts.destroy();
    }

    @Test
    void clientsDiscoverTheReplicatorAndTheMCPKnowsThem() throws Exception {
        mcp.poll("rib", "rib \\{" + replicator.endpointID + "=\\[.*(" + a.endpointID + ".*" + b.endpointID + "|" + b.endpointID + ".*"
                + a.endpointID + ").*\\]\\}");
        mcp.poll("federationof alice@example.org", "federationof alice@example.org " + a.federationID);
    }

    @Test
    void tokensConsumedOnAClientAreCountedOnTheMCP() throws Exception {
        b.send("consume starTagCreated 2");
        mcp.poll("tokens bob@example.org", "tokens \\{bob@example.org=\\{starTagCreated=2.0\\}\\}");
    }

    @Test
    void aMessageReachesTheOtherClientThroughTheReplicator() throws Exception {
        a.send("policy autonomic");
        a.send("convpolicy autonomic");
        b.send("request " + a.signet());
        b.await("connected " + a.endpointID + " true");
        b.send("create relayed");
        final String conversationID = b.await("conversation (\\{\\S+\\})").group(1);
        b.send("invite " + conversationID + " " + a.federationID);
        b.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 2 .*");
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
    @Order(Integer.MAX_VALUE)
    void aClientFindsItsReplicatorAgainAfterLosingIt() throws Exception {
        replicator.close();
        a.awaitLog("Replicator Disconnected");
        a.poll("replicator", "replicator null");
        replicator = new TestNetwork.Core(home.resolve("replicator").toFile(), 43111, "replicator", CORE);
        a.poll("replicator", "replicator " + replicator.endpointID);
    }

    @Test
    void aBannedAddressGetsNoReplicatorAndRaisesFraudRequests() throws Exception {
        try (TestNetwork.Core dave = client("dave", 43125, "dave@example.org")) {
            mcp.poll("federationof dave@example.org", "federationof dave@example.org " + dave.federationID);
            mcp.send("ban dave@example.org");
            mcp.awaitLog("Assistance: addAssistanceRequest fraud for " + dave.endpointID);
        }
        mcp.send("ban carol@example.org");
        try (TestNetwork.Core carol = new TestNetwork.Core(home.resolve("carol").toFile(), 43123, "human", CORE, "carol@example.org")) {
            carol.awaitLog("MCP did not recommend a replicator");
            carol.send("replicator");
            carol.await("replicator null");
        }
    }

    @Test
    void aClientBelowTheMinimumAPIMustUpdate() throws Exception {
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
        mcp.send("coretag chat MiviViaChat alice@example.org");
        a.poll("subscriptions", "subscriptions \\[MiviViaChat\\]");
        mcp.send("coresensor alice@example.org log token1");
        a.poll("sensors", "sensors \\[log:token1\\]");
    }

    @Test
    void theMCPPublishesAPostOnceItHasItsFiles() throws Exception {
        a.send("createpost news");
        final String conversationID = a.await("conversation (\\{\\S+\\})").group(1);
        final Path file = home.resolve("news.bin");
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
        mcp.send("coresensor bob@example.org log bobslog");
        b.poll("sensors", "sensors \\[log:bobslog\\]");
        // a conversation created is logged, and the log sensor reads the log
        b.send("create logged");
        for (int i = 0; i < 100 && !(Files.exists(data) && Files.readString(data).contains("bobslog")); i++) {
            b.send("flushgts");
            replicator.send("flushgts");
            Thread.sleep(200);
        }
        assertTrue(Files.readString(data).lines().anyMatch(line -> line.startsWith("bobslog ") && line.contains("io.miviVia.log")));

        mcp.send("removecoresensor bob@example.org log");
        b.poll("sensors", "sensors \\[\\]");
        b.send("flushgts");
        replicator.send("flushgts");
        Thread.sleep(1000);
        final long before = Files.readString(data).lines().filter(line -> line.startsWith("bobslog ")).count();
        b.send("create unlogged");
        b.send("flushgts");
        replicator.send("flushgts");
        Thread.sleep(1000);
        assertEquals(before, Files.readString(data).lines().filter(line -> line.startsWith("bobslog ")).count());
    }

    @Test
    void theMCPKeepsTrustedFederationMembers() throws Exception {
        final String team = "0c2f6a1e-7d3b-4e59-8a41-5b6c7d8e9f01";
        a.send("trust " + team);
        mcp.poll("members " + team, "members \\[" + a.federationID + "\\]");
        mcp.poll("stats", "stats 1 [2-9] .*");
    }
}
