/*
 * Plain holder for one Dailymotion video's data, with snake_case fields named as in the JSON and
 * tags kept as a RealmList of RealmString.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.RealmList;

public class Video_DailyMotion {
    public String id;
    public String title;
    public String description;
    public String created_time;
    public long views_total;
    public String duration;
    public String thumbnail_60_url;
    public String thumbnail_180_url;
    public String thumbnail_240_url;
    public String country;
    public RealmList<RealmString>tags;
}
