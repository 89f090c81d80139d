/*
 * Keeps the bundle context in a static field from start until stop, so getContext gives null
 * before start and after stop.
 */
package com.alvotro.rs.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}
}
