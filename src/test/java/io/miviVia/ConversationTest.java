/*
 * Exercises conversations between two human cores, a and b, which are related once for the class.
 * Because b's relationship policy is autonomic, a's request is accepted without a user step, and
 * each side waits until it sees the other connected. Each test drives the cores with text commands
 * and waits for replies that match a regular expression. The helpers create a conversation on a,
 * have b join it by its conversation policy, post to it and wait until b reads the message. Since
 * a and b are shared by all tests, each test works in conversations it creates itself, and b's
 * conversation policy carries over from one test to the next.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversations and messages between two cores in a relationship. */
class ConversationTest {

    @TempDir
    static Path home;

    static TestNetwork.Core a;
    static TestNetwork.Core b;

    @BeforeAll
    static void relate() throws Exception {
        a = new TestNetwork.Core(home.resolve("a").toFile(), 43051, "human");
        b = new TestNetwork.Core(home.resolve("b").toFile(), 43052, "human");
        b.send("policy autonomic");
        a.send("request " + b.signet());
        a.await("connected " + b.endpointID + " true");
        b.await("connected " + a.endpointID + " true");
    }

    @AfterAll
    static void stop() throws Exception {
        a.close();
        b.close();
    }

    /**
     * The options are appended to the chat command, as " closed" is; the braced conversation ID in
     * the reply is captured and returned.
     */
    static String create(final String options) throws Exception {
        a.send("create chat" + options);
        return a.await("conversation (\\{\\S+\\})").group(1);
    }

    /** Creates a conversation on a, which b joins by its policy autonomic. */
    static String joinedConversation() throws Exception {
        // Reset first, because the policy test leaves b at vortex and the shared core keeps that
        // setting for later tests.
        b.send("convpolicy autonomic");
        final String conversationID = create("");
        a.send("invite " + conversationID + " " + b.federationID);
        // \Q and \E quote the ID, whose braces are regex syntax. Two subscribers means both a and
        // b have joined, and waiting on both sides means later posts find the join done.
        b.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 2 .*");
        a.poll("conversation " + conversationID, "subscribers \\Q" + conversationID + "\\E 2 .*");
        return conversationID;
    }

    static String post(final String conversationID, final String text) throws Exception {
        a.send("post " + conversationID + " " + text);
        return a.await("posted (\\{\\S+\\})").group(1);
    }

    /** A message of a posted in a conversation b joined, as b has read it. */
    static String[] readMessage(final String text) throws Exception {
        final String conversationID = joinedConversation();
        final String messageID = post(conversationID, text);
        // A message counts as delivered once b's read reply carries the posted text.
        b.poll("read " + messageID, "read \\Q" + messageID + "\\E " + text);
        return new String[]{conversationID, messageID};
    }

    @Test
    void invitationsFollowTheConversationPolicy() throws Exception {
        // An autonomic policy joins at once; user leaves the invite pending until acceptinvite;
        // vortex leaves it pending and logs that it cannot accept.
        joinedConversation();

        b.send("convpolicy user");
        final String waiting = create("");
        a.send("invite " + waiting + " " + b.federationID);
        b.poll("pending", "pending .*\\Q" + waiting + "\\E.*");
        b.send("acceptinvite " + waiting);
        a.poll("conversation " + waiting, "subscribers \\Q" + waiting + "\\E 2 .*");

        b.send("convpolicy vortex");
        final String declined = create("");
        a.send("invite " + declined + " " + b.federationID);
        b.poll("pending", "pending .*\\Q" + declined + "\\E.*");
        b.awaitLog("vortexCanNotAcceptConversation");
        // a repeated invite of the pending conversation is not reported as accepted
        a.send("invite " + declined + " " + b.federationID);
        // One invite line arrives for each of the two invites, and the pause gives any wrong
        // acceptance time to reach the log before the log is searched.
        b.await("conversation \\Q" + declined + "\\E invite conversation");
        b.await("conversation \\Q" + declined + "\\E invite conversation");
        Thread.sleep(500);
        // The ID holds double quotes, which the log writes escaped, so the search text escapes
        // them the same way.
        final String inLog = declined.replace("\"", "\\\"");
        assertTrue(b.log().lines().noneMatch(line -> line.contains("vortexAcceptConversation") && line.contains(inLog)), b.log());
        b.send("declineinvite " + declined);
        // The first alternative matches a pending list with no braced ID at all; the second
        // matches a list in which the lookahead finds no trace of the declined ID.
        b.poll("pending", "pending \\[[^{]*\\]|pending \\[(?!.*\\Q" + declined + "\\E).*");
        b.poll("conversation " + declined, "subscribers \\Q" + declined + "\\E none");
    }

