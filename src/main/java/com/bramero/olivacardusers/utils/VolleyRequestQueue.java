/*
 * Lazy, process-wide holder of one Volley RequestQueue. The first getInstance call builds it from
 * that context's application context; later calls return it and ignore their context.
 */
package com.bramero.olivacardusers.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the app, built on the application context.
 */
public class VolleyRequestQueue {

	private static VolleyRequestQueue INSTANCE = null;
	private RequestQueue requestQueue;

	private VolleyRequestQueue(Context context) {
		// The application context keeps the queue from holding on to an Activity that has been
		// closed.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Synchronized so that two threads calling at once cannot build two queues.
	 */
	public static synchronized VolleyRequestQueue getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new VolleyRequestQueue(context);
		}
		return INSTANCE;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
