/*
 * Builds a one-line text about a throwable for logs and reports. The text holds the class name,
 * the message in quotes if there is one, and the trace text that D.getTrace gives for
 * packagePrefix. The full form adds a bracketed block with the direct cause, device, CPU ABIs, OS
 * version, thread id and any extra details. If any step throws, the text built so far is kept and
 * a short error is appended, so a string is always returned.
 */
package com.solvelin.walls.DirectVideoWallpaper.utils;

import android.os.Build;

import com.zalvotec.debug.D;

public class ErrorDescriptor {

    /**
     * Public and mutable, and passed to every D.getTrace call in this class, so changing it alters
     * all later output.
     */
    public static String packagePrefix = "com.solvelin.walls.DirectVideoWallpaper.";

    public static String getExceptionInfo(Throwable exception) {
        return getExceptionInfo(exception, null);
    }

    public static String getExceptionInfo(Throwable exception, String extraDetails) {
        return getExceptionInfo(exception, extraDetails, true);
    }

    /**
     * The cause is described with details set to false, so only the direct cause appears, without
     * its own cause or a device block.
     */
    protected static String getExceptionInfo(Throwable exception, String extraDetails, boolean details) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(exception.getClass().getName());
            if (exception.getMessage() != null)
                sb.append(" \"" + exception.getMessage() + "\"");

            sb.append(" at ").append(D.getTrace(exception.getStackTrace(), 0, packagePrefix));

            if (details) {
                sb.append(" [");
                // "tool=" is written with no value, so the block reads "[tool=, device=..." or
                // "[tool=, cause=(...), device=...".
                sb.append("tool=");
                if (exception.getCause() != null)
                    sb.append(", cause=(" + getExceptionInfo(exception.getCause(), null, false) + ")");
                sb.append(", device=" + getDeviceName());
                sb.append(", platform=" + android.os.Build.CPU_ABI + "/" + android.os.Build.CPU_ABI2);
                sb.append(", v=" + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT);
                sb.append(", t=" + Thread.currentThread().getId());
                if (extraDetails != null)
                    sb.append(" | ").append(extraDetails);
                sb.append(']');
            }

        } catch (Throwable t) {
            // Marks with "##" a failure that happened while formatting, after whatever text was
            // built.
            appendShortError(sb, "##", t);
        }
        return sb.toString();

    }

    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // The check is case-sensitive: "samsung" with "SM-G900F" gives "Samsung SM-G900F", while
        // "LGE" with "LGE Nexus" gives "LGE Nexus".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String capitalize(String s) {
        // Null or empty input gives "". Only the first character may change, so "pixel" becomes
        // "Pixel".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void appendShortError(StringBuilder sb, String prefix, Throwable t) {
        try {
            sb.append(prefix);
            sb.append(t.getMessage());
            sb.append('@').append(D.getTrace(t.getStackTrace(), 0, packagePrefix));
        } catch (Throwable tt) {
            // Used if reading the message or trace throws.
            sb.append("####" + tt.getMessage());
        }
    }

    public static String unprefix(String str, String prefix) {
        // unprefix("com.a.B", "com.a.") gives "B". A string without the prefix comes back
        // unchanged.
        return str.startsWith(prefix) ? str.substring(prefix.length()) : str;
    }

}
