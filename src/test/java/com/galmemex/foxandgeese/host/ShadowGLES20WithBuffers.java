package com.galmemex.foxandgeese.host;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 answers compile and link status only for the int[] calls; libGDX asks
 * through IntBuffers, and needs a non-null GL string.
 */
@Implements(GLES20.class)
public class ShadowGLES20WithBuffers extends ShadowGLES20 {

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        // Only the compile status reads 1, so every shader counts as compiled; any other query
        // reads 0.
        params.put(0, pname == GLES20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(0, pname == GLES20.GL_LINK_STATUS ? 1 : 0);
    }

    @Implementation
    protected static String glGetString(int name) {
        // An empty string rather than null, so code that parses the GL string gets a non-null
        // value.
        return "";
    }
}
