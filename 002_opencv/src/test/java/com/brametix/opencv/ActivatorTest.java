/*
 * Checks that initialising Activator sets LOADED_OPENCV by whether the native libraries are found
 * under ext, and that start stores the bundle context while stop clears it.
 */
package com.brametix.opencv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brametix.core.service.FileManager;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ActivatorTest {

	@Test
	public void classInitLoadsBothLibrariesThenStartAndStopKeepAndClearTheContext() throws Exception {
		Activator activator = new Activator();
		assertTrue(Activator.LOADED_OPENCV);

		// A proxy that answers every call with null is enough, since only the context's identity
		// is checked.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
		activator.start(context);
		assertSame(context, Activator.getContext());
		activator.stop(context);
		assertNull(Activator.getContext());
	}

	@Test
	public void classInitWithNoLibraryInExtLeavesItUnloaded() throws Exception {
		// a class loader of its own initialises the class afresh, started where ext holds nothing
		URL[] urls = Stream.of(Activator.class, FileManager.class, BundleActivator.class)
				.map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
		// user.dir is swapped for an empty temporary folder, so FileManager's ext path points at
		// nothing.
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", Files.createTempDirectory("noext").toString());
		// A null parent stops delegation to the test's class loader, so Activator is defined and
		// initialised once more.
		try (URLClassLoader loader = new URLClassLoader(urls, null)) {
			Class<?> activator = Class.forName(Activator.class.getName(), true, loader);
			// The field is read by reflection, since this Activator is a different class from the
			// one imported here.
			assertFalse(activator.getField("LOADED_OPENCV").getBoolean(null));
		} finally {
			System.setProperty("user.dir", dir);
		}
	}
}
