/*
 * Checks that every bundle resolved, that both alvotro bundles are active with the server
 * container running, and that com.alvotro.rs registered an EventAdmin. Stopping the server bundle
 * must remove the container; the finally restarts the bundle so later tests still find it.
 */
package com.alvotro.rs.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

public class StartTest {

	@Test
	public void startsServerContainerAndStopsIt() throws Exception {
		for (Bundle bundle : Program.context().getBundles())
			assertEquals(bundle.getSymbolicName() + " is unresolved", false, bundle.getState() == Bundle.INSTALLED);
		Bundle rs = Program.bundle("com.alvotro.rs");
		Bundle server = Program.bundle("com.alvotro.rs.server");
		assertEquals(Bundle.ACTIVE, rs.getState());
		assertEquals(Bundle.ACTIVE, server.getState());
		assertNotNull(Program.container());
		ServiceReference<?>[] eventAdmins = rs.getRegisteredServices();
		assertEquals(EventAdmin.class.getName(), ((String[]) eventAdmins[0].getProperty("objectClass"))[0]);

		server.stop();
		try {
			assertNull(Program.container());
		} finally {
			server.start();
		}
	}
}
