// Stand-in for the mobile ad service (which is not rebuilt here); every ad it serves is blank, so
// there is nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
