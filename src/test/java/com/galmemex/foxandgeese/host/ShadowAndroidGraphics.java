package com.galmemex.foxandgeese.host;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no EGL: the GL 2.0 check that libGDX asks it in onCreate is answered yes.
 */
@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {

    @Implementation
    protected boolean checkGL20() {
        // Always yes, without asking any GL.
        return true;
    }
}
