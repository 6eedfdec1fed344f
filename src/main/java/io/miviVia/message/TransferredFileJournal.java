package io.miviVia.message;

import io.miviVia.content.RootChunkID;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The content that finished transferring, with the path it was written to (null when it was not
 * written to a file). Each record saves the journal through MessageFactory.
 */
public final class TransferredFileJournal {

    private static final String JOURNAL = "a";

    /**
     * Synchronized rather than concurrent, because a path may be null.
     */
    public final Map<RootChunkID, String> journal = Collections.synchronizedMap(new HashMap<>());

    public TransferredFileJournal() {
    }

    /**
     * @return the path, or null when the content was not transferred to a file
     */
    public String getTransferredFilePath(final RootChunkID rootChunkID) {
        return journal.get(rootChunkID);
    }

    public boolean isFileTransferred(final RootChunkID rootChunkID) {
        return journal.containsKey(rootChunkID);
    }

    /**
     * Records the content and saves the journal at once.
     */
    public void recordTransferredFile(final RootChunkID rootChunkID, final String filePath) {
        journal.put(rootChunkID, filePath);
        MessageFactory.writeBackTransferredFileJournal();
    }

    public TransferredFileJournal createCopy() {
        final TransferredFileJournal result = new TransferredFileJournal();
        synchronized (journal) {
            result.journal.putAll(journal);
        }
        return result;
    }

    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        synchronized (journal) {
            journal.forEach((rootChunkID, filePath) -> map.put(rootChunkID.toString(), (filePath != null) ? filePath : JSONObject.NULL));
        }
        return new JSONObject().put(JOURNAL, map);
    }

    public static TransferredFileJournal fromJSON(final JSONObject json) {
        final TransferredFileJournal result = new TransferredFileJournal();
        final JSONObject map = json.getJSONObject(JOURNAL);
        map.keySet().forEach(key -> result.journal.put(RootChunkID.fromString(key), map.isNull(key) ? null : map.getString(key)));
        return result;
    }
}
