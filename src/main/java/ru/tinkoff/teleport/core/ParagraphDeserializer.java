/*
 * Builds a ParagraphRequest from a JSON object field by field instead of binding it automatically.
 * The keys id, title and text become strings, dateCreated and dateUpdated become LocalDateTime
 * values, and config is passed back to the Gson context as a string-keyed map. Shebang and
 * position are never set here.
 */
package ru.tinkoff.teleport.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class ParagraphDeserializer implements JsonDeserializer<ParagraphRequest> {
    @Override
    public ParagraphRequest deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = jsonElement.getAsJsonObject();
        ParagraphRequest paragraph = new ParagraphRequest();
        paragraph.setUuid(getString(obj.get("id")));
        paragraph.setTitle(getString(obj.get("title")));
        paragraph.setText(getString(obj.get("text")));
        paragraph.setCreated(parseDateTime(obj.get("dateCreated")));
        paragraph.setUpdated(parseDateTime(obj.get("dateUpdated")));

        // Delegating to the context lets config hold nested JSON of any shape, decoded by Gson's
        // generic map handling.
        paragraph.setConfig(context.deserialize(
            jsonElement.getAsJsonObject().get("config"), new TypeToken<Map<String, Object>>() {}.getType()));

        return paragraph;
    }

    /**
     * Only an absent key gives the empty string. A present value always goes through getAsString.
     */
    private String getString(JsonElement obj) {
        if (obj != null) {
            return obj.getAsString();
        }

        return "";
    }

    /**
     * The pattern requires exactly three fraction digits, so a timestamp without milliseconds
     * makes LocalDateTime.parse throw DateTimeParseException.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private LocalDateTime parseDateTime(JsonElement obj) {
        // A missing date key leaves the field null, unlike the string fields, which default to
        // empty.
        if (obj == null) {
            return null;
        }

        return LocalDateTime.parse(obj.getAsString(), formatter);
    }
}
