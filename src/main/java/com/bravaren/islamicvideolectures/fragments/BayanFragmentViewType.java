/*
 * Kinds of fragment screen; paramName returns the fixed key string for this value.
 */
package com.bravaren.islamicvideolectures.fragments;

public enum BayanFragmentViewType {
    Home, Trending, Category, Account, Playstlists, VideoPlay, Speaker;

    public static String paramName() {
        return "fragmentViewType";
    }
}
