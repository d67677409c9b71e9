package com.brametix.core.service;

import java.io.File;

/**
 * Paths of the install location, the working folder the program starts in.
 */
public class FileManager {
	private static FileManager INSTANCE;

	private FileManager() {}

	public static synchronized FileManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new FileManager();
		}
		return INSTANCE;
	}

	/**
	 * @return the ext folder of the install location, which holds the native libraries and models.
	 */
	public String getExtDirPath() {
		return new File(System.getProperty("user.dir"), "ext").getAbsolutePath();
	}
}
