/*
 * Builds or reuses a remote-service server container and installs one ConnectHandlerPolicy object
 * as both its connect policy and its remote-call policy. At connect time the policy parses a
 * username and password from the connect data, logs a Shiro subject in, and stores it under the
 * client's ID. At each remote call it looks that ID up and binds the stored subject to the calling
 * thread. Because one instance serves both checks, the map filled in checkConnect is the one read
 * in checkRemoteCall, so a client must connect before any of its calls pass. With no security
 * manager given or found, both checks let everything through.
 */
package com.alvotro.rs.server.internal;

import com.alvotro.argo.subject.ArgoSubject;
import com.alvotro.rs.RemoteManager;

import java.net.InetSocketAddress;
import java.security.PermissionCollection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.core.identity.ID;
import org.eclipse.ecf.core.identity.IDFactory;
import org.eclipse.ecf.core.security.IConnectHandlerPolicy;
import org.eclipse.ecf.provider.generic.ServerSOContainer;
import org.eclipse.ecf.remoteservice.IRemoteCall;
import org.eclipse.ecf.remoteservice.IRemoteServiceCallPolicy;
import org.eclipse.ecf.remoteservice.IRemoteServiceContainerAdapter;
import org.eclipse.ecf.remoteservice.IRemoteServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRemoteManager extends RemoteManager {
	private final Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Holds the per-client login state that the connect check and the remote-call check share;
	 * only createContainer creates instances.
	 */
	private class ConnectHandlerPolicy implements IConnectHandlerPolicy,
			IRemoteServiceCallPolicy {

		/**
		 * Authenticated subject per client ID; a reconnect with the same ID replaces the earlier
		 * subject.
		 */
		Map<ID, Subject> users = new ConcurrentHashMap<ID, Subject>();
		/**
		 * The last thread binding made for each subject, kept so the next call can clear it before
		 * binding again.
		 */
		Map<Subject, ThreadState> userStates = new ConcurrentHashMap<Subject, ThreadState>();
		/**
		 * May start null, in which case checkConnect fills it from SecurityUtils; once it is
		 * non-null, checkRemoteCall enforces authentication.
		 */
		SecurityManager securityManager;

		public ConnectHandlerPolicy(SecurityManager securityManager) {
			this.securityManager = securityManager;
		}

		@Override
		public void refresh() {
			//TODO: Need to implement handling of security manager refresh
										
		}

		public PermissionCollection checkConnect(Object address, ID fromID,
				ID targetID, String targetGroup, Object connectData)
				throws Exception {
			// null = connection is allowed, no callback for access control is
			// used
			LOG.info("Check connect from " + address.toString());

			try {
				Subject user = null;
				if (securityManager == null)
					securityManager = SecurityUtils.getSecurityManager();

				LOG.info("Security enabled: " + (securityManager != null ? "yes" : "no"));
				
				if (securityManager != null) {

					if (connectData == null)
						throw new Exception("No credentials");

					// Connect data must be exactly "username\npassword". For example,
					// "alice\nsecret" splits into ["alice","secret"], while "alice\n" splits into
					// ["alice"] because split drops trailing empty strings, so it is rejected.
					String[] data = connectData.toString().split("\n");
					if (data.length != 2)
						throw new Exception("Invalid credentials");

					LOG.info("Auth started");

					UsernamePasswordToken token = new UsernamePasswordToken(
							data[0], data[1]);

					// The address is cast to InetSocketAddress, so connect attempts must arrive
					// over a socket-based transport.
					user = new ArgoSubject(new Subject.Builder(securityManager)
							.buildSubject(), (InetSocketAddress) address);

					user.login(token);

					if(user.getSession() != null)
					{
						LOG.info("Setting session timeout: 48h");
						// 1000*60*60*48 = 172,800,000 ms, which still fits in an int.
						user.getSession().setTimeout(1000*60*60*48);
					}
					
					users.put(fromID, user);
				}
			} catch (Exception e) {
				// Failures are logged and rethrown, so the connect attempt fails instead of
				// reaching the null return that allows it.
				e.printStackTrace();
				LOG.error("Auth failed: " + e);
				throw e;
			}

			LOG.info("Auth successful");
			return null;
		}

		@Override
		public void checkRemoteCall(ID fromID, IRemoteServiceRegistration registration,
				IRemoteCall remoteCall) throws SecurityException {
			// Binds the subject authenticated for the calling client to the
			// current thread and keeps its session alive
			
			if(securityManager != null)
			{
				Subject user = users.get(fromID);

				if (user == null) {
					throw new SecurityException("Not authenticated");
				}
																							
				ThreadState ts = userStates.get(user);
				
				// The binding saved by this subject's previous call is cleared before a fresh one
				// is bound on the current thread and stored in its place.
				if(ts != null)
				{
					ts.clear();
				}
				
				ts = new SubjectThreadState(user);

				ts.bind();

				Session s = user.getSession();
				
				if(s != null) s.touch();
								
				userStates.put(user, ts);
			}
		}
	}

	@Override
	public IContainer createContainer(String containerType, String containerID, Object _securityManager)
			throws Exception {

		// Null is accepted here; the policy then falls back to the global security manager on the
		// first connect.
		SecurityManager securityManager = (SecurityManager) _securityManager;

		// An already registered container with the same string ID is reused instead of creating a
		// second one.
		IContainer server = getContainerManagerService().getContainer(
				IDFactory.getDefault().createStringID(containerID));

		if (server == null) {
			server = ContainerFactory.getDefault().createContainer(
					containerType,
					IDFactory.getDefault().createStringID(containerID));
		}

		ServerSOContainer soContainer = server
				.getAdapter(ServerSOContainer.class);

		IRemoteServiceContainerAdapter adapter = server
				.getAdapter(IRemoteServiceContainerAdapter.class);

		if (adapter == null) {
			throw new Exception("adapter == null");
		}

		// Both views are required, because the server container takes the connect policy and the
		// remote-service adapter takes the call policy.
		if (soContainer == null) {
			throw new Exception("Invalid container type");
		}

		ConnectHandlerPolicy handlerPolicy = new ConnectHandlerPolicy(
				securityManager);

		// Set auth and session checks
		soContainer.setConnectPolicy(handlerPolicy);		
		adapter.setRemoteServiceCallPolicy(handlerPolicy);

		addEventAdminToContainer(server);

		System.err.println("RS: Server has been created on " + containerType
				+ " " + containerID);

		return soContainer;
	}

	@Override
	public void connectToContainer(String containerType, String containerID,
			String username, String password) throws Exception {
		throw new Exception("Not implemented");
	}
}
