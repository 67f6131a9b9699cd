// Stand-in for the AppLovin SDK (see AppLovinSdk.java): settings made for a context.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {

    public AppLovinSdkSettings(Context context) {
    }
}
