/*
 * Stand-in for ECF's generic server container (bundle org.eclipse.ecf.provider, not served): no
 * network. join(...) and call(...) are the two entries through which a client of the server is
 * played: the connect policy checks each join, the remote service call policy each call.
 */
package org.eclipse.ecf.provider.generic;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.ecf.core.AbstractContainer;
import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainerManager;
import org.eclipse.ecf.core.identity.ID;
import org.eclipse.ecf.core.identity.Namespace;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.IConnectHandlerPolicy;
import org.eclipse.ecf.core.sharedobject.ISharedObject;
import org.eclipse.ecf.core.sharedobject.ISharedObjectConnector;
import org.eclipse.ecf.core.sharedobject.ISharedObjectContainer;
import org.eclipse.ecf.core.sharedobject.ISharedObjectManager;
import org.eclipse.ecf.core.sharedobject.SharedObjectDescription;
import org.eclipse.ecf.core.sharedobject.security.ISharedObjectPolicy;
import org.eclipse.ecf.core.sharedobject.util.ISharedObjectMessageSerializer;
import org.eclipse.ecf.remoteservice.IRemoteCall;
import org.eclipse.ecf.remoteservice.IRemoteServiceCallPolicy;
import org.eclipse.ecf.remoteservice.IRemoteServiceContainerAdapter;
import org.eclipse.ecf.remoteservice.IRemoteServiceRegistration;
import org.eclipse.ecf.remoteservice.RemoteServiceContainerAdapterImpl;
import org.eclipse.ecf.remoteservice.RemoteServiceRegistrationImpl;

public class ServerSOContainer extends AbstractContainer implements ISharedObjectContainer, ISharedObjectManager {

	private final ID id;
	private IConnectHandlerPolicy connectPolicy;
	private final Map<ID, ISharedObject> sharedObjects = new ConcurrentHashMap<ID, ISharedObject>();
	private final Adapter adapter;

	/** The served adapter, which keeps the call policy and the registrations. */
	private class Adapter extends RemoteServiceContainerAdapterImpl {

		Adapter() {
			super(ServerSOContainer.this);
		}

		Object call(ID clientID, IRemoteServiceRegistration registration, IRemoteCall call) throws Exception {
			IRemoteServiceCallPolicy callPolicy = getRemoteServiceCallPolicy();
			if (callPolicy != null)
				callPolicy.checkRemoteCall(clientID, registration, call);
			return ((RemoteServiceRegistrationImpl) registration).callService(call);
		}
	}

	public ServerSOContainer(ID id) {
		this.id = id;
		adapter = new Adapter();
	}

	public void setConnectPolicy(IConnectHandlerPolicy policy) {
		this.connectPolicy = policy;
	}

	/** A client joins from the given address; what the connect policy throws refuses it. */
	public void join(InetSocketAddress address, ID clientID, Object connectData) throws Exception {
		if (connectPolicy != null)
			connectPolicy.checkConnect(address, clientID, id, null, connectData);
	}

	/** A client calls a registered service; it runs on this thread, after the call policy. */
	public Object call(ID clientID, IRemoteServiceRegistration registration, IRemoteCall call) throws Exception {
		return adapter.call(clientID, registration, call);
	}

	public <T> T getAdapter(Class<T> type) {
		if (type.isInstance(this))
			return type.cast(this);
		if (type == IRemoteServiceContainerAdapter.class)
			return type.cast(adapter);
		return super.getAdapter(type);
	}

	public ID getID() {
		return id;
	}

	public void connect(ID targetID, IConnectContext connectContext) {
	}

	public ID getConnectedID() {
		return null;
	}

	public Namespace getConnectNamespace() {
		return id.getNamespace();
	}

	public void disconnect() {
	}

	public void dispose() {
		super.dispose();
		((IContainerManager) ContainerFactory.getDefault()).removeContainer(this);
	}

	/**
	 * Gives only this container's own ID, whereas ECF's server container also lists each connected
	 * client as a group member.
	 */
	public ID[] getGroupMemberIDs() {
		return new ID[] { id };
	}

	public boolean isGroupManager() {
		return true;
	}

	public ISharedObjectManager getSharedObjectManager() {
		return this;
	}

	public void setSharedObjectMessageSerializer(ISharedObjectMessageSerializer serializer) {
	}

	/**
	 * Only stores the object, replacing any already under that ID, and never initializes it. ECF's
	 * container initializes the shared object and refuses an ID already in use.
	 */
	public ID addSharedObject(ID sharedObjectID, ISharedObject sharedObject, Map properties) {
		sharedObjects.put(sharedObjectID, sharedObject);
		return sharedObjectID;
	}

	public ISharedObject getSharedObject(ID sharedObjectID) {
		return sharedObjects.get(sharedObjectID);
	}

	public ID[] getSharedObjectIDs() {
		return sharedObjects.keySet().toArray(new ID[0]);
	}

	public ISharedObject removeSharedObject(ID sharedObjectID) {
		return sharedObjects.remove(sharedObjectID);
	}

	public ISharedObjectConnector connectSharedObjects(ID sharedObjectFrom, ID[] sharedObjectsTo) {
		return null;
	}

	/**
	 * Always null here; ECF's container creates and adds a shared object from the description.
	 */
	public ID createSharedObject(SharedObjectDescription description) {
		return null;
	}

	public void disconnectSharedObjects(ISharedObjectConnector connector) {
	}

	public java.util.List getSharedObjectConnectors(ID sharedObjectFrom) {
		return null;
	}

	public void setRemoteAddPolicy(ISharedObjectPolicy policy) {
	}
}
