// Stand-in for Google Play services' GoogleApiClient (not served here): the connection the app
// builds for Places.GEO_DATA_API. Connecting needs no Play services app here; the Places stand-in
// (com.google.android.gms.location.places) refuses queries on a client that is not connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleApiClient {

	private static final String TAG = "GoogleApiClient";

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<Api> apis = new ArrayList<>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		/**
		 * The context is only checked for null and then dropped, whereas the Play services builder
		 * keeps it to reach the Play services app when connecting.
		 */
		public Builder(Context context) {
			if (context == null) throw new NullPointerException("context");
		}

		public Builder addApi(Api api) {
			if (api == null) throw new NullPointerException("api");
			if (!apis.contains(api)) apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			if (callbacks == null) throw new NullPointerException("callbacks");
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			if (listener == null) throw new NullPointerException("listener");
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty()) throw new IllegalArgumentException("must call addApi() to add at least one API");
			return new GoogleApiClient(apis, connectionCallbacks, failedListeners);
		}
	}

	private enum State { DISCONNECTED, CONNECTING, CONNECTED }

	private final List<Api> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	/** Held but never called: connecting needs nothing that can fail here. */
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile State state = State.DISCONNECTED;
	/** Counts connect() calls, so a connection finishing after a disconnect()/connect() pair is dropped. */
	private int generation;

	private GoogleApiClient(List<Api> apis, List<ConnectionCallbacks> connectionCallbacks,
			List<OnConnectionFailedListener> failedListeners) {
		this.apis = Collections.unmodifiableList(new ArrayList<>(apis));
		this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
		this.failedListeners = new ArrayList<>(failedListeners);
	}

	/** Starts connecting; the client is connected, and onConnected is called, on the main looper. */
	public void connect() {
		synchronized (this) {
			if (state != State.DISCONNECTED) return;
			state = State.CONNECTING;
			final int g = ++generation;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (GoogleApiClient.this) {
						if (g != generation || state != State.CONNECTING) return;
						state = State.CONNECTED;
					}
					Log.i(TAG, "connected: " + apis);
					for (ConnectionCallbacks c : new ArrayList<>(connectionCallbacks)) c.onConnected(null);
				}
			});
		}
	}

	public void disconnect() {
		synchronized (this) {
			if (state == State.DISCONNECTED) return;
			state = State.DISCONNECTED;
			generation++;
		}
		Log.i(TAG, "disconnected: " + apis);
	}

	public boolean isConnected() {
		return state == State.CONNECTED;
	}

	public boolean isConnecting() {
		return state == State.CONNECTING;
	}

	public boolean hasApi(Api api) {
		return apis.contains(api);
	}
}
