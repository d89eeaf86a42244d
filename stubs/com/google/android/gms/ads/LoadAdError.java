// Stand-in for Google Mobile Ads' LoadAdError (ad services are not rebuilt).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
