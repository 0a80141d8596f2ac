/*
 * Lazily builds one Volley RequestQueue on the application context and hands it out through
 * getInstance. getInstance is synchronized, so concurrent first calls still create a single
 * instance.
 */
package com.example.mistikamejorada;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class VolleyRP {

    private static VolleyRP mVolleyRP;
    private RequestQueue queue;

    private VolleyRP(Context context) {
        // The application context keeps the long-lived queue from holding on to an activity.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized VolleyRP getInstance(Context context) {
        if (mVolleyRP == null) {
            mVolleyRP = new VolleyRP(context);
        }
        return mVolleyRP;
    }

    public RequestQueue getRequestQueue() {
        return queue;
    }

    public static void addToQueue(Request request, RequestQueue queue, Context context, VolleyRP volley) {
        queue.add(request);
    }
}
