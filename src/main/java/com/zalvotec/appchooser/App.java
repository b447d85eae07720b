/*
 * Turns JSON descriptions of apps into App objects. parseAppList walks an array and hands each
 * object to parse. parse reads the optional label, icon, package, class and intent-filter keys,
 * builds the App through the five-argument constructor, and then attaches a bitmap decoded from an
 * optional base64 icon. A missing key becomes a null field, not an error.
 */
package com.zalvotec.appchooser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
    public String label;
    public String iconResource;
    public String packageName;
    public String className;
    public Bitmap iconBitmap;
    public IFilter[] intents;


    /**
     * The result has one slot per array element, in the same order. A malformed element throws
     * JSONException out of the whole call, so no partial array is returned.
     */
    public static App[] parseAppList(JSONArray appsJson) throws JSONException {
        App[] apps = new App[appsJson.length()];
        for(int i = 0; i < appsJson.length(); i++) {
            apps[i] = parse(appsJson.getJSONObject(i));
        }
        return apps;
    }

    public static App parse(final JSONObject appJson) throws JSONException {
        // Stays null when the key is absent, while an empty JSON array gives a zero-length array,
        // so callers can tell the two apart.
        IFilter[] ifs = null;
        if(appJson.has("intent_filters")) {
            final JSONArray ifsJson = appJson.getJSONArray("intent_filters");
            ifs = new IFilter[ifsJson.length()];
            for(int i = 0; i < ifsJson.length(); i++) {
                final JSONObject ifJson = ifsJson.getJSONObject(i);
                ifs[i] = new IFilter(
                        ifJson.has("action") ? ifJson.getString("action") : null,
                        ifJson.has("category") ? ifJson.getString("category") : null,
                        ifJson.has("mime_type") ? ifJson.getString("mime_type") : null
                );
            }
        }
        App app = new App(
                appJson.has("label") ? appJson.getString("label") : null,
                appJson.has("icon") ? appJson.getString("icon") : null,
                appJson.has("package") ? appJson.getString("package") : null,
                appJson.has("class") ? appJson.getString("class") : null,
                ifs
        );

        // Set after construction because no constructor takes a bitmap. Bad base64 is caught and
        // reported, leaving iconBitmap null. Bytes that are valid base64 but not an image also
        // leave it null, since decodeByteArray returns null for them.
        if(appJson.has("icon_base64")) {
            try {
                byte[] imageBytes = Base64.decode(appJson.getString("icon_base64"), Base64.DEFAULT);
                app.iconBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            } catch(IllegalArgumentException iae) {
                iae.printStackTrace();
                A.sendDebugEvent("App.parse() icon base64 decode error", "iae=" + D.getExceptionInfo(iae));
            }
        }

        return app;
    }


    /**
     * Leaves the icon, class and intent filters null.
     */
    public App(String label, String packageName) {
        this(label, null, packageName, null, null);
    }

    public App(String label, String iconResource, String packageName, String className, IFilter[] intentFilters) {
        this.label = label;
        this.iconResource = iconResource;
        this.packageName = packageName;
        this.className = className;
        intents = intentFilters;
    }
}
