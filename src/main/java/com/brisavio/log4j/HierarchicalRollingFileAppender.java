/*
 * Maps a logger name split on "/" to nested directories, dropping the first segment and placing
 * the configured file name in the last directory.
 */
package com.brisavio.log4j;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class HierarchicalRollingFileAppender extends AbstractDynamicRollingFileAppender {

	public HierarchicalRollingFileAppender() {
		super("/");
	}

	public HierarchicalRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
		super("/", layout, filename, append);
	}

	public HierarchicalRollingFileAppender(Layout layout, String filename) throws IOException {
		super("/", layout, filename);
	}

	@Override
	protected String defineFileAppenderFilePath(LoggingEvent event) {
		// StringTokenizer treats each character of token as a delimiter and skips empty segments.
		// Example: logger app/orders/eu with baseDir logs and file app.log gives
		// logs/orders/eu/app.log, while a single-segment name yields null, so this appender writes
		// it.
		StringTokenizer tokenizer = new StringTokenizer(event.getLoggerName(), token);
		
		if (tokenizer.hasMoreTokens()) {
			tokenizer.nextToken();
		}
		
		StringBuilder sb = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			sb.append(tokenizer.nextToken()).append(File.separator);
		}
		
		String directory = sb.toString();
		if (directory.length() == 0) {
			return null;
		}
		
		if (baseDir != null && !baseDir.isEmpty()) {
			directory = baseDir + File.separator + directory;
		}
		return directory + simpleFileName;
	}
}
