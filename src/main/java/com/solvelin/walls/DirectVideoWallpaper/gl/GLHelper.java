/*
 * Static GL debugging helpers: draining and logging pending GL errors, byte sizes used for buffer
 * arithmetic, the external OES texture target, and logging of 4x4 matrices and 4-vectors through
 * D.e.
 */
package com.solvelin.walls.DirectVideoWallpaper.gl;

import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.zalvotec.debug.D;

import java.util.Locale;

public class GLHelper {
    public static void checkGlError(String op) {
        int error;
        // glGetError returns one recorded flag per call, so the loop runs until every flag is
        // cleared and logged.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * SIZE is in bits, so dividing by 8 gives bytes, for example 4 for a float.
     */
    public static final int SIZEOF_FLOAT = Float.SIZE / 8;
    public static final int SIZEOF_SHORT = Short.SIZE / 8;
    public static final int SIZEOF_INT = Integer.SIZE / 8;
    public static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    public static void printM4x4(float m[]) {
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < 4; r++) {
            sb.setLength(0);
            // The matrix is column-major (m[col*4+row]), so each logged line shows one matrix row.
            D.e(String.format(Locale.ENGLISH, "    [ %8.4f,%8.4f,%8.4f,%8.4f ]", m[0 * 4 + r], m[1 * 4 + r], m[2 * 4 + r], m[3 * 4 + r]));
        }
    }

    public static void printV4(float v[]) {
        D.e(String.format(Locale.ENGLISH, "    [ %8.4f,%8.4f,%8.4f,%8.4f ]", v[0], v[1], v[2], v[3]));
    }
}
