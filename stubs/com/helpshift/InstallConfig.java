// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.InstallConfig.
package com.helpshift;

/**
 * Options for Core.install; the app uses the defaults.
 */
public class InstallConfig {

    /**
     * Builds an InstallConfig with the default options.
     */
    public static class Builder {

        public InstallConfig build() {
            return new InstallConfig();
        }
    }
}
