package com.cyveno.notebooks.pro;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app's one Volley request queue. */
public class SingletonRequestQueue {
	private static SingletonRequestQueue sInstance;
	private final RequestQueue mRequestQueue;

	private SingletonRequestQueue(Context context) {
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized SingletonRequestQueue getInstance(Context context) {
		if (sInstance == null)
			sInstance = new SingletonRequestQueue(context);
		return sInstance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}
}
