/*
 * Persisted lecture record keyed by dmId, plus display helpers that turn its raw fields into
 * strings for lists. formattedDescription joins getLocation, getViews and createdDateFormatted.
 * Each part supplies its own " • " separator or an empty string, so a missing location or date
 * leaves no stray bullet. Every helper reads through the realmGet$ accessors, which Realm proxy
 * subclasses override for managed objects, so helpers should not read the fields directly. format
 * shortens view counts using the static suffixes map, which the static initializer fills once.
 */
package com.bravaren.islamicvideolectures.models;

import com.ocpsoft.pretty.time.PrettyTime;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_bravaren_islamicvideolectures_models_BayanRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

@RealmClass
public class Bayan implements RealmModel, com_bravaren_islamicvideolectures_models_BayanRealmProxyInterface {

    /**
     * Suffix letters for coolFormat, indexed by its recursion depth, one letter per power of 1000.
     */
    private static char[] suffixLetters = new char[]{'k', 'm', 'b', 't'};
    /**
     * Maps each threshold to its suffix in sorted order, so floorEntry finds the largest threshold
     * that does not exceed a value; it is filled in the static block.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    public String getLocation() {
        // The trailing " • " lets the views text follow directly; a null or empty location yields
        // "".
        return realmGet$location() != null && !realmGet$location().isEmpty() ? realmGet$location() + " •" + " " : "";
    }

    public String createdDateFormatted() {
        if (realmGet$createdDate() != null) {
            // createdDate relative to now ("2 years ago"), after a separator; empty without a date.
            return " •" + " " + new PrettyTime(new Date()).format(realmGet$createdDate());
        } else {
            return "";
        }
    }

    public String formattedDescription() {
        // Example: location Lahore, 1234 views and a created date give "Lahore • 1.2k views • "
        // followed by the relative date; without a location the text starts at the views.
        return getLocation() + getViews() + createdDateFormatted();
    }

    public String formattedDurationTime() {

        // duration is in seconds and is narrowed to int. Example: 3725 gives hour 1, minutes
        // 125/60=2 and seconds 5, so "01:02:05"; 125 gives "02:05". Locale.US keeps the digits
        // ASCII.
        int totalSeconds = (int) realmGet$duration();
        int hour = totalSeconds / 3600;
        if (hour == 0) {
            return String.format(Locale.US, "%02d:%02d", totalSeconds % 3600 / 60, totalSeconds % 60);
        } else {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, totalSeconds % 3600 / 60, totalSeconds % 60);
        }
    }

    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
    }

    public String getViews() {
        return format(realmGet$views()) + " views";
    }

    private static String coolFormat(double n, int iteration) {
        // Divides by 1000 and keeps one decimal: 1234 becomes 12 hundreds, then 1.2. Recursion
        // moves on to the next letter while the result is still 1000 or more.
        double d = ((long) n / 100) / 10.0;
        boolean isRound = (d * 10) % 10 == 0;

        return d < 1000 ?
                ((d > 99.9 || isRound || (!isRound && d > 9.99)
                        ? (int) d * 10 / 10 : d + "") + "" + (suffixLetters[iteration])) :
                coolFormat(d, iteration + 1);
    }

    public static String format(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return format(-Long.MAX_VALUE);
        // A negative value is formatted by its magnitude, with a leading minus sign.
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        // floorEntry cannot return null here, because value is at least 1000, the smallest key.
        // Values of a trillion and up still use G; for example, 5e12 gives "5000G".
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Example 1234: 1234/(1000/10)=12; since 12<100 and 1.2≠1, the result is "1.2k". 15000
        // gives 150, which has no decimal, so "15k"; 1000 gives 10, and 1.0 equals 1, so "1k".
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public String getImageUrl() {
        // A null or empty imageUrl falls back to the Dailymotion thumbnail address built from
        // dmId.
        return realmGet$imageUrl() != null && !realmGet$imageUrl().isEmpty() ? realmGet$imageUrl() : "http://www.dailymotion.com/thumbnail/video/" + realmGet$dmId();
    }

    /**
     * dmId is the primary key, so two stored records cannot share the same id.
     */
    @PrimaryKey
    public String dmId;
    public int languageId;
    public int categoryId;
    public int speakerId;
    /**
     * Seconds, as formattedDurationTime reads it.
     */
    public long duration;
    public long views;
    public String title;
    public Date createdDate;
    public String imageUrl;
    public String link;
    public String location;
    public boolean deleted;
    public int order;
    public Date updateTime;

    public Bayan() {
        // Managed proxy subclasses inject their Realm context here before use; plain instances
        // skip this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$dmId() {
        return dmId;
    }

    @Override
    public void realmSet$dmId(String dmId) {
        this.dmId = dmId;
    }

    @Override
    public int realmGet$languageId() {
        return languageId;
    }

    @Override
    public void realmSet$languageId(int languageId) {
        this.languageId = languageId;
    }

    @Override
    public int realmGet$categoryId() {
        return categoryId;
    }

    @Override
    public void realmSet$categoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public int realmGet$speakerId() {
        return speakerId;
    }

    @Override
    public void realmSet$speakerId(int speakerId) {
        this.speakerId = speakerId;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public long realmGet$views() {
        return views;
    }

    @Override
    public void realmSet$views(long views) {
        this.views = views;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public Date realmGet$createdDate() {
        return createdDate;
    }

    @Override
    public void realmSet$createdDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String realmGet$link() {
        return link;
    }

    @Override
    public void realmSet$link(String link) {
        this.link = link;
    }

    @Override
    public String realmGet$location() {
        return location;
    }

    @Override
    public void realmSet$location(String location) {
        this.location = location;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public Date realmGet$updateTime() {
        return updateTime;
    }

    @Override
    public void realmSet$updateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
