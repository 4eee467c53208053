/*
 * Keeps a single started Volley queue for the whole process, with its disk cache in a volley
 * folder under the app's cache directory. Callers reach it through getInstance and add requests to
 * it.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue. It is set up by hand over HttpURLConnection (HurlStack), as
 * Volley's own newRequestQueue also refers to the Apache HTTP client, which API 28+ no longer has.
 */
public class SingletonRequestQueue {
	private static SingletonRequestQueue sInstance;
	private final RequestQueue mRequestQueue;

	private SingletonRequestQueue(Context context) {
		File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
		mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
		mRequestQueue.start();
	}

	/**
	 * synchronized stops two first callers from building two queues. The context matters only on
	 * the first call.
	 */
	public static synchronized SingletonRequestQueue getInstance(Context context) {
		if (sInstance == null)
			sInstance = new SingletonRequestQueue(context);
		return sInstance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}
}
