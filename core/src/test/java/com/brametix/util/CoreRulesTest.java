/*
 * Checks that Utils.isEmpty treats null, whitespace and NUL-only text as empty, and that
 * BenchmarkTimer keeps counting until it is stopped.
 */
package com.brametix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametix.util.time.BenchmarkTimer;

import org.junit.Test;

public class CoreRulesTest {

	@Test
	public void blankOrNulTextIsEmpty() {
		assertTrue(Utils.isEmpty(null));
		assertTrue(Utils.isEmpty(" \t"));
		// a FOURCC of zero unpacks to four NUL characters
		assertTrue(Utils.isEmpty("\0\0\0\0"));
		assertFalse(Utils.isEmpty("mjpg"));
		assertTrue(Utils.isNotEmpty("mjpg"));
	}

	@Test
	public void timerCountsUpToStopOrUpToNow() throws Exception {
		BenchmarkTimer timer = new BenchmarkTimer();
		timer.start();
		Thread.sleep(30);
		long running = timer.getMilliseconds();
		// The sleep lasts at least 30 ms, so the running reading cannot be smaller.
		assertTrue(running >= 30);
		timer.stop();
		long stopped = timer.getMilliseconds();
		Thread.sleep(30);
		// Once stopped, the reading uses stopTime, so the later sleep leaves it unchanged.
		assertEquals(stopped, timer.getMilliseconds());
	}
}
