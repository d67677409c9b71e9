/*
 * Forwards error messages to a log4j logger named after this class.
 */
package com.brametix.logger;

import org.apache.log4j.Logger;

/**
 * The product's log.
 */
public class Log {
	private static final Logger logger = Logger.getLogger(Log.class);

	public static void sendError(String message) {
		logger.error(message);
	}
}
