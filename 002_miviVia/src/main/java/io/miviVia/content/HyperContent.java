package io.miviVia.content;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content of a message or conversation: its body parts in order.
 */
public final class HyperContent {

    /**
     * The content type of real-time session data.
     */
    public static final String RTS_DATA = "12";

    private final List<BodyPart> bodyParts = new CopyOnWriteArrayList<>();

    public HyperContent() {
    }

    public HyperContent add(final BodyPart bodyPart) {
        bodyParts.add(bodyPart);
        return this;
    }

    /**
     * @return true when the content carries real-time session data
     */
    public boolean isRTSControl() {
        return bodyParts.stream().anyMatch(bodyPart -> RTS_DATA.equals(bodyPart.contentType));
    }

    public JSONArray toJSON() {
        final JSONArray result = new JSONArray();
        bodyParts.forEach(bodyPart -> result.put(bodyPart.toJSON()));
        return result;
    }

    public static HyperContent fromJSON(final JSONArray json) {
        final HyperContent result = new HyperContent();
        for (int i = 0; i < json.length(); i++) {
            result.bodyParts.add(BodyPart.fromJSON(json.getJSONObject(i)));
        }
        return result;
    }
}
