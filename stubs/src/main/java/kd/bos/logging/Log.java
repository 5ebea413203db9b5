/*
 * Stand-in for the platform's logging API: hands each call on to java.util.logging, naming the
 * logger's class as the source.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void debug(String msg) {
		logger.logp(Level.FINE, logger.getName(), null, msg);
	}

	public void info(String msg) {
		logger.logp(Level.INFO, logger.getName(), null, msg);
	}

	public void error(String msg, Throwable t) {
		logger.logp(Level.SEVERE, logger.getName(), null, msg, t);
	}
}
