/*
 * Exercises tags inside the test process. Star tags are signed for a subject and must verify only
 * against that subject's bytes. A tag journal keeps whichever change has the latest timestamp and
 * rebuilds from its JSON. A dot tag added to a message links the message into the conversation
 * that collects that dot tag, and deleting the tag removes the link again.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageType;
import io.miviVia.security.SecurityManager;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.tag.TapBackType;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Tags and their journals. */
class TagTest extends InProcessCoreTest {

    @Test
    void starTagsAreSignedAndChecked() {
        final SecurityManager securityManager = SecurityManager.getInstance();
        final FederationID counterParty = new FederationID();
        // Rebuilding the tag from its printed JSON text checks that the signature survives
        // serialisation, not only the object in memory.
        final Tag friend = Tag.fromJSON(new JSONObject(Tag.starTag("friend", counterParty).toString()));
        assertTrue(securityManager.isStarTagValid(friend, counterParty.toByteArray()));
        // A different federation ID must fail, so the signature is bound to the subject it was
        // issued for.
        assertFalse(securityManager.isStarTagValid(friend, new FederationID().toByteArray()));
        // With only a name and a subject, the tag is owned by this core's own federation.
        assertTrue(friend.isOwner(EndpointFactory.getMyFederationID()));

        final FederationID owner = new FederationID();
        final Tag member = Tag.starTag("io.miviVia.replicator.team", owner, counterParty);
        assertTrue(securityManager.isStarTagValid(member, counterParty.toByteArray()));
        assertTrue(member.isTagFlavor("io.miviVia.replicator"));
        // A longer name sharing the prefix is not of that flavor, so the flavor test is more than
        // a plain prefix match.
        assertFalse(Tag.starTag("io.miviVia.replicatorish", counterParty).isTagFlavor("io.miviVia.replicator"));
        assertEquals(member.tagID, Tag.fromJSON(member.toJSON()).tagID);

        final Tag onConversation = Tag.starTag("seen", new ConversationID(owner));
        // Flipping one bit of the signature must make validation fail even for the right subject.
        onConversation.signature[0] ^= 1;
        assertFalse(securityManager.isStarTagValid(onConversation, new ConversationID(owner).toByteArray()));
    }

    @Test
    void theJournalKeepsTheLatestChangeAndSurvivesJSON() {
        final TagJournal journal = new TagJournal();
        final Tag hash = Tag.hashTag("news");
        // Timestamps decide the outcome: the add at 10 succeeds, the delete at 5 is older and
        // refused, the delete at 20 wins, and the re-add at 15 is older than that delete and
        // refused.
        assertTrue(journal.addTag(hash, 10));
        assertFalse(journal.deleteTag(hash, 5));
        assertTrue(journal.deleteTag(hash, 20));
        assertFalse(journal.addTag(hash, 15));
        assertTrue(journal.addTags(List.of(Tag.dotTag("later"), Tag.tabBack(TapBackType.like), Tag.starTag("s", new FederationID())), 30));

        // toString(0) gives compact JSON text that is parsed again, so the copy is built only from
        // serialised data.
        final TagJournal copy = TagJournal.fromJSON(new JSONObject(journal.toJSON().toString(0)));
        assertEquals(Set.copyOf(journal.getActiveTags()), Set.copyOf(copy.getActiveTags()));
        // The deletion of the hash tag at 20 must be kept through the round trip, not only the
        // active tags.
        assertTrue(copy.deletedTagReferences.containsKey(hash));

        final TagJournal other = new TagJournal();
        other.addTag(hash, 25);
        // The other journal's add at 25 is newer than the delete at 20, so merging brings the hash
        // tag back, and only once.
        journal.applyJournalFrom(other);
        assertTrue(journal.containsTag(hash));
        assertEquals(1, journal.getHashTags().size());
    }

    @Test
    void aDotTagBringsTheMessageIntoTheConversationThatCollectsIt() throws Exception {
        // The arguments are the ones TestApp's create command uses with no options: an open
        // standard conversation with the other flags off.
        final Conversation chat = ConversationFactory.createConversation("chat", ConversationType.standard, true, false, false, false);
        final Conversation work = ConversationFactory.createConversation("work", ConversationType.standard, true, false, false, false);
        final Tag dot = Tag.dotTag("work");
        // Registers work as the collector of this dot tag at time 1, before the message exists.
        DotTagFactory.addDotMessagesTag(work.getConversationID(), dot, 1);
        final Message message = MessageFactory.createMessage(chat.getConversationID(), new HyperContent(new BodyPart("0", "todo")),
                MessageType.normal, false, null);
        // The message must be written back before it is tagged.
        MessageFactory.waitForWriteBackToComplete();
        // Adding at time 2 records the dot tag for the message and puts the message into work. The
        // public journal stays empty, so dot tags are kept apart from public tags.
        MessageFactory.handleAddTag(dot, message.getMessageID(), 2, true);
        assertEquals(List.of(dot), DotTagFactory.getDotTags(message.getMessageID()));
        assertTrue(work.referencesMessage(message.getMessageID()));
        assertTrue(message.publicTagJournal.getActiveTags().isEmpty());

        // The delete at time 3 is later than the add at 2, so it removes the dot tag and work's
        // reference to the message.
        MessageFactory.handleDeleteTag(dot, message.getMessageID(), 3, true, true);
        assertTrue(DotTagFactory.getDotTags(message.getMessageID()).isEmpty());
        assertFalse(work.referencesMessage(message.getMessageID()));
    }
}
