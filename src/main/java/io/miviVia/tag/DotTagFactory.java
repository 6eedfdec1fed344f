package io.miviVia.tag;

import io.miviVia.conversation.ConversationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.message.MessageID;
import org.json.JSONException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the dot tags of my federation: private tags on messages, newest change wins. The journals
 * are loaded from the secure file "dotTagJournals" when the class loads and saved to it after
 * every change.
 */
public final class DotTagFactory {

    private static final Logger LOG = Logger.getLogger(DotTagFactory.class.getSimpleName());

    private static final String DOT_TAG_JOURNALS_FILE_NAME = "dotTagJournals";

    private static final DotTagJournals JOURNALS = restoreJournals();

    private DotTagFactory() {
    }

    /**
     * A missing or malformed file (a malformed one is deleted) gives empty journals.
     */
    private static DotTagJournals restoreJournals() {
        final SecureFile secureFile = SecureFileSystem.getSecureFile(DOT_TAG_JOURNALS_FILE_NAME);
        if (!secureFile.isEmpty()) {
            try {
                final DotTagJournals result = DotTagJournals.fromJSON(secureFile.getJSONObject());
                LOG.log(Level.FINE, "There are dot tags on {0} messages", result.messageJournals.size());
                return result;
            } catch (JSONException | IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "Malformed dot tag journals file", ex);
                secureFile.delete();
            }
        }
        return new DotTagJournals();
    }

    private static synchronized void saveJournals() {
        final SecureFile secureFile = SecureFileSystem.createSecureFile(DOT_TAG_JOURNALS_FILE_NAME);
        secureFile.putJSON(JOURNALS.toJSON());
        secureFile.save();
        LOG.log(Level.FINER, "Saved dot tags of {0} messages", JOURNALS.messageJournals.size());
    }

    /**
     * @return true when the tag was added, that is no newer change of it is recorded
     */
    public static boolean addDotTag(final MessageID messageID, final Tag tag, final long when) {
        final boolean changed = JOURNALS.messageJournals.computeIfAbsent(messageID, key -> new TagJournal()).addTag(tag, when);
        if (changed) {
            saveJournals();
        }
        return changed;
    }

    /**
     * @return true when the deletion was recorded, that is no newer change of the tag is recorded
     */
    public static boolean deleteDotTag(final MessageID messageID, final Tag tag, final long when) {
        final boolean changed = JOURNALS.messageJournals.computeIfAbsent(messageID, key -> new TagJournal()).deleteTag(tag, when);
        if (changed) {
            saveJournals();
        }
        return changed;
    }

    /**
     * @return the dot tags my federation put on the message
     */
    public static List<Tag> getDotTags(final MessageID messageID) {
        final TagJournal journal = JOURNALS.messageJournals.get(messageID);
        return journal == null ? List.of() : journal.getActiveTags();
    }

    /**
     * Makes the conversation collect the messages that my federation gives this dot tag.
     *
     * @return true when the conversation did not collect them yet
     */
    public static boolean addDotMessagesTag(final ConversationID conversationID, final Tag tag, final long when) {
        final boolean changed = JOURNALS.conversationJournals.computeIfAbsent(conversationID, key -> new TagJournal()).addTag(tag, when);
        if (changed) {
            saveJournals();
        }
        return changed;
    }

    /**
     * @return true when the conversation collects the messages that carry this dot tag
     */
    public static boolean containsDotMessagesTag(final ConversationID conversationID, final Tag tag) {
        final TagJournal journal = JOURNALS.conversationJournals.get(conversationID);
        return (journal != null) && journal.containsTag(tag);
    }

    /**
     * Forgets the dot tags of a message that is gone.
     */
    public static void purgeDotTagJournal(final MessageID messageID) {
        if (JOURNALS.messageJournals.remove(messageID) != null) {
            saveJournals();
        }
    }
}
