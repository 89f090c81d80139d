/*
 * Abstract base whose constructor starts a topic-filtered distributed EventAdmin and registers it
 * in the OSGi service registry as an EventAdmin service. Subclasses supply container creation and
 * connection, and can call addEventAdminToContainer to install that same instance as a shared
 * object so events travel through the container. The protected getters lazily open service
 * trackers for RemoteServiceAdmin, EndpointListener and IContainerManager, and closeContainer
 * looks a container up by string ID and tears it down.
 */
package com.alvotro.rs;

import com.alvotro.rs.internal.Activator;
import com.alvotro.rs.internal.DistributedEventAdmin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.core.IContainerManager;
import org.eclipse.ecf.core.identity.IDFactory;
import org.eclipse.ecf.core.sharedobject.ISharedObjectContainer;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.remoteserviceadmin.EndpointListener;
import org.osgi.service.remoteserviceadmin.RemoteServiceAdmin;
import org.osgi.util.tracker.ServiceTracker;

public abstract class RemoteManager {

	abstract public IContainer createContainer(String containerType, String containerName, Object args) throws Exception;
	abstract public void connectToContainer(String containerType, String containerID, String targetID, String serviceName)
			throws Exception;

	/**
	 * Each tracker stays null until its getter first runs, which creates and opens it, so later
	 * calls reuse the same tracker.
	 */
	private ServiceTracker rsaTracker;
	private ServiceTracker endpointListenerTracker;
	private ServiceTracker containerManagerServiceTracker;
	/**
	 * One instance is shared by the EventAdmin service registration and every container given to
	 * addEventAdminToContainer.
	 */
	private org.eclipse.ecf.remoteservice.eventadmin.DistributedEventAdmin eventAdminImpl;
	
	public RemoteManager() {
		// Only topics containing "com/alvotro" are forwarded; start() precedes registration and
		// any use as a shared object.
		eventAdminImpl = new DistributedEventAdmin(Activator.getContext(), "com/alvotro");
		eventAdminImpl.start();

		// Register the local wrapped real implementation of DistributedEventAdmin
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("component.name", "com.alvotro.rs");
		props.put("component.id", 0);

		// Integer.MIN_VALUE is the lowest int value this ranking property can hold.
		props.put("ecf.rsvc.ranking", Integer.MIN_VALUE);
		Activator.getContext().registerService(EventAdmin.class.getName(), eventAdminImpl, props);
	}

	public void closeContainer(String containerID) {
		IContainerManager cm = getContainerManagerService();
		// Needs an IContainerManager service to be present, otherwise cm is null; an unknown ID
		// yields no container and the method does nothing.
		IContainer container = cm.getContainer(IDFactory.getDefault().createStringID(containerID));
		if (container != null) {
			// Disconnect runs before dispose, while the container is still usable.
			container.disconnect();
			container.dispose();
		}
	}

	/*
	 * Adds the real EventAdmin implementation as shared object. Note: each
	 * container that wants to be the source for receiving or transmitting java
	 * events must have the real EventAdmin implementation as shared object
	 * installed
	 */
	protected void addEventAdminToContainer(IContainer container) throws Exception {
		// The container must adapt to ISharedObjectContainer for the shared object to be added.
		ISharedObjectContainer soContainer = container.getAdapter(ISharedObjectContainer.class);
		soContainer.getSharedObjectManager().addSharedObject(
				IDFactory.getDefault().createStringID("com.alvotro.rs.eventadmin"), eventAdminImpl, null);
	}
	
	protected RemoteServiceAdmin getRSA() {
		if (rsaTracker == null) {
			rsaTracker = new ServiceTracker(Activator.getContext(), RemoteServiceAdmin.class.getName(), null);
			rsaTracker.open();
		}
		// Returns null when no RemoteServiceAdmin is currently tracked, so callers must check.
		return (RemoteServiceAdmin) rsaTracker.getService();
	}

	protected EndpointListener getEndpointListener() {
		if (endpointListenerTracker == null) {
			endpointListenerTracker = new ServiceTracker(Activator.getContext(), EndpointListener.class.getName(), null);
			endpointListenerTracker.open();
		}
		return (EndpointListener) endpointListenerTracker.getService();
	}

	protected IContainerManager getContainerManagerService() {
		if (containerManagerServiceTracker == null) {
			containerManagerServiceTracker = new ServiceTracker(Activator.getContext(),
					IContainerManager.class.getName(), null);
			containerManagerServiceTracker.open();
		}
		return (IContainerManager) containerManagerServiceTracker.getService();
	}


}
