package com.lanreto.tm.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes a folder and everything in it.
	 */
	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file or an unreadable folder; such an entry is just
		// deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		dir.delete();
	}
}
