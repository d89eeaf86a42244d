/*
 * Builds a default ad request with no targeting or test devices set.
 */
package com.bravaren.islamicvideolectures.utils;

import com.google.android.gms.ads.AdRequest;

public class AdBuilder {

    public static AdRequest get() {
        return new AdRequest.Builder()
                .build();
    }
}
