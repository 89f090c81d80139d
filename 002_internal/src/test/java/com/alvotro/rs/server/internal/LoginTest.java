package com.alvotro.rs.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.eclipse.ecf.provider.generic.ServerSOContainer;
import org.eclipse.ecf.remoteservice.IRemoteCall;
import org.eclipse.ecf.remoteservice.IRemoteServiceContainerAdapter;
import org.eclipse.ecf.remoteservice.IRemoteServiceRegistration;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	/** The remote service: who runs it. */
	public static class Caller implements Callable<Subject> {
		public Subject call() {
			return SecurityUtils.getSubject();
		}
	}

	static final IRemoteCall CALL = new IRemoteCall() {
		public String getMethod() {
			return "call";
		}

		public Object[] getParameters() {
			return new Object[0];
		}

		public long getTimeout() {
			return DEFAULT_TIMEOUT;
		}
	};

	@BeforeClass
	public static void users() throws Exception {
		int alice = Program.user("alice", "secret");
		int bob = Program.user("bob", "hunter2");
		Program.sql("INSERT INTO _obj_attr (obj, attr, val) VALUES (?, 'DEFAULT_ROLE', '3')", alice);
		Program.sql("INSERT INTO _links (obj_res, obj_cons, link_type) VALUES (?, 2, 'U2R'), (?, 3, 'U2R'), (?, 2, 'U2R')",
				bob, bob, alice);
	}

	static Exception join(String clientID, Object connectData) throws Exception {
		try {
			Program.container().join(Program.CLIENT, Program.id(clientID), connectData);
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	@Test
	public void joinChecksCredentials() throws Exception {
		assertNull(join("alice-1", "alice\nsecret"));
		assertTrue(join("alice-2", "alice\nwrong") instanceof AuthenticationException);
		assertEquals("Invalid credentials", join("alice-3", "alice").getMessage());
		assertEquals("No credentials", join("alice-4", null).getMessage());
	}

	@Test
	public void remoteCallRunsAsTheJoinedUserWithOneRole() throws Exception {
		ServerSOContainer container = Program.container();
		IRemoteServiceRegistration registration = container.getAdapter(IRemoteServiceContainerAdapter.class)
				.registerRemoteService(new String[] { Callable.class.getName() }, new Caller(), null);
		try {
			container.call(Program.id("stranger"), registration, CALL);
			throw new AssertionError("a client that never joined was let call");
		} catch (SecurityException e) {
			assertEquals("Not authenticated", e.getMessage());
		}

		container.join(Program.CLIENT, Program.id("alice"), "alice\nsecret");
		container.join(Program.CLIENT, Program.id("bob"), "bob\nhunter2");
		Subject alice = (Subject) container.call(Program.id("alice"), registration, CALL);
		assertEquals(List.of("alice", "localhost", 48 * 60 * 60 * 1000L),
				List.of(alice.getPrincipal(), alice.getSession().getHost(), alice.getSession().getTimeout()));
		// the DEFAULT_ROLE, then the first of getRoles()
		assertEquals(List.of(true, false), List.of(alice.hasRole("3"), alice.hasRole("2")));
		Subject bob = (Subject) container.call(Program.id("bob"), registration, CALL);
		assertEquals(List.of("bob", true, false), List.of(bob.getPrincipal(), bob.hasRole("2"), bob.hasRole("3")));
	}
}
