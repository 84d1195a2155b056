// Stand-in for AdMob's AdRequest (ads are not served here): a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * Only build() is given, unlike AdMob's Builder.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
