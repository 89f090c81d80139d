/*
 * Activator of the stand-in bundle: registers container type "ecf.generic.server" with ECF's
 * ContainerFactory, which creates a ServerSOContainer for the ID given.
 */
package org.eclipse.ecf.provider.generic;

import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.ContainerTypeDescription;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.core.identity.ID;
import org.eclipse.ecf.core.provider.BaseContainerInstantiator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private final ContainerTypeDescription server = new ContainerTypeDescription("ecf.generic.server",
			new BaseContainerInstantiator() {
				public IContainer createInstance(ContainerTypeDescription description, Object[] parameters) {
					// This stub uses only an ID in the first parameter and ignores the rest,
					// unlike ECF's generic server, which also accepts keep-alive settings.
					return new ServerSOContainer((ID) parameters[0]);
				}
			}, "Generic server container stand-in", true, false);

	public void start(BundleContext context) {
		ContainerFactory.getDefault().addDescription(server);
	}

	public void stop(BundleContext context) {
		ContainerFactory.getDefault().removeDescription(server);
	}
}