    @Test
    void aPostedMessageReachesTheMemberWhereRepliesAreAllowed() throws Exception {
        readMessage("hello");
        // A conversation created closed refuses a post with an error saying replies are not
        // allowed.
        final String closed = create(" closed");
        a.send("post " + closed + " refused");
        a.await("error .*not allowed to reply.*");
    }

    @Test
    void aMessageTheMemberLacksIsFetched() throws Exception {
        b.send("convpolicy autonomic");
        // The post comes before b is invited, so b must fetch the message after joining in order
        // to read it.
        final String conversationID = create("");
        final String messageID = post(conversationID, "before");
        a.send("invite " + conversationID + " " + b.federationID);
        b.poll("read " + messageID, "read \\Q" + messageID + "\\E before");
    }

    @Test
    void editsReachTheMemberAndOthersMayNotEdit() throws Exception {
        final String[] ids = readMessage("draft");
        a.send("edit " + ids[0] + " " + ids[1] + " final");
        b.poll("read " + ids[1], "read \\Q" + ids[1] + "\\E final");
        // Only the owner may edit, so b's edit of a's message fails with noRightToChangeMessage.
        b.send("edit " + ids[0] + " " + ids[1] + " mine");
        b.await("updateFailed noRightToChangeMessage");
    }

    @Test
    void tagsReachTheMember() throws Exception {
        final String[] ids = readMessage("tagged");
        a.send("tag " + ids[1] + " hash news");
        a.send("tag " + ids[1] + " star favourite");
        // The dot tag never shows on b, which lists only the hash and star tags.
        a.send("tag " + ids[1] + " dot private");
        b.poll("tags " + ids[1], "tags \\Q" + ids[1] + "\\E \\[hash:news, star:favourite\\]");
        a.send("untag " + ids[1] + " hash news");
        b.poll("tags " + ids[1], "tags \\Q" + ids[1] + "\\E \\[star:favourite\\]");
    }

    @Test
    void aConversationCollectsTheMessagesGivenItsHashTag() throws Exception {
        final String[] ids = readMessage("sunny");
        final String weather = joinedConversation();
        // The second conversation collects messages tagged hash weather. Tagging the message from
        // the first conversation adds its ID to the list b sees, and untagging empties that list
        // again.
        a.send("collect " + weather + " weather");
        a.send("tag " + ids[1] + " hash weather");
        b.poll("conversation " + weather, "subscribers \\Q" + weather + "\\E 2 \\[\\Q" + ids[1] + "\\E\\]");
        a.send("untag " + ids[1] + " hash weather");
        b.poll("conversation " + weather, "subscribers \\Q" + weather + "\\E 2 \\[\\]");
    }

    @Test
    void aVoteIsCastOnMessagesOfOthersOnly() throws Exception {
        final String[] ids = readMessage("vote");
        b.send("vote " + ids[0] + " " + ids[1] + " up");
        b.poll("myvote " + ids[1], "myvote \\Q" + ids[1] + "\\E up");
        // A vote on one's own message is not recorded, so a's myvote stays none.
        a.send("vote " + ids[0] + " " + ids[1] + " up");
        a.poll("myvote " + ids[1], "myvote \\Q" + ids[1] + "\\E none");
    }

    @Test
    void theOwnerSeesWhoViewedItsMessage() throws Exception {
        final String[] ids = readMessage("viewed");
        b.send("view " + ids[1]);
        // The owner's viewer list holds b's federation ID after view and is empty after unview.
        a.poll("viewers " + ids[1], "viewers \\Q" + ids[1] + "\\E \\[" + b.federationID + "\\]");
        b.send("unview " + ids[1]);
        a.poll("viewers " + ids[1], "viewers \\Q" + ids[1] + "\\E \\[\\]");
    }

