/*
 * Subclasses ECF's distributed EventAdmin so only events whose topic contains the filter string
 * are sent or posted, and all others are dropped silently.
 */
package com.alvotro.rs.internal;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class DistributedEventAdmin extends org.eclipse.ecf.remoteservice.eventadmin.DistributedEventAdmin {

	private String filter;
	
	public DistributedEventAdmin(BundleContext context, String filter) {
		super(context);
		this.filter=filter;
	}
	
	public void sendEvent(Event event) {
		// A substring match, so a filter of "com/alvotro" also accepts topics that merely contain
		// it, such as "x/com/alvotro/y".
		if (event.getTopic().contains(filter))
			super.sendEvent(event);
	}

	public void postEvent(Event event) {
		if (event.getTopic().contains(filter))
			try {
				// A NullPointerException thrown here is swallowed, so the event is lost without
				// error.
				super.postEvent(event);
			} catch (NullPointerException e) {
				// ignore
			}
	}


}
