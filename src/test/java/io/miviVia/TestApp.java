/*
 * Runs as a separate process that starts a core from three to five command-line arguments: home
 * folder, base port and endpoint type, then an optional core URL and email address. It then obeys
 * one space-separated command per line of standard input. Listeners on transporter, endpoint,
 * salutation, message, conversation, transfer and subscription events print what they see, and
 * query commands print a reply. Every line this class writes goes through print, which puts "> "
 * in front. A relationship request is held in two static fields until an accept command answers
 * it. Reading stops on quit or at end of input; the core is then shut down, "stopped" is printed
 * and the process exits.
 */
package io.miviVia;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.RTS;
import io.miviVia.endpoint.DecisionPolicy;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.networking.ConnectionType;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NetworkMonitor;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.WellKnownApplications;
import io.miviVia.subscription.WellKnownFeatures;
import io.miviVia.tag.Tag;
import io.miviVia.thing.SensorType;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.sentinel.SentinelGTSManager;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.Reason;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Test helper run in a child JVM: an app that embeds a core and does what its standard input
 * says, one command a line, printing what it sees on standard output.
 * Arguments: home folder, base port, endpoint type.
 */
public final class TestApp implements EndpointConnectionChangeListener, EndpointChangeListener {

    /**
     * Written by the salutation listener and read by the accept command, hence volatile. Only the
     * latest request is kept, and an accept before any request passes nulls.
     */
    private static volatile Endpoint requester;
    private static volatile TransactionID requestTransactionID;

