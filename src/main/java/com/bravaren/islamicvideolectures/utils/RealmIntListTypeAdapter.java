/*
 * Gson adapter that writes a RealmList of RealmInt as a flat JSON array of numbers and reads such
 * an array back into a new list.
 */
package com.bravaren.islamicvideolectures.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.bravaren.islamicvideolectures.models.RealmInt;

import io.realm.RealmList;

import java.io.IOException;

public class RealmIntListTypeAdapter extends TypeAdapter<RealmList<RealmInt>> {

    /**
     * Wrapping the adapter in nullSafe turns a null list into JSON null and JSON null back into
     * null, so write and read never receive null themselves.
     */
    public static final TypeAdapter<RealmList<RealmInt>> INSTANCE =
            new RealmIntListTypeAdapter().nullSafe();

    private RealmIntListTypeAdapter () {
        // singleton
    }

    @Override
    public void write(JsonWriter out, RealmList<RealmInt> value) throws IOException {
        out.beginArray();
        for (RealmInt realmInt : value)
            out.value(realmInt.value);
        out.endArray();
    }

    @Override
    public RealmList<RealmInt> read(JsonReader in) throws IOException {
        RealmList<RealmInt> realmInts = new RealmList<>();
        in.beginArray();
        // Each element must be an integer, because nextInt throws on any other token; an empty
        // array yields an empty list.
        while (in.hasNext())
            realmInts.add(new RealmInt(in.nextInt()));
        in.endArray();
        return realmInts;
    }
}
