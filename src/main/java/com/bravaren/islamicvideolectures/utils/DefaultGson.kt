package com.bravaren.islamicvideolectures.utils

import com.bravaren.islamicvideolectures.models.RealmInt
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.realm.RealmList

/**
 * The Gson that reads the DailyMotion models; RealmList<RealmInt> is read as a plain int array.
 */
fun getDefaultGson(): Gson = GsonBuilder()
    .registerTypeAdapter(object : TypeToken<RealmList<RealmInt>>() {}.type, RealmIntListTypeAdapter.INSTANCE)
    .create()
