/*
 * Keeps a last-writer-wins record of which tags are applied and which were removed, each stamped
 * with the time of its last change, so journals from different sources can be merged. addTag and
 * deleteTag move a tag between the active and deleted maps only when the given time is not older
 * than the record in the other map. Within their own map, they refresh a record only when the time
 * is strictly newer. One lock serialises those updates, the JSON export and several queries, and
 * the deleted map is capped by evicting its oldest entry.
 */
package io.miviVia.tag;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;
import io.miviVia.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public final class TagJournal {

    private static final String ACTIVE_TAG_REFERENCES = "a";
    private static final String DELETED_TAG_REFERENCES = "b";
    /**
     * Cap on deletion records kept; beyond it, deleteTag drops the entry with the smallest
     * timestamp.
     */
    private static final int MAXIMUM_DELETED_TAGS = 200;

    /**
     * Keys follow Tag.equals, so each map holds at most one star tag per owner. Writes that bypass
     * addTag or deleteTag skip both the lock and the timestamp rules.
     */
    public final ConcurrentMap<Tag, Long> activeTagReferences = new ConcurrentHashMap<>();
    public final ConcurrentMap<Tag, Long> deletedTagReferences = new ConcurrentHashMap<>();
    private final ReentrantLock journalLock = new ReentrantLock();

    public TagJournal() {
    }

    /**
     * Copies entries into new maps, but the Tag objects themselves are shared with the source
     * journal.
     */
    public TagJournal(TagJournal journal) {
        this.activeTagReferences.putAll(journal.activeTagReferences);
        this.deletedTagReferences.putAll(journal.deletedTagReferences);
    }

    public boolean isEmpty() {
        return this.activeTagReferences.isEmpty() && this.deletedTagReferences.isEmpty();
    }

    /**
     * Each map becomes a JSON object whose keys are a tag's compact JSON text and whose values are
     * its timestamps.
     */
    public JSONObject toJSON() {
        try {
            JSONObject result = new JSONObject();

            JSONObject activityMap = new JSONObject();
            journalLock.lock();
            this.activeTagReferences.forEach((tag, when) -> activityMap.put(tag.toJSON().toString(0), when));
            result.put(ACTIVE_TAG_REFERENCES, activityMap);

            JSONObject deletedMap = new JSONObject();
            this.deletedTagReferences.forEach((tag, when) -> deletedMap.put(tag.toJSON().toString(0), when));
            result.put(DELETED_TAG_REFERENCES,deletedMap);
            return result;
        } finally {
            journalLock.unlock();
        }
    }

    /**
     * Parses each key string back into a Tag. Unless the device type is mcp, active star tags
     * without a public key are dropped; on mcp they are kept and given the key SecurityManager
     * returns for their owner. Deleted entries skip that check. Entries go straight into the maps,
     * so of several tags that compare equal, only the last one iterated survives.
     */
    public static TagJournal fromJSON(JSONObject json) {
        TagJournal result = new TagJournal();


        json.keySet().forEach(key -> {
            switch (key) {
                case ACTIVE_TAG_REFERENCES -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(tagString -> {
                        Tag tag = Tag.fromJSON(new JSONObject(tagString));
                        if (!MiviVia.getDeviceType().equals(DeviceType.mcp)) {
                            // Normal operation
                            if (!tag.isStarTag() || tag.publicKey != null) {
                                result.activeTagReferences.put(tag, map.getLong(tagString));
                            }
                        } else {
                            // MCP behavior, add tag anyway.
                            if (tag.isStarTag() && tag.publicKey == null) {
                                tag.publicKey = SecurityManager.getInstance().getEncodedAuxPublicKey(tag.ownerID);
                            }
                            result.activeTagReferences.put(tag, map.getLong(tagString));
                        }
                    });
                }
                case DELETED_TAG_REFERENCES -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(tagString -> result.deletedTagReferences.put(Tag.fromJSON(new JSONObject(tagString)), map.getLong(tagString)));
                }
            }
        });
        return result;
    }

    /**
     * Example: with a deletion record at 100, addTag(tag, 90) returns false. addTag(tag, 100)
     * clears the deletion and, with no active record, stores 100 and returns true. An equal time
     * thus lets an add beat a delete, but an existing active record is replaced only by a strictly
     * newer time.
     */
    public boolean addTag(Tag tag, long lastChanged) {
        try {
            this.journalLock.lock();

            // First we check the delete tag records
            Long currentTime = this.deletedTagReferences.get(tag);
            if (currentTime != null) {
                if (lastChanged < currentTime) return false;
                else {
                    this.deletedTagReferences.remove(tag);
                }
            }

            currentTime = this.activeTagReferences.get(tag);
            if (currentTime != null) {
                // We have a record with the tag - let's make sure we have reasons to update the record
                if (lastChanged > currentTime) {
                    // We have reasons to update the tag record
                    this.activeTagReferences.remove(tag);
                    this.activeTagReferences.put(tag, lastChanged);
                    return true;
                } else if (lastChanged < currentTime) {
                    // Apparently the record is more relevant, than you want to add.
                    return false;
                } else {
                    // Just the same date of change for the tag.
                    return false;
                }
            } else {
                // We don't have a record for the tag. Let's add it.
                this.activeTagReferences.put(tag, lastChanged);
                return true;
            }
        } finally {
            this.journalLock.unlock();
        }
    }

    /**
     * Mirror of addTag: an active record newer than lastChanged blocks the delete, and an equal
     * time removes it. True is returned only when a deletion record is created or advanced. So
     * removing an active tag while an equal or newer deletion record already exists still returns
     * false.
     */
    public boolean deleteTag(Tag tag, long lastChanged) {
        try {
            this.journalLock.lock();
            // First we check journal for existence of tag
            Long currentTime = this.activeTagReferences.get(tag);
            if (currentTime != null) {
                if (lastChanged < currentTime) return false;
                else {
                    this.activeTagReferences.remove(tag);
                }
            }

            // Then we delete tag only if it does not exist already.
            currentTime = this.deletedTagReferences.get(tag);
            if (currentTime != null) {
                // We have a deleted record with the tag - let's make sure we have reasons to update the record
                if (lastChanged > currentTime) {
                    // We have reasons to update the tag record
                    this.deletedTagReferences.remove(tag);
                    this.deletedTagReferences.put(tag, lastChanged);
                    return true;
                } else if (lastChanged < currentTime) {
                    // Apparently the record is more relevant, than you want to delete. Return false
                    return false;
                } else {
                    // Just the same date of change for the tag. Return false
                    return false;
                }
            } else {
                // We don't have a record for the tag. Let's add it.
                this.deletedTagReferences.put(tag, lastChanged);

                // We must make sure that we don't have too many deleted tags
                if (deletedTagReferences.size() > MAXIMUM_DELETED_TAGS) {
                    // Linear scan for the smallest timestamp. On ties the first entry iterated is
                    // chosen, and the tag just added can itself be evicted if its time is the
                    // oldest.
                    currentTime = Long.MAX_VALUE;
                    Tag oldestTag = null;

                    for (Map.Entry<Tag, Long> entry : deletedTagReferences.entrySet()) {
                        if (entry.getValue() < currentTime) {
                            currentTime = entry.getValue();
                            oldestTag = entry.getKey();
                        }
                    }

                    // Delete oldest tag
                    deletedTagReferences.remove(oldestTag);
                }
                return true;
            }
        } finally {
            this.journalLock.unlock();
        }
    }

    /**
     * The non-short-circuit | over the stream processes every tag, and the result is true if any
     * single call changed the journal. Each call locks separately, so the batch is not atomic.
     */
    public boolean addTags(List<Tag> list, long time) {
        return list.stream()
                .map(tag -> addTag(tag, time))
                .reduce(false, (accumulator, item) -> accumulator | item);
    }

    public boolean deleteTags(List<Tag> list, long time) {
        return list.stream()
                .map(tag -> deleteTag(tag, time))
                .reduce(false, (accumulator, item) -> accumulator | item);
    }

    /**
     * Snapshot copy of the active keys, taken without the lock.
     */
    public List<Tag> getActiveTags() {
        return new ArrayList<>(this.activeTagReferences.keySet());
    }

    /**
     * Builds a new list of the active tags whose type matches, holding the lock while iterating.
     */
    public List<Tag> getTagsByteType(TagType tagType) {
        try {
            journalLock.lock();
            ArrayList<Tag> result = new ArrayList<>();
            this.activeTagReferences.forEach((tag, time) -> {
                if (tagType.equals(tag.tagType)) result.add(tag);
            });
            return result;
        } finally {
            journalLock.unlock();
        }
    }

    public List<Tag> getDotTags() {
        return getTagsByteType(TagType.dot);
    }

    public List<Tag> getHashTags() {
        return getTagsByteType(TagType.hash);
    }

    public List<Tag> getStarTags() {
        return getTagsByteType(TagType.star);
    }

    public List<Tag> getTapBacks() {
        return getTagsByteType(TagType.tapBack);
    }

    public boolean containsTag(Tag tag) {
        return this.activeTagReferences.containsKey(tag);
    }

    /**
     * Tap-backs made by tabBack can match here, since they record this endpoint as owner.
     */
    public boolean containsTagOwner(FederationID ownerID) {
        try {
            journalLock.lock();
            for (Tag tag : activeTagReferences.keySet()) {
                if (tag.isOwner(ownerID)) return true;
            }
            return false;
        } finally {
            journalLock.unlock();
        }
    }

    /**
     * Counts active tags only; deletion records are excluded, unlike in isEmpty.
     */
    public long size() {
        return this.activeTagReferences.size();
    }

    /**
     * Replays the other journal through addTag, then deleteTag. Example: if the other journal
     * holds a tag active at 50 and deleted at 80, and this journal has no record of it, it ends
     * deleted at 80. Each entry locks separately, so the merge as a whole is not atomic.
     */
    public void applyJournalFrom(TagJournal tagJournal) {
        tagJournal.activeTagReferences.forEach(this::addTag);
        tagJournal.deletedTagReferences.forEach(this::deleteTag);
    }


}
