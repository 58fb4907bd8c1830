/*
 * Logs used Java heap and native heap size at error level, then, if needGC is set, the same
 * figures after requesting a collection; every public entry point passes true.
 */
package com.camera.base.util;

import android.os.Debug;
import android.view.View;

import com.camera.base.util.log.Logger;

import java.util.Locale;

public class ResourceReleaser {
	public static void logMemory() {
		logMemory(null, true);
	}

	public static void logMemory(View view) {
		logMemory(view, true);
	}

	public static void release() {
		logMemory(null, true);
	}

	public static void releaseMemory() {
		logMemory(null, true);
	}

	public static void releaseMemory(View view) {
		logMemory(view, true);
	}

	public static void logMemory(View view, boolean needGC) {

		StringBuilder sb = new StringBuilder(1024);

		Runtime runtime = Runtime.getRuntime();
		final long heapSize = runtime.totalMemory() - runtime.freeMemory();
		sb.append("Before Heap: ");
		appendMegabytes(sb, heapSize);
		sb.append(" Java ");
		appendMegabytes(sb, Debug.getNativeHeapSize());
		sb.append(" native / ");

		Logger.error("memory!!!!!!!!!!!!!!!! " + sb.toString());

		if (needGC) {

			runtime.gc();

			final long heapSizeAft = runtime.totalMemory() - runtime.freeMemory();
			// sb is not cleared, so this second message repeats the before figures followed by the
			// after ones.
			sb.append("Heap: ");
			appendMegabytes(sb, heapSizeAft);
			sb.append(" Java ");
			appendMegabytes(sb, Debug.getNativeHeapSize());
			sb.append(" native");


			Logger.error("memory gc after!!!!!!!!!!!!!!!! " + sb.toString());
		}
	}

	private static void appendMegabytes(StringBuilder sb, long bytes) {
		// Divides by 1048576 and formats with the default locale, so 1572864 bytes prints as 1.5
		// MB, or 1,5 MB where the locale uses a decimal comma.
		sb.append(String.format(Locale.getDefault(), "%.1f MB", (float) bytes / (1024 * 1024)));
	}

}
