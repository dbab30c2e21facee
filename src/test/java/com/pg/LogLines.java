/*
 * Captures log output as text lines. The constructor starts the appender and attaches it to the
 * root logger at every level, append stores each event as the logger name plus the formatted
 * message, waitFor polls those lines, and close detaches the appender. Open it before the code
 * whose logging a test checks, and close it afterwards, or it stays attached and keeps collecting.
 */
package com.pg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects what the program logs while it is open.
 */
public class LogLines extends AbstractAppender implements AutoCloseable {

	/**
	 * Copy-on-write, so logging threads can add lines while waitFor streams over the list.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<>();

	public LogLines() {
		super("test-log-lines", null, null, true, Property.EMPTY_ARRAY);
		start();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.getConfiguration().getRootLogger().addAppender(this, Level.ALL, null);
		context.updateLoggers();
	}

	@Override
	public void append(LogEvent event) {
		lines.add(event.getLoggerName() + " " + event.getMessage().getFormattedMessage());
	}

	public boolean waitFor(long millis, String... parts) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// This is true only when every part appears in some line, and the parts may sit in
			// different lines. With no parts, allMatch is true and the method returns at once.
			if (List.of(parts).stream().allMatch(p -> lines.stream().anyMatch(l -> l.contains(p)))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Override
	public void close() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.getConfiguration().getRootLogger().removeAppender(getName());
		context.updateLoggers();
	}
}
