package io.miviVia;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** My signet's addresses follow the interfaces, and the new signet reaches my counterparty. */
class NetworkMonitorTest {

    @TempDir
    Path home;

    @Test
    void aNewInterfaceReachesMyCounterparty() throws Exception {
        try (TestNetwork.Core a = new TestNetwork.Core(home.resolve("a").toFile(), 43041, "human");
             TestNetwork.Core b = new TestNetwork.Core(home.resolve("b").toFile(), 43042, "human")) {
            b.send("policy autonomic");
            a.send("request " + b.signet());
            b.await("connected " + a.endpointID + " true");
            a.await("connected " + b.endpointID + " true");
            TestNetwork.ipInNamespace("link", "add", "mv2", "type", "veth", "peer", "name", "mv3");
            try {
                TestNetwork.ipInNamespace("addr", "add", "10.77.1.1/24", "dev", "mv2");
                TestNetwork.ipInNamespace("link", "set", "mv2", "up");
                TestNetwork.ipInNamespace("link", "set", "mv3", "up");
                a.poll("reevaluate", "addresses \\[.*/10\\.77\\.1\\.1.*\\]");
                // The alternation accepts the two addresses in either order, so the check does not
                // depend on list order.
                b.poll("endpoint " + a.endpointID, "endpoint " + a.endpointID + " \\S+ \\[(/10\\.77\\.0\\.1, /10\\.77\\.1\\.1|/10\\.77\\.1\\.1, /10\\.77\\.0\\.1)\\]");
            } finally {
                // It is deleted in finally, so the veth pair does not outlive a failed check.
                TestNetwork.ipInNamespace("link", "del", "mv2");
            }
            // After the deletion a's own address list and b's record of a must both shrink back to
            // the original address.
            a.poll("reevaluate", "addresses \\[/10\\.77\\.0\\.1\\]");
            b.poll("endpoint " + a.endpointID, "endpoint " + a.endpointID + " \\S+ \\[/10\\.77\\.0\\.1\\]");
        }
    }
}
