/*
 * Stand-in for ECF's distributed EventAdmin (bundle org.eclipse.ecf.remoteservice.eventadmin, not
 * served): delivers to the EventHandler services of this framework; it has no peers to forward to.
 */
package org.eclipse.ecf.remoteservice.eventadmin;

import java.util.Map;

import org.eclipse.ecf.core.sharedobject.BaseSharedObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class DistributedEventAdmin extends BaseSharedObject implements EventAdmin {

	private final ServiceTracker<EventHandler, EventHandler> handlers;

	public DistributedEventAdmin(BundleContext context) {
		handlers = new ServiceTracker<EventHandler, EventHandler>(context, EventHandler.class, null);
	}

	public void start() {
		handlers.open();
	}

	public void sendEvent(Event event) {
		for (Map.Entry<ServiceReference<EventHandler>, EventHandler> handler : handlers.getTracked().entrySet())
			if (subscribes(handler.getKey().getProperty(EventConstants.EVENT_TOPIC), event.getTopic()))
				handler.getValue().handleEvent(event);
	}

	public void postEvent(final Event event) {
		// Each post gets its own thread, so posted events can arrive out of order, whereas the
		// OSGi EventAdmin delivers posted events in the order they were posted.
		new Thread(() -> sendEvent(event)).start();
	}

	private static boolean subscribes(Object topics, String topic) {
		for (String t : topics instanceof String[] ? (String[]) topics : new String[] { String.valueOf(topics) })
			if (t.equals(topic) || t.endsWith("*") && topic.startsWith(t.substring(0, t.length() - 1)))
				return true;
		return false;
	}
}
