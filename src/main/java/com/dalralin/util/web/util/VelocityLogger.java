package com.dalralin.util.web.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Passes Velocity's log messages on to log4j.
 */
public class VelocityLogger implements LogChute {

	private static Logger log = Logger.getLogger(VelocityLogger.class.getName());

	@Override
	public void init(RuntimeServices rs) {
	}

	@Override
	public void log(int level, String message) {
		log.log(toLevel(level), message);
	}

	@Override
	public void log(int level, String message, Throwable t) {
		log.log(toLevel(level), message, t);
	}

	@Override
	public boolean isLevelEnabled(int level) {
		return log.isEnabledFor(toLevel(level));
	}

	private static Level toLevel(int level) {
		switch (level) {
		case LogChute.ERROR_ID:
			return Level.ERROR;
		case LogChute.WARN_ID:
			return Level.WARN;
		case LogChute.INFO_ID:
			return Level.INFO;
		default:
			return Level.DEBUG;
		}
	}
}
