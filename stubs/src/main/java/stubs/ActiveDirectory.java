/*
 * Stand-in for Active Directory, for the tests: an in-memory directory server (UnboundID) with
 * schema checking off that, as Active Directory does, takes a simple bind by userPrincipalName
 * (name@domain) by binding the entry that carries that userPrincipalName.
 */
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class ActiveDirectory extends InMemoryOperationInterceptor {

	private final String baseDN;
	private InMemoryDirectoryServer server;

	private ActiveDirectory(String baseDN) {
		this.baseDN = baseDN;
	}

	/** Starts listening on the port given; entries are added through the server returned. */
	public static InMemoryDirectoryServer start(String baseDN, int port) throws LDAPException {
		ActiveDirectory directory = new ActiveDirectory(baseDN);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		config.addInMemoryOperationInterceptor(directory);
		directory.server = new InMemoryDirectoryServer(config);
		directory.server.startListening();
		return directory.server;
	}

	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		SimpleBindRequest bind = request.getRequest();
		if (!bind.getBindDN().contains("@"))
			return;
		SearchResultEntry user = server.searchForEntry(baseDN, SearchScope.SUB,
				Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
		if (user != null)
			request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
	}
}
