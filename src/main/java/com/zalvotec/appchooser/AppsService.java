/*
 * Fetches the app list from a web service once and appends the results to the public apps list.
 * loadApps starts a background thread that may sleep first and then calls initApps. initApps marks
 * the service initialised, builds the query URL from the package name, screen density and
 * categories, and passes it to request. request queues a Volley JSON-array request and retries on
 * timeout. The outcome reaches the optional listener as a success flag, and lastRequestSuccess
 * keeps it for later callers.
 */
package com.zalvotec.appchooser;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsService {
    public List<App> apps = new ArrayList<App>();

    /**
     * Set before the request is sent, so it means a load has started, not finished. It is never
     * cleared, even after a failure.
     */
    boolean appsInitialised = false;
    String categories = "";
    Activity activity;
    private RequestQueue mRequestQueue;
    /**
     * initApps reads this for every call after the first. It stays false while the first request
     * is still pending.
     */
    boolean lastRequestSuccess = false;

    public AppsService(final Activity activity) {
        this(activity, true);
    }

    public AppsService(final Activity activity, final boolean initApps) {
        this(activity, "", initApps);
    }

    public AppsService(final Activity activity, final String categories, final boolean initApps) {
        this.activity = activity;
        this.categories = categories;
        // Waits 10 * 1000 = 10000 ms on a background thread before loading, without the loading
        // message.
        if(initApps)
            loadApps(10 * 1000, false, null);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Created on first use and reused for every later request.
            mRequestQueue = Volley.newRequestQueue(activity);
        }
        return mRequestQueue;
    }

    protected void initApps(final boolean showLoadingInfo, final Runnable1<Boolean> onFinishListener) {
        // Calls after the first don't fetch again. The listener gets the stored flag at once,
        // which is false if the first request hasn't answered yet.
        if(appsInitialised) {
            if (onFinishListener != null) onFinishListener.run(lastRequestSuccess);
            return;
        }

        if(showLoadingInfo)
            AH.msg(activity, "Preparing collections.\nPlease wait...");

        appsInitialised = true;

        // With a density of 2.0 and the default empty categories, the query ends in ds=2.0&ct=.
        final String url = "https://api.example/android/services/api/company-apps/list.php?" +
                "ap=" + activity.getPackageName() +
                "&ds=" + activity.getResources().getDisplayMetrics().density +
                "&ct=" + categories;

        D.w("url=" + url);

        // Allows one retry, so repeated timeouts lead to at most two attempts.
        request(url, 1, onFinishListener);
    }

    protected void request(final String url, final int retries, final Runnable1<Boolean> onFinishListener) {
        getRequestQueue().add(new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray appsJson) {
                    try {
                        // parseAppList throws before addAll on any bad element, so the list gains
                        // either all apps from a response or none.
                        apps.addAll(Arrays.asList(App.parseAppList(appsJson)));
                    } catch (final JSONException je) {
                        D.e("je=" + je);
                        je.printStackTrace();
                        A.sendDebugEvent("Get company-apps parse error", "je=" + D.getExceptionInfo(je));
                    }
                    lastRequestSuccess = true;

                    if (onFinishListener != null) onFinishListener.run(lastRequestSuccess);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    final boolean isTimeoutError = error instanceof TimeoutError;
                    D.w("isTimeoutError=" + isTimeoutError);
                    D.w("retries=" + retries);

                    // Retry
                    if(isTimeoutError && retries > 0) {
                        request(url, retries - 1, onFinishListener);
                        return;
                    }

                    D.e("error=" + error);
                    error.printStackTrace();
                    A.sendDebugEvent("Get company-apps list error", "error=" + D.getExceptionInfo(error));

                    lastRequestSuccess = false;

                    if (onFinishListener != null) onFinishListener.run(lastRequestSuccess);
                }
            })
        );
    }

    public void loadApps(final Runnable1<Boolean> onFinishListener) {
        // No delay, and the loading message is shown.
        loadApps(0, true, onFinishListener);
    }

    public void loadApps(final long delayMilis, final boolean showLoadingInfo, final Runnable1<Boolean> onFinishListener) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // If the sleep is interrupted, initApps never runs and the listener is never
                    // called.
                    if( delayMilis > 0)
                        Thread.sleep(delayMilis);
                    initApps(showLoadingInfo, onFinishListener);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        })).start();
    }
}
