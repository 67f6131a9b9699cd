// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.Core.
package com.helpshift;

import android.app.Application;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

/**
 * The Helpshift core: takes the API provider, the install keys, the logged-in user and the
 * language the support screens use.
 */
public class Core {

    private static Support apiProvider;

    public static void init(Support provider) {
        apiProvider = provider;
    }

    /**
     * As in the SDK, install needs init first; without it the InstallException is thrown.
     */
    public static void install(Application application, String apiKey, String domainName, String appId, InstallConfig installConfig) throws InstallException {
        if (apiProvider == null) {
            throw new InstallException("Core.init must be called before install");
        }
    }

    /**
     * Empty here; Helpshift logs this user in for support.
     */
    public static void login(HelpshiftUser helpshiftUser) {
    }

    public static void setSDKLanguage(String language) {
    }
}
