/*
 * Picks a per-logger file from the part of the logger name after the first "__", prefixed with
 * baseDir and followed by "_" and the configured file name.
 */
package com.brisavio.log4j;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DynamicNameRollingFileAppender extends AbstractDynamicRollingFileAppender {

	public DynamicNameRollingFileAppender() {
		super("__");
	}

	public DynamicNameRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
		super("__", layout, filename, append);
	}

	public DynamicNameRollingFileAppender(Layout layout, String filename) throws IOException {
		super("__", layout, filename);
	}

	@Override
	public String defineFileAppenderFilePath(LoggingEvent event) {
		// Example: logger com.x__orders with baseDir logs and file app.log gives
		// logs/orders_app.log; a name with no "__", or nothing after it, returns null and the
		// event goes to the main file.
		int index = event.getLoggerName().indexOf(token);
		if (index == -1) {
			return null;
		}
		String directory = event.getLoggerName().substring(index + token.length());
		
		if (directory.length() == 0) {
			return null;
		}
		
		if (baseDir != null && !baseDir.isEmpty()) {
			directory = baseDir + File.separator + directory;
		}
		return directory + "_" + simpleFileName;
	}

}
