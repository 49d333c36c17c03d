package ru.tinkoff.teleport.core;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashSet;

public class NoteDeserializer implements JsonDeserializer<NoteRequest> {
    /**
     * A separate plain Gson without this deserializer registered, so the fromJson call below does
     * not re-enter this method.
     */
    private static final Gson gson = new Gson();

    @Override
    public NoteRequest deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        // A permission field given as null comes back null. Each one is replaced by an empty
        // mutable set, so that the fallback roles can be added to it.
        NoteRequest note = gson.fromJson(jsonElement, type);
        if (note.owners == null) {
            note.owners = new HashSet<>();
        }

        if (note.readers == null) {
            note.readers = new HashSet<>();
        }

        if (note.writers == null) {
            note.writers = new HashSet<>();
        }

        if (note.runners == null) {
            note.runners = new HashSet<>();
        }

        return note;
    }
}
