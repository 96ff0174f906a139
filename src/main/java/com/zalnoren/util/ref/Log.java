/*
 * Passes errors to the OSGi LogService while one is registered, and to stderr while none is.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A log of one bundle, writing through the {@link LogService} found through its bundle context.
 */
public class Log {
    private final ServiceTracker	  tracker;

    /**
     * Start following the log service of the bundle context until {@link #close()}.
     */
    public Log(BundleContext bc) {
	tracker = new ServiceTracker(bc, LogService.class.getName(), null);
	tracker.open();
    }

    /**
     * Log an error with its exception. Without a log service the error is printed on stderr.
     */
    public void error(String message, Throwable exception) {
	LogService logService = (LogService) tracker.getService();
	if (logService != null) {
	    logService.log(LogService.LOG_ERROR, message, exception);
	} else {
	    if (message != null) {
		System.err.println(message);
	    }
	    exception.printStackTrace();
	}
    }

    /**
     * Stop following the log service.
     */
    public void close() {
	tracker.close();
    }
}
