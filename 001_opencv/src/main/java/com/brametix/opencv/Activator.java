/*
 * Keeps the OSGi bundle context in a static field between start and stop, and offers a static
 * loader for the OpenCV native libraries.
 */
package com.brametix.opencv;

import com.brametix.core.service.FileManager;
import com.brametix.opencv.service.IOpenCVService;

import java.io.File;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static final Logger logger = Logger.getLogger(Activator.class.getName());

	private static BundleContext context;

	static BundleContext getContext() { return context; }

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

	/**
	 * Loads the OpenCV library and then the OpenCV FFmpeg library from the extension directory by
	 * canonical path. A missing file or a link failure is printed and swallowed, so a failure on
	 * the first file also skips the second.
	 */
	public static void loadLibrary() {
		try {
			String extDirPath = FileManager.getInstance().getExtDirPath();
			File libFile = new File(extDirPath, IOpenCVService.OPENCV_FILE);
			System.load(libFile.getCanonicalPath());
			logger.debug("#load opencv library1: " + libFile.getCanonicalPath());
			
			libFile = new File(extDirPath, IOpenCVService.OPENCV_FFMPEG_FILE);
			System.load(libFile.getCanonicalPath());
			logger.debug("#load opencv library2: " + libFile.getCanonicalPath());
		}catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
}
