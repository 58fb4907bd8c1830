/*
 * Returns a file's length in bytes, or -1 when it does not exist.
 */
package com.camera.android.engine.base.util;

import java.io.File;

public class FileUtils {

	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		return file.exists()? file.length() : -1;
	}
}
