/*
 * Simulates clients joining the server container and calling a remote service on it. Joining must
 * authenticate credentials sent as "name\npassword". A call must run as the Shiro subject of the
 * client that joined, with its host, session timeout and one role, and clients that never joined
 * are refused. Alice and bob are added once with their role links. The last two tests cover a
 * container made with another security manager and the choice of user database among several data
 * sources.
 */
package com.alvotro.rs.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.eclipse.ecf.provider.generic.ServerSOContainer;
import org.eclipse.ecf.remoteservice.IRemoteCall;
import org.eclipse.ecf.remoteservice.IRemoteServiceContainerAdapter;
import org.eclipse.ecf.remoteservice.IRemoteServiceRegistration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.postgresql.ds.PGSimpleDataSource;

public class LoginTest {

	/** The remote service: who runs it. */
	public static class Caller implements Callable<Subject> {
		/**
		 * The container runs the service on the calling thread, so this returns the subject under
		 * which that client's call ran.
		 */
		public Subject call() {
			return SecurityUtils.getSubject();
		}
	}

	/**
	 * Calls Caller's call method with no arguments; the timeout is the interface's default.
	 */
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
		// Alice links only to role 2 but has DEFAULT_ROLE 3; bob links to roles 2 and 3 with no
		// default.
		int alice = Program.user("alice", "secret");
		int bob = Program.user("bob", "hunter2");
		Program.sql("INSERT INTO _obj_attr (obj, attr, val) VALUES (?, 'DEFAULT_ROLE', '3')", alice);
		Program.sql("INSERT INTO _links (obj_res, obj_cons, link_type) VALUES (?, 2, 'U2R'), (?, 3, 'U2R'), (?, 2, 'U2R')",
				bob, bob, alice);
	}

	/**
	 * Returns the exception a join throws instead of rethrowing it, or null when the join
	 * succeeds.
	 */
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
		// A name with no newline and password is refused as malformed, null connect data as
		// missing.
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
		// 48 * 60 * 60 * 1000 is 172,800,000 ms, a session timeout of two days.
		assertEquals(List.of("alice", "localhost", 48 * 60 * 60 * 1000L),
				List.of(alice.getPrincipal(), alice.getSession().getHost(), alice.getSession().getTimeout()));
		// the DEFAULT_ROLE, then the first of getRoles()
		assertEquals(List.of(true, false), List.of(alice.hasRole("3"), alice.hasRole("2")));
		Subject bob = (Subject) container.call(Program.id("bob"), registration, CALL);
		// Without a DEFAULT_ROLE, bob keeps only role 2 of his two linked roles.
		assertEquals(List.of("bob", true, false), List.of(bob.getPrincipal(), bob.hasRole("2"), bob.hasRole("3")));
	}

	@Test
	public void containerChecksClientsWithTheManagerItWasCreatedWith() throws Exception {
		// Carol exists only in this realm, so the join succeeding shows the container
		// authenticates with the manager passed to createContainer. Port 3284 keeps it apart from
		// the running container on 3282.
		SimpleAccountRealm realm = new SimpleAccountRealm();
		realm.addAccount("carol", "pw");
		ServerRemoteManager manager = new ServerRemoteManager();
		ServerSOContainer container = (ServerSOContainer) manager.createContainer("ecf.generic.server",
				"ecftcp://localhost:3284/server", new DefaultSecurityManager(realm));
		try {
			container.join(Program.CLIENT, Program.id("carol"), "carol\npw");
		} finally {
			manager.closeContainer("ecftcp://localhost:3284/server");
		}
	}

	@Test
	public void userDatabaseIsLocalDbWhenOtherDataSourcesAreRegistered() throws Exception {
		// A second DataSource ranked 1 sits above any service registered without a ranking. The
		// manager built while it is registered must still use the database that Program.sql reads.
		PGSimpleDataSource other = new PGSimpleDataSource();
		other.setDatabaseName("other");
		ServiceRegistration<DataSource> registration = Program.context().registerService(DataSource.class, other,
				FrameworkUtil.asDictionary(Map.of(Constants.SERVICE_RANKING, 1)));
		SecurityManager manager;
		try {
			manager = new IniSecurityManagerFactory("classpath:shiro.ini").getInstance();
		} finally {
			registration.unregister();
		}
		Program.directory.add("dn: cn=erin,dc=alvotro,dc=local", "objectClass: user", "userPrincipalName: erin@alvotro.local",
				"userPassword: pw");
		manager.authenticate(new UsernamePasswordToken("alice", "secret"));
		// Erin is known only to the directory, so this login must create her once in the database
		// checked below.
		manager.authenticate(new UsernamePasswordToken("erin", "pw"));
		assertEquals(1, Program.sql("SELECT obj FROM _objs WHERE otype = 'U' AND name = 'erin'").size());
	}
}
