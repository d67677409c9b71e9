package com.brametix.opencv;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class ActivatorTest {

	@Test
	public void classInitLoadsBothLibrariesThenStartAndStopKeepAndClearTheContext() throws Exception {
		Activator activator = new Activator();
		assertTrue(Activator.LOADED_OPENCV);

		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
		activator.start(context);
		assertSame(context, Activator.getContext());
		activator.stop(context);
		assertNull(Activator.getContext());
	}
}
