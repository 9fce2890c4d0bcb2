/*
 * Looks up the Log4j 2 logger named by tag on every call and logs the message at debug, info or
 * error.
 */
package net.galvelix.utils;

import org.apache.logging.log4j.LogManager;

/**
 * 日志，基于Log4j 2
 */
public class Log4jLog {

	public static void d(String tag, String msg) {
		LogManager.getLogger(tag).debug(msg);
	}

	public static void i(String tag, String msg) {
		LogManager.getLogger(tag).info(msg);
	}

	public static void e(String tag, String msg) {
		LogManager.getLogger(tag).error(msg);
	}
}