    @Test
    void propertiesSetByTheOwnerReachTheMember() throws Exception {
        final String[] ids = readMessage("named");
        a.send("name " + ids[1] + " headline");
        b.poll("getname " + ids[1], "name \\Q" + ids[1] + "\\E headline");
        // exportable starts true. Only the owner's changes count, so b's later attempt to set it
        // true leaves it false.
        b.poll("exportable " + ids[1], "exportable \\Q" + ids[1] + "\\E true");
        a.send("export " + ids[1] + " false");
        b.poll("exportable " + ids[1], "exportable \\Q" + ids[1] + "\\E false");
        a.send("trackviews " + ids[1] + " false");
        b.poll("tracked " + ids[1], "tracked \\Q" + ids[1] + "\\E false");
        b.send("export " + ids[1] + " true");
        b.poll("exportable " + ids[1], "exportable \\Q" + ids[1] + "\\E false");
    }

    @Test
    void aPastedMessageIsACopyInTheOtherConversation() throws Exception {
        final String[] ids = readMessage("copied");
        final String other = create("");
        a.send("copy " + ids[1]);
        a.send("paste " + other);
        // There is one subscriber because only a is in the new conversation. The lookahead ensures
        // that the single message there has an ID other than the original's, so paste made a copy.
        a.poll("conversation " + other, "subscribers \\Q" + other + "\\E 1 \\[(?!\\Q" + ids[1] + "\\E)\\{.*\\}\\]");
    }

    @Test
    void anOutcastMessageIsGoneAndADeletedOneLeavesTheConversation() throws Exception {
        final String[] ids = readMessage("unwanted");
        b.send("outcast " + ids[1]);
        b.poll("outcasts", "outcasts .*\\Q" + ids[1] + "\\E.*");
        // Outcasting hides the message on b alone: it is listed as outcast and reads as none.
        b.poll("read " + ids[1], "read \\Q" + ids[1] + "\\E none");

        final String[] deleted = readMessage("deleted");
        a.send("delete " + deleted[0] + " " + deleted[1]);
        b.poll("conversation " + deleted[0], "subscribers \\Q" + deleted[0] + "\\E 2 \\[\\]");
    }

    @Test
    void aMemberOutcastsForItselfAndDeletesOnlyItsOwnMessagesForAll() throws Exception {
        final String[] first = readMessage("first");
        final String conversationID = first[0];
        final String second = post(conversationID, "second");
        final String fourth = post(conversationID, "fourth");
        // b waits for the last of a's posts, so all three are present before it acts on them.
        b.poll("read " + fourth, "read \\Q" + fourth + "\\E fourth");
        b.send("outcast " + first[1]);
        b.send("delete " + conversationID + " " + fourth);
        b.send("post " + conversationID + " fifth");
        final String fifth = b.await("posted (\\{\\S+\\})").group(1);
        a.poll("conversation " + conversationID, "subscribers .*\\Q" + fifth + "\\E.*");
        b.send("delete " + conversationID + " " + fifth);
        // The lookaheads require a to still hold first and fourth, which b outcast or tried to
        // delete, while b's own fifth is gone for everyone.
        a.poll("conversation " + conversationID, "subscribers (?=.*\\Q" + first[1] + "\\E)(?=.*\\Q" + fourth + "\\E)(?!.*\\Q" + fifth + "\\E).*");
        a.poll("read " + first[1], "read \\Q" + first[1] + "\\E first");
        a.poll("read " + fourth, "read \\Q" + fourth + "\\E fourth");
        // On b the outcast first is gone, while a's second remains until a deletes it.
        b.poll("conversation " + conversationID, "subscribers (?!.*\\Q" + first[1] + "\\E)(?=.*\\Q" + second + "\\E).*");
        a.send("delete " + conversationID + " " + second);
        b.poll("conversation " + conversationID, "subscribers (?!.*\\Q" + second + "\\E).*");
    }
}
