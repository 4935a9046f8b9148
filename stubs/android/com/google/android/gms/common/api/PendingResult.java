// Stand-in for Google Play services' PendingResult (not served here): the answer to a call made
// through the Places stand-in. The work runs on a background thread (as an AsyncTask); setResultCallback
// delivers the result on the main looper, await blocks a background thread for it.
package com.google.android.gms.common.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class PendingResult<R extends Result> {

	private final Function<Status, R> failure;
	private final CountDownLatch done = new CountDownLatch(1);
	private R result;
	private ResultCallback<? super R> callback;
	private boolean canceled;

	/**
	 * Starts work on a background thread. failure makes the result handed out when the work
	 * throws, when await times out or is interrupted.
	 */
	public PendingResult(final Callable<R> work, Function<Status, R> failure) {
		this.failure = failure;
		final Runnable job = () -> {
			R r;
			try {
				r = work.call();
			} catch (Exception e) {
				r = failure.apply(new Status(Status.INTERNAL_ERROR, String.valueOf(e)));
			}
			finish(r);
		};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				job.run();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void finish(R r) {
		ResultCallback<? super R> cb;
		synchronized (this) {
			result = r;
			cb = callback;
		}
		done.countDown();
		if (cb != null) post(cb);
	}

	private void post(final ResultCallback<? super R> cb) {
		new Handler(Looper.getMainLooper()).post(() -> {
			R r;
			synchronized (PendingResult.this) {
				if (canceled) return;
				r = result;
			}
			cb.onResult(r);
		});
	}

	/** The callback gets the result on the main thread, once it is there. */
	public void setResultCallback(ResultCallback<? super R> callback) {
		if (callback == null) throw new NullPointerException("callback");
		boolean ready;
		synchronized (this) {
			if (this.callback != null) throw new IllegalStateException("Result callback already set.");
			if (canceled) return;
			this.callback = callback;
			ready = done.getCount() == 0;
		}
		if (ready) post(callback);
	}

	public R await() {
		checkNotMainThread();
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return failure.apply(new Status(Status.INTERRUPTED));
		}
		synchronized (this) {
			return result;
		}
	}

	public R await(long time, TimeUnit unit) {
		checkNotMainThread();
		try {
			if (!done.await(time, unit)) return failure.apply(new Status(Status.TIMEOUT));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return failure.apply(new Status(Status.INTERRUPTED));
		}
		synchronized (this) {
			return result;
		}
	}

	/** A canceled result is never handed to the callback. */
	public synchronized void cancel() {
		// This only stops delivery to the callback, so await still waits for and returns the
		// work's own result, whereas in Play services await returns a failed status at once after
		// a cancel.
		canceled = true;
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	private static void checkNotMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("await must not be called on the UI thread");
		}
	}
}
