// Stand-in for the mobile ad service (which is not rebuilt here); every ad it serves is blank.
// MobileAds.initialize only records that the service was initialised.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static volatile String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    static boolean isInitialized() {
        return appId != null;
    }
}
