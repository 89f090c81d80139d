/*
 * Tests sign-in by users who exist only in the in-memory directory. Their first login must create
 * them in the user database, linked to the role matching their directory group, and leave no
 * database connection open. A second test checks that a login on one thread keeps the password its
 * user typed, even after the user database's realm has rewritten the token.
 */
package com.alvotro.rs.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.AuthenticatingSecurityManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.Test;

public class DirectoryTest {

	@Test
	public void directoryUserIsProvisionedWithTheRolesOfItsGroups() throws Exception {
		Program.directory.add("dn: cn=dave,dc=alvotro,dc=local", "objectClass: user", "userPrincipalName: dave@alvotro.local",
				"userPassword: pw", "memberOf: cn=operators,ou=groups,dc=alvotro,dc=local");
		// Dave joins twice, so the check below that the database holds exactly one dave covers a
		// login by a user the first join already created.
		assertNull(LoginTest.join("dave-1", "dave\npw"));
		assertNull(LoginTest.join("dave-2", "dave\npw"));
		String others = "SELECT count(*) FROM pg_stat_activity WHERE usename = current_user AND pid <> pg_backend_pid()";
		// Waits up to 100 times 20 ms, about two seconds, until pg_stat_activity shows no other
		// session of the same database user.
		for (int i = 0; i < 100 && !Program.sql(others).get(0).equals(0L); i++)
			Thread.sleep(20);
		assertEquals("connections left open", 0L, Program.sql(others).get(0));

		List<Object> dave = Program.sql("SELECT obj FROM _objs WHERE otype = 'U' AND name = 'dave'");
		assertEquals(1, dave.size());
		// Role 2 is the operators role that Program inserts, matching the memberOf group
		// cn=operators.
		assertEquals(List.of(2), Program.sql("SELECT obj_cons FROM _links WHERE link_type = 'U2R' AND obj_res = ?", dave.get(0)));
		Stratus3Realm userDatabase = (Stratus3Realm) ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms()
				.iterator().next();
		assertTrue(userDatabase.hasRole(new SimplePrincipalCollection("dave", "directory"), "2"));

		assertTrue(LoginTest.join("dave-3", "dave\nwrong") instanceof AuthenticationException);
	}

	@Test
	public void eachLoginGivesTheDirectoryItsOwnPassword() throws Exception {
		StratusAuthenticationStrategy strategy = (StratusAuthenticationStrategy) ((ModularRealmAuthenticator) ((AuthenticatingSecurityManager) SecurityUtils
				.getSecurityManager()).getAuthenticator()).getAuthenticationStrategy();
		// The attempt for eve on another thread must not change what this thread's login hands the
		// directory realm. The token's rewritten password is set back to dave's "pw".
		strategy.beforeAttempt(strategy.getStartusRealm(), new UsernamePasswordToken("dave", "pw"), null);
		Thread other = new Thread(() -> strategy.beforeAttempt(strategy.getStartusRealm(), new UsernamePasswordToken("eve", "x"), null));
		other.start();
		other.join();
		UsernamePasswordToken token = new UsernamePasswordToken("dave", "hashed by the user database");
		strategy.beforeAttempt(strategy.getLdapRealm(), token, null);
		assertEquals("pw", new String(token.getPassword()));
	}
}
