/*
 * Log4j rolling-file appender that sends each event to a file chosen from its logger name.
 * subAppend looks up an appender for the logger name in cache. On a miss, getAppender asks the
 * subclass for a path through defineFileAppenderFilePath and falls back to this appender when the
 * path is empty. Otherwise getFileAppender builds and activates one child appender per path,
 * copying this appender's layout, size, backup count, encoding and append settings. Both caches
 * drop an entry an hour after its last access. activateOptions must run before routing so that
 * simpleFileName is set.
 */
package com.brisavio.log4j;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public abstract class AbstractDynamicRollingFileAppender extends BrisavioRollingFileAppender {
	
	protected String baseDir;
	
	protected String simpleFileName;
	
	/**
	 * Separator that subclasses look for in logger names; every constructor replaces this default
	 * with the token it is given.
	 */
	protected String token = "/";
	
	/**
	 * Maps a logger name to its resolved appender, which may be this appender itself, so the path
	 * is worked out once per logger name until the entry expires.
	 */
	protected Cache<String, BrisavioRollingFileAppender> cache = CacheBuilder.newBuilder()
	.expireAfterAccess(1, TimeUnit.HOURS).build();
	
	/**
	 * Maps a file path to its child appender, so loggers that resolve to the same path share one
	 * open file.
	 */
	protected Cache<String, BrisavioRollingFileAppender> fileAppenders = CacheBuilder.newBuilder()
	.expireAfterAccess(1, TimeUnit.HOURS).build();
	
	public AbstractDynamicRollingFileAppender(String defaultToken){
		token = defaultToken;
	}

	public AbstractDynamicRollingFileAppender(String defaultToken, Layout layout, String filename,
			boolean append) throws IOException {
		super(layout, filename, append);
		token = defaultToken;
	}

	public AbstractDynamicRollingFileAppender(String defaultToken, Layout layout, String filename) throws IOException {
		super(layout, filename);
		token = defaultToken;
	}
	
	@Override
	public void activateOptions() {
		updateBaseFileName();
		super.activateOptions();
	}
	
	private void updateBaseFileName(){
		// Keeps the bare name before the prefix is added, because subclasses build child paths
		// from it; for example baseDir logs and file app.log give fileName logs/app.log.
		simpleFileName = fileName;
		if (baseDir != null && !baseDir.isEmpty()) {
			fileName = baseDir + File.separator + fileName;
		}
	}
	
	@Override
	public void subAppend(LoggingEvent event) {
		
		BrisavioRollingFileAppender appender = cache.getIfPresent(event.getLoggerName());
		if (appender == null) {
			appender = getAppender(event);
			cache.put(event.getLoggerName(), appender);
		}
		// realSubAppend writes straight to the chosen file, so the event is not routed a second
		// time inside the child or this appender.
		appender.realSubAppend(event);
	}
	
	protected BrisavioRollingFileAppender getAppender(LoggingEvent event) {
		
		String path = defineFileAppenderFilePath(event);
		
		if (StringUtils.isEmpty(path)) {
			return this;
		}
		
		return getFileAppender(path);
	}

	protected BrisavioRollingFileAppender getFileAppender(String filePath) {
		
		BrisavioRollingFileAppender appender = fileAppenders.getIfPresent(filePath); 
		
		if (appender == null) {
			appender = new BrisavioRollingFileAppender();
			appender.setLayout(getLayout());
			appender.setFile(filePath);
			appender.setMaxBackupIndex(maxBackupIndex);
			appender.setMaximumFileSize(maxFileSize);
			appender.setEncoding(encoding);
			appender.setAppend(fileAppend);
			
			// Activation opens the file; without it the new appender would have nothing to write
			// to.
			appender.activateOptions();
			
			fileAppenders.put(filePath, appender);
		}
		return appender;
	}
	
	protected abstract String defineFileAppenderFilePath(LoggingEvent event);
	
	@Override
	public void closeFile() {
		for (BrisavioRollingFileAppender appender : fileAppenders.asMap().values()) {
			appender.closeFile();
		}
		super.closeFile();
	}
	
	@Override
	public void reset() {
		for (BrisavioRollingFileAppender appender : fileAppenders.asMap().values()) {
			appender.reset();
		}
		
		// Both caches are cleared after the children are reset, so a reset appender is never
		// handed out again.
		cache.invalidateAll();
		fileAppenders.invalidateAll();
		
		super.reset();
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public void setToken(String token){
		this.token = token;
	}
}
