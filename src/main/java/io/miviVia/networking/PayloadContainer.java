/*
 * Carries either a decoded payload together with the clear text it was parsed from, or a
 * tag-switch packet kept whole, optionally with the session that delivered it. isReplaceableBy
 * compares this container's payload with a newer one and answers, by command-specific rules,
 * whether the newer one may stand in for it.
 */
package io.miviVia.networking;

import io.miviVia.content.HyperContent;

public final class PayloadContainer {
    public Payload payload;
    
    //the clear text the payload was parsed from
    public String payloadString;

    public String payloadFileName;

    public Packet tagSwitchPacket;
    
    //the session that delivered the packet, so a reply can be sent back through it
    public MiviViaSession miviViaSession;

    PayloadContainer(Payload payload, String payloadString) {
        this.payload = payload;
        this.payloadString = payloadString;
    }

    PayloadContainer(Packet tagSwitchPacket) {
        this.tagSwitchPacket = tagSwitchPacket;
    }

    PayloadContainer(Packet tagSwitchPacket, MiviViaSession miviViaSession) {
        this.miviViaSession = miviViaSession;
        this.tagSwitchPacket = tagSwitchPacket;
    }

    public boolean isPayload() {
        return payload != null;
    }

    public boolean isTagSwitchPacket() {
        return tagSwitchPacket != null;
    }

    /**
     * Needs a non-null new payload with the same command; commands not listed below give false.
     * For example, two putSignet payloads whose signets share an alias are interchangeable, while
     * two updateTransferStatus payloads must also share the root chunk ID.
     */
    boolean isReplaceableBy(Payload newPayload) {
        if (newPayload != null && payload.getCommand().equals(newPayload.getCommand())) {
            switch (payload.getCommand()) {
                case updateTransferStatus:
                    return  payload.getRootChunk().rootChunkID.equals(newPayload.getRootChunk().rootChunkID);
                case putRecoveryPassword:
                case putEndpoint:
                case putEndpointHyperContent:
                    return true;
                case putSignet:
                    return payload.getSignet().getAlias().equals(newPayload.getSignet().getAlias());
                case assistRequest:
                case cancelAssistRequest:
                case assist:
                    return payload.getEndpointID().equals(newPayload.getEndpointID()) &&
                            payload.getOriginID().equals(newPayload.getOriginID()) &&
                            payload.getAssistanceType().equals(newPayload.getAssistanceType());
                case acceptConversation:
                case rejectConversation:
                case putConversationHyperContent:
                    return payload.getConversationID().equals(newPayload.getConversationID());
                case putConversation:
                case inviteToJoinConversation:
                    return payload.getConversation().equals(newPayload.getConversation());
                case putMessage:
                    return payload.getMessage().equals(newPayload.getMessage());
                //message ID's are unique, so these are replaceable
                case putMessageHyperContent:
                case deleteMessageViewer:
                case addMessageViewer:
                case getMessage:
                    // For these message commands the message IDs must match. When this payload
                    // carries hyper content, that content must also not be RTS control; only the
                    // existing payload's content is checked. A mismatched ID falls out of the
                    // switch to false.
                    if(payload.getMessageID().equals(newPayload.getMessageID())) {
                        HyperContent content = payload.getHyperContent();
                        return content != null ?
                                //RTS control content is never replaced
                                !payload.getHyperContent().isRTSControl() : true;
                    }
            }
        }
        return false;
    }
}
