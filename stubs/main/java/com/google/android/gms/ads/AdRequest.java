/* Stand-in for the Google Mobile Ads SDK's AdRequest: no ads are requested here. */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
