/*
 * Runs authentication over a Stratus database realm and an LDAP realm as an
 * at-least-one-successful strategy, and copies LDAP-authenticated users into the local database.
 * The Stratus realm must be tried first. Its attempt saves the raw username and password per
 * thread, and the LDAP attempt writes that raw password back into the token. afterAttempt records
 * per thread whether the database accepted the user. If it did not but LDAP did, it creates the
 * user row when missing and rebuilds that user's role links from the LDAP realm's roles. Both
 * realms must be injected through the setters before any attempt, because their classes are
 * compared on each call.
 */
package com.alvotro.rs.server.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.pam.AtLeastOneSuccessfulStrategy;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class StratusAuthenticationStrategy extends AtLeastOneSuccessfulStrategy {

   /**
    * The local database, used only for copying LDAP users; the listener registered in the
    * constructor keeps it current.
    */
   private DataSource ds = null;
   private AuthorizingRealm startusRealm = null;
   private AuthorizingRealm ldapRealm = null;

   /**
    * Per-thread flag, reset at each Stratus attempt and set when that attempt succeeds; the LDAP
    * branch reads it later on the same thread.
    */
   private final ThreadLocal<Boolean> isStratusAuthorized = ThreadLocal.withInitial(() -> false);

   /**
    * Raw credentials saved per thread by the Stratus attempt and read back by the LDAP attempt.
    */
   final ThreadLocal<UsernamePasswordToken> rawAuthenticationToken = new ThreadLocal<UsernamePasswordToken>();

   public StratusAuthenticationStrategy() {
      super();
      ServiceReference<?>[] refs = null;
      try {

         // Tracks the local_db service the same way the realm does: REGISTERED stores the new
         // DataSource and UNREGISTERING clears it.
         Activator.getContext().addServiceListener(new ServiceListener() {

            private void setDataSource(DataSource ds) {
               StratusAuthenticationStrategy.this.ds = ds;
            }

            @Override
            public void serviceChanged(ServiceEvent event) {
               switch (event.getType()) {
               case ServiceEvent.REGISTERED:

                  try {
                     DataSource ds = (DataSource) Activator.getContext().getService(event.getServiceReference());
                     setDataSource(ds);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  break;

               case ServiceEvent.UNREGISTERING:
                  setDataSource(null);
                  break;
               }
            }
         }, "(&(objectClass=" + DataSource.class.getName() + ")(osgi.jndi.service.name=local_db))");
         refs = Activator.getContext().getServiceReferences(DataSource.class.getName(), "(osgi.jndi.service.name=local_db)");
      } catch (InvalidSyntaxException e) {
         e.printStackTrace();
      }

      // getServiceReferences returns null when nothing matches; otherwise the first match is used.
      ServiceReference<?> ref = (refs == null) ? null : refs[0];

      if (ref != null) {
         ds = (DataSource) Activator.getContext().getService(ref);
      }
   }

   @Override
   public AuthenticationInfo beforeAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo aggregate) throws AuthenticationException {

      // Realms are matched by runtime class, not by identity.
      if (realm.getClass() == startusRealm.getClass()) {
         // keep the raw credentials before the Stratus realm replaces the password with its hash
         String username = ((UsernamePasswordToken) token).getUsername();
         // The array is cloned, so later changes to the token's password do not alter the saved
         // copy.
         char[] pass = ((UsernamePasswordToken) token).getPassword().clone();
         rawAuthenticationToken.set(new UsernamePasswordToken(username, pass));

         isStratusAuthorized.set(false);
      } else if (realm.getClass() == ldapRealm.getClass()) {
         System.out.println("Authenticating by LDAP");
         ((UsernamePasswordToken)token).setPassword(rawAuthenticationToken.get().getPassword());
      }

      return super.beforeAttempt(realm, token, aggregate);
   }

   @Override
   public AuthenticationInfo afterAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo singleRealmInfo, AuthenticationInfo aggregate, Throwable t) throws AuthenticationException {

      if (realm.getClass() == startusRealm.getClass()) {
         if (singleRealmInfo != null) {
            isStratusAuthorized.set(true);
         }
         System.out.println(String.format("authenticating by Stratus database...%s", ((singleRealmInfo == null) ? "failed" : "success")));

      }

      else if (realm.getClass() == ldapRealm.getClass()) {
         System.out.println(String.format("authenticating by ldap...%s", (singleRealmInfo == null) ? "failed" : "success"));
         
         if (singleRealmInfo != null) {
            // When the database already accepted the user, no copying to the database is done.
            if (isStratusAuthorized.get()) {
               System.out.println("But stratus is authorized");
               return super.afterAttempt(realm, token, singleRealmInfo, aggregate, t);
            } else {
               System.out.println("Authntication info by ldap: ");

               // A single connection serves every statement below and is closed by
               // try-with-resources; an SQLException becomes an AuthenticationException, which
               // fails this attempt.
               try (Connection conn = ds.getConnection()) {

                  String userExistsQuery = "SELECT obj FROM _objs WHERE otype='U' AND name=?";
                  PreparedStatement userExistsStmt = conn.prepareStatement(userExistsQuery);

                  UsernamePasswordToken uptToken = (UsernamePasswordToken)token;
                  userExistsStmt.setString(1, uptToken.getUsername());
                  
                  ResultSet rs = userExistsStmt.executeQuery();
                  System.out.print("Searching user...");
                  // Stays zero only until it is set from the lookup or from the sequence.
                  int user_id = 0;
                  
                  if (rs.next()) {
                     user_id = rs.getInt(1);
                     System.out.println(String.format("%d", user_id));
                  } else {
                     System.out.println("doesn't exist");
                     // The new row's obj comes from nextval on seqUserId, and the username fills
                     // both name and description.
                     String addUserQuery = "INSERT INTO _objs (obj, otype, subtype, name, description, deleted, protected, owner, updated_at) VALUES (nextval('seqUserId'::text), 'U', '*', ?, ?, 0, 1, 21, NOW())";
                     PreparedStatement addUserStmt = conn.prepareStatement(addUserQuery);
                     addUserStmt.setString(1, uptToken.getUsername());
                     addUserStmt.setString(2, uptToken.getUsername());
                     addUserStmt.executeUpdate();

                     System.out.println("Insert user...ok");
                     
                     // currval returns the value that nextval just produced on this same
                     // connection, which is the new user's obj.
                     PreparedStatement userIDStmt = conn.prepareStatement("SELECT currval('seqUserId'::text)");
                     ResultSet userIDSet = userIDStmt.executeQuery();
                     userIDSet.next();                     
                     user_id = userIDSet.getInt(1);
                     
                     System.out.println(String.format("Got user id...%d", user_id));
                  }

                  // All existing user-to-role links are removed first, so the loop below rebuilds
                  // them from LDAP alone and drops roles LDAP no longer grants.
                  String removeRolesQuery = "DELETE FROM _links WHERE link_type='U2R' AND obj_res = ?";
                  PreparedStatement removeRolesStmt = conn.prepareStatement(removeRolesQuery);
                  removeRolesStmt.setInt(1, user_id);
                  removeRolesStmt.executeUpdate();

                  System.out.println("Delete user roles...ok");
                  
                  String getRolesQuery = "SELECT obj FROM _objs WHERE otype='R'";
                  PreparedStatement getRolesStmt = conn.prepareStatement(getRolesQuery);

                  ResultSet rolesRS = getRolesStmt.executeQuery();
                  while (rolesRS.next()) {
                     // Each role's obj, read as a string, is checked as a role name in the LDAP
                     // realm; for example, user 105 holding LDAP role "7" gets the link (105, 7)
                     // when role object 7 exists.
                     if (((AuthorizingRealm) realm).hasRole(singleRealmInfo.getPrincipals(), rolesRS.getString("obj"))) {
                        System.out.println("Adding role " + rolesRS.getString("obj"));                        
                        
                        String addRolesQuery = "INSERT INTO _links (obj_res, obj_cons, link_type, protected, level, updated_at) VALUES (?, ?, 'U2R', 1, 0, NOW())";
                        PreparedStatement addRolesStmt = conn.prepareStatement(addRolesQuery);                        
                        addRolesStmt.setInt(1, user_id);
                        addRolesStmt.setInt(2, rolesRS.getInt("obj"));
                        addRolesStmt.executeUpdate();
                     }
                  }

                  System.out.println("Adding user roles...ok");

               } catch (SQLException e) {
                  e.printStackTrace();
                  throw new AuthenticationException(e);
               }
            }
         }
      }
      // Every remaining path, including the LDAP success after the database copy, ends in the
      // parent's aggregation.
      return super.afterAttempt(realm, token, singleRealmInfo, aggregate, t);
   }

   @Override
   public AuthenticationInfo beforeAllAttempts(Collection<? extends Realm> realms, AuthenticationToken token) throws AuthenticationException {

      return super.beforeAllAttempts(realms, token);
   }

   public AuthorizingRealm getStartusRealm() {
      return startusRealm;
   }

   public void setStartusRealm(AuthorizingRealm startusRealm) {
      this.startusRealm = startusRealm;
   }

   public AuthorizingRealm getLdapRealm() {
      return ldapRealm;
   }

   public void setLdapRealm(AuthorizingRealm ldapRealm) {
      this.ldapRealm = ldapRealm;
   }

}
