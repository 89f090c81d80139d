/*
 * Starts the framework once per test JVM in a static initializer and gives the tests shared
 * helpers. They look up bundles, services, the running server container and IDs, run SQL on the
 * framework's DataSource and add password users. A startup failure becomes an
 * ExceptionInInitializerError, so any later test using this class fails too.
 */
package com.alvotro.rs.server.internal;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.felix.atomos.Atomos;
import org.eclipse.ecf.core.IContainerManager;
import org.eclipse.ecf.core.identity.ID;
import org.eclipse.ecf.core.identity.IDFactory;
import org.eclipse.ecf.provider.generic.ServerSOContainer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.ActiveDirectory;

/**
 * The program as it starts, once for all tests: Equinox made by Atomos from the class path, the
 * user database loaded from schema.sql with roles 2 and 3, and the directory stand-in on the address of shiro.ini.
 */
final class Program {

	/**
	 * Same ID as the server bundle's Activator uses for its container.
	 */
	static final String CONTAINER_ID = "ecftcp://localhost:3282/server";
	/**
	 * The client address for joins; its host string, localhost, becomes the session host.
	 */
	static final InetSocketAddress CLIENT = new InetSocketAddress("localhost", 50000);

	static final Framework framework;
	static final DataSource dataSource;
	static final InMemoryDirectoryServer directory;

	static {
		try {
			// Storage is wiped only on first init; File Install polls the etc directory every 100
			// ms.
			framework = Atomos.newAtomos().newFramework(Map.of("org.osgi.framework.storage", "target/framework-test",
					"org.osgi.framework.storage.clean", "onFirstInit", "felix.fileinstall.dir", "etc",
					"felix.fileinstall.poll", "100"));
			framework.start();
			// Waits up to 30 s for a DataSource; on timeout it is null and every sql call fails.
			dataSource = service(DataSource.class);
			// Drops and recreates the public schema so each run starts from schema.sql, then adds
			// roles 2 (operators) and 3 (viewers).
			sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public;" + Files.readString(Path.of("schema.sql"))
					+ "INSERT INTO _objs (obj, otype, name) VALUES (2, 'R', 'operators'), (3, 'R', 'viewers')");
			directory = ActiveDirectory.start("dc=alvotro,dc=local", 10389);
			// The in-memory server starts empty, so the base entry is added by hand.
			directory.add("dn: dc=alvotro,dc=local", "objectClass: domain");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Program() {
	}

	static BundleContext context() {
		return framework.getBundleContext();
	}

	static Bundle bundle(String symbolicName) {
		for (Bundle bundle : context().getBundles())
			if (symbolicName.equals(bundle.getSymbolicName()))
				return bundle;
		return null;
	}

	/**
	 * Opens a tracker, waits up to 30 s for a service of the type and closes the tracker again;
	 * gives null if none appears.
	 */
	static <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(context(), type, null);
		tracker.open();
		try {
			return tracker.waitForService(30000);
		} finally {
			tracker.close();
		}
	}

	static ServerSOContainer container() throws InterruptedException {
		// Looks the container up on each call, so it gives null once the server bundle has stopped
		// it.
		return (ServerSOContainer) service(IContainerManager.class).getContainer(id(CONTAINER_ID));
	}

	static ID id(String name) {
		return IDFactory.getDefault().createStringID(name);
	}

	/** Runs a statement; gives the first column of the rows it returns. */
	static List<Object> sql(String statement, Object... parameters) throws Exception {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement prepared = connection.prepareStatement(statement)) {
			for (int i = 0; i < parameters.length; i++)
				prepared.setObject(i + 1, parameters[i]);
			List<Object> rows = new ArrayList<Object>();
			// execute is true only when the first result is a result set, so plain inserts and
			// updates give an empty list.
			if (prepared.execute())
				for (ResultSet result = prepared.getResultSet(); result.next();)
					rows.add(result.getObject(1));
			return rows;
		}
	}

	/** Adds a user of the user database with the given password; gives its obj. */
	static int user(String name, String password) throws Exception {
		// Stores the password as JSON {"sha512":"<hex SHA-512 of its UTF-8 bytes>"}.
		int obj = (Integer) sql("INSERT INTO _objs (obj, otype, name) VALUES (nextval('seqUserId'), 'U', ?) RETURNING obj",
				name).get(0);
		sql("INSERT INTO password_history (userid, password) VALUES (?, "
				+ "'{\"sha512\":\"' || encode(sha512(convert_to(?, 'UTF8')), 'hex') || '\"}')", obj, password);
		return obj;
	}
}