    public static void main(final String[] args) throws Exception {
        // Parsed once and captured by the anonymous TestCore below; a port that is not a number
        // ends startup with NumberFormatException before the core starts.
        final int basePort = Integer.parseInt(args[1]);
        // The fourth argument, when present, sets the core URL; otherwise the loopback address is
        // used.
        final String coreURL = args.length > 3 ? args[3] : "127.0.0.1";
        // The listeners below are added only after startup returns, so events raised before that
        // are not printed.
        MiviVia.startup(new TestCore(new File(args[0]), EndpointType.valueOf(args[2])) {
            @Override
            public int getBasePort() {
                return basePort;
            }

            @Override
            public String getCoreURL() {
                return coreURL;
            }

            @Override
            public ApplicationType getApplicationType() {
                return ApplicationType.MiviViaChat;
            }
        }, "secret".toCharArray());
        // A fifth argument becomes this endpoint's email address, set only after the core is up.
        if (args.length > 4) EndpointFactory.setMyEmailAddress(args[4]);
        // The instance holds no state; it only receives connection and endpoint events through the
        // interface methods at the end of the class.
        final TestApp app = new TestApp();
        Transporter.getInstance().addEndpointConnectionChangeListener(app);
        EndpointFactory.addEndpointChangeListener(app);
        SalutationManager.getInstance().addListener(new SalutationListener() {
            @Override
            public void requestRelationship(final Endpoint endpoint, final ConversationID conversationID, final TransactionID transactionID) {
                // Kept so that a later accept command can answer this exact request; the printed
                // endpoint ID tells the driver a request arrived.
                requester = endpoint;
                requestTransactionID = transactionID;
                print("requested " + endpoint.getEndpointID());
            }

            // The other three salutation events are ignored, so a join request, a signet or an
            // introduction arriving here prints nothing.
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
        MessageFactory.addChangeListener(new MessageChangeListener() {
            @Override
            public void messageChanged(final Message message, final ChangeType changeType, final ChangeTarget changeTarget) {
                // Every message change prints the message ID with change type and target, which is
                // how commands such as tag or edit become visible.
                print("message " + message.getMessageID() + " " + changeType + " " + changeTarget);
            }

            @Override
            public void messageDeleted(final Message message, final MessageID messageID, final ChangeTarget changeTarget) {
                print("message " + messageID + " deleted " + changeTarget);
            }
        }, null);
        ConversationFactory.addChangeListener(new ConversationChangeListener() {
            @Override
            public void conversationChanged(final Conversation conversation, final ChangeType changeType, final ChangeTarget changeTarget,
                                            final List<MessageID> messageIDs) {
                print("conversation " + conversation.getConversationID() + " " + changeType + " " + changeTarget);
            }

            @Override
            public void conversationDeleted(final Conversation conversation, final ChangeTarget changeTarget, final List<Message> messages,
                                            final List<MessageID> messageIDs) {
                print("conversation " + conversation.getConversationID() + " deleted " + changeTarget);
            }

            @Override
            public void conversationOutcasted(final ConversationID conversationID, final ChangeTarget changeTarget, final List<Message> messages,
                                              final List<MessageID> messageIDs) {
                print("conversation " + conversationID + " outcasted " + changeTarget);
            }
        });
        MessageFactory.addTransferChangeListener(new TransferChangeListener() {
            @Override
            public void transferUpdate(final ConversationID conversationID, final MessageID messageID, final RootChunk rootChunk,
                                       final FederationID federationID, final long totalTransferred, final long totalBytesTransferred) {
                print("transferUpdate " + rootChunk.rootChunkID + " " + totalTransferred + " " + totalBytesTransferred);
            }

            @Override
            public void transferComplete(final ConversationID conversationID, final MessageID messageID, final RootChunk rootChunk,
                                         final TransferTarget transferTarget, final byte[] byteArray, final String fileName) {
                // A transfer into memory prints its bytes as Base64; a transfer to a file prints
                // the file name instead.
                print("transferComplete " + rootChunk.rootChunkID + " " + transferTarget + " "
                        + (byteArray == null ? fileName : Base64.getEncoder().encodeToString(byteArray)));
            }

            @Override
            public void transferAbort(final ConversationID conversationID, final MessageID messageID, final RootChunk rootChunk) {
                print("transferAbort " + rootChunk.rootChunkID);
            }

            @Override
            public void transferAbort(final ConversationID conversationID, final MessageID messageID, final RootChunk rootChunk,
                                      final FederationID federationID) {
                print("transferAbort " + rootChunk.rootChunkID + " " + federationID);
            }
        });
        // The subscription listener is a lambda that prints the whole changed set.
        SubscriptionManager.getInstance().addSubscriptionChangeListener(subscriptions -> print("subscriptionsChanged " + subscriptions));
        // The first line printed gives this core's endpoint and federation IDs, before any command
        // is read.
        print("ids " + EndpointFactory.getMyEndpointID() + " " + EndpointFactory.getMyFederationID());
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Splitting on single spaces means no argument can contain a space. Two spaces in a
            // row yield an empty word, and a blank line gives an empty first word, which prints
            // "unknown ".
            final String[] words = line.split(" ");
            // Any exception from one command, a missing argument's ArrayIndexOutOfBoundsException
            // included, is printed as an error line and the loop goes on with the next line.
            try {
                if (!run(words)) break;
            } catch (Exception ex) {
                print("error " + ex);
            }
        }
        // Reached on quit or when standard input closes. System.exit then ends the JVM even if
        // core threads are still running.
        MiviVia.shutdown();
        print("stopped");
        System.exit(0);
    }

    /**
     * Dispatches one command on its first word and returns false only for quit. A query reply
     * starts with a word naming what was asked, usually followed by the argument echoed back.
     * Commands such as tag, delete, policy or trust print nothing themselves and show up only
     * through the listener lines they cause.
     */
    private static boolean run(final String[] words) {
        switch (words[0]) {
            // Base64 keeps the signet on one line, so it can be passed as the single argument of
            // another core's request command.
            case "signet" -> print("signet " + Base64.getEncoder().encodeToString(EndpointFactory.getMyEndpoint().getSignet().toByteArray()));
            case "policy" -> EndpointFactory.setConnectionDecisionPolicy(DecisionPolicy.valueOf(words[1]));
            // Decodes a signet printed by another core's signet command and asks for a
            // relationship with that one endpoint.
            case "request" -> SalutationManager.getInstance().requestRelationship(
                    List.of(Signet.fromByteArray(Base64.getDecoder().decode(words[1]))), true, false, null);
            // Answers the request stored by the salutation listener.
            case "accept" -> SalutationManager.getInstance().acceptRelationship(requester, null, requestTransactionID);
            case "endpoint" -> {
                final Endpoint endpoint = EndpointFactory.getEndpoint(EndpointID.fromString(words[1]));
                // Prints none for an endpoint not known locally, else its federation ID and the
                // network addresses in its signet.
                print("endpoint " + words[1] + " " + (endpoint == null ? "none" : endpoint.getFederationID() + " " + endpoint.getSignet().getNetworkAddresses()));
            }
            case "revoke" -> SalutationManager.getInstance().revokeRelationship(FederationID.fromString(words[1]), true);
            // Trust and untrust are stamped with the current time and passed true as the last
            // argument.
            case "trust" -> ConnectionAgent.getInstance().handleAddTrustedFederation(FederationID.fromString(words[1]), MiviVia.getSystemCurrentTimeMillis(), true);
            case "untrust" -> ConnectionAgent.getInstance().handleRemoveTrustedFederation(FederationID.fromString(words[1]), MiviVia.getSystemCurrentTimeMillis(), true);
            case "trusted" -> print("trusted " + ConnectionAgent.getInstance().getTrustedFederations());
            case "refederate" -> ConnectionAgent.getInstance().reFederate(Reason.userDecisionPolicy);
            // Prints a star tag named trusted for the given federation as Base64 of its JSON text;
            // another core can put it on with wear.
            case "issue" -> print("tag " + Base64.getEncoder().encodeToString(Tag.starTag("trusted", FederationID.fromString(words[1])).toString().getBytes()));
            // The reverse of issue: Base64 to text, text to JSON, JSON to tag, then added as a
            // public tag of this endpoint at the current time.
            case "wear" -> EndpointFactory.getMyEndpoint().addPublicTag(Tag.fromJSON(new JSONObject(new String(Base64.getDecoder().decode(words[1])))),
                    MiviVia.getSystemCurrentTimeMillis());
            case "discover" -> ConnectionAgent.getInstance().enableDiscovery();
            // The endpoint is looked up locally, so it must already be known, for example after a
            // connection; the boolean result is printed as joined true or false.
            case "join" -> print("joined " + ConnectionAgent.getInstance().requestToJoin(EndpointFactory.getEndpoint(EndpointID.fromString(words[1]))));
            case "ids" -> print("ids " + EndpointFactory.getMyEndpointID() + " " + EndpointFactory.getMyFederationID());
            case "reevaluate" -> {
                NetworkMonitor.getInstance().reEvaluateNetwork();
                // After the network is re-evaluated, the addresses now in this endpoint's signet
                // are printed.
                print("addresses " + EndpointFactory.getMyEndpoint().getSignet().getNetworkAddresses());
            }
            case "convpolicy" -> EndpointFactory.setConversationDecisionPolicy(DecisionPolicy.valueOf(words[1]));
            case "create" -> {
                // Words after the name are options in any order. For example "create diary closed
                // stardrop" gives a closed conversation with stardrop set, and "create diary"
                // gives an open one with both flags off. With no name, subList(2, 1) throws and
                // the main loop prints an error.
                final List<String> options = Arrays.asList(words).subList(2, words.length);
                print("conversation " + ConversationFactory.createConversation(words[1], ConversationType.standard, !options.contains("closed"),
                        false, options.contains("stardrop"), options.contains("nointroduction")).getConversationID());
            }
            // Adds the hash tag as a public message tag of the conversation, stamped with the
            // current time.
            case "collect" -> ConversationFactory.addPublicMessageTag(ConversationID.fromString(words[1]), Tag.hashTag(words[2]),
                    MiviVia.getSystemCurrentTimeMillis());
            case "invite" -> ConversationFactory.inviteToJoinConversation(ConversationID.fromString(words[1]), List.of(FederationID.fromString(words[2])));
            // Lists the IDs of pending conversations as strings.
            case "pending" -> print("pending " + ConversationAgent.getInstance().getPendingConversations().stream()
                    .map(container -> container.conversation.getConversationID().toString()).toList());
            // Matches by the ID's string form against the typed argument. Each pending
            // conversation with that ID is accepted, none if nothing matches, and nothing is
            // printed.
            case "acceptinvite" -> ConversationAgent.getInstance().getPendingConversations().forEach(container -> {
                if (container.conversation.getConversationID().toString().equals(words[1])) {
                    ConversationFactory.acceptConversation(container.conversation, MiviVia.getSystemCurrentTimeMillis());
                }
            });
            case "conversation" -> {
                final Conversation conversation = ConversationFactory.getConversation(ConversationID.fromString(words[1]));
                // Prints the number of subscriber references and the list of message IDs, or none
                // for an unknown conversation.
                print("subscribers " + words[1] + " " + (conversation == null ? "none"
                        : conversation.getSubscriberReferences().size() + " " + conversation.getMessageIDs()));
            }
            // The body is one text part numbered "0" holding a single word, since words are split
            // on spaces.
            case "post" -> print("posted " + MessageFactory.createMessage(ConversationID.fromString(words[1]),
                    new HyperContent(new BodyPart("0", words[2])), MessageType.normal, true, null).getMessageID());
            case "read" -> {
                final Message message = MessageFactory.getMessage(MessageID.fromString(words[1]));
                // Prints the text of the first body part, or none when no message has that ID.
                print("read " + words[1] + " " + (message == null ? "none" : message.getHyperContent().getBodyParts().get(0).getText()));
            }
            // Replaces the body with one new text part. Only an update failure prints; the chunk
            // callbacks do nothing.
            case "edit" -> MessageFactory.modifyMessage(ConversationID.fromString(words[1]), MessageID.fromString(words[2]),
                    new HyperContent(new BodyPart("0", words[3])), List.of(), List.of(), new ChunkCreationListener() {
                        @Override
                        public void chunkCreated(final RootChunkID rootChunkID, final long chunkNumber, final long chunkSize, final long totalChunks) {
                        }

                        @Override
                        public void chunkCreationComplete(final RootChunkID rootChunkID, final long totalChunks) {
                        }

                        @Override
                        public void chunkCreationFailed(final RootChunkID rootChunkID) {
                        }

                        @Override
                        public void updateFailed(final UpdateFailureReason updateFailureReason) {
                            print("updateFailed " + updateFailureReason);
                        }
                    }, MiviVia.getSystemCurrentTimeMillis());
            // Unlike acceptinvite, declining also removes the conversation from the pending list
            // after rejecting it.
            case "declineinvite" -> ConversationAgent.getInstance().getPendingConversations().forEach(container -> {
                if (container.conversation.getConversationID().toString().equals(words[1])) {
                    ConversationFactory.rejectConversation(container.conversation, MiviVia.getSystemCurrentTimeMillis());
                    ConversationAgent.getInstance().removePendingConversation(container.conversation.getConversationID());
                }
            });
            // The second word picks the kind through tag(): dot, star, or a hash tag for anything
            // else. "tag <id> hash news" therefore adds hash tag news.
            case "tag" -> MessageFactory.handleAddTag(tag(words[2], words[3], MessageID.fromString(words[1])), MessageID.fromString(words[1]),
                    MiviVia.getSystemCurrentTimeMillis(), true);
            case "untag" -> MessageFactory.handleDeleteTag(tag(words[2], words[3], MessageID.fromString(words[1])), MessageID.fromString(words[1]),
                    MiviVia.getSystemCurrentTimeMillis(), true, true);
            case "tags" -> {
                final Message message = MessageFactory.getMessage(MessageID.fromString(words[1]), false);
                // Active public tags print as type:name, sorted so the order is stable, for
                // example [hash:news]; none for an unknown message.
                print("tags " + words[1] + " " + (message == null ? "none" : message.publicTagJournal.getActiveTags().stream()
                        .map(tag -> tag.tagType + ":" + tag.tagName).sorted().toList()));
            }
            case "vote" -> MessageFactory.castMyVote(ConversationID.fromString(words[1]), MessageID.fromString(words[2]), Vote.valueOf(words[3]),
                    MiviVia.getSystemCurrentTimeMillis(), true);
            // There is no null check here, unlike read, so an unknown ID ends in an exception that
            // the main loop prints.
            case "votes" -> print("votes " + words[1] + " " + MessageFactory.getMessage(MessageID.fromString(words[1])).getVotes());
            case "myvote" -> print("myvote " + words[1] + " " + MessageFactory.getMyVote(MessageID.fromString(words[1])));
            case "view" -> MessageFactory.addViewedByMe(MessageID.fromString(words[1]));
            case "unview" -> MessageFactory.deleteViewedByMe(MessageID.fromString(words[1]));
            case "viewers" -> print("viewers " + words[1] + " " + MessageFactory.getViewedByList(MessageID.fromString(words[1])));
            case "name" -> MessageFactory.putPublicName(MessageID.fromString(words[1]), words[2]);
            // The second word is parsed with Boolean.parseBoolean, so anything but "true" in any
            // case gives false.
            case "export" -> MessageFactory.setDistributionPolicy(MessageID.fromString(words[1]), new DistributionPolicy(Boolean.parseBoolean(words[2])));
            case "exportable" -> print("exportable " + words[1] + " " + MessageFactory.isRightToExport(MessageID.fromString(words[1])));
            case "trackviews" -> MessageFactory.setTrackViews(MessageID.fromString(words[1]), Boolean.parseBoolean(words[2]));
            case "tracked" -> print("tracked " + words[1] + " " + MessageFactory.isTrackViews(MessageID.fromString(words[1])));
            case "getname" -> print("name " + words[1] + " " + MessageFactory.getPublicName(MessageID.fromString(words[1])));
            // copy and paste work together: copy fills the paste buffer with one message, and
            // paste copies the buffer's contents into the named conversation.
            case "copy" -> MessageFactory.addToPasteBuffer(List.of(MessageID.fromString(words[1])));
            case "paste" -> MessageFactory.copyFromPasteBuffer(ConversationID.fromString(words[1]), true, true);
            case "outcast" -> MessageFactory.outcastMessage(MessageID.fromString(words[1]), true);
            case "outcasts" -> print("outcasts " + MessageFactory.getOutcasts());
            // Deletes one message from the conversation at the current time; the change shows
            // through the conversation listener.
            case "delete" -> ConversationFactory.deleteMessagesFromConversation(ConversationID.fromString(words[1]),
                    List.of(MessageID.fromString(words[2])), MiviVia.getSystemCurrentTimeMillis());
            // The second word is a file path; its last part becomes the file name in the content
            // descriptor.
            case "postfile" -> print("posted " + MessageFactory.createMessage(ConversationID.fromString(words[1]), null, null,
                    List.of(FileUtils.createContentDescriptor(words[2], new File(words[2]).getName(), "a file")), null).getMessageID());
            case "fetch" -> {
                // The third word names the transfer target. A randomAccess agent is not queued and
                // is read afterwards with readat.
                final TransferTarget target = TransferTarget.valueOf(words[3]);
                final TransferAgent agent = MessageFactory.transferMessage(ConversationID.fromString(words[1]), MessageID.fromString(words[2]),
                        rootChunk(words[2]), target, words.length > 4 ? words[4] : null, true, false);
                if (target != TransferTarget.randomAccess) MessageFactory.queueTransferAgent(agent);
                print("fetching " + agent.rootChunk.rootChunkID);
            }
            case "suspend" -> MessageFactory.suspendTransferAgent(MessageFactory.getTransferAgent(RootChunkID.fromString(words[1]),
                    TransferTarget.valueOf(words[2])));
            case "resume" -> MessageFactory.resumeTransferAgent(MessageFactory.getTransferAgent(RootChunkID.fromString(words[1]),
                    TransferTarget.valueOf(words[2])));
            case "readat" -> {
                final TransferAgent agent = MessageFactory.getTransferAgent(RootChunkID.fromString(words[1]), TransferTarget.randomAccess);
                // Seeks to the offset, reads up to the requested length and prints only the bytes
                // actually read, cut to that count with Arrays.copyOf.
                agent.seek(Long.parseLong(words[2]));
                final byte[] buffer = new byte[Integer.parseInt(words[3])];
                try {
                    final int read = agent.read(buffer);
                    print("readat " + words[2] + " " + Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, read)));
                } catch (IOException ex) {
                    print("error " + ex);
                }
            }
            // Sets the media marker of the root chunk to the given position, stamped with the
            // current time.
            case "marker" -> MessageFactory.setMediaMarker(RootChunkID.fromString(words[1]), Long.parseLong(words[2]),
                    MiviVia.getSystemCurrentTimeMillis(), true);
            case "getmarker" -> print("marker " + words[1] + " " + MessageFactory.getMediaMarker(RootChunkID.fromString(words[1])));
            case "transferred" -> print("transferred " + words[1] + " " + MessageFactory.getTransferredFilePath(RootChunkID.fromString(words[1])));
            // The fourth word's bytes become the RTS data for the message and the one endpoint
            // given.
            case "rts" -> MessageFactory.updateRTSData(new RTS(MessageID.fromString(words[1]), List.of(EndpointID.fromString(words[2]))),
                    words[3].getBytes(), MiviVia.getSystemCurrentTimeMillis());
            case "deleteconversation" -> ConversationFactory.deleteConversation(ConversationID.fromString(words[1]));
            case "email" -> EndpointFactory.setMyEmailAddress(words[1]);
            case "replicator" -> print("replicator " + Transporter.getInstance().getReplicatorEndpointID());
            case "dropsession" -> Transporter.getInstance().closeSession(EndpointID.fromString(words[1]));
            case "ban" -> SubscriptionManager.getInstance().banEmailAddress(words[1], false);
            case "rib" -> print("rib " + SubscriptionManager.getInstance().getRIB());
            // Looks up the federation of an email address and prints null or the ID found.
            case "federationof" -> print("federationof " + words[1] + " " + SubscriptionManager.getInstance().findFederationID(words[1], false));
            case "tokens" -> print("tokens " + SubscriptionManager.getInstance().getTokenCounts(Set.of(words[1])));
            // Consumes the given amount of one token type; the amount is parsed as a double.
            case "consume" -> SubscriptionManager.getInstance().consumeTokens(Map.of(TokenType.valueOf(words[1]), Double.parseDouble(words[2])));
            // owner() turns a feature or application name into its owning federation ID; the third
            // word is the tag value.
            case "coretag" -> SubscriptionManager.getInstance().addCoreTag(words[1], owner(words[2]), words[3], MiviVia.getSystemCurrentTimeMillis());
            case "deletecoretag" -> SubscriptionManager.getInstance().deleteCoreTag(words[1], owner(words[2]), words[3], MiviVia.getSystemCurrentTimeMillis());
            case "subscriptions" -> print("subscriptions " + SubscriptionManager.getInstance().getApplicationSubscriptions() + " "
                    + SubscriptionManager.getInstance().getFeatureSubscriptions() + " " + SubscriptionManager.getInstance().isAnySubscription());
            // A name that matches a SubscriptionFeature is checked as a feature; any other name is
            // parsed as an ApplicationType and throws if it is neither.
            case "subscribed" -> print("subscribed " + words[1] + " " + (feature(words[1]) != null ? SubscriptionManager.getInstance().isFeatureSubscribed(feature(words[1]))
                    : SubscriptionManager.getInstance().isSubscribed(ApplicationType.valueOf(words[1]))));
            case "coresensor" -> SubscriptionManager.getInstance().addCoreSensor(words[1], SensorType.valueOf(words[2]), words[3]);
            case "sensors" -> print("sensors " + EndpointFactory.getMyEndpoint().getCoreSensors().stream()
                    .map(sensorSpec -> sensorSpec.sensorType + ":" + sensorSpec.writeToken).toList());
            case "members" -> print("members " + SubscriptionManager.getInstance().getTrustedFederationMembers(FederationID.fromString(words[1]))
                    .stream().map(member -> member.federationID.toString()).toList());
            case "stats" -> print("stats " + SubscriptionManager.getInstance().getTotalReplicators() + " "
                    + SubscriptionManager.getInstance().getTotalSubscribers() + " " + SubscriptionManager.getInstance().getTotalLoading());
            // Same as create with no options except that the fourth argument is true.
            case "createpost" -> print("conversation " + ConversationFactory.createConversation(words[1], ConversationType.standard, true, true, false, false)
                    .getConversationID());
            // Builds a root chunk from a file path and adds it to the conversation, printing its
            // ID.
            case "addfile" -> print("rootchunk " + MessageFactory.createAndAddRootChunk(ConversationID.fromString(words[1]),
                    FileUtils.createContentDescriptor(words[2], new File(words[2]).getName(), "a file"), null).rootChunkID);
            case "publish" -> ConversationFactory.publishConversation(ConversationID.fromString(words[1]));
            case "dbstate" -> {
                // Prints whether the state read back from its own JSON equals the original, then
                // the b, c and d entries of that JSON in canonical form. SynchronizerTest compares
                // this text between two cores.
                final DatabaseState state = AutonomicSynchronizer.getInstance().getMyDatabaseState();
                final JSONObject json = state.toJSON();
                print("dbstate " + DatabaseState.fromJSON(json).equals(state) + " " + canonical(new JSONObject()
                        .put("b", json.get("b")).put("c", json.get("c")).put("d", json.get("d"))));
            }
            case "flushgts" -> SentinelGTSManager.getInstance().flush();
            case "removecoresensor" -> SubscriptionManager.getInstance().removeCoreSensor(words[1], SensorType.valueOf(words[2]));
            // Sets the property only in this JVM, for code that reads it later.
            case "minimumapi" -> System.setProperty("minimumAPIVersion", words[1]);
            case "policy?" -> print("navigator " + Navigator.getInstance().getNavigatorPolicy());
            // The only case that returns false, which ends the read loop in main.
            case "quit" -> {
                return false;
            }
            // An unknown command is answered, not thrown, so the driver sees the bad word.
            default -> print("unknown " + words[0]);
        }
        return true;
    }

    /** The JSON with its keys sorted, so that equal states print equal. */
    private static String canonical(final Object json) {
        // Recurses into nested JSONObject values with keys in TreeSet order; any other value, a
        // JSON array included, prints through String.valueOf without sorting. For example
        // {c:1,b:{z:2,a:3}} prints {b:{a:3,z:2},c:1}.
        if (json instanceof JSONObject object) {
            return new TreeSet<>(object.keySet()).stream().map(key -> key + ":" + canonical(object.get(key)))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        return String.valueOf(json);
    }

    /** The federation ID that owns the core tags of a well-known application or feature. */
    private static FederationID owner(final String name) {
        // The name is tried as a feature first; if it is none, ApplicationType.valueOf throws for
        // a name that is no application either.
        return feature(name) != null ? WellKnownFeatures.featureToFederationID.get(feature(name))
                : WellKnownApplications.applicationTypeToFederationID.get(ApplicationType.valueOf(name));
    }

    private static SubscriptionFeature feature(final String name) {
        // Returns null rather than throwing when no feature has exactly that name, which lets
        // owner and subscribed fall back to applications.
        return Arrays.stream(SubscriptionFeature.values()).filter(feature -> feature.name().equals(name)).findFirst().orElse(null);
    }

    private static RootChunk rootChunk(final String messageID) {
        // Uses the first ROOT_CHUNK body part of the message, which must already be known to this
        // core.
        return MessageFactory.getMessage(MessageID.fromString(messageID)).getHyperContent().getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).get(0).getRootChunk();
    }

    private static Tag tag(final String tagType, final String name, final MessageID messageID) {
        // Star tags are made on the message's own ID, while dot and hash tags carry only the name.
        return switch (tagType) {
            case "dot" -> Tag.dotTag(name);
            case "star" -> Tag.starTag(name, messageID);
            default -> Tag.hashTag(name);
        };
    }

    static void print(final String line) {
        // Locking on System.out keeps the prefix and text of one line together, so lines printed
        // from several threads do not interleave; the flush sends each line out at once.
        synchronized (System.out) {
            System.out.println("> " + line);
            System.out.flush();
        }
    }

    @Override
    public void endpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
        // Prints the endpoint ID and whether it is now connected; SynchronizerTest waits for
        // "connected <id> true".
        print("connected " + endpoint.getEndpointID() + " " + isConnected);
    }

    /**
     * Backlog progress is ignored, so sync progress is never printed.
     */
    @Override
    public void endpointBacklogChanged(final Endpoint endpoint, final boolean inSync, final double percentComplete, final ConnectionType connectionType) {
    }

    @Override
    public void endpointChanged(final Endpoint endpoint, final ChangeType changeType, final ChangeTarget changeTarget) {
        // Each endpoint change prints its ID with change type and target.
        print("changed " + endpoint.getEndpointID() + " " + changeType + " " + changeTarget);
    }

    @Override
    public void endpointDeleted(final Endpoint endpoint, final ChangeTarget changeTarget) {
        // A deleted endpoint prints its ID and the change target.
        print("deleted " + endpoint.getEndpointID() + " " + changeTarget);
    }
}
