/*
 * On start, builds a Shiro security manager from shiro.ini on the class path and makes it the
 * process-wide default. It then creates the "ecf.generic.server" container at a fixed TCP ID and
 * hands that manager to it. Stop closes the container at the same ID and clears the static
 * context.
 */
package com.alvotro.rs.server.internal;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.mgt.SecurityManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static final String CONTAINER_ID = "ecftcp://localhost:3282/server";

	private static BundleContext context;

	private ServerRemoteManager remoteManager;

	public static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		SecurityManager securityManager = new IniSecurityManagerFactory("classpath:shiro.ini").getInstance();
		SecurityUtils.setSecurityManager(securityManager);
		remoteManager = new ServerRemoteManager();
		remoteManager.createContainer("ecf.generic.server", CONTAINER_ID, securityManager);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		remoteManager.closeContainer(CONTAINER_ID);
		context = null;
	}
}
