package com.brametix.opencv;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.opencv.core.Core;
import org.osgi.framework.BundleContext;

public class ActivatorTest {

	@Test
	public void startKeepsTheContextAndStopClearsIt() throws Exception {
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
		Activator activator = new Activator();
		activator.start(context);
		assertSame(context, Activator.getContext());
		activator.stop(context);
		assertNull(Activator.getContext());
	}

	@Test
	public void loadLibraryLoadsOpenCVFromExt() throws Exception {
		// where ext holds no library, the failure is printed and not thrown
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", Files.createTempDirectory("noext").toString());
		try {
			Activator.loadLibrary();
		} finally {
			System.setProperty("user.dir", dir);
		}
		// this test class runs in a JVM of its own, where nothing else loads the library
		Activator.loadLibrary();
		assertTrue(Core.getVersionString().startsWith("4.5.1"));
	}
}
