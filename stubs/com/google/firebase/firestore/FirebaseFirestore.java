// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore is not served and its
// server can't be had): a small document store read from the JSON file that the system property
// "firestore.data" names, read again each time a query runs. The file holds collections of
// documents by id, each a map of fields; a string written as an ISO-8601 instant
// ("2024-05-01T10:00:00Z") is a timestamp.
package com.google.firebase.firestore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseFirestore {
    public static final String DATA_PROPERTY = "firestore.data";
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z");

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** The documents of one collection, by id, as they are in the file now. */
    static Map<String, Map<String, Object>> documents(String collection) throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null) throw new IOException("No Firestore data: the system property " + DATA_PROPERTY + " is not set");
        Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            JsonElement docs = new JsonParser().parse(reader).getAsJsonObject().get(collection);
            if (docs == null) return documents;
            for (Map.Entry<String, JsonElement> doc : docs.getAsJsonObject().entrySet()) {
                Map<String, Object> fields = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> field : ((JsonObject) doc.getValue()).entrySet()) {
                    fields.put(field.getKey(), value(field.getValue()));
                }
                documents.put(doc.getKey(), fields);
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable Firestore data in " + path, e);
        }
        return documents;
    }

    private static Object value(JsonElement element) {
        if (element.isJsonNull()) return null;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            return number == Math.rint(number) ? (Object) primitive.getAsLong() : (Object) number;
        }
        String text = primitive.getAsString();
        return TIMESTAMP.matcher(text).matches() ? Date.from(Instant.parse(text)) : text;
    }
}
