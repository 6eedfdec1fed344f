package io.miviVia;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.DecisionPolicy;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.NetworkMonitor;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.tag.Tag;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.Reason;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.List;

/**
 * Test helper run in a child JVM: an app that embeds a core and does what its standard input
 * says, one command a line, printing what it sees on standard output.
 * Arguments: home folder, base port, endpoint type.
 */
public final class TestApp implements EndpointConnectionChangeListener, EndpointChangeListener {

    private static volatile Endpoint requester;
    private static volatile TransactionID requestTransactionID;

    public static void main(final String[] args) throws Exception {
        final int basePort = Integer.parseInt(args[1]);
        MiviVia.startup(new TestCore(new File(args[0]), EndpointType.valueOf(args[2])) {
            @Override
            public int getBasePort() {
                return basePort;
            }
        }, "secret".toCharArray());
        final TestApp app = new TestApp();
        Transporter.getInstance().addEndpointConnectionChangeListener(app);
        EndpointFactory.addEndpointChangeListener(app);
        SalutationManager.getInstance().addListener(new SalutationListener() {
            @Override
            public void requestRelationship(final Endpoint endpoint, final ConversationID conversationID, final TransactionID transactionID) {
                requester = endpoint;
                requestTransactionID = transactionID;
                print("requested " + endpoint.getEndpointID());
            }

            @Override
            public void requestToJoinFederation(final Endpoint endpoint, final TransactionID transactionID) {
            }

            @Override
            public void receiveSignet(final String phoneNumber, final String endpointName, final Signet signet) {
            }

            @Override
            public void requestIntroduction(final Endpoint requester, final List<Endpoint> endpoints, final List<FederationID> federationIDs) {
            }
        });
        print("ids " + EndpointFactory.getMyEndpointID() + " " + EndpointFactory.getMyFederationID());
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            final String[] words = line.split(" ");
            try {
                if (!run(words)) break;
            } catch (Exception ex) {
                print("error " + ex);
            }
        }
        MiviVia.shutdown();
        print("stopped");
        System.exit(0);
    }

    private static boolean run(final String[] words) {
        switch (words[0]) {
            case "signet" -> print("signet " + Base64.getEncoder().encodeToString(EndpointFactory.getMyEndpoint().getSignet().toByteArray()));
            case "policy" -> EndpointFactory.setConnectionDecisionPolicy(DecisionPolicy.valueOf(words[1]));
            case "request" -> SalutationManager.getInstance().requestRelationship(
                    List.of(Signet.fromByteArray(Base64.getDecoder().decode(words[1]))), true, false, null);
            case "accept" -> SalutationManager.getInstance().acceptRelationship(requester, null, requestTransactionID);
            case "endpoint" -> {
                final Endpoint endpoint = EndpointFactory.getEndpoint(EndpointID.fromString(words[1]));
                print("endpoint " + words[1] + " " + (endpoint == null ? "none" : endpoint.getFederationID() + " " + endpoint.getSignet().getNetworkAddresses()));
            }
            case "revoke" -> SalutationManager.getInstance().revokeRelationship(FederationID.fromString(words[1]), true);
            case "trust" -> ConnectionAgent.getInstance().handleAddTrustedFederation(FederationID.fromString(words[1]), MiviVia.getSystemCurrentTimeMillis(), true);
            case "untrust" -> ConnectionAgent.getInstance().handleRemoveTrustedFederation(FederationID.fromString(words[1]), MiviVia.getSystemCurrentTimeMillis(), true);
            case "trusted" -> print("trusted " + ConnectionAgent.getInstance().getTrustedFederations());
            case "refederate" -> ConnectionAgent.getInstance().reFederate(Reason.userDecisionPolicy);
            case "issue" -> print("tag " + Base64.getEncoder().encodeToString(Tag.starTag("trusted", FederationID.fromString(words[1])).toString().getBytes()));
            case "wear" -> EndpointFactory.getMyEndpoint().addPublicTag(Tag.fromJSON(new JSONObject(new String(Base64.getDecoder().decode(words[1])))),
                    MiviVia.getSystemCurrentTimeMillis());
            case "discover" -> ConnectionAgent.getInstance().enableDiscovery();
            case "join" -> print("joined " + ConnectionAgent.getInstance().requestToJoin(EndpointFactory.getEndpoint(EndpointID.fromString(words[1]))));
            case "ids" -> print("ids " + EndpointFactory.getMyEndpointID() + " " + EndpointFactory.getMyFederationID());
            case "reevaluate" -> {
                NetworkMonitor.getInstance().reEvaluateNetwork();
                print("addresses " + EndpointFactory.getMyEndpoint().getSignet().getNetworkAddresses());
            }
            case "quit" -> {
                return false;
            }
            default -> print("unknown " + words[0]);
        }
        return true;
    }

    static void print(final String line) {
        synchronized (System.out) {
            System.out.println("> " + line);
            System.out.flush();
        }
    }

    @Override
    public void endpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
        print("connected " + endpoint.getEndpointID() + " " + isConnected);
    }

    @Override
    public void endpointBacklogChanged(final Endpoint endpoint, final boolean inSync, final double percentComplete, final ConnectionType connectionType) {
    }

    @Override
    public void endpointChanged(final Endpoint endpoint, final ChangeType changeType, final ChangeTarget changeTarget) {
        print("changed " + endpoint.getEndpointID() + " " + changeType + " " + changeTarget);
    }

    @Override
    public void endpointDeleted(final Endpoint endpoint, final ChangeTarget changeTarget) {
        print("deleted " + endpoint.getEndpointID() + " " + changeTarget);
    }
}
