/*
 * A Shiro JDBC realm that checks passwords against SHA-512 hashes, stored as JSON in the password
 * history table, and limits each user to one role. The constructor sets both SQL queries and picks
 * up the local_db DataSource from the OSGi registry. serviceChanged then keeps the realm's data
 * source in step as that service comes and goes. doGetAuthenticationInfo hashes the token's
 * password in place and lets the JDBC realm fetch the stored JSON. It then replaces the stored
 * credential with its "sha512" value, so both sides hold the same hex form.
 */
package com.alvotro.rs.server.internal;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stratus3Realm extends JdbcRealm implements ServiceListener 
{	
	private final Logger LOG = LoggerFactory.getLogger(getClass());
		
	public Stratus3Realm()
	{
		super();		
								
		// Only unexpired history rows whose text begins with {"sha512 are selected, so passwords
		// stored in any other format never match.
		String authenticationQuery = "SELECT password FROM password_history, _objs " +
                "WHERE _objs.otype='U' AND _objs.name=? AND _objs.obj=password_history.userid AND password_history.expired=0 AND password LIKE '{\"sha512%'";

		setAuthenticationQuery(authenticationQuery);
		
		// The DEFAULT_ROLE attribute row is listed ahead of the getRoles results through UNION
		// ALL; getRoleNamesForUser later keeps only the first role returned.
		String userRolesQuery = "WITH u AS (SELECT obj FROM _objs WHERE otype='U' AND name=?) SELECT _objs.obj /*, _objs.udid, _objs.name, _objs.description, _objs.location, _objs.protected*/ FROM _objs, _obj_attr " +
				"WHERE _objs.deleted = 0 AND _objs.otype = 'R' AND (_obj_attr.obj = (SELECT obj FROM u) AND _obj_attr.attr = 'DEFAULT_ROLE') AND " +
				"CAST(_objs.obj as text) = CAST(_obj_attr.val as text) UNION ALL " +
			    "SELECT obj from getRoles((SELECT obj FROM u))";

		setUserRolesQuery(userRolesQuery);
		
	   ServiceReference<?>[] srs = null;
	   try {
		// The listener is added before the lookup, so a registration happening in between is still
		// caught; getServiceReferences returns null when no service matches.
		Activator.getContext().addServiceListener(this,"(&(objectClass="+DataSource.class.getName()+")(osgi.jndi.service.name=local_db))");
		srs = Activator.getContext().getServiceReferences(DataSource.class.getName(), "(osgi.jndi.service.name=local_db)");
	   } catch (InvalidSyntaxException e) {
		e.printStackTrace();
	   }
		
	   // With several matching services, only the first reference is used.
	   ServiceReference<?> sr = (srs == null) ? null : srs[0];
		
	   if(sr != null)
	   {
		   setDataSource((DataSource) Activator.getContext().getService(sr));
	   }
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {
						
		UsernamePasswordToken uptAuthenticationToken = (UsernamePasswordToken) token;
		
		String password = new String(uptAuthenticationToken.getPassword());
			
		MessageDigest mda = null;
		try {
			mda = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e1) {			
			e1.printStackTrace();
		}																	

		if(mda != null)
		{
			// String.getBytes encodes with the platform default charset.
			byte[] digest = mda.digest(password.getBytes());
			// Padding to 128 hex digits keeps leading zero bytes; a 64-byte digest starting with
			// 0x0a gives "0a..." rather than "a...".
			password = String.format("%0128x", new BigInteger(1, digest));
			// The token itself is changed, so any later reader of this token sees the hex hash,
			// not the typed password.
			uptAuthenticationToken.setPassword(password.toCharArray());
		}
		
		SimpleAuthenticationInfo info = null;
		
		try{
			info = (SimpleAuthenticationInfo) super.doGetAuthenticationInfo(uptAuthenticationToken);
		}catch(Exception e)
		{
			e.printStackTrace();
			throw new AuthenticationException(e.getMessage(), e);
		}
		
		char cred[] = ((char[]) info.getCredentials());
					
		try 
		{
			LOG.info("Trying to set credentials");
			JSONObject jso = new JSONObject(String.copyValueOf(cred));			
			// Stored credentials are JSON holding a "sha512" field, and only that field's hex text
			// is kept for the comparison.
			info.setCredentials(jso.get("sha512").toString().toCharArray());
			
			LOG.info("Set credential...ok..." + info.toString());																								
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AuthenticationException(e.getMessage()); 
		}
		
		return info;
	}	
		
	protected Set<String> getRoleNamesForUser(java.sql.Connection conn, String username) throws SQLException 
	{
		Set<String> allRoles = super.getRoleNamesForUser(conn, username);
		
		Set<String> defaultRole = new LinkedHashSet<String>();
		
		// Takes the first element in the set's iteration order; a user with no roles gets an empty
		// set.
		if(allRoles.size() != 0)		
			defaultRole.add((String)allRoles.toArray()[0]);
		
		// Only first role in user list will be used
		return defaultRole;
	}		

	@Override
	public void serviceChanged(ServiceEvent event) 
	{
		switch(event.getType())
		{		
			case ServiceEvent.REGISTERED:
				
				try{
					DataSource ds = (DataSource) Activator.getContext().getService(event.getServiceReference());
					setDataSource(ds);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
				
			// Other event types, such as MODIFIED, leave the data source unchanged.
			case ServiceEvent.UNREGISTERING:
				setDataSource(null);
			break;
		}
	}
}
