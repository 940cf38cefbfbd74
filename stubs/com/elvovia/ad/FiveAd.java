// Stand-in for the Five ad SDK: set up once per process with the app's config.
package com.elvovia.ad;

import android.content.Context;

public class FiveAd {
    private static FiveAdConfig config;

    public static boolean isInitialized() {
        return config != null;
    }

    public static void initialize(Context context, FiveAdConfig adConfig) {
        config = adConfig;
    }
}
