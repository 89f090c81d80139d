/*
 * Checks the EventAdmin registered by com.alvotro.rs: handlers receive sent and posted events only
 * on topics they subscribe to. The same object is held as a shared object in the server container.
 * It also checks that ServerRemoteManager returns the running container for an ID already in use,
 * throws on an unknown container type, and closes a never-created ID without error.
 */
package com.alvotro.rs.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shiro.SecurityUtils;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventsTest {

	/** The EventAdmin services that bundle com.alvotro.rs registered. */
	static List<Object> eventAdmins() {
		List<Object> services = new ArrayList<Object>();
		for (ServiceReference<?> reference : Program.bundle("com.alvotro.rs").getRegisteredServices())
			services.add(Program.context().getService(reference));
		return services;
	}

	static List<String> handler(String topic) {
		// A copy-on-write list, because posted events are added from another thread while the test
		// reads the list.
		List<String> topics = new CopyOnWriteArrayList<String>();
		Program.context().registerService(EventHandler.class, event -> topics.add(event.getTopic()),
				FrameworkUtil.asDictionary(Map.of(EventConstants.EVENT_TOPIC, topic)));
		return topics;
	}

	@Test
	public void deliversOnlyTopicsContainingComAlvotro() throws Exception {
		List<String> alvotro = handler("com/alvotro/*");
		List<String> other = handler("other/*");
		EventAdmin eventAdmin = (EventAdmin) eventAdmins().get(0);
		eventAdmin.sendEvent(new Event("com/alvotro/sent", Map.of()));
		eventAdmin.postEvent(new Event("com/alvotro/posted", Map.of()));
		eventAdmin.sendEvent(new Event("other/x", Map.of()));
		eventAdmin.postEvent(new Event("other/x", Map.of()));
		// Posted events arrive on another thread, so this waits up to 100 times 50 ms, about five
		// seconds, for both alvotro events.
		for (int i = 0; i < 100 && alvotro.size() < 2; i++)
			Thread.sleep(50);
		assertEquals(Set.of("com/alvotro/sent", "com/alvotro/posted"), Set.copyOf(alvotro));
		assertEquals(List.of(), other);
	}

	@Test
	public void serverContainerHoldsTheEventAdmin() throws Exception {
		assertTrue(eventAdmins().contains(Program.container().getSharedObjectManager()
				.getSharedObject(Program.id("com.alvotro.rs.eventadmin"))));
	}

	@Test
	public void createsAndClosesContainers() throws Exception {
		ServerRemoteManager manager = new ServerRemoteManager();
		// Creating with the ID of the running container gives back that same container rather than
		// a second one.
		assertSame(Program.container(),
				manager.createContainer("ecf.generic.server", Program.CONTAINER_ID, SecurityUtils.getSecurityManager()));
		try {
			manager.createContainer("no.such.type", "ecftcp://localhost:3283/other", null);
			throw new AssertionError("an unknown container type was created");
		} catch (Exception expected) {
		}
		// No container was ever created at this ID, so closing it must neither throw nor touch the
		// running one.
		manager.closeContainer("ecftcp://localhost:3283/none");
		assertTrue(Program.container() != null);
	}
}
