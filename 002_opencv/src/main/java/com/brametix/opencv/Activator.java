/*
 * Loads two native OpenCV libraries from FileManager's extension directory during class
 * initialization and records success in LOADED_OPENCV. The OSGi start and stop callbacks only set
 * and clear the static context that getContext returns.
 */
package com.brametix.opencv;

import com.brametix.core.service.FileManager;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/*
 * 
 * Load OpenCV library in static block
 */
public class Activator implements BundleActivator {

	private static BundleContext context;
	public static boolean LOADED_OPENCV = false;

	static {
		Activator.loadOpenCVLibrary();
	}
	
	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}
	
	
	public static void loadOpenCVLibrary() {
		try {
			String extDirPath = FileManager.getInstance().getExtDirPath();
			
			File libFile = new File(extDirPath, "opencv_java401.dll");
			// System.load requires an absolute path, which the canonical path supplies.
			System.load(libFile.getCanonicalPath());
			System.out.println("#load opencv library1: "+ libFile.getCanonicalPath());
			
			libFile = new File(extDirPath,"opencv_ffmpeg401_64.dll");
			System.load(libFile.getCanonicalPath());
			// Set only after both loads succeed, so a failure on either leaves it false.
			LOADED_OPENCV = true;
			System.out.println("#load opencv library2: "+ libFile.getCanonicalPath());
			
		} catch(Exception | UnsatisfiedLinkError e) {
			// The failure is printed, not rethrown, so class initialization still completes.
			e.printStackTrace();
			LOADED_OPENCV = false;
		}
	}

}
