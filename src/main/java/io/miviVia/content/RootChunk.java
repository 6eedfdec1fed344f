/*
 * Describes content sent as chunks: its ID, origin endpoint, chunk containers, file size, name,
 * type, rating, permissions and timestamps, held as public mutable fields and turned into JSON and
 * back. toJSON always writes every primitive and enum field and writes the origin, file name and
 * thumbnail URI only when they are not null; fromJSON needs every always-written key and leaves
 * the others null when they are missing. Two root chunks are equal when their IDs are equal,
 * whatever their other fields hold, so one can stay a map or set key while its fields change.
 */
package io.miviVia.content;

import io.miviVia.endpoint.EndpointID;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Describes one piece of content posted as chunks: its file attributes and the chunk messages in
 * ascending offset order.
 */
public final class RootChunk {

    /**
     * One-letter keys of the JSON form; renaming one stops fromJSON from reading JSON already
     * written with the old key.
     */
    private static final String ROOT_CHUNK_ID = "a";
    private static final String ORIGIN_ID = "b";
    private static final String CHUNK_CONTAINERS = "c";
    private static final String FILE_SIZE = "d";
    private static final String FILE_NAME = "e";
    private static final String FILE_TYPE = "f";
    private static final String FILE_CONTENT_RATING = "g";
    private static final String WRITE_PERMISSION = "h";
    private static final String EXECUTE_PERMISSION = "i";
    private static final String TRANSFER_TO_MY_FEDERATION = "j";
    private static final String CREATION_TIME = "k";
    private static final String LAST_MODIFIED_TIME = "l";
    private static final String LAST_ACCESS_TIME = "m";
    private static final String WHEN_CREATED = "n";
    private static final String LAST_CHANGED = "o";
    private static final String THUMBNAIL_URI = "p";

    /**
     * The only field equals and hashCode look at.
     */
    public final RootChunkID rootChunkID;
    public EndpointID originID;
    /**
     * Kept in the order the containers were added; neither this class nor fromJSON sorts them.
     * Copy-on-write lets toJSON iterate a snapshot.
     */
    public final List<ChunkContainer> chunkContainers = new CopyOnWriteArrayList<>();
    public long fileSize;
    public String fileName;
    /**
     * These defaults are what a new RootChunk serialises until they are set: type unknown, rating
     * U, write permission on, the other flags off and every time 0.
     */
    public FileType fileType = FileType.unknown;
    public ContentRating fileContentRating = ContentRating.U;
    public boolean writePermission = true;
    public boolean executePermission;
    public boolean transferToMyFederation;
    public long creationTime;
    public long lastModifiedTime;
    public long lastAccessTime;
    public long whenCreated;
    public long lastChanged;
    public String thumbnailURI;

    public RootChunk(final RootChunkID rootChunkID) {
        this.rootChunkID = rootChunkID;
    }

    public JSONObject toJSON() {
        final JSONArray containers = new JSONArray();
        chunkContainers.forEach(chunkContainer -> containers.put(chunkContainer.toJSON()));
        // Enums are written by name, so fromJSON's valueOf needs a name that still exists in the
        // enum, or it throws IllegalArgumentException.
        final JSONObject result = new JSONObject().put(ROOT_CHUNK_ID, rootChunkID.toString()).put(CHUNK_CONTAINERS, containers)
                .put(FILE_SIZE, fileSize).put(FILE_TYPE, fileType.name()).put(FILE_CONTENT_RATING, fileContentRating.name())
                .put(WRITE_PERMISSION, writePermission).put(EXECUTE_PERMISSION, executePermission)
                .put(TRANSFER_TO_MY_FEDERATION, transferToMyFederation).put(CREATION_TIME, creationTime)
                .put(LAST_MODIFIED_TIME, lastModifiedTime).put(LAST_ACCESS_TIME, lastAccessTime)
                .put(WHEN_CREATED, whenCreated).put(LAST_CHANGED, lastChanged);
        // The three nullable fields are left out when null instead of being written as JSON null.
        if (originID != null) result.put(ORIGIN_ID, originID.toString());
        if (fileName != null) result.put(FILE_NAME, fileName);
        if (thumbnailURI != null) result.put(THUMBNAIL_URI, thumbnailURI);
        return result;
    }

    public static RootChunk fromJSON(final JSONObject json) {
        final RootChunk result = new RootChunk(RootChunkID.fromString(json.getString(ROOT_CHUNK_ID)));
        final JSONArray containers = json.getJSONArray(CHUNK_CONTAINERS);
        for (int i = 0; i < containers.length(); i++) {
            result.chunkContainers.add(ChunkContainer.fromJSON(containers.getJSONObject(i)));
        }
        if (json.has(ORIGIN_ID)) result.originID = EndpointID.fromString(json.getString(ORIGIN_ID));
        result.fileSize = json.getLong(FILE_SIZE);
        // optString with a null default gives null when the key is absent, matching what toJSON
        // leaves out.
        result.fileName = json.optString(FILE_NAME, null);
        // valueOf throws when the stored name is not a constant of the enum, so the whole fromJSON
        // call fails.
        result.fileType = FileType.valueOf(json.getString(FILE_TYPE));
        result.fileContentRating = ContentRating.valueOf(json.getString(FILE_CONTENT_RATING));
        result.writePermission = json.getBoolean(WRITE_PERMISSION);
        result.executePermission = json.getBoolean(EXECUTE_PERMISSION);
        result.transferToMyFederation = json.getBoolean(TRANSFER_TO_MY_FEDERATION);
        result.creationTime = json.getLong(CREATION_TIME);
        result.lastModifiedTime = json.getLong(LAST_MODIFIED_TIME);
        result.lastAccessTime = json.getLong(LAST_ACCESS_TIME);
        result.whenCreated = json.getLong(WHEN_CREATED);
        result.lastChanged = json.getLong(LAST_CHANGED);
        result.thumbnailURI = json.optString(THUMBNAIL_URI, null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the ID counts, so two copies of one root chunk with different sizes or times are
        // equal.
        return rootChunkID.equals(((RootChunk) o).rootChunkID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rootChunkID);
    }

    @Override
    public String toString() {
        // Returns the full JSON form, so a log line shows every field.
        return toJSON().toString(0);
    }
}
