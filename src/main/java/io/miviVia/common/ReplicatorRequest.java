/*
 * Carries an endpoint's hashed email address and the IDs of its replicator-flavored public tags,
 * and converts them to and from a JSON object keyed by single letters that fromJSON reads back
 * from toJSON.
 */
package io.miviVia.common;

import io.miviVia.endpoint.Endpoint;
import org.json.JSONArray;
import org.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.ArrayList;
import java.util.List;

public final class ReplicatorRequest {

    /**
     * Wire keys; fromJSON switches on these same constants, so changing one changes both
     * directions.
     */
    private static final String HASHED_EMAIL_ADDRESS = "a";
    private static final String REPLICATOR_TAG_IDS = "b";

    public String hashedEmailAddress;
    public List<TagID> replicatorTagIDs = new ArrayList<>();

    public ReplicatorRequest() {}

    /**
     * Keeps only tags of flavor "io.miviVia.replicator", in the order getPublicTags yields them.
     */
    public ReplicatorRequest(Endpoint myEndpoint) {
        hashedEmailAddress = myEndpoint.getSignedEmailAddress().hashedEmailAddress;
        myEndpoint.getPublicTags().forEach(tag -> {
            if (tag.isTagFlavor("io.miviVia.replicator")) {
                replicatorTagIDs.add(tag.tagID);
            }
        });
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(HASHED_EMAIL_ADDRESS, hashedEmailAddress);
        // An empty list leaves out key "b", which fromJSON reads back as an empty list.
        if (!replicatorTagIDs.isEmpty()) {
            JSONArray array = new JSONArray();
            replicatorTagIDs.forEach(tagID -> array.put(tagID.toString()));
            result.put(REPLICATOR_TAG_IDS, array);
        }
        return result;
    }

    public static ReplicatorRequest fromJSON(JSONObject json) {
        ReplicatorRequest result = new ReplicatorRequest();
        // Unknown keys match no case and are skipped; a missing "a" leaves hashedEmailAddress
        // null.
        json.keySet().forEach(key -> {
            switch (key) {
                case HASHED_EMAIL_ADDRESS:
                    result.hashedEmailAddress = json.getString(key);
                    break;
                case REPLICATOR_TAG_IDS:
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.replicatorTagIDs.add(TagID.fromString(array.getString(i)));
                    }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
