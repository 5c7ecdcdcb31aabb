/*
 * Stand-in for the crash-report library jp.benishouga.common, which no registry serves. Only the
 * member that Main calls: bind logs an uncaught exception and hands it on to the handler that was
 * there before. It reports nothing anywhere.
 */
package jp.benishouga.common;

import android.content.Context;
import android.util.Log;

public class AndroidExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String appId;
	private final Thread.UncaughtExceptionHandler previous;

	private AndroidExceptionHandler(String appId, Thread.UncaughtExceptionHandler previous) {
		this.appId = appId;
		this.previous = previous;
	}

	public static void bind(Context context, String appId) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second bind, as when the activity is created again, keeps the first one.
		if (current instanceof AndroidExceptionHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new AndroidExceptionHandler(appId, current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e("AndroidExceptionHandler", appId + ": uncaught exception in " + thread.getName(), e);
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}
}
