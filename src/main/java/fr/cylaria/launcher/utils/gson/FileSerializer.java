/*
 * A Gson adapter that writes a File as its path string and reads it back from that string.
 */
package fr.cylaria.launcher.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Stores a File as its path.
 */
public final class FileSerializer implements JsonSerializer<File>, JsonDeserializer<File> {

    /**
     * The adapter holds no state, so one shared instance serves every registration.
     */
    public static final FileSerializer INSTANCE = new FileSerializer();

    private FileSerializer() {
    }

    @Override
    public JsonElement serialize(File file, Type type, JsonSerializationContext context) {
        // getPath keeps the path as given, so a relative path stays relative and is resolved again
        // on reading.
        return new JsonPrimitive(file.getPath());
    }

    @Override
    public File deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // The stored JSON value must be a string.
        return new File(json.getAsString());
    }
}
