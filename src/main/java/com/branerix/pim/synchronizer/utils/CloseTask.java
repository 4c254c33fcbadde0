/*
 * Adapts a Closeable to a Callable that logs the target at debug level, closes it and returns
 * null, so closing can run wherever a Callable is accepted.
 */
package com.branerix.pim.synchronizer.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class CloseTask implements Callable<Object> {

	private final static Logger LOG = Logger.getLogger(CloseTask.class);

	private final Closeable closeable;

	public CloseTask(final Closeable closeable) {
		this.closeable = closeable;
	}

	@Override
	public Object call() throws IOException {
		LOG.debug("Closing " + this.closeable);
		// Any IOException from close propagates out of call, and the debug line has already been
		// logged by then.
		this.closeable.close();
		return null;
	}

}
