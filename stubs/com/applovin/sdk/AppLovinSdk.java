// Stand-in for the AppLovin SDK: its .aar is served, but it needs androidx.core, which is not,
// so it cannot run on this host. Only the members AndroidLauncher calls.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static AppLovinSdk instance;
    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private boolean initialized;

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
        this.sdkKey = sdkKey;
        this.settings = settings;
    }

    public static void initializeSdk(Context context) {
        getInstance(null, new AppLovinSdkSettings(context), context).initializeSdk();
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(sdkKey, settings);
        }
        return instance;
    }

    public void initializeSdk() {
        // Only sets a flag; the real SDK starts its services.
        initialized = true;
    }
}
