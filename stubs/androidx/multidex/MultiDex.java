// Stand-in for androidx.multidex (not served here): androidx.multidex.MultiDex.
package androidx.multidex;

import android.content.Context;

/**
 * Installs the secondary dex files of an app. Classes on the JVM are not split into dex files,
 * so there is nothing to install.
 */
public class MultiDex {

    public static void install(Context context) {
    }
}
