/*
 * Plain RollingFileAppender whose subAppend delegates to realSubAppend, a protected hook that
 * subclasses call to do the stock log4j write even after they override subAppend.
 */
package com.brisavio.log4j;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class BrisavioRollingFileAppender extends RollingFileAppender {

	public BrisavioRollingFileAppender() {
		super();
	}

	public BrisavioRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
		super(layout, filename, append);
	}

	public BrisavioRollingFileAppender(Layout layout, String filename) throws IOException {
		super(layout, filename);
	}
	
	/**
	 * Subclasses override this as the routing point, while realSubAppend keeps the direct write.
	 */
	@Override
	public void subAppend(LoggingEvent event) {
		realSubAppend(event);
	}

	/**
	 * Just to make API usable in sub classes
	 */
	protected void realSubAppend(LoggingEvent event) {
		super.subAppend(event);
	}

	@Override
	public void reset() {
		super.reset();
		
	}

	@Override
	public void closeFile() {
		super.closeFile();
	}
	
	
}
