// Stand-in for the mobile ad service's AdRequest (blank ads; the request carries nothing).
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
