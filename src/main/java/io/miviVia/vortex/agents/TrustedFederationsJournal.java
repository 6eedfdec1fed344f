/*
 * Records which federations are trusted and since when, and which ones recently stopped being
 * trusted and when. A competing add or remove for the same federation is settled by its time, so
 * an older request loses to a newer one. Changes made with iDidThis set are also marked in
 * dirtyMap as add or remove, and stay there until clearDirty takes them out with the matching
 * flavor. The whole journal, pending marks included, round-trips through a JSONObject with
 * single-letter keys. getCopy builds a copy from that JSON form.
 */
package io.miviVia.vortex.agents;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public final class TrustedFederationsJournal {

    private static final String TRUSTED_FEDERATIONS = "a";
    private static final String NO_LONGER_TRUSTED_FEDERATIONS = "b";
    private static final String DIRTY_MAP = "c";

    /**
     * Maps a federation to the time it was last trusted. Reads such as isFederationTrusted,
     * getTrustedFederations and toJSON don't take LOCK, while add and remove change it under LOCK.
     */
    final ConcurrentMap<FederationID, Long> trustedFederations = new ConcurrentHashMap<>();

    /**
     * Makes the check-then-act across both maps in add and remove atomic. It also guards
     * noLongerTrustedFederations, a plain LinkedHashMap, while toJSON iterates it.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    private static final int MAXIMUM_NO_LONGER_TRUSTED_FEDERATIONS = 200;
    /**
     * Kept in insertion order (accessOrder false), and it drops the oldest inserted entry once the
     * size passes 200. For example, the 201st distinct federation put evicts the first one
     * inserted. Re-putting an existing key keeps its place, so a newer removal time does not
     * protect it from eviction.
     */
    public final LinkedHashMap<FederationID, Long> noLongerTrustedFederations = new LinkedHashMap<FederationID, Long>(MAXIMUM_NO_LONGER_TRUSTED_FEDERATIONS, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<FederationID, Long> eldest) {
            return MAXIMUM_NO_LONGER_TRUSTED_FEDERATIONS < size();
        }
    };

    /**
     * Saved in JSON by name() and read back with valueOf, so renaming a constant makes saved dirty
     * entries fail with IllegalArgumentException.
     */
    public enum DirtyFlavor { add, remove }

    /**
     * Marks every trusted federation as add, overwriting any pending remove for the same ID. It
     * returns false and marks nothing when none are trusted.
     */
    public boolean dirtyAllTrustedFederations() {
        if (this.trustedFederations.isEmpty())
            return false;

        this.trustedFederations.forEach((federationID, time) ->
            this.dirtyMap.put(federationID, DirtyFlavor.add)
        );

        return true;
    }

    /**
     * The two-argument remove deletes only if the pending flavor still matches. So clearing an add
     * after a later remove replaced it keeps the remove pending.
     */
    boolean clearDirty(FederationID federationID, DirtyFlavor dirtyFlavor) {
        return this.dirtyMap.remove(federationID, dirtyFlavor);
    }

    /**
     * Pending local changes, one flavor per federation. A later put replaces the earlier flavor,
     * so only the latest action stays pending.
     */
    public final ConcurrentMap<FederationID, DirtyFlavor> dirtyMap = new ConcurrentHashMap<>();

    /**
     * Round-trips through JSON, so the copy gets its own maps, dirty marks included; later changes
     * to either one don't show in the other.
     */
    public TrustedFederationsJournal getCopy() {
        return TrustedFederationsJournal.fromJSON(toJSON());
    }

    /**
     * Empty sections are left out; fromJSON then leaves those maps empty, so an empty journal
     * round-trips as an empty object.
     */
    public JSONObject toJSON() {

        JSONObject result = new JSONObject();
        if (!this.trustedFederations.isEmpty()) {
            JSONObject map = new JSONObject();
            this.trustedFederations.forEach((federationID, time) ->
                    map.put(federationID.toString(), time)
            );
            result.put(TRUSTED_FEDERATIONS, map);
        }
        if (!this.noLongerTrustedFederations.isEmpty()) {
            JSONObject map = new JSONObject();
            try {
                this.LOCK.lock();
                this.noLongerTrustedFederations.forEach((federationID, time) ->
                        map.put(federationID.toString(), time)
                );
            } finally {
                this.LOCK.unlock();
            }
            result.put(NO_LONGER_TRUSTED_FEDERATIONS, map);
        }
        if (!this.dirtyMap.isEmpty()) {
            JSONObject map = new JSONObject();
            this.dirtyMap.forEach((federationID, dirtyFlavor) ->
                    map.put(federationID.toString(), dirtyFlavor.name())
            );
            result.put(DIRTY_MAP, map);
        }
        return result;
    }

    public static TrustedFederationsJournal fromJSON(JSONObject json) {

        TrustedFederationsJournal result = new TrustedFederationsJournal();
        // Missing keys leave their map empty, and unknown keys are skipped. Puts into
        // noLongerTrustedFederations go through the eviction rule, so more than 200 saved entries
        // keep only the last 200 inserted.
        json.keySet().forEach(key -> {
            switch (key) {
                case TRUSTED_FEDERATIONS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(federationIDString ->
                            result.trustedFederations.put(FederationID.fromString(federationIDString), map.getLong(federationIDString)));
                }
                case NO_LONGER_TRUSTED_FEDERATIONS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(federationIDString ->
                            result.noLongerTrustedFederations.put(FederationID.fromString(federationIDString), map.getLong(federationIDString)));
                }
                case DIRTY_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(federationIDString ->
                            result.dirtyMap.put(FederationID.fromString(federationIDString), DirtyFlavor.valueOf(map.getString(federationIDString))));
                }
            }
        });

        return result;
    }

    @Override
    public String toString() {
        return this.toJSON().toString(0);
    }

    /**
     * Returns a snapshot; later trust changes don't show in the list.
     */
    public List<FederationID> getTrustedFederations() {
        return new ArrayList<>(this.trustedFederations.keySet());
    }

    public boolean isFederationTrusted(FederationID federationID) {
        return this.trustedFederations.containsKey(federationID);
    }

    /**
     * Returns true when the trust state or its time changed. Example: if the federation was
     * removed at 100, an add at 90 returns false, while an add at 120 drops the removal and trusts
     * it from 120.
     */
    public boolean addTrustedFederation(FederationID federationID, long when, boolean iDidThis) {
        long lastTime;
        try {
            this.LOCK.lock();
            if (this.noLongerTrustedFederations.containsKey(federationID)) {
                lastTime = this.noLongerTrustedFederations.get(federationID);
                // Strict comparison: an add with the same time as the removal still goes through.
                if (lastTime > when)
                    return false;

                this.noLongerTrustedFederations.remove(federationID);
            }
            if (this.trustedFederations.containsKey(federationID)) {
                lastTime = this.trustedFederations.get(federationID);
                // Only a newer time refreshes an already trusted entry, and this path never marks
                // it dirty, even with iDidThis.
                if (lastTime < when) {
                    this.trustedFederations.put(federationID, when);
                    return true;
                }
                return false;
            }
            this.trustedFederations.put(federationID, when);
            if (iDidThis)
                this.dirtyMap.put(federationID, DirtyFlavor.add);
            return true;
        } finally {
            this.LOCK.unlock();
        }
    }

    /**
     * Mirrors addTrustedFederation. Example: if trusted at 100, a remove at 90 returns false,
     * while a remove at 100 or later drops the trust and records the removal time.
     */
    public boolean removeTrustedFederation(FederationID federationID, long when, boolean iDidThis) {
        long lastTime;
        try {
            this.LOCK.lock();
            if (this.trustedFederations.containsKey(federationID)) {
                lastTime = this.trustedFederations.get(federationID);
                if (lastTime > when)
                    return false;

                this.trustedFederations.remove(federationID);
            }
            if (this.noLongerTrustedFederations.containsKey(federationID)) {
                lastTime = this.noLongerTrustedFederations.get(federationID);
                // Only a newer time moves an existing removal forward; an equal or older one
                // returns false.
                if (lastTime < when) {
                    this.noLongerTrustedFederations.put(federationID, when);
                    return true;
                }
                return false;
            }
            // This put can evict the oldest distrusted entry once the map holds more than 200.
            this.noLongerTrustedFederations.put(federationID, when);
            if (iDidThis)
                this.dirtyMap.put(federationID, DirtyFlavor.remove);
            return true;
        } finally {
            this.LOCK.unlock();
        }
    }

    /**
     * Journals are equal when they trust, and no longer trust, the same federations since the same
     * times; what is still to be sent is not part of it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrustedFederationsJournal that = (TrustedFederationsJournal) o;
        return trustedFederations.equals(that.trustedFederations) && new HashMap<>(noLongerTrustedFederations).equals(new HashMap<>(that.noLongerTrustedFederations));
    }

    @Override
    public int hashCode() {
        // Hashes the same two maps that equals compares, leaving dirtyMap out so equal journals
        // hash alike.
        return Objects.hash(trustedFederations, new HashMap<>(noLongerTrustedFederations));
    }
}
